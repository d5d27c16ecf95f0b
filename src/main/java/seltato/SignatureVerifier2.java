package seltato;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * This class starts the verification of signatures.
 */
public class SignatureVerifier2 extends ViewBase implements SigningContext {

	/**
	 * The current signer index. Starts at 0.
	 */
	private int signerIndex;

	/**
	 * Reference to main sign applet.
	 */
	private SecSignerApp secSigner;

	/**
	 * Interface to update signature state.
	 */
	private EvidenceView signProcess;

	/**
	 * The callback passed on when signing.
	 */
	private SignatureCollector verifyCallback;

	/**
	 * True if the settings are unrestricted.
	 */
	private boolean verifyEnabled;

	/**
	 * Data record of current signature.
	 */
	private DocumentData signatureRecord;

	/**
	 * The signature object.
	 */
	private Profile parsedSignature;

	/**
	 * The envelope of the signature.
	 */
	private EnvelopedData contentInfo;

	/**
	 * The object that contains the signature to be verified.
	 */
	private Asn1ObjectId verificationInfo;

	/**
	 * The certificate of the signature to be verified, if it is known.
	 */
	private AbstractCertificate signerCertificate;

	/**
	 * The status code reported when the verification is committed.
	 */
	private int status = -1;

	/**
	 * True if the verifier has to be initialized with the content.
	 */
	protected boolean needsInit;

	/**
	 * If true, the signer is closed when the verification is committed.
	 */
	private boolean finishOnCommit = true;

	/**
	 * Set if the results are to be reported.
	 */
	private boolean reportOnly;

	/**
	 * If true, the verification is committed as soon as a signature is done.
	 * Set when there is at most one signature.
	 */
	private boolean autoCommit = true;

	/**
	 * The certificates to verify, if already parsed.
	 */
	private X509CertImpl[] certificates;

	/**
	 * Certificates passed in by the caller and added to every CMS signature parsed. Entries that
	 * failed to parse are null.
	 */
	private X509CertImpl[] externalSignerCerts;

	/**
	 * A list of all the signatures to be verified during the current operation.
	 */
	private DocumentData[] signatureRecords;

	/**
	 * The currently selected signature.
	 */
	private int currentIndex;

	/**
	 * Defines if the original content could be provided.
	 */
	private boolean contentPresent = true;

	/**
	 * The interactive state, set in initialize from the argument or the timestamp setting.
	 */
	private boolean checked;

	/**
	 * If active, user is expected to drag and drop the signature.
	 */
	private boolean dragDropMode;

	/**
	 * If active, the PDF/A verification dialog is shown.
	 */
	private boolean pdfaMode;

	/**
	 * Whether records are to be accessed by this instance.
	 */
	private boolean recordEnabled = true;

	/**
	 * Fixed once per initialize. It is used for every signature and as the last fallback time for
	 * OCSP.
	 */
	private Date verificationTime;

	/**
	 * Set by setEnvelopeData.
	 */
	private boolean failed;

	/**
	 * Creates the verifier for the given window.
	 */
	public SignatureVerifier2(Window rootWindow) {
		super(rootWindow);
	}

	@Override
	public SecSignerApp getHandler() {
		return secSigner;
	}

	/**
	 * Initializes the signature context.
	 *
	 * @param theSecSigner
	 *            Reference to the sign applet instance.
	 * @param theSignProcess
	 *            Interface to update the state of the signatures. May not be
	 *            null.
	 * @param theVerifyCallback
	 *            The callback passed on when signing.
	 * @param theSignatureRecords
	 *            The signatures to verify.
	 * @param report
	 *            If true, the results are to be reported.
	 * @param extSignerCerts
	 *            Encoded certificates given by other applications.
	 * @param checked
	 *            The initial interactive state.
	 * @param pdfaMode
	 *            If true, the PDF/A verification dialog is shown.
	 * @param dragDropMode
	 *            If true, the signature is expected by drag and drop.
	 */
	protected void initialize(SecSignerApp theSecSigner, EvidenceView theSignProcess, SignatureCollector theVerifyCallback,
			DocumentData[] theSignatureRecords, boolean report, byte[][] extSignerCerts, boolean checked,
			boolean pdfaMode, boolean dragDropMode) {
		super.attach(theSecSigner);
		this.verificationTime = new Date();
		// secSigner must be set before setProgress, because loading the first record calls
		// secSigner.setOutputName.
		this.secSigner = theSecSigner;
		this.signatureRecords = theSignatureRecords;
		// Index 0 always passes the range check in setProgress.
		this.setProgress(0);
		Objects.requireNonNull(theSignProcess, "SecSignerCallbackInterfaceVerify not defined");
		this.signProcess = theSignProcess;
		this.verifyCallback = theVerifyCallback;
		// Make sure signature is fresh
		for (int i = (null == this.signatureRecords) ? 0 : this.signatureRecords.length; 0 <= --i;) {
			this.signatureRecords[i].setEnvelopedSignature((byte[]) null);
		}
		ButtonSizes settings = theSecSigner.getSettings();
		verifyEnabled = settings.isUnrestricted();
		reportOnly = report;
		finishOnCommit = settings.isAutoCheck();
		// reset commits only with no records or one record. With several records, cancel has to be
		// called explicitly.
		autoCommit = null == theSignatureRecords || theSignatureRecords.length < 2;
		if (null != extSignerCerts) {
			// A certificate that fails to parse is logged, and its slot stays null.
			externalSignerCerts = new X509CertImpl[extSignerCerts.length];
			for (int i = 0; i < extSignerCerts.length; ++i) {
				try {
					externalSignerCerts[i] = new X509CertImpl(extSignerCerts[i]);
				} catch (Exception e) {
					Logger.logInfo("invalid external signer's cert: " + e.getMessage());
					Logger.logException(e);
				}
			}
		}
		setInteractive(checked || settings.isTimestampEnabled());
		this.pdfaMode = pdfaMode;
		this.dragDropMode = dragDropMode;
	}

