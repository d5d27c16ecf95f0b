/*
 * REST resource for hash-approval sessions and for sealing or signing uploaded documents. POST
 * Approval checks the SecSign ID, description and SHA-256 hash list, and requires the user to have
 * a mobile device. It then builds the mail text from email patterns and opens an auth session
 * whose ID is returned; GET Approval/<id> returns the signed hashes once that session reaches
 * status 3. POST Seal and POST Sign resolve a seal or sign configuration by ID or short name,
 * parse the output options, and build a workflow document with signers for each upload.
 * buildSealedDocuments signs them all in one call, and the result is returned as one file or a
 * zip; PUT is rejected.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SignConfig;
import welroren.workflow.bo.WorkflDocument;

/**
 * Start signature operations or approval processes.
 */
public class SignatureRequest extends RestResourceBase {

	@Override
	protected Set<Integer> getSupportedActions() {
		return getAndPostActions;
	}

	@Override
	protected void doGet(final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		// GET expects exactly two segments: the literal "Approval" followed by the numeric auth
		// session ID.
		if (this.getPathSegmentCount() == 2) {
			if (!"Approval".equals(this.getPathSegment(0))) {
				throw unknownResourceError();
			}

			final Long approvalSessionId = this.getPathSegmentAsLong(1);

			final AccountService mailService = getAccountService();

			final int status;
			final AuthSession2 sess;
			try {
				// State and session are both read through the account service for the caller's
				// org; a database failure on either becomes a 500.
				status = mailService.getSessionState(approvalSessionId, this.getOrgId()).getStatus();
				sess = mailService.getSession(approvalSessionId, this.getOrgId());
			} catch (DatabaseException e) {
				throw new ErrorCodeException(e.getMessage(), 500, e);
			}

			// Only status 3 fills "signatures"; for any other status the result map gets no
			// signatures entry and the call still succeeds.
			if (status == 3) {
				final List<Map<String, String>> result = new ArrayList<>();
				for (final SignedHash signedHash : sess.getHashes()) {
					// Only HashToSign entries are reported; other SignedHash kinds in the session
					// are skipped.
					if (signedHash instanceof HashToSign) {
						final Map<String, String> resultEntry = new HashMap<>();
						final HashToSign hash = (HashToSign) signedHash;
						// originalHash decodes the stored bytes as UTF-8. POST stored the client's
						// hash string as UTF-8 bytes, so the client gets back the same text it
						// sent; the signature is Base64-encoded.
						resultEntry.put("originalHash", new String(hash.getHash(), StandardCharsets.UTF_8));
						resultEntry.put("signature", Base64.getEncoder().encodeToString(hash.getSignature()));
						result.add(resultEntry);
					}
				}
				this.resultMap.put("signatures", result);
			}
		} else {
			throw wrongPathLengthError();
		}
	}

