package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Verifies the signature of one incoming mail given by its root MIME part. It may rewrite that
 * part's subject and append a report part to it.
 */
public class MailSignatureChecker {

	private SmtpSignConfigTO signingOptions;
	private CheckSettings checkOptions;
	private MimePart rootPart;
	private String reversePath;
    private String[] recipients;
	private String subject;
	private String reportFileName;

	/**
	 * @param sigCheckTO Bekommt eine SigCheckTO
	 * @param signTO Bekommt eine SmtpSignConfigTO
	 * @param reversePath Bekommt ein reversePath
	 * @param recipients Bekommt recipients
	 * @param rootMimePart Bekommt eine rootMimePart
	 * @param subject Wird eine subject sein
	 */
	public MailSignatureChecker(
			@NotNull CheckSettings sigCheckTO,
			@NotNull SmtpSignConfigTO signTO,
			@NotNull String reversePath,
			@NotNull String[] recipients,
			@NotNull MimePart rootMimePart,
			@Nullable String subject) {

		this.checkOptions = Objects.requireNonNull(sigCheckTO, "sigCheckTO can not be null");
		// The settings' id is passed as the organization id to the signature service and to
		// certificate archiving, so it is required up front.
		Objects.requireNonNull(sigCheckTO.getId(),"orgId of sigcheckTO can not be null");
		this.signingOptions = Objects.requireNonNull(signTO,"signTO can not be null");
		this.reversePath = Objects.requireNonNull(reversePath,"reversePath can not be null");
		this.recipients = Objects.requireNonNull(recipients,"recipients can not be null");
		this.rootPart = Objects.requireNonNull(rootMimePart, "rootMimePart can not be null");
		// A missing subject falls back to the root part's subject. If that is also null, an empty
		// string is stored, so the field is never null.
		if (subject == null) subject = rootMimePart.getSubject();
		this.subject = subject == null ? "" : HeaderDecoder.decode(subject);
	}

	/**
	 * Checks the signature of the mail, which is given by the root MIME part.
	 * Updates the root node if needed, e.g. an delivery status change to the mail subject.
	 * @param con the DB connection
	 *
	 * @return null if no signed mail found, or TRUE | FALSE for signed mails.
	 * @throws IOException if there are problems with reading the mail or writing the report
	 * @throws StatusException in various cases of data inconsistency
	 * @throws BoException thrown by the signature service
	 * @throws SQLException on database errors
     */
	@Nullable
	public Boolean verify(Connection con)
			throws IOException, ParseException, StatusException, BoException, SQLException {

		/* Check the signature */
		DocumentSigCheckResult result = checkSignature(con);

		/* Analyze the result object. Always check that it exists. */
		Boolean verified = null;
		// A null result means no signature was found. In that case verified stays null, archiving
		// is skipped, and the subject can still receive the no-signature label.
		if (result != null) {

			/* Get the signer certificate */
			X509CertImpl signer = new X509CertImpl(result.getSignerCertCheckResults()[0].getCertificate());

			/* Get the total result */
			verified = result.isValid();

			/* Handle signing certificate */
			CollectedCertDao collectedCertDao;
			// The signer is stored through the same CollectedCertDao that RecipientCertificates
			// queries by organization id.
			if (checkOptions.isArchive()) {
				collectedCertDao = BusinessLogicRegistry.getInstance(CollectedCertDao.class);
				collectedCertDao.storeCertificate(signer, checkOptions.getId(), con);
			}
		}

		/* Update the subject line if desired */
		if (checkOptions.isDeleteAfter()) {
			String prefix = pickNotice(verified);
			// If the chosen label is null, the subject is left unchanged.
			if (prefix != null) {
				subject = prefix + " " + subject;
				rootPart.setSubject(subject, true);
			}
		}

		/* Return summarized verification result to the caller. */
		return verified;
	}