	/**
	 * Flag indicating if content is present. Defaults to true.
	 */
	public boolean isContentPresent() {
		return contentPresent;
	}


	/**
	 * Decides which is the next dialog, depending on the signature contents and
	 * user configuration.
	 */
	protected String nextDialog(boolean content) throws StatusException {
		// The drag-and-drop and PDF/A dialogs take precedence over everything else. contentPresent
		// is not updated on those paths.
		if (dragDropMode && null == getSignatureData()) {
			return "DlgDragAndDrop";
		}
		if (pdfaMode) {
			return "DlgPDFAVerification";
		}
		contentPresent = content;
		// let's look at all the signatures first:
		int howManySigs = getAttempts();
		int currentSig = getProgress();
		// getProgress counts all records, while getAttempts counts only the leading ones that have
		// a signature. Example: three records where the third lacks a signature give 3 > 2 and
		// fail with 2005. A single record without a signature passes.
		if (currentSig > 1 && currentSig > howManySigs) {
			throw new StatusException(2005,
					"Signature data missing in SignatureRecord[" + howManySigs + "]");
		}
		// enveloped signatures have to be decrypted first:
		for (int i = currentIndex; i < howManySigs; ++i) {
			setProgress(i);
			if (hasEnvelope()) {
				return "Decrypt";
			}
		}
		// And then look at their content and what needs to be displayed to the
		// user:
		for (int i = currentIndex; i < howManySigs; ++i) {
			setProgress(i);
			if (!isDataOnly()) {
				byte[] sig = this.getSignatureData();
				if (null != sig && null != this.getSignatures()) {
					try {
						if (StringUtils.isPdf(sig) || StringUtils.isTiff(sig)
								|| StringUtils.isXmlSignature(sig, null)) {
							return "DlgVerifySignature";
						}
						if (this.getProfile().getEncodedData() != null) {
							return "DlgVerifySignature";
						}
					} catch (Exception e) {
						throw new StatusException("Signature could not be parsed: " + e.getMessage(), e);
					}
				}
				if (content) {
					needsInit = true;
					return "DlgInitVerifier";
				}
				throw new StatusException(320, "Signed content missing.");
			}
		}
		// a single signature with several signers needs a signer selection
		if (howManySigs > 0) {
			if (howManySigs < 2 && hasMultipleSignerCerts()) {
				return "DlgSelectSigner";
			}
		} else {
			if (null == externalSignerCerts && null == getSerialNumber() && null == getSignatures()) {
				if (content) {
					needsInit = true;
					return "DlgInitVerifier";
				}
				throw new StatusException(320, "Signed content missing.");
			}
			if (null == getCertificateData() && null == getContentStream() && null != getSignatures()) {
				if (content) {
					needsInit = true;
					return "DlgInitVerifier";
				}
				throw new StatusException(320, "Signed content missing.");
			}
		}
		return "DlgVerifySignature";
	}

	/**
	 * Test if the current signature is an enveloped signature.
	 *
	 * @return True if the current data contains an enveloped signature.
	 */
	public boolean hasEnvelope() {
		// A parse error counts as no envelope.
		try {
			return null != getEnvelope();
		} catch (ParseException e) {
			Logger.logInfo("vspm.ide: " + e);
			Logger.logException(e);
		}
		return false;
	}

	/**
	 * Returns true if more than one signature is present.
	 */
	@Override
	public boolean isSigned() {
		// True only when at least two leading records carry a signature; a single signature gives
		// false.
		return getAttempts() > 1;
	}

	/**
	 * Finds out if the signature object contains multiple signers.
	 *
	 * @return True if the signature object has more than one signer.
	 */
	public boolean hasMultipleSignerCerts() {
		Profile p = null;
		boolean multiples = false;
		try {
			p = getProfile();
			multiples = (null != p && p.getSignerCount() > 1);
		} catch (Exception e) {
			Logger.logException(e);
		}
		if (null == p) {
			Logger.logError("Signature object is missing");
		}
		return multiples;
	}

	/**
	 * Reads the first name of a PKCS#7 signature object.
	 *
	 * @param signature
	 *            The PKCS#7 signature.
	 * @return The first name on success or null.
	 */
	private static String firstSignerName(byte[] signature) {
		try {
			Profile sigData = ProfileParser.parse(signature, null, false);
			if (null != sigData && sigData.getSignerCount() > 0) {
				return sigData.getSignerName(0);
			}
		} catch (Exception e) {
			Logger.logInfo("frNaOfSi " + e);
		} catch (OutOfMemoryError e) {
			Logger.logInfo("frNaOfSi " + e);
		}
		return null;
	}

	/**
	 * Retrieves the signed content, taking it from the signature if it is not
	 * yet set.
	 */
	@Override
	public byte[] getCertificateData() {

		// Fills the content lazily. A PDF signature is its own content; otherwise the content
		// embedded in the parsed signature is taken, and the first signer name goes into the
		// digest field. Without a parsed signature, null is returned and nothing is stored; a
		// parse failure is only logged.
		if (this.signatureRecord.getContent() == null) {
			if (this.signatureRecord.getSignature() != null && StringUtils.isPdf(this.signatureRecord.getSignature())) {
				this.signatureRecord.setContent(this.signatureRecord.getSignature());
			} else {
				try {
					if (null == this.getProfile()) {
						return null;
					}
					this.signatureRecord.setContent(this.getProfile().getEncodedData());
					this.signatureRecord.setDigest(this.getProfile().getSignerName(0));
				} catch (Exception e) {
					Logger.logInfo("vspGetTbsData");
					Logger.logException(e);
				}
			}
		}
		return this.signatureRecord.getContent();
	}

	public DocumentSource getContentStream() {
		return signatureRecord.getStream();
	}

	/**
	 * Sets the signed content of the current data record.
	 *
	 * @param data
	 */
	public void setSignedContent(byte[] data) {
		signatureRecord.setContent(data);
	}