	@Override
	protected void doPost(final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		// POST takes exactly one segment, Approval, Seal or Sign; anything else is an unknown
		// resource.
		if (this.getPathSegmentCount() == 1) {
			if ("Approval".equals(this.getPathSegment(0))) {
				final String secSignId = this.getStringParam(new String[] { "secSignId" });
				if (secSignId == null) {
					throw new ErrorCodeException("Mandatory parameter 'secSignId' is not set.", 400);
				}

				final String description = this.getStringParam(new String[] { "description" });
				if (description == null) {
					throw new ErrorCodeException("Mandatory parameter 'description' is not set.", 400);
				}

				// Only the raw parameter's presence is checked here; the entries are read below as
				// a list of JSON maps.
				if (this.getStringParam(new String[] { "hashesToSign" }) == null) {
					throw new ErrorCodeException("Mandatory parameter 'hashesToSign' is not set.", 400);
				}

				final List<SignedHash> hashesToSign = new ArrayList<>();
				for (final Map<String,Object> hashToSign : JsonParams.getMapList(this.getParams(), "hashesToSign")) {
					final String algorithm = (String) hashToSign.get("algorithm");
					// The algorithm comparison is case-sensitive: "SHA256" and "SHA-256" pass,
					// while "sha256" or "SHA-512" is rejected with 400 before any session is
					// created.
					if (!"SHA256".equals(algorithm) && !"SHA-256".equals(algorithm)) {
						throw new ErrorCodeException("Unsupported SHA algorithm provided. Only SHA256 is supported.", 400);
					}
					final String hash = (String) hashToSign.get("hash");
					// The hash text is not decoded from hex or Base64; its UTF-8 bytes are stored
					// as they are.
					hashesToSign.add(new HashToSign(hash.getBytes(StandardCharsets.UTF_8), algorithm));
				}

				List<String[]> metadata = new ArrayList<>();
				final List<Map<String, Object>> metadataEntries = JsonParams.getMapList(this.getParams(), "metadata");
				// Metadata is optional. Each entry must carry "label" and "text", which become a
				// two-element string pair in list order.
				if (metadataEntries != null) {
					metadata = metadataEntries.stream()
						.map(m -> new String[]{m.get("label").toString(), m.get("text").toString()})
						.collect(Collectors.toList());
				}

				final SecSignID signUser = loadSecSignId(secSignId, _sess, _conn);

				final AccountService mailService = getAccountService();
				final boolean hasMobileDevices;
				try {
					hasMobileDevices = mailService.hasMobileDevices(signUser, _conn);
				} catch (DatabaseException e) {
					throw new ErrorCodeException("Database error during hasMobileDevices call", 500, e);
				}

				// A user without a registered mobile device gets a 404 before any mail pattern is
				// loaded or session created.
				if (!hasMobileDevices) {
					throw new ErrorCodeException("User is not eligible for this action, as there is no device registered to confirm the action", 404);
				}

				final IdProfileDao dao = new IdProfileDao(_sess, this.getDbConfig());
				final String text;
				final String subTemplate;
				final int typeIdMail = 72;
				final int subTypeIdMail = 71;
				try {
					// The language comes from the signer's ID profile and is converted to the
					// internal language ID used by the pattern lookup. The default group is chosen
					// for the main pattern type and reused for the subject pattern.
					final int lang = LanguageDao.codeToId(dao.getByUserIdId(signUser.getUserIdId(), _conn).getLanguage());
					final Long defaultGroupId = DefaultEmailGroup.getDefaultGroupId(Integer.valueOf(typeIdMail), this.getOrgId(), _conn);

					final UserTO subPattern = EmailPatterns.loadPatternTo(subTypeIdMail, defaultGroupId, lang, this.getOrgId(), _sess, _conn);
					// Each pattern's text is read from the certificate bytes of the loaded object,
					// decoded as UTF-8.
					subTemplate = new String(subPattern.getCertificate(), StandardCharsets.UTF_8);
					final UserTO template = EmailPatterns.loadPatternTo(typeIdMail, defaultGroupId, lang, this.getOrgId(), _sess, _conn);
					text = new String(template.getCertificate(), StandardCharsets.UTF_8);
				} catch (StatusException | DatabaseException e) {
					throw new ErrorCodeException("Error during fetching of email patterns", e);
				}

				// The first pattern supplies the subject. The body is the main pattern, a newline,
				// then the caller's description, and the metadata pairs are attached.
				final LocalizedStrings mailMessage = new LocalizedStrings(subTemplate, text + "\n" + description, metadata);

				// The hashes are handed to the new session; that is where GET later finds them
				// together with their signatures.
				final AuthSession2 sess = createAuthSession(secSignId, "SecSign ID Server", OrgConfigDao.getBaseUrl(this.getEffectiveOrgId()), "SecSign ID REST", "SecSign ID Server", false, true, false, mailMessage, 0, null, hashesToSign, _conn);

				this.resultMap.put("authSession", sess.getAuthSessionId());
			} else if (matchesPath(new String[] { "Seal" }) || matchesPath(new String[] { "Sign" })) {
				final List<HttpResponse> documents = this.getRequestData().getDocuments();
				IdPair2 orgAndSignConfig = null;

				// Seal and Sign are exclusive paths. Each prefers the ID parameter over the name
				// when both are present, and having neither is a 400.
				if (matchesPath(new String[] { "Seal" })) {
					if (hasParam("sealconfigid")) {
						final Long sealConfigId = this.getLongParam(new String[] { "sealconfigid" });
						Logger.logVerbose("Request to seal a single document with sealconfigid " + sealConfigId);
						orgAndSignConfig = getSealConfigById(sealConfigId, _sess, _conn);
					} else if (hasParam("sealconfigname")) {
						final String sealConfigName = this.getStringParam(new String[] { "sealconfigname" });
						Logger.logVerbose("Request to seal a single document with sealconfig name " + sealConfigName);
						orgAndSignConfig = getSealConfigByName(sealConfigName, _sess, _conn);
					} else {
						throw new ErrorCodeException("No seal config was given through either sealconfigid or sealconfigname", 400);
					}
				}

				if (matchesPath(new String[] { "Sign" })) {
					if (hasParam("signconfigid")) {
						final Long signConfigId = this.getLongParam(new String[] { "signconfigid" });
						Logger.logVerbose("Request to sign a single document with signconfigid " + signConfigId);
						orgAndSignConfig = getSignConfigById(signConfigId, _sess, _conn);
					} else if (hasParam("signconfigname")) {
						final String signConfigName = this.getStringParam(new String[] { "signconfigname" });
						Logger.logVerbose("Request to sign a single document with signconfig name " + signConfigName);
						orgAndSignConfig = getSignConfigByName(signConfigName, _sess, _conn);
					} else {
						throw new ErrorCodeException("No sign config was given through either signconfigid or signconfigname", 400);
					}
				}

				if (orgAndSignConfig == null) {
					throw new ErrorCodeException("No seal or sign config was found. Cannot create signature.", 404);
				}

				// parse/check all other parameters
				boolean companyStamp = false;
				// Defaults when a parameter is absent: no visible stamp, zip response, unsafe
				// filename characters replaced, no timestamp, PAdES signature, and full documents
				// rather than hashes.
				if (hasParam("companystampvisible")) {
					companyStamp = Boolean.parseBoolean(this.getStringParam(new String[] { "companystampvisible" }));
				}
				String responseType = "zip";
				if (hasParam("responsetype")) {
					responseType = this.getStringParam(new String[] { "responsetype" });
				}
				boolean unsafeFileNameChars = true;
				if (hasParam("replaceunsafefilenamechars")) {
					unsafeFileNameChars = Boolean.parseBoolean(this.getStringParam(new String[] { "replaceunsafefilenamechars" }));
				}
				boolean generateTimeStamp = false;
				if (hasParam("generatetimestamp")) {
					generateTimeStamp = Boolean.parseBoolean(this.getStringParam(new String[] { "generatetimestamp" }));
				}
				SignatureType2 signatureType = SignatureType2.PADES;
				if (hasParam("signaturetype")) {
					signatureType = SignatureType2.fromName(this.getStringParam(new String[] { "signaturetype" }));
				}
				boolean isSuppliedDocHashes = false;
				// Only SHA-256, compared ignoring case, switches to supplied hashes; any other
				// value is rejected rather than falling back to full documents.
				if (hasParam("supplieddochashesalg")) {
					final String hashAlg = this.getStringParam(new String[] {"supplieddochashesalg"});
					if ("SHA-256".equalsIgnoreCase(hashAlg)) {
						isSuppliedDocHashes = true;
					} else {
						throw new ErrorCodeException("Only SHA-256 is supported for supplying document hashes instead of full documents. Please get in contact with SecSign Inc. support to request support for other hash algorithms.", 400);
					}
				}
				// sigpos is read as a JSON map list. A visible company stamp requires it and is
				// allowed only for Seal.
				final List<Map<String,Object>> sigPositionsList = JsonParams.getMapList(this.getParams(), "sigpos");

				// search for errors
				if (companyStamp && matchesPath(new String[] { "Sign" })) {
					throw new ErrorCodeException("visible company stamps are currently not supported for the Sign operation, please get in contact with SecSign Inc. support to request this feature", 400);
				} else if (companyStamp && sigPositionsList == null) {
					throw new ErrorCodeException("sigpos parameter is mandatory when companystampvisible is true, received sigpos: " + this.getStringParam(new String[] { "sigpos" }), 400);
				}

				String companyStampLabel = null;
				if (hasParam("companystamptext")) {
					companyStampLabel = this.getStringParam(new String[] { "companystamptext" });
				}
				// Option errors are reported before an empty document list, so a request with both
				// problems gets the option error.
				if (documents.isEmpty()) {
					throw new ErrorCodeException("Error while sealing pdf documents. Reason: No document was given", 400);

				}

				final boolean isSeal = matchesPath(new String[] { "Seal" });
				// The response type is compared case-sensitively. Example: two documents with
				// "singlepdf" give 400, while the same two with "zip" give one archive.
				if (responseType.equals("singlepdf")) {
					// PDF response
					if (documents.size() <= 1) {
						// The resolved configuration supplies the remote signature provider ID and
						// the certificate user ID used for signing.
						addSingleDownload(sealSingleDocument(documents, companyStamp, companyStampLabel, generateTimeStamp,
								sigPositionsList, orgAndSignConfig.getRemoteSigProvId(), orgAndSignConfig.getSigCertUserIdId(), isSeal, signatureType, isSuppliedDocHashes, _sess, _conn), signatureType);
					} else {
						throw new ErrorCodeException("Error while signing a single pdf document. Reason: More than one document was given with responseType 'singlepdf'", 400);
					}
				} else if (responseType.equals("zip")) {

					addDownload(sealMultipleDocuments(documents, companyStamp, companyStampLabel, generateTimeStamp, sigPositionsList,
							orgAndSignConfig.getRemoteSigProvId(), orgAndSignConfig.getSigCertUserIdId(), isSeal, signatureType, isSuppliedDocHashes, _sess, _conn), unsafeFileNameChars, signatureType);
				} else {
					throw new ErrorCodeException("responsetype must be either 'singlepdf' or 'zip', but was: " + responseType, 400);
				}
			} else {
				throw unknownResourceError();
			}
		} else {
			throw wrongPathLengthError();
		}
	}

