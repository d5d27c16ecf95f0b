/*
 * Serves GET requests for stored FIDO metadata in one of two forms. With two path parameters, it
 * looks up a single entry by AAGUID, AAID, attestation certificate key identifier or a stored
 * credential's key identifier. It stores either a MetadataEntry or Boolean.FALSE under "metadata"
 * in resultMap. Otherwise it walks the entries of the loaded table of contents, applies the
 * optional query filters and stores a summary map under "metadatalist". getTemplateBuilder reads
 * whichever key executeGet wrote and renders a details page, a not-found page or the list. The
 * owner of a credential may read that credential's entry without the general permission. POST and
 * PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;

/**
 * The Class FidoMetaDataHandler is a REST-Servlet Handler class that returns
 * the stored FIDO meta data, either as a filtered list or as the details of a
 * single entry.
 */
public class FidoMetaDataHandler extends RestRequestHandler {

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#getAllowedMethods()
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#executeGet(seltato.AppContext,
	 * java.sql.Connection)
	 */
	@Override
	protected void executeGet(AppContext akkReqParam, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
		// fidoCred is loaded once in the Credential case and reused further down to find its key
		// identifier. authenticated_user stays false unless the caller owns that credential.
		FidoCredential fidoCred = null;
		boolean authenticated_user = false;

		if (this.isRedirectEnabled())
			if (getParamCount() == 2 && "Credential".equalsIgnoreCase(getParam(0))) {
				// The second path parameter is read as the numeric credential id.
				Long fidoCredentialId = this.getParamLong(1);
				FidoCredentialDao fidoCredentialDao = new FidoCredentialDao(akkReqParam, this.getAuthContext());
				fidoCred = fidoCredentialDao.findById(fidoCredentialId, dbConn);
				// An unknown credential id is answered with the not-found marker, and the method
				// returns at once. getTemplateBuilder then renders the not-found pattern.
				if (fidoCred == null) {
					Logger.logWarning("Can't find meta data");
					this.resultMap.put("metadata", Boolean.FALSE);
					return;
				}

				// the owner of the credential may read its meta data without further permission
				if (currentUser.getSecSignId() != null)
					if (fidoCred.getOwnerId().equals(this.findSecSignId(currentUser.getSecSignId(), true, akkReqParam, dbConn).getId()))
						authenticated_user = true;
			}

		// The permission check is skipped only when the ownership test above matched.
		if (!authenticated_user)
			if (!currentUser.hasPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", (RequestContext) akkReqParam, dbConn))
				throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to get FIDO meta data info.",
						403);

		// Any two-parameter path is treated as a single-entry lookup, and getParam(0) selects how
		// getParam(1) is interpreted.
		if (this.isRedirectEnabled() && getParamCount() == 2) {
			try {
				String identifierType = getParam(0);
				String identifier = getParam(1);
				JsonObject result = null;
				if ("AAGUID".equalsIgnoreCase(identifierType)) {
					result = FidoMetadataService.findByAaguid(identifier, false, dbConn);
				} else if ("AAID".equalsIgnoreCase(identifierType)) {
					result = FidoMetadataService.findByAaid(identifier, false, dbConn);
				} else if ("AttestationCertificateKeyIdentifier".equalsIgnoreCase(identifierType)) {
					result = FidoMetadataService.findByAttestationCertificateKeyIdentifier(identifier, false, dbConn);
				} else if ("Credential".equalsIgnoreCase(identifierType)) {
					// A credential stored without an attestation certificate key identifier leaves
					// result null. That gives the not-found marker below.
					if (fidoCred != null && fidoCred.getAttestationCertificateKeyIdentifier() != null) {
						result = FidoMetadataService.findByAttestationCertificateKeyIdentifier(fidoCred.getAttestationCertificateKeyIdentifier(), false, dbConn);
					}
				} else {
					// This exception is thrown inside the try block, so it is caught below and
					// rethrown with the same message and code.
					throw new ErrorCodeException("Wrong Parameter", 400);
				}

				if (result != null) {
					this.resultMap.put("metadata", new MetadataEntry(result));
				} else {
					Logger.logWarning("Can't find meta data");
					this.resultMap.put("metadata", Boolean.FALSE);
				}
			} catch (Exception e) {
				// Every failure during the lookup, including an unknown identifier type or a
				// failing service call, reaches the client as 400 "Wrong Parameter" with the cause
				// attached.
				throw new ErrorCodeException("Wrong Parameter", 400, e);
			}
		} else {
			if (!currentUser.hasPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", (RequestContext) akkReqParam, dbConn))
				throw new ErrorCodeException("User '" + currentUser.getName() + "' is not allowed to get FIDO meta data info.",
						403);

			// filter
			String filterByName = getParameter("name");
			String filterByProtocol = getParameter("protocol");
			String filterByUvm = getParameter("uvm");
			String filterByExtension = getParameter("extension");
			String filterBySupportsBiometricEnrollment = getParameter("supports-biometric-enrollment");
			String filterBySupportsCredentialManagement = getParameter("supports-credential-management");
			String filterBySupportsBuiltInUserVerification = getParameter("supports-built-in-user-verification");
			String filterByCertifiedLevel = getParameter("certified");

			// Keys are the TOC index of each included entry as a string, plus the summary keys
			// added after the loop.
			Map<String, Object> downloadList = new HashMap<>();

			try {
				// If no TOC is stored, the list stays empty and is still put into resultMap below.
				JsonObject metaDataTOC = FidoMetadataService.loadToc(dbConn);
				if (metaDataTOC != null) {

					JsonArray allMetaData = metaDataTOC.getArray("entries");

					// A MetadataEntry is built per entry only when at least one filter is set.
					// Unfiltered requests therefore read the raw JSON only.
					boolean useFiltering = !(filterByCertifiedLevel == null && filterByName == null
							&& filterByProtocol == null && filterByUvm == null && filterByExtension == null
							&& filterBySupportsBiometricEnrollment == null
							&& filterBySupportsCredentialManagement == null
							&& filterBySupportsBuiltInUserVerification == null);

					for (int i = 0; i < allMetaData.size(); i++) {

						if (useFiltering) {
							MetadataEntry currentMDS = new MetadataEntry(allMetaData.getObject(i));

							AuthenticatorInfo aInfo = currentMDS.getAuthenticatorInfo();

							boolean filterFailed = false;

							// The checks form an else-if chain, so the first filter that fails
							// decides and later ones are not evaluated. Protocol is compared with
							// case-insensitive equality. uvm and extension are case-insensitive
							// substring tests. The supports-* values are compared
							// case-insensitively with the strings returned by the authenticator
							// info.
							if (filterByProtocol != null
									&& !filterByProtocol.equalsIgnoreCase(aInfo.getProtocolFamily()))
								filterFailed = true;
							else if (filterByUvm != null && !aInfo.getUserVerificationDetails().toLowerCase().contains(filterByUvm.toLowerCase()))
								filterFailed = true;
							else if (filterByExtension != null
									&& !aInfo.getExtensions().toLowerCase().contains(filterByExtension.toLowerCase()))
								filterFailed = true;
							else if (filterBySupportsBiometricEnrollment != null
									&& !filterBySupportsBiometricEnrollment.equalsIgnoreCase(aInfo.isBioEnrollmentSupported()))
								filterFailed = true;
							else if (filterBySupportsCredentialManagement != null
									&& !filterBySupportsCredentialManagement.equalsIgnoreCase(aInfo.isCredentialManagementSupported()))
								filterFailed = true;
							else if (filterBySupportsBuiltInUserVerification != null
									&& !filterBySupportsBuiltInUserVerification.equalsIgnoreCase(aInfo.isUserVerificationSupported()))
								filterFailed = true;
							else if (filterByCertifiedLevel != null
									&& ((filterByCertifiedLevel.equalsIgnoreCase("any") && !currentMDS.isCertified())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l1") && !currentMDS.isCertifiedL1OrHigher())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l1plus") && !currentMDS.isCertifiedL1PlusOrHigher())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l2") && !currentMDS.isCertifiedL2OrHigher())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l2plus") && !currentMDS.isCertifiedL2PlusOrHigher())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l3") && !currentMDS.isCertifiedL3OrHigher())
											|| (filterByCertifiedLevel.equalsIgnoreCase("l3plus") && !currentMDS.isCertifiedL3Plus())))
								filterFailed = true;

							// The name filter runs only after the others passed. It starts as
							// failed and is cleared by a case-sensitive substring match on the
							// aaid, else the aaguid, else the string form of the key identifier
							// list. It is also cleared by a case-insensitive match in the
							// description, so "key" matches a description containing "Key".
							if (!filterFailed && filterByName != null) {
								filterFailed = true;

								JsonObject mdsEntry = allMetaData.getObject(i);

								if (mdsEntry.has("aaid")) {
									if (mdsEntry.getString("aaid").contains(filterByName))
										filterFailed = false;
								} else if (mdsEntry.has("aaguid")) {
									if (mdsEntry.getString("aaguid").contains(filterByName))
										filterFailed = false;
								} else {
									if (mdsEntry.has("attestationCertificateKeyIdentifiers")) {
										if (mdsEntry.getArray("attestationCertificateKeyIdentifiers").toList()
												.toString().contains(filterByName))
											filterFailed = false;
									}
								}

								if (mdsEntry.getObject("metadataStatement")
										.getString("description").toLowerCase().contains(filterByName.toLowerCase()))
									filterFailed = false;
							}

							// Skipping here keeps the entry out of downloadList while the index i
							// still advances. The remaining keys can therefore have gaps, such as
							// "0", "3", "7".
							if (filterFailed) {
								/*
								 * Auth value mismatches filter value OR Certification level mismatches filter
								 * value: exclude this MDS from the result
								 */
								continue;
							}
						}

						// The identifier uses the same order as the name filter: aaid first, then
						// aaguid, then the key identifier list. An entry with none of them gets
						// null for both fields.
						String descriptionBefore = null;
						String identifierUrlEncodedBefore = null;

						JsonObject mdsEntry = allMetaData.getObject(i);
						if (mdsEntry.has("aaid")) {
							descriptionBefore = mdsEntry.getString("aaid");
							// Only '#' is escaped so the AAID can sit in a link path. For example,
							// "abcd#0001" becomes "AAID/abcd%230001".
							identifierUrlEncodedBefore = "AAID/" + descriptionBefore.replace("#", "%23");
						} else if (mdsEntry.has("aaguid")) {
							descriptionBefore = mdsEntry.getString("aaguid");
							identifierUrlEncodedBefore = "AAGUID/" + descriptionBefore;
						} else if (mdsEntry.has("attestationCertificateKeyIdentifiers")) {
							// The displayed identifier is the whole list in its toString form,
							// while the link uses only the first identifier of the list.
							descriptionBefore = mdsEntry.getArray("attestationCertificateKeyIdentifiers").toList().toString();
							identifierUrlEncodedBefore = "AttestationCertificateKeyIdentifier/"
									+ mdsEntry.getArray("attestationCertificateKeyIdentifiers").toList().get(0);
						}

						Map<String, String> entryMap = new HashMap<>();
						entryMap.put("identifier", descriptionBefore);
						entryMap.put("identifierUrlEncoded", identifierUrlEncodedBefore);
						entryMap.put("description",
								mdsEntry.getObject("metadataStatement").getString("description"));
						downloadList.put(String.valueOf(i), entryMap);
					}

					// At this point downloadList holds only entry maps, so overallResultCount is
					// the number of entries that passed the filters.
					downloadList.put("overallResultCount", String.valueOf(downloadList.size()));
					downloadList.put("resultListMaxLen", String.valueOf(downloadList.size()));

					// The header counts every entry in the TOC, not just the filtered ones, and
					// appends the TOC's legal header when present.
					String legalHeader = "Meta data for "
							+ metaDataTOC.getArray("entries").size()
							+ " FIDO devices (MDS Version 3 No " + metaDataTOC.getString("no") + ").";
					if (metaDataTOC.has("legalHeader"))
						legalHeader += " " + metaDataTOC.getString("legalHeader");

					downloadList.put("legalheader", legalHeader);
				}
			} catch (Exception e) {
				// Errors while reading the TOC are only logged. Whatever entries were collected
				// before the failure are still returned.
				Logger.logException(e);
			}

			this.resultMap.put("metadatalist", downloadList);
		}
	}

	/**
	 * Returns a template builder for the FIDO Meta Data pattern.
	 *
	 * @return template builder
	 */
	@SuppressWarnings("unchecked")
	@Override
	public StringBuilder getTemplateBuilder() {
		// The key that executeGet wrote chooses the output: "metadata" for one entry,
		// "metadatalist" for the list.
		if (this.resultMap.containsKey("metadata")) {
			// Boolean.FALSE is the not-found marker written by executeGet.
			if (this.resultMap.get("metadata") instanceof Boolean) {
				return loadPattern("pattern/pattern_fido_metadata_notfound.html");
			} else {
				MetadataEntry mds = (MetadataEntry) this.resultMap.get("metadata");

				AuthenticatorInfo authInfo = mds.getAuthenticatorInfo();

				// The first replacement pass fills the authenticator fields and the rogue list
				// data into the details pattern.
				StringBuilder template = loadPattern("pattern/pattern_fido_metadata_details.html");
				Map<String, String> replacements = new HashMap<>();
				replacements.put("%aaid%", authInfo.getAaid());
				replacements.put("%aaguid%", authInfo.getAaguid());
				replacements.put("%attestationCertificateKeyIdentifiers%", authInfo.getAttestationCertificateKeyIdentifiers());
				replacements.put("%description%", authInfo.getDescription());
				// The protocol family is shown upper-cased. A null value here would throw, because
				// toUpperCase is called on it directly.
				replacements.put("%protocolFamily%", authInfo.getProtocolFamily().toUpperCase());
				replacements.put("%authenticatorVersion%", authInfo.getAuthenticatorVersion());
				replacements.put("%authenticationAlgorithms%", authInfo.getAuthenticationAlgorithms());
				replacements.put("%publicKeyAlgAndEncodings%", authInfo.getPublicKeyAlgAndEncodings());
				replacements.put("%attestationTypes%", authInfo.getAttestationTypes());
				replacements.put("%keyProtection%", authInfo.getKeyProtection());
				replacements.put("%matcherProtection%", authInfo.getMatcherProtection());
				replacements.put("%cryptoStrength%", authInfo.getCryptoStrength());
				replacements.put("%attachmentHint%", authInfo.getAttachmentHint());
				replacements.put("%icon%", authInfo.getIcon());
				replacements.put("%userVerificationDetails%", StringUtils.formatDetails(authInfo.getUserVerificationDetails()));
				replacements.put("%isKeyRestricted%", authInfo.isKeyRestricted());
				replacements.put("%isFreshUserVerificationRequired%", authInfo.isFreshUserVerificationRequired());
				replacements.put("%tc%", authInfo.getTcDisplay());
				replacements.put("%authenticatorGetInfo%", authInfo.getAuthenticatorGetInfo());
				replacements.put("%transports%", authInfo.getTransports());
				replacements.put("%extensions%", authInfo.getExtensions());
				replacements.put("%firmwareVersion%", authInfo.getFirmwareVersion());
				replacements.put("%versions%", authInfo.getVersions());
				replacements.put("%minPINLength%", authInfo.getMinPinLength());
				replacements.put("%pinUvAuthProtocols%", authInfo.getPinUvAuthProtocols());
				replacements.put("%certifications%", authInfo.getCertificationsText());
				replacements.put("%remainingDiscoverableCredentials%", authInfo.getRemainingDiscoverableCredentials());
				replacements.put("%rk%", authInfo.isResidentKeySupported());
				replacements.put("%plat%", authInfo.isPlatform());
				replacements.put("%clientPin%", authInfo.isClientPinSet());
				replacements.put("%up%", authInfo.isUserPresenceSupported());
				replacements.put("%uv%", authInfo.isUserVerificationSupported());
				replacements.put("%largeBlobs%", authInfo.getLargeBlobs());
				replacements.put("%ep%", authInfo.isEnterpriseAttestationSupported());
				replacements.put("%bioEnroll%", authInfo.isBioEnrollmentSupported());
				replacements.put("%authnrCfg%", authInfo.isAuthenticatorConfigSupported());
				replacements.put("%credMgmt%", authInfo.isCredentialManagementSupported());
				replacements.put("%setMinPINLength%", authInfo.isSetMinPinLengthSupported());
				replacements.put("%alwaysUv%", authInfo.isAlwaysUvSupported());

				replacements.put("%rogueListURL%", mds.getRogueListUrl());
				replacements.put("%rogueListHash%", mds.getRogueListHash());

				StringUtils.replaceVariables(template, replacements, false);

				StringBuilder statusReports = new StringBuilder();

				List<StatusReport> listStatusReports = mds.getStatusReports();
				// sort(null) orders the list returned by getStatusReports in place, using the
				// natural ordering of StatusReport.
				listStatusReports.sort(null);

				for (int i = 0; i < listStatusReports.size(); i++) {
					StatusReport sr = listStatusReports.get(i);

					StringBuilder singleStatusReport = loadPattern("pattern/pattern_fido_metadata_statusreport.html");
					Map<String, String> replSingleStatusReport = new HashMap<>();
					// Each fragment is numbered by its position after sorting, starting at 0.
					replSingleStatusReport.put("%statusReport%", String.valueOf(i));
					replSingleStatusReport.put("%authenticatorStatus%", sr.getStatus());
					replSingleStatusReport.put("%effectiveDate%", sr.getEffectiveDate());
					replSingleStatusReport.put("%authenticatorVersion%", sr.getAuthenticatorVersion());
					replSingleStatusReport.put("%certificate%", sr.getCertificate());
					replSingleStatusReport.put("%url%", sr.getUrl());
					replSingleStatusReport.put("%certificationDescriptor%", sr.getCertificationDescriptor());
					replSingleStatusReport.put("%certificateNumber%", sr.getCertificateNumber());
					replSingleStatusReport.put("%certificationPolicyVersion%", sr.getCertificationPolicyVersion());
					replSingleStatusReport.put("%certificationRequirementsVersion%", sr.getCertificationRequirementsVersion());
					StringUtils.fillPattern(singleStatusReport, replSingleStatusReport);
					statusReports.append(singleStatusReport);
				}

				// All rendered status report fragments, joined in order, replace the single
				// %statusReports% placeholder. An empty list replaces it with "".
				Map<String, String> statusReportsReplacement = Collections.singletonMap("%statusReports%", statusReports.toString());
				StringUtils.replaceVariables(template, statusReportsReplacement, false);

				// add Biometric Status Reports
				StringBuilder biometricStatusReports = new StringBuilder();
				List<CertificationInfo> listBioStatusReports = mds.getBiometricStatusReports();

				// A null biometric list is treated as empty, so the placeholder becomes "".
				if (listBioStatusReports != null) {
					for (int i = 0; i < listBioStatusReports.size(); i++) {
						CertificationInfo sr = listBioStatusReports.get(i);

						StringBuilder singleStatusReport = loadPattern("pattern/pattern_fido_metadata_biometricstatusreport.html");
						Map<String, String> replSingleStatusReport = new HashMap<>();
						replSingleStatusReport.put("%statusReport%", String.valueOf(i));
						replSingleStatusReport.put("%certLevel%", sr.getCertLevel());
						replSingleStatusReport.put("%effectiveDate%", sr.getEffectiveDate());
						replSingleStatusReport.put("%modality%", sr.getModality());
						replSingleStatusReport.put("%certificationDescriptor%", sr.getCertificationDescriptor());
						replSingleStatusReport.put("%certificateNumber%", sr.getCertificateNumber());
						replSingleStatusReport.put("%certificationPolicyVersion%", sr.getCertificationPolicyVersion());
						replSingleStatusReport.put("%certificationRequirementsVersion%", sr.getCertificationRequirementsVersion());
						StringUtils.fillPattern(singleStatusReport, replSingleStatusReport);
						biometricStatusReports.append(singleStatusReport);
					}
				}

				Map<String, String> bioStatusReportsReplacement = Collections.singletonMap("%biometricStatusReports%", biometricStatusReports.toString());
				StringUtils.replaceVariables(template, bioStatusReportsReplacement, false);

				// The main replacements are run a second time so that any of their placeholders
				// that came in with the inserted fragments are filled as well.
				StringUtils.replaceVariables(template, replacements, false);
				return template;
			}
		} else if (this.resultMap.containsKey("metadatalist")) {
			// The list map is rendered under the name "fido_metadata".
			return this.renderMap((Map<String, Object>) this.resultMap.get("metadatalist"), "fido_metadata", true);
		} else {
			// Neither key is present when executeGet did not store a result, and the caller then
			// gets null.
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#executePost(seltato.AppContext,
	 * java.sql.Connection)
	 */
	@Override
	protected void executePost(AppContext akkReqParam, Connection dbConn) throws ErrorCodeException {
		// POST is not offered by this handler.
		throw methodNotAllowedError();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see seltato.RestRequestHandler#executePut(seltato.AppContext,
	 * java.sql.Connection)
	 */
	@Override
	protected void executePut(AppContext akkReqParam, Connection dbConn) throws ErrorCodeException {
		// PUT is not offered by this handler.
		throw methodNotAllowedError();
	}

}