	/**
	 * Reads the admissions from the certificate of the current signer and
	 * stores them in the data record.
	 *
	 * @return The admissions or null.
	 * @throws ParseException
	 */
	public String readAdmissions() throws ParseException {
		String admissions = null;
		Profile p = this.getProfile();
		// getStatus returns the signer index, so this reads the certificate of the current signer.
		X509CertImpl cert = (null == p) ? null : p.getCertificateAt(getStatus());
		if (null != cert) {
			admissions = cert.getAdmissions();
			if (null == admissions) {
				Logger.logInfo("Certificate contains no admissions.");
			}
		} else {
			Logger.logInfo("No certificate present.");
		}
		if (null != this.signatureRecord) {
			// The issuer field is overwritten even when no admissions were found.
			signatureRecord.setIssuer(admissions);
		}
		return admissions;
	}

	/**
	 * Retrieves the nonce of the current data record.
	 */
	@Override
	public byte[] getSerialNumber() {
		return signatureRecord.getNonce();
	}

	/**
	 * Stores the checksum in the current data record.
	 */
	public void setSignatureData(byte[] data) {
		signatureRecord.setChecksum(data);
	}

	/**
	 * Records the verification report in the current data record.
	 *
	 * @param messages
	 *            The validation of an individual signature.
	 * @param currentSignature
	 *            The index of messages.
	 */
	private final void recordSignerInfo(List<LogMessage> messages, int currentSignature) {
		if (null != signatureRecord) {
			try {
				Profile p = this.getProfile();
				// Without a parsed signature, the record counts one signer.
				int howmany = (null == p) ? 1 : p.getSignerCount();
				signatureRecord.setCount(howmany);
				String report = SignatureValidator.generateHtmlReport(messages,
						getHandler().getSettings().getLanguage());
				signatureRecord.setItem(currentSignature, report);
				// The owner field holds the report only when there is a single signer; with
				// several signers, each report is kept by signer index.
				if (howmany == 1) {
					signatureRecord.setOwner(report);
				}
			} catch (ParseException e) {
				Logger.logInfo("Could not parse signature object: " + e);
			}
		}
	}

	@Override
	public String buildErrorMessage(List<LogMessage> messages) {
		String msg = null;
		if (null != signatureRecord && null != messages && 0 < messages.size()) {
			msg = SignatureValidator.generateHtmlReport(messages,
					getHandler().getSettings().getLanguage());
			signatureRecord.setOwner(msg);
		}
		return msg;
	}

	/**
	 * Decrypts a nonce with the current data record.
	 *
	 * @param cipherText
	 *            The encrypted nonce.
	 * @return The newly decrypted nonce.
	 */
	@Override
	public byte[] decryptData(byte[] cipherText) {
		return signatureRecord.decrypt(cipherText);
	}

