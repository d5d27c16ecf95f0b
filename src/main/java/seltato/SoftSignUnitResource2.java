/*
 * Serves the REST resource for soft sign units, which are software-held private keys with their
 * certificates, whose key bytes are read as PKCS#12. GET requests are routed by the first path
 * segment to the unit list, a CSV report, exports, active-signer and linked-seal lookups, or
 * per-user unit lists. POST either creates units (from an uploaded key, a key generated for a
 * profile, a posted CSR or an uploaded CSV user list), updates one unit by ID, or only parses a
 * CSR. PUT deletes units by ID. Handlers gate their work on named permissions checked through
 * accessChecker, except the CSR-details and linked-seal lookups, and write their output into the
 * inherited resultMap, which getTemplateBuilder later renders.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.SoftSignUnitHist;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

public class SoftSignUnitResource2 extends SmartcardRequestHandler {

    /**
     * Fetches the shared SoftSignUnitService from the SecPkiSessionRegistry singleton on every
     * call instead of caching it; the report and list queries use this accessor, while
     * matchCertificate, getSoftSignUnitDetails and getAvailableSoftSignUnits reach the same
     * registry directly.
     */
    @NotNull
    private final SoftSignUnitService getSoftSignUnitService() throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getSoftSignUnitService();
    }
    
    @Override
    protected void executeGet(AppContext dbSession, Connection con) throws SQLException, StatusException, ErrorCodeException {
        prepare(dbSession, con);
        
		// Keywords in the first path segment are compared case-insensitively and tested before the
		// final branch, which parses the segment as a numeric unit ID. For example /report builds
		// the CSV report, /SecSignId/alice lists the units usable by alice, and /42 returns the
		// details of unit 42, or an export with a second segment such as /42/cert.
		if (hasSubPath()) {
			if (getParam(0).equalsIgnoreCase("ActiveSignUnits")) {
				resultMap = getActiveSoftSignUnits(dbSession, con);
			} else if ("report".equalsIgnoreCase(getParam(0))) {
	            resultMap = createSoftSignUnitReport(dbSession, con);
			} else if ("LinkedSeals".equalsIgnoreCase(getParam(0))) {
				// getLinkedSeals writes into resultMap itself rather than returning a map, so
				// nothing is assigned on this path.
				getLinkedSeals(dbSession, con);
			} else if (getParam(0).equalsIgnoreCase("SecSignId")) {
				// SecSignId alone lists the units of the session user; one more segment names the
				// user to look up; any deeper path is a parameter count error.
				int paramCount = getParamCount();
				if (paramCount == 1) {
					resultMap = getSecSignIdData(dbSession, con);
				} else if (paramCount == 2) {
					resultMap = getAvailableSoftSignUnits(getParam(1), dbSession, con);
				} else {
					throw wrongParameterCountError();
				}
			} else {
				resultMap = getSoftSignUnitDetails(getParamLong(0), dbSession, con);
			}
		} else if (null != getSubResource()) {
			resultMap = getSoftSignUnitDetails(null, dbSession, con);
		} else {
			// A bare GET returns the paged and optionally filtered list of units.
			resultMap = getSoftSignUnitList(dbSession, con);
		}
    }

    @Override
    protected void executePost(AppContext dbSession, Connection con) throws SQLException, StatusException, ErrorCodeException {
        prepare(dbSession, con);

        // A POST to /CsrDetails only parses the posted csr_pem and reports its contents; any other
        // segment is read as the ID of a unit to update, and a POST without a sub-path creates new
        // units.
        if (hasSubPath()) {
			if (getParam(0).equalsIgnoreCase("CsrDetails")) {
				resultMap = getCsrDetails(getParameter("csr_pem"), con);
			} else {
				updateSoftSignUnit(getParamLong(0), dbSession, con);
			}
        } else {
            resultMap = createSoftSignUnit(dbSession, con);
        }
    }

    @Override
    protected void executePut(AppContext dbSession, Connection con) throws ErrorCodeException {
        // PUT is used for deletion: the first path segment is read as an array of unit IDs that
        // are deleted in order. prepare is not called on this path, unlike GET and POST.
        if (hasSubPath()) {
			deleteSoftSignUnits(getParamLongArray(0), dbSession, con);
        } else {
            throw wrongParameterCountError();
        }
    }
    
    /*-------- private methods --------*/

    private final void updateSoftSignUnit(Long signUnitId, AppContext dbSession, Connection con) throws ErrorCodeException, StatusException, SQLException, ProcessException {
        // All four update actions share this permission; the activeprofile action needs a second
        // permission further down.
        if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit", dbSession, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a soft sign unit.", 403);
        }
        
        Long orgId = getEffectiveOrgId();
        try {
            SoftSignUnitManager softSignUnitMan = new SoftSignUnitManager(dbSession, getAuthContext());
			// The update parameter selects one action: pin re-encrypts the stored key under a new
			// password, status activates or revokes the unit, attributes rewrites the editable
			// fields, and activeprofile makes the unit the organisation's active signer for one
			// role. Any other value, including a missing one, ends in unknownParameterError.
			String updateAction = getParameter("update");
			if ("pin".equalsIgnoreCase(updateAction)) {
				String newPassword = getParameter("pin");
				// A missing new password is rejected with 400 before the unit is even loaded.
				if (null == newPassword) {
					throw new ErrorCodeException("Missing the new encryption password in the request to change a soft key's encryption password.", 400);
				}
	            SoftSignUnit existingSoftkey = softSignUnitMan.findById(signUnitId, con);
	            
	            // Decrypt the soft key using the existing password and re-encrypt it using the new password.
	            String currentPassword = existingSoftkey.getPassword();
	            // The stored password is either encrypted under the master password or plain, as
	            // flagged by isPasswordEncrypted. Exactly one of the two variables is set, so
	            // SoftkeyImport receives the password in the constructor slot that matches its
	            // form.
	            String plainCurrentPassword;
	            String encryptedCurrentPassword;
				if (existingSoftkey.isPasswordEncrypted()) {
					plainCurrentPassword = null;
					encryptedCurrentPassword = currentPassword;
				} else {
					plainCurrentPassword = currentPassword;
					encryptedCurrentPassword = null;
				}
				// The master-password state is read once and drives both the choice of stored form
				// and the flag passed to setPassword, so the stored flag always agrees with the
				// stored value.
				boolean encryptNewPasswordWithMasterPassword = PasswordUtil.isMasterPasswordEntered();
	            byte[][] keys = null;
	            String encryptedNewPassword = null;
	            try {
		            // The key is decrypted with the current password and re-encrypted with the new
		            // one. Any failure in this block, including a wrong current password or a
		            // failed master-password encryption, becomes a 400 carrying the cause's
		            // message. Only keys[0] is written back.
		            SoftkeyImport softkeyImport = new SoftkeyImport(existingSoftkey.getSoftkey(), null, encryptedCurrentPassword, plainCurrentPassword, null, true);
	            	keys = softkeyImport.importKeys(newPassword, true);
		            if (encryptNewPasswordWithMasterPassword) {
		            	Logger.trace("The new encryption password for the soft key will be encrypted with the entered master password.");
		            	encryptedNewPassword = PasswordUtil.encrypt(newPassword);
		            } else {
		            	Logger.warn("The new encryption password for the soft key will be stored in plain text in the database since no master password has been entered.");
		            	encryptedNewPassword = newPassword;
		            }
	            } catch (Exception ex) {
	            	throw new ErrorCodeException("Could not decrypt and re-encrypt a soft key using the given new password: " + ex.getMessage(), 400, ex);
	            }
	            
	            // keys is non-null here because importKeys either returned or the catch above
	            // threw.
	            existingSoftkey.setSoftkey(keys[0]);
	            existingSoftkey.setPassword(encryptedNewPassword, encryptNewPasswordWithMasterPassword);
	            // The ID is set again before updateUnit, which locates the row to overwrite by
	            // this ID.
	            existingSoftkey.setId(signUnitId);
	    		softSignUnitMan.updateUnit(existingSoftkey, con);
			} else if ("status".equalsIgnoreCase(updateAction)) {
                // Only the exact string "1" activates; any other value, including a missing status
                // parameter, means revocation.
                boolean activateSoftSignUnit = Objects.equals("1", getParameter("status"));

                // reason stays -1 for an activation and is not stored then. For a revocation a
                // blank revocReasonCode defaults to 0 and a non-integer is a 400; for example "1"
                // stores 1, "" stores 0 and "x" fails.
                int reason = -1;
                if (!activateSoftSignUnit) {
                    String reasonText = getParameter("revocReasonCode");
                    if (StringUtils.isBlank(reasonText)) {
                        Logger.info("The revocReasonCode missing in SoftSignUnit revocation request. Will assume \"unspecified\".");
                        reason = 0;
                    } else {
                        try {
                            reason = Integer.parseInt(reasonText);
                        } catch (Exception ex) {
                            throw new ErrorCodeException("revocReasonCode '" + reasonText + "' in SoftSignUnit revocation request is no integer: " + ex.getMessage(), 400, ex);
                        }
                    }
                }
                
                String statusChangeOrderDesc = getParameter("statusChangeOrderDesc");

                SoftSignUnit existingSoftkey = softSignUnitMan.findById(signUnitId, con);
                boolean isSoftkeyActive = BooleanUtils.isExactlyTrue(existingSoftkey.isActive());
                
                // An already active softkey is not activated again.
                if (!isSoftkeyActive || !activateSoftSignUnit) {
	            	// The guard skips only a request to activate an already active unit. A
	            	// revocation is always applied, even to an inactive unit, so repeated
	            	// revocations each add a history row and each call revokeAtWindowsCa again.
	            	existingSoftkey.setId(signUnitId);
                    // Set the signUnit status.
					existingSoftkey.setActive(Boolean.valueOf(activateSoftSignUnit));
					softSignUnitMan.updateUnit(existingSoftkey, con);
					// And insert a history event.
                    SoftSignUnitHistDao softSignUnitHistDao = new SoftSignUnitHistDao(AppContext.getInstance(), null);
                    try {
                        softSignUnitHistDao.insertHistory(signUnitId, orgId, getSessionUserId(), activateSoftSignUnit, (activateSoftSignUnit ? null : (long)reason), statusChangeOrderDesc, con);
                    } catch (Exception ex) {
                        throw new ErrorCodeException("Could not store the activation or revocation event in the softkey event history: " + ex.getMessage(), 500, ex);
                    }
                    // The external CA is contacted only after the local status change and its
                    // history entry succeeded.
                    if (!activateSoftSignUnit) {
                        revokeAtWindowsCa(signUnitId, reason, dbSession, con);
                    }
                }
			} else if ("attributes".equalsIgnoreCase(updateAction)) {
				// whereUnit selects the row by ID alone, while updateUnit carries the new values.
				// Attributes whose parameter was absent are listed as null attributes so that
				// replaceBo clears them rather than leaving them as they were.
				SoftSignUnit whereUnit = new SoftSignUnit();
				whereUnit.setId(signUnitId);
				Logger.info("Updating the SoftSignUnit with ID " + signUnitId + ".");
				List<String> nullAttributes = new LinkedList<>();
		    	SoftSignUnit updateUnit = createSoftSignUnitFromRequest(true, nullAttributes);
		    	if (!nullAttributes.isEmpty()) {
		    		updateUnit.setNullAttributes(nullAttributes.toArray(new String[0]));
                }
				// Exactly one changed row is required; any other count is reported as a 500 with
				// the count in the message.
				long count = softSignUnitMan.replaceBo(updateUnit, whereUnit, con);
				if (1L != count) {
					throw new ErrorCodeException("The database update of SoftSignUnit " + signUnitId + " has changed " + count + " database rows instead of 1.", 500);
				}
			} else if ("activeprofile".equalsIgnoreCase(updateAction)) {
	            // Choosing an active signer needs this extra permission on top of the general
	            // update permission.
	            if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit", dbSession, con)) {
	                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to set the active soft sign unit.", 403);
	            }
				String activeProfile = getParameter("activeprofile");
				Long trustListSigner = null;
				Long ocspSigner = null;
				Long crlSigner = null;
				Long root = null;
				Long timestampSigner = null;
				Long activeSoftSignUnitId = null;
				// Exactly one of the six IDs receives signUnitId and the others stay null; for
				// example activeprofile=OcspSigner passes only ocspSigner. Profile names are
				// compared case-insensitively and an unknown name is a 400.
				if ("TrustedListSigner".equalsIgnoreCase(activeProfile)) {
					trustListSigner = signUnitId;
				} else if ("Root".equalsIgnoreCase(activeProfile)) {
					root = signUnitId;
				} else if ("OcspSigner".equalsIgnoreCase(activeProfile)) {
					ocspSigner = signUnitId;
				} else if ("CrlSigner".equalsIgnoreCase(activeProfile)) {
					crlSigner = signUnitId;
				} else if ("TimestampSigner".equalsIgnoreCase(activeProfile)) {
					timestampSigner = signUnitId;
				} else if ("CertExportZipSigner".equalsIgnoreCase(activeProfile)) {
					activeSoftSignUnitId = signUnitId;
				} else {
					throw new ErrorCodeException("The active profile of a soft sign unit shall be updated but the posted activeprofile '" + activeProfile + "' is not valid.", 400);
				}
				// The assignment is scoped to the effective org ID read at the top of the method.
				new ActiveSoftSignDao(dbSession, getAuthContext()).updateActiveProfiles(trustListSigner, root, ocspSigner, crlSigner, timestampSigner, activeSoftSignUnitId, orgId, con);
			} else {
                throw unknownParameterError();
            }
		} catch (DatabaseException ex) {
            throw new ErrorCodeException("Soft sign unit shall be updated but a db error occured: " + ex.getMessage(), 500, ex);
		}

		return;
    }

    /**
     * Creates soft sign units and returns the downloadable results in a map. A CSV user list
     * (csv_file) creates one generated key per row; otherwise an uploaded PKCS#12 (cert) is
     * stored, or a certificate is generated from a profile either with a fresh key or for a posted
     * CSR. Soft rejections become reject reasons in the result and, on request, are queued for
     * authorization. After the main try block a SecSignID may be created for the owner and the
     * initial password mailed.
     */
    private final Map<String, Object> createSoftSignUnit(AppContext dbSession, Connection con) throws ErrorCodeException {
		byte[] csr = null;
        // A posted csr_pem must decode to at least one PEM block, and only the first block's data
        // is used as the CSR. Without csr_pem, csr stays null, which later selects key generation
        // instead of CSR signing.
        try {
            String csr_pem = getParameter("csr_pem");
            HttpResponse[] csrPEM = (null == csr_pem) ? null : CertificateHashUtil.decodePem(csr_pem.getBytes(StandardCharsets.UTF_8));
			if (null != csr_pem && null == csrPEM) {
				throw new ErrorCodeException("Could not decode the PEM encoded submitted certification request.", 400);
			}
			csr = (null == csrPEM) ? null : csrPEM[0].getData();
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not decode the PEM encoded submitted certification request " + ex.getMessage(), 400, ex);
		}
		// Boolean.parseBoolean returns true only for a case-insensitive "true", so a missing flag
		// counts as false.
		boolean authorizeCsr = Boolean.parseBoolean(getParameter("submit_req_for_authorization"));
		boolean override_remarks = Boolean.parseBoolean(getParameter("override_remarks"));
		String submitterEmail = getParameter("submitter_email_addr");
		String procedureName = getParameter("procedure_name");
		// valid_not_before is optional and a parse failure is a 400; the CSV branch resets it to
		// null and does not use it.
		Date validNotBefore = null;
		try {
			validNotBefore = RestRequestHandler.parseDate(getParameter("valid_not_before"));
		} catch (ParseException ex) {
            throw new ErrorCodeException("Could not decode the submitted valid-not-before date: " + ex.getMessage(), 400, ex);
		}
		// These are declared outside the try because the SoftRejectException handler and the steps
		// after the try read them: certProfileId and profile for the authorization queue,
		// notifyOwnerAboutPw, subjectEmailAddr and unit for SecSignID creation, and notice for the
		// password mail.
		Long certProfileId = null;
		Map<String, Object> result = new HashMap<>();
		CertProfile profile = null;
		boolean notifyOwnerAboutPw = false;
		String subjectEmailAddr = null;
		SoftSignUnit unit = null;
		InitialPasswordNotice notice = null;

        try {
			AccountService mailOtpService = getAccountService();
			CertCreationResult initialGeneration = null;
			List<String> extAccountNames = new ArrayList<>();
			String extCustomerId = null;
			// Both addresses are checked before any other work; a comma raises SoftRejectException
			// unless override_remarks is set, which lands in the rejection handler below with the
			// CSR attached.
			validateEmailAddress(submitterEmail, csr, override_remarks);
			subjectEmailAddr = getParameter("subject_email_addr");
			validateEmailAddress(subjectEmailAddr, csr, override_remarks);
			HttpRequest3 ctx = getRequestContext();
			HttpResponse certToBeUploaded = ctx.getUploadedDocument("cert");
			HttpResponse csvToBeUploaded = ctx.getUploadedDocument("csv_file");
			// The CSV branch takes precedence: when csv_file is uploaded, the cert upload and
			// cert_profile are not used.
			if (null != csvToBeUploaded) {
				if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList", dbSession, con)) {
					throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a certificate and a soft sign unit for the uploaded csv user data.", 403);
				}
				// The CSV bytes are decoded as ISO-8859-1; each record maps a field name to its
				// array of values.
				CsvData csvData = CsvFileParser.parse(new ByteArrayInputStream(csvToBeUploaded.getData()), StandardCharsets.ISO_8859_1);

				List<String> fieldNames = Arrays.asList(csvData.getFieldNames());
				Logger.info("Processing a user list in csv format to create a private key and a certificate for each user. The csv field names are: " + fieldNames);

				CertProfileQuery certProfileQuery = new CertProfileQuery(dbSession, null);

				List<Map<String, String[]>> records = csvData.getRecords();
				int userDataLineNo = 0;
				unit = null;
				notice = null;
				// Rows are processed one at a time and each row creates its certificate, record
				// and mail before the next starts, so a row that throws ends the request after
				// earlier rows were created. userDataLineNo counts records, not text lines.
				for (Map<String, String[]> record : records) {
					userDataLineNo ++;
					// Rows without a usable integer user_counter are skipped, not rejected: "7"
					// proceeds as user 7, while "" or "seven" is logged and skipped.
					String userCounterStr = getSingleCsvValue(record.get("user_counter"), "user_counter");
					if (StringUtils.isBlank(userCounterStr)) {
						Logger.info("Skipping line " + userDataLineNo + " of csv file since it does not contain a user_counter value.");
						continue;
					}
					int userCounter;
					try {
						userCounter = Integer.parseInt(userCounterStr);
					} catch (NumberFormatException nfx) {
						Logger.info("Skipping line " + userDataLineNo + " of csv file since it does not contain an integer user_counter value: " + nfx.getMessage());
						continue;
					}
					
					Logger.info("Importing the user with number " + userCounter + " from the csv file.");
					
					// Every imported row must carry subject_email_addr; a missing one aborts the
					// request with 400.
					subjectEmailAddr = getSingleCsvValue(record.get("subject_email_addr"), "subject_email_addr");
					if (null == subjectEmailAddr) {
						throw new ErrorCodeException("If the user's key shell be generated in an HSM then the user's e-mail address must be specified in the uploaed csv file in order to send him the initial password.", 400);
					}
					csr = null;
					String sernum = null;
					String givenName = getSingleCsvValue(record.get("subject_given_name"), "subject_given_name");
					String surname = getSingleCsvValue(record.get("subject_surname"), "subject_surname");
					String cn = givenName + " " + surname;
					String title = null;
					String organization = getSingleCsvValue(record.get("subject_org"), "subject_org");
					String orgUnit = null;
					String country = null;
					String stateOrProvince = null;
					String locality = null;
					String zipCode = null;
					String streetAddress = null;
					String uPN = null;
					String restriction = null;
					String mainAccountName = getSingleCsvValue(record.get("amtlicher_gemeinde_schluessel"), "amtlicher_gemeinde_schluessel");
					String userName = getSingleCsvValue(record.get("subject_username_ok_fis"), "subject_username_ok_fis");
					// The external account name joins the two CSV fields with a slash, for example
					// "12345" and "abc" give "12345/abc"; both fields must be non-blank or the
					// whole request fails with 400.
					String account = mainAccountName + "/" + userName;
					extAccountNames.add(account);
					if (StringUtils.isBlank(mainAccountName)) {
						throw new ErrorCodeException("The amtlicher_gemeinde_schluessel field in the uploaed csv file could is missing. This field is mandatory to build the external user name.", 400);
					}
					if (StringUtils.isBlank(userName)) {
						throw new ErrorCodeException("The subject_username_ok_fis field in the uploaed csv file could is missing. This field is mandatory to build the external user name.", 400);
					}
					String ext_customer_id = getSingleCsvValue(record.get("subject_ext_customer_id"), "subject_ext_customer_id");
					String dnsName = null;
					byte[][] certExtensions = null;
					byte[] rootSoftkey = null;
					String rootSoftkeyPassword = null;
					String crlDist = null;
					String ocspUrl = null;
					Logger.info("Creating a certificate and private key for '" + cn + "' of '" + organization + "', e-mail = '" + subjectEmailAddr + "', external account = '" + account + "'.");
					// The subject_org field of the uploaded csv file contains the name of the certificate profile to be used.
					if (StringUtils.isBlank(organization)) {
						throw new ErrorCodeException("The subject_org field in the uploaed csv file could is missing. This field is mandatory since it will be regarded as the certificate profile name.", 400);
					}
					// subject_org is used as the certificate profile name, and the lookup by name
					// must return exactly one profile; zero or several matches abort with a
					// CertProfileException carrying code 14.
					CertProfile key = new CertProfile();
					key.setName(organization);
					List<CertProfile> found;
					try {
						found = certProfileQuery.findByExample(key, con);
					} catch (Exception ex) {
						throw new CertProfileException("CertProfile with name " + organization + " specified in the subject_org field in the uploaed csv file could not be found. Hence, no certificate can be created with it.", 14, ex);
					}
					int count = found.size();
					if (1 != count) {
						throw new CertProfileException("CertProfile with name " + organization + " specified in the subject_org field in the uploaed csv file found " + count + " times instead of once. Hence, no certificate can be created with it.", 14);
					}
					profile = found.get(0);
					// CSV import requires profiles with random password generation; for any other
					// profile the row reaches the CertProfileException after this block.
					if (profile.isRandomPasswordGeneration()) {
						// Generate the initial password of the softkey.
						String initPassword = mailOtpService.generatePin(null, 3, getOrgId(), con);
						// Two separate PINs are generated per row: initPassword goes to
						// createCertificate and as fourth argument to createSoftSignUnitRecord,
						// initPasswordCopy as the third. The CSR is null here, so
						// createCertificate generates the key.
						String initPasswordCopy = mailOtpService.generatePin(null, 3, getOrgId(), con);
						validNotBefore = null;
						initialGeneration = mailOtpService.createCertificate(profile.getId().longValue(), sernum, csr, false, cn, givenName, surname, title, organization, orgUnit, subjectEmailAddr, country, stateOrProvince, locality, zipCode, streetAddress, uPN, dnsName == null ? null : new String[] { dnsName }, certExtensions, validNotBefore,
								(StringUtils.isBlank(ocspUrl)) ? null : ocspUrl, (StringUtils.isBlank(crlDist)) ? null : crlDist, restriction, initPassword, rootSoftkey, rootSoftkeyPassword, false, getOrgId(), con);
						byte[] pkcs12 = initialGeneration.getPkcs12();
						byte[] certDER = initialGeneration.getCertificate();
						Long orgId = getOrgId();
						KeyValuePair<SoftSignUnit, InitialPasswordNotice> csvSoftKnotice = mailOtpService.createSoftSignUnitRecord(profile.getId(), pkcs12, initPasswordCopy, initPassword, null, certDER, orgId, null, true, null, 2, extAccountNames, ext_customer_id, subjectEmailAddr, submitterEmail, null, null, procedureName, con);
						// When record creation yields a notice, the initial password is mailed
						// immediately for this row, independent of the single-unit mail at the end
						// of the method.
						InitialPasswordNotice userNotice = csvSoftKnotice.getValue();
						if (null != userNotice) {
							Logger.debug("Sending the initial password of the softkey to the e-mail address '" + userNotice.getEmailAddress() + "'.");
							SoftSignUnitManager csvSseBL = new SoftSignUnitManager(dbSession, getAuthContext());
							csvSseBL.sendInitialPasswordMail(userNotice.getEmailAddress(), userNotice.getInitialPassword(), userNotice.getOwnerName(), userNotice.getOwnerFirstName(), userNotice.getCertProfileName(), userNotice.getProcedureName(), userNotice.getOrgId(), con);
						}
						// continue moves to the next row; only profiles without random password
						// generation fall through to the throw below.
						continue;
					}
					throw new CertProfileException("CertProfile with name " + organization + " specified in the subject_org field in the uploaded csv file needs to be changed: The generation of a random password needs to be switched on.", 14);
				}
			} else {
				// Single-unit path. cert_profile is optional here and parsed with Long.decode, so
				// "42", "0x2A" and "052" all select profile 42; a failed lookup is a
				// CertProfileException with code 14.
				CertProfileQuery certProfileQuery = new CertProfileQuery(dbSession, null);
				String certProfileIdStr = getParameter("cert_profile");
				if (!StringUtils.isBlank(certProfileIdStr)) {
					try {
						certProfileId = Long.decode(certProfileIdStr);
					} catch (Exception ex) {
						throw new ErrorCodeException("cert_profile '" + certProfileIdStr + "' in create-soft-sign-unit request is no integer: " + ex.getMessage(), 400, ex);
					}
					try {
						profile = certProfileQuery.findById(certProfileId, con);
					} catch (Exception ex) {
						throw new CertProfileException("CertProfile with ID " + certProfileId + " specified in the create-soft-key request could not be found. Hence, no certificate can be created with it.", 14, ex);
					}
				}
				String cn = null;
				String ownerFirstName = null;
				Long ownerUserId = null;
				byte[] pkcs12Softkey;
				String soft_pwd;
				String pkcs12Password;
				int certType;
				// An uploaded key needs the upload permission and a non-empty pin, which later
				// opens the PKCS#12 to read its certificate. Any posted CSR is discarded and
				// certType is 1.
				if (null != certToBeUploaded) {
					pkcs12Softkey = certToBeUploaded.getData();
					if (accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", dbSession, con)) {
						soft_pwd = getParameter("pin");
						if (soft_pwd == null || soft_pwd.isEmpty()) {
							throw new ErrorCodeException("No password/PIN for the uploaded softkey specified.", 400);
						}
					} else {
						throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to upload a soft key.", 403);
					}
					pkcs12Password = null;
					csr = null;
					certType = 1;
				} else {
					pkcs12Softkey = null;
					// Otherwise a certificate is generated from the profile: a
					// SmartcardRenewalSession passes without the permission check, and a profile
					// is mandatory.
					if (accessChecker instanceof SmartcardRenewalSession || accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", dbSession, con)) {
						if (null == profile) {
							throw new ErrorCodeException("cert_profile missing in create-soft-sign-unit request.", 400);
						}
						String smartcard_param = getParameter("cert_is_for_smartcard");
						Logger.debug("Request parameter cert_is_for_smartcard=" + smartcard_param);
						boolean forSmartcard = Boolean.parseBoolean(smartcard_param);
						// cert_is_for_smartcard decides which of the two profile switches must
						// allow the request; either refusal is reported with 403.
						if (forSmartcard && !profile.isSmartcardAllowed()) {
							throw new CertProfileException("CertProfile with ID " + certProfileId + " does not allow to create certificates for private keys on a smartcard.", 403);
						} else if (!forSmartcard && !profile.isSoftkeyAllowed()) {
							throw new CertProfileException("CertProfile with ID " + certProfileId + " does not allow to create certificates for softkeys.", 403);
						} else {
							String username = getParameter("softkeyownerusername");
							ArrayList<String> allSubjectAltNameList = new ArrayList<>();
							String commonName;
							String givenName;
							String surname;
							String title;
							String organization;
							String orgUnit;
							String country;
							String stateOrProvince;
							String locality;
							String zipCode;
							String streetAddress;
							String uPN;
                            // Without softkeyownerusername the subject comes from the subject_*
                            // parameters; with it, from the owner's LDAP profile via
                            // loadSoftKeyOwner, which may also create the owner's account and sets
                            // ownerUserId.
                            if (null == username) {
								commonName = getParameter("subject_cn");
								givenName = getParameter("subject_given_name");
								surname = getParameter("subject_surname");
								title = getParameter("subject_title");
                                organization = getParameter("subject_org");
								orgUnit = getParameter("subject_org_unit");
								country = getParameter("subject_country");
								stateOrProvince = getParameter("subject_state_province");
								locality = getParameter("subject_locality");
								zipCode = getParameter("subject_postal_code");
								streetAddress = getParameter("subject_street_addr");
								uPN = getParameter("subject_upn");
								int subAltIdx = 0;
								// DNS names are read as subject_dns_name0, subject_dns_name1 and
								// so on up to the first missing index, so a gap ends the list:
								// names at 0 and 2 without 1 yield only the first.
								while (true) {
									String altName = getParameter("subject_dns_name" + subAltIdx);
									subAltIdx ++;
									if (null == altName) {
										break;
									}
									allSubjectAltNameList.add(altName);
                                }
                            } else {
								KeyValuePair<IdProfile, Long> softKeyOwner = loadSoftKeyOwner(username, dbSession, con);
								IdProfile idProfile = softKeyOwner.getKey();
								ownerUserId = softKeyOwner.getValue();
								title = idProfile.getTitle();
								givenName = idProfile.getFirstName();
								surname = idProfile.getLastName();
								subjectEmailAddr = idProfile.getEmailAddress();
								organization = idProfile.getCompanyName();
								orgUnit = idProfile.getDepartment();
								streetAddress = idProfile.getAddress1();
								zipCode = idProfile.getZipCode();
								locality = idProfile.getCity();
								stateOrProvince = idProfile.getState();
								country = idProfile.getCountry();
								uPN = idProfile.getUserPrincipalName();
								// The CN falls back to the user name only when both given name and
								// surname are blank; otherwise the two are joined with a space.
								if (StringUtils.isBlank(givenName) && StringUtils.isBlank(surname)) {
									commonName = username;
								} else {
									commonName = givenName + " " + surname;
								}
                            }
                            // A profile without a soft key type makes soft keys in key store files (type 1).
                            certType = null == profile.getSoftkeyType() ? 1 : profile.getSoftkeyType().intValue();
							// buildCertNames supplies cn and ownerFirstName for the stored record
							// and pkcs12Password, which createSoftSignUnitRecord receives as its
							// third argument; they are derived from certType, the session user and
							// the subject e-mail, not from the subject fields above.
							CertNames certNames = certProfileQuery.buildCertNames(certType, getSessionUserId(), subjectEmailAddr, mailOtpService, con);
							cn = certNames.getName();
							ownerFirstName = certNames.getFirstName();
							pkcs12Password = certNames.getPassword();
							// A profile with random password generation ignores any posted pin and
							// generates a new one.
							if (profile.isRandomPasswordGeneration()) {
                                // If a random password generation is active then generate a new password.
								soft_pwd = mailOtpService.generatePin(null, 3, getOrgId(), con);
							} else {
								// Get the password posted in the request.
								soft_pwd = getParameter("pin");
							}
							// The profile's CSR mode is matched against the input: mode 1 refuses
							// a CSR and mode 3 requires one. A CSR excludes a key password and no
							// CSR requires one; because random password generation always sets
							// soft_pwd, a CSR combined with such a profile is refused here.
							if (null != csr) {
								if (profile.getCsrMode().intValue() == 1) {
									throw new ErrorCodeException("This certificate profile does not allow to upload a CSR.", 400);
								}
								if (soft_pwd != null && !soft_pwd.isEmpty()) {
									throw new ErrorCodeException("A password/PIN for the softkey cannot be specified if a CSR has been uploaded, since you already have the private key then.", 400);
								}
							} else {
								if (profile.getCsrMode().intValue() == 3) {
									throw new ErrorCodeException("This certificate profile requires to upload a CSR.", 400);
								}
								if (soft_pwd == null || soft_pwd.isEmpty()) {
									throw new ErrorCodeException("No password/PIN for softkey specified.", 400);
								}
							}
							// This repeats the permission test above; bypassing profile limits
							// through grant_auth_for_low_cert_profile_limits additionally needs
							// the low-limits permission.
							if (accessChecker instanceof SmartcardRenewalSession || accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", dbSession, con)) {
								String certProfile_dont_validate_soft_key_password_rules = getParameter("grant_auth_for_low_cert_profile_limits");
								boolean bypass_cert_profile_limits = Boolean.parseBoolean(certProfile_dont_validate_soft_key_password_rules);
								if (bypass_cert_profile_limits) {
									if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", dbSession, con)) {
										throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a certificate for a request that does not fulfill the standard requirements of the certificate profile.", 403);
									}
								}
								String sernum = getParameter("sernum");
								String restriction = getParameter("restriction");
								extCustomerId = getParameter("subject_ext_customer_id");
								byte[][] xtraCertExts = null;
								int extAccountIdx = 0;
								// External account names are read as ext_account_name0,
								// ext_account_name1 and so on up to the first missing index.
								while (true) {
									String account = getParameter("ext_account_name" + extAccountIdx);
									extAccountIdx++;

									if (null == account) {
										break;
									}
									extAccountNames.add(account);
                                }
								// An optional root_softkeypkcs12 upload with root_pwd is handed to
								// createCertificate; blank CRL and OCSP URLs are passed as null.
								HttpResponse rootp12doc = ctx.getUploadedDocument("root_softkeypkcs12");
								byte[] root_p12 = (rootp12doc == null) ? null : rootp12doc.getData();
								String root_pwd = getParameter("root_pwd");
								String crlDist = getParameter("crl_dist_point");
								String ocsp_url = getParameter("ocsp_url");
								
                                // certProfileId is non-null here because a profile was required
                                // above and only a parsed cert_profile sets it. createCertificate
                                // may throw SoftRejectException, which the handler below turns
                                // into reject reasons.
                                initialGeneration = mailOtpService.createCertificate(certProfileId.longValue(), sernum, csr, false, commonName, givenName, surname, title, organization, orgUnit, subjectEmailAddr, country, stateOrProvince, locality, zipCode, streetAddress, uPN, allSubjectAltNameList.toArray(new String[0]), xtraCertExts, validNotBefore,
                                    (StringUtils.isBlank(ocsp_url)) ? null : ocsp_url,
                                    (StringUtils.isBlank(crlDist)) ? null : crlDist,
                                        restriction, soft_pwd, root_p12, root_pwd, bypass_cert_profile_limits, getOrgId(), con);
							} else {
								throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a certificate and a soft sign unit.", 403);
                            } 
                        }
                    } else {
						throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a soft sign unit.", 403);
                    }
                } 
				// With a CSR the generation result holds only the certificate, so certDER is set
				// and parsed. Without a CSR the certificate is read from the PKCS#12: the uploaded
				// one with the posted pin, or the generated one with the password
				// createCertificate reports.
				byte[] certDER = null;
				X509CertImpl cert;
				if (null != csr) {
					certDER = initialGeneration.getCertificate();
					try {
						cert = new X509CertImpl(certDER);
					} catch (Exception ex) {
						throw new StatusException("Cannot parse the just created certificate: " + ex.getMessage(), ex);
					}
				} else {
					boolean softkeyWasUploaded = null != pkcs12Softkey;
					String readerPassword;
					if (softkeyWasUploaded) {
						readerPassword = soft_pwd;
					} else {
						Objects.requireNonNull(initialGeneration, "The generated key has disappeared. Cannot download it.");
						pkcs12Softkey = initialGeneration.getPkcs12();
						readerPassword = initialGeneration.getPassword();
					}
					Pkcs12Store pkcs12Reader = new Pkcs12Store(new ByteArrayInputStream(pkcs12Softkey), readerPassword);
					X509CertImpl[] sigCerts = pkcs12Reader.getSigCerts();
					if (sigCerts == null || sigCerts.length < 1) {
						throw new StatusException("Could not find any X.509 certificate in the generated or uploaded PKCS#12 file.");
					}
					cert = sigCerts[0];
					// The generated PKCS#12 is returned inline as p12file only when the profile
					// does not send a download link and certType is not 2; an uploaded key is
					// never echoed back.
					if (!softkeyWasUploaded && profile != null && !profile.isSendDownloadLink()) {
						if (certType != 2) {
							result.put("p12filename", cert.getSubjectName() + ".p12");
							result.put("p12file", pkcs12Softkey);
                        }
                    }
                }
				Long orgId = getOrgId();
				Long profileUserType = profile != null ? profile.getUserIdType() : null;
				boolean generateUserId;
				// A profile user ID type of 1 or 2 asks for a UserID for the new certificate, and
				// only 2 also triggers SecSignID creation after the try; no profile or no type
				// means neither.
				if (null != profileUserType) {
					int userType = profileUserType.intValue();
					generateUserId = (userType == 1 || userType == 2);
					// A private key must be available. 
					if (generateUserId) {
						Logger.info("Will create a UserID for the new certificate.");
						// For uploaded or generated keys pkcs12Softkey is already set, so this
						// throws only in the CSR path, where no private key exists.
						if (null == pkcs12Softkey && null == initialGeneration.getPkcs12()) {
							throw new ErrorCodeException("The certificate profile determines that a UserID shall be created for the new certificate but we do not have the private key of the certificate. So there is no point in creating a UserID for it.", 400);
						}
					}
					notifyOwnerAboutPw = (userType == 2);
					if (notifyOwnerAboutPw) {
						Logger.info("Will create a SecSign ID for the new certificate.");
					}
				} else {
					generateUserId = false;
				}
				// An owner found through LDAP is kept; otherwise the session user owns the unit,
				// unless a UserID is to be generated, in which case the owner is passed as null.
				if (null == ownerUserId) {
					ownerUserId = generateUserId ? null : getSessionUserId();
				}
				String insertParam = getParameter("insert_softsignunit_into_database");
				Logger.debug("Request parameter insert_softsignunit_into_database=" + insertParam);
				// Inserting is the default; only an explicit insert_softsignunit_into_database
				// other than "true" skips the record. unit and notice then stay null, so no
				// password mail is sent and a required SecSignID creation fails with 400 after the
				// try.
				boolean insertSoftkey = (insertParam == null) ? true : Boolean.parseBoolean(insertParam);
				if (insertSoftkey) {
					Boolean isUsed = null;
					// Validation types 2 and 3 store the unit with isUsed FALSE; otherwise null is
					// passed and createSoftSignUnitRecord decides.
					if (profile != null && null != profile.getValidationType()) {
						int validationType = profile.getValidationType().intValue();
						if (validationType == 2 || validationType == 3) {
							isUsed = Boolean.FALSE;
							Logger.info("Validation of new certificate switched off since SecPKI cannot trust already a self-signed certificate that was just generated. The same applies to certificates of the built-in CA.");
                        }
                    }
					KeyValuePair<SoftSignUnit, InitialPasswordNotice> softKnotice = mailOtpService.createSoftSignUnitRecord(certProfileId, pkcs12Softkey, pkcs12Password, soft_pwd, null, certDER, orgId, ownerUserId, generateUserId, isUsed, certType, extAccountNames, extCustomerId, subjectEmailAddr, submitterEmail, cn, ownerFirstName, procedureName, con);
					unit = softKnotice.getKey();
					notice = softKnotice.getValue();
					// The ID of the new unit, by which sign requests name it.
					if (null != unit && null != unit.getId()) {
						result.put("softsignunitid", unit.getId());
					}
				} else {
					unit = null;
					notice = null;
                }
                // certDER is set only in the CSR path, so only a signed CSR gets a p7b chain file,
                // built as Base64 text by buildCertChainP7b.
                if (null != certDER) {
					try {
						result.put("p7bfilename", cert.getSubjectName() + ".p7b");
						byte[] p7bToDownload = buildCertChainP7b(cert, con);
						result.put("p7bfile", p7bToDownload);
					} catch (Exception ex) {
						throw new StatusException("Cannot prepare a certificate chain file (p7b) containing the certificate just generated: " + ex, ex);
					}
				}
				// The download link needs the stored unit ID; with insertion disabled the problem
				// is only logged and the request still succeeds.
				if (null != profile && profile.isSendDownloadLink()) {
					// Send a link to the subject of the certificate to download it.
					if (null != unit && null != unit.getId()) {
						Logger.info("Sending a download link to the subject of the generated certificate.");
						SoftSignUnitManager sseBL = new SoftSignUnitManager(dbSession, null);
						sseBL.sendDownloadLink(unit.getId(), dbSession, orgId, con);
					} else {
						Logger.error("Cannot send a download link to the subject of the generated certificate because the softkey was not inserted into the database.");
					}
				}
			}
		} catch (SoftRejectException ex) {
			Logger.error(ex);
			// Soft rejections are not errors: each reason becomes rejectreason0, rejectreason1 and
			// so on in the result, submittermayoverride tells the client whether it may resubmit,
			// and all follow-up state is cleared so nothing is created or mailed after the try.
			List<String> reasons = ex.getRejectReasons();
			StringBuilder rejectReasonsText = new StringBuilder();
			if (null != reasons) {
				for (int i = 0; i < reasons.size(); i++) {
					String reason = reasons.get(i);
					result.put("rejectreason" + i, reason);
					Logger.warn("Reason for CSR rejection: " + reason);
					rejectReasonsText.append(reason);
				}
			}
			result.put("submittermayoverride", ex.isOverridable());
			notifyOwnerAboutPw = false;
			subjectEmailAddr = null;
			unit = null;
			notice = null;
			// With submit_req_for_authorization=true the request is queued instead; this needs a
			// profile ID (500 if missing), the submitter's e-mail and reason_for_violation (400 if
			// missing).
			if (authorizeCsr) {
				Logger.warn("The submitted CSR needs explicit authorization. It will be stored in the database and wait there for authorization.");
				if (null == certProfileId) {
					throw new ErrorCodeException("The submitted CSR could not be stored in the database in the authorization queue since the certificate profile ID is null.", 500, ex);
				}
				if (null == submitterEmail) {
					throw new ErrorCodeException("The submitted CSR could not be stored in the database in the authorization queue since the submitter's e-mail address is null.", 400, ex);
				}
				String rejectReason = getParameter("reason_for_violation");
				if (null == rejectReason) {
					throw new ErrorCodeException("The submitted CSR could not be stored in the database in the authorization queue since no reason has been specified why a request shall be submitted which does not comply with the rules.", 400, ex);
				}
				boolean overridden_a_failed_check;
				// Without a posted CSR the request carried by the exception is stored and marked
				// overridden; a posted CSR is stored as is with overridden false.
				if (null == csr) {
					overridden_a_failed_check = true;
					csr = ex.getData();
					Objects.requireNonNull(csr, "CSR missing in CertSignReqSoftRejectException.");
				} else {
					overridden_a_failed_check = false;
				}
				CertSignReqDao certSignReqDao = new CertSignReqDao(dbSession, null);
				CertSignReq req = new CertSignReq();
				req.setCertProfileId(certProfileId);
				req.setSubmitterUserId(getSessionUserId());
				req.setSubmitterEmail(submitterEmail);
				req.setCsr(csr);
				req.setOverridden(Boolean.valueOf(overridden_a_failed_check));
				req.setReason(rejectReason.getBytes(StandardCharsets.UTF_8));
				req.setValidNotBefore(validNotBefore);
				req.setProcedureName(procedureName);
				try {
					certSignReqDao.insert(req, con);
				} catch (Exception reqx) {
					throw new ErrorCodeException("The submitted CSR could not be stored in the database in the authorization queue: " + reqx.getMessage(), 500, reqx);
				}
				result.put("csr_inserted_into_auth_queue", Boolean.TRUE);
                // Registration authorities are notified with the decoded request text, the
                // concatenated reject reasons and the submitter's explanation; a failure here is a
                // 500 even though the queue entry was already inserted.
                SoftSignUnitManager sseBL = new SoftSignUnitManager(dbSession, null);
                try {
                    CertificationRequest certReq = new CertificationRequest(csr);
					sseBL.notifyRegistrationAuthorities(certProfileId, getSecSignIdForUser(getSessionUserId(), dbSession, con), submitterEmail, profile.getName(), certReq.toString(), rejectReasonsText.toString(), rejectReason, getOrgId(), con);
				} catch (Exception ex2) {
					throw new ErrorCodeException(ex2.getMessage(), 500, ex2);
				}
			} else {
				// Without the authorization flag the method returns normally with only the reject
				// reasons and the override flag in the result.
				Logger.warn("The submitted CSR was rejected, but could still be re-submitted for explicit authorization.");
			}
		} catch (Exception ex) {
			// Every other exception from the try block, including ErrorCodeExceptions raised
			// inside it, is rewrapped with status 400 and a prefixed message.
			throw new ErrorCodeException("Softsignunit could not be created: " + ex.getMessage(), 400, ex);
		}
		// Runs only for user ID type 2 without a soft rejection. The subject e-mail becomes the
		// SecSignID user name and is lower-cased first, so mixed-case input yields one
		// all-lower-case name.
		if (notifyOwnerAboutPw) {
			// Create a SecSign ID using the e-mail address of the owner as user name.
			String ownerUserName = subjectEmailAddr;
			if (StringUtils.isBlank(ownerUserName)) {
				throw new ErrorCodeException("Cannot create a SecSignID for the just created certificate user because it does not have an e-mail adress.", 400);
			}
			if (null == unit) {
				throw new ErrorCodeException("Cannot create a SecSignID for the just created certificate user because the soft key is null.", 400);
			}
			Logger.info("Create the SecSign ID '" + ownerUserName + "' for the new certificate user " + unit.getCommonName());
			try {
				ownerUserName = ownerUserName.toLowerCase();
				boolean forceCreation = false;
				Long mobileAppPrivateKeyRecipientUserId = getSessionUserId();
				boolean isForcePairingForOwner = false;
				Long orgId = getEffectiveOrgId();
				IdProfile idprof = null;
				byte[] secondPwHash = null;
				String iSCVInfoURL = null;
				// The login method reference records the new unit's ID as the reason for creation,
				// and the session user is passed as the mobile app key recipient.
				LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.DASHBOARD, "Created for the new SoftSignUnit: " + unit.getId());
				getAccountService().createSecSignId(ownerUserName, unit.getCommonName(), orgId, idprof, forceCreation, secondPwHash, isForcePairingForOwner, iSCVInfoURL, mobileAppPrivateKeyRecipientUserId, loginMethodRef, con);
				String orgName = dbSession.getOrgName(orgId, con);
				Logger.info("Created the SecSign ID with username '" + ownerUserName + "' in org '" + orgName + "' for a new certificate.");
			} catch (Exception ex) {
				throw new ErrorCodeException("A SecSign ID '" + ownerUserName + " for the new softsignunit could not be created: " + ex.getMessage(), 400, ex);
			}
		}
		// The password mail is sent last, after any SecSignID exists; a mail failure fails the
		// request although the unit is already stored.
		if (notice != null) {
			Logger.debug("Sending the initial password of the softkey to the e-mail address '" + notice.getEmailAddress() + "'.");
			try {
				SoftSignUnitManager sseBL = new SoftSignUnitManager(dbSession, getAuthContext());
				sseBL.sendInitialPasswordMail(notice.getEmailAddress(), notice.getInitialPassword(), notice.getOwnerName(), notice.getOwnerFirstName(), notice.getCertProfileName(), notice.getProcedureName(), notice.getOrgId(), con);
			} catch (Exception ex) {
				throw new ErrorCodeException("Could not send the initial password of the softkey to the e-mail address '" + notice.getEmailAddress() + "'.", ex);
			}
		}
		return result;
    }

	private final void validateEmailAddress(String eMailAddr, byte[] csr, boolean override_remarks) throws SoftRejectException, ErrorCodeException {
		if (null == eMailAddr) return;
		int lastAtIdx = eMailAddr.indexOf('@');
		if (lastAtIdx < 0) {
			throw new ErrorCodeException("The specified e-mail address '" + eMailAddr + "' is invalid since it does not contain an '@'.", 400);
		}
		if (eMailAddr.indexOf('.', lastAtIdx) < 0) {
			throw new ErrorCodeException("The specified e-mail address '" + eMailAddr + "' is invalid since it does not contain an '.' in the part after '@'.", 400);
		}
		if (!override_remarks && eMailAddr.indexOf(',') >= 0) {
			List<String> rejectReasons = new ArrayList<>();
			rejectReasons.add("The specified e-mail address '" + eMailAddr + "' contains a ','.");
			throw new SoftRejectException("The specified e-mail address might be invalid and should be double-checked.", rejectReasons, true, csr);
		}
	}

	/**
	 * Builds a p7b file containing the certificate chain of the specified certificate.
	 * If the chain cannot be validated then the p7b file contains the certificate itself only.
	 * @param cert - certificate for which the p7b chain shall be built.
	 * @param con - database connection.
	 * @return the p7b file.
	 * @throws StatusException
	 * @throws ParseException
	 */
	private final byte[] buildCertChainP7b(X509CertImpl cert, Connection con)
			throws StatusException, ParseException {
		// The chain validator is obtained per organisation; failing to get one is a
		// StatusException before anything is encoded.
		CertChainValidator2 certValidationParams;
		try {
			certValidationParams = AppContext.getInstance().getCertificateValidator(con).getChainValidator(getOrgId(), con);
		} catch (Exception ex) {
			throw new StatusException(
					"Cannot get a certificate chain validator to download the certificate's chain: " + ex, ex);
		}
		ArchiveSignedData pkcsParser = new ArchiveSignedData(null, null);
		try {
    		// The chain is validated as of now with no CRL URLs or name list, and validate fills
    		// certChainToDownload with the chain it built.
    		Date validationDate = new Date();
    		List<String> crlUrls = null;
    		List<String> commonNamesToDownload = null;
    		List<AbstractCertificate> certChainToDownload = new ArrayList<>();
    		boolean ignoreRootCaExpirationDate = true;
    		boolean isCertPathVerificationActive = true;
    		boolean checkForInvalidSignatures = false;
    		boolean useProviderDefault = false;
			int verifyErrorCode = certValidationParams.validate(cert, validationDate, crlUrls, commonNamesToDownload, certChainToDownload, null, ignoreRootCaExpirationDate, isCertPathVerificationActive, checkForInvalidSignatures, useProviderDefault);
    		// Only result 1 uses the filled chain; any other result still produces a p7b holding
    		// the certificate alone, so callers always receive a file.
    		if (1 != verifyErrorCode) {
				Logger.warn("Could not validate the certificate chain of the specified certificate to download its chain. The p7b file to download will contain the certificate itself only.");
				pkcsParser.addCertificate((AbstractCertificate) cert, 0);
        	} else {
    			for (AbstractCertificate certificateEntry : certChainToDownload) {
    				pkcsParser.addCertificate(certificateEntry, 0);
    			}
    		}
    		// The encoded container is returned as Base64 text in UTF-8 bytes rather than as raw
    		// binary.
    		return CertificateHashUtil.encodeBase64(pkcsParser.encode(), 8).getBytes(StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new StatusException(
					"Cannot prepare a certificate chain file (p7b): " + ex, ex);
		}
	}

	/**
	 * Returns null when the column is absent from the record; an array with zero or several values
	 * is a 400, for example two subject_surname values in one row.
	 */
	private static String getSingleCsvValue(String[] csvValues, String name) throws ErrorCodeException {
		if (csvValues == null) {
			return null;
		}
		if (csvValues.length != 1) {
			throw new ErrorCodeException("The uploaded csv file contains " + csvValues.length + " " + name + " for a single user.", 400);
		}
		return csvValues[0];
	}

	/**
	 * Resolves the softkey owner by searching every LDAP directory the session user may use, then
	 * makes sure a matching SecSignID exists: an existing one has its IdProfile overwritten with
	 * the LDAP data, otherwise a new one is created. Returns the LDAP profile together with the
	 * owner's UserId ID.
	 */
	private final KeyValuePair<IdProfile, Long> loadSoftKeyOwner(String username, AppContext dbSession, Connection con) throws ErrorCodeException {
		List<Long> allLdapDirs;
		Long effectiveOrgId = getEffectiveOrgId();
		SecSignIdBL secSignIdBL = new SecSignIdBL(dbSession, getAuthContext());
		SecSignID secSignID;
		Objects.requireNonNull(username, "Softkey could not be created since no owner username has been specified in the request.");
		RegistAuthDao rAuthDao = new RegistAuthDao(dbSession, null);
		try {
			allLdapDirs = rAuthDao.findLdapDirectoryIds(getSessionUserId(), getOrgId(), accessChecker, con);
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search to register a smartcard: " + ex.getMessage(), 500, ex);
		}

		Logger.trace("The session user may search in the following LDAP directories to generate a certificate: " + allLdapDirs);

		// No usable directory means no search scope, which is reported as a 400 instead of an
		// empty search.
		if (null == allLdapDirs || allLdapDirs.isEmpty()) {
			throw new ErrorCodeException("Cannot generate a softkey for '" + username + "' since the current user is not assigned to the administrator user group of any registration auhority that may search at any LDAP server.", 400);
		}
		List<ExternalUserData> users = new ArrayList<>();
		// Results from all directories are pooled, and the user name must match exactly one entry
		// across them; the same name in two directories, or none at all, fails with 500.
		for (Long useOrgId : allLdapDirs) {
			users.addAll(searchLdapUsers(username, useOrgId, false, dbSession, con));
		}

		if (1 != users.size()) {
			throw new ErrorCodeException("Softkey could not be generated since there are " + users.size() + " LDAP users having the name '" + username + "'. Should have been exactly 1.", 500);
		}

		IdProfile idProfile = users.get(0).getIdProfile();

		/*
		 * Lookup the SecSignID to check if it already exists.
		 */
		Logger.info("Looking up the softkey owner username '" + username + "' in SecPKI to check if the user has an account in SecPKI already.");
		try {
			secSignID = secSignIdBL.findByUsername(username, effectiveOrgId, false, con);
        } catch (Exception ex) {
			throw new ErrorCodeException("Sotkey could not be registered since the look-up of the username '" + username + "' failed: " + ex.getMessage(), 500, ex);
        }
        
		Long ownerUserId;
		// If the softkey owner is an existing SecSign ID in SecPKI then adapt its profile from LDAP.
		if (null != secSignID) {
			ownerUserId = secSignID.getUserIdId();
			Logger.info("Update IdProfile for existing SecSign ID  '" + username + "' (as softkey owner) with data from the LDAP server.");
			IdProfileDao idProfDao = new IdProfileDao(dbSession, null);
			IdProfile idProfWhere = new IdProfile();
			idProfWhere.setUserIdId(ownerUserId);
			// Non-blank e-mail and mobile number taken from LDAP are flagged as verified before
			// the stored profile is updated.
			if (StringUtils.isNotBlank(idProfile.getEmailAddress())) {
				idProfile.setEmailAddressVerifd(Boolean.TRUE);
			}
			if (StringUtils.isNotBlank(idProfile.getMobilPhoneNr())) {
				idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
			}
			try {
				idProfDao.updateProfile(idProfile, idProfWhere, con);
			} catch (Exception ex) {
				throw new ErrorCodeException("Cannot update the IdProfile of SecSignID '" + username + "' (as softkey owner) with data from LDAP: " + ex.getMessage(), 500, ex);
			}
		} else { // If the owner does not exist then create a SecSign ID with the username according to the LDAP profile.
			try {
				Logger.info("The username '" + username + " of the softkey to generate does not exist in SecPKI yet. "
						+"Will generate a SecSign ID with that name.");
				byte[] secondPwHash = null;
				String iSCVInfoURL = null;
				boolean isForcePairingForOwner = false;
				Long mobileAppPrivateKeyRecipientUserId = null;
				// The new account is created with forceCreation true, no display name and the LDAP
				// profile, then loaded again by name to read its UserId ID.
				boolean forceCreation = true;
				LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.LDAP,
						"Was created to generate a softkey for an LDAP/AD user.");
				getAccountService().createSecSignId(username, null, effectiveOrgId, idProfile, forceCreation, secondPwHash, isForcePairingForOwner, iSCVInfoURL, mobileAppPrivateKeyRecipientUserId, loginMethodRef, con);
				SecSignID owner = loadSecSignId(username, dbSession, con);
				ownerUserId = owner.getUserIdId();
			} catch (Exception ex) {
				String errorMsg = "Could not create new SecSign ID '" + username + "' to generate a softkey for this new user: " + ex.getMessage();
				Logger.error(errorMsg);
				throw new ErrorCodeException(errorMsg, 500, ex);
			}
		}
		return new KeyValuePair<>(idProfile, ownerUserId);
	}

	/**
	 * Deletes the units one by one in array order. A null array is a no-op after the permission
	 * check, and the first failure stops the loop with 500; nothing here undoes the deletions done
	 * before it.
	 */
	private final void deleteSoftSignUnits(Long[] signUnitIds, AppContext dbSession, Connection con) throws ErrorCodeException {
		if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit", dbSession, con)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete soft sign unit.", 403);
		}
		if (signUnitIds == null) {
			return;
		}
		for (Long id : signUnitIds) {
			SoftSignUnitManager softSignUnitMan = new SoftSignUnitManager(dbSession, getAuthContext());
			try {
				softSignUnitMan.deleteSignUnitById(id.longValue(), con);
			} catch (Exception ex) {
				throw new ErrorCodeException("SoftSignUnit item cannot be deleted: " + ex.getMessage(), 500, ex);
			}
		}
		return;
	}

	/**
	 * Returns one unit's details or, with a second path segment, one export: cert as DER,
	 * certchain as p7b, softkey as PKCS#12, or softkeyandpinletter as PKCS#12 zipped with a PIN
	 * letter when the profile has a template. Access comes from a download-ticket session bound to
	 * one unit and org, or from the details permission on the effective org.
	 */
	private final Map<String, Object> getSoftSignUnitDetails(Long signUnitId, AppContext dbSession, Connection con) throws ErrorCodeException, StatusException, SQLException {
		Map<String, Object> resultMap;
		// Paths deeper than unit ID plus export type are rejected.
		if (getParamCount() > 2) {
			throw wrongParameterCountError();
		}
		String downloadTicket;
		Long unitId;
		Long orgId;
		// A download session skips the permission check and uses the unit and org of its ticket; a
		// path ID that differs is a 403, so a ticket for unit 7 refuses /8 while a null ID simply
		// takes 7.
		if (accessChecker instanceof SoftkeyDownloadSession) {
			SoftkeyDownloadTicket sessionData = ((SoftkeyDownloadSession) accessChecker).getSessionData();
			downloadTicket = sessionData.getTicket();
			Long ticketUnitId = sessionData.getSoftkeyId();
            orgId = sessionData.getOrgId();
			if (null != signUnitId && ticketUnitId.longValue() != signUnitId.longValue()) {
				throw new ErrorCodeException("The requested softkey ID does not match the one of the download auth code.", 403);
			}
			unitId = ticketUnitId;
		} else if (accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails", dbSession, con)) {
			unitId = signUnitId;
			downloadTicket = null;
			orgId = getEffectiveOrgId();
        } else {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of a softkey.", 403);
        }
        
		Long userIdId = null;
		SecSignID secSignID = null;
		SoftSignUnit unit;
		SoftSignUnitManager softSignUnitMan = new SoftSignUnitManager(dbSession, getAuthContext());
		// The unit is read through the registry's service scoped to orgId; owner UserId and
		// SecSignID are optional, but any failure in this block, including a missing unit, is
		// reported as 404.
		try {
			unit = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getSoftSignUnit(unitId, orgId);
			userIdId = softSignUnitMan.findUserIdIdByCertificate(unit, con);
			if (null != userIdId) {
				secSignID = ServiceLocator.getInstance(SecSignIdBL.class).findById(userIdId, con);
			} else {
				Logger.trace("Cannot generate all details for SoftSignUnit " + unit.getId() + " since no UserId has been assigned to it.");
			}
		} catch (Exception ex) {
			throw new ErrorCodeException("SoftSignUnit owner could not be found.", 404, ex);
		}

		// Export branch: each type checks its own permission, except softkeyandpinletter, which
		// requires a download ticket instead.
		if (getParamCount() == 2) {
			resultMap = new HashMap<>();
			if ("cert".equalsIgnoreCase(getParam(1))) {
				Logger.info("Exporting the certificate of the SoftSignUnit with ID " + unitId + ".");
				if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert", dbSession, con)) {
					throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to download the certificate of a softkey.", 403);
				}
				resultMap.put("export", unit.getFileBaseName() + ".der");
				resultMap.put("cert", unit.getCertificate());
				resultMap.put("file", new HttpResponse(unit.getCertificate(), unit.getFileBaseName() + ".der"));
			} else if ("certchain".equalsIgnoreCase(getParam(1))) {
				Logger.info("Exporting the certificate chain of the SoftSignUnit with ID " + unitId + ".");
				if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert", dbSession, con)) {
					throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to download the certificate chain of a softkey.", 403);
				}
				byte[] p7bToDownload;
				try {
					p7bToDownload = buildCertChainP7b(new X509CertImpl(unit.getCertificate()), con);
				} catch (Exception ex) {
					throw new ErrorCodeException("Cannot prepare a certificate chain file (p7b) containing the certificate chain of a softkey: " + ex, 500, ex);
				}
				resultMap.put("export", unit.getFileBaseName() + ".p7b");
				resultMap.put("certchain", p7bToDownload);
				resultMap.put("file", new HttpResponse(p7bToDownload, unit.getFileBaseName() + ".p7b"));
			} else if ("softkey".equalsIgnoreCase(getParam(1))) {
				Logger.info("Exporting the certificate and private key of the SoftSignUnit with ID " + unitId + ".");
				if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey", dbSession, con)) {
					throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to download the private key of a softkey.", 403);
				}

				// Called for its checks only: it throws 403 when the profile forbids key download,
				// and a unit without a stored profile may be downloaded.
				getCertProfileForDownload(unit.getCertProfileId(), unit.getId(), dbSession, con);
				resultMap.put("export", unit.getFileBaseName() + ".pkcs12");
				byte[] pkcs12Softkey = unit.getSoftkey();
				if (null == pkcs12Softkey) {
					throw new ErrorCodeException("SoftSignUnit " + unitId + " does not have a private key in the database.", 404);
				}
				resultMap.put("softkey", pkcs12Softkey);
				resultMap.put("file", new HttpResponse(pkcs12Softkey, unit.getFileBaseName() + ".p12"));
			} else if ("softkeyandpinletter".equalsIgnoreCase(getParam(1))) {
				Logger.info("Exporting the certificate, private key and PIN letter of the SoftSignUnit with ID " + unitId + ".");
				// Only a session with a download ticket may download the softkey together with its PIN letter.
				HttpResponse pinLetter = null;
				// downloadTicket is set only for a SoftkeyDownloadSession, so permission-based
				// callers are refused here.
				if (null == downloadTicket) {
					throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to download the private key and PIN letter of a softkey.", 403);
				}
				// Unlike the plain softkey export, a unit without a profile is refused here with
				// 403.
				CertProfile certProfile = getCertProfileForDownload(unit.getCertProfileId(), unit.getId(), dbSession, con);
				if (null == certProfile) {
					throw new ErrorCodeException("The download of the private key and PIN letter of the SoftSignUnit with ID " + unitId + " is not possible since no certificate profile is assigned to the softkey.", 403);
				}
				if (certProfile.getPinLetterTemplate() != null) {
					Logger.info("Generating a PIN letter for the download of the SoftSignUnit with ID " + unitId + " of '" + accessChecker.getUserName() + "'.");
					// A PIN letter needs the owner's SecSignID; the key password is decrypted with
					// the master password when stored encrypted and then filled into the letter.
					Objects.requireNonNull(secSignID, "Cannot generate a PIN letter for the SoftSignUnit with ID " + unitId + " of '" + accessChecker.getUserName() + "' since no SecSignID was found for it.");
					RegAuthPinLetterService pinLetterServ = new RegAuthPinLetterService(dbSession, getAuthContext());
					try {
						String sealSoftSignUnitPassword = null;
						String pw = unit.getPassword();
						if (unit.isPasswordEncrypted()) {
							pw = PasswordUtil.decrypt(pw);
						}
						pinLetter = pinLetterServ.fillPinLetter(certProfile.getPinLetterTemplate(), secSignID, sealSoftSignUnitPassword, pw, certProfile.getPinLetterFormat(), con);
					} catch (Exception ex) {
						throw new ErrorCodeException("Could not generate a PIN letter for the download of the SoftSignUnit with ID " + unitId + ": " + ex.getMessage(), 500, ex);
					}
				}
				String name = unit.getFileBaseName() + ".p12";
				byte[] pkcs12Softkey = unit.getSoftkey();
				if (null == pkcs12Softkey) {
					throw new ErrorCodeException("SoftSignUnit " + unitId + " does not have a private key in the database.", 404);
				}
				HttpResponse softkeyToDownload = new HttpResponse(pkcs12Softkey, name);
				resultMap.put("export", softkeyToDownload.getFileName());
				resultMap.put("softkey", softkeyToDownload.getData());
				// With a PIN letter the file is a zip of key and letter, otherwise the PKCS#12
				// alone; the softkey entry always holds the raw key bytes.
				if (pinLetter != null) {
					String zipFileName = unit.getFileBaseName() + "-key-and-PIN-letter.zip";
					try {
						byte[] zip = ZipArchiver.createZip(softkeyToDownload, pinLetter);
						resultMap.put("file", new HttpResponse(zip, zipFileName));
					} catch (IOException ex) {
						throw new ErrorCodeException("Cannot create a ZIP file containing the softkey and its PIN letter: " + ex.getMessage(), ex);
					}
				} else {
					resultMap.put("file", softkeyToDownload);
				}
				// The response map already holds the key bytes, so nulling softkey and the ticket
				// columns deletes the stored copy without affecting this download. The update is
				// limited to the unit in the ticket's org and must change exactly one row;
				// afterwards any softkey export of this unit ends in the 404 for a missing private
				// key.
				if (certProfile.isDeleteOnDownload()) {
					Logger.info("Deleting the downloaded private key of the SoftSignUnit with ID " + unitId + " of '" + accessChecker.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "'.");
					SoftSignUnit whereUnit = new SoftSignUnit();
					whereUnit.setId(unitId);
					whereUnit.setOrgId(orgId);
					SoftSignUnit setUnit = new SoftSignUnit();
					String[] fieldNames = { "softkey", "downloadTicket", "dwnldTicketCreated" };
					setUnit.setNullAttributes(fieldNames);
					long count;
					try {
						count = softSignUnitMan.replaceBo(setUnit, whereUnit, con);
					} catch (Exception ex) {
						throw new ErrorCodeException("Could not delete the downloaded private key of the SoftSignUnit with ID " + unitId + " of '" + accessChecker.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "': " + ex.getMessage(), 500, ex);
					}
					if (1L != count) {
						throw new ErrorCodeException("When trying to delete the downloaded private key of the SoftSignUnit with ID " + unitId + " of '" + accessChecker.getUserName() + "' as defined in the certificate profile '" + certProfile.getName() + "' " + count + " rows were changed instead of 1.", 500);
					}
				}
			} else {
				throw unknownPostedParameterError();
			}
			return resultMap;
		}
            
		// Detail branch: a unit without a profile reports download allowed and no
		// delete-on-download. The profile lookup must return exactly one row, and any failure
		// here, including the wrong-count ErrorCodeException, surfaces as 404.
		String certProfileName = null;
		Boolean privKeyDownloadAllowed = Boolean.TRUE;
		Boolean deleteOnDownload = Boolean.FALSE;
		try {
            unit.setUserIdId(userIdId);
			Long certProfileId = unit.getCertProfileId();
			if (null != certProfileId) {
				CertProfileQuery certProfileQry = new CertProfileQuery(dbSession, getAuthContext());
				CertProfile certProfKey = new CertProfile();
				certProfKey.setId(certProfileId);
				List<CertProfile> allCertProfiles = certProfileQry.findByExample(certProfKey, con);
				int count = allCertProfiles.size();
				if (1 != count) {
					throw new ErrorCodeException("CertProfile " + certProfileId + " of SoftSignUnit with ID " + unitId + " found " + count + " times.", 500);
				}
				CertProfile certProfile = allCertProfiles.get(0);
				certProfileName = certProfile.getName();
				privKeyDownloadAllowed = certProfile.isPrivKeyDownloadAllowed();
				deleteOnDownload = certProfile.isDeleteOnDownload();
            }
		} catch (Exception ex) {
			throw new ErrorCodeException("SoftSignUnit could not be found", 404, ex);
		}
		// softSignUnitToMap builds the base entry; the profile name, both download flags and the
		// history map are added to it.
		resultMap = softSignUnitToMap(unit, false);
		resultMap.put("certprofile", certProfileName);
		resultMap.put("privkeydownloadallowed", privKeyDownloadAllowed);
		resultMap.put("deleteprivkeyondownload", deleteOnDownload);
		resultMap.put("softsignunithistory", getSoftSignUnitHistory(unitId, dbSession, con));
		return resultMap;
    }

    /**
     * Get the history of the SoftSignUnit with the specified ID.
     * @param unitId - ID of the SoftSignUnit for which the history shall be retrieved. 
     * @param dbSession - database session to be used to acceess the database.
     * @param con - database connection to access the database.
     * @return - map containing the details of all events in the softkey history.
     * @throws ErrorCodeException
     */
	private final Map<String, Object> getSoftSignUnitHistory(Long unitId, AppContext dbSession, Connection con) throws ErrorCodeException {
		// Queries by example with only the unit ID set, so every history row of the unit is
		// returned; rows are keyed by their own ID as a string in a HashMap, which does not keep
		// database order.
		SoftSignUnitHist softSignUnitHist = new SoftSignUnitHist();
		softSignUnitHist.setSoftSignUnitId(unitId);
		SoftSignUnitHistDao softSignUnitHistDao = new SoftSignUnitHistDao(dbSession, null);
		List<SoftSignUnitHist> histList = null;
		try {
			histList = softSignUnitHistDao.findByExample(softSignUnitHist, con);
		} catch (Exception ex) {
			throw new ErrorCodeException("Cannot read the history of the SoftSignUnit with ID '" + unitId + "' from the database: " + ex.getMessage(), 500, ex);
		}
		Map<String, Object> histData = new HashMap<>();
		for (SoftSignUnitHist singleHist : histList) {
			histData.put(singleHist.getId().toString(), getHistoryEntry(singleHist, con));
		}
		return histData;
	}

	private final Map<String, Object> getHistoryEntry(SoftSignUnitHist softSignUnitHist, Connection con) {
		Map<String, Object> dataMap = toDataMap(softSignUnitHist);
		SecSignIdBL secSignIdBL = new SecSignIdBL(AppContext.getInstance(), getAuthContext());
		// A failed lookup of the triggering user is logged and the entry is returned without
		// triggersecsignid, so one unreadable history row does not break the details view.
		try {
			dataMap.put("triggersecsignid", secSignIdBL.findById(softSignUnitHist.getTriggerUserIdId(), con).getUsername());
		} catch (Exception ex) {
			Logger.error(ex, "Could not look up a SecSign ID of the SoftSignUnit history event with ID " + softSignUnitHist.getId());
		}
		// Activation and revocation rows get two different translated labels.
		String textCode = softSignUnitHist.isActivation().booleanValue() ? "10000333" : "10000334";
		dataMap.put("softsignunitactionstr", getTranslatedText(textCode));
		return dataMap;
	}

	/**
	 * The entry always carries an activationdatetime key, null for units never activated, plus the
	 * active flag added by setActiveFlag.
	 */
	private final Map<String, Object> getSoftSignUnitIdProfDetails(SoftSignUnitIdProf softSignUnitIdProf) {
		Map<String, Object> dataMap = toDataMap((Entity) softSignUnitIdProf);
		if (softSignUnitIdProf.getActivationDate() == null) {
			dataMap.put("activationdatetime", null);
		}
		setActiveFlag(softSignUnitIdProf.isActive(), dataMap);
		return dataMap;
    }

    /**
     * @return CertProfile which defines the download of the softkey.
     * @throws ErrorCodeException
     */
    private final CertProfile getCertProfileForDownload(Long certProfileId, Long softSignUnitId, AppContext dbSession, Connection con) throws ErrorCodeException {
		// A unit without a stored profile is allowed to download and null is returned; callers
		// needing the profile must handle that null.
		if (null == certProfileId) {
			Logger.warn("Cannot determine whether the download of the private key of the SoftSignUnit with ID " + softSignUnitId + " is allowed by a certificate profile since the certificate profile ID has not been stored in the database. Default value is to allow the download then.");
			return null;
		}
		CertProfile certProfileKey = new CertProfile();
		certProfileKey.setId(certProfileId);
		CertProfileQuery certProfileQry = new CertProfileQuery(dbSession, getAuthContext());
		List<CertProfile> certProfileList = null;
		try {
			certProfileList = certProfileQry.findByExample(certProfileKey, con);
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not query the certificate profile " + certProfileId + " from the database to determine whether the download of the private key of the SoftSignUnit with ID " + softSignUnitId + " is allowed: " + ex.getMessage(), 500, ex);
		}
		int count = certProfileList.size();
		if (1 != count) {
			throw new ErrorCodeException("Found " + count + " certificate profiles with ID " + certProfileId + " in the database to determine whether the download of the private key of the SoftSignUnit with ID " + softSignUnitId + " is allowed instead of 1.", 500);
		}
		CertProfile certProfile = certProfileList.get(0);
		// The profile is returned only when it permits key download; otherwise the request ends
		// with 403.
		if (!certProfile.isPrivKeyDownloadAllowed()) {
			throw new ErrorCodeException("The download of the private key of the SoftSignUnit with ID " + softSignUnitId + " is not allowed according to its certificate profile.", 403);
		}
		return certProfile;
	}

	/**
	 * Builds a semicolon-separated CSV report over the units of each active profile the user may
	 * see, one block per profile that has matching units, and returns it as a downloadable
	 * ISO-8859-1 file.
	 */
	private final Map<String, Object> createSoftSignUnitReport(AppContext dbSession, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport", dbSession, con)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create a report about the soft sign units.", 403);
		}
		Logger.info("Generating a report about the softkeys.");

		// Get the visible certificate profiles of the softkeys that belong to the report.
		boolean getCompleteSoftSignUnitList = accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", dbSession, con);
		CertProfileQuery certProfileQry = new CertProfileQuery(dbSession, getAuthContext());
		// Get the SecSign ID of the current user.
		SecSignID secSignID = loadSecSignId(accessChecker.getSessionUserName(), dbSession, con);
		// Without the complete-list permission the negated flag restricts the listed profiles, and
		// appendReportRows passes the same permission when querying units.
		List<CertProfile> profiles = certProfileQry.listCertProfiles(getCertProfileFilter(), secSignID.getUserIdId(), getOrgId(), true, !getCompleteSoftSignUnitList, true, false, con);
		
    	int count = profiles.size();
    	Logger.info("The current userId " + secSignID.getUserIdId() + " has access to " + count + " active certificate profiles. The report will include the soft keys generated using these certificate profiles.");
    	
    	StringBuilder reportBuider = new StringBuilder();
    	Long orgId = getOrgId();
    	// The sep=; first line declares the separator for spreadsheet programs. The header names
    	// 13 columns, matching the 13 fields appendReportRows writes per row.
    	reportBuider.append("sep=;\r\n");
    	reportBuider.append("Zertifikat Subjekt;Besitzer Nachname;Besitzer Vorname;Besitzer E-Mail;Subject Org;Verfahren;Externe ID;g\u00fcltig nicht vor;g\u00fcltig nicht nach;gesperrt am;Status;Softkey ID;UserId\r\n");
    	int matchCount = 0;
    	for (CertProfile singleProfile : profiles) {
			matchCount += appendReportRows(singleProfile.getId(), singleProfile.getName(), reportBuider, orgId, con);
		}
    	
		Map<String, Object> resultMap = new HashMap<>();
    	resultMap.put("export", "softkeys-report.csv");
		// Encoded as ISO-8859-1 so the umlauts in the header stay single bytes; characters outside
		// that set are replaced by getBytes.
		resultMap.put("file", new HttpResponse(reportBuider.toString().getBytes(StandardCharsets.ISO_8859_1), "softkeys-report.csv"));
		return resultMap;
	}

	/**
	 * Appends the rows of one profile to reportBuider and returns how many units matched; a
	 * profile without matches adds nothing, not even its name. The filters are read from the
	 * request again for every profile.
	 */
	private final int appendReportRows(Long certProfileId, String certProfileName, StringBuilder reportBuider, Long orgId, Connection con) throws StatusException, ErrorCodeException, SQLException {
    	AppContext dbSession = AppContext.getInstance();
		ExtPersonDataDao extPersonDao = new ExtPersonDataDao(dbSession, getAuthContext());
		PersonDao2 personDao = new PersonDao2(dbSession, getAuthContext());
		// Get the parameters to filter the softkeys to find in SecPKI which belong to the report.
		Boolean cbCertKUDigitalSignature = getBoolValue("isCrtKUDigSig");
		Boolean cbCertKUNonRepudiation = getBoolValue("isCrtKUNonRep");
		Boolean cbCertKUKeyEncipherment = getBoolValue("isCrtKUKeyEnc");
		Boolean cbCertKUDataEncipherment = getBoolValue("isCrtKUDataEnc");
		Boolean cbCertKUKeyAgreement = getBoolValue("isCrtKUKeyAgr");
		Boolean cbCertKUKeyCertSign = getBoolValue("isCrtKUKeyCertSign");
		Boolean cbCertKUCRLSign = getBoolValue("isCrtKUCrlSign");
		Boolean cbCertKUEncipherOnly = getBoolValue("isCrtKUEncipherOnly");
		Boolean cbCertKUDecipherOnly = getBoolValue("isCrtKUDecipherOnly");
		Boolean cbCertKUTSPSigning = getBoolValue("isCrtKUTspSign");
		Boolean cbCertKUOCSPSigning = getBoolValue("isCrtKUOcspSign");
		Boolean cbCertKUTrustedListSigning = getBoolValue("isCrtKUTslSign");
		Boolean cbCertKUTLSClientAuthentication = getBoolValue("isCrtKUTlsClientAuth");
		Boolean cbCertKUEmailSigning = getBoolValue("isCrtKUEmailSig");
		String certCN = getParameter("subjCommonNameFilter");
		String certCountry = getParameter("subjCountryFilter");
		String certSP = getParameter("subjStateFilter");
		String certLocation = getParameter("subjLocalityFilter");
		String certStreet = getParameter("subjStreetFilter");
		String certZipCode = getParameter("subjectZipCodeFilter");
		String certOrg = getParameter("subjOrgFilter");
		String certOU = getParameter("subjOrgUnitFilter");
		String certEMail = getParameter("subjEMailAddrFilter");
		String certDNSName = getParameter("subjDnsNameFilter");
		String certECCCurveFilter = getParameter("eccCurveFilter");
		String rsaKeyLenFilter = getParameter("rsaKeyLenFilter");
		String certHashAlgOidFilter = getParameter("hashAlgFilter");
		Integer trustedCAIdFilter = getIntValue("trustedCAIdFilter");
		
		Logger.debug("The report generation might be slow because all certificates have to be parsed to check if they match some of the given search criteria and to retrieve the revocation date.");
		CertChainValidator2 certValidationParams = null;
		// A chain validator is fetched only when filtering by trusted CA ID, as matchCertificate
		// needs it only then.
		if (null != trustedCAIdFilter) {
			try {
				certValidationParams = dbSession.getCertificateValidator(con).getChainValidator(getOrgId(), con);
			} catch (Exception ex) {
				throw new StatusException("Could not get a certificate chain validator to match the trusted CA ID of the searched SoftSignUnits: " + ex.getMessage(), ex);
			}
		}

		boolean includeCertificateInForm = false;
		boolean getCompleteSoftSignUnitList = accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", dbSession, con);
		// The query is restricted to this profile and carries the complete-list flag, the owner
		// filter and the session user; no result limit is passed, so every unit of the profile is
		// examined.
		SoftSignUnitIdProf softSignUnitIdProf = getSoftSignUnitService().createQuery(certProfileId, getCompleteSoftSignUnitList, includeCertificateInForm, false, null, getFilterOwnerId(), getSessionUserId(), orgId);
		List<SoftSignUnitIdProf> allSoftSignUnitIdProf;
		try {
			allSoftSignUnitIdProf = getSoftSignUnitService().listSoftSignUnitsByProfile(softSignUnitIdProf, getOrgId());
		} catch (Exception ex) {
			throw new StatusException("Cannot retrieve the details of SoftSignUnit for the certificate profile '" + certProfileId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
		}

		int matchCount = 0;
		if (!allSoftSignUnitIdProf.isEmpty()) {
    		List<String> reportRows = new ArrayList<>(allSoftSignUnitIdProf.size());
			for (SoftSignUnitIdProf signUnitIdProf : allSoftSignUnitIdProf) {
				// Match the certificate.
				KeyValuePair<X509CertImpl, Boolean> certMatch = matchCertificate(signUnitIdProf, cbCertKUDigitalSignature, cbCertKUNonRepudiation, cbCertKUKeyEncipherment, cbCertKUDataEncipherment, cbCertKUKeyAgreement, cbCertKUKeyCertSign, cbCertKUCRLSign, cbCertKUEncipherOnly, cbCertKUDecipherOnly, cbCertKUTSPSigning, cbCertKUOCSPSigning, cbCertKUTrustedListSigning, cbCertKUTLSClientAuthentication, cbCertKUEmailSigning, certCN, certCountry, certSP, certLocation, certStreet, certZipCode, certOrg, certOU, certEMail, certDNSName, certECCCurveFilter, rsaKeyLenFilter, certHashAlgOidFilter, trustedCAIdFilter, certValidationParams, con);
				// If the certificate did not match then skip the current softkey row and continue with the next one.
				if (!certMatch.getValue().booleanValue()) {
					continue;
				}
				X509CertImpl cert = certMatch.getKey();

				Long ownerId = signUnitIdProf.getUserIdId();
				// Units without an owner UserId are skipped with a warning because the owner
				// columns cannot be filled.
				if (null == ownerId) {
					Logger.warn("SoftSignUnit with ID " + signUnitIdProf.getId() + " skipped for the report since it does not have a userIdId.");
					continue;
				}
				
				// The owner Person is found through a nested select: a UserId query on ownerId
				// whose select list is personId feeds a pattern condition on Person.personId.
				// Exactly one person is required, otherwise the whole report fails.
				UserId userIdKey = new UserId();
				userIdKey.setId(ownerId);
				UserId userIdKeySelect = new UserId();
				userIdKeySelect.setPersonId(1L);
				userIdKey.setSelectListPattern(userIdKeySelect);
				userIdKey.setTableNameForNestedSelect("UserId");

				Person personKey = new Person();
				try {
					// Find the person of the owning UserId.
					personKey.addPatternCondition("personId", 12, userIdKey);
				} catch (BoException dbx) {
					throw new StatusException("Cannot set pattern IN condition for personId to find SoftSignUnits for the certificate profile '" + certProfileId + "' in org with ID '" + orgId + "': " + dbx.getMessage(), dbx);
				}
				// Only last name, first name, e-mail and ID are selected for the owner.
				Person ownerSelect = new Person();
				ownerSelect.setLastName("");
				ownerSelect.setFirstName("");
				ownerSelect.setEmail("");
				ownerSelect.setId(1L);
				personKey.setSelectListPattern(ownerSelect);
				List<Person> allAuthorizedPersons;
				try {
					allAuthorizedPersons = personDao.findByExample(personKey, con);
				} catch (Exception ex) {
					throw new StatusException("Cannot retrieve the person details to find SoftSignUnit " + signUnitIdProf.getId() + " for the certificate profile '" + certProfileId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
				}
				long authorizedPersonCount = allAuthorizedPersons.size();
				if (1L != authorizedPersonCount) {
					throw new StatusException(authorizedPersonCount + " persons found for SoftSignUnit " + signUnitIdProf.getId() + " for the certificate profile '" + certProfileId + "' in org with ID '" + orgId + "'.");
				}

				// Now create a row of the report for the current certificate.
				StringBuilder reportRowBuider = new StringBuilder();
				reportRowBuider.append("\"");
				// Build the ordered list of the CN, Last Name, First Name, E-Mail, Org, Procedure Name, External ID, gültig vor, gültig nicht nach, gesperrt am, Status
				reportRowBuider.append(signUnitIdProf.getSubject());
				reportRowBuider.append("\";\"");
				Person owner = allAuthorizedPersons.get(0);
				if (null != owner.getLastName()) {
					reportRowBuider.append(owner.getLastName());
				}
				reportRowBuider.append("\";\"");
				if (null != owner.getFirstName()) {
					reportRowBuider.append(owner.getFirstName());
				}
				reportRowBuider.append("\";\"");
				reportRowBuider.append(owner.getEmail());
				reportRowBuider.append("\";\"");
				String certOrgName = cert.getSubject().getOrganization();
				reportRowBuider.append(certOrgName == null ? "" : certOrgName);
				reportRowBuider.append("\";\"");
				String procedureName = signUnitIdProf.getProcedureName();
				reportRowBuider.append(procedureName == null ? "" : procedureName);
				reportRowBuider.append("\";");
				// The Externe ID column takes the content of the owner's first ExtPersonData entry
				// with data type 11 and is left empty when there is none.
				ExtPersonData extPersonDataKey = new ExtPersonData();
				extPersonDataKey.setPersonId(owner.getId());
				extPersonDataKey.setPersonDataTypeId(11L);
				List<ExtPersonData> extPersonDataList;
				try {
					extPersonDataList = extPersonDao.findByExample(extPersonDataKey, con);
				} catch (Exception ex) {
					throw new StatusException("Cannot retrieve the extended person details to find SoftSignUnits for the certificate profile '" + certProfileId + "' in org with ID '" + orgId + "': " + ex.getMessage(), ex);
				}
				if (!extPersonDataList.isEmpty()) {
					reportRowBuider.append("\"");
					reportRowBuider.append(extPersonDataList.get(0).getContent());
					reportRowBuider.append("\"");
				}
				reportRowBuider.append(";");
				// Validity dates are written as year-month-day.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				reportRowBuider.append(dateFormat.format(signUnitIdProf.getValidNotBefore()));
				reportRowBuider.append(";");
				reportRowBuider.append(dateFormat.format(signUnitIdProf.getValidNotAfter()));
				reportRowBuider.append(";");
				// Find the revocation date by looking up the certificate in the database.
				Date revocDate = findRevocationDate(cert.getSerialNumber().toString(10), ownerId, con);
				// The revocation date comes from the user certificate table, matched by decimal
				// serial number and owner; the column stays empty when none is recorded.
				if (null != revocDate) {
					reportRowBuider.append(dateFormat.format(revocDate));
				}
				reportRowBuider.append(";");
				// Active and inactive units map to two different translated status texts.
				String statusStr = signUnitIdProf.isActive().booleanValue() ? "10000247" : "10000245";
				reportRowBuider.append(getTranslatedText(statusStr));
				reportRowBuider.append(";");
				reportRowBuider.append(signUnitIdProf.getId());
				reportRowBuider.append(";");
				reportRowBuider.append(ownerId);
				reportRowBuider.append("\r\n");
				reportRows.add(reportRowBuider.toString());
				matchCount ++;
			}
			
			if (matchCount > 0) {
				// Append a header line and the rows to the overall report text.
				reportBuider.append(certProfileName);
				reportBuider.append("\r\n\r\n");
				// Rows are sorted in natural string order, and each starts with the quoted
				// subject, so a block is ordered by subject text.
				reportRows.sort(null);
				for (String reportRow : reportRows) {
					reportBuider.append(reportRow);
				}
				// Each block ends with its row count and a separator line.
				reportBuider.append("\r\nNumber of softkeys: " + reportRows.size());
				reportBuider.append("\r\n\r\n##############################\r\n\r\n");
			}
		}
    	
		return matchCount;
	}
	
	/**
	 * Looks up the UserCertificate with the given serial whose hashCertificate is among those
	 * linked to the owner in UserCrtBelongsTo, selecting only the revocation date; the first match
	 * wins and null means no matching certificate or no date.
	 */
	private final Date findRevocationDate(String certSerialNumber, Long ownerId, Connection con) throws StatusException {
		UserCrtBelongsTo existingCertBelongsToPattern = new UserCrtBelongsTo();
		existingCertBelongsToPattern.setUserIdId(ownerId);
		existingCertBelongsToPattern.setTableNameForNestedSelect("UserCrtBelongsTo");
		UserCrtBelongsTo crtBelongsToSelectPattern = new UserCrtBelongsTo();
		crtBelongsToSelectPattern.setHashCertificate(1L);
		existingCertBelongsToPattern.setSelectListPattern(crtBelongsToSelectPattern);

    	UserCertificate certKeyForDownload = new UserCertificate();
		certKeyForDownload.setSerialNumber(certSerialNumber);
		try {
			certKeyForDownload.addPatternCondition("hashCertificate", 12, existingCertBelongsToPattern);
		} catch (Exception ex) {
			throw new StatusException("Could not set the IN condition to select the usercertificate for a softkey report: " + ex.getMessage(), ex);
		}
		UserCertificate certDataSelectPattern = new UserCertificate();
		certDataSelectPattern.setRevocationDate(new Date());
		certKeyForDownload.setSelectListPattern(certDataSelectPattern);
		
		UserCertificateManager userCrtMan = new UserCertificateManager(AppContext.getInstance(), getAuthContext());
		List<UserCertificate> existingCerts = null;
		try {
			existingCerts = userCrtMan.findByExample(certKeyForDownload, con);
		} catch (SQLException sx) {
			throw new StatusException("Could not select the usercertificate for a softkey report: " + sx.getMessage(), sx);
		}
		if (!existingCerts.isEmpty()) {
			return existingCerts.get(0).getRevocationDate();
		}
		return null;
	}

	/**
	 * Returns the visible units as a map from unit ID to detail entry in query order, optionally
	 * paged and filtered by certificate properties; when a count is requested, the overall count
	 * and the paging values are added as extra keys in the same map.
	 */
	private final Map<String, Object> getSoftSignUnitList(AppContext dbSession, Connection con) throws StatusException, ErrorCodeException, SQLException {
		Map<String, Object> listResultMap = null;
		if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", dbSession, con)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get list of soft sign units.", 403);
		}
		Logger.info("Get the list of SoftSignUnits.");

		String secsignid = getParameter("secsignid");
		// A non-blank secsignid parameter switches to that user's available units and ignores all
		// filters.
		if (!StringUtils.isBlank(secsignid)) {
			return getAvailableSoftSignUnits(secsignid, dbSession, con);
		}
		boolean includeCertInForm = false;
		Long certProfileFilter = getCertProfileFilter();
		Boolean cbCertKUDigitalSignature = getBoolValue("isCrtKUDigSig");
		Boolean cbCertKUNonRepudiation = getBoolValue("isCrtKUNonRep");
		Boolean cbCertKUKeyEncipherment = getBoolValue("isCrtKUKeyEnc");
		Boolean cbCertKUDataEncipherment = getBoolValue("isCrtKUDataEnc");
		Boolean cbCertKUKeyAgreement = getBoolValue("isCrtKUKeyAgr");
		Boolean cbCertKUKeyCertSign = getBoolValue("isCrtKUKeyCertSign");
		Boolean cbCertKUCRLSign = getBoolValue("isCrtKUCrlSign");
		Boolean cbCertKUEncipherOnly = getBoolValue("isCrtKUEncipherOnly");
		Boolean cbCertKUDecipherOnly = getBoolValue("isCrtKUDecipherOnly");
		Boolean cbCertKUTSPSigning = getBoolValue("isCrtKUTspSign");
		Boolean cbCertKUOCSPSigning = getBoolValue("isCrtKUOcspSign");
		Boolean cbCertKUTrustedListSigning = getBoolValue("isCrtKUTslSign");
		Boolean cbCertKUTLSClientAuthentication = getBoolValue("isCrtKUTlsClientAuth");
		Boolean cbCertKUEmailSigning = getBoolValue("isCrtKUEmailSig");
		String certCN = getParameter("subjCommonNameFilter");
		String certCountry = getParameter("subjCountryFilter");
		String certSP = getParameter("subjStateFilter");
		String certLocation = getParameter("subjLocalityFilter");
		String certStreet = getParameter("subjStreetFilter");
		String certZipCode = getParameter("subjectZipCodeFilter");
		String certOrg = getParameter("subjOrgFilter");
		String certOU = getParameter("subjOrgUnitFilter");
		String certEMail = getParameter("subjEMailAddrFilter");
		String certDNSName = getParameter("subjDnsNameFilter");
		String certECCCurveFilter = getParameter("eccCurveFilter");
		String rsaKeyLenFilter = getParameter("rsaKeyLenFilter");
		String certHashAlgOidFilter = getParameter("hashAlgFilter");
		Integer trustedCAIdFilter = getIntValue("trustedCAIdFilter");
		
		boolean noCertificateFilter;
		// Any filter that is set forces every candidate certificate to be loaded and parsed, which
		// is why paging is then done in memory instead of by the query.
		noCertificateFilter = (null == cbCertKUDigitalSignature
				&& null == cbCertKUNonRepudiation && null == cbCertKUKeyEncipherment
				&& null == cbCertKUDataEncipherment && null == cbCertKUKeyAgreement
				&& null == cbCertKUKeyCertSign && null == cbCertKUCRLSign
				&& null == cbCertKUEncipherOnly && null == cbCertKUDecipherOnly
				&& null == cbCertKUTSPSigning
				&& null == cbCertKUOCSPSigning
				&& null == cbCertKUTrustedListSigning
				&& null == cbCertKUTLSClientAuthentication
				&& null == cbCertKUEmailSigning
				&& null == certCN
				&& null == certCountry
				&& null == certSP
				&& null == certLocation
				&& null == certStreet
				&& null == certZipCode
				&& null == certOrg
				&& null == certOU
				&& null == certEMail
				&& null == certDNSName
				&& null == certECCCurveFilter
				&& null == rsaKeyLenFilter
				&& null == certHashAlgOidFilter
				&& null == trustedCAIdFilter);
		if (!noCertificateFilter) {
			Logger.debug("The search might be slow because all certificates have to be parsed to check if they match some of the given search criteria.");
		}
		
		CertChainValidator2 certValidationParams = null;
		if (null != trustedCAIdFilter) {
			try {
				certValidationParams = dbSession.getCertificateValidator(con).getChainValidator(getOrgId(), con);
			} catch (Exception ex) {
				throw new StatusException("Could not get a certificate chain validator to match the trusted CA ID of the searched SoftSignUnits: " + ex.getMessage(), ex);
			}
		}
		
		// Without certificate filters the query limit is the page length combined with the start
		// index through BooleanUtils.addToLong at offset 0, and the loop below skips the first
		// startIndex entries. With filters resultListMaxLen stays null, so no limit reaches
		// createQuery.
		Long getResultListStartIndex = getResultListStartIndex();
		Long resultListMaxLen = noCertificateFilter ? getResultListMaxLen() : null;
		Long getCount = null;
		if (null != resultListMaxLen) {
			getCount = resultListMaxLen.longValue();
			if (null != getResultListStartIndex) {
				getCount = BooleanUtils.addToLong(getCount, getResultListStartIndex.longValue());
			}
			super.resultListMaxLen = getCount;
		} else {
			super.resultListMaxLen = 100L;
		}
		super.resultListStartIndex = 0L;
		statusText = "Query database for matching softkeys";
		
		boolean getCompleteSoftSignUnitList = accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", dbSession, con);
		SoftSignUnitIdProf softSignUnitIdProf = getSoftSignUnitService().createQuery(certProfileFilter, getCompleteSoftSignUnitList, includeCertInForm, true, getCount, getFilterOwnerId(), getSessionUserId(), getOrgId());
		List<SoftSignUnitIdProf> allSoftSignUnitIdProf = getSoftSignUnitService().listSoftSignUnitsByProfile(softSignUnitIdProf, getOrgId());
		
		long numberOfSoftkeys = allSoftSignUnitIdProf.size();
		listResultMap = new LinkedHashMap<>();
		long overallResultCount = 0L;
		statusText = "Query database for overall number of matching softkeys";
		// With a page limit the real total needs a second count query without offset or limit;
		// otherwise the fetched size is the total, later replaced by the number of filter matches.
		if (numberOfSoftkeys > 0L) {
			if (null != resultListMaxLen) {
				softSignUnitIdProf.setResultOffset(0L);
				softSignUnitIdProf.setResultLimit(null);
				overallResultCount = getSoftSignUnitService().countSoftSignUnitsByProfile(softSignUnitIdProf, getOrgId());
				Logger.trace("The query for softkeys has " + overallResultCount + " results but only the first " + resultListMaxLen + " will be returned to the browser since the browser did not want the whole list.");
			} else {
				overallResultCount = numberOfSoftkeys;
			}
			
			long startIndex = 0L;
			if (null != getResultListStartIndex) {
				startIndex = getResultListStartIndex.longValue();
			}
			
			try {
				long count = 0L;
				long indexOfSoftkey = 0L;
                // startIndex counts matching units, not rows: start 20 skips the first 20 units
                // that pass the filters. Without filters at most one page is fetched; with filters
                // every match after the start is returned.
                for (SoftSignUnitIdProf softSignUnit : allSoftSignUnitIdProf) {
					// cancelled is checked per unit so a long filtered scan can be aborted; the
					// StatusException is rewrapped by the catch below.
					if (cancelled) throw new StatusException("The retrieval of softkeys was canceled");
					if (noCertificateFilter || matchCertificate(softSignUnit, cbCertKUDigitalSignature, cbCertKUNonRepudiation, cbCertKUKeyEncipherment, cbCertKUDataEncipherment, cbCertKUKeyAgreement, cbCertKUKeyCertSign, cbCertKUCRLSign, cbCertKUEncipherOnly, cbCertKUDecipherOnly, cbCertKUTSPSigning, cbCertKUOCSPSigning, cbCertKUTrustedListSigning, cbCertKUTLSClientAuthentication, cbCertKUEmailSigning, certCN, certCountry, certSP, certLocation, certStreet, certZipCode, certOrg, certOU, certEMail, certDNSName, certECCCurveFilter, rsaKeyLenFilter, certHashAlgOidFilter, trustedCAIdFilter, certValidationParams, con).getValue()) {
						// Skip unnecessary softkeys depending on start index and limit.
						if (indexOfSoftkey >= startIndex) {
							Map<String, Object> singleSoftSignUnitMap = getSoftSignUnitIdProfDetails(softSignUnit);
							listResultMap.put(softSignUnit.getId().toString(), singleSoftSignUnitMap);
							count ++;
							if (count % 100 == 0) {
								Logger.trace("So far " + count + " softkeys match the query.");
							}
                        }
						indexOfSoftkey ++;
                    }
                }
				Logger.trace("Overall " + count + " softkeys match the query.");
				// With filters the overall count is the number of matching units, because the
				// database count cannot apply certificate filters.
				if (!noCertificateFilter) {
					overallResultCount = indexOfSoftkey;
                }
            } catch (Exception exp) {
                throw new StatusException("Failed to generate a REST response list for the matching softkeys found in the database: " + exp.getMessage(), exp);
            }
		}
		if (isCountRequested()) {
			listResultMap.put("overallResultCount", overallResultCount);
			listResultMap.put("resultListMaxLen", resultListMaxLen);
			listResultMap.put("resultListStartIndex", getResultListStartIndex);
		}
		return listResultMap;
	}

	/**
	 * Tests whether the certificate of the specified SoftSignUnit matches the specified filter criteria.
	 * A filter criterium which is null is not evaluated.
	 * @param softSignUnit - the SoftSignUnit whose certificate shall be evaluated by the filter criteria.
	 * @param certEMail - filter criterium for the e-mail address in the subjectAltName extension.
	 * @param certDNSName - filter criterium for the dNSNames in the subjectAltName extension.
	 * @param certECCCurveFilter - filter criterium for the curve of an ECC public key.
	 * @param rsaKeyLenFilter - filter criterium for the public key length: "&lt;2048", "&gt;4096" or a bit length.
	 * @param certHashAlgOidFilter - filter criterium for the hash algorithm of the certificate.
	 * @param trustedCAIdFilter - filter criterium for the trusted CA ID of the issuer.
	 * @param certValidationParams - validation parameters used to validate the certificate chain for the trusted CA ID filter.
	 * @param con - database connection.
	 * @return the certificate of the SoftSignUnit and whether it matches all specified filter criteria.
	 * @throws StatusException - if the certificate contains several extensions of the same type.
	 */
	private final static KeyValuePair<X509CertImpl, Boolean> matchCertificate(SoftSignUnitIdProf softSignUnit, Boolean cbCertKUDigitalSignature, Boolean cbCertKUNonRepudiation, Boolean cbCertKUKeyEncipherment, Boolean cbCertKUDataEncipherment, Boolean cbCertKUKeyAgreement, Boolean cbCertKUKeyCertSign, Boolean cbCertKUCRLSign, Boolean cbCertKUEncipherOnly, Boolean cbCertKUDecipherOnly, Boolean cbCertKUTSPSigning, Boolean cbCertKUOCSPSigning, Boolean cbCertKUTrustedListSigning, Boolean cbCertKUTLSClientAuthentication, Boolean cbCertKUEmailSigning, String certCN, String certCountry, String certSP, String certLocation, String certStreet, String certZipCode, String certOrg, String certOU, String certEMail, String certDNSName, String certECCCurveFilter, String rsaKeyLenFilter, String certHashAlgOidFilter, Integer trustedCAIdFilter, CertChainValidator2 certValidationParams, Connection con) throws StatusException, SQLException, ErrorCodeException {
		// The certificate is loaded by unit ID and org. Each string filter is a case-insensitive
		// substring test: certCN "ler" matches a CN of "Muller", while a certificate without CN
		// never matches a set certCN. The first failing filter returns FALSE together with the
		// parsed certificate so callers can reuse it.
		X509CertImpl cert = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getCertificate(softSignUnit.getId(), softSignUnit.getOrgId());
		
		DistinguishedName certSubject = cert.getSubject();
		if (null != certCN && (null == certSubject.getCommonName() || !certSubject.getCommonName().toLowerCase().contains(certCN.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certCountry && (null == certSubject.getCountry() || !certSubject.getCountry().toLowerCase().contains(certCountry.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certSP && (null == certSubject.getStateOrProvince() || !certSubject.getStateOrProvince().toLowerCase().contains(certSP.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certLocation && (null == certSubject.getLocality() || !certSubject.getLocality().toLowerCase().contains(certLocation.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certStreet && (null == certSubject.getStreet() || !certSubject.getStreet().toLowerCase().contains(certStreet.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certZipCode && (null == certSubject.getPostalCode() || !certSubject.getPostalCode().toLowerCase().contains(certZipCode.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certOrg && (null == certSubject.getOrganization() || !certSubject.getOrganization().toLowerCase().contains(certOrg.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != certOU && (null == certSubject.getOrganizationalUnit() || !certSubject.getOrganizationalUnit().toLowerCase().contains(certOU.toLowerCase()))) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		// Get the e-mail address and the DNS names from the subjectAltName extension.
		if (null != certEMail || null != certDNSName) {
			// The subjectAltName is read only when an e-mail or DNS filter is set; a missing
			// extension leaves both values null, which fails those filters, while more than one
			// extension is a StatusException.
			String e_mail = null;
			String[] dnsNames = null;

			CertificateExtension[] exts = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME));
			if (exts != null) {
				if (1 == exts.length) {
					StatementSet subjectAltNamesExt = (StatementSet) exts[0];
					e_mail = subjectAltNamesExt.getEmailAddress();
					dnsNames = subjectAltNamesExt.getDnsNames();
				} else {
					throw new StatusException("Found SoftSignUnit " + softSignUnit.getId() + " contains several subjectAltName extensions.");
				}
			}
			if (null != certEMail && (null == e_mail || !e_mail.toLowerCase().contains(certEMail.toLowerCase()))) {
				return new KeyValuePair<>(cert, Boolean.FALSE);
			}
			// The DNS filter passes when any one of the names contains the filter text.
			if (null != certDNSName) {
				boolean matchDnsName = false;
				if (null != dnsNames) {
					for (String dnsName : dnsNames) {
						if (dnsName.toLowerCase().contains(certDNSName.toLowerCase())) {
							matchDnsName = true;
							break;
						}
					}
				}
				if (!matchDnsName) {
					return new KeyValuePair<>(cert, Boolean.FALSE);
				}
			}
		}
		// Key usage bits default to false when the extension is absent, so a TRUE filter fails and
		// a FALSE filter passes for such certificates; the Boolean filters test for equality with
		// the bit.
		boolean keyUsageDigitalSignature = false;
		boolean keyUsageNonRepudiation = false;
		boolean keyUsageKeyEncipherment = false;
		boolean keyUsageDataEncipherment = false;
		boolean keyUsageKeyAgreement = false;
		boolean keyUsageKeyCertSign = false;
		boolean keyUsageCRLSign = false;
		boolean keyUsageEncipherOnly = false;
		boolean keyUsageDecipherOnly = false;
		CertificateExtension[] exts = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
		if (null != exts) {
			if (1 == exts.length) {
				KeyUsageExtension keyUsageExt = (KeyUsageExtension) exts[0];
				keyUsageDigitalSignature = keyUsageExt.isDigitalSignature();
				keyUsageNonRepudiation = keyUsageExt.isNonRepudiation();
				keyUsageKeyEncipherment = keyUsageExt.isKeyEncipherment();
				keyUsageDataEncipherment = keyUsageExt.isDataEncipherment();
				keyUsageKeyAgreement = keyUsageExt.isKeyAgreement();
				keyUsageKeyCertSign = keyUsageExt.isKeyCertSign();
				keyUsageCRLSign = keyUsageExt.isCrlSign();
				keyUsageEncipherOnly = keyUsageExt.isEncipherOnly();
				keyUsageDecipherOnly = keyUsageExt.isDecipherOnly();
			} else {
				throw new StatusException("Found SoftSignUnit " + softSignUnit.getId() + " contains several keyUsage extensions.");
			}
		}
		if (null != cbCertKUDigitalSignature && cbCertKUDigitalSignature.booleanValue() != keyUsageDigitalSignature) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUNonRepudiation && cbCertKUNonRepudiation.booleanValue() != keyUsageNonRepudiation) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUKeyEncipherment && cbCertKUKeyEncipherment.booleanValue() != keyUsageKeyEncipherment) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUDataEncipherment && cbCertKUDataEncipherment.booleanValue() != keyUsageDataEncipherment) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUKeyAgreement && cbCertKUKeyAgreement.booleanValue() != keyUsageKeyAgreement) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUKeyCertSign && cbCertKUKeyCertSign.booleanValue() != keyUsageKeyCertSign) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUCRLSign && cbCertKUCRLSign.booleanValue() != keyUsageCRLSign) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUEncipherOnly && cbCertKUEncipherOnly.booleanValue() != keyUsageEncipherOnly) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUDecipherOnly && cbCertKUDecipherOnly.booleanValue() != keyUsageDecipherOnly) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		// Now check the extended key usage.
		boolean extKeyUsageOcspSigning = false;
		boolean extKeyUsageTSPSigning = false;
		boolean extKeyUsageTlsClientAuhtentication = false;
		boolean extKeyUsageTrustedListSigning = false;
		boolean extKeyUsageEMailSigning = false;
		// Extended key usages follow the same rule: without the extension all five are false, and
		// several extensions are a StatusException.
		CertificateExtension[] extKeyUsageExts = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.EXT_KEY_USAGE));
		if (null != extKeyUsageExts) {
			if (1 == extKeyUsageExts.length) {
				ExtendedKeyUsageExtension2 extKeyUsageExt = (ExtendedKeyUsageExtension2) extKeyUsageExts[0];
				extKeyUsageOcspSigning = extKeyUsageExt.isOcspSigning();
				extKeyUsageTSPSigning = extKeyUsageExt.isTimeStamping();
				extKeyUsageTrustedListSigning = extKeyUsageExt.isTrustListSigning();
				extKeyUsageTlsClientAuhtentication = extKeyUsageExt.isClientAuth();
				extKeyUsageEMailSigning = extKeyUsageExt.isEmailProtection();
			} else {
				throw new StatusException("Found SoftSignUnit " + softSignUnit.getId() + " contains several extKeyUsage extensions.");
			}
		}
		if (null != cbCertKUTSPSigning && cbCertKUTSPSigning.booleanValue() != extKeyUsageTSPSigning) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUOCSPSigning && cbCertKUOCSPSigning.booleanValue() != extKeyUsageOcspSigning) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUTrustedListSigning && cbCertKUTrustedListSigning.booleanValue() != extKeyUsageTrustedListSigning) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUTLSClientAuthentication && cbCertKUTLSClientAuthentication.booleanValue() != extKeyUsageTlsClientAuhtentication) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		if (null != cbCertKUEmailSigning && cbCertKUEmailSigning.booleanValue() != extKeyUsageEMailSigning) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}

		// Check the hash algorithm of the certificate.
		if (null != certHashAlgOidFilter && !cert.getHashAlgorithm().getName().equalsIgnoreCase(certHashAlgOidFilter)) {
			return new KeyValuePair<>(cert, Boolean.FALSE);
		}
		
		// Check the curve of an ECC public key.
		if (null != certECCCurveFilter) {
			// The hash filter compares the algorithm name and the curve filter the curve's text,
			// both case-insensitively; a certificate without an EC key never matches a curve
			// filter.
			EcContentSigner ecPublicKey = cert.getEcPublicKey();
			if (ecPublicKey == null || !ecPublicKey.getCurve().toString().equalsIgnoreCase(certECCCurveFilter)) {
				return new KeyValuePair<>(cert, Boolean.FALSE);
			}
		}
		if (null != rsaKeyLenFilter) {
			// The shift multiplies by 8, so a length of 256 becomes 2048: it matches filter "2048"
			// but fails both "<2048" and ">4096". A length of 0 never matches, and a filter that
			// is neither a range form nor a number throws NumberFormatException.
			int keyLength = cert.getPublicKeyLength() << 3;
			if (0 == keyLength) {
				// no key length --> not matching.
				return new KeyValuePair<>(cert, Boolean.FALSE);
			}
			if ("<2048".equalsIgnoreCase(rsaKeyLenFilter)) {
				if (2048 <= keyLength) {
					return new KeyValuePair<>(cert, Boolean.FALSE);
				}
			} else if (">4096".equalsIgnoreCase(rsaKeyLenFilter)) {
				if (4096 >= keyLength) {
					return new KeyValuePair<>(cert, Boolean.FALSE);
				}
			} else if (Integer.parseInt(rsaKeyLenFilter) != keyLength) {
				return new KeyValuePair<>(cert, Boolean.FALSE);
			}
		}
		// If a check on the trusted ca was requested then check it.
		if (null != trustedCAIdFilter) {
			// The chain is validated at the earlier of expiry and now, so an expired certificate
			// is still judged at its last valid moment.
			Date certExpirationDate = cert.getNotAfter();
			Date now = new Date();
			if (certExpirationDate.after(now)) {
				certExpirationDate = now;
			}
			X509CertImpl trustedCACert = null;
			List<String> crlUrls = new ArrayList<>();
			List<String> commonNamesToDownload = new ArrayList<>();
			List<AbstractCertificate> certChainToDownload = new ArrayList<>();
    		boolean ignoreRootCaExpirationDate = true;
    		boolean isCertPathVerificationActive = true;
    		boolean checkForInvalidSignatures = false;
    		boolean useProviderDefault = false;
			int verified = certValidationParams.validate(cert, certExpirationDate, crlUrls, commonNamesToDownload, certChainToDownload, null, ignoreRootCaExpirationDate, isCertPathVerificationActive, checkForInvalidSignatures, null, useProviderDefault);
			if (1 != verified) {
				Logger.warn("Cannot match the trusteCaId of the certificate with SN=" + cert.getSerialNumber().toString(10) + " issued by " + cert.getIssuer().getName() + " since the certificate chain validation failed: " + (crlUrls.isEmpty() ? "" : crlUrls.get(0)));
				// If the certificate is not valid then it cannot belong to the searched trusted CA.
				return new KeyValuePair<>(cert, Boolean.FALSE);
			} else {
				// The second chain entry is taken as the CA to compare; fewer than two entries, a
				// CA without trusted CA ID or a different ID fails the filter.
				trustedCACert = (certChainToDownload.size() < 2) ? null : (X509CertImpl)certChainToDownload.get(1);
			}
			if (null == trustedCACert || null == trustedCACert.getTrustedCaId() || trustedCAIdFilter.intValue() != trustedCACert.getTrustedCaId().intValue()) {
				return new KeyValuePair<>(cert, Boolean.FALSE);
			}
		}

		// If none of the above cases matches, the certificate matches the search parameters.
		return new KeyValuePair<>(cert, Boolean.TRUE);
	}

	/**
	 * An absent cert_profile_filter means no profile restriction; a non-numeric value is a 400.
	 * Long.valueOf accepts only decimal, unlike the Long.decode used for cert_profile.
	 */
	private final Long getCertProfileFilter() throws ErrorCodeException {
		String certProfileIdFilter = getParameter("cert_profile_filter");

		if (null != certProfileIdFilter) {
			try {
				return Long.valueOf(certProfileIdFilter);
			} catch (NumberFormatException e) {
				throw new ErrorCodeException("Could not parse the specified cert_profile_filter integer to filter SoftSignUnits: " + e.getMessage(), 400, e);
			}
		}
		return null;
	}

	/**
	 * Reads the organisation's active signer assignment and exposes each role's unit under a fixed
	 * key; with no assignment the map is empty. Access uses the complete-list permission.
	 */
	private final Map<String, Object> getActiveSoftSignUnits(AppContext dbSession, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", dbSession, con)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get list of soft sign units.", 403);
		}
		ActiveSoftSignDao activeSoftDao = new ActiveSoftSignDao(dbSession, getAuthContext());
		Long orgId = getOrgId();
		ActiveSoftSign activeSoftSignature = activeSoftDao.findActive(orgId, con);
		Map<String, Object> actSoftMap = new HashMap<>();
		if (activeSoftSignature != null) {
			actSoftMap = toDataMap(activeSoftSignature);
			actSoftMap.put("tl-signunit", activeSoftSignature.getTrustListSignUnit());
			actSoftMap.put("ocsp-signunit", activeSoftSignature.getOcspSignUnit());
			actSoftMap.put("crl-signunit", activeSoftSignature.getCrlSignUnit());
			actSoftMap.put("tsp-signunit", activeSoftSignature.getTimestampSignUnit());
			actSoftMap.put("root-signunit", activeSoftSignature.getRootSignUnit());
			actSoftMap.put("cert-export-zip-signunit", activeSoftSignature.getCertExportSignUnit());
		}
		return actSoftMap;
	}

	/**
	 * Collects the session user's group memberships and adds the seals linked to those groups
	 * under linkedseals; with no memberships or no linked seals resultMap is left unchanged.
	 */
	private final void getLinkedSeals(AppContext dbSession, Connection con) throws StatusException {
		SoftSignUserGrpDao softUserGrpDao = new SoftSignUserGrpDao(dbSession, null);

		Long userId = getSessionUserId();
		List<Long> dirIds = UserGroupResolver.forAccess(accessChecker, getOrgId()).selectAll().findMemberships(userId, con, false);
		if (dirIds == null || dirIds.isEmpty()) {
			return;
		}
		
		Map<Long, Map<String, Object>> map = softUserGrpDao.getLinkedSealsForGroups(dirIds, dbSession, con);
		
		if (map.isEmpty()) {
			return;
		}
		
		resultMap.put("linkedseals", map);
	}
	
	/**
	 * Users may always list their own units, compared case-insensitively with the session user
	 * name; someone else's need the list permission. A read failure is logged and yields an empty
	 * map, and inactive units are left out.
	 */
	private final Map<String, Object> getAvailableSoftSignUnits(String userName, AppContext dbSession, Connection con) throws ErrorCodeException {
		if (!userName.equalsIgnoreCase(accessChecker.getSessionUserName()) && !accessChecker.checkPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", dbSession, con)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get list of accessible soft sign units.", 403);
		}
		Logger.info("Get all available signunits for user '" + userName + "'.");

        Map<String, Object> map = new HashMap<>();
		// Look up the SecSign ID of the specified user.
		SecSignID secSignID = loadSecSignId(userName, dbSession, con);
		List<SoftSignUnit> availSS = null;
        try {
            availSS = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().findAvailable(secSignID.getUserIdId(), getOrgId());
        } catch (Exception ex) {
            Logger.error(ex, "Could not read the available SoftSignUnits of SecSign ID " + userName + " from the database");
        }
        
		if (availSS != null) {
    		for (SoftSignUnit key : availSS) {
    			if (key.isActive()) {
    				Logger.trace("Add signunit with ID '" + key.getId() + "' because it is available.");
    				Map<String, Object> entry = softSignUnitToMap(key, true);
    				map.put(String.valueOf(key.getId()), entry);
    			} else {
    				Logger.trace("Skip signunit with ID '" + key.getId() + "' because it is not active and therefore it is not available.");
    			}				
    		}
		}
		return map;
	}
	
	/**
	 * The soft sign units available to the SecSign ID of the session.
	 */
	private final Map<String, Object> getSecSignIdData(AppContext dbSession, Connection con) throws ErrorCodeException {
		return getAvailableSoftSignUnits(accessChecker.getSessionUserName(), dbSession, con);
	}

	/**
	 * Parses a PEM CSR, verifies its signature and reports its contents in the shape of a
	 * certificate profile plus lists of unsupported items. A null, undecodable or badly signed
	 * request is a 400, and only the first PEM block is read.
	 */
	private final Map<String, Object> getCsrDetails(String csrPEM, Connection con) throws ErrorCodeException {
		if (null == csrPEM) {
			throw new ErrorCodeException("The uploaded certificate signing request to parse is null.", 400);
		}
		
		HttpResponse[] csrPEMDecoded = null;
		try {
			csrPEMDecoded = CertificateHashUtil.decodePem(csrPEM.getBytes(StandardCharsets.UTF_8));
		} catch (ParseException ex) {
			throw new ErrorCodeException("Could not PEM decode the uploaded certification request to get details about: " + ex.getMessage(), 400, ex);
		}
		if (null == csrPEMDecoded) {
			throw new ErrorCodeException("Could not decode the PEM encoded certification request to get details about.", 400);
		}
		byte[] csr = csrPEMDecoded[0].getData();
		CertificationRequest certSignReq = null;
		try {
			certSignReq = new CertificationRequest(csr);
			// A request whose signature does not verify is rejected like unparsable input.
			if (!certSignReq.verify()) {
				throw new ParseException("The signature of the uploaded uploaded certification request to get details about could not be verified.", 0);
			}
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not parse the uploaded certification request to get details about: " + ex.getMessage(), 400, ex);
		}
		
		CertProfile certProfile = new CertProfile();
		DistinguishedName subjectDN = certSignReq.getSubject();
		certProfile.setSubjectCommonName(subjectDN.getCommonName());
		certProfile.setSubjectGivenName(subjectDN.getGivenName());
		certProfile.setSubjectSurname(subjectDN.getSurname());
		certProfile.setSubjectTitle(subjectDN.getTitle());
		certProfile.setSubjectCountry(subjectDN.getCountry());
		certProfile.setSubjectStateOrProvince(subjectDN.getStateOrProvince());
		certProfile.setSubjectLocality(subjectDN.getLocality());
		certProfile.setSubjectStreet(subjectDN.getStreet());
		certProfile.setSubjectPostalCode(subjectDN.getPostalCode());
		certProfile.setSubjectOrganization(subjectDN.getOrganization());
		certProfile.setSubjectOrgUnit(subjectDN.getOrganizationalUnit());
		certProfile.setSubjectEmail(subjectDN.getEmailAddress());

		certProfile.setEcCurve(certSignReq.getEcPublicKey() == null ? null : certSignReq.getEcPublicKey().getCurve());
		// Only the first key usage byte is kept, masked to 0..255; a byte of -128 becomes 128, and
		// bits in later bytes are dropped.
		certProfile.setKeyUsageBits(certSignReq.getKeyUsage() == null ? null : Long.valueOf(Long.valueOf(certSignReq.getKeyUsage().getBits()[0] & 0xFF).longValue()));
		certProfile.setKeyLength(certSignReq.getPublicKey() == null ? null : Long.valueOf(certSignReq.getKeyLength()));
		certProfile.setKeyAlgorithm(certSignReq.getKeyAlgorithm());
		// Find the hash algorithm id.
		String hashAlgOID = certSignReq.getHashAlgOid();
		// The hash algorithm OID must match exactly one CryptoAlg row, and that row's ID rather
		// than the OID is stored in the profile.
		CryptoAlgDao cryptoAlgDao = new CryptoAlgDao(AppContext.getInstance(), getAuthContext());
		CryptoAlg cryptoAlg = new CryptoAlg();
		cryptoAlg.setOid(hashAlgOID);
		List<CryptoAlg> cryptoAlgList = null;
		try {
			cryptoAlgList = cryptoAlgDao.findByExample(cryptoAlg, con);
		} catch (SQLException ex) {
			throw new ErrorCodeException("Could not look up the certification request's hash algorithm " + hashAlgOID + " in the database: " + ex.getMessage(), 400, ex);
		}
		if (1 != cryptoAlgList.size()) {
			throw new ErrorCodeException("The certification request contains the unknown hash algorithm " + hashAlgOID, 400);
		}
		certProfile.setHashAlgId(cryptoAlgList.get(0).getId());
		Map<String, Object> map = new HashMap<>();
		// Get the subjectAltName of the PKCS10 request.
		StatementSet SAExt = certSignReq.getSubjectAltName();
		// DNS names are returned as csr_subject_dns_name0, csr_subject_dns_name1 and so on in
		// request order.
		String[] csrdnsnames = (SAExt == null) ? null : SAExt.getDnsNames();
		if (null != csrdnsnames) {
			for (int i = 0; i < csrdnsnames.length; i++) {
				String dnsname = csrdnsnames[i];
				map.put("csr_subject_dns_name" + i, dnsname);
			}
		}
		// When a subjectAltName exists its e-mail replaces the DN e-mail set above, even if the
		// extension holds no e-mail.
		if (null != SAExt) {
			certProfile.setSubjectEmail(SAExt.getEmailAddress());
			certProfile.setSubjectUpn(SAExt.getUserPrincipalName());
		}
		StringBuilder unsupportedCertExts = new StringBuilder();
		// Unsupported extensions and attributes are reported as comma-separated OID lists, or
		// empty strings when there are none.
		List<CertificateExtension> attribValues = certSignReq.getUnsupportedExtensions();
		if (null != attribValues) {
			Iterator<CertificateExtension> valuesIt = attribValues.iterator();
			while (valuesIt.hasNext()) {
				CertificateExtension curValue = valuesIt.next();
				if (unsupportedCertExts.length() > 0) {
					unsupportedCertExts.append(", ");
				}
				unsupportedCertExts.append(curValue.getExtensionId().toOidString());
			}
		}
		map.put("csr_unsupported_cert_exts", unsupportedCertExts.toString());
		StringBuilder unsupportedAttribs = new StringBuilder();		
		List<Attribute> signedAttributs = certSignReq.getUnsupportedAttributes();
		if (null != signedAttributs) {
			Iterator<Attribute> attribIt = signedAttributs.iterator();
			while (attribIt.hasNext()) {
				Attribute curAttrib = attribIt.next();
				if (unsupportedAttribs.length() > 0) {
					unsupportedAttribs.append(", ");
				}
				unsupportedAttribs.append(curAttrib.getAttrType().toOidString());
			}
		}
		map.put("csr_unsupported_attribs", unsupportedAttribs.toString());
		StringBuilder unrecognizedEKUs = new StringBuilder();
		// Each recognised extended key usage becomes one CrtProfExtKeyUsg carrying its OID, in the
		// fixed order below; OIDs the parser does not recognise are listed separately in
		// csr_eku_unsupported.
		List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>();
		ExtendedKeyUsageExtension2 ekuExt = certSignReq.getExtendedKeyUsage();
		if (null != ekuExt) {
			if(ekuExt.isOcspSigning()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.OCSP_SIGNING).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isTimeStamping()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.TIME_STAMPING).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isTrustListSigning()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.TRUST_LIST_SIGNING).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isClientAuth()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.CLIENT_AUTH).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isServerAuth()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.SERVER_AUTH).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isEmailProtection()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.EMAIL_PROTECTION).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isCodeSigning()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.CODE_SIGNING).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isSmartcardLogon()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.SMARTCARD_LOGON).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isDocumentSigning()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.DOCUMENT_SIGNING).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			if(ekuExt.isAnyExtendedKeyUsage()){
				CrtProfExtKeyUsg crtProfExtKeyUsage = new CrtProfExtKeyUsg();
				crtProfExtKeyUsage.setOid(Asn1ObjectId.of(Asn1ObjectId.ANY_EXTENDED_KEY_USAGE).toOidString());
				crtProfExtKeyUsgList.add(crtProfExtKeyUsage);
			}
			List<Asn1ObjectId> unrecognizedEKUsOIDs = ekuExt.getUnrecognizedOids();
			if (null != unrecognizedEKUsOIDs && !unrecognizedEKUsOIDs.isEmpty()) {
				Iterator<Asn1ObjectId> eKUsIt = unrecognizedEKUsOIDs.iterator();
				while (eKUsIt.hasNext()) {
					Asn1ObjectId curAttrib = eKUsIt.next();
					if (unrecognizedEKUs.length() > 0) {
						unrecognizedEKUs.append(", ");
					}
					unrecognizedEKUs.append(curAttrib.toOidString());
				}
			}
		}
		 // Add the details of the certification request to the result map.
		map.put("csrdetails", certProfileToMap(certProfile, crtProfExtKeyUsgList));
		map.put("csr_eku_unsupported", unrecognizedEKUs.toString());
		return map;
	}
	
	/**
	 * Revoke the certificate on the specified softkey at a Windows CA if its certificate profile refers to one.
	 * @param softSignUnitId - ID of the softkey to be revoked.
	 * @param reason - revocation reason.
	 * @param dbSession - database session.
	 * @param con - database connection.
	 * @throws ErrorCodeException
	 * @throws StatusException
	 */
	private final void revokeAtWindowsCa(Long softSignUnitId, int reason, AppContext dbSession, Connection con) throws ErrorCodeException, StatusException {
		getAccountService();
		CertProfileQuery certProfileQry = new CertProfileQuery(dbSession, getAuthContext());
		
		SoftSignUnitManager softSignUnitMan = new SoftSignUnitManager(dbSession, getAuthContext());
		SoftSignUnit softSignUnit = new SoftSignUnit();
		softSignUnit.setId(softSignUnitId);
		List<SoftSignUnit> allSoftSignUnits;
		try {
			allSoftSignUnits = softSignUnitMan.findMatching(softSignUnit, con);
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not query the certificates on SoftSignUnit " + softSignUnitId + " from the database for revocation: " + ex.getMessage(), 500, ex);
		}
		// The unit is reloaded by ID and must be unique; a unit without a stored profile is left
		// alone with a warning.
		int count = allSoftSignUnits.size();
		if (1 != count) {
			throw new ErrorCodeException("Found " + count + " certificates on SoftSignUnit " + softSignUnitId + " in the database instead of 1. Hence, cannot revoke the certificate.", 500);
		}
		softSignUnit = allSoftSignUnits.get(0);
			
		Long certProfileId = softSignUnit.getCertProfileId();
		if (null == certProfileId) {
			Logger.warn("Cannot determine whether the certificate of the SoftSignUnit with ID " + softSignUnitId + " should be revoke at the Windows CA too since the certificate profile ID has not been stored in the database.");
			return;
		}
		CertProfile certProfileKey = new CertProfile();
		certProfileKey.setId(certProfileId);
		List<CertProfile> certProfiles;
		try {
			certProfiles = certProfileQry.findByExample(certProfileKey, con);
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not query the certificate profile " + certProfileId + " from the database to revoke the certificate of the SoftSignUnit with ID " + softSignUnitId + " at a Windows CA: " + ex.getMessage(), 500, ex);
		}
		int certProfileCount = certProfiles.size();
		if (1 != certProfileCount) {
			throw new ErrorCodeException("Found " + certProfileCount + " certificate profiles with ID " + certProfileId + " in the database to revoke the certificate of the SoftSignUnit with ID " + softSignUnitId + " at a Windows CA instead of 1.", 500);
		}
		// A profile without a Windows CA name means the certificate is only revoked locally.
		String windowsCaName = certProfiles.get(0).getWindowsCaName();
		if (windowsCaName == null) {
			Logger.debug("The certificate of the SoftSignUnit with ID " + softSignUnitId + " has no reference to a Windows CA in its certificate profile with ID " + certProfileId + ". Therefore it will not be revoked at a Windows CA too.");
			return;
		}
		
		X509CertImpl cert2Revoke;
		try {
			cert2Revoke = new X509CertImpl(softSignUnit.getCertificate());
		} catch (Exception ex) {
			throw new ErrorCodeException("Could not parse the certificate of the SoftSignUnit " + softSignUnitId + " to revoke it at a Windows CA: " + ex.getMessage(), 500, ex);
		}
		Logger.info("Will revoke the SoftSignUnit's (" + softSignUnitId + ") certificate of " + cert2Revoke.getSubjectName() + " with SN=" + cert2Revoke.getSerialNumber() + " at a Windows CA.");
		// The serial number, the CA name and the reason code from the status update are handed to
		// AccountService.revokeCertificate.
		AccountService.revokeCertificate(cert2Revoke.getSerialNumber(), windowsCaName, reason);
	}

	@Override
	public StringBuilder getTemplateBuilder() {
		// The details page is chosen when resultMap holds authpwdisinitial; any other result
		// renders the generic soft sign unit page.
		if (resultMap.containsKey("authpwdisinitial")) {
			return buildSoftSignUnitDetailsPage();
		}
		return buildSoftSignUnitPage();
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedStatusCodes;
	}

	@NotNull
	private final SoftSignUnit createSoftSignUnitFromRequest(boolean soft, List<String> softNullAttributes) throws ErrorCodeException {
    	// Copies the editable attributes from the request into a new unit. With soft set, each
    	// missing text parameter is recorded in softNullAttributes under its attribute name so the
    	// caller can clear it; a missing cert_profile is not recorded and a non-numeric one is a
    	// 400.
    	Objects.requireNonNull(softNullAttributes, "createSoftSignUnitFromRequestData() nullAttributes is null.");
    	SoftSignUnit requestUnit = new SoftSignUnit();
		String usersEMailAdress = getParameter("certowneremail");
		if (soft && null == usersEMailAdress) {
			softNullAttributes.add("certowneremail");
    	}
    	requestUnit.setOwnerEmail(usersEMailAdress);
		String procedureName = getParameter("procedurename");
		if (soft && null == procedureName) {
			softNullAttributes.add("procedureName");
		}
    	requestUnit.setProcedureName(procedureName);
		String description = getParameter("description");
		if (soft && null == description) {
			softNullAttributes.add("description");
		}
    	requestUnit.setDescription(description);
		String certProfileIdStr = getParameter("cert_profile");
		if (StringUtils.isNotBlank(certProfileIdStr)) {
    		Long certProfileId = null;
    		try {
    			certProfileId = Long.decode(certProfileIdStr);
    		} catch (Exception ex) {
				throw new ErrorCodeException("cert_profile '" + certProfileIdStr + "' in update-soft-sign-unit request is no integer: " + ex.getMessage(), 400, ex);
    		}
    		requestUnit.setCertProfileId(certProfileId);
    	}
		return requestUnit;
	}

	/**
	 * Renders resultMap through the softsignunit template and fills %hsmactive% with whether an
	 * HSM is configured.
	 */
	private final StringBuilder buildSoftSignUnitPage() {
		StringBuilder allContent = getTemplateBuilderFor(resultMap, "softsignunit", true);
		HashMap<String, String> valuesForPlaceholders = new HashMap<>();
		valuesForPlaceholders.put("%hsmactive%", String.valueOf(AppContext.getInstance().getConfig().getHsm() != null));
		return StringUtils.replacePlaceholders(allContent, valuesForPlaceholders);
	}

	/**
	 * Renders one entry per certificate with its text dump and Base64 form; empty or unparsable
	 * data gives an entry with null values, and %hascertificate% is true only when at least one
	 * certificate parsed.
	 */
	private final StringBuilder buildCertificateListHtml(Collection<UserCertificate> certs) {
		StringBuilder whole = loadTemplate("pattern/pattern_details_cert_item.html");
		boolean found = false;
		StringBuilder insertBuilder = new StringBuilder();
		if(!CollectionUtils.isNullOrEmpty(certs)) {
			for(UserCertificate cert : certs) {
				StringBuilder builder = loadTemplate("pattern/pattern_details_cert_item_entry.html");
				String certDetails = null;
				String certPem = null;
				byte[] certData = cert.getCertificate();
				try {
					if(certData != null) {
						certDetails = new X509CertImpl(certData).toString();
						certPem = CertificateHashUtil.encodeBase64(certData);
					}
				} catch(ParseException|IOException ex) {
					Logger.error(ex, "Cannot parse certificate");
				}
				found |= StringUtils.isNotBlank(certDetails);
				Map<String, String> certMap = new HashMap<>();
				certMap.put("%certificate%", certDetails);
				certMap.put("%pemcertificate%", certPem);
				StringUtils.replacePlaceholders(builder, certMap);
				insertBuilder.append(builder);
			}
		}
		Map<String, String> contentMap = new HashMap<>();
		contentMap.put("%hascertificate%", String.valueOf(found));
		contentMap.put("%certificate-list%", insertBuilder.toString());
		StringUtils.fillTemplate(whole, contentMap, false);
		return whole;
	}
	
	/**
	 * The bytes under certificate are rendered as a one-item list and appended; placeholders are
	 * then filled in two passes, and only the second includes the rendered history.
	 */
	private final StringBuilder buildSoftSignUnitDetailsPage() {
		StringBuilder editBuilder = loadTemplate("pattern/pattern_softsignunit_details.html");
		Map<String, String> valueMap = toStringMap(resultMap);
		byte[] certData = (byte[])resultMap.get("certificate");
		UserCertificate cert = new UserCertificate();
		cert.setCertificate(certData);
		Collection<UserCertificate> certList = CollectionUtils.newList(new UserCertificate[] { cert });
		StringBuilder certBuilder = buildCertificateListHtml(certList);
		editBuilder.append(certBuilder);
		StringUtils.replacePlaceholders(editBuilder, valueMap);
		valueMap.put("%softsignunithistory%", TemplateRenderer.render(this, MapValues.getOrCreateSubMap(resultMap, "softsignunithistory")).toString());
		StringUtils.fillTemplate(editBuilder, valueMap, false);
		return editBuilder;
	}
}
