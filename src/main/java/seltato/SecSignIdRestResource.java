package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

public class SecSignIdRestResource extends UserRestResource {
    
    public static String restPath = "/rest/v1/SecSignId";

    private final IdProfileConfService currentSession() {
        try {
            return SecPkiSessionRegistry.getInstance().getIdProfileConfService();
        }
        catch (ErrorCodeException ece) {
            throw new IllegalStateException(ece.getMessage(), ece);
        }
    }

    public static String buildPath(Object secSignId) {
        return restPath + "/" + Objects.toString(secSignId, "").toLowerCase();
    }
    
    @Override
    public boolean isLoginRequired(Connection c) {
    	
    	boolean loginRequiredLegacy;
    	boolean loginRequiredMobile;
    	
    	
    	// first check if the current session is a 'legacy' request 
    	loginRequiredLegacy = isLegacyRequest()&&!isRedirectEnabled(); 
    	loginRequiredMobile = isMobileRequest()&&isRedirectEnabled();
    	
    	if (loginRequiredLegacy || loginRequiredMobile ){
    		// then check that that neither a certificate user nor a SecSign-ID has been found
    		long certificates = countCertificateUsers(c);
    		long secSignIDs = countSecSignIds(c);
    				
    		if (certificates < 1 && secSignIDs < 1){
    			// No login is needed for
    			// - a create QR code, 'mobile' request or
    			// - exist parameter or
    			// - a TOTP allowed request or
    			// - a 'legacy' request
    			if ((loginRequiredMobile && hasParameter("createqrcode")) 
    					|| hasParameter("exist") || hasParameter("totpallowed")){
    				loginRequired=false;
    			}
    			else {
    				if (loginRequiredLegacy) {
    					loginRequired=false;
    				} 
    			}
    		}    		
    		else {
    			if (loginRequiredMobile && hasParameter("totpallowed")){
    				loginRequired=false;
    			}
    		}
    	}

    	return loginRequired;    	
    }
    
    @Override
    public boolean hasLoggedInUser(){
    	if (session != null){
    		return session.isLoggedIn();
    	} else {
    		return false;
    	}    	
    }
    
    private boolean adminPwdChange;
    private boolean canUnblockDevices;
    private boolean blockMobDevice;
    private IdProfileConf idProfileConf;
    private UserConfig userConfig;

    @Override
    protected String[] getInfoParamNames2() {
        return MIGRATABLE_SECTIONS;        
    }

    
    private static final String[] MIGRATABLE_SECTIONS = new String[] {
        "secsignid", "restoration", "groups", "usergroups", "fido", 
        "smartcard", "password", "devices", "person", "idprofile", "shippingaddress", "extdata", 
        "status", "statistics", "history", "pwdstatistics", "bbs" , "totp", 
        "password", "certificate", "signunits", "sigimages", "usercontingent", "dltgraceperiod", "paymentinf"
    };
    // rights to read the external user details including personal data
    private static String[] fullAccessRightNames = {
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",	
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"     	
   	
    };
    
    // rights to read the external user details without personal data
    private static String[] accessRightNames = {
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",	
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
    	"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"     	
   	
    };
    
    
       