	/**
	 * The lookup is scoped to the caller's org. A lookup exception and a missing configuration
	 * both become 404 with the same message, which also applies to the three lookups below.
	 */
	private final IdPair2 getSealConfigById(final Long _sealConfigId, final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		try {
			final SealConfigRepository sealDao = new SealConfigRepository(_sess, this.getDbConfig());
			final SealConfig signConfig = sealDao.findByIdAndOrg(_sealConfigId, this.getOrgId(), _conn);
			if (signConfig != null) {
				return signConfig;
			}
		} catch (StatusException | SQLException e) {
			throw new ErrorCodeException("The seal config with ID '" + _sealConfigId + "' could not be found in org with ID '" + this.getOrgId() + "'", 404, e);
		}
		throw new ErrorCodeException("The seal config with ID '" + _sealConfigId + "' could not be found in org with ID '" + this.getOrgId() + "'", 404);
	}

	private final IdPair2 getSealConfigByName(final String _sealConfigName, final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		try {
			final SealConfigRepository sealDao = new SealConfigRepository(_sess, this.getDbConfig());
			final SealConfig signConfig = sealDao.findByShortNameAndOrg(_sealConfigName, this.getOrgId(), _conn);
			if (signConfig != null) {
				return signConfig;
			}
		} catch (StatusException | SQLException e) {
			throw new ErrorCodeException("The seal config with name '" + _sealConfigName + "' could not be found in org with ID '" + this.getOrgId() + "'", 404, e);
		}
		throw new ErrorCodeException("The seal config with name '" + _sealConfigName + "' could not be found in org with ID '" + this.getOrgId() + "'", 404);
	}

