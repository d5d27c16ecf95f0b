/*
 * Manages one signing unit, either a smart card in a reader or a soft key token, and creates
 * CAdES, PAdES, TIFF-embedded and XAdES signatures with its key. The card reader is set up by
 * startCardSearch or initCardReader; onCardInserted then loads the certificates and can start a
 * SigClearanceThread, and the PIN methods together with setClearedToSign decide whether
 * isReadyToSign holds. signBatch and signSingle run each job through prepareSignature, then
 * signHashes and signHash (which call signWithPin on the card), then completeHashSignatures.
 * Asynchronous units also start a SignatureThread that takes StatefulHolder entries from
 * signRequestQueue after enqueueSignRequest has added them. Subclasses supply the database,
 * archive and connection hooks declared abstract here.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import welroren.common.GeneralOptions;

/**
 * Two monitors coordinate the threads: signRequestQueue is shared by enqueueSignRequest and the
 * SignatureThread, and the instance itself is used both for the remote certificate choice and for
 * the one-second waits of the SignatureThread while the unit is not ready.
 */
abstract public class SignUnit2 implements SignUnitControl, ReportValidatorProvider, PinCapabilities, CardInsertionListener, KeyTokenInterface
{
	/**
	 * Identifies the unit in toString and log texts, and for soft key tokens it also serves as the
	 * card serial number.
	 */
	private long signUnitId, secondaryId;
	private String label;
	private SignatureThread signatureThread;
    /**
     * Set by {@link #cancelSigning()}; the running batch fails with an exception.
     */
    private boolean aborted;
    /**
     * Set by {@link #cancelBatch()}; the running batch stops without an error.
     */
    private boolean canceled;
	/**
	 * May be null; getGeneralOptions then returns null and notifyAdmin only logs its message.
	 */
	private ServiceContext2 serviceContext;
    /**
     * counts the consecutive failures of this sign unit during signature
     */
    private int signatureFailures;
	/**
	 * Read from the general options in the constructor; when true, createSignedData tries to add
	 * the decryption certificate to each SignerInfo.
	 */
	private boolean pkcs7SmimeCap;
	boolean checkTimestamp;
	boolean clearanceAllowed;
	boolean autoClear;
	private boolean readCertificates;
	private SigProcessFactory pinDialogProvider;
	private TextLookup readerSettings;
	private CardOptions readerListener;
	/**
	 * Holds the queues waiting for the SignatureThread, and is also the monitor for the wait and
	 * notifyAll calls between enqueueSignRequest, run and terminate.
	 */
	private volatile LinkedList<StatefulHolder> signRequestQueue = new LinkedList<>();
	/**
	 * The signature certificate to be used for signing.
	 */
	private X509CertImpl signingCert;
	/**
	 * The authentication certificate.
	 */
	private X509CertImpl authCert;
	/** 
	 * The certificate used for decryption.
	 */
	private X509CertImpl decryptCert;
	/**
	 * The attribute certificates belonging to the signing certificate.
	 */
	private AttributeCertificate[] attributeCerts;
    /**
     * The earliest expiry date of the signing, authentication and decryption certificate
     * and of the attribute certificates.
     */
    private Date earliestExpiry;
	private Date certExpiryDate;
	private CardContext cardReader;
	private SmartCard card;
	/**
	 * Null means no PIN verification has happened since the last reset. isReadyToSign and
	 * setClearedToSign only test for non-null, so FALSE (set by verifyPinOnCard for a card that is
	 * not a CryptoToken) also passes them, whereas isPinVerified needs TRUE.
	 */
	private Boolean pinVerified;
	/**
	 * Set by verifyPin only for cards that are not a CryptoToken; the SignatureThread hands it to
	 * signSingle so such a card gets the PIN again for each signature.
	 */
	private String storedPin;
	/**
	 * <code>true</code> if the PIN is verified and the card was cleared to sign.
	 */
	private boolean clearedToSign;
	private boolean reuseClearance;
	private SignatureCertChecker cardSession;
	/**
	 * signature clearance thread of this sign unit
	 */
	private SigClearanceThread clearanceThread;
	private boolean waitForClearance;
	private String readerName;
	private CardConfig readerManager;
	private boolean singleReader;
	private ReaderConfig readerConfig;
	/**
	 * Length of the window after the last PIN-verified signature within which signHashes does not
	 * ask for the PIN again; when it is 0 or less and maxSignCount is also 0 or less, the PIN is
	 * reset after each batch.
	 */
	private int clearanceMinutes;
	/**
	 * Set only after a signature that was made with PIN entry; signHashes adds clearanceMinutes to
	 * it to decide whether the window has expired.
	 */
	private long lastSignTime;
	private boolean asyncSigning;
	/**
	 * Only applies to CryptoToken cards and only when positive; 0 means unlimited.
	 */
	private int maxSignCount;
	/**
	 * Set to maxSignCount by verifyPin and verifyPinOnCard, and to maxSignCount minus one by a
	 * signature made with PIN entry. consumeSignCount lowers it by one each time. With
	 * maxSignCount 3, a verification gives 3, three signatures bring it to 0 (still available),
	 * and the next call brings it to -1, which unverifies the PIN.
	 */
	private int remainingSignCount;
	/**
	 * When set, archiveSignature hashes these bytes with SHA-256 into the single attachment hash.
	 */
	private byte[] payload;
	private boolean randomEnabled;
	private Random random;
	private boolean pinpadEnabled;
	private String falsePinWarning;
	boolean softCert;
	private TlsSessionCacheHolder pinEntryConfig;
    private TokenListener progressListener;
	private SignUnitCallbacks entropySource;
	/**
	 * Each one is told about the selected card in onCardInserted and about its removal in
	 * onCardRemoved; null means there are none.
	 */
	private SignUnitEventListener[] signUnitListeners;
	/**
	 * Receives the raw signing, authentication and decryption certificate bytes at the end of
	 * loadCertificates, with null for any that were not read.
	 */
	private SignatureCallback signatureCallback;
	protected ReaderFeatures readerFeatures;
	/**
	 * Handed from setRemoteCertChoice to a doSignBatch that is waiting on this instance's monitor;
	 * it is cleared after each batch so that the next batch waits for a new choice.
	 */
	private RemoteCertChoice remoteCertChoice;
	protected AuthContext2 signUnitInfo;
	
	protected SignUnit2(long signUnitId, long secondaryId, String label, boolean checkTimestamp, boolean clearanceAllowed, boolean autoClear, boolean waitForClearance, ServiceContext2 svc)
	{
    	// Delegates with no reader manager, asyncSigning true (so a SignatureThread is started),
    	// zero clearance minutes and zero maximum count, no PIN dialog provider and no listeners.
    	this(null, null, false, signUnitId, secondaryId, label, null, true, 0, 0, false, false, checkTimestamp, clearanceAllowed, autoClear, waitForClearance, false, null, null, null, svc, null, null, null, null, null, null);
	}
	
	protected SignUnit2(CardConfig readerManager, String name, boolean singleReader, long signUnitId, long secondaryId, String label, ReaderConfig readerConfig, boolean asyncSigning, int clearanceMinutes, int maxSignCount, boolean reuseClearance, boolean randomEnabled, boolean checkTimestamp, boolean cleared, boolean autoClear, boolean waitForClearance, boolean readCertificates, SigProcessFactory pinDialogProvider, TextLookup readerSettings, CardOptions readerListener, ServiceContext2 svc, TokenListener progressListener, SignUnitCallbacks entropySource, SignUnitEventListener[] signUnitListeners, SignatureCallback signatureCallback, ReaderFeatures readerFeatures, TlsSessionCacheHolder pinEntryConfig)
	{
		this.signUnitId = signUnitId;
		this.secondaryId = secondaryId;
		this.label = label;
		serviceContext = svc;
		signatureFailures = 0;
		this.checkTimestamp = checkTimestamp;
		// The constructor parameter named cleared is what isClearanceAllowed later returns.
		this.clearanceAllowed = cleared;
		this.autoClear = autoClear;
		this.readCertificates = readCertificates;
		this.pinDialogProvider = pinDialogProvider;
		this.readerSettings = readerSettings;
		this.readerListener = readerListener;
		this.readerFeatures = readerFeatures;
		this.readerManager = readerManager;
		this.waitForClearance = waitForClearance;
		GeneralOptions options = getGeneralOptions(); 
		// Without options, pkcs7SmimeCap and pinpadEnabled keep their default false and the
		// warning for a wrong PIN falls back to the catalog text.
		if (null != options)
		{
			pkcs7SmimeCap = options.isPkcs7SmimeCap();
			pinpadEnabled = options.isUsePinpad();
		}
		falsePinWarning = null == options ? MessageCatalog.getMessage(12000011) : options.getFalsePinWarning(MessageCatalog.getMessage(12000011));
		// The daemon thread starts right away and blocks on signRequestQueue until
		// enqueueSignRequest adds work.
		if (asyncSigning)
		{
			signatureThread = new SignatureThread(this);
			signatureThread.setName("Sign-" + ObjectIds.idOf(signatureThread) + '>' + ObjectIds.nextId());
			signatureThread.start();
		}
		
		this.readerName = name;
		this.singleReader = singleReader;
		this.readerConfig = readerConfig;
		this.asyncSigning = asyncSigning;
		this.clearanceMinutes = clearanceMinutes;
		this.maxSignCount = maxSignCount;
		this.reuseClearance = reuseClearance;
		this.randomEnabled = randomEnabled;
		this.progressListener = progressListener;
		this.entropySource = entropySource;
		this.signUnitListeners = signUnitListeners;
		this.signatureCallback = signatureCallback;
		this.pinEntryConfig = pinEntryConfig;
	}
	
	/**
	 * Starts the search for the card of this unit: the card reader is set up if it is not yet,
	 * and a unit signing asynchronously starts looking for its card without waiting for it.
	 * @throws SignException if the card reader cannot be set up.
	 */
	public void startCardSearch() throws SignException
	{
		// The reader is created only once; later calls reuse it until closeSignUnit sets it back
		// to null.
		if (null == cardReader)
			initCardReader();
		// Synchronous units were already initialized inside initCardReader, so only asynchronous
		// units initialize here, passing false; a StatusException becomes a SignException that
		// keeps its status.
		if (asyncSigning)
			try { cardReader.initialize(false); }
			catch (StatusException ai) { throw new SignException(ai.getStatus(), true, ai.getMessage(), ai); }
	}

	/**
	 * Initialize the card reader.
	 * @throws SignException
	 */
	protected void initCardReader() throws SignException
	{
		Logger.logInfo("Init card reader " + this);
		// A new reader starts from a clean failure count.
		signatureFailures = 0;
		cardReader = new CardContext(readerManager, readerName, singleReader, this, progressListener, readerConfig, null, getGeneralOptions(), readCertificates, readerSettings, readerListener);
		// The argument is always true here, because this branch runs only when asyncSigning is
		// false.
		if (!asyncSigning)
			try { cardReader.initialize(!asyncSigning); }
			catch (StatusException ai) { throw new SignException(ai.getStatus(), true, ai.getMessage(), ai); }
	}
	
	public String getReaderName()
	{
		return null == card ? "<no reader available>" : card.getReaderName();
	}
	
	/**
	 * Get the descriptive name of the currently active smart card.
	 * @return &lt;no card available&gt; if no card is available.
	 */
	public String getCardName()
	{
		return null == card ? "<no card available>" : card.getCardName();
	}
	
	/**
	 * Get the serial number of the currently active smart card.
	 * @return null if no card is available.
	 */
	public String getCardSerial()
	{
		// For a soft key token the serial number is the unit ID in hex, for example ID 255 gives
		// "ff"; it is null when no card is present.
		return null == card ? null : softCert ? Long.toHexString(getSignUnitId()) :  card.getCardSerial();
	}
	
	/** 
	 * Get the signing certificate of the currently active smart card.
	 * @throws SignException When the signing certificate is not set yet.
	 */
	public X509CertImpl getSigningCert() throws SignException
	{
		// failWithMessage always throws, so a non-null certificate is returned or a SignException
		// with status 613 is thrown.
		if (null == signingCert)
			failWithMessage("");
		return signingCert;
	}
	
	/** 
	 * Get the encoded signing certificate of the currently active smart card. 
	 */
	public byte[] getSigningCertBytes()
	{
		return null == signingCert ? null : signingCert.getEncoded();
	}
	
	/**
	 * Get the authentication certificate.
	 * @throws SignException When no card is set yet.
	 */
	public X509CertImpl getAuthCert() throws SignException
	{
		// Only a missing card is checked, so the result can still be null when the card has no
		// authentication certificate or it was not read.
		if (null == card)
			failWithMessage("");
		return authCert;
	}
	
	/**
	 * List of all the auth certificates.
	 */
	@Override
	public X509CertImpl[] getCertificateChain() throws SignException
	{
		// The chain has exactly one entry, which is null when getAuthCert returns null.
		return new X509CertImpl[] { getAuthCert() };
	}
	
	/**
	 * Check if the authentication certificate has an EC public key.
	 */
	@Override
	public boolean hasEcKey() throws SignException
	{
		X509CertImpl cert = getAuthCert();
		return null != cert && null != cert.getEcPublicKey();
	}

	public X509CertImpl getDecryptCert() throws SignException
	{
		if (null == card)
			failWithMessage("");
		return decryptCert;
	}
	