    @Override
	protected void executeGet(AppContext ctx, Connection c) throws SQLException, StatusException, ErrorCodeException {
		// determine if user is admin
    	if (session != null) {
    		adminPwdChange = session.isAdmin(ctx, c);
        }

        userConfig = loadUserConfig(getEffectiveOrgId(), ctx);

        if (getParamCount() == 2) {// Get user details by extguid, extPersonId or extEPPN

            SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getAuthContext());
            SecSignID foundId = null;
            if (getParam(0).equalsIgnoreCase("guid")) {

                /* get user names via GUID */
                SecSignID[] registeredIds = secSignIdBl.findByExtGuid(getParam(1), getEffectiveOrgId(), c);
                if (registeredIds != null && registeredIds.length >= 1) {
                    if (registeredIds.length > 1) {
                        UserStatusService serv = new UserStatusService(ctx, getAuthContext());
                        SecSignID activeSsi = serv.findActiveSecSignId(registeredIds, c);
                        if (activeSsi != null) {
                            foundId = activeSsi;
                        } else {
                            throw new ErrorCodeException("Found " + registeredIds.length + " SecSign IDs via " + getParam(0) + " with value " + getParam(1) + '.', 409);
                        }
                    } else {
                        foundId = registeredIds[0];
                    }
                } else {
                    throw new ErrorCodeException("A SecSign ID could not be found via " + getParam(0) + " with value " + getParam(1) + '.', 404);
                }

            } else if (getParam(0).equalsIgnoreCase("eppn")) {

                /* get user names via EPPN */
                SecSignID[] registeredIds = secSignIdBl.findByExtEppnShibboleth(getParam(1), getEffectiveOrgId(), c);
                if (registeredIds != null && registeredIds.length >= 1) {
                    if (registeredIds.length > 1) {
                        UserStatusService serv = new UserStatusService(ctx, getAuthContext());
                        SecSignID activeSsi = serv.findActiveSecSignId(registeredIds, c);
                        if (activeSsi != null) {
                            foundId = activeSsi;
                        } else {
                            throw new ErrorCodeException("Found " + registeredIds.length + " SecSign IDs via " + getParam(0) + " with value " + getParam(1) + '.', 409);
                        }
                    } else {
                        foundId = registeredIds[0];
                    }
                } else {
                    throw new ErrorCodeException("A SecSign ID could not be found via " + getParam(0) + " with value " + getParam(1) + '.', 404);
                }

            } else if (getParam(0).equalsIgnoreCase("extpersonid")) {

                /* get user names via extPersonId */
                SecSignID[] registeredIds = secSignIdBl.findByExtPersonId(getParam(1), getEffectiveOrgId(), c);
                if (registeredIds != null && registeredIds.length >= 1) {
                    if (registeredIds.length > 1) {
                        UserStatusService serv = new UserStatusService(ctx, getAuthContext());
                        SecSignID activeSsi = serv.findActiveSecSignId(registeredIds, c);
                        if (activeSsi != null) {
                            foundId = activeSsi;
                        } else {
                            throw new ErrorCodeException("Found " + registeredIds.length + " SecSign IDs via " + getParam(0) + " with value " + getParam(1) + '.', 409);
                        }
                    } else {
                        foundId = registeredIds[0];
                    }
                } else {
                    throw new ErrorCodeException("A SecSign ID could not be found via " + getParam(0) + " with value " + getParam(1) + '.', 404);
                }

            } else {
                throw this.unknownParameterError();
            }

            Logger.logVerbose("Getting User Details for SecSign ID " + foundId.getUserName());
            this.resultMap = collectUserDetails(foundId, ctx, c);

        } else if (getParamCount() == 1) {// Get a SecSignID
            this.resultMap = querySecSignId(getParam(0), ctx, c);

        } else if (getParamCount() == 0) {// Get the list of SecSign IDs

            this.resultMap = createCertificateUser(ctx, c);
        } else {
            throw this.wrongParameterCountError();
        }
    }	    
    
    
    @Override
	protected void executePost(AppContext ctx, Connection c) throws SQLException, StatusException, ErrorCodeException {
        if (countSecSignIds(c) < 1 && countCertificateUsers(c) < 1) {// creation of first SecSignId

            if (isRedirectEnabled()) {
                throw this.wrongParameterCountError();
            }

            resultMap = createFirstSecSignId(ctx, c);
            return;
        }

        if (session == null) {
            Logger.logError("Session is null in processPost of SecSign ID REST request.");
        } else {
            adminPwdChange = session.isAdmin(ctx, c);
        }

        if (isRedirectEnabled()) {
            if ((getParamCount() != 2) && (getParamCount() != 3) && (getParamCount() != 4)) {// SecSignId/<SecSignID>
                updateSecSignId(getParam(0), ctx, c);

            } else if (getParam(0).equalsIgnoreCase("guid")) {// Deactivate (lock) a user account via its GUID

                if (Boolean.parseBoolean(getParameter(new String[]{"lock"}))) {// mandatory parameter 'lock'
                    lockSecSignIdByGuid(getParam(1), ctx, c);

                } else {
                    throw this.unknownPostedParameterError();
                }

            } else if (getParam(0).equalsIgnoreCase("extpersonid")) {// Update a user account found via its extPersonId
                /* get user names via extPersonId */

                SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getAuthContext());
                SecSignID[] registeredIds = secSignIdBl.findByExtPersonId(getParam(1), getEffectiveOrgId(), c);
                SecSignID foundId = null;

                if (registeredIds != null && registeredIds.length >= 1) {
                    if (registeredIds.length > 1) {
                    	UserStatusService serv = new UserStatusService(ctx, getAuthContext());
                        SecSignID activeSsi = serv.findActiveSecSignId(registeredIds, c);
                        if (activeSsi != null) {
                            foundId = activeSsi;
                        } else {
                            throw new ErrorCodeException("Found " + registeredIds.length + " SecSign IDs via " + getParam(0) + " with value " + getParam(1) + '.', 409);
                        }
                    } else {
                        foundId = registeredIds[0];
                    }
                } else {
                    throw new ErrorCodeException("A SecSign ID could not be found via " + getParam(0) + " with value " + getParam(1) + '.', 404);
                }

                updateSecSignId(foundId.getUserName(), ctx, c);	// use already existing update service
            } else {

                String secSignID = getParam(0).toLowerCase();
                String serviceName = getParam(1).toLowerCase();
                String serviceName2 = null;

                if (getParamCount() == 3) {
                    serviceName2 = getParam(2).toLowerCase();
                }
				switch (serviceName) {
					case "status":
						updateUserStatus(secSignID, ctx, c);
						break;
					case "password":
						if (serviceName2 == null) {
							// update a user's password
							resultMap = updatePasswordForUser(secSignID, ctx, c);
						} else if ("reset".equals(serviceName2)) {
							// reset a user's password
							if ("otp".equalsIgnoreCase(
                                        getParameter(new String[]{"type"}))) {
								resultMap = resetPasswordTemporary(
										secSignID, ctx, c);
							} else {
								resultMap = resetPassword(secSignID,
										ctx, c);
							}
						}
						if ("update".equals(serviceName2)) {
							// update a user's password
							resultMap = updatePasswordForUser(secSignID,
									ctx, c);
						}
						break;
					case "extguid":
						updateExtGuid(secSignID, ctx, c);
						break;
					case "extpersonid":
						updateExtPersonId(secSignID, ctx, c);
						break;
					case "extcustomerid":
						updateExtCustomerId(secSignID, ctx, c);
						break;
					case "extdata":
						updateExtData(secSignID, ctx, c);
						break;
					default:
						throw this.unknownParameterError();
				}
			}

        } else if (hasParameter("usergroup") || hasParameter("org")) {
            // scope specification by user group and/or org (one of them is needed)
            Long userGroup = null;
            String userGroupStr = getParameter(new String[]{"usergroup"});
            if (StringUtils.hasText(userGroupStr)) {
                try {
                    userGroup = Long.valueOf(userGroupStr);
                } catch (NumberFormatException nfe) {
                    throw new ErrorCodeException("No valid usergroup id specified: " + nfe.getMessage(),
                            400, nfe);
                }
            }
            Long org = null;
            String orgStr = getParameter(new String[]{"org"});
            if (StringUtils.hasText(orgStr)) {
                try {
                    org = Long.valueOf(orgStr);
                } catch (NumberFormatException nfe) {
                    throw new ErrorCodeException("No valid org id specified: " + nfe.getMessage(),
                            400, nfe);
                }
            }
            if (userGroup == null && org == null) {
                throw new ErrorCodeException(
                        "Neither org id nor usergroup specified for admin/internal user",
                        400);
            }
            resultMap = deleteUserContact(org, userGroup, ctx, c);

        } else {
            resultMap = createSecSignId(ctx, c);
        }
    }
    
    private void updateSecSignId(String secSignID, AppContext ctx, Connection c) throws ErrorCodeException, StatusException, SQLException {
        String service = getParameter(new String[] {"update"});

        if (service == null) {
            throw this.unknownPostedParameterError();
        }
        switch (service.toLowerCase()) {
            case "migration":
                resultMap = migrateSecSignId(secSignID, ctx, c);
                break;
            case "status":
                updateUserStatus(secSignID, ctx, c);
                break;
            case "restoration":
                resultMap = enableRestoration(secSignID, ctx, c);
                break;
            case "groups":
                updateCustomerIdViaSecSignId(secSignID, ctx, c);
                break;
            case "cntngntusertypeid":
                updateUserContingentType(secSignID, ctx, c);
                break;
            case "idprofile":
                updateIdProfile(secSignID, ctx, c);
                break;
            case "sendconfirmmail":
                sendConfirmMail(secSignID, ctx, c);
                break;
            case "confirmmail":
                final boolean confirmMail = true;
                final boolean confirmMobile = false;
                final boolean confirmLandline = false;
                confirmContactData(secSignID, confirmMail, confirmMobile, confirmLandline, ctx, c);
                break;
            case "sendconfirmsms":
                sendConfirmSms(secSignID, ctx, c);
                break;
            case "confirmmobilephonenr":
                final boolean confirmMail1 = false;
                final boolean confirmMobile1 = true;
                final boolean confirmLandline1 = false;
                confirmContactData(secSignID, confirmMail1, confirmMobile1, confirmLandline1, ctx, c);
                break;
            case "voicecallconfirm":
                throw unknownPostedParameterError();
            case "confirmlandlinenr":
                final boolean confirmMail2 = false;
                final boolean confirmMobile2 = false;
                final boolean confirmLandline2 = true;
                confirmContactData(secSignID, confirmMail2, confirmMobile2, confirmLandline2, ctx, c);
                break;
            case "pwd":
                resultMap = updatePasswordForUser(secSignID, ctx, c);
                break;
            case "pwdreset":
                resultMap = resetPassword(secSignID, ctx, c);
                break;
            case "logintype":
                updateLoginType(secSignID, ctx, c);
                break;
            case "loginmethod":
                updateLoginMethodChecked(secSignID, ctx, c);
                break;
            case "totpsecret":
                updateTotpSecretChecked(secSignID, ctx, c);
                break;
            case "extdata":
                updateExtData(secSignID, ctx, c);
                break;
            case "extguid":
                updateExtGuid(secSignID, ctx, c);
                break;
            case "extloginname":
            case "extusername":
                updateExtLoginName(secSignID, ctx, c);
                break;
            case "extpersonid":
                updateExtPersonId(secSignID, ctx, c);
                break;
            case "extcustomerid":
                updateExtCustomerId(secSignID, ctx, c);
                break;
            case "exteppnshibboleth":
                updateExtEppn(secSignID, ctx, c);
                break;
            case "extemployeeno":
                updateExtEmployeeNumber(secSignID, ctx, c);
                break;
            case "bbs":
                updateBbsAndExportData(secSignID, ctx, c);
                break;
            case "softkey":
                updateSoftKey(secSignID, ctx, c);
                break;
            case "dltgraceperiod":
                updateDeletionGracePeriod(secSignID, ctx, c);
                break;
            default:
                throw this.unknownPostedParameterError();
        }
    }
    
    private void updateUserContingentType(String secSignID, AppContext ctx, Connection c) throws ErrorCodeException {
        if (!session.hasRight("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType", (ProviderSupplier) ctx, c)) {
            throw new ErrorCodeException("User is not allowed to update cntngntUserTypeId", 403);
        }

        SecSignID ssid = findSecSignId(secSignID, true, ctx, c);
        Long cntngntUserTypeId = this.getLongValue(new String[]{"cntngntUserTypeId"});
        boolean setAccessRights = this.getBoolValue(new String[]{"setaccessrights"});
        SecPkiSessionRegistry.getInstance().getUserContingentService().updateContingentType(ssid, cntngntUserTypeId, setAccessRights);
    }

    @Override
    protected void executePut(AppContext ctx, Connection c) throws SQLException, StatusException, ErrorCodeException {
        if (session != null) {
            adminPwdChange = session.isAdmin(ctx, c);
        }

        if (getParamCount() == 3) {// delete a device certificate of a SecSign ID

            String userName = getStringParam("SecSignId");
            Long deviceId = getLongParam("Certificate");

            if (userName != null && deviceId != null) {
                deleteCertificate(userName, deviceId, ctx, c);
            } else {
                throw this.unknownParameterError();
            }
            return;
        } else if (getParamCount() == 2) { // Delete a user by PUT GUID

            if (getParam(0).equalsIgnoreCase("guid")) {
                deleteByGuid(getParam(1), ctx, c);

            } else if (getParam(1).equalsIgnoreCase("softkey")) {// destroy a soft key

                deleteSoftKey(getParam(0), ctx, c);

            } else {// unknown parameters

                throw this.unknownParameterError();
            }
            return;
        } else if (getParamCount() != 1) {

            throw this.wrongParameterCountError();
        }
        String[] userList = this.getParamArray(0);
        boolean isAdminDelete = false;
        String comment = null;

        if (session != null && session.getUserName() != null) {
            Logger.logInfo("DELETE SecSign ID REST request was called by SecSign ID " + session.getUserName() + " in the dashboard, so we use the UserConfig behavior.");
            isAdminDelete = true;
        }

        if (userList == null) {
            return;
        }

        if (isAdminDelete) {
            comment = "Deleted in dashboard by user " + session.getUserName();
        }
        progress = 0;
        progressMax = userList.length;
        for (String userName : userList) {
            progress++;
            customPath = "Deleting user '" + userName + "'";
            if (cancelled) {
                throw new ErrorCodeException("Deletion of " + userName + " was canceled.", 422);
            }
            deleteUser(userName, ctx, isAdminDelete, comment, c);

        }
    }
    
    private void sendConfirmMail(String secSignID, AppContext ctx, Connection c) throws ErrorCodeException {
        if (!secSignID.equalsIgnoreCase(session.getUserName()) && !session.hasRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", (ProviderSupplier) ctx, c)) {
            throw new ErrorCodeException("User '" + session.getDisplayName() + "' is not allowed to update idprofile data.", 403);
        }

        try {
            IdServerClient idSrv = getIdServerClient();
            String localeExt = null;
            if (!idSrv.sendConfirmationMail(secSignID, getEffectiveOrgId(), localeExt, c)) {
                throw new ErrorCodeException("Could not sent mail with mail address confirmation code to SecSign ID " + secSignID, 500);
            }
        } catch (CodedAuthException ce) {

            if (ce.getCode() == 17) {
                throw new ErrorCodeException("Cannot send mail with mail address confirmation code to SecSign ID: " + ce.getMessage(), 6500000, new String[]{secSignID}, ce);
            } else {
                throw new ErrorCodeException("Cannot send mail with mail address confirmation code to SecSign ID: " + ce.getMessage(), 500, ce);
            }

        }
    }

    private void sendConfirmSms(String secSignID, AppContext ctx, Connection c) throws ErrorCodeException {
        try {
            InetAddress clientAddr = getClientAddress();
            String cliAddrStr = (clientAddr != null) ? clientAddr.getHostAddress() : null;
            String locale = getRequest().getLocaleName();
            Logger.logInfo("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID '" + secSignID + "'.");
            SecSignID ssi = loadSecSignId(secSignID, ctx, c);
            IdServerClient idSrv = getIdServerClient();
            idSrv.sendConfirmationSms(ssi, true, null, cliAddrStr, locale, getSessionOrgId(), Integer.valueOf(57), c);
        } catch (CodedAuthException ce) {
            if (ce.getCode() == 39) {
                throw new ErrorCodeException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + secSignID + " since no mobile phone number is known for it: " + ce.getMessage(), 6500002, new String[]{secSignID}, ce);
            } else {
                throw new ErrorCodeException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + secSignID + ": " + ce.getMessage(), 500, ce);
            }
        }
    }
    
    private void deleteByGuid(String guid, AppContext ctx, Connection c) throws ErrorCodeException {
        if (!session.hasRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID", (ProviderSupplier) ctx, c)) {
            throw new ErrorCodeException("User '" + session.getDisplayName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
        }

        SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getAuthContext());
        try {
            SecSignID[] ssis = secSignIdBl.findByExtGuid(guid, getEffectiveOrgId(), c);

            if (ssis == null || ssis.length < 1) {
                throw new ErrorCodeException("Did not find a SecSign ID for given GUID", 404);
            }

            if (ssis.length > 1) {
                throw new ErrorCodeException("Found " + ssis.length + " SecSign IDs via GUID with value " + guid + '.', 409);
            }

            String userName = ssis[0].getUserName();
            Logger.logInfo("Delete secsign id  '" + userName + "' assigned to GUID '" + guid + "'.");
            IdServerClient idSrv = this.getIdServerClient();
            idSrv.deleteSecSignId(userName, getEffectiveOrgId(), false, null, c);

        } catch (Exception ex) {
            throw new ErrorCodeException("SecSignID cannot be deleted via guid: " + ex.getMessage(), 500, ex);
        }
    }

    private void deleteUser(String userName, AppContext ctx, boolean isAdminDelete, String comment, Connection c) throws StatusException, SQLException, ErrorCodeException {

        if (!session.hasRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (ProviderSupplier) ctx, c)) {
            throw new ErrorCodeException("User '" + session.getDisplayName() + "' is not allowed to delete a SecSign ID.", 403);
        }

        Logger.logInfo("Delete secsign id  '" + userName + "'.");
        if (userName.equalsIgnoreCase(session.getUserName())) {
            throw new ErrorCodeException("User '" + session.getDisplayName() + "' cannot delete herself or himself.", 403);
        }

        try {
            IdServerClient idSrv = this.getIdServerClient();
            idSrv.deleteSecSignId(userName, getEffectiveOrgId(), isAdminDelete, comment, c);

        } catch (CodedAuthException ex) {
            throw new ErrorCodeException(ex.getMessage(), ex);
        }
    }

    private Map<String, Object> createCertificateUser(AppContext ctx, Connection c) throws SQLException, ErrorCodeException, StatusException {

        boolean isAdminlessMode = false;
        if (!session.hasRight("welroren.secsignid.rest.v1.SecSignId.getUserList", (ProviderSupplier) ctx, c)) {
            isAdminlessMode = session.hasRight("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin", (ProviderSupplier) ctx, c);

            if (!isAdminlessMode) {
                throw new ErrorCodeException("User '" + session.getDisplayName() + "' is not allowed to get the list of SecSign IDs.", 403);
            }
        }
        return this.getUserList(isAdminlessMode, ctx, c);

    }

    
}