	/**
	 * Checks the document signature against the signature server. It adds a verification
	 * report file at need.
	 * 
	 * @param con DB connection for accessing the signature service
	 * @return the signature check result
	 * @throws StatusException for signature basic checks
	 * @throws BoException thrown by the signature service
	 * @throws SQLException thrown by the signature service
	 * @throws IOException on IO errors with verification report
	 */
	@Nullable
	private final DocumentSigCheckResult checkSignature(Connection con)
			throws StatusException, BoException, SQLException, IOException {

		/* Gather the data for building the verification request. */
		DocumentSig sig = findSignature();
		// Without a signature no request is sent, and verify returns null.
		if (sig == null) return null;

		/* Perform the verification with the signature server. */
		ReqVerifySignature req = buildVerifyRequest(sig);
		ResVerifySignature res = BusinessLogicRegistry.getInstance(SignatureService.class).verifySignature(
				req, checkOptions.getId(), true, con);
		// A non-zero status code is only logged. The first result is still read and returned.
		if (checkOptions.isDeleteAfter() && res.getStatusCode() != 0) Logger.logWarning(res.getStatusMsg());

		// Only the first document result is read, matching the single DocumentSig that
		// buildVerifyRequest sends.
		DocumentSigCheckResult result = res.getDocumentSigCheckResult()[0];
		// Only findDetachedSignature sets reportFileName, so reports are attached only for
		// detached-signature mails.
		if (checkOptions.isDeleteAfter() && !StringUtils.isBlank(reportFileName)) attachReport(result);

		return res.getDocumentSigCheckResult()[0];
	}

	/**
	 * Finds the signature contained in this MIME tree's root part. 
	 * @return the document signature, or NULL if the mail does not contain any signature
	 * @throws IOException if indirect signatures cannot be read
	 * @throws StatusException in various cases of data inconsistency
	 */
	@Nullable
	private final DocumentSig findSignature() throws IOException, StatusException {
		MultipartPart multiPart;
		String multiSubtype;

		/* It must be either an opaque signature part or a MULTIPART node. */
		if (rootPart.getPartKind() == 1) {
			return findOpaqueSignature();
		}

		if (!(rootPart instanceof MultipartPart)) {
			Logger.logFine("Incoming mail is of type " + rootPart.getMimeType() + ". No signature found in it.");
			return null;
		}

		multiPart = (MultipartPart)rootPart;
		multiSubtype = multiPart.getSubtype();
		// Unlike a non-multipart root, which returns null, a multipart without a subtype throws.
		if (multiSubtype == null) {
			throw new StatusException("Incoming mail is of multipart type " + multiPart.getMimeType() + ". No signature found in it.");
		}

		if ("SIGNED".equalsIgnoreCase(multiSubtype)) {
			/* Separate data part and signature part.
			 * RFC 1847 "Security Multiparts for MIME" says data part and signature part
			 * need not have a defined order. So let's apply a sane and robust strategy,
			 * to find out. We'll expect signature part and data part to be the only MIME
			 * siblings on this level of the MIME tree.
			 **/
			return findSignedPartSignature();
		}

		// Only SIGNED and MIXED subtypes are searched; any other multipart subtype throws.
		if (!"MIXED".equalsIgnoreCase(multiSubtype)) {
			throw new StatusException("Incoming mail is of type " + 
				multiPart.getMimeType() + " (multipart, but not MIXED). No signature found in it.");
		}

		/* Search for signature attachments and correlate them with the data 
		 * files of the same file name. */
		return findDetachedSignature();
	}