	private final IdPair2 getSignConfigById(final Long _signConfigId, final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		try {
			final SignConfigDao signDao = new SignConfigDao(_sess, this.getDbConfig());
			final SignConfig signConfig = signDao.findByIdAndOrgId(_signConfigId, this.getOrgId(), _conn);
			if (signConfig != null) {
				return signConfig;
			}
		} catch (StatusException | SQLException e) {
			throw new ErrorCodeException("The sign config with ID '" + _signConfigId + "' could not be found in org with ID '" + this.getOrgId() + "'", 404, e);
		}
		throw new ErrorCodeException("The sign config with ID '" + _signConfigId + "' could not be found in org with ID '" + this.getOrgId() + "'", 404);
	}

	private final IdPair2 getSignConfigByName(final String _signConfigName, final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		try {
			final SignConfigDao signDao = new SignConfigDao(_sess, this.getDbConfig());
			final SignConfig signConfig = signDao.findByShortName(_signConfigName, this.getOrgId(), _conn);
			if (signConfig != null) {
				return signConfig;
			}
		} catch (StatusException | SQLException e) {
			throw new ErrorCodeException("The sign config with name '" + _signConfigName + "' could not be found in org with ID '" + this.getOrgId() + "'", 404, e);
		}
		throw new ErrorCodeException("The sign config with name '" + _signConfigName + "' could not be found in org with ID '" + this.getOrgId() + "'", 404);
	}

