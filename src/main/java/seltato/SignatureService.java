package seltato;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.bo.SecSignature;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentHashCollection;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Creates, time stamps, merges, verifies and stores signatures: the documents of a request are
 * signed by the server's sign units, time stamps come from the configured time stamp server, and
 * the signatures are kept as {@link SecSignature} rows.
 */
public class SignatureService extends BusinessLogic<SecSignature> {

	/** Status code of a response whose documents were all signed or verified. */
	public static final int STATUS_OK = 0;
	/** Status code of a request that could not be served. */
	public static final int STATUS_ERROR = 2000;
	/** Status code of a signature that could not be read. */
	public static final int STATUS_UNREADABLE_SIGNATURE = 2005;

	/** Seconds a request waits for a sign unit when it names no wait time. */
	private static final int DEFAULT_WAIT_SECONDS = 60;

	/** Milliseconds a time stamp request may take to connect or to read. */
	private static final int TIMESTAMP_TIMEOUT_MILLIS = 30000;

	/** Result code of {@link SignatureResult} for a valid signature. */
	private static final int RESULT_VALID = 1;

	public SignatureService() {
		super();
	}

	public SignatureService(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected SecSignature newBo() {
		return new SecSignature();
	}

	// ================= signing ======================================================================

	/**
	 * Signs the documents of the request for the org of the request.
	 *
	 * @see #sign(SignRequest, Long, Connection)
	 */
	public ExtendedResponse sign(SignRequest request, Connection connection) throws StatusException, SQLException {
		return sign(request, request.getOrgId(), connection);
	}

	/**
	 * Signs every document of the request with a sign unit of the server (the one the request
	 * names, else one of the requested user, else any free one). The signatures are put into the
	 * request's DocumentSigs, which the response returns; with {@code targetStore} they are also
	 * stored as SecSignature rows of the org.
	 *
	 * @return status 0 with the signed DocumentSigs, else the status and message of the failure
	 */
	public ExtendedResponse sign(SignRequest request, Long orgId, Connection connection) throws StatusException, SQLException {
		DocumentSig[] documentSigs = request.getDocumentSigs();
		// Null and empty requests both fail with STATUS_ERROR before any job is created.
		if (documentSigs == null || documentSigs.length == 0) {
			return new ExtendedResponse(STATUS_ERROR, "The sign request holds no documents.");
		}
		SignJob[] jobs = new SignJob[documentSigs.length];
		for (int i = 0; i < documentSigs.length; i++) {
			// A job gets the document's own format type when it is set, else the request's (see
			// createJob).
			jobs[i] = createJob(documentSigs[i], request.getSignatureFormat(), connection);
		}
		// Uses waitSeconds if positive, else a positive timeout, else 60. For example, waitSeconds
		// 0 and timeout 15 give 15, and both 0 give 60.
		int waitSeconds = request.getWaitSeconds() > 0 ? request.getWaitSeconds()
				: (request.getTimeout() != null && request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_WAIT_SECONDS);
		// A null user id means no particular user is required.
		Long requiredUserId = request.getUserId() != null ? Long.valueOf(request.getUserId().longValue()) : null;
		try {
			if (request.getSoftKey() != null) {
				// an uploaded soft key signs the jobs at once in a sign unit of its own
				SignUnit2 softKeyUnit = softKeyUnit(request, connection);
				for (SignJob job : jobs) {
					softKeyUnit.signSingle(job, request.getSoftKeyPassword(), false, null);
				}
			} else {
				// A soft sign unit of the organisation that the request names seals the documents;
				// without one, the sign units of the server serve the request.
				SignUnit2 storedUnit = null == request.getSignUnitId() ? null
						: context.getSoftSignManager().selectSoftSignUnit(requiredUserId, null, orgId, Boolean.TRUE,
								request.getSignUnitId(), connection);
				// When a stored unit was found, the unit id is passed as null. Otherwise the id
				// goes to the sign unit manager to pick a server unit.
				context.getSignUnitManager().signDocuments(jobs, storedUnit, requiredUserId, null,
						null == storedUnit ? request.getSignUnitId() : null, null, false, true, waitSeconds, connection);
			}
		} catch (SignException e) {
			Logger.logException(e);
			// A SignException with status 0 becomes STATUS_ERROR, because 0 would read as
			// STATUS_OK.
			return new ExtendedResponse(e.getStatus() != 0 ? e.getStatus() : STATUS_ERROR, e.getMessage());
		}
		for (int i = 0; i < jobs.length; i++) {
			// A job's suffix takes precedence over its signed data.
			byte[] signature = jobs[i].getSuffix() != null ? jobs[i].getSuffix() : jobs[i].getSignedData();
			if (signature == null) {
				// One job without a result fails the whole request (numbered from 1). The
				// DocumentSigs before it already hold their signatures.
				return new ExtendedResponse(STATUS_ERROR, "No signature was created for document " + (i + 1) + ".");
			}
			documentSigs[i].setSignature(signature);
		}
		// Rows are stored only after every job has produced a signature.
		if (request.isTargetStore()) {
			for (DocumentSig documentSig : documentSigs) {
				SecSignature secSignature = new SecSignature();
				// The document is stored only with storeDocument set; otherwise only the signature
				// is stored.
				secSignature.setDocument(request.isStoreDocument() ? documentSig.getDocument() : null);
				secSignature.setSignature(documentSig.getSignature());
				if (documentSig.getSignatureFormatType() != null) {
					secSignature.setSignatureFormatId(Long.valueOf(documentSig.getSignatureFormatType().longValue()));
				}
				insertSignature(secSignature, true, orgId, connection);
			}
		}
		ExtendedResponse response = new ExtendedResponse(STATUS_OK, "OK");
		response.setDocumentSigs(documentSigs);
		return response;
	}

	/**
	 * Signs the documents of the request, then, when the request asks for it, adds a signature
	 * time stamp to each CMS signature.
	 */
	public ExtendedResponse requestSignature(SignRequest request, Long orgId, Connection connection) throws StatusException, SQLException {
		ExtendedResponse response = sign(request, orgId, connection);
		// When signing failed or no time stamp was asked for, the sign response is returned as it
		// is.
		if (response.getStatusCode() != STATUS_OK || !request.isRequestTimestamp()) {
			return response;
		}
		for (DocumentSig documentSig : response.getDocumentSigs()) {
			byte[] signature = documentSig.getSignature();
			if (StringUtils.isPdfData(signature)) {
				// a PDF signature carries its time stamp inside the document
				continue;
			}
			try {
				documentSig.setSignature(addSignatureTimeStamps(signature));
			} catch (IOException | ParseException e) {
				// The first time stamp failure replaces the whole response with an error that
				// carries no signatures.
				return new ExtendedResponse(STATUS_ERROR, "Cannot add the signature time stamp: " + e.getMessage());
			}
		}
		return response;
	}

	/**
	 * Adds a signature time stamp over the signature value of each signer of the CMS signature.
	 *
	 * @return the CMS signature with the time stamps
	 */
	public byte[] addSignatureTimeStamps(byte[] signature) throws IOException, ParseException, StatusException {
		ArchiveSignedData signedData = new ArchiveSignedData(signature);
		for (int i = 0; i < signedData.getSignerCount(); i++) {
			// The time stamp covers this signer's signature value, not the document.
			byte[] signatureValue = signedData.signedData.getSignerInfo(i).getSignature().getOctets();
			// The data goes in and the hash is null, so requestTimestamp gets exactly one of the
			// two.
			signedData.addUnsignedTimeStamp(requestTimestamp(signatureValue, null), i);
		}
		return signedData.getEncoded();
	}

	/**
	 * Runs the jobs through the server's sign units; each job's result is in its signed data or
	 * suffix afterwards.
	 *
	 * @return status 0, else the status and message of the failure
	 */
	public ExtendedResponse sign(SignJob[] jobs) {
		// All jobs run on the first job's connection; an empty array gets a null connection.
		Connection connection = jobs.length > 0 ? jobs[0].getConnection() : null;
		try {
			context.getSignUnitManager().signDocuments(jobs, null, null, null, null, null, false, true,
					DEFAULT_WAIT_SECONDS, connection);
		} catch (SignException e) {
			Logger.logException(e);
			return new ExtendedResponse(e.getStatus() != 0 ? e.getStatus() : STATUS_ERROR, e.getMessage());
		}
		return new ExtendedResponse(STATUS_OK, "OK");
	}

	/**
	 * Signs the documents with the key that the sign unit named {@code aliasPrefix + keyId} holds,
	 * opened with the PIN; the signatures are set into the documents.
	 *
	 * @param hashAlgoId the hash algorithm, null to let the sign unit choose
	 */
	public void signBatches(String pin, SignedDocument[] documents, String hashAlgoId, String keyId, String aliasPrefix)
			throws StatusException, SeltaToException {
		String alias = keyAlias(keyId, aliasPrefix);
		SignJob[] jobs = new SignJob[documents.length];
		for (int i = 0; i < documents.length; i++) {
			SignedDocument document = documents[i];
			// A document with content is signed whole, else its hash, whose length picks the
			// algorithm. The cast selects the constructor that takes a Connection.
			jobs[i] = document.getDocument() != null ? new SignJob(document.getDocument(), (Connection) null)
					: hashJob(document.getDataHash(), null);
			jobs[i].setPinCode(pin);
			jobs[i].setCertAlias(alias);
			jobs[i].setSelectionMode(hashAlgoId);
		}
		// findUnit throws when no card carries the alias, after the jobs have been built.
		SignUnit2 unit = findUnit(alias);
		unit.signBatch(jobs, pin, unit.getCertificateChain(), null, true);
		for (int i = 0; i < documents.length; i++) {
			documents[i].setSignature(jobs[i].getSuffix() != null ? jobs[i].getSuffix() : jobs[i].getSignedData());
		}
	}

	/**
	 * Checks CMS signatures (Base64) against document hashes (Base64): a signature counts when its
	 * message digest is the hash, it verifies, and it was made with the certificate of the sign
	 * unit named {@code aliasPrefix + keyId}.
	 *
	 * @return one flag for each signature
	 */
	public boolean[] checkSignatures(String[] signatures, String[] hashes, String hashAlgoId, String keyId, String aliasPrefix)
			throws StatusException, SeltaToException {
		// Signatures and hashes pair up by index, so different lengths fail the whole call.
		if (hashes.length != signatures.length) {
			throw new StatusException("There are " + signatures.length + " signatures but " + hashes.length + " hashes.");
		}
		// The unit is looked up once; a missing unit fails the whole call, not just single flags.
		X509CertImpl unitCert = findUnit(keyAlias(keyId, aliasPrefix)).getSigningCert();
		boolean[] result = new boolean[signatures.length];
		for (int i = 0; i < signatures.length; i++) {
			try {
				ArchiveSignedData signedData = new ArchiveSignedData(Base64Codec.decode(signatures[i]));
				byte[] hash = Base64Codec.decode(hashes[i]);
				// Only the first signer of each signature is checked.
				SignerInfo signerInfo = signedData.signedData.getSignerInfo(0);
				X509CertImpl signer = signedData.signedData.getSignerCertificate(0);
				// The digest and certificate comparisons come first, so verification runs only
				// when both pass. A signature without a signer certificate gives false.
				result[i] = Arrays.equals(hash, signerInfo.getMessageDigest())
						&& signer != null && Arrays.equals(signer.getEncoded(), unitCert.getEncoded())
						&& signedData.signedData.verifySignatureWithContent(0, hash, null, null, false, true, new ArrayList<LogMessage>());
			} catch (Exception e) {
				// Any decode or verify failure gives false for that entry, with a warning, and the
				// other entries are still checked.
				Logger.logWarning("Signature " + (i + 1) + " (" + hashAlgoId + ") cannot be checked: " + e.getMessage());
				result[i] = false;
			}
		}
		return result;
	}

	/** A sign unit over the PKCS#12 soft key of the request, labelled with its certificate's subject. */
	private SignUnit2 softKeyUnit(SignRequest request, Connection connection) throws SignException {
		try {
			return new SignUnit(request.getSoftKey(), null, null, request.getSoftKeyPassword(), null, 0L, 0L,
					"uploaded soft key", true, false, true, context.getSoftSignManager().getListener(), connection);
		} catch (StatusException e) {
			// Rethrown as SignException so that sign returns it as an error response.
			throw new SignException(false, "The uploaded soft key cannot be used: " + e.getMessage(), e);
		}
	}

	private static String keyAlias(String keyId, String aliasPrefix) {
		// A null prefix leaves the key id as it is. Prefix "key_" and id "7" give "key_7".
		return (aliasPrefix != null ? aliasPrefix : "") + keyId;
	}

	/** The sign unit whose card carries the given name. */
	private SignUnit2 findUnit(String alias) throws StatusException {
		SignUnit2[] units = context.getSignUnitManager().getSignUnits();
		if (units != null) {
			for (SignUnit2 unit : units) {
				// The first unit whose card name equals the alias exactly is used, and null
				// entries are skipped.
				if (unit != null && alias.equals(unit.getCardName())) {
					return unit;
				}
			}
		}
		throw new StatusException("There is no sign unit with the key " + alias + ".");
	}

	/** A sign job for a DocumentSig: its document, else its hash collection, else its hash. */
	private SignJob createJob(DocumentSig documentSig, int defaultFormat, Connection connection) throws StatusException {
		SignJob job;
		DocumentHashCollection hashes = documentSig.getDocumentHashCollection();
		if (documentSig.getDocument() != null) {
			job = new SignJob(documentSig.getDocument(), connection);
		} else if (hashes instanceof ByteArrayStore) {
			job = new SignJob((ByteArrayStore) hashes, connection);
		} else {
			job = hashJob(documentSig.getDocumentHash(), connection);
		}
		// The format type goes into the job through setRetryCount, and the next line reads it
		// back.
		job.setRetryCount(documentSig.getSignatureFormatType() != null ? documentSig.getSignatureFormatType() : defaultFormat);
		// an XML signature (format 4) carries its certificate, which its check after signing reads
		job.setEmbedCertificate(job.getRetryCount() == 4);
		return job;
	}

	/** A sign job for a precomputed SHA-256, SHA-384 or SHA-512 hash, told apart by its length. */
	private static SignJob hashJob(byte[] hash, Connection connection) throws StatusException {
		if (hash == null) {
			throw new StatusException("A document to sign has neither content nor hash.");
		}
		// The hash length picks the constructor slot: 32 bytes (256 bits) is SHA-256, 48 is
		// SHA-384, 64 is SHA-512.
		switch (hash.length) {
			case 32: return new SignJob(hash, null, null, null, null, null, null, null, null, null, connection);
			case 48: return new SignJob(null, hash, null, null, null, null, null, null, null, null, connection);
			case 64: return new SignJob(null, null, hash, null, null, null, null, null, null, null, connection);
			// Any other length, such as a 20-byte value, is refused.
			default: throw new StatusException("A document hash of " + hash.length + " bytes is no SHA-256, SHA-384 or SHA-512 hash.");
		}
	}

	// ================= time stamps ==================================================================

	/**
	 * Requests a time stamp for the data or its SHA-256 hash (exactly one of them) from the time
	 * stamp server of the settings (secappserver.oversig.timestampserver.url).
	 *
	 * @throws StatusException no time stamp server is set, or the request failed
	 */
	public TimeStampToken requestTimestamp(byte[] dataToBeStamped, byte[] hashToBeStamped) throws StatusException {
		ServerOptions options = context.getServerOptions();
		String url = options.getOversigTimeStampServerUrl();
		// Checked before any connection is made; the message names the settings key.
		if (StringUtils.isBlank(url)) {
			throw new StatusException("No time stamp server is set (secappserver.oversig.timestampserver.url).");
		}
		// 30000 ms, for both connecting and reading.
		Timestamper timestamper = new Timestamper(url, context.getTlsSessionCache(), TIMESTAMP_TIMEOUT_MILLIS,
				TIMESTAMP_TIMEOUT_MILLIS, AppContext.getSecureRandom(), -1, null, null, options);
		return timestamper.requestTimestamp(dataToBeStamped, hashToBeStamped);
	}

	// ================= merging ======================================================================

	/**
	 * Merges CMS signatures of one document into one signature: the signer infos and signer
	 * certificates of the others are added to the first.
	 *
	 * @param document the signed document, which every signature must cover
	 * @param signatures the DER encoded signatures, at least one
	 */
	public MergedSignature mergeSignatures(byte[] document, byte[][] signatures) throws StatusException {
		// At least one signature is needed. The first receives the others, so it must not be null.
		if (signatures == null || signatures.length == 0 || signatures[0] == null) {
			throw new StatusException("There is no signature to merge.");
		}
		try {
			ArchiveSignedData merged = new ArchiveSignedData(signatures[0]);
			// Every signature, the first one too, must either embed this document or embed no
			// content.
			checkCovers(merged, document);
			for (int s = 1; s < signatures.length; s++) {
				// A PDF among the later signatures is refused before it is parsed.
				if (StringUtils.isPdfData(signatures[s])) {
					throw new StatusException("A PDF signature cannot be merged into a CMS signature.");
				}
				ArchiveSignedData other = new ArchiveSignedData(signatures[s]);
				checkCovers(other, document);
				for (int i = 0; i < other.getSignerCount(); i++) {
					X509CertImpl signerCert = other.signedData.getSignerCertificate(i);
					if (signerCert != null) {
						// A signer certificate goes both into the certificate set and in as a
						// signer certificate. The signer info is added even when the certificate
						// is missing.
						merged.addCertificate(signerCert, 0);
						merged.addSignerCertificate(signerCert);
					}
					merged.signedData.addSignerInfo(other.signedData.getSignerInfo(i));
				}
			}
			// The changed SignedData is put back as the [0] tagged content, element 1 after the
			// content type, so the encoding carries the added signers.
			merged.contentSeq.replaceElement(new Asn1TaggedObject(merged.signedData, 0, false), 1);
			// Gives the total signer count: merging signatures with 1 and 2 signers gives 3.
			return new MergedSignature(merged.getEncoded(), merged.getSignerCount());
		} catch (IOException | ParseException e) {
			throw new StatusException("Cannot merge the signatures: " + e.getMessage(), e);
		}
	}

	/** Fails when the signature embeds content other than the document. */
	private static void checkCovers(ArchiveSignedData signature, byte[] document) throws IOException, StatusException {
		byte[] content = signature.getEncodedData();
		// A signature without content or a null document passes; only embedded content that
		// differs fails.
		if (content != null && document != null && !Arrays.equals(content, document)) {
			throw new StatusException("A signature to merge signs another document.");
		}
	}

	// ================= verification =================================================================

	/**
	 * Verifies the signatures of the request; with {@code storeSignatures} the signatures are kept
	 * as SecSignature rows of the org.
	 *
	 * @param commit whether the stored rows are committed on the connection
	 * @return one check result for each DocumentSig; status 2005 if a signature cannot be read
	 */
	public ResVerifySignature verify(ReqVerifySignature request, Long orgId, boolean commit, Connection connection)
			throws BoException, StatusException, SQLException {
		DocumentSig[] documentSigs = request.getDocumentSig();
		if (documentSigs == null || documentSigs.length == 0) {
			return new ResVerifySignature(STATUS_ERROR, "The verification request holds no signatures.");
		}
		ReportValidatorProvider provider = new ReportChainValidatorProvider(context);
		DocumentSigCheckResult[] results = new DocumentSigCheckResult[documentSigs.length];
		// The status stays 0 unless a signature is missing, and the last missing one sets the
		// message. Invalid signatures do not change it.
		int status = STATUS_OK;
		String statusMessage = "OK";
		for (int i = 0; i < documentSigs.length; i++) {
			DocumentSig documentSig = documentSigs[i];
			DocumentSigCheckResult result = new DocumentSigCheckResult();
			results[i] = result;
			if (documentSig.getSignature() == null) {
				status = STATUS_UNREADABLE_SIGNATURE;
				statusMessage = "Signature " + (i + 1) + " is missing.";
				result.setValid(Boolean.FALSE);
				result.setCheckMessages(new String[] { statusMessage });
				// A missing signature gets a false result, and the loop goes on with the rest.
				continue;
			}
			SignatureResult validation = SignatureValidator.validate(provider, documentSig.getSignature(), null, null,
					documentSig.getDocument(), null, documentSig.getDocumentHash(), null, null, null, null, 0, null,
					false, false, null, null, 0, null, null, false, null, false, null, false,
					false, false, false, false, null, connection);
			// Only result 1 counts as valid; every other code gives false.
			result.setValid(Boolean.valueOf(validation.getResult() == RESULT_VALID));
			result.setCheckMessages(validation.getEntries().toArray(new String[0]));
			if (Boolean.TRUE.equals(request.getGenerateVerifyReports())) {
				// The report must exist before signerResults, which copies it into each signer
				// result; without it they get null.
				result.setOverAllVerificationReport(SignatureValidator.generateHtmlReport(validation.getMessages(), "en"));
			}
			result.setSignerCertCheckResults(signerResults(documentSig.getSignature(), result.getOverAllVerificationReport()));
			if (Boolean.TRUE.equals(request.getStoreSignatures())) {
				SecSignature secSignature = new SecSignature();
				secSignature.setSignature(documentSig.getSignature());
				secSignature.setDocument(Boolean.TRUE.equals(request.getStoreDocuments()) ? documentSig.getDocument() : null);
				if (documentSig.getSignatureFormatType() != null) {
					secSignature.setSignatureFormatId(Long.valueOf(documentSig.getSignatureFormatType().longValue()));
				}
				insertSignature(secSignature, true, orgId, connection);
			}
		}
		// Commits only when rows were stored and the caller asked for a commit.
		if (commit && Boolean.TRUE.equals(request.getStoreSignatures())) {
			connection.commit();
		}
		ResVerifySignature response = new ResVerifySignature(status, statusMessage);
		response.setDocumentSigCheckResult(results);
		return response;
	}

	/**
	 * The signers of a CMS signature, each with its certificate and the verification report; null
	 * for a signature that is no CMS signature (a PDF).
	 */
	private static CertificateCheckResult[] signerResults(byte[] signature, String report) {
		try {
			ArchiveSignedData signedData = new ArchiveSignedData(signature);
			CertificateCheckResult[] results = new CertificateCheckResult[signedData.getSignerCount()];
			for (int i = 0; i < results.length; i++) {
				results[i] = new CertificateCheckResult();
				X509CertImpl certificate = signedData.getSignerCertificate(i);
				// A signer without a certificate gets a null certificate.
				results[i].setCertificate(certificate == null ? null : certificate.getDerEncoded());
				results[i].setVerificationReport(report);
			}
			return results;
		} catch (IOException | ParseException | RuntimeException e) {
			// Any parse failure, such as a PDF signature, gives null instead of failing the
			// verification.
			return null;
		}
	}

	/** Same as {@link #verify(ReqVerifySignature, Long, boolean, Connection)}. */
	public ResVerifySignature verifySignature(ReqVerifySignature request, Long orgId, boolean commit, Connection connection)
			throws BoException, StatusException, SQLException {
		return verify(request, orgId, commit, connection);
	}

	// ================= storing ======================================================================

	/**
	 * Stores a signature as a row of the org.
	 *
	 * @param validate whether the row is validated before it is inserted
	 * @param orgId the org, used when the signature names none
	 */
	public void insertSignature(SecSignature signature, boolean validate, Long orgId, Connection connection)
			throws StatusException, SQLException, BoException {
		if (signature.getOrgId() == null) {
			// The signature's own org wins; orgId only fills in a missing one.
			signature.setOrgId(orgId);
		}
		if (validate) {
			try {
				signature.validate();
			} catch (LookupException e) {
				// A lookup failure in validation is reported as StatusException, and the row is
				// not inserted.
				throw new StatusException("The signature cannot be stored: " + e.getMessage(), e);
			}
		}
		insertBo(signature, connection);
	}
}
