/*
 * Reads a TIFF document, finds the pages whose metadata hold a signature field, and exposes each
 * such page as one signer of the Profile interface. The constructor loads the pages through
 * TiffReader and strips the field from each signed page. It re-encodes the page with Codec and
 * keeps three parallel arrays with one position for each signer. Nearly every Profile method
 * passes its signer index to signatures[index] and uses signer 0 there, because each
 * ArchiveSignedData carries a single page's signature. The add methods set isModified, and only
 * then does save() write all signatures back into their pages and encode the document anew.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

/**
 * Wraps a signed TIFF document: each page may hold a CMS signature of its own in a private field
 * (see {@link KeyStoreHolder}), and each signed page is one signer. The signature of a page covers
 * the page as {@link Codec} encodes it without that field. What is added to the signatures is
 * written into the pages by {@link #save()}.
 */
public class TiffSignatureDocument implements Profile
{
	/**
	 * This starts as a copy of the input and is replaced by save() after a change; getEncodedData
	 * hands out this array itself.
	 */
	private byte[] tiffBytes;

	/**
	 * Holds the pages and write options from TiffReader.load; save() inserts the signatures here
	 * and encodes it.
	 */
	private KeyStoreHolder document;

	/** The page of each signer. */
	private int[] pageIndexes;

	/** The signature of each signer. */
	private ArchiveSignedData[] signatures;

	/** The encoded page each signature covers. */
	private byte[][] pageContents;

	/**
	 * Set by each add method and cleared by save(); while it is false, save() returns tiffBytes
	 * without encoding.
	 */
	private boolean isModified;

	/**
	 * Reads the pages of the document and the signatures in them.
	 * @throws ParseException if the data are no TIFF document or it holds no signature
	 */
	public TiffSignatureDocument(byte[] tiff) throws ParseException
	{
		// The clone keeps later changes to the caller's array away from the bytes that were
		// parsed.
		tiffBytes = tiff.clone();
		TiffReader reader = new TiffReader();
		try
		{
			reader.load(tiffBytes);
		}
		catch (IOException | RuntimeException ex)
		{
			// Read failures of any kind, including runtime exceptions from the image readers,
			// surface as ParseException with offset 0.
			throw new ParseException("The TIFF document cannot be read: " + ex.getMessage(), 0);
		}
		document = reader.getHolder();
		List<Integer> pages = new ArrayList<>();
		List<ArchiveSignedData> sigs = new ArrayList<>();
		List<byte[]> contents = new ArrayList<>();
		// Unsigned pages are skipped, so signer and page indexes differ. If pages 0 and 2 are
		// signed and page 1 is not, pageIndexes becomes {0, 2} and signer 1 is page 2.
		for (int i = 0; i < document.getPageCount(); i++)
		{
			IIOImage page = document.getPage(i);
			try
			{
				TIFFDirectory directory = TIFFDirectory.createFromMetadata(page.getMetadata());
				TIFFField field = directory.getTIFFField(KeyStoreHolder.SIGNATURE_TAG);
				// A page without the signature field is not a signer and adds nothing to the three
				// lists.
				if (null == field)
					continue;
				byte[] signature = field.getAsBytes();
				// The field is removed before encoding because the signed content is the page
				// without its own signature.
				directory.removeTIFFField(KeyStoreHolder.SIGNATURE_TAG);
				IIOMetadata unsigned = directory.getAsMetadata();
				sigs.add(new ArchiveSignedData(signature));
				// The holder's options copy the compression from the metadata, so the page is
				// encoded as it was read.
				contents.add(Codec.encodePage(new IIOImage(page.getRenderedImage(), page.getThumbnails(), unsigned),
					document.getOptions()));
				// The three lists grow together, so the same position in each belongs to the same
				// signer.
				pages.add(i);
			}
			catch (IIOInvalidTreeException ex)
			{
				// Raised when the page metadata cannot be turned into a TIFF directory or back
				// into metadata.
				throw new ParseException("The page " + i + " of the TIFF document cannot be read: " + ex.getMessage(), 0);
			}
			catch (IOException ex)
			{
				// An IOException from building the signed data or from encoding the page lands
				// here.
				throw new ParseException("The signature of page " + i + " of the TIFF document cannot be read: " + ex.getMessage(), 0);
			}
		}
		// A document without any signed page is rejected, so getSignerCount is never 0.
		if (sigs.isEmpty())
			throw new ParseException("The TIFF document does not contain a signature.", 0);
		signatures = sigs.toArray(new ArchiveSignedData[0]);
		pageContents = contents.toArray(new byte[0][]);
		pageIndexes = new int[pages.size()];
		// This copies the boxed page numbers into the primitive array in signer order.
		for (int i = 0; i < pageIndexes.length; i++)
			pageIndexes[i] = pages.get(i);
	}

