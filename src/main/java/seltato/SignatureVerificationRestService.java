package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * POST only. Verifies a list of hash, documentid and signature entries and returns one result per
 * hash. Each verification also stores the signature and the document.
 */
public class SignatureVerificationRestService extends RestRequestHandler {

	
	@Override
	protected Set<Integer> getAllowedMethods() {
		return postOnlyMethods;
	}

	@Override
	protected void executeGet(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePost(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		//null check for signaturesToVerify
		if (!this.hasParameter("signaturesToVerify")) {
			throw new ErrorCodeException("Mandatory parameter 'signaturesToVerify' is not set.", 400);
		}

		//Get the signatures and hashes as map
		List<Map<String, Object>> signaturesToVerify = MapValues.getMapList(this.getParameters(), "signaturesToVerify");

		//Map of hash to documentid and signature
		Map<String, KeyValuePair<String, String>> signatureValueMap = toSignatureMap(signaturesToVerify);

		//Get the includeReports parameter
		Boolean includeReports = false;
		// Any value other than "true" (ignoring case) counts as false.
		if (this.hasParameter("includeReports")) {
			String includeReportsParam = getStringValue("includeReports");
			includeReports = Boolean.valueOf(includeReportsParam);
		}

		resultMap.put("verifyresult",
				verifySignatures(signatureValueMap, includeReports, con));

	}

	@SuppressWarnings("unchecked")
	private final Map<String, KeyValuePair<String, String>> toSignatureMap(List<Map<String, Object>> list) {
		// The map is keyed by hash, so for duplicate hashes the last entry wins and each hash is
		// verified once.
		Map<String, KeyValuePair<String, String>> ret = new HashMap<>();
		for (Map<String, Object> map : list) {
			// Non-String values throw ClassCastException here.
			String hash = (String) map.get("hash");
			String docId = (String) map.get("documentid");
			String signature = (String) map.get("signature");
			ret.put(hash, new KeyValuePair<>(docId, signature));
		}
		return ret;
	}

	/**
	 * Iterate through the map of signatures, decode the base64-signature,
	 * decode the hash in hex format to a byte-array and verify the signature.
	 * 
	 * @param signatureToHashMap          A Map with the Hex-encoded documenthashes as Key and the documentid
	 *                                    and the Base64-encoded signature as Value.
	 * @param retrieveVerificationReports Boolean, indicates whether a XML
	 *                                    VerificationReport should be returned as
	 *                                    well, if available.
	 * @return A List of Maps with the hash, the documentid and the verification results.
	 */
	private final List<Map<String, Object>> verifySignatures(Map<String, KeyValuePair<String, String>> signatureToHashMap,
			boolean retrieveVerificationReports, Connection con) throws ErrorCodeException {
		
		//Result List<Map<String, Object>>
		List<Map<String, Object>> listOfVerifications = new LinkedList<>();

		// An empty map is rejected before any verification starts.
		if (1 > signatureToHashMap.keySet().size()) {
			throw new ErrorCodeException("No signatures found. Verification cannot be started.");
		}
		
		Logger.logDebug("verify " + signatureToHashMap.keySet().size() + " signatures");
		// Iteration follows HashMap order, so the results need not come back in request order.
		for (String hash : signatureToHashMap.keySet()) {
			Map<String, Object> signatureResultMap = new HashMap<>();
			//Get the corresponding documentid
			String documentid = signatureToHashMap.get(hash).getKey();
			//Get the corresponding base64-encoded signature
			String base64encodedSignature = signatureToHashMap.get(hash).getValue();


			// Get binary signature.
			DocumentSig documentSig = new DocumentSig();
			//Set the documenthash
			documentSig.setDocumentHash(HexUtil.decode(hash));
			//Set the signature
			documentSig.setSignature(Base64.getDecoder().decode(base64encodedSignature));
			// Set description (may be anything).
			documentSig.setDescription("Document with the documentId " + documentid);
			//Put the hash and the documentid to the returnmap
			signatureResultMap.put("hash", hash);
			signatureResultMap.put("documentid", documentid);
			
			// Any failure aborts the whole batch with 500, and no partial list is returned.
			try {
				//Put the verified signature to the returnmap
				signatureResultMap.put("sigcheck", verifySignature(documentSig, retrieveVerificationReports, con));
			} catch (ErrorCodeException | StatusException | SQLException e) {
				throw new ErrorCodeException("Failed to verify the signature." , 500, e);
			}
			listOfVerifications.add(signatureResultMap);
		}
		return listOfVerifications;
	}

	/**
	 * Verify the given {@link DocumentSig} and saves the signature and document in 
	 * the database.
	 * 
	 * @param documentSig a {@link DocumentSig} to be verified and stored
	 * @param requestVerifyReport whether verification reports are generated
	 * @return A Map with the signature and the verification results
	 */
	private final Map<String, Object> verifySignature(DocumentSig documentSig, boolean requestVerifyReport, Connection con)
			throws ErrorCodeException, StatusException, SQLException {
		// Prepare verification request.
		ReqVerifySignature reqVerifySig = new ReqVerifySignature();
		// Signatures and documents are always stored. Qualified certificates, a qualified device,
		// the non-repudiation flag and permission to sign are not required, and pseudonyms are
		// accepted.
		reqVerifySig.setStoreSignatures(true);
		reqVerifySig.setStoreDocuments(true);
		reqVerifySig.setCheckPermissionToSign(false);
		reqVerifySig.setRequireQualifiedCert(false);
		reqVerifySig.setRequirePrivKeyInQualifiedSignatureCreationDevice(false);
		reqVerifySig.setRequireNonRepudiationFlag(false);
		reqVerifySig.setAllowPseudonym(true);
		reqVerifySig.setReturnSignersCert(false);
		reqVerifySig.setReturnSignersUserId(false);
		// do not treat an already stored signature as an error
		reqVerifySig.setTreatExistingSigAsError(false);
		// Exactly one signature goes into each request.
		reqVerifySig.setDocumentSig(new DocumentSig[] {documentSig});
		// generate verification reports if requested
		reqVerifySig.setGenerateVerifyReports(requestVerifyReport);
		// No timestamps are added to the signature.
		reqVerifySig.setInsertTimestampIfMissing(false);
		reqVerifySig.setInsertArchiveTimestamp(false);

		//Verify the signature
		ResVerifySignature responseVerifySignature = null;
		try {
			responseVerifySignature = BusinessLogicRegistry.getInstanceIn(SignatureService.class,getAuthContext())
					.verify(reqVerifySig, this.getSessionOrgId(), false, con);

		} catch (BoException e) {
			throw new ErrorCodeException("Failed to store the signature in the database.", e);
		}
		// Among nonzero status codes, only 2005 raises an error here. Any other nonzero code
		// continues and the check results are read as returned.
		if (responseVerifySignature.getStatusCode() != 0) {
			// status code 0 means that everything is ok
			// possible error status codes:
			switch (responseVerifySignature.getStatusCode()) {
				case 2005: throw new ErrorCodeException("The signature could not be read.");
				default:
			}
		}

		DocumentSigCheckResult[] documentSigCheckResults = responseVerifySignature.getDocumentSigCheckResult();
		// At least one check result is required. Only the first is used, matching the single
		// signature sent.
		if (documentSigCheckResults == null || documentSigCheckResults.length < 1) {
			throw new ErrorCodeException("Verified signature but did not get any results for signature verification.", 
					500);
		}

		//Fill the ResultMap
		Map<String,Object> resultMap = new HashMap<>();

		/*
		 * Check the Certificate of the signature
		 */
		boolean isAllSigsQual = false;
		boolean iaAllSigsUseQualCert = false;
		boolean isAllSigsSeal = false;
		boolean isAllSigsLtvEnabled = false;
		boolean isAllSigsEidasTrustedList = false;

		CertificateCheckResult[] certCheckResults = documentSigCheckResults[0].getSignerCertCheckResults();
		// The flags stay false when there are no certificate results. Otherwise they start true
		// and each non-null result can only clear them, so an array of nulls reports all true.
		if (certCheckResults != null) {
			isAllSigsQual = true;
			iaAllSigsUseQualCert = true;
			isAllSigsSeal = true;
			isAllSigsLtvEnabled = true;
			isAllSigsEidasTrustedList = true;
			for (int p = 0; p < certCheckResults.length; p++) {
				CertificateCheckResult certCheckResult = certCheckResults[p];
				// Null entries are skipped. "Qualified" needs isQualified to be exactly TRUE, with
				// null counting as false, plus a private key in a qualified device.
				if (certCheckResult != null) {
					// all signatures use qualified certificates
					iaAllSigsUseQualCert = iaAllSigsUseQualCert && BooleanUtils.isExactlyTrue(certCheckResult.isQualified());

					// all signatures are qualified
					boolean isQual = BooleanUtils.isExactlyTrue(certCheckResult.isQualified())
							&& certCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
					isAllSigsQual = isAllSigsQual && isQual;

					// all used certificates should be seals
					isAllSigsSeal = isAllSigsSeal && certCheckResult.isSeal();

					// all used certificates are in the eidas trustlist
					isAllSigsEidasTrustedList = isAllSigsEidasTrustedList && certCheckResult.isEidasTrustedListUsed();

					// all signatures use a certificate which LTV-enabled
					boolean isLtvEnabled = certCheckResult.isOcspRespFromSigUsed() && certCheckResult.isCertChainFoundInSig();
					
					// LTV-enabled needs the OCSP response from the signature to be used and the
					// certificate chain to be found in the signature.
					isAllSigsLtvEnabled = isAllSigsLtvEnabled && isLtvEnabled;

					boolean isValid = responseVerifySignature.getStatusCode() == 0;
					
				}
			}
		}

		//Put the values to the resultMap
		if(requestVerifyReport) {
			// Only the first check result feeds the report and the validity flags. numberofsigs is
			// fixed at 1, and allsigsvalid repeats sigcheckresult.
			resultMap.put("verificationreport", documentSigCheckResults[0].getOverAllVerificationReport());
		}
		
		//SignatureIsValid
		resultMap.put("sigcheckresult", documentSigCheckResults[0].isValid());
		//Only one signature will be verified
		resultMap.put("numberofsigs", (long) 1);
		//Set the allsigsvalid boolean
		resultMap.put("allsigsvalid", documentSigCheckResults[0].isValid());
		//Set the allsigsqual boolean
		resultMap.put("allsigsqual", isAllSigsQual);
		//Set the allsigsusequalcert boolean
		resultMap.put("allsigsusequalcert", iaAllSigsUseQualCert);
		//Set the allsigsseal boolean
		resultMap.put("allsigsseal", isAllSigsSeal);
		//Set the allsigsltvenabled boolean
		resultMap.put("allsigsltvenabled", isAllSigsLtvEnabled);
		//Set the allsigcertsineidastrustedlist boolean
		resultMap.put("allsigcertsineidastrustedlist", isAllSigsEidasTrustedList);

		return resultMap;
	}

	@Override
	protected void executePut(AppContext edir, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}
}