	/**
	 * Looks for a MIME structure which is typical of "multipart/signed". 
	 * It expects the root part to have at most two children, one of them
	 * being the signature part and the other one the signed data part,
	 * in any order.
	 * 
	 * @return the document signature, or NULL if there is no signature
	 * @throws StatusException if document data or signature part is missing
	 * @throws IOException if signature part is indirect and cannot be read
	 */
	@Nullable
	private final DocumentSig findSignedPartSignature() throws StatusException, IOException {
		// At most two children are allowed. With none of content kind 10 the result is null, and a
		// signature without a data child throws.
		int i;
		MimePart signaturePart = null, dataPart = null, childPart;

		if (rootPart.getChildCount() > 2) {
			throw new StatusException("Expected MIME part to have exactly two children, but it has "+rootPart.getChildCount()+" children instead." );
		}

		for (i = 0; i < rootPart.getChildCount(); i++) {
			childPart = (MimePart)rootPart.getChildAt(i);
			// Content kind 10 marks the signature child, and any other child is taken as data.
			// Among several such children, the last one wins.
			if (childPart.getContentKind() == 10) {
				signaturePart = childPart;
			} else {
				dataPart = childPart;
			}
		}

		if (signaturePart == null) {
			return null;
		}

		if (dataPart == null) {
			throw new StatusException("Can not verify mail: no data to verify found");
		}

		// The signature is passed as its content and the data part as its raw content.
		return buildDocumentSig(signaturePart.getContent(), dataPart.getRawContent());
	}

	/**
	 * Uses the content of the root part as an opaque signature.
	 * 
	 * @return the document signature
	 */
	private final DocumentSig findOpaqueSignature() {
		return buildDocumentSig(rootPart.getContent(), null);
	}

	/**
	 * Looks for a MIME structure which holds data files with file names of the form
	 * 'mydocument.pdf' and signature files like 'mydocument.pkcs7' or 'mydocument.P7'.
	 * Signatures sit as siblings of the documents on the same level of the MIME tree.
	 *
	 * @return a DocumentSig object, or null if no signature part was found
	 * @throws StatusException when document data or signature parts are ambiguous
	 */
	@Nullable
	private final DocumentSig findDetachedSignature()
			throws StatusException {
		MimePart mimePart;
		String filename;

		/* Try to find signature file names. */
		FileExtensionFilter signFilter = new FileExtensionFilter(
				checkOptions.getFileFilter(), "E-Mail-Attachment-Filter", false
		);
		MimePart signedPart = null, signaturePart = null;
		for (int i = 0; i < rootPart.getChildCount(); i++) {
			mimePart = (MimePart)rootPart.getChildAt(i);
			filename = mimePart.getFileName();
			if (filename != null) {
				if (signFilter.matchesName(filename)) {
					// A second matching name throws instead of choosing one of them.
					if (signaturePart != null) {
						throw new StatusException(
								"Incoming mail has several parts with filename '*.pkcs7'. "
										+"Only a single signature is allowed. No verification will be done.");
					}
					signaturePart = mimePart;
				}
			}
		}

		if (signaturePart == null) {
			return null; /* no signature part found */
		}

		/* Find the data part belonging to the found signature part. */
		String dataName = PathUtils.stripFileName(signaturePart.getFileName());
		for (int i = 0; i < rootPart.getChildCount(); i++) {
			mimePart = (MimePart)rootPart.getChildAt(i);
			filename = mimePart.getFileName();
			if (filename != null) {
				if (filename.equals(dataName)) {
					if (signedPart != null) {
						throw new StatusException("Incoming mail has several parts"
								+ " with filename '" + filename + "'. It is not clear which"
								+ " one of them shall be the signed part. No verification will"
								+ " be done.");
					}
					signedPart = mimePart;
				}
			}
		}

		// A missing data part is only logged. Verification still runs with null document bytes.
		if (signedPart == null) {
			Logger.logInfo("Incoming multipart mail does not contain a part "
					+ "which the signature part '" 
					+ signaturePart.getFileName() + "' refers to.");
		}

		byte[] signedData = (signedPart != null)? signedPart.getContent() : null;

		// Use signed data file or, if missing, signature file name as base name
		reportFileName = (signedPart != null)? signedPart.getFileName() : 
			signaturePart.getFileName();
		// Append the _report.html extension
		reportFileName = reportFileName + "_report.html";

		return buildDocumentSig(signaturePart.getContent(), signedData);
	}

