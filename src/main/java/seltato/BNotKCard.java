package seltato;

import java.util.List;
import java.util.Random;

/**
 * The BNotK UA card (Bundesnotarkammer): the card is opened with its PIN, then offers the
 * signature certificates of its holder, one of which signs a whole batch of documents with one
 * hash algorithm. The card is driven as the CWA 14890 signature application of the base class;
 * the card-specific protocol details that the sources do not show stay on that standard
 * behaviour, and the certificates offered are those the card itself holds.
 */
public class BNotKCard extends AbstractCard implements SigningSession
{
	/** The TLS settings of the connections of the card's services, or null. */
	private TlsSessionCacheHolder contextListener;

	/** The PIN given with {@link #addData(byte[])}, kept for the signatures of the batch. */
	private byte[] pin;

	private boolean authenticated;

	public BNotKCard(CardContext context) throws CardStatusException, StatusException
	{
		super(context, (byte) 0x02, (byte) 0x04, false);
	}

	/**
	 * @param contextListener the TLS settings of the connections of the card's services.
	 */
	public void setContextListener(TlsSessionCacheHolder contextListener)
	{
		this.contextListener = contextListener;
	}

	public TlsSessionCacheHolder getContextListener()
	{
		return contextListener;
	}

	/**
	 * @param random the random source of the session.
	 * @return the signature certificates the card offers, one choice each.
	 */
	public RemoteCertChoice[] selectCertificates(Random random) throws StatusException
	{
		byte[] certificate;
		try
		{
			certificate = getSignatureCertificateBytes();
		}
		catch (CardStatusException ex)
		{
			throw new StatusException("Cannot read the signature certificate of the BNotK card: " + ex.getMessage(), ex);
		}
		if (null == certificate || certificate.length == 0)
			return new RemoteCertChoice[0];
		try
		{
			return new RemoteCertChoice[] { new RemoteCertChoice(new X509CertImpl(certificate)) };
		}
		catch (Exception ex)
		{
			throw new StatusException("Cannot read the signature certificate of the BNotK card: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Signs all parts of all jobs with the key of the chosen certificate: each part's DigestInfo
	 * (its certificate field) is signed, the signature goes into the part's digest info field.
	 * @param choice the certificate chosen; null when the card offers only one.
	 * @param digest the hash algorithm common to all jobs.
	 * @param random the random source of the session.
	 */
	public void signBatch(SignJob[] jobs, RemoteCertChoice choice, Digest digest, Random random) throws SignException
	{
		try
		{
			if (null != choice)
			{
				byte[] own = getSignatureCertificateBytes();
				if (null == own || !java.util.Arrays.equals(own, choice.getCertificate().getDerEncoded()))
					throw new SignException(false, "The chosen certificate is not held by the BNotK card.");
			}
			for (SignJob job : jobs)
			{
				List<SignJobPart> parts = job.getParts();
				if (null == parts)
					throw new SignException(false, "hash list to sign is null");
				for (SignJobPart part : parts)
					part.setDigestInfo(signWithSalt(part.getSignatureValue(), part.getCertificate(), digest, false, pin));
			}
		}
		catch (CardStatusException | StatusException ex)
		{
			throw new SignException(false, "Signing with the BNotK card failed: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean isPinCached()
	{
		return authenticated;
	}

	/** Verifies the card's PIN and keeps it for the batch. */
	@Override
	public void addData(byte[] data) throws CardStatusException, StatusException
	{
		verifySignaturePin(data);
		pin = data.clone();
		authenticated = true;
	}

	/** Verifies the card's PIN on the PIN pad or with the PIN from the provider. */
	@Override
	public boolean checkAgainst(PinProvider pinProvider) throws CardStatusException, StatusException
	{
		verifySignaturePin(pinProvider);
		authenticated = true;
		return true;
	}

	@Override
	public boolean isReady()
	{
		return authenticated;
	}

	/** Changes the card's PIN from the old to the new one. */
	@Override
	public void addSignature(byte[] oldPin, byte[] newPin) throws CardStatusException, StatusException
	{
		changePin(oldPin, newPin);
	}

	@Override
	public void open() throws CardStatusException, StatusException
	{
		select();
	}

	/** Sets a new PIN with the PUK. */
	@Override
	public void addChain(byte[] puk, byte[] newPin) throws CardStatusException, StatusException
	{
		changePinWithPuk(puk, newPin);
	}

	@Override
	public void close() throws StatusException
	{
		pin = null;
		authenticated = false;
		super.close();
	}

	@Override
	public boolean isValid()
	{
		return !isPinBlocked();
	}

	@Override
	public boolean isSigned()
	{
		return authenticated;
	}

	@Override
	public boolean isComplete()
	{
		return authenticated;
	}

	@Override
	public String getStatusMessage()
	{
		return "PIN";
	}

	@Override
	public int getCount()
	{
		return getPinMinLength();
	}

	@Override
	public int getSize()
	{
		return getPinMaxLength();
	}

	@Override
	public String getCardName()
	{
		return "BNotK UA";
	}
}