	/**
	 * Logs the given file names and delegates to buildSealedDocuments. Checked failures are
	 * wrapped as a 500 whose message lists the documents.
	 */
	private final SignResult sealSingleDocument(final List<HttpResponse> _docs, final boolean _stampVisible, final String _stampText, final boolean _genTimeStamp, final List<Map<String,Object>> _sigPositions, final Long _orgId,
			final Long _certUserId, final boolean _isSeal, final SignatureType2 _signatureType, final boolean _isSuppliedDocHashes, final AppContext _sess, final Connection _conn) throws ErrorCodeException {

		Logger.logInfo("Sign single PDF document with given remote signature provider with ID '" + _orgId + "' or certificate user ID '" + _certUserId + "'.");
		if (CollectionUtils.isNotEmpty(_docs)) {
			for (final HttpResponse doc : _docs) {
				Logger.logTrace("Given document: " + doc.getFileName());
			}
		}

		try {
			return buildSealedDocuments(_docs, _stampVisible, _stampText, _genTimeStamp, _sigPositions, _orgId, _certUserId, _isSeal, _signatureType, _isSuppliedDocHashes, _sess, _conn);
		} catch (StatusException | SQLException | IOException e) {
			throw new ErrorCodeException("Error while sealing single document " + _docs + " Reason: " + e.getLocalizedMessage(), 500, e);
		}
	}

	/**
	 * Same delegation as the single-document variant; only the log and error texts differ.
	 */
	private final SignResult sealMultipleDocuments(final List<HttpResponse> _docs, final boolean _stampVisible, final String _stampText, final boolean _genTimeStamp, final List<Map<String,Object>> _sigPositions, final Long _orgId,
			final Long _certUserId, final boolean _isSeal, final SignatureType2 _signatureType, final boolean _isSuppliedDocHashes, final AppContext _sess, final Connection _conn) throws ErrorCodeException {

		Logger.logInfo("Sign multiple PDF docments with given remote signature provider with ID '" + _orgId + "' or certificate user ID '" + _certUserId + "'.");
		if (CollectionUtils.isNotEmpty(_docs)) {
			for (final HttpResponse doc : _docs) {
				Logger.logTrace("Given document: " + doc.getFileName());
			}
		}

		try {
			return buildSealedDocuments(_docs, _stampVisible, _stampText, _genTimeStamp, _sigPositions, _orgId, _certUserId, _isSeal, _signatureType, _isSuppliedDocHashes, _sess, _conn);
		} catch (StatusException | SQLException | IOException e) {
			throw new ErrorCodeException("Error while sealing multiple documents " + _docs + " Reason: " + e.getLocalizedMessage(), 500, e);
		}
	}