	/**
	 * Stores a value for the given certificate in the current data record.
	 *
	 * @param cert
	 * @param nonce
	 */
	@Override
	public void addRecipient(AbstractCertificate cert, byte[] nonce) {
		try {
			byte[] encodedCert = cert.getEncoded();
			// Every value is stored under the encoded certificate. The record's nonce is set only
			// when that certificate is the first one of the parsed signature.
			signatureRecord.putAttribute(encodedCert, nonce);
			Profile profile = this.getProfile();
			if (null != profile) {
				if (profile instanceof XmlSignatureVerifier) {
					((XmlSignatureVerifier) profile).setSignerIndex(getStatus());
				}
				if (Arrays.equals(profile.getCertificateAt(0).getEncoded(), encodedCert)) {
					signatureRecord.setNonce(nonce);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Returns the external signer certificates.
	 */
	@Override
	public X509CertImpl[] getRecipients() {
		return externalSignerCerts;
	}

	/**
	 * @return True if there is a sign policy.
	 */
	protected boolean usesTimestampPolicy() {
		return getHandler().getSettings().isSignPolicyEnabled();
	}

	/**
	 * @return True if there is a cq policy.
	 */
	protected boolean usesCqPolicy() {
		return getHandler().getSettings().isCqPolicyEnabled();
	}

	/**
	 * Checks whether this is data without signature, depending on the parsed
	 * signature and the data in the current data record.
	 */
	public boolean isDataOnly() {
		try {
			// Called to fill parsedSignature; the result is read from the field.
			this.getProfile();
			if (parsedSignature != null && parsedSignature.getSignerCount() > 0
					&& parsedSignature.getEncodedData() != null) {
				return true;
			}
		} catch (ParseException | IOException e) {
			Logger.logInfo("vspm.isda: " + e);
			Logger.logException(e);
		}
		if (signatureRecord == null) {
			return false;
		}
		if (signatureRecord.getContent() == null) {
			// let's take a second look at the signature:
			byte[] sig = signatureRecord.getSignature();
			if (sig != null && (StringUtils.isPdf(sig) || StringUtils.isTiff(sig))) {
				return true;
			}
		}
		// Also true when content or a stream is set, even without a parsed signature.
		return signatureRecord.getContent() != null || signatureRecord.getStream() != null;
	}

	@Override
	public String getAlgorithm() {
		return getSignerNameField();
	}

	/**
	 * Reads the signer name from the data record.
	 *
	 * @return The signer name.
	 */
	public String getSignerNameField() {
		return (null == signatureRecord) ? null : signatureRecord.getAlgorithm();
	}

	/**
	 * @param signerName
	 *            Name of signer.
	 */
	public void setSignerName(String signerName) {
		if (null != signatureRecord) {
			signatureRecord.setAlgorithm(signerName);
		}
	}

	/**
	 * Parses the current signature only when requested.
	 *
	 * @throws ParseException
	 */
	@Override
	public Profile getProfile() throws ParseException {
		if (null == parsedSignature) {
			parseSignature();
		}
		return parsedSignature;
	}

	/**
	 * Returns the envelope of the current signature.
	 *
	 * @return The envelope or null.
	 * @throws ParseException
	 */
	public EnvelopedData getEnvelope() throws ParseException {
		// XML, PDF and TIFF signatures are never treated as enveloped. Only the CMS fallback in
		// parseSignature sets contentInfo, so null means no envelope was found.
		if (null == contentInfo && signatureRecord != null) {
			byte[] data = signatureRecord.getSignature();
			if (StringUtils.isXmlSignature(data, signatureRecord.getContentType()) || StringUtils.isPdf(data)
					|| StringUtils.isTiff(data)) {

			} else {
				this.parseSignature();
			}
		}
		return contentInfo;
	}

	/**
	 * The parser is chosen by format: PDF, TIFF, XML signature, and otherwise CMS SignedData with
	 * EnvelopedData as fallback. A failure leaves parsedSignature null and sets status 6, or -6
	 * for unexpected errors. XML parse errors propagate as ParseException.
	 */
	private final void parseSignature() throws ParseException {
		if (this.signatureRecord != null && this.signatureRecord.getSignature() != null) {
			byte[] signature = this.signatureRecord.getSignature();
			if (StringUtils.isPdf(signature)) {
				try {
					parsedSignature = new PdfSignatureDocument(signature);
				} catch (ParseException e) {
					Logger.logError("PDF signature parse error: " + e.getMessage());
					this.updateStatus(6);
				}

				// The PDF or TIFF document is its own content; this is set even when parsing
				// failed.
				if (signatureRecord.getContent() == null) {
					signatureRecord.setContent(signature);
				}
			} else if (StringUtils.isTiff(signature)) {
				try {
					parsedSignature = new TiffSignatureDocument(signature);
				} catch (Exception e) {
					Logger.logError("TIFF document/signature parse error: " + e.getMessage());
					this.updateStatus(6);
				}

				if (signatureRecord.getContent() == null) {
					signatureRecord.setContent(signature);
				}
			} else if (StringUtils.isXmlSignature(signature, signatureRecord.getContentType())) {
				XmlElement dSig = XmlParser.parse(signature);
				parsedSignature = new XmlSignatureVerifier(dSig, this.signatureRecord.getReason());
			} else {
				// CMS data that has been parsed once is not parsed again, so repeated calls from
				// getEnvelope keep the same object.
				if (null == parsedSignature) {
					try {
						parsedSignature = new ArchiveSignedData(signature);
						// External signer certificates are added only to CMS signatures.
						if (null != externalSignerCerts) {
							for (X509CertImpl extCert : externalSignerCerts) {
								parsedSignature.addSignerCertificate(extCert);
							}
						}
					} catch (Exception ex) {

						// ClassCastException covers data whose top element is not a sequence, or
						// whose content is not EnvelopedData; both count as status 6.
						try {
							// try to parse enveloped signature
							Asn1Sequence seq = (Asn1Sequence) Asn1Parser
									.parse(this.signatureRecord.getSignature());
							ContentInfo ci = new ContentInfo(seq);
							contentInfo = (EnvelopedData) ci.getDecodedContent();
							// Marks the record as enveloped with its raw bytes. initialize clears
							// this mark again.
							signatureRecord.setEnvelopedSignature(signatureRecord.getSignature());
						} catch (ClassCastException | ParseException e) {
							Logger.logInfo("Not Signed- or EnvelopedData");
							this.updateStatus(6);
						} catch (Exception e) {
							Logger.logException(ex);
							Logger.logException(e);
							this.updateStatus(-6);
						} catch (OutOfMemoryError e) {
							Logger.logInfo("OutOfMemoryError");
							Logger.logException(ex);
							Logger.logException(e);
							this.updateStatus(-6);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the object that contains the object to be verified, in our case a
	 * signature.
	 *
	 * @param signature
	 *            The <code>Asn1ObjectId</code> of the signature object.
	 */
	public void setVerificationInfo(Asn1ObjectId signature) {
		verificationInfo = signature;
	}

	/**
	 * Gets the object that contains the object to be verified, in our case a
	 * signature.
	 *
	 * @return The <code>Asn1ObjectId</code> of the signature object.
	 */

	public Asn1ObjectId getVerificationInfo() {
		return verificationInfo;
	}

	/**
	 * Gets the signature of the current data record.
	 */
	@Override
	public byte[] getSignatureData() {
		return signatureRecord.getSignature();
	}

	@Override
	public byte[] getHashData() {
		return signatureRecord.getPublicKey();
	}

	/**
	 * Sets the signature data of the current data record and resets the parsed
	 * state.
	 */
	public void loadSignature(byte[] signatureData) {
		signatureRecord.setSignature(signatureData);
		if (parsedSignature != null) {
			if (parsedSignature instanceof XmlSignatureVerifier) {
				parsedSignature.close();
			} else if (parsedSignature instanceof PdfSignatureDocument) {
				parsedSignature.close();
			}
		}
		// Clearing the parsed state makes the next getProfile parse the new bytes. The signer
		// index restarts at 0.
		parsedSignature = null;
		contentInfo = null;
		verificationInfo = null;
		signerIndex = 0;
		String hint = null;
		if (null != signatureData) {
			// XML and PDF use the document name as output name; other formats use the first signer
			// name, which is null if it cannot be parsed.
			if (StringUtils.isXmlSignature(signatureData, signatureRecord.getContentType())
					|| StringUtils.isPdf(signatureData)) {
				hint = signatureRecord.getDocumentName();
			} else {
				hint = firstSignerName(signatureData);
				// if nonce was set for signature record, put the nonce to HashMap with first signer's cert
				byte[] nonce = signatureRecord.getNonce();
				if (null != nonce) {
					try {
						byte[] encodedCert = new ArchiveSignedData(signatureData).getCertificateAt(0).getEncoded();
						signatureRecord.putAttribute(encodedCert, nonce);
					} catch (Exception e) {
						Logger.logException(e);
					}
				}
			}
		}
		// The output name is set even when null; the encoding changes only when there is a hint.
		secSigner.setOutputName(hint);
		if (null != hint) {
			signatureRecord.setEncoding(PathUtils.getExtension(hint));
		}
	}

	/**
	 * Sets the envelope of message to decrypt.
	 */
	public void setEnvelopeData(byte[] data) {
		// failed becomes true only here, and isFailed reports it.
		failed = true;
		signatureRecord.setPublicKey(data);
	}

	/**
	 * Retrieves the raw verification data of the current data record.
	 */
	public byte[] getRevocationBytes() {
		return signatureRecord.getChunks2();
	}

	/**
	 * Checks whether envelope data has been set.
	 */
	public boolean isFailed() {
		return failed;
	}
	/**
	 * Gets the display name.
	 */

	@Override
	public String getIssuerName() {
		return ( signatureRecord.getDocumentName());
	}

	/**
	 * Sets the display name.
	 */
	protected void setDisplayName(String displayName) {
		signatureRecord.setDocumentName(displayName);
	}

	/**
	 * Returns the signature date from the current data record.
	 */
	public String getSignatureDate() {
		return (signatureRecord.getDescription());
	}

	/**
	 * Sets the signature date.
	 */
	protected void setSignatureDate(String date) {
		signatureRecord.setDescription(date);
	}

	/**
	 * The string used as subject used to verify signature.
	 */
	@Override
	public String getSubjectName() {
		return (null == signatureRecord) ? null : signatureRecord.getDigest();
	}

	/**
	 * Sets the signature name.
	 */
	protected void setSignatureTitle(String fullPath) {
		signatureRecord.setDigest(fullPath);
	}

	/**
	 * Return the certificate data of the current data record.
	 */
	@Override
	public byte[][] getSignatures() {
		return signatureRecord.getChunks();
	}

	/**
	 * Returns the names of the current data record.
	 */
	public String[] getSignerAliases() {
		return signatureRecord.getNames();
	}

	/**
	 * Sets the certificate data of the current data record.
	 *
	 * @param names
	 */
	public void setCertBundles(byte[][] names) {
		signatureRecord.setChunks(names);
	}

	/**
	 * The certificate of the signer, if known.
	 */
	@Override
	public AbstractCertificate getRecipient() {
		return signerCertificate;
	}

	/**
	 * Sets the certificate of the signer.
	 *
	 * @param certificate
	 */
	public void setSignerCertificate(AbstractCertificate certificate) {
		signerCertificate = certificate;
	}

	/**
	 * Retrieves the timeout to use, based on the content, its content type and
	 * encoding.
	 */
	@Override
	public Integer getTimeout() {
		return SecureFileUtil.detectContentType(getCertificateData(), signatureRecord.getContentType(), signatureRecord.getEncoding());
	}

	/**
	 * Runs the verification and records the status and the report.
	 */
	private final SignatureResult runVerification(byte[] signature, Profile p, byte[] key,
			DocumentSource timestamps, String ca, byte[] nonce, byte[] decrypted, byte[][] names,
			SignatureOptions options, boolean timestampPolicy, int signer, String challenge,
			X509CertImpl[] recipients) {
		// At the first signature this resets status to -1 before the result code is folded in; at
		// later signatures the -1 is ignored. Every signature is verified against the
		// verificationTime taken in initialize.
		updateStatus(-1);
		SignatureResult result = getHandler().createSignature(signature, p, null, key, timestamps, ca, nonce,
				decrypted, names, options, timestampPolicy, signer, challenge, recipients, verificationTime);
		updateStatus(result.getStatusCode());
		List<LogMessage> messages = result.getMessages();
		if (null != messages) {
			recordSignerInfo(messages, signer);
		}
		return result;
	}

	/**
	 * Refreshes the view, drops it and cancels the verification.
	 */
	public void release() {
		// signProcess is dropped before cancel, so cancel neither reports the status nor drops the
		// records. A second call does nothing.
		if (null != signProcess) {
			signProcess.refreshSelection();
			signProcess = null;
			cancel();
		}
	}

	@Override
	public void finish() {
		updateStatus(-6);
		reset();
	}

	/**
	 * Ends the verification with a retry status unless already finished.
	 */
	public void cancelWithRetry() {
		// -6 marks a finished run and is not replaced. At a later signature, updateStatus folds -3
		// in, which gives 2 unless the status is already -3.
		if (status != -6) {
			updateStatus(-3);
		}
		reset();
	}

	/**
	 * Ends the verification with a warning status unless already finished.
	 */

	public void cancelWithWarning() {
		if (status != -6) {
			updateStatus(6);
		}
		reset();
	}

	/**
	 * Combines the given status with the status of the previous signatures.
	 *
	 * @param otherStatus
	 */
	private final void updateStatus(int otherStatus) {
		// Folds each signature's code into one overall status. At the first signature
		// (currentIndex 0) the code is taken as is, including -1. After that, -1 is ignored and 1
		// survives only while every code so far was 1 or -1. Any other code that differs from the
		// current status turns it into 2. Example: codes 1, 1 give 1; codes 1, 6 give 2; codes 6,
		// 6 stay 6.
		if (getMaxAttempts() == 0) {
			status = otherStatus;
		} else if (otherStatus != -1) {
			if (otherStatus == 1
					&& (status == 1 || status == -1)) {
				status = 1;
			} else if (otherStatus != status) {
				status = 2;
			}
		}
	}

	/**
	 * Parses the current signature if possible and commits when only one
	 * signature is processed.
	 */
	@Override
	public void reset() {
		try {
			// might be cancelled, but sometimes data is not set anyway so that
			// it couldn't be parsed
			this.getProfile();
		} catch (Exception ignore) {
		}
		// Commits only in autoCommit mode; parse errors above are ignored.
		if (autoCommit) {
			cancel();
		}
	}

	/**
	 * Reports the status and releases the signature data.
	 */
	@Override
	public void cancel() {
		if (finishOnCommit) {
			getHandler().closeSigner();
		}
		// The status is reported only once, because signProcess and the records are dropped here.
		// Only XML parsers are closed.
		if (null != signProcess) {
			Logger.logInfo("verifyCommit status=" + status);
			signProcess.selectEntry(status);
			signProcess = null;
			signatureRecord = null;
			signatureRecords = null;
		}
		if (parsedSignature != null && parsedSignature instanceof XmlSignatureVerifier) {
			parsedSignature.close();
		}
		parsedSignature = null;
		if (contentInfo != null) {
			contentInfo = null;
		}
		closeWindow();
	}

	@Override
	public void display() {
		release();
	}


	@Override
	public String getMessage(int code) {
		return MessageCatalog.lookup(code);
	}

	/**
	 * True if the verifier has to be initialized with the content.
	 */
	@Override
	public boolean isAuthorized() {
		return needsInit;
	}

	/**
	 * @return The index of the current signer.
	 */
	@Override
	public int getStatus() {
		// Returns the signer index, not the status field.
		return signerIndex;
	}

	/**
	 * Sets the index running over the signers in a signature object.
	 *
	 * @param newIndex
	 */
	@Override
	public void setMode(int newIndex) {
		signerIndex = newIndex;
	}

	/**
	 * Formats a path so that it fits in the view.
	 */
	@Override
	public String promptForPassword(String path, Component graphicComponent) {
		return fitPathToWidth(path, graphicComponent);
	}

	/**
	 * Formats a path so that it fits within the width of the passed component.
	 */
	public static String fitPathToWidth(String loadPath, Component formComponent) {
		int width = formComponent.getBounds().width;
		FontMetrics fm = formComponent.getFontMetrics(formComponent.getFont());
		// Both separators split the path, so the result always uses '/' and loses a leading
		// separator. An empty path, or one made only of separators, gives "".
		StringTokenizer st = new StringTokenizer(loadPath, "\\/");
		List<String> segments = new ArrayList<>();
		List<String> out = new ArrayList<>();
		int i = 0, j = 0, n = -1, rc = 0, cut = -1;
		while (st.hasMoreTokens()) {
			segments.add(st.nextToken());
		}
		j = segments.size() - 1;
		if (segments.isEmpty()) {
			return "";
		}
		// The first and last segments are always kept, even if together they exceed the width.
		// Middle segments are then added alternately from the end (rc 0) and from the start (rc
		// 1). Inserting at n keeps the start segments in front of the end segments.
		out.add(segments.get(i));
		if (j > 0) {
			out.add(segments.get(j));
		}
		i++;
		j--;
		n = 1;
		while (j >= i) {
			int shownWidth = fm.stringWidth(joinPath(out, n));
			String segment = segments.get((rc != 0) ? i : j);
			// The measured width already includes the " ... /" marker at position n. The loop
			// stops at the first segment that does not fit, and cut marks where the marker goes.
			// Example: "C:\a\b\c\file.txt" grows to C:/c/file.txt, then C:/a/c/file.txt; if "a"
			// did not fit, the result is "C:/ ... /c/file.txt".
			if (shownWidth + fm.stringWidth(segment + '/') > width) {
				// parts are left out at this position
				cut = n;
				break;
			}
			out.add(n, segment);
			if (rc != 0) {
				i++;
				n++;
			} else {
				j--;
			}
			rc = (rc == 0 ? 1 : 0);
		}
		return joinPath(out, cut);
	}

	/**
	 * An index of -1, or one past the end, adds no marker. Otherwise the marker goes in front of
	 * the element at that index.
	 */
	private static String joinPath(List<String> list, int index) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append('/');
			}
			if (i == index) {
				sb.append(" ... /");
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Prepares the current data record for signing and starts signing.
	 *
	 * @param theCaller
	 *            The sign process manager.
	 * @param decrypt
	 *            If true, an empty certificate array is passed on.
	 * @throws StatusException
	 */
	public void prepareForSigning(SignDialogManager theCaller, boolean decrypt) throws StatusException {
		if (null == signatureRecord) {
			throw new StatusException("No signature record is set for signing.");
		}
		boolean pdf = StringUtils.isPdf(signatureRecord.getSignature());
		boolean xml = StringUtils.isXmlSignature(signatureRecord.getSignature(), null);
		// For CMS with content, digest and algorithm are taken from the document name and
		// description only if no digest is set yet. For PDF, XML or missing content, the signature
		// bytes become the content and both fields are always overwritten.
		if (!xml && !pdf && signatureRecord.getContent() != null) {
			if (signatureRecord.getDigest() == null) {
				signatureRecord.setDigest(signatureRecord.getDocumentName());
				signatureRecord.setAlgorithm(signatureRecord.getDescription());
			}
		} else {
			// signature is pdf document, xml document or there is no content
			signatureRecord.setContent(signatureRecord.getSignature());
			signatureRecord.setDigest(signatureRecord.getDocumentName());
			signatureRecord.setAlgorithm(signatureRecord.getDescription());
		}
		// The output name comes from the algorithm field, then the first signer name of the CMS
		// data, then the record's encoding. It is set after signing has started.
		String encoding = signatureRecord.getAlgorithm();
		if (pdf) {
			Logger.logVerbose("Verified signature is a pdf document. "
					+ "The signature format type will be set to SIGNATURE_FORMAT_PDF.");

			// Version 3 is used for PDF, 4 for XML, and 5 for CMS data that reports isValid; other
			// records keep their version.
			signatureRecord.setVersion(3);
			signatureRecord.setSignatureMode(ConfigConstants.SIGNATURE_FORMAT_PDF);
			signatureRecord.setDigest(signatureRecord.getDocumentName());
			signatureRecord.setAlgorithm(signatureRecord.getDescription());
		} else if (xml) {
			Logger.logVerbose("Verified signature is an xml document. "
					+ "The signature format type will be set to SIGNATURE_FORMAT_XML_DSIG.");
			signatureRecord.setVersion(4);
			signatureRecord.setSignatureMode(ConfigConstants.SIGNATURE_FORMAT_XML_DSIG);
		} else {
			boolean timestamp = false;
			try {
				byte[] signedData = getSignatureData();
				if (signedData != null) {
					ArchiveSignedData data = new ArchiveSignedData(signedData);
					timestamp = data.isTimestamped(0);
					signatureRecord.setSignedData(signedData);
					if (null == encoding) {
						encoding = data.getSignerName(0);
					}
				}
			} catch (Exception e) {
				Logger.logInfo("Old signature did not yield signed data.");
				Logger.logException(e);
			}
			if (timestamp) {
				signatureRecord.setVersion(5);
			}
		}
		if (null == encoding) {
			encoding = signatureRecord.getEncoding();
		}

		signatureRecord.setSigned(Boolean.TRUE);

		// An empty certificate array is passed when decrypting, null otherwise.
		byte[][] certs = (decrypt) ? new byte[0][] : null;
		SecSignerApp theSecSigner = getHandler();
		if (null == theSecSigner) {
			throw new StatusException("Missing SecSigner mgr.");
		}
		if (null == theCaller) {
			throw new StatusException("Missing sign process mgr.");
		}
		theCaller.startSigning(theSecSigner, verifyCallback, signatureRecords, certs, null, null, (byte[][]) null);
		theSecSigner.setOutputName(encoding);
	}

	@Override
	public boolean isCancelled() {
		// True only with unrestricted settings and a callback.
		return verifyEnabled && null != verifyCallback;
	}

	/**
	 * Verifies the current signature.
	 *
	 * @param enveloped
	 *            If true, the reason of the data record is passed on.
	 * @param decrypted
	 *            Passed on as the timestamp policy flag.
	 *
	 * @return The verification result.
	 */

	@Override
	public SignatureResult buildResult(boolean enveloped, boolean decrypted) {
		SignatureResult result = null;
		Profile p = null;
		try {
			p = getProfile();
		} catch (Exception e) {
			Logger.logWarning(
					"Could not get the parsed signature. VerificationReport will have to parse it itself: "
							+ e.getMessage());
			Logger.logException(e);
		}
		// The nonce goes to exactly one slot: to the nonce when a parsed signature exists, and to
		// the decrypted data otherwise.
		byte[] timestamps = (p == null) ? getSerialNumber() : null;
		byte[] crl = (p == null) ? null : getSerialNumber();
		// getCertificateData may fill the record's content before it is passed on.
		result = runVerification(getSignatureData(), p, getCertificateData(), getContentStream(), getSubjectName(), crl,
				timestamps, getSignatures(), signatureRecord, decrypted, getStatus(),
				enveloped ? (signatureRecord.getReason()) : null, getRecipients());
		return result;
	}

	/**
	 * The total number of signatures being processed.
	 *
	 * @return The total number of signatures being processed.
	 */
	@Override
	public int getProgress() {
		// Counts 1 without an array, even when no record is set.
		return (null == signatureRecords) ? 1 : signatureRecords.length;
	}

	/**
	 * The number of non-null signatures in the data record array.
	 *
	 * @return The index of the first null signature.
	 */
	@Override
	public int getAttempts() {
		// Counts the leading records that have a signature and stops at the first without one.
		// Example: signatures at 0 and 1 and none at 2 give 2; a signed record after that gap is
		// not counted.
		int firstNull = 0;
		if (null != signatureRecords) {
			firstNull = signatureRecords.length;
			if (0 < firstNull) {
				for (int i = 0; i < firstNull; ++i) {
					if (null == signatureRecords[i].getSignature()) {
						return i;
					}
				}
			}
		} else if (null != signatureRecord) {
			return (null == signatureRecord.getSignature()) ? 0 : 1;
		}
		return firstNull;
	}

	/**
	 * The index of the current signature.
	 *
	 * @return The index of the current signature.
	 */
	@Override
	public int getMaxAttempts() {
		// This is the current signature index that updateStatus tests.
		return currentIndex;
	}

	/**
	 * Selects the signature at the given index and loads its data record.
	 *
	 * @param newIndex
	 *            The current position.
	 */
	@Override
	public void setProgress(int newIndex) {
		// newIndex may equal getAttempts. Loading a record resets the parsed signature and the
		// signer index.
		if (newIndex < 0 || newIndex > getAttempts()) {
			throw new IndexOutOfBoundsException(
					"Index " + newIndex + " too large: No more than " + getAttempts() + " signatures provided.");
		}
		currentIndex = newIndex;
		if (null != signatureRecords) {
			signatureRecord = signatureRecords[newIndex];
			this.loadSignature(signatureRecord.getSignature());
		}
	}

	/**
	 * Returns the signature records, creating an array for the single current
	 * record if needed.
	 */
	@Override
	public DocumentData[] getDocuments() {
		// Wraps the single record lazily; from then on getProgress and getAttempts see the array.
		if (null == this.signatureRecords && signatureRecord != null) {
			this.signatureRecords = new DocumentData[1];
			this.signatureRecords[0] = this.signatureRecord;
		}
		return this.signatureRecords;
	}

	/**
	 * The data records whose signatures are saved once they are signed from the verification: the
	 * records of {@link #getDocuments()}, the only records the verifier holds.
	 */
	public DocumentData[] getCertStore() {
		return getDocuments();
	}

	/**
	 * Returns the array of data records.
	 *
	 * @return The data records.
	 */
	public DocumentData[] getSignatureRecordsCopy() {
		// Returns the same array as getDocuments, not a copy.
		return getDocuments();
	}

	public void setSignatureRecords(DocumentData[] signatureRecords) {
		this.signatureRecords = signatureRecords;
	}

	@Override
	public boolean isReady() {
		return checked;
	}

	/**
	 * Sets the interactive state.
	 *
	 * @param checked
	 *            The new interactive state.
	 */
	@Override
	public void setInteractive(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Whether records are to be accessed by this instance.
	 *
	 * @return True if records are to be accessed.
	 */
	public boolean isRecordEnabled() {
		return recordEnabled;
	}

	/**
	 * @param isEnabled
	 *            True if records are to be accessed.
	 */
	public void setRecordEnabled(boolean isEnabled) {
		recordEnabled = isEnabled;
	}

	/**
	 * The time of verification.
	 *
	 * @return The verification time.
	 */
	@Override
	public Date getTimestamp() {
		return verificationTime;
	}

	/**
	 * The certificates to verify, if already parsed.
	 */
	public X509CertImpl[] getCertificates() {
		return certificates;
	}

	public void setCertificates(X509CertImpl[] certs) {
		this.certificates = certs;
	}

	@Override
	public void validate() throws StatusException {
		int originalIndex = this.getMaxAttempts();
		int originalSigner = this.getStatus();
		int firstIndex = 0;
		int secondIndex = 0;
		int count = this.getAttempts();
		while (true) {
			Logger.logInfo("Performing OCSP check for signature " + (firstIndex) + ", signer " + (secondIndex));
			// setProgress reloads the record, and loadSignature resets the signer index to 0, so
			// setMode has to come after it.
			this.setProgress(firstIndex);

			this.setMode(secondIndex);
			Profile p = null;
			try {
				p = getProfile();
				if (null == p) {
					throw new ParseException("Missing signature object", 0);
				}
			} catch (ParseException e3) {
				throw new StatusException("Cannot perform OCSP automatically: " + e3.getMessage(), e3);
			}
			SecSignerApp sealApp = this.getHandler();
			List<OcspResponseData> ocs = new LinkedList<>();
			List<AbstractCertificate> signerRevocationCert = new ArrayList<>();
			AbstractCertificate signer = this.getRecipient();
			int index = this.getStatus();
			// A certificate set through setSignerCertificate is used for every signature and every
			// signer in this loop.
			if (null == signer) {
				try {
					signer = p.getCertificateAt(index);
				} catch (ParseException e2) {
					throw new StatusException(
							"Could not read the signer's certificate from the signature for OCSP check: "
									+ e2.getMessage(),
							e2);
				}
			}
			Date signerTime = null;
			// The signing time comes from the timestamp token held in the nonce bytes, then from
			// the signature itself, and finally falls back to the fixed verification time.
			if (null != this.getSerialNumber()) {
				TimeStampInfo tst = null;
				try {
					tst = new TimeStampInfo(new ByteArrayInputStream(this.getSerialNumber()));
				} catch (Exception e2) {
					throw new StatusException("Could not parse the supplied timestamp: " + e2.getMessage(), e2);
				}
				signerTime = tst.getGenTime();
			}
			if (null == signerTime) {
				try {
					signerTime = (null == p) ? null : p.getTimestampDate(index);
				} catch (ParseException e) {
					throw new StatusException(
							"Could not read the signing time from the signature: " + e.getMessage(), e);
				}
			}
			if (null == signerTime) {
				signerTime = this.getTimestamp();
			}
			// validateChain fills signerRevocationCert with the chain used for the revocation
			// requests. The other result lists are thrown away.
			CertChainValidator2 trustChecker = sealApp.getTrustStore();
			trustChecker.validateChain(signer, signerTime, new ArrayList<>(), new ArrayList<>(), signerRevocationCert, new ArrayList<>(), true, true, false, false);
			ReportGenerator re = new ReportGenerator(sealApp.getCertStore().getStore(),
					sealApp.getSessionCache(), sealApp.getConnectionSettings(), sealApp.getConnectionOptions(),
					sealApp.getSettings());
			if (signerRevocationCert.isEmpty()) {
				throw new StatusException("OCSP request not possible since no matching CA certificate is known.");
			}
			// Each neighbouring pair is checked as issuer (j) and subject (j + 1), so n
			// certificates make n - 1 requests and a single certificate makes none. The first pair
			// is checked at the signing time; each later pair at the notBefore of the certificate
			// before its issuer. Example: [c0, c1, c2] checks (c0, c1) at signerTime and (c1, c2)
			// at the notBefore of c0.
			for (int j = 0; j < signerRevocationCert.size() - 1; ++j) {
				AbstractCertificate issuserCert = signerRevocationCert.get(j);
				X509CertImpl subjectCert = (X509CertImpl) signerRevocationCert.get(j + 1);
				OcspResponseData res = new OcspResponseData();
				ocs.add(res);
				Date time;
				if (j > 0) {
					time = signerRevocationCert.get(j - 1).getNotBefore();
				} else {
					time = signerTime;
				}
				Logger.logVerbose("Revocation in SecSigner's OCSP loop will be checked for the date: " + time);
				res.setLastChecked(time);
				// A failed request is only logged, and the loop goes on with the next pair.
				try {
					re.checkOcsp(issuserCert, subjectCert, true, res, null, false, trustChecker);
				} catch (StatusException e) {
					String name = null;
					if (issuserCert instanceof X509CertImpl) {
						name = ((X509CertImpl) issuserCert).getSubject().getName();
					} else {
						name = "issuer=" + issuserCert.getIssuer().getName() + ", SN="
								+ issuserCert.getSerialNumber();
					}
					if (e.getStatus() == 316) {
						Logger.logWarning(
								"Revocation check of " + name + " skipped since there is no OCSP URL in the certificate.");
					} else {
						Logger.logWarning("Revocation check of " + name + " failed: " + e.getMessage());
					}
				}
			}
			// ocs and the chain share the index, so each response is stored under the issuer
			// certificate of its pair.
			int i = 0;
			for (OcspResponseData res3 : ocs) {
				byte[] b = res3.getData();
				if (null != b) {
					this.addRecipient(signerRevocationCert.get(i), b);
				}
				++i;
			}
			// next signer, then next signature; restore the selection at the end
			++secondIndex;
			// Walks every signer of every signature. The original selection is restored only on
			// normal completion, so an exception leaves the last visited signature and signer
			// selected.
			try {
				if (secondIndex < p.getSignerCount()) {
					continue;
				}
				secondIndex = 0;
				if (++firstIndex < count) {
					continue;
				}
				this.setProgress(originalIndex);
				this.setMode(originalSigner);
				return;
			} catch (Exception e) {
				throw new StatusException("An error occured when performing OCSP automatically: " + e.getMessage(), e);
			}
		}
	}
}