	/**
	 * @return the signature of the signer, the first signer of its signed data
	 */
	public ArchiveSignedData getSignedData(int index)
	{
		// The index is a signer index, not a page index; an index outside 0 to getSignerCount() -
		// 1 throws ArrayIndexOutOfBoundsException.
		return signatures[index];
	}

	/**
	 * @return the page the signer signed, 0 for the first page
	 */
	public int getPageIndex(int index)
	{
		return pageIndexes[index];
	}

	@Override
	public void addCertificate(AbstractCertificate c, int index) throws ParseException
	{
		// Signer 0 is used because each page's signed data is addressed by the signer index
		// through this array.
		signatures[index].addCertificate(c, 0);
		isModified = true;
	}

	@Override
	public void addSignerCertificate(X509CertImpl signerCert)
	{
		// The signer certificate is added to every signature, not just one of them.
		for (ArchiveSignedData signature : signatures)
			signature.addSignerCertificate(signerCert);
		isModified = true;
	}

	@Override
	public void addOcsp(OcspResponse ocspResponse, int index)
	{
		signatures[index].addOcsp(ocspResponse, 0);
		isModified = true;
	}

	@Override
	public void addCrl(CertificateRevocationList crl, int index)
	{
		signatures[index].addCrl(crl, 0);
		isModified = true;
	}

	@Override
	public byte[] hashData(byte[] serial, int index)
	{
		return signatures[index].hashData(serial, 0);
	}

	@Override
	public byte[][] getCrlDigests(int index)
	{
		return signatures[index].getCrlDigests(0);
	}

	@Override
	public CertificateRevocationList[] getOcspResponses(int index)
	{
		return signatures[index].getOcspResponses(0);
	}

	@Override
	public X509CertImpl[] getCertificates(int index) throws ParseException
	{
		return signatures[index].getCertificates(0);
	}

	@Override
	public List<AttributeCertificate> getRevocationsFor(X509CertImpl cert, int index) throws ParseException
	{
		return signatures[index].getRevocationsFor(cert, 0);
	}

	@Override
	public int getSignerCount()
	{
		return signatures.length;
	}

	@Override
	public X509CertImpl getCertificateAt(int index) throws ParseException
	{
		return signatures[index].getCertificateAt(0);
	}

	@Override
	public byte[] getSignatureBytes(int index) throws ParseException
	{
		return signatures[index].getSignatureBytes(0);
	}

	@Override
	public Digest getMessageDigest(int index) throws ParseException
	{
		return signatures[index].getMessageDigest(0);
	}

	@Override
	public ExpirationDates getSignerInfo(int index) throws ParseException
	{
		return signatures[index].getSignerInfo(0);
	}

	@Override
	public Date getTimestampDate(int index) throws ParseException
	{
		return signatures[index].getTimestampDate(0);
	}

	@Override
	public String getSignerName(int index) throws ParseException
	{
		return signatures[index].getSignerName(0);
	}

	@Override
	public String getDigestAlgorithm(int index) throws ParseException
	{
		return signatures[index].getDigestAlgorithm(0);
	}

	@Override
	public String getSignatureAlgorithmName(int index) throws ParseException
	{
		return signatures[index].getSignatureAlgorithmName(0);
	}

	@Override
	public String getContentType(int index) throws ParseException
	{
		return signatures[index].getContentType(0);
	}

	@Override
	public String getAlgorithmName(int index) throws ParseException
	{
		return signatures[index].getAlgorithmName(0);
	}

	@Override
	public String getReason(int index) throws ParseException
	{
		return signatures[index].getReason(0);
	}

	@Override
	public String getContactInfo(int index) throws ParseException
	{
		return signatures[index].getContactInfo(0);
	}

	@Override
	public String getLocation(int index)
	{
		return signatures[index].getLocation(0);
	}

	@Override
	public String getSubFilter(int index) throws ParseException
	{
		return signatures[index].getSubFilter(0);
	}

	@Override
	public String[] getAttributeStrings(int index)
	{
		return signatures[index].getAttributeStrings(0);
	}

	/**
	 * The TIFF document as it was read.
	 */
	@Override
	public byte[] getEncodedData()
	{
		// No copy is made; after a save that changed something, this returns the newly encoded
		// bytes.
		return tiffBytes;
	}

	/**
	 * The encoded page the signature covers.
	 */
	@Override
	public byte[] getContentDigestAt(int index)
	{
		// This returns the stored encoded page itself, the same array as getEncodedContent, not a
		// digest computed here.
		return pageContents[index];
	}

	@Override
	public byte[] getAttributeBytes(int index) throws IOException, ParseException
	{
		return signatures[index].getAttributeBytes(0);
	}

	@Override
	public byte[] getEncodedContent(int index)
	{
		return pageContents[index];
	}