	/**
	 * For PAdES, the raw bytes of the first revision record are returned under that record's
	 * label. For detached CAdES, the first revision page is returned as it is. Any other type
	 * leaves "download" unset.
	 */
	private final void addSingleDownload(final SignResult _result, SignatureType2 _signatureType) {
		Logger.logTrace("Sealing a single document finished");

		if (_signatureType == SignatureType2.PADES) {
			final PdfDocument pdf = _result.getRevisionRecords().get(0);
			final String docLabel = pdf.getLabel();
			Logger.logTrace("Returning sealed document as " + docLabel);
			this.resultMap.put("download", new HttpResponse(pdf.getRawBytes(), docLabel));
		}

		if (_signatureType == SignatureType2.CADES_DETACHED) {
			final HttpResponse signature = _result.getRevisionPages().get(0);
			Logger.logTrace("Returning signature file as " + signature.getFileName());
			this.resultMap.put("download", signature);
		}
	}

	private final void addDownload(final SignResult _result, final boolean _replaceUnsafeFileNameChars, SignatureType2 _signatureType) throws ErrorCodeException {
		// All results are packed into one zip; the flag controls whether unsafe characters in the
		// entry names are replaced.
		final HttpResponse zipFile = PortfolioZipBuilder.createSealedDocumentsZip(_result, _replaceUnsafeFileNameChars, _signatureType);
		this.resultMap.put("download", zipFile);
	}

	/**
	 * Builds one workflow document and one signer list per upload, in the same order, then pairs
	 * them into sign entries and signs everything in a single signDocuments call.
	 */
	private final SignResult buildSealedDocuments(final List<HttpResponse> _docs, final boolean _stampVisible, final String _stampText, final boolean _genTimeStamp, final List<Map<String,Object>> _sigPositions, final Long _orgId, final Long _certUserId, final boolean _isSeal,
			final SignatureType2 _signatureType, final boolean _isSuppliedDocHashes, final AppContext _sess, final Connection _conn) throws StatusException, SQLException, ErrorCodeException, IOException {

		// create workflow documents from given documents
		final List<WorkflDocument> workflDocs = new ArrayList<WorkflDocument>();
		final List<List<WorkflowSigner>> signerLists = new ArrayList<List<WorkflowSigner>>();
		final Map requestParams = this.getParams();

		// create SigAnnotations
		final SigAnnotation mainAnnotation = loadSigAnnotation(4, _sess, _conn);
		final SigAnnotation dateAnnotation = loadSigAnnotation(6, _sess, _conn);

		for (final HttpResponse doc : _docs) {
			// workflow document
			final WorkflDocument workDoc = new WorkflDocument();
			workDoc.setContent(doc.getContent());
			workDoc.setFileName(doc.getFileName());
			workflDocs.add(workDoc);

			// signers inside a signing entry
			final List<WorkflowSigner> signers = createSigners(workDoc, _sigPositions, _stampVisible, _stampText, _isSeal, mainAnnotation, dateAnnotation, requestParams, null, _sess, _conn);
			signerLists.add(signers);
		}

		// sign entries
		final List<SignDocumentEntry> localEntries = new ArrayList<SignDocumentEntry>();
		for (int i = 0; i < workflDocs.size(); i++) {
			// Entry i gets signer list i; this pairing relies on both lists having been filled in
			// the same loop over the uploads.
			localEntries.add(new SignDocumentEntry(null, null, workflDocs.get(i)));
			localEntries.get(i).setSignatures(signerLists.get(i));
		}

		// sign the documents
		return signDocuments(localEntries, _orgId, _certUserId, _isSeal, _genTimeStamp, _signatureType, _isSuppliedDocHashes, _sess, _conn);
	}

	@Override
	protected void doPut(final AppContext _sess, final Connection _conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

}