	/**
	 * Assembles document signature request object from mime parts.
	 * 
	 * @param signaturePart signature data part
	 * @param dataPart signed data part
	 * @return corresponding request object
	 */
	@NotNull
	private final DocumentSig buildDocumentSig(byte[] signaturePart, byte[] dataPart) {
		/* Build the verifier request */
		DocumentSig dsig;
		int type;

		// Signature bytes are required. Data may be null for opaque signatures or a missing
		// detached part.
		Objects.requireNonNull(signaturePart, "Can not verify mail: no certificate found");
		dsig = new DocumentSig();
		dsig.setDescription(buildDescription());
		dsig.setSignature(signaturePart);
		dsig.setDocument(dataPart);
		// The opaque check runs before the detached check, so bytes that pass both get type 3.
		if (StringUtils.isOpaqueSignature(signaturePart)) {
			type = 3;
		} else if (StringUtils.isDetachedSignature(signaturePart, null)) {
			type = 4;
		} else {
			type = 0;
		}
		dsig.setSignatureFormatType(type);
		
		return dsig;
	}

	/**
	 * Creates a verification request.
	 * @param dsig the document signature to verify
	 * @return the verification request
	 */
	@NotNull
	private final ReqVerifySignature buildVerifyRequest(DocumentSig dsig) {
		DocumentSig[] dsigs = {dsig};
		ReqVerifySignature req = new ReqVerifySignature();
		req.setDocumentSig(dsigs);
		req.setSignDataTypeId(0);
		// A single setting controls storing both the signatures and the documents.
		boolean storeAttachments = signingOptions.getSignAttachments();
		req.setStoreSignatures(storeAttachments);
		req.setStoreDocuments(storeAttachments);
		req.setGenerateVerifyReports(true); /* Always. We need it for the report attachment. */
		req.setCheckPermissionToSign(false);
		req.setRequireQualifiedCert(false);
		req.setRequireNonRepudiationFlag(false);
		req.setAllowPseudonym(true);
		req.setReturnSignersCert(false);
		req.setReturnSignersUserId(false);
		return req;
	}
	
	/**
	 * Builds a signature description out of the mandatory fields from the incoming smtp server request
	 * @return the signature description
	 */
	private final String buildDescription() {
		subject = subject == null ? "" : HeaderDecoder.decode(subject); /* Never create "null" string */

		/* Limit the description to 511 characters. */
		StringBuilder b = new StringBuilder("SigCheck e-mail ").append(reversePath)
				.append("->").append(String.join(", ", recipients)).append(": \"").append(subject).append('"');
		// Example: a 600-character description keeps its first 511 characters, which can cut off
		// the closing quote.
		if (b.length() > 511) return b.substring(0, 511);
		else return b.toString();
	}

	/**
	 * Adds a verification report as another MIME part.
	 * @param results the signature check results of the signature server
	 * @throws IOException
	 */
	private final void attachReport(DocumentSigCheckResult results) throws IOException {
		/* Extract the verification report from last position (probably there is only one position). */
		CertificateCheckResult[] rSCCR = results.getSignerCertCheckResults();
		// The report is taken from the last signer result. A null array means no report part is
		// added.
		String report = rSCCR != null ? rSCCR[rSCCR.length - 1].getVerificationReport() : null;

		/* Append the verification report as another MIME part. */
		if (null != report) {
			// Lines are normalized before UTF-8 encoding, and the part is added as an attachment
			// named reportFileName.
			byte[] rover = SmtpMailSender.normalizeLines(report).getBytes(StandardCharsets.UTF_8);
			MimePart reportPart = new MimePart(null, 1, rover, 1, reportFileName);
			reportPart.setDisposition("attachment");
			rootPart.add(reportPart);
		}
	}

	/**
	 * Null selects the no-signature label, true the OK label, and false the invalid label.
	 * Any of these may be null, in which case verify leaves the subject as is.
	 */
	@Nullable
	private final String pickNotice(Boolean isOK) {
		if (isOK == null) {
			return checkOptions.getNoSigLabel();
		}
		if (isOK.booleanValue()) {
			return checkOptions.getOkLabel();
		}
		return checkOptions.getInvalidLabel();
	}
}