	/**
	 * The document carries the signed pages itself.
	 */
	@Override
	public boolean hasCertificates()
	{
		return true;
	}

	@Override
	public byte[] getEncodedContainer(int index)
	{
		return signatures[index].getEncoded();
	}

	@Override
	public void checkDefaultAlgorithm() throws ParseException
	{
		// Every signature is checked in turn, and the first ParseException stops the loop.
		for (ArchiveSignedData signature : signatures)
			signature.checkDefaultAlgorithm();
	}

	@Override
	public void addTimeStamp(TimeStampToken timeStamp, int index) throws ParseException
	{
		signatures[index].addTimeStamp(timeStamp, 0);
		isModified = true;
	}

	@Override
	public void addUnsignedTimeStamp(TimeStampToken timeStamp, int index) throws ParseException
	{
		signatures[index].addUnsignedTimeStamp(timeStamp, 0);
		isModified = true;
	}

	@Override
	public boolean isTimestamped(int index)
	{
		return signatures[index].isTimestamped(0);
	}

	@Override
	public Date getRevocationTime(int index)
	{
		return signatures[index].getRevocationTime(0);
	}

	@Override
	public TimeStampToken[] getTimeStampTokens(int index)
	{
		return signatures[index].getTimeStampTokens(0);
	}

	@Override
	public TimeStampToken[] getArchiveTimeStamps(int index)
	{
		return signatures[index].getArchiveTimeStamps(0);
	}

	@Override
	public TimeStampToken[] getHashIndexTimeStamps(int index)
	{
		return signatures[index].getHashIndexTimeStamps(0);
	}

	@Override
	public boolean validateHashIndex(int signerIndex, int index) throws ParseException
	{
		// signerIndex picks the signature, and index passes through unchanged.
		return signatures[signerIndex].validateHashIndex(0, index);
	}

	/**
	 * The signatures of the pages are separate signed data, so there is no hash index of the
	 * whole document.
	 */
	@Override
	public AtsHashIndexV3Attribute buildHashIndex()
	{
		return null;
	}

	@Override
	public byte[] computeHashForIndex(int hia, byte[] def, int signerIndex) throws ParseException
	{
		return signatures[signerIndex].computeHashForIndex(hia, def, 0);
	}

	@Override
	public byte[] computeHashWithIndex(AtsHashIndexV3Attribute ahi, byte[] def, int signerIndex)
		throws ParseException, IOException
	{
		return signatures[signerIndex].computeHashWithIndex(ahi, def, 0);
	}

	@Override
	public boolean hasLongTermFlag(int index)
	{
		return signatures[index].hasLongTermFlag(0);
	}

	/**
	 * Verifies the signature over its page; the content given is the whole document and is not
	 * used.
	 */
	@Override
	public boolean verifySignature(int index, byte[] content, DocumentSource source, byte[] contentHash, Date at,
		Date signingTime, boolean allowNoOcsp, List<LogMessage> report) throws IOException, ParseException, CertException
	{
		// The page bytes from the constructor take the place of content, and source and
		// contentHash are passed as null.
		return signatures[index].verifySignature(0, pageContents[index], null, null, at, signingTime, allowNoOcsp, report);
	}

	@Override
	public boolean verifyTimestampDigest(int signerIndex, byte[] digest, Date requestedTime, boolean allowNoOcsp,
		List<LogMessage> report) throws IOException, ParseException, CertException
	{
		return signatures[signerIndex].verifyTimestampDigest(0, digest, requestedTime, allowNoOcsp, report);
	}

	@Override
	public boolean verifyAtTime(int signerIndex, Date at, CertChainValidator2 validator, boolean allowNoOcsp,
		boolean strict, List<LogMessage> report) throws IOException, ParseException, CertException
	{
		return signatures[signerIndex].verifyAtTime(0, at, validator, allowNoOcsp, strict, report);
	}

	@Override
	public Integer getVersion()
	{
		return null;
	}

	/**
	 * Writes the signatures with what was added to them into their pages.
	 */
	@Override
	public byte[] save() throws IOException, ParseException
	{
		if (isModified)
		{
			// All signatures are written back, not only those that changed, each into the page
			// recorded for it.
			for (int i = 0; i < signatures.length; i++)
				document.insertSignature(signatures[i].getEncoded(), pageIndexes[i]);
			// The whole document is encoded again, so getEncodedData afterwards returns these
			// bytes.
			tiffBytes = document.encode();
			// Clearing the flag lets a second save return the same array without encoding again.
			isModified = false;
		}
		return tiffBytes;
	}

	@Override
	public void clearCache()
	{
		// Each signature clears its own cache.
		for (ArchiveSignedData signature : signatures)
			signature.clearCache();
	}

	@Override
	public void close()
	{
		// Closing only clears the caches; the pages, signatures and bytes stay in their fields.
		clearCache();
	}
}