	/**
	 * Check that a smart card is available.
	 * @throws SignException No card is available.
	 */
	protected void requireCard() throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000033));
	}
	
	protected abstract boolean isConnectionUsable(Connection connection) throws SignException;

	/**
	 * Get the attribute certificates.
	 * @return Empty array if no attribute certificate is known.
	 */
	protected AttributeCertificate[] getAttributeCerts(X509CertImpl cert)
	{
		// The argument is ignored; the certificates stored by loadCertificates are returned, or a
		// new empty array, never null.
		return null == attributeCerts ? new AttributeCertificate[0] : attributeCerts;
	}
	
	protected void setPayload(byte[] payload)
	{
		this.payload = payload;
	}
	
	public byte[] getPayload()
	{
		return payload; 
	}
	
	/**
	 * Finds the issuer of the signing certificate in the CA store of the subclass's chain
	 * validator and classifies it with CaCertStore.
	 */
	protected boolean checkSignatureAllowed(Long sizeLimit, Connection connection) throws SignException
	{
		X509CertImpl cert = getSigningCert();
		boolean allowed = false, qualified = false;
		CertId2 certId = new CertId2(cert.getIssuer(), null);
		CertChainValidator2 validator = createChainValidator(sizeLimit, connection);
		if (null != validator)
		{
			Integer integer = validator.getCaCerts().getIssuerIndex(certId);
			if (null != integer)
			{
				allowed = CaCertStore.isQualifiedType(integer); 
				qualified = CaCertStore.isExtendedType(integer); 
			}
		}
		// Passes only if the issuer index is not of extended type and the certificate is
		// self-issued or its issuer index is of qualified type; without a validator or with an
		// unknown issuer both flags stay false, so only self-issued certificates pass. For
		// example, an issuer index of qualified type that is not extended gives true.
		boolean ok = !qualified && (cert.isSelfIssued() || allowed);
		// When the check fails, an extra catalog word is put between the three logged message
		// parts.
		String sep = ok ? "" : MessageCatalog.getMessage(10270006) + ' '; 
		Logger.logVerbose(MessageCatalog.getMessage(13000086) + sep + MessageCatalog.getMessage(13000087) + sep + MessageCatalog.getMessage(13000088));
		return ok;
	}

	public Random getRandom()
	{
		// Created lazily and only with a card present, since the entropy collector reads from the
		// card; on failure random stays null, so a later call tries again.
		if (null == random)
		{
			if (null == card)
				Logger.logInfo(MessageCatalog.getMessage(13000091) + MessageCatalog.formatMessage(13000011, "" + this));
			else
			{
				EntropyCollector entropy = new EntropyCollector(null, card, entropySource);
				try { random = new BlumBlumShubRandom(entropy); if (null != entropySource) entropySource.markFailed(101); }
				catch (StatusException ai) 
				{
					Logger.logException(ai);
					Logger.logWarning("Random number generation failed in " + this + ": " + ai);
				}
			}
		}
		return random;
	}
	
	public boolean isSoftCard()
	{
		return card instanceof SoftKeyToken;
	}

	/**
	 * Read the certificates of a newly inserted card.
	 */
	@Override
	public void onCardInserted(SmartCard newCard, TokenListener listener, Connection connection) throws PropertyVetoException, StatusException
	{
	    // softCert decides the wording of toString and of every later log message, so it is set
	    // first.
	    softCert = newCard instanceof SoftKeyToken;
	    Logger.logVerbose(softCert ? this + " activated" : "Smart card inserted in " + this);
		// Certificates of the previous card are dropped before anything is read, so none of them
		// can outlive the switch.
		signingCert = authCert = decryptCert = null;
		attributeCerts = null;
		if (!(newCard instanceof CryptoToken))
		{
			card = null;
			Logger.logWarning("The card inserted in  " + this + " is not able to sign several times after only one PIN check. You will have to enter the PIN again before each signature.");
		} 
		
		// A null card has already been cleared by the check above, because null is never an
		// instance of CryptoToken, so only the warning and the return remain.
		if (null == newCard)
		{
			Logger.logWarning(MessageCatalog.getMessage(13000092) + this);
			return;
		}

        card = newCard;
        if (card instanceof BNotKCard)
        	((BNotKCard) card).setContextListener(pinEntryConfig);
		
		// An NpaCard without readCertificates skips loadCertificates completely, so no clearance
		// thread is started and signatureCallback is not called.
		if (newCard instanceof NpaCard && !readCertificates)
			Logger.logInfo("Identity card ePA in authentication mode: No certificates to read.");
		else		
			loadCertificates();
		
		// Failure to set up the random generator is logged only and does not stop the insertion.
		try { if (randomEnabled) getRandom(); }
		catch (Exception ex) { Logger.logException(ex); Logger.logInfo("Cannot get certificates from smart card. " + ex.getMessage()); }
		if (null != signUnitListeners)
		{
			for (SignUnitEventListener listener2 : signUnitListeners)
				listener2.onSignUnitSelected(this, newCard, listener);
		}
	}
	
	/**
	 * Reads the certificates in a fixed order: signing, attribute, authentication, decryption.
	 * Each one that is read lowers earliestExpiry to the earliest notAfter date. A failed signing
	 * or attribute read returns at once, which also skips the clearance thread and
	 * signatureCallback; failed authentication or decryption reads are only logged.
	 */
	private final void loadCertificates() throws PropertyVetoException
	{
		if (null != progressListener) progressListener.onDebug(0, "Signatur");
		byte[] signCertBytes;
		try
		{
			signCertBytes = card.getSignatureCertificateBytes();
			if (null != signCertBytes)
			{
				signingCert = new X509CertImpl(signCertBytes);
				// The signing certificate sets the first value of earliestExpiry; the later checks
				// only move it earlier, for example a signing certificate ending in 2 years and an
				// auth certificate ending in 1 year give the 1-year date.
				earliestExpiry = signingCert.getNotAfter();
			}
			if (null != progressListener) progressListener.onDebug(1, "OK");
		}
		catch (Exception e) 
		{
            Logger.logException(e);
            Logger.logWarning("Cannot read signing certificate " + (softCert ? "for " : "from smart card in ") + this + ": " + e);
            if (null != progressListener) progressListener.onDebug(2, null);
            return;
        }
		
		try
		{
			byte[][] attributeCertBytes = card.getAttributeCertificateBytes();
			if (null != attributeCertBytes)
			{
				attributeCerts = new AttributeCertificate[attributeCertBytes.length];
				for (int i = 0; i < attributeCertBytes.length; i++)
					attributeCerts[i] = new AttributeCertificate(attributeCertBytes[i]);
			}
		}
		catch (Exception e) 
		{
            Logger.logException(e);
            Logger.logWarning("Cannot read attribute certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
            if (null != progressListener) progressListener.onDebug(2, null);
            return;
        }
		
		byte[] authCertBytes = null, decryptCertBytes = null;
		// Without general options, authentication and decryption certificates are read.
		boolean readsNonSignCerts = null == getGeneralOptions() || getGeneralOptions().isCheckNonSignatureCertificatesForSigning();
		if (readsNonSignCerts)
		{
			try
			{
				if (null != progressListener) progressListener.onDebug(0, "Authentifizierung");
				authCertBytes = card.getAuthCertificate();
				if (null != authCertBytes)
				{
					authCert = new X509CertImpl(authCertBytes);
					if (null == earliestExpiry || authCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = authCert.getNotAfter();
				}
				if (null != progressListener) progressListener.onDebug(1, "OK");
			}
			catch (Exception e) 
			{
	            Logger.logException(e);
	            Logger.logWarning("Cannot read authentication certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
	            if (null != progressListener) progressListener.onDebug(2, null);
	        }
			
			try 
			{
				if (null != progressListener) progressListener.onDebug(0, "Entschluesselung/Decrypt");
				// Cards that are a PayloadSource supply the decryption certificate from their
				// payload; others read it with getAuthCertificate.
				if (card instanceof PayloadSource)
					decryptCertBytes = ((PayloadSource) card).getPayload();
				else
					decryptCertBytes = card.getAuthCertificate();
				if (null != decryptCertBytes)
				{
					decryptCert = new X509CertImpl(decryptCertBytes);
					if (null == earliestExpiry || decryptCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = decryptCert.getNotAfter();
				}
				if (null != progressListener) progressListener.onDebug(1, "OK");
			}
			catch (Exception e) 
			{
	            Logger.logException(e);
	            Logger.logWarning("Cannot read decryption certificate " + (softCert ? "associated to " : "from smart card in ") + this + ": " + e);
	            if (null != progressListener) progressListener.onDebug(2, null);
	        }
		}
		else
			Logger.logWarning("Will ignore authentication or decryption certificate as configured.");
		
		if (null != signingCert)
		{
			AttributeCertificate[] attrCerts = getAttributeCerts(signingCert);
			// With no attribute certificate, mergeAttributes decides between a warning and an info
			// message; the loading continues in both cases.
			if (attrCerts.length < 1)
			{
				String s = "No attribute certificate found for signing certificate " + (softCert ? "associated to " : "on smart card in ") + this + ". The certificate SN=" + signingCert.getSerialNumber() + " belongs to " + signingCert.getSubject().toDisplayString(); 
				boolean mergeAttrs = ArchiveSignedData.mergeAttributes(signingCert, null) != null;
				if (mergeAttrs)
					Logger.logWarning(s + ". The liability of the signature certificate is limited by an attribute certificate but this attribute certificate has not been configured.");
				else
					Logger.logInfo(s + ". The liability of the signature certificate is not limited. Therefore there may be no attribute certificate at all.");
			}
			else
				for (AttributeCertificate attrCert : attrCerts)
				{
					Logger.logVerbose("Using attribute certificate for " + this + ": " + attrCert.toString());
					if (null == earliestExpiry || attrCert.getNotAfter().before(earliestExpiry))
						earliestExpiry = attrCert.getNotAfter();
				}
		}
		
		// A clearance thread is started only for asynchronous units that have none yet. Soft key
		// tokens and cards that are not CryptoToken request Integer.MAX_VALUE minutes, which
		// calcClearanceMinutes then caps at the time left until earliestExpiry.
		if (asyncSigning && null == clearanceThread)
		{
			int minutes = (card instanceof CryptoToken && !(card instanceof SoftKeyToken)) ? clearanceMinutes : Integer.MAX_VALUE;
			try
			{ 
				int clearanceTime = calcClearanceMinutes(minutes);
				clearanceThread = new SigClearanceThread(this, clearanceTime, earliestExpiry, reuseClearance, getGeneralOptions());
				clearanceThread.start();
				// With waitForClearance the card-inserted callback blocks until the clearance
				// thread has ended.
				if (waitForClearance && null != clearanceThread)
				{
					SigClearanceThread thread = clearanceThread;
					Logger.logInfo("Waiting for the signature clearence thread " + thread + " of the sign unit " + this + " to finish.");
					thread.join();
				}
			}
			catch (Exception ex) { Logger.logException(ex, "Cannot get signature clearance for " + this); clearanceThread = null; }
		}
		if (null != signatureCallback)
			signatureCallback.onSignatureReady(signCertBytes, authCertBytes, decryptCertBytes);
	}
	
	/**
	 * Note that the card has been removed and notify about it.
	 */
	@Override
	public void onCardRemoved()
	{
		// The message is chosen before card is cleared, because the soft-key wording depends on
		// the card's type.
		String s = MessageCatalog.formatMessage(13000011, this + " " + MessageCatalog.getMessage(13000027));
		if (null != card && card instanceof SoftKeyToken)
			s = MessageCatalog.formatMessage(13000097, "" + this);
	    // Clearing card, PIN state, clearance and certificates makes isReadyToSign false, so the
	    // SignatureThread waits or ends its queue.
	    card = null;
		pinVerified = null;
		clearedToSign = false;
	    signingCert = authCert = decryptCert = null;
	    attributeCerts = null;
	    earliestExpiry = null;
	    notifyAdmin(s);		
		Logger.logWarning(s); 
		if (null != cardSession)
			cardSession.stop();
		if (null != signUnitListeners)
		{
			for (SignUnitEventListener listener : signUnitListeners)
				listener.onCardRemoved();
		}
	}
	
	/**
	 * Check if this sign unit has a signing certificate, a verified PIN, a sign clearance and signatures left.
	 */
	public boolean isReadyToSign()
	{
		// All four conditions must hold; when not, the fine log lists each one so that the
		// blocking condition can be seen.
		boolean ready = signingCert != null && null != pinVerified && clearedToSign && isSignCountAvailable();
		if (!ready)
			Logger.logFine(this + " is not enabled: signingCert set = " + (signingCert != null) +
					", pinVerified = " + pinVerified + ", clearedToSign=" + clearedToSign +
					", sig count limit OK = " + isSignCountAvailable());
		return ready;
	}
	
	/**
	 * Check if the card has any certificate.
	 * @return false if neither a signature, an auth certificate nor an decryption certificate is available.
	 */
	public boolean hasCertificates()
	{
		return signingCert != null || authCert != null || decryptCert != null;
	}
	
	public SmartCard getCard() { return card; }
	
	public boolean isPinVerified() { return Boolean.TRUE.equals(pinVerified); }
	
    /**
     * Calculate the signature clearance time in minutes, limited to the earliest certificate expiry date.
     * @param minutes The intended session time in minutes. 
     * @return The intended session time in minutes, limited to the earliest certificate expiry date.
     * @throws SignException A certificate has already expired.  
     */
    private final int calcClearanceMinutes(int minutes) throws SignException
    {
    	// Minutes left until earliestExpiry, truncated. For example, expiry in 90 minutes: a
    	// request for 60 returns 60, a request for 120 or for 0 returns 90. Expiry in less than a
    	// minute gives 0 and throws after notifying the administrator. earliestExpiry must be set
    	// when this is called.
    	int remaining = (int) ((earliestExpiry.getTime() - System.currentTimeMillis()) / 60000L);
    	if (remaining <= 0)
		{
		    String s = MessageCatalog.formatMessage(13000028, "" + this); 
		    notifyAdmin(s);
		    throw new SignException(true, s);
		}
    	if (remaining < minutes || minutes <= 0)
    	{
    		minutes = remaining;
    		Logger.logInfo("The requested signature clearance time was limited to the expiry date of the signature certificate or decrypt certificate or any attribute certificate " + earliestExpiry + " in " + this);
    	}
    	return minutes;
    }

	/**
	 * Note that the Smart Card had consumed one signature, enforce the maximum number of signatures if required.
	 */
	protected void consumeSignCount()
	{
		// Only CryptoToken cards with a positive maxSignCount are counted.
		int maxSignatures = card instanceof CryptoToken ? maxSignCount : 0;
		if (maxSignatures > 0)
		{
			remainingSignCount--;
			// Dropping below zero unverifies the PIN and stops the card session; failures of that
			// are only logged, so the signature being made still goes ahead.
			if (remainingSignCount < 0)
				try
				{
					unverifyPin();
					if (null != cardSession)
						cardSession.stop();
				}
				catch (Exception ex) { Logger.logException(ex, "Cannot lock smart card, but signature clearance count has ended"); } 
		}
	}
	
	/**
	 * @return true if there are signatures left to create before a new PIN verification will be necessary.
	 *         Always true if no maximum number of signatures has been specified. 
	 */
	protected boolean isSignCountAvailable()
	{
		int maxSignatures = card instanceof CryptoToken ? maxSignCount : 0;
		if (maxSignatures > 0)
			return remainingSignCount >= 0;
		return true;
	}

	protected void setCardSession(SignatureCertChecker session2)
	{
		cardSession = session2;
	}

	protected SignatureCertChecker getCardSession()
	{
		return cardSession;
	}
	
	protected void clearClearanceThread()
	{
		clearanceThread = null;
	}
	
	/**
	 * Collect the information of the signing certificate and its attribute certificates.
	 */
	public CertificateInfo[] collectSignatureResults(boolean authPin, Connection connection) throws SignException
	{
		// The result holds the signing certificate's info first, then one entry for each attribute
		// certificate in stored order; for example, two attribute certificates give an array of
		// length 3.
		if (null == signingCert)
			failWithMessage(MessageCatalog.getMessage(13000032));
		CertificateInfo signingInfo = collectInfo(signingCert, authPin, connection);
		AttributeCertificate[] attrCerts = getAttributeCerts(signingCert);
		CertificateInfo[] infos = new CertificateInfo[1 + attrCerts.length];
		infos[0] = signingInfo;
		for (int i = 0; i < attrCerts.length; i++)
			infos[1 + i] = collectInfo(attrCerts[i], authPin, connection);
		return infos;
	}
	
	/**
	 * Always throws with status 613. The flag argument is false for a soft key token and true
	 * otherwise, and the catalog text differs to match.
	 */
	private final void failWithMessage(String msg) throws SignException
	{
	    if (null != card && card instanceof SoftKeyToken)
	        throw new SignException(613, false, msg + ' ' + MessageCatalog.formatMessage(13000096, "" + this));
	    throw new SignException(613, true, msg + ' ' + MessageCatalog.formatMessage(13000011, "" + this));
	}
	
	protected abstract CertificateInfo collectInfo(AbstractCertificate cert, boolean authPin, Connection connection) throws SignException;
	
	protected abstract long[] storeHashTreeEntries(byte[] signedDataBytes, byte[] documentHash, byte[][] attachmentHashes, byte[] filenames, boolean testMode, boolean usePdfaValidation, Connection connection) throws StatusException;
	protected abstract void storeSignatureInDatabase(byte[] signedData, byte[] hash, long[] archiveTimestampPtrs, String sigType, Connection connection) throws StatusException;
	
	/**
	 * Store a signature in the archive hash tree.
	 * @throws StatusException Signature can not be archived.
	 */
	public long[] archiveSignature(SignJob job, Connection connection) throws StatusException
	{
    	byte[] documentHash = job.getSha256();
    	byte[] documentBytes = job.getDocumentBytes();
    	byte[] signedBytes = job.getSignedData();
    	// The job's SHA-256 is replaced by a fresh SHA-256 over the document bytes or, if those
    	// are null, over the signed data; only when both are null is the job's own hash used.
    	if (null != documentBytes || null != signedBytes)
    	{
    		Digest documentDigest = new Sha256Digest();
    		documentDigest.update(null != documentBytes ? documentBytes : signedBytes);
    		documentHash = documentDigest.digest();
    	}
    	byte[][] attachmentHashes = null;
    	byte[] filenames = getPayload();
    	// The payload, when set, yields exactly one attachment hash.
    	if (null != filenames)
    	{
    		attachmentHashes = new byte[1][]; 
    		Digest filenameDigest = new Sha256Digest();
    		filenameDigest.update(filenames);
    		attachmentHashes[0] = filenameDigest.digest();
    	}
   		byte[] signedDataBytes = null;
    	boolean testMode = job.isDebugMode();
    	boolean usePdfaValidation = job.isVerbose();
    	return storeHashTreeEntries(job.getSuffix(), documentHash, attachmentHashes, signedDataBytes, testMode, usePdfaValidation, connection);
	}
	
	protected void notifyAdmin(String msg)
	{
		// Without a service context the message goes to the log instead of being sent as a
		// notification.
		if (null == serviceContext)
			Logger.logWarning(msg + " (no e-mail sent)");
		else
			serviceContext.sendNotification(msg);
	}
	
	public GeneralOptions getGeneralOptions()
	{
		return null == serviceContext ? null : serviceContext.getOptions();
	}

	/** A sign unit does not retry a chain check without the CAdES profile. */
	public boolean isEnabled()
	{
		return false;
	}

	public boolean isDisabled()
	{
		return true;
	}

	protected void enqueueSignRequest(SignRequestQueue queue)
	{
		// notifyAll wakes the SignatureThread if it is waiting in run on the empty list.
		synchronized (signRequestQueue)
		{
		    StatefulHolder holder = new StatefulHolder(queue);
			signRequestQueue.add(holder);
			signRequestQueue.notifyAll();
		}
	}

	/**
	 * Sign with the card of this sign unit.
	 * @param single <code>true</code> if the PIN has to be entered for this signature.
	 * @throws SignException
	 */
	public byte[] signWithPin(byte[] dataToBeSigned, byte[] digInfo, Digest hash, boolean verifySignature, boolean auth, String pin, boolean single) throws SignException
	{
		// Fails before the count is touched when no card is present; otherwise the count is
		// consumed even if signing then fails.
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000033));
		consumeSignCount();
		// Cards that cannot make several signatures after one PIN check (not a CryptoToken, or
		// getMaxSignatures below 1) are always treated as needing the PIN for this signature.
		if (!single)
			if (card instanceof CryptoToken)
				single = ((CryptoToken) card).getMaxSignatures() < 1;
			else
				single = true;
		// A PIN must be supplied unless the pinpad is enabled and the card reports secure PIN
		// entry; a failed query counts as no secure entry.
		if (single)
		{
			boolean secure = false;
			try { secure = pinpadEnabled && card.usesSecurePinEntry(); }
			catch (StatusException ai) { Logger.logException(ai); Logger.logWarning("Could not query the availability of secure PIN entry: " + ai.getMessage()); }
			if (!secure && null == pin)
				throw new SignException(false, "PIN required");
		}
		// Authentication signatures go to signAuth without the PIN given here.
		if (auth)
			return signAuth(dataToBeSigned, single);
		try
		{ 
			byte[] signature;
			// Without a PIN, a single signature lets the card obtain the PIN itself: with an
			// external dialog, a SignThread signs while this thread shows the dialog; otherwise
			// the callback gets a null provider. A non-single signature relies on the earlier
			// verification of the CryptoToken.
			if (null == pin)
			{
				if (single)
				{
					if (card.isExternalPinDialog())
					{
						PinProvider dialog = createPinDialog("Signatur-PIN", 1, true);
						if (null != dialog)
						{
							SignThread signThread = new SignThread(getCard(), dataToBeSigned, digInfo, hash, verifySignature, dialog);
							signThread.start();
							dialog.show();
							signature = signThread.getResult();
						}
						else
							signature = card.signWithPinCallback(dataToBeSigned, digInfo, hash, verifySignature, (PinProvider) null);
					}
					else
						signature = card.signWithPinCallback(dataToBeSigned, digInfo, hash, verifySignature, (PinProvider) null);
					// After a PIN-verified signature the clearance window restarts, and the count
					// is set to max minus one because this signature already used one.
					lastSignTime = System.currentTimeMillis();
					remainingSignCount = maxSignCount - 1;
					return signature;
				}
				return ((CryptoToken) card).signWithHashCallback(dataToBeSigned, digInfo, hash, verifySignature, false, null);
			}
			if (single)
			{ 
				// The PIN is encoded as ISO-8859-1 bytes.
				signature = card.signWithSalt(dataToBeSigned, digInfo, hash, verifySignature, pin.getBytes(StandardCharsets.ISO_8859_1));
				lastSignTime = System.currentTimeMillis();
				remainingSignCount = maxSignCount - 1;
				return signature;  
			}
			return ((CryptoToken) card).signWithHashCallback(dataToBeSigned, digInfo, hash, verifySignature, false, null);
		}
		catch (Exception ex)
		{
			// Card status 602 or 603 is kept in the SignException; any other status and any other
			// exception become 614, for example status 600 gives 614.
			int errorCode = 614;
			if (ex instanceof StatusException)
			{
				int status = ((StatusException) ex).getStatus();
				switch (status)
				{
				case 602:
				case 603:
					errorCode = status; break;
				default:
					break;
				}
			}
			Logger.logException(ex, "sign");
			throw new SignException(errorCode, true, MessageCatalog.formatMessage(13000034, "" + this) + (null == ex.getMessage() ? "" + ex : ex.getMessage()));
		}				
	}

	/**
	 * Get the hash algorithm to be used with the card.
	 * @throws SignException if the sign unit has no smart card.
	 */
	public String getCardHashAlgorithm() throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000035));
		return card.getDefaultHashAlgorithm();
	}

	/**
	 * Ask the card if it can sign with RSA-PSS.
	 * @throws SignException if the sign unit has no smart card.
	 */
	public boolean supportsRsaPss() throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000035));
		return card.supportsRsaPss();
	}
	
	/**
	 * Synchronously sign the given signature requests.
	 * On failure, the card reader is reset.
	 */
	public void signBatch(SignJob[] jobs, String pin, X509CertImpl[] certs, SealOptions mode, boolean verify) throws SignException
	{
		// Only SignExceptions reset the reader of the current card before being rethrown; other
		// exceptions pass through without a reset.
		try { doSignBatch(jobs, pin, certs, mode, verify); }
		catch (SignException ex) { if (null != card) { CardReader2 reader = card.getReader(); if (null != reader) reader.reset(); } throw ex; }
	}

	private final void doSignBatch(SignJob[] jobs, String pin, X509CertImpl[] certs, SealOptions options, boolean verify) throws SignException
	{
        requireCard();
		// A BatchSignCard signs the whole array itself: no PIN check, no abort or cancel check, no
		// prepareSignature and no completion step take place here.
		if (card != null && card instanceof BatchSignCard)
		{
			try { ((BatchSignCard) card).signBatch(jobs); }
		    catch (Exception ex)
			{
				int errorCode = 614;
				if (ex instanceof StatusException)
				{
					int status = ((StatusException) ex).getStatus();
					switch (status)
					{
					case 602:
					case 603:
						errorCode = status; break;
					default:
						break;
					}
				}
				Logger.logException(ex, "sign");
				throw new SignException(errorCode, true, MessageCatalog.formatMessage(13000034, "" + this) + (null == ex.getMessage() ? "" + ex : ex.getMessage()));
			}				
		}
		else
		{
			// Same PIN requirement as in signWithPin: a PIN is needed unless the pinpad is enabled
			// and secure entry is available.
			if (null != card)
			{
				boolean secure;
				try { secure = pinpadEnabled && card.usesSecurePinEntry(); }
				catch (StatusException ai) { Logger.logException(ai); Logger.logWarning("Could not determine the availability of secure PIN entry: " + ai.getMessage()); secure = false; }
				if (!secure && null == pin)
					throw new SignException(false, "PIN-Eingabe erforderlich.");
			}
			// Both flags are reset for each batch, so a cancel from an earlier batch does not stop
			// this one.
			aborted = false;
			canceled = false;
			if (null == jobs)
				throw new SignException(false, "no SignRequests given");
			if (null != options)
				options.setSignUnit(this);
			// For BNotK remote signing, the supplied PIN is given to the session first, then the
			// remote certificates are listed.
			if (card != null && card instanceof BNotKCard)
			{
				try 
				{ 
					if (null != pin)
					{
						try { ((SigningSession) card).addData(pin.getBytes(StandardCharsets.ISO_8859_1)); }
						catch (Exception ex)
						{
							throw new SignException(false, "Could not verify the BNotK UA card's authentication PIN: " + ex.getMessage(), ex);
						}
					}
					RemoteCertChoice[] choices = ((BNotKCard) card).selectCertificates(getRandom());
					// With several certificates the user is offered the choices and this thread
					// waits on this instance until setRemoteCertChoice provides one; an interrupt
					// is only logged and the wait goes on.
					if (choices.length > 1)
					{
						options.offerChoices(choices);
						synchronized (this)
						{
							while (null == remoteCertChoice)
							{
								Logger.logInfo("The signunit is waiting for the user to choose a BNotK remote signature certificate in the dialog.");
								try { this.wait(); }
								catch (InterruptedException e)
								{
									Logger.logException(e, "Interrupted while waiting for the user to choose a BNotK remote signature certificate in the dialog.");
								}
							}
						}
					}
					else
						remoteCertChoice = choices[0];
					// The chosen remote certificate replaces the signing certificate read from the
					// card for this and later signatures.
					signingCert = remoteCertChoice.getCertificate();
					Logger.logInfo("Will use the BNotK remote signature certificate of " + signingCert.getSubjectCommonName() + " valid until " + signingCert.getNotAfter() + " to sign.");
				}
				catch (SignException ex) 
				{ 
					Logger.logInfo("Unverify BNotK smartcard auth PIN after exception.");
					try { ((CryptoToken) card).resetPin(); }
					catch (Exception ex2)
					{
						Logger.logWarning("BNotK smartcard auth PIN unverify after exception failed: " + ex2);
						Logger.logException(ex2);
					}
					throw ex; 
				} 
			}
			// A non-null result from the subclass replaces the given certificates, and its first
			// entry becomes the signing certificate; an empty array fails.
			X509CertImpl[] certsFromServer = getCertsFromServer();
			if (null != certsFromServer)
			{
				certs = certsFromServer;
				if (certs.length < 1)
					throw new SignException(false, "Could not get the signature certificate from the SecPKI server.");
				signingCert = certs[0];
			}
			// Abort and cancel are checked only between preparations: abort throws, while cancel
			// returns quietly, leaving the jobs prepared so far unsigned.
			for (SignJob job : jobs)
			{
				if (aborted)
					throw new SignException(false, MessageCatalog.getMessage(10280030));
				if (canceled)
				{
					Logger.logError(this + " canceled by another sign unit");
					return;
				}
				prepareSignature(job, pin, certs);
			}
			// All jobs are signed in one call after all have been prepared, and then each is
			// completed in the same order.
			signHashes(jobs, options, pin, verify, remoteCertChoice);
			remoteCertChoice = null;
			for (SignJob job : jobs)
				completeHashSignatures(job);
			
			//Unverify the PIN if neither a clearance time nor a maximum signature count is configured
			if (0 >= clearanceMinutes && 0 >= maxSignCount && (null != card && card instanceof CryptoToken))
				try { ((CryptoToken) card).resetPin(); }
				catch (Exception ex) { Logger.logWarning("PIN unverify failed: " + ex); Logger.logException(ex); }
		}
	}

	/**
	 * Returns null by default, which keeps the caller's certificates; subclasses can return
	 * certificates fetched from a server.
	 */
	protected X509CertImpl[] getCertsFromServer() throws SignException
	{
		return null;
	}

	/**
	 * Cancel the whole signing process.
	 */
	@Override
	public void cancelSigning()
	{
		// Takes effect at the next job boundary in doSignBatch.
		aborted = true;
	}
	
	/**
	 * Cancel the current signing request batch.
	 */
	public void cancelBatch()
	{
		canceled = true;
	}
	
	/**
	 * Set the chosen remote signature certificate and wake up the waiting signing thread.
	 */
	@Override
	public void setRemoteCertChoice(RemoteCertChoice remoteCertChoice)
	{
		synchronized (this)
		{
			this.remoteCertChoice = remoteCertChoice;
			this.notifyAll();
		}
	}

	/**
	 * Prepare, sign and complete a single signature request.
	 */
	public void signSingle(SignJob signRequest, String pin, boolean verify, X509CertImpl[] certs) throws SignException
	{
		// Runs with no progress options and no remote certificate choice, so nothing is reported
		// and a BNotK card signs without a chosen certificate.
		prepareSignature(signRequest, pin, certs);
		signHashes(new SignJob[] { signRequest }, null, pin, verify, null);
		completeHashSignatures(signRequest);
	}
	
	private final void prepareSignature(SignJob job, String pin, X509CertImpl[] certs) throws SignException
	{
		requireCard();
		
		Connection connection = job.getConnection();
		// The job is refused with status 1014 when the subclass hook returns true for the job's
		// connection.
		if (isConnectionUsable(connection))
	        throw new SignException(1014, false, MessageCatalog.getMessage(13000033) + MessageCatalog.formatMessage(13000095, "" + this));
	    byte[] tbsData = job.getDocumentBytes();
	    DocumentSource stream = job.getDocument();
	    InputStream is = null == stream ? null : stream.getStream();
	    String selectionMode = job.getSelectionMode();
	    String hashAlg = null == selectionMode ? "autoselect" : selectionMode;
	    byte[] prefix = job.getPrefix();
	    // The job's retry count selects the format: 4 is XAdES, 3 is PDF, 6 is TIFF. PDF and TIFF
	    // are also recognized from the prefix bytes.
	    int sigFormat = job.getRetryCount();
	    boolean xadesSignature = sigFormat == 4;
	    boolean pdfSignature = sigFormat == 3 || StringUtils.isPdfData(prefix);
	    boolean tiffSignature = sigFormat == 6 || StringUtils.isTiffData(prefix);
	    if (tiffSignature && !ServiceContext2.isTiffAllowed())
	    	throw new SignException(false, "Embedded TIFF signature creation is not enbled by the license.");
	    if (xadesSignature)
	        job.setOcspRequired(false);
	    // Format 3 always sets requiresPin; that flag later triggers PDF signature insertion here
	    // and PAdES completion in completeHashSignatures.
	    job.setRequiresPin(job.isRequiresPin() || sigFormat == 3);
	    // Document bytes and a stream are exclusive, and document bytes may not come with a
	    // precomputed hash. When isOcspRequired is set, the document is embedded in the SignedData
	    // (see createSignedData), so the bytes must be present.
	    if (null != tbsData && null != is)
	        throw new SignException(false, "sign: data-stream and data set");
	    if (null != tbsData && (null != job.getSha256() || 
	    		null != job.getSha384() || null != job.getSha512() ||
	    		null != job.getSha224() || null != job.getRipemd160()))
	        throw new SignException(false, "document and document's hash must not be set both");
	    if (null == tbsData && job.isOcspRequired())
	        throw new SignException(false, "document must not be null if it shall be included");
	    
	    Logger.logVerbose("Wanted hash alg: " + hashAlg);
	    // Autoselect, the default when no selection mode is set, takes the card's default
	    // algorithm; the chosen name is written back to the job.
	    if ("autoselect".equals(hashAlg))
	    {
	        hashAlg = getCardHashAlgorithm();
	        Logger.logVerbose("Hash alg chosen for this card: " + hashAlg);
	    }
	    job.setSelectionMode(hashAlg);
	    Digest hash;
	    try { hash = DigestFactory.getDigest(hashAlg); }
	    catch (CertificateException2 ex) { throw new SignException(2006, false, MessageCatalog.formatMessage(13000084, hashAlg), ex); }
	    // The digest is stored in the job through setProgressListener; signHashes and signHash
	    // read it back through getProgressListener.
	    job.setProgressListener(hash);
	    // PSS is used only if the job requests it and the card supports it; it is passed on to
	    // signWithPin as the verifySignature flag.
	    boolean pss = job.isPssRequested() && supportsRsaPss();
	    job.setVerifySignature(pss);
	    Logger.logInfo("Will use RSA-PSS padding = " + pss);
	    final X509CertImpl cert = getSigningCert();
	    AttributeCertificate[] attributeCerts = getAttributeCerts(cert);
	    // One signing time is used for every part of this job, so all TIFF pages carry the same
	    // time.
	    Date sigTime = new Date(); 
	    checkSignatureAllowed(job.getSizeLimit(), connection);
	    if (xadesSignature)
	    {
	        if (tbsData == null)
	        {
	            Logger.logInfo("No data was set for XML signature, using stream data.");
	            ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
	            try
	            {
	                // Only a FileInputStream is accepted, because its channel can be rewound to
	                // position 0 before copying; an IOException is only logged and leaves tbsData
	                // null.
	                if (!(is instanceof FileInputStream))
	                	throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
	            	FileChannel channel = ((FileInputStream) is).getChannel();
		        	if (null != channel)
		        		channel.position(0L);
	                StreamUtils.copy(is, xmlData);
	                tbsData = xmlData.toByteArray();
	            }
	            catch (IOException e)
	            {
	                Logger.logInfo("cannot get stream data for xml signature :" + e.getMessage());
	            }
	        }
	        signXmlDocument(job, tbsData, hash, pss, cert, sigTime, attributeCerts);
	    }
	    else		
	    {
	    	boolean pdfaRequired = job.isPdfaRequired();
	        if (pdfSignature)
	        {
		    	try 
		    	{
	                PdfDocument2 pdfDocument = new PdfDocument2(tbsData);
	                pdfDocument.setName(job.getPinCode());
					List<ErrorInfo> resultList = new ArrayList<>();
					boolean pdfA = pdfDocument.checkPdfA(resultList);
					String pdfaHint = "";
					// The PDF/A violations are joined into the job's title; the request fails only
					// if PDF/A is required.
					if (!pdfA)
					{
						for (ErrorInfo errorInfo : resultList)
							pdfaHint += errorInfo.getDescription();
						job.setTitle(pdfaHint);
					}
					resultList.clear();
				    pdfDocument.reset();
					if (!pdfA && pdfaRequired)
					    throw new SignException(false, pdfaHint);
				}
		    	catch (Exception ex) 
		    	{ 
		    		job.setTitle("Could not parse PDF document: " + ex);
		    		if (pdfaRequired)
		    			throw new SignException(false, "Compliance with PDF/A specification cannot be checked: " + ex);
				}
	      	}
	        
	  		// The signature is embedded in the PDF, which cannot be combined with embedding the
	  		// document in the signature.
	  		if (job.isRequiresPin())
	  		{
	  			if (job.isOcspRequired())
	  				throw new SignException(false, "The document cannot be put into the signature, when the signature is put into the document (PDF).");
	  			try
	  			{
	                PdfDocument2 pdfDocument = new PdfDocument2(tbsData);
					DocumentInfo[] signatures = job.getRecipients();
					if (null != signatures)
						for (DocumentInfo signature : signatures)
						{
							// Signatures without a signer icon get the service logo, and a
							// non-blank contact info applies an appearance built from the signing
							// certificate's subject fields.
							if (signature.getSignerIcon() == null)
								signature.setSignerIcon(serviceContext.getLogoBytes());
			        		if (StringUtils.isNotBlank(signature.getContactInfo()) && null != cert)
			        		{
			        			DistinguishedName subjectDN = cert.getSubject();
								PdfSignatureAppender.applyAppearance(signature, signature.getMargin(), subjectDN.toDisplayString(), subjectDN.getCommonName(),
										subjectDN.getTitle(), subjectDN.getSurname(), subjectDN.getGivenName(), null, subjectDN.getOrganizationalUnit(), subjectDN.getOrganization());
			        		} 
						}
					pdfDocument.setName(job.getPinCode());
	    			// Space for the signature is reserved from the size estimate, and the returned
	    			// bytes, not the original PDF, are what gets hashed; the document is kept with
	    			// setProfile for completePadesSignature.
	    			int sigSize = estimateSignatureSize(cert, certs, attributeCerts, job.getSizeLimit(), connection);
	    			try { tbsData = pdfDocument.insertSignature(sigSize, sigTime, signatures, job.getSigners(), job.getFailOnWarning().booleanValue()); } 
	    			catch (OutOfMemoryError e) { throw new SignException(false, "Cannot prepare PDF document for signature insertion due to insufficent memory: " + e.getMessage(), e); }
	    			job.setProfile(pdfDocument);
		  		}
		  		catch (Exception ex) 
		  		{
	    			throw new SignException(false, "The data to be signed are no PDF document or it is not understood: " + ex.getMessage(), ex);
			  	}
	  		}
	  		ArrayList<SignJobPart> parts = new ArrayList<>();
	  		job.setParts(parts);
	  		// A TIFF gets one part per page, each page encoded and signed on its own; any other
	  		// format gets exactly one part.
	  		if (tiffSignature)
	  		{
	  			if (job.isOcspRequired())
	  				throw new SignException(false, "The document cannot be put into the signature, when the signature is put into the document (TIFF).");
	  			try
	  			{
	  				TiffReader reader = new TiffReader();
	  				reader.load(tbsData);
	  				KeyStoreHolder holder = reader.getHolder();
	  				job.setKeyStore(holder);
	  				for (int i = 0; i < holder.getPageCount(); i++)
	  				{
	  					byte[] imageBytes;
	  					try { imageBytes = Codec.encodePage(holder.getPage(i), holder.getOptions()); }
	  					catch (OutOfMemoryError e) { throw new SignException(false, "Cannot prepare TIFF document for signature insertion due to insufficent memory: " + e.getMessage(), e); }
				  		SignJobPart part = new SignJobPart();
				  		parts.add(part);
	  					createSignature(job, part, prefix, imageBytes, is, hash, cert, attributeCerts, certs, sigTime, pdfSignature, pss, pin);
	  				}
	  			} 
	  			catch (Exception ex)
	  			{
	  				throw new SignException(false, "The data to be signed are no TIFF document or it is not understood: " + ex.getMessage(), ex);
	  			}
	  		}
	  		else
	  		{
	    		SignJobPart part = new SignJobPart();
	    		parts.add(part);
	    		createSignature(job, part, prefix, tbsData, is, hash, cert, attributeCerts, certs, sigTime, pdfSignature, pss, pin);
	  		}
	    }
	}

	protected void completeHashSignatures(SignJob job) throws SignException
	{
		// Dispatch by format: XAdES completes from its builder. Everything else first completes
		// the CAdES SignedData of every part, then embeds it in the PDF when requiresPin is set,
		// or in the TIFF for format 6, or else uses the first part's SignedData as the job's
		// output suffix.
		int sigFormat = job.getRetryCount();
		if (sigFormat == 4)
			completeXadesSignature(job);
		else
		{
			completeCadesSignatures(job);
			if (job.isRequiresPin())
				completePadesSignature(job);
			else if (sigFormat == 6)
				completeTiffSignature(job);
			else 
				job.setSuffix(job.getParts().get(0).getEncryptedData());
		}
	}

	protected void completeCadesSignatures(SignJob job) throws SignException
	{
		for (SignJobPart part : job.getParts())
			completeCadesSignature(job, part);
	}
	
	private final void completeCadesSignature(SignJob job, SignJobPart part) throws SignException
	{
		// The card's signature is stored in digestInfo by signHash; signatureInfo and
		// timestampInfo hold the SignedData and SignerInfo prepared by createSignedData.
		byte[] cardSignature = part.getDigestInfo(); 
		ArchiveSignedData signedData = part.getSignatureInfo();
		SignerInfo signerInfo = part.getTimestampInfo();
		byte[] encryptedSignature = part.getEncryptedData();
		try 
		{ 
			// A prepared SignedData gets the card signature attached and is re-encoded; without
			// one, encrypted data already set on the part is used, and having neither fails.
			if (null != signedData && null != cardSignature)	
			{				
				signedData.attachArchiveTimeStamp(signerInfo, cardSignature);
				encryptedSignature = signedData.getEncoded();   
			}
			else if (null == encryptedSignature)
				throw new SignException(false, "Cannot complete the CAdES signature since there is neither a prepared SignedData nor a SignedData completed by a remote server already.");
			ArchiveSignedData completedData = new ArchiveSignedData(encryptedSignature);
		    // The signer certificate is added unless the job is in auto-select mode.
		    if (!job.isAutoSelect())
		    	completedData.addSignerCertificate(getSigningCert());
		    int signerIndex = -1;
		    if (null != signedData)
		    {
			    // The signer is found by comparing each signer's signature bytes with
			    // computeArchiveHash of that signer and the card signature; without a prepared
			    // SignedData the first signer is used, and no match fails.
			    for (int i = 0; i < completedData.getSignerCount(); i++)
			    {
			    	SignerInfo candidate = completedData.getArchiveTimestamp(i);
			    	if (Arrays.equals(candidate.getSignatureBytes(), ArchiveSignedData.computeArchiveHash(candidate, cardSignature)))
			    	{
			    		signerIndex = i;
			    		break;
			    	}
			    }
		    }
		    else
		    	signerIndex = 0;
		    if (0 > signerIndex)
		    	throw new SignException(false, "SignerInfo disappeared");
		    onBeforeSign(job);
		    // Automatic verification is off when the certificate is embedded or the signature
		    // check fails.
		    boolean autoVerify = !job.isEmbedCertificate() && checkSignatureAllowed(job.getSizeLimit(), job.getConnection());
		    byte[] signedContent = part.getDocumentHash();
		    ArrayList attachments = new ArrayList<>();
		    boolean ok;
		    try 
		    { 
		    	// With the document embedded, the full chain is verified; otherwise only the
		    	// timestamp digest is checked against the document hash stored on the part.
		    	if (job.isOcspRequired())
		    		ok = completedData.verifyAtTime(signerIndex, null, createChainValidator(job.getSizeLimit(), job.getConnection()), autoVerify, false, attachments); 
		    	else
		    		ok = completedData.verifyTimestampDigest(signerIndex, signedContent, null, autoVerify, attachments);
		    }
	        catch (CertException ex)
	    	{
	        	throw new SignException(false, "Signature uses an expired hash algorithm: " + ex.getMessage(), ex);
	    	}
	        if (!ok)
	        	throw new SignException(false, "Signature verification in " + this + " failed. Aborting the signature request.");
	        job.setAttachments(attachments);
		}
		catch (IOException ex) { throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + label + "\", because of an IO error: " + ex.getMessage(), ex); }
		catch (ParseException ex) { throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + label + "\", because of a parsing error: " + ex.getMessage(), ex); }
		// Runs only when verification succeeded, and stores the re-encoded SignedData, or the
		// unchanged remote one, as the part's output.
		part.setEncryptedData(encryptedSignature);
	}
	
	/**
	 * Called before a signature request is completed or signed.
	 */
	protected abstract void onBeforeSign(@NotNull SignJob job);
	
	/**
	 * Put the PAdES signature into the PDF document.
	 * @throws SignException The signature could not be put into the document.
	 */
	protected static void completePadesSignature(SignJob job) throws SignException
	{
		List<SignJobPart> parts = job.getParts();
		// A PAdES job must have exactly one part, because only one signature fits the reserved
		// space in the PDF.
		if (parts.size() != 1)
			throw new SignException(false, "There are " + parts.size() + " hashes to be signed for this PAdES signature.");
		SignJobPart part = parts.get(0);
		PdfDocument2 pdfDocument = job.getProfile();
		Objects.requireNonNull(pdfDocument, "The PDF is missing in the signature request");
		byte[] encryptedSignature = part.getEncryptedData();
		try
		{ 
			// The completed SignedData is placed into the reserved space; the resulting bytes
			// become the job's output and the document is reset afterwards.
			pdfDocument.parseSignedContent(encryptedSignature);
		}
		catch (ParseException ex) { Logger.logException(ex); throw new SignException(false, "Could not put the PAdES signature into the signRequest: " + ex); }
		job.setSuffix(pdfDocument.getRawBytes());
		pdfDocument.reset();
	}
	
	/**
	 * Put the CAdES signatures into the TIFF document.
	 */
	protected static void completeTiffSignature(SignJob job) throws SignException
	{
		KeyStoreHolder keyStoreHolder = job.getKeyStore();
		Objects.requireNonNull(keyStoreHolder, "The TIFF is missing in the signature request");
		List<SignJobPart> parts = job.getParts();
		int pageID = 0;
		// Part i goes to page i in list order; the page counter rises only after a successful
		// insert, so the logged count equals the number of inserted signatures.
		for (SignJobPart part : parts)
		{
			byte[] encryptedSignature = part.getEncryptedData();
			try
			{ 
				keyStoreHolder.insertSignature(encryptedSignature, pageID);
				pageID ++;
			}
			catch (Exception ex) { Logger.logException(ex); throw new SignException(false, "Could not put a CAdES signature into the TIFF: " + ex); }
		}
		try
		{
			job.setSuffix(keyStoreHolder.encode());
		}
		catch (Exception ex) { Logger.logException(ex); throw new SignException(false, "Could not encode the TIFF document after inserting the CAdES signatures: " + ex); }
		Logger.logInfo("Inserted " + pageID + " signatures into the TIFF document.");
	}

	protected void completeXadesSignature(SignJob job) throws SignException
	{
		List<SignJobPart> parts = job.getParts();
		if (parts.size() != 1)
			throw new SignException(false, "There are " + parts.size() + " hashes to be signed for this XAdES signature.");
		byte[] cardSignature = parts.get(0).getDigestInfo();
        byte[] suffix;
	    XmlElement xmlDocument = job.getTimestampService();
		try
		{ 
			// The builder stored by signXmlDocument receives the card signature and the signing
			// certificate, which completes the Signature element inside the kept document.
			job.getSignatureListener().prepare(cardSignature, getSigningCert(), null);
			ByteArrayOutputStream suffixStream = new ByteArrayOutputStream();
			// The output is UTF-8 with an XML declaration and a CRLF in front of the serialized
			// document.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(suffixStream, StandardCharsets.UTF_8));
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			xmlDocument.write(writer);
			writer.close();
			suffix = suffixStream.toByteArray();
			xmlDocument.close();
		}
		catch (ParseException | IOException ex) { throw new SignException(false, "Could not sign XML document: " + ex.getMessage(), ex); }
		boolean autoVerify = !job.isEmbedCertificate() && checkSignatureAllowed(job.getSizeLimit(), job.getConnection());
		boolean ok;
        try
        {
            // The output is parsed again and verified before it is accepted; the signature is
            // looked for under the parent XPath with the namespace prefix, which defaults to dsig,
            // or in the whole document when there is no XPath.
            XmlElement doc = XmlParser.parseXml(suffix, null, false);
            String sigNamespace = job.getSignatureNamespace();
            if (sigNamespace == null)
                sigNamespace = "dsig";
            String xPath = job.getParentXPath();
    		XmlSignatureVerifier verifier = null == xPath ? new XmlSignatureVerifier(doc) : new XmlSignatureVerifier(doc, xPath + '/' + sigNamespace + ":Signature");
    		ok = verifier.getVerifier().verify(null, autoVerify, new ArrayList());
    		doc.close();
    		verifier.release();
        }
        catch (Exception ex) { throw new SignException(false, "Signed XML document could not be parsed: " + ex.getMessage(), ex); }
		if (!ok)
			throw new SignException(false, "Signed XML document could not be verified.");
		job.setSuffix(suffix);
	}
	
	/**
	 * Calculate the document hash and prepare the SignedData for one part of a signature request.
	 * @param signedAttributes an existing SignedData to be extended or <code>null</code>.
	 * @param tbsData the data to be signed or <code>null</code>.
	 */
	protected void createSignature(SignJob job, SignJobPart part, byte[] signedAttributes, byte[] tbsData, InputStream is, 
			Digest digest, X509CertImpl cert, AttributeCertificate[] attributeCerts, X509CertImpl[] cardHolderCerts, Date signingTime,
			boolean isPdfSignature, boolean verifySignature, String pin) throws SignException
	{
		ArchiveSignedData archiveSignedData = null;
		// The prefix of a non-PDF job is parsed as an existing SignedData to be extended; running
		// out of memory and a wrong format both give status -6 with different texts.
		if (null != signedAttributes && !isPdfSignature)
		{
			try { archiveSignedData = new ArchiveSignedData(signedAttributes); }
			catch (OutOfMemoryError ex) { throw new SignException(-6, false, "Not enough memory to parse the signature to be extended.", ex); }
			catch (Exception ex) { throw new SignException(-6, false, "Signature to be extended is not in SignedData format.", ex); }
		}
		String signatureName = null;
		// The algorithm name comes from the first signer of the existing SignedData if it can be
		// read, otherwise from the job.
		if (null != archiveSignedData)
			try { signatureName = archiveSignedData.getSignatureAlgorithmName(0); }
			catch (Exception ignored) {}
		if (null == signatureName)
			signatureName = job.getPinCode();
		byte[] documentHash;
		// One of the job's precomputed hash fields is picked by the digest's class; a digest of
		// any other class fails with status 2006.
		if (digest instanceof Sha256Digest)
			documentHash = job.getSha256();
		else if (digest instanceof Sha384Digest)
			documentHash = job.getSha384();
		else if (digest instanceof Sha512Digest)
			documentHash = job.getSha512();
		else if (digest instanceof Sha224Algorithm)
			documentHash = job.getSha224();
		else if (digest instanceof Sha3224Digest)
			documentHash = job.getSha3224();
		else if (digest instanceof Sha3256Digest)
			documentHash = job.getSha3256();
		else if (digest instanceof Sha3384Digest)
			documentHash = job.getSha3256Alt();
		else if (digest instanceof Sha3512Digest)
			documentHash = job.getSha3384();
		else if (digest instanceof Md5Digest)
			documentHash = job.getRipemd160();
		else if (digest instanceof Sha1Digest)
			documentHash = job.getSha1();
		else
			throw new SignException(2006, false, "Unknown hash algorithm found late: " + digest.getAlgorithmName());    
		try 
		{
			// An existing SignedData decides whether the document is embedded: with certificates
			// the flag is turned on, without it is turned off.
			if (null != archiveSignedData)
			{
				if (archiveSignedData.hasCertificates())
				{
					if (!job.isOcspRequired())
					{
				        Logger.logInfo("Will include document (like in existing SignedData)");
						job.setOcspRequired(true);
					}
				}
				else if (job.isOcspRequired())
				{
					Logger.logInfo("Will NOT include document (like in existing SignedData)");
					job.setOcspRequired(false);
				}
			}
			// An embedded document needs data or an existing SignedData. Otherwise, without a
			// precomputed hash, the document hash is taken from the job's hash fields when there
			// is no data, or computed over the data or over the rewound file stream.
			if (job.isOcspRequired())
			{
				if (null == tbsData && null == archiveSignedData)
					throw new SignException(false, "sign: data null"); 
			}
			else if (null == documentHash)
			{
				if (null == tbsData && null == is) 
				{
					if (digest instanceof Sha1Digest)
						documentHash = job.getSha1();
					else if (digest instanceof Sha224Algorithm)
						documentHash = job.getSha224();
					else if (digest instanceof Sha256Digest)
						documentHash = job.getSha256();
					else if (digest instanceof Sha384Digest)
						documentHash = job.getSha384();
					else if (digest instanceof Sha512Digest)
						documentHash = job.getSha512();
					else if (digest instanceof Md5Digest)
						documentHash = job.getRipemd160();
					if (null == documentHash)
						throw new SignException(320, false, "no signed content in old sig and no tbsData or hash");
				}
				else
				{
					digest.reset();
					if (null != tbsData)
						digest.update(tbsData);
					else
					{
						if (!(is instanceof FileInputStream))
							throw new SignException(false, "document stream for SignaturRecord must be a FileInputStream");
						FileChannel channel = ((FileInputStream) is).getChannel();
			        	if (null != channel)
			        		channel.position(0L);
						digest.update(is);
					}
					documentHash = digest.digest();
				}
			}
			createSignedData(job, part, archiveSignedData, tbsData, documentHash, is, isPdfSignature, digest, verifySignature, cert, cardHolderCerts, signingTime, attributeCerts, signatureName);
			// The document hash is kept on the part so that completeCadesSignature can verify
			// against it.
			part.setDocumentHash(documentHash);
		} 
		catch (IOException ex) { throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + label + "\", because of an IO error: " + ex.getMessage(), ex); }
		catch (Exception ex) { throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + label + "\", because of a parsing error: " + ex.getMessage(), ex); }
	}

	protected void createSignedData(SignJob job, SignJobPart part, ArchiveSignedData archiveSignedData, byte[] tbsData, byte[] suffix, 
			InputStream is, boolean isPdfSignature, Digest digest, boolean verifySignature, X509CertImpl cert, 
			X509CertImpl[] cardHolderCerts, Date signingTime, AttributeCertificate[] attributeCerts,
			String signatureName) throws ParseException, SignException, IOException
	{
		// Without an existing SignedData, a new one embeds tbsData when the document is to be
		// included and stays detached otherwise.
		if (null == archiveSignedData)
			if (job.isOcspRequired())
				archiveSignedData = new ArchiveSignedData(tbsData, null); 
			else
				archiveSignedData = new ArchiveSignedData((byte[]) null, null);
		else
			if (archiveSignedData.hasCertificates())
			{
				// An existing SignedData with certificates must contain the same data; if no data
				// was given, its content becomes the job's signed data.
				if (null != tbsData)
				{
					if (!Arrays.equals(archiveSignedData.getEncodedData(), tbsData))
			        	throw new SignException(false, "Existing SignedData contains different data.");
				}
				else
					job.setSignedData(archiveSignedData.getEncodedData());
			}
			else
			{
			    // Without certificates, the first stored hash is compared to the document hash; on
			    // a mismatch the hash is computed again with the existing signer's digest over the
			    // data or stream, and that one must match.
			    byte[] hashEntry = archiveSignedData.getHashBytes(0);
			    if (!Arrays.equals(hashEntry, suffix))
			    {
				    SignerInfo info = archiveSignedData.getArchiveTimestamp(0);
				    Digest hashAlg = null == info ? null : info.getDigest();
			        byte[] existingHash = null == hashAlg ? null : SignedData.computeDigest(hashAlg, tbsData, new DocumentSource(is));
			        if (null == existingHash || !Arrays.equals(hashEntry, existingHash))
			        	throw new SignException(false, "Existing SignedData contains different digest.");
		        }
			}
		X509CertImpl decryptCert = null;
		if (pkcs7SmimeCap)
			try { decryptCert = getDecryptCert(); }
            catch (Exception cn) 
    		{
                Logger.logInfo("Cannot get decrypt cert: " + cn);
    		}
		// PDF signatures get no signing time here; the given signing time is used for all other
		// formats.
		SignerInfo signerInfo = archiveSignedData.createSignerInfo(true, suffix, digest, verifySignature, cert, job.isAutoSelect(), isPdfSignature ? null : signingTime, attributeCerts, signatureName, pkcs7SmimeCap, decryptCert, job.getSignedAttributesFlag(), job.getSigningTime());
		byte[] archiveTimestampBytes = signerInfo.getToBeSigned();
		if (job.isAutoSelect() && null != cardHolderCerts)
			for (X509CertImpl cardCert : cardHolderCerts)
				archiveSignedData.addCertificate(cardCert, 0);
		// The part keeps the to-be-signed attribute bytes as signature value and their DigestInfo
		// encoding as certificate; signHash passes both to signWithPin in that order.
		byte[] certificateBytes = RsaPadding.encodeDigestInfo(archiveTimestampBytes, digest);
		part.setSignatureValue(archiveTimestampBytes);
		part.setCertificate(certificateBytes);
		part.setSignatureInfo(archiveSignedData);
		part.setTimestampInfo(signerInfo);
	}

    protected void signHashes(SignJob[] jobs, SealOptions mode, String pin, boolean verify, RemoteCertChoice remoteCertChoice) throws SignException
    {
		// BNotK remote signing sends all jobs in one call, so every job must use a digest with the
		// same OID as the others.
		if (card instanceof BNotKCard)
		{
			Digest signatureDigest = null;
			for (SignJob job : jobs)
			{
				Digest digest = job.getProgressListener();
				if (null != signatureDigest && !signatureDigest.getOid().equalsOid(digest.getOid().getEncoded()))
					throw new SignException(false, "Cannot sign with the batch of given documents at the BNotK remote signature service since the hash values are not equal for all documents (" + digest.getAlgorithmName() + "!=" + signatureDigest.getAlgorithmName() + ".");
				signatureDigest = digest;
			}
	    	((BNotKCard) card).signBatch(jobs, remoteCertChoice, signatureDigest, getRandom());
	    	return;
		}
		for (int i = 0; i < jobs.length; i++)
	   	{
	   		SignJob job = jobs[i];
	   		boolean safeSigning = card instanceof CryptoToken;
	   		boolean authPin;
	   		// When verify is set no PIN is requested. Otherwise cards that are not a CryptoToken
	   		// always need it; with neither a clearance time nor a count limit only the first job
	   		// asks; otherwise it is asked when the window has expired or the count is used up.
	   		if (verify)
	   			authPin = false;
	   		else
	   		{
	   			if (!safeSigning)
	   				authPin = true;
	   			else if (0 >= clearanceMinutes && 0 >= maxSignCount)
	   				authPin = 0 == i;
	   			else
	   			{
			   		boolean expired = false;
			   		if (0 < clearanceMinutes)
			   			expired |= (System.currentTimeMillis() - (lastSignTime + (clearanceMinutes * 60000L))) > 0L;
			   		authPin = expired | !isSignCountAvailable();
	   			}
	   			if (null != mode)
	   			{
	   				if (authPin)
	   					mode.setPinRequested(true);
	   				mode.updateProgress(i + 1);
	   			}
	   		}
			List<SignJobPart> parts = job.getParts();
			Objects.requireNonNull(parts, "hash list to sign is null"); 
			int hashID = 1;
			for (SignJobPart part : parts)
			{
				Logger.logTrace("Creating signature " + hashID + " for this document.");
				signHash(job, part, pin, authPin);
				hashID ++;
				// After the first part of a CryptoToken job the PIN is not asked again, so a
				// multi-page TIFF needs one PIN entry; other cards ask for every part.
				if (authPin && safeSigning)
					authPin = false;
			}
	   	}
    }
    
    protected void signHash(SignJob job, SignJobPart part, String pin, boolean authPin) throws SignException
    {
		try 
		{
			// The card's signature over the part's data is stored as its digestInfo, where
			// completeCadesSignature and completeXadesSignature read it.
			part.setDigestInfo(signWithPin(part.getSignatureValue(), part.getCertificate(), job.getProgressListener(), job.isVerifySignature(), false, pin, authPin));
		}
		catch (Exception ex) 
		{ 
			throw new SignException(false, "Cannot sign with " + (softCert ? "key from soft cert sign unit \"" : "smart card in card reader \"") + label + "\": " + ex.getMessage(), ex); 
		}
    }

    private static void signXmlDocument(SignJob job, byte[] tbsData, Digest hash, boolean pss, X509CertImpl cert, Date sigTime, AttributeCertificate[] attributeCerts) throws SignException
    {
    	boolean signingTimeIncluded = job.isSigningTimeIncluded();
    	boolean certificateIncluded = job.isCertificateIncluded();
    	Integer signatureIndex = job.getSignatureIndex();
    	String signatureId = job.getSignatureId();
    	String referenceUri = job.getReferenceUri();
    	XmlReference.Type referenceType = job.getReferenceType();
    	XmlTransform[] transforms = job.getTransforms();
    	// Md5Digest is refused for XML signatures.
    	if (hash instanceof Md5Digest)
    		throw new SignException(false, "XML-DSig with RIPEMD-160 no longer supported.");
    	XmlElement xmlDocument;
    	try { xmlDocument = XmlParser.parse(tbsData); }
    	catch (Exception ex) { throw new SignException(false, "Could not parse XML document to be signed: " + ex.getMessage(), ex); }
    	String xPath = job.getParentXPath();
    	XmlElement parent;
    	if (null == xPath)
    		parent = xmlDocument;
    	else
    	{
    		try { parent = XPathSelector.selectElement(xmlDocument, xPath); }
    		catch (Exception ex) { throw new SignException(false, "The XPath of the parent of the sig node \"" + xPath + "\" could not be evaluated: " + ex.getMessage(), ex); }
    		if (null == parent)
    			throw new SignException(false, "The XPath of the parent of the sig node \"" + xPath + "\" did not select any element node.");
    	}
    	String sigNamespace = job.getSignatureNamespace();
    	if (sigNamespace == null)
    		sigNamespace = "dsig";
    	try
    	{
    		// The key type follows the certificate: an EC public key gives ecdsa, anything else
    		// rsa.
    		String keyType = null != cert && null != cert.getEcPublicKey() ? "ecdsa" : "rsa";
    		String uri = referenceUri == null ? "" : referenceUri;
    		String referenceId = XmlSignatureBuilder.createId("ref-id", null);
    		XmlSignatureBuilder builder = new XmlSignatureBuilder(sigNamespace, signatureId, referenceId, hash, pss, keyType, sigTime, signingTimeIncluded, !certificateIncluded);
    		// The Signature element is inserted at the job's index under the parent before the
    		// reference and certificates are added to the builder.
    		parent.insertChild(signatureIndex, builder.getSignatureElement());
    		builder.addReference(uri, referenceId, "", hash, referenceType, transforms);
    		builder.addCertificate(cert, certificateIncluded);
    		byte[][] attributeCertBytes = new byte[attributeCerts.length][];
    		// Null attribute certificates leave null entries in the byte array.
    		for (int i = 0; i < attributeCerts.length; i++)
    			if (attributeCerts[i] != null)
    				attributeCertBytes[i] = attributeCerts[i].getEncoded();
    		builder.addAttributeCertificates(attributeCertBytes, certificateIncluded);
    		byte[] signedInfoBytes = builder.getSignedInfoBytes(true);
    		byte[] digestInfo;
    		try { digestInfo = RsaPadding.encodeDigestInfo(signedInfoBytes, hash); }
    		catch (Exception ex) { throw new SignException(false, "Could not add OID to XML hash: " + ex); }
    		// XAdES always has exactly one part; the parsed document and the builder are kept on
    		// the job for completeXadesSignature.
    		ArrayList<SignJobPart> parts = new ArrayList<>();
    		job.setParts(parts);
    		SignJobPart part = new SignJobPart();
    		parts.add(part);
    		part.setSignatureValue(signedInfoBytes);
    		part.setCertificate(digestInfo);
    		job.setTimestampService(xmlDocument);
    		job.setSignatureListener(builder);
    	}
    	catch (ParseException ex) { throw new SignException(false, "Could not sign XML document: " + ex.getMessage(), ex); }
    }
	
	public boolean hasSecurePinEntry() throws StatusException, SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000040));
		return card.usesSecurePinEntry();
	}

	/**
	 * Let the card verify the PIN so that it can be cleared to sign.
	 * @throws CardStatusException If the PIN could not be verified.
	 */
	protected void verifyPinOnCard() throws StatusException, CardStatusException, SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000012));
		// A CryptoToken that is not a soft key verifies with a null argument, so the card obtains
		// the PIN itself; soft keys are marked verified without a check, and other cards get FALSE
		// without any verification.
		if (card instanceof CryptoToken)
		{
			if (!(card instanceof SoftKeyToken))
			{
				Logger.logInfo(MessageCatalog.formatMessage(13000085, "" + this));
				((CryptoToken) card).verifyPin(null);
				Logger.logInfo(MessageCatalog.getMessage(13000083) + this);
			}
			pinVerified = Boolean.TRUE;
		}
		else
			pinVerified = Boolean.FALSE;
		// Verification removes the clearance, so setClearedToSign must follow, and it restores the
		// full signature count.
		clearedToSign = false;
		remainingSignCount = maxSignCount;
	}
	
	/**
	 * Verify the given stored PIN with the smart card.
	 */
	protected void verifyPin(byte[] pin) throws StatusException, CardStatusException, SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000012));
		if (!(card instanceof SoftKeyToken))
		{
			Logger.logInfo("The stored PIN will be given to the smart card for verification.");
			card.verifySignaturePin(pin);
			Logger.logInfo(MessageCatalog.getMessage(13000083) + this);
		}
		pinVerified = Boolean.TRUE;
		// The PIN is kept only for cards that are not a CryptoToken, because those need it again
		// for each signature in the SignatureThread.
		if (!(card instanceof CryptoToken))
			storedPin = new String(pin, StandardCharsets.UTF_8);
		clearedToSign = false;
		remainingSignCount = maxSignCount;
	}
	
	protected void unverifyPin() throws StatusException, CardStatusException
	{
		// Clearing both flags makes isReadyToSign false at once, even if the card reset below
		// fails.
		pinVerified = null;
		clearedToSign = false;
		if (null != card && card instanceof CryptoToken)
		{
			((CryptoToken) card).resetPin(); 
			// Asynchronous units without a clearance thread start a new one so that clearance can
			// be obtained again; it is skipped when resetPin throws.
			if (asyncSigning && null == clearanceThread)
			{
				int minutes = (card instanceof CryptoToken && !(card instanceof SoftKeyToken)) ? clearanceMinutes : Integer.MAX_VALUE;
				try
				{ 
					int clearanceTime = calcClearanceMinutes(minutes);
					clearanceThread = new SigClearanceThread(this, clearanceTime, earliestExpiry, reuseClearance, getGeneralOptions());
					clearanceThread.start();
				}
				catch (Exception ex) { Logger.logException(ex, "Cannot get signature clearance for " + this); clearanceThread = null; }
			}
		}
	}
	
	/**
	 * Set the card to be cleared to sign if the PIN has been verified.
	 */
	public void setClearedToSign()
	{
		// Without a prior verification this only logs and leaves clearedToSign false.
		if (null != pinVerified)
		{
			clearedToSign = true;
			Logger.logVerbose("Setting the sign unit cleared to sign.");
		}
		else
			Logger.logVerbose("Cannot set the sign unit cleared to sign, since the PIN has not been verified yet.");
	}

    /**
     * Let the card verify the PIN with the given dialog.
     */
    protected void setPinDialog(PinProvider dialog) throws StatusException, CardStatusException, SignException
    {
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000038));
        // DecryptionPinCard is checked first; a card that is neither type is left untouched.
        if (card instanceof DecryptionPinCard || card instanceof SigningSession)
        	if (card instanceof DecryptionPinCard)
        		((DecryptionPinCard) card).verifyPinWithDialog(dialog);
        	else
        		((SigningSession) card).checkAgainst(dialog);
    }

    /**
     * Test if the card supports a PIN dialog for the authentication or decryption PIN.
     */
	protected boolean supportsPinDialog()
	{
		return card instanceof DecryptionPinCard || card instanceof SigningSession;
	}

    /**
	 * Verify the authentication or the decryption PIN of the card.
	 * @param auth Query the PIN of the authentication certificate. For the decrypt cert key, put <code>false</code> here.
	 * @param pin The PIN. If <tt>null</tt>, then the dialog will be shown.
	 * @param single verify the PIN even if it is already verified.
	 * @throws SignException
	 */
	public void verifyAuthOrDecryptPin(boolean auth, String pin, boolean single) throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000038));
		// Needs the GUI provider; the card is used as a SigningSession for the auth PIN and as a
		// DecryptionPinCard for the decryption PIN.
		if (null == pinDialogProvider)
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		SigningSession doubtfulCard = (SigningSession) card;
		boolean secure = pinpadEnabled; 
		String label;
		int minlen, maxlen;
		boolean verified;
		if (auth)
		{
			verified = doubtfulCard.isReady();
			try { secure &= card.usesSecurePinEntry(); }
			catch (StatusException ai) { Logger.logException(ai); Logger.logWarning("Could not query the availability of secure authentication PIN entry: " + ai.getMessage()); secure = false; }
			label = doubtfulCard.getStatusMessage();
			minlen = doubtfulCard.getCount();
			maxlen = doubtfulCard.getSize();
		}
		else
		{
			DecryptionPinCard goodCard = (DecryptionPinCard) card;
			verified = goodCard.isDecryptionPinVerified();
			secure &= goodCard.usesSecureDecryptionPinEntry();
			label = goodCard.getDecryptionPinLabel();
			minlen = goodCard.getDecryptionPinMinLength();
			maxlen = goodCard.getDecryptionPinMaxLength();
		}
		// An already verified PIN is verified again only when single is set.
		if (!verified || single)
		{
			PinProvider dialog = null;
			try
			{
				// With secure entry and no PIN, the card reads the PIN in an AuthPinThread while
				// this thread shows the dialog; otherwise a missing PIN is asked for with
				// requestPin and sent as ISO-8859-1 bytes.
				if (secure && null == pin)
				{
					dialog = createPinDialog(label, auth ? 2 : 3, true);
					AuthPinThread authThread = new AuthPinThread(doubtfulCard, auth, dialog);
					authThread.start();
					dialog.show();
					authThread.getResult();
				}
				else
				{
					if (null == pin)
						pin = requestPin(label, minlen, maxlen);
					byte[] pinBytes = pin.getBytes(StandardCharsets.ISO_8859_1);
					if (auth)
						doubtfulCard.addData(pinBytes);
					else
						((DecryptionPinCard) doubtfulCard).verifyDecryptionPin(pinBytes);
				}
			} 
			catch (StatusException e)
			{ 
				// Every failure shows an error dialog before throwing; status 603 keeps its status
				// and adds the retry count from the subcode when there is one.
				switch (e.getStatus())
				{
				case 9:
				{
					String title = MessageCatalog.getMessage(93130020);
					pinDialogProvider.createAuthProcess(title, title).setVisible(true);
					throw new SignException(true, e.getMessage(), e);
				}
				case 603:
				{
					Logger.logException(e);
					String title = MessageCatalog.getMessage(12000001);
					String falmsg = falsePinWarning;
					Integer retryCount = e.getSubcode();
					String msg;
					if (null != retryCount)
						msg = falmsg + MessageCatalog.getMessage(12000002) + retryCount + MessageCatalog.getMessage(12000003);
					else
						msg = falmsg + MessageCatalog.getMessage(12000010);
					pinDialogProvider.createAuthProcess(title, msg).setVisible(true);
					throw new SignException(e.getStatus(), true, e.getMessage(), e);
				}
				default:
				{
				    String title = MessageCatalog.getMessage(12000005);
					pinDialogProvider.createAuthProcess(title, title + e.getMessage()).setVisible(true);
					throw new SignException(true, e.getMessage(), e);
				}
				}
			}
			catch (CardStatusException e)
			{
				// Status words 0x6400 and 0x6401 become statuses 617 and 616; 27011 and all others
				// throw without a status of their own.
				switch (e.getStatusWord())
				{
				case 0x6400:
					pinDialogProvider.createAuthProcess(MessageCatalog.getMessage(91000067), e.getDescription()).setVisible(true);
					throw new SignException(617, true, e.getDescription(), e);
					
				case 0x6401:
					pinDialogProvider.createAuthProcess(MessageCatalog.getMessage(91000067), e.getDescription()).setVisible(true);
					throw new SignException(616, true, e.getDescription(), e);
					
				case 27011:
					pinDialogProvider.createAuthProcess(MessageCatalog.getMessage(91000067), MessageCatalog.getMessage(12000006)).setVisible(true);
					throw new SignException(true, e.getDescription(), e);
					
				default:
					pinDialogProvider.createAuthProcess(MessageCatalog.getMessage(91000067), MessageCatalog.getMessage(12000005) + e.getDescription()).setVisible(true);
					throw new SignException(true, e.getDescription(), e);
				}
			}
			finally
			{
				// The dialog is disposed on every path, including the error paths.
				if (null != dialog)
					dialog.dispose();
			}
		}
	}
	
	/**
	 * Checks a code the user entered as the PIN of the authentication key (auth true) or of the
	 * decryption key.
	 */
	public void verifyCode(boolean auth, String code, boolean single) throws SignException
	{
		verifyAuthOrDecryptPin(auth, code, single);
	}
	
	/**
	 * Sign the given data with the authentication key of the card.
	 */
	public byte[] signAuth(byte[] dataToBeSigned, boolean single) throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000089));
		try
		{
			// Synchronous units holding a SigningSession verify the authentication PIN first; the
			// signature itself is made with the card's decrypt operation.
			if (!asyncSigning && card instanceof SigningSession)
				verifyAuthOrDecryptPin(true, null, single);
			return card.decrypt(dataToBeSigned);
		}
		catch (Exception ex)
		{
			boolean authFailed = false;
			if (ex instanceof StatusException)
				authFailed = ((StatusException) ex).getStatus() == 603;
			Logger.logException(ex, "signAuth");
			// Status 603 is kept; every other failure becomes 614.
			throw new SignException(authFailed ? 603 : 614, true, MessageCatalog.formatMessage(13000090, "" + this) + ex);
		}
	}
	
	/**
	 * Sign the given data with the key of a soft key token.
	 */
	@Override
	public byte[] signHash(byte[] dataToBeSigned, byte[] digestInfo, Digest hash, boolean verifySignature, boolean batchSignOnly) throws StatusException, SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000089));
		// Only soft key tokens sign through this method.
		if (!(card instanceof SoftKeyToken))
			throw new SignException(606, false, "SignUnit.signWithAuthKey() for TLS client authentication is only supported with softkeys for the time being.");
		return ((SoftKeyToken) card).signData(dataToBeSigned, digestInfo, hash, verifySignature);
	}
	
	/**
	 * Decrypt given data. Retried as long as the PIN verification fails.
	 */
	public byte[] decryptData(byte[] dataToBeDecrypted, boolean enc) throws SignException
	{
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000024));
		// Retries the decryption while the failure is a SignException with status 603 or a
		// CardStatusException with status word 27010; all other failures end with status 614,
		// except other SignExceptions, which are rethrown as they are.
		while (true)
		{
			try
			{
				// The authentication PIN is asked for unless the card has a separate decryption
				// PIN.
				if (!asyncSigning && card instanceof SigningSession)
					verifyAuthOrDecryptPin(!(card instanceof DecryptionPinCard), null, enc);
				return card.decrypt(dataToBeDecrypted);
			} 
			catch (SignException e)
			{
				Logger.logException(e, "Cannot decrypt with sign unit " + this);
				if (e.getStatus() != 603)
					throw e;
			}
			catch (CardStatusException e)
			{
				Logger.logException(e, "Cannot decrypt with sign unit " + this);
				if (27010 != e.getStatusWord())
					throw new SignException(614, true, MessageCatalog.formatMessage(13000036, "" + this) + e.getMessage(), e);
			}
			catch (Exception ex)
			{
				throw new SignException(614, true, MessageCatalog.formatMessage(13000036, "" + this) + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Show a dialog to let the user input a PIN.
	 * @return The PIN that the user has input.
	 */
	private final String requestPin(String label, int minLen, int maxLen) throws SignException
	{
		if (null == pinDialogProvider)
			throw new SignException(false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI");
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000012));
		// The dialog is bound to the signing certificate, so getSigningCert fails first when there
		// is none.
		PinProvider dialog = pinDialogProvider.createSigProcess(getSigningCert(), minLen, maxLen, label, true, false, true);
		dialog.show();
		try { return dialog.getPin(); }
		catch (StatusException e) { throw new SignException(true, e.getMessage(), e); }
	}
	
	/**
	 * @param pinType 1: signature PIN, 2: authentication PIN, 3: decryption PIN
	 */
	private final PinProvider createPinDialog(String label, int pinType, boolean pinpadEnabled) throws SignException
	{
		// Returns null instead of throwing when there is no GUI, which makes signWithPin fall back
		// to the card's own callback.
		if (null == pinDialogProvider)
		{
			Logger.logWarning("No PIN dialog can be displayed. It could only be displayed on a client with GUI");
			return null;
		}
		if (null == card)
			failWithMessage(MessageCatalog.getMessage(13000012));
		int minlen, maxlen;
		// PIN lengths come from the decryption PIN limits for type 3 on a DecryptionPinCard, from
		// the session's count and size for types 2 and 3 on a SigningSession, and from the card
		// otherwise; for example type 1 always uses the card's minimum and maximum.
		if (pinType == 3 && card instanceof DecryptionPinCard)
		{
			DecryptionPinCard decryptionCard = (DecryptionPinCard) card;
			minlen = decryptionCard.getDecryptionPinMinLength();
			maxlen = decryptionCard.getDecryptionPinMaxLength();
		}
		else if (pinType != 2 && pinType != 3 || !(card instanceof SigningSession))
		{
			minlen = card.getMinPinLength();
			maxlen = card.getMaxPinLength();
		}
		else
		{
			SigningSession signingSession = (SigningSession) card;
			minlen = signingSession.getCount();
			maxlen = signingSession.getSize();
		}
		X509CertImpl cert = 
				pinType == 2 ? getAuthCert() : 
				pinType == 3 ? getDecryptCert() : getSigningCert();  
		return pinDialogProvider.createSigProcess(cert, minlen, maxlen, label, true, true, pinpadEnabled);
	}

	/**
	 * Remove the sign unit and stop the smart card access.
	 */
	public void closeSignUnit() throws SignException
	{
		Logger.logInfo("Closing sign unit " + this + ".");
		// Shuts down in order: signature thread, PIN and certificate state, card session,
		// clearance thread, card, reader. A failed card release throws and leaves the reader open.
		if (null != signatureThread)
			signatureThread.terminate();
		signatureThread = null;
		pinVerified = null;
		clearedToSign = false;
		signingCert = authCert = decryptCert = null;
		attributeCerts = null;
		if (null != cardSession)
		{
			cardSession.stop();
			cardSession = null;
		}
		if (null != clearanceThread)
		{
			clearanceThread.requestStop();
			clearanceThread = null;
		}
		if (null != card)
		{
			try { card.release(); } 
			catch (StatusException ai) { throw new SignException(ai.getStatus(), true, "Close of " + this + " failed: " + ai.getMessage(), ai); }
			card = null;
		}
		if (null != cardReader)
		{
			cardReader.close();
			cardReader = null;
		}
		Logger.logInfo("Sign unit " + this + " closed.");
	}
	
	public void resetCardReader()
	{
		if (null != cardReader)
			cardReader.abort();
	}

	public long getSignUnitId() { return signUnitId; }
	
	public long getSecondaryId() { return secondaryId; }
	
	/**
	 * Set the human-readable sign unit label.
	 */
	protected void setLabel(String label)
	{
		Logger.logTrace("Changing the label of the soft cert signature unit with ID " + signUnitId + " to: \"" + label + "\".");
		this.label = label;
	}
	
	@Override
	public String toString()
	{
	    // Used in almost every log and error text; softCert chooses between the soft-key and the
	    // card reader wording.
	    return (softCert ? "soft cert sign unit \"" : "card reader \"") + label + "\" (ID=" + signUnitId + ')';
	}
	
	public boolean checkClearance(Long requestId, Long archivedBlockId, Long archivedHashBlockId, Boolean testRun, boolean checkWithinJob, Connection connection)
	{
		return true;
	}
	
	/**
	 * Roughly estimate the size of a signature using the given certificates. 
	 * @param signer Signer's certificate. Can be null.
	 * @param signers Further certificates to be included. Can be null.
	 * @param signerAttrCerts Attribute certificates for signer. Can be null.
	 */
	public int estimateSignatureSize(X509CertImpl signer, X509CertImpl[] signers, AttributeCertificate[] signerAttrCerts, Long sizeLimit, Connection connection) throws StatusException
	{
		// Starts at 10000 bytes plus the signer certificate, or 6000 without it, and adds every
		// further certificate; for example, a 1500-byte signer, two 1200-byte certificates and one
		// 800-byte attribute certificate give 14700.
		int size2 = 10000 + ((null == signer) ? 6000 : signer.getEncoded().length);
		if (null != signers)
			for (X509CertImpl addon : signers)
				size2 += addon.getEncoded().length;
		if (null != signerAttrCerts)
			for (AttributeCertificate addon : signerAttrCerts)
				if (null != addon)
					size2 += addon.getEncoded().length;
		return size2;
    }

	@Override
	public boolean supportsSecurePin()
	{
		// Without reader features, neither secure PIN entry nor a pinpad is reported.
		return null != readerFeatures && readerFeatures.supportsSecurePin();
	}
	
	@Override
	public boolean supportsPinpad()
	{
		return null != readerFeatures && readerFeatures.supportsPinpad();
	}
	
	public void setCertExpiryDate(Date soonestExpiryDate)
	{
		this.certExpiryDate = soonestExpiryDate;
	}
	
	public boolean isClearanceAllowed() { return clearanceAllowed; }

	public boolean isRemote() 
	{
		return false;
	}

	public AuthContext2 getSignUnitInfo() 
	{
		return signUnitInfo;
	}

	/**
	 * The TLS settings that authenticate a client with this sign unit's key, see {@link #getSignUnitInfo()}.
	 */
	public AuthContext2 getTlsConfig()
	{
		return getSignUnitInfo();
	}

	/**
	 * Thread to do the batch processing on signature requests.
	 */
	private class SignatureThread extends Thread
	{
		private SignUnit2 owner;
		private boolean stopped;
		
		public SignatureThread(SignUnit2 owner)
		{
			// A daemon, so it does not keep the JVM alive; it stops through terminate.
			setDaemon(true);
			this.owner = owner;
		}
		
		/**
		 * Process the queued signature request queues; a queue that is not finished is queued again.
		 */
		@Override
		public void run()
		{
			while (!stopped)
			{
				StatefulHolder signRequestQueueFirst = null;
				synchronized (signRequestQueue)
				{
					// Waits while the list is empty; terminate's notifyAll lets the loop check
					// stopped again.
					if (signRequestQueue.isEmpty())
						try { signRequestQueue.wait(); }
					    catch (InterruptedException e)
					    {
					    	Logger.logInfo("Interrupted while waiting for a new SignRequestQueue.");
					    	Logger.logException(e);
					    }
					if (!signRequestQueue.isEmpty())
						try { signRequestQueueFirst = signRequestQueue.removeFirst(); } 
						catch (NoSuchElementException e) { Logger.logWarning("First sign request queue disappeared from the list: " + e.getMessage()); } 
				}
				if (null != signRequestQueueFirst)
				{
					// A finished queue wakes whoever waits on its holder; an unfinished one is
					// marked and appended at the end, so other queues get their turn first.
					if (processRequest(signRequestQueueFirst))
					{
						synchronized (signRequestQueueFirst)
						{
							signRequestQueueFirst.notifyAll();
							continue;
						}
					}
					synchronized (signRequestQueue)
					{
						signRequestQueueFirst.markRequeued();
						signRequestQueue.add(signRequestQueueFirst);
					}
				}
			}
			Logger.logTrace("Signature thread of " + this + " ends");
		}
		
        /**
         * Sign the requests of a single signature request queue.
         * @return true if the queue is finished.
         */
		private final boolean processRequest(StatefulHolder request)
		{
			SignRequestQueue queue = request.getSignUnit();
			while (true)
			{
				// While the unit is not ready, the queue ends when nothing is pending; otherwise a
				// timeout of 0 or more waits one second on the owner and checks again, and a
				// negative timeout gives up.
				if (!owner.isReadyToSign())
				{
					if (queue.isPendingEmpty())
					{
						Logger.logVerbose("Signature thread of " + this + " ends, because there are no more documents to be signed.");
						return true;
					}
					String s = "Signature thread of " + this;
					String s1 = ", because no card is inserted, the PIN was not entered yet, the mass signature start was not allowed yet or the revocation check did not finish yet.";
					if (queue.getTimeoutSeconds() >= 0)
					{
						Logger.logInfo(s + " is waiting" + s1);
						try 
						{
							synchronized (owner)
							{
								owner.wait(1000L); 
							}
						}
						catch (InterruptedException e) { Logger.logException(e); }
						continue;
					}
					Logger.logWarning(s + " terminates" + s1);
					return true;
				}
				SignJob job;
				try
				{
					boolean pretend = request.isDone();
					// A null job means none can be taken right now, so the queue is requeued
					// instead of finished.
					job = queue.getNext(owner, pretend);
					if (null == job)
						return false;
				}
			    catch (NoSuchElementException e)
			    {
				    Logger.logVerbose("No more sign requests. Signature thread of " + this + " terminates this signature request queue.");
				    return true;
			    }
				// The signature count is taken by signWithPin while the job is signed.
				onBeforeSign(job);
				boolean signatureCompleted = false;
				boolean verifiedOnCard = false;
				try
				{ 
					// The stored PIN is null unless verifyPin ran for a card that is not a
					// CryptoToken.
					String pin = storedPin;
					if (null != pin)
						Logger.logInfo("The stored PIN will be given to the single signature smart card for verification.");
	                owner.signSingle(job, pin, true, null);
	                signatureCompleted = verifiedOnCard = true;
                }
               	catch (SignException ex) 
               	{ 
                	Logger.logException(ex);
               		// Fatal errors other than status 602 count as failures of this unit and hand
               		// the job back for another unit; all other errors are reported on the queue
               		// and close the job.
               		if (ex.isFatal() && ex.getStatus() != 602)
               		{
               			signatureFailures ++;
            			Logger.logException(ex, "Signature in " + owner + " failed for the " + signatureFailures + ". time. The current signature request is reassigned to another sign unit.");
               			queue.requeue(job);
               		}
               		else
               		{
               			queue.signalError(new SignException(ex.getStatus(), ex.isFatal(), "SignUnit " + getSignUnitId() + ": " + ex.getMessage()), false);
               			signatureCompleted = true;
               		}
               	}
                // A successful signature resets the failure count, is archived, and in debug mode
                // is also stored in the database; storage errors are reported but the job is still
                // released.
                if (verifiedOnCard)
                {
					signatureFailures = 0;
	                long[] indexes;
					try { indexes = archiveSignature(job, queue.getConnection()); }
					catch (Exception ex2)
					{
		            	String message = "Signature from " + owner + " could not be stored in the hash tree archive: " + ex2.getMessage();
	            		Logger.logException(ex2, message);
		            	queue.signalError(new SignException(false, message), false);
		            	indexes = null;
                    }
					if (job.isDebugMode())
						try { storeSignatureInDatabase(job.getSuffix(), job.getDocumentBytes(), indexes, job.getSigType(), queue.getConnection()); }
						catch (Exception ex4)
						{
			            	String message = "Signature from " + owner + " could not be stored in the database: " + ex4.getMessage();
		            		Logger.logException(ex4, message);
			            	queue.signalError(new SignException(false, message), false);
		                }
                }
				// Requeued jobs are not released, since another unit will sign them.
				if (signatureCompleted)                   
					queue.releaseRequest(job);
			}
		}
		
		public void terminate()
		{
			// Wakes both monitors the thread may be waiting on, the queue list and the owner, so
			// it sees stopped soon after.
			stopped = true;
			Logger.logInfo("Terminating the signature thread of " + owner + " step 1/2");
            synchronized (signRequestQueue) 
            { 
            	signRequestQueue.notifyAll(); 
            }
			Logger.logInfo("Terminating the signature thread of " + owner + " step 2/2");
            synchronized (owner)
            {
                owner.notifyAll();              
            }
		}
	}
	
	/**
	 * Signs with the card while the PIN dialog is shown.
	 */
	class SignThread extends Thread
	{
		private SmartCard card;
		private byte[] data;
		private byte[] signedAttributes;
		private Digest hashAlgorithm;
		private boolean includeAttributes;
		private PinProvider dialog;
		private byte[] result;
		private CardStatusException cardError;
		private StatusException apiError;
		
		/**
		 * The arguments are passed to signWithPinCallback in the same order in which signWithPin
		 * received them.
		 */
		public SignThread(SmartCard card, byte[] data, byte[] signedAttributes, Digest hashAlgorithm, boolean includeAttributes, PinProvider dialog)
		{
			setDaemon(true);
			this.card = card;
			this.data = data;
			this.signedAttributes = signedAttributes;
			this.hashAlgorithm = hashAlgorithm;
			this.includeAttributes = includeAttributes;
			this.dialog = dialog;
		}
		
		@Override
		public void run()
		{
			// Errors are kept for getResult, and the dialog is disposed whether signing succeeded
			// or failed.
			try { result = card.signWithPinCallback(data, signedAttributes, hashAlgorithm, includeAttributes, dialog); }
			catch (CardStatusException ex) { cardError = ex; }
			catch (StatusException ex) { apiError = ex; }
			finally
			{
				dialog.dispose();
			}
		}
		
		/**
		 * A card error takes precedence over an API error; with neither, the signature is
		 * returned.
		 */
		public byte[] getResult() throws CardStatusException, StatusException
		{
			if (null != cardError)
				throw cardError;
			if (null != apiError)
				throw apiError;
			return result;
		}

	}

	/**
	 * Verifies the authentication or decryption PIN while the PIN dialog is shown.
	 */
	class AuthPinThread extends Thread
	{
		SigningSession authCard;
		boolean authPin;
		PinProvider dialog;
		boolean result;
		CardStatusException cardError;
		StatusException apiError;
		
		/**
		 * Used by verifyAuthOrDecryptPin while its own thread shows the dialog.
		 */
		public AuthPinThread(SigningSession authCard, boolean authPin, PinProvider dialog)
		{
			setDaemon(true);
			this.authCard = authCard;
			this.authPin = authPin;
			this.dialog = dialog;
		}
		
		@Override
		public void run()
		{
			try 
			{
				// The authentication PIN is checked through the session, the decryption PIN
				// through the DecryptionPinCard.
				if (authPin)
					result = authCard.checkAgainst(dialog);
				else
				{
					// Throws when the PIN is not verified.
					((DecryptionPinCard) authCard).verifyPinWithDialog(dialog);
					result = true;
				}
			}
			catch (CardStatusException ex) { cardError = ex; }
			catch (StatusException ex) { apiError = ex; }
			finally
			{
				dialog.dispose();
			}
		}
		
		/**
		 * Errors are rethrown in the same order as in SignThread; otherwise the stored
		 * verification result is returned.
		 */
		public boolean getResult() throws CardStatusException, StatusException
		{
			if (null != cardError)
				throw cardError;
			if (null != apiError)
				throw apiError;
			return result;
		}

	}
	
}
