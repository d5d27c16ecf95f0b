package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;
import java.util.Arrays;
import java.util.Date;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatusHistory;
import java.util.ArrayList;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.LinkedList;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.PersonDataType;
import java.text.ParseException;
import java.util.Collections;
import java.util.stream.Collectors;
import welroren.bo.ContactType;
import welroren.bo.Contact;
import welroren.user.bo.Person;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.UserRole;

/**
 * REST resource for SecSign IDs: access to users' SecSign IDs.
 * This resource supports methods to
 *  * list all SecSign ID users in the calling organization
 *  * find a specific user by his/her SecSign ID
 * It collects SecSignID user details section by section according to the requested info params.
 * The device and id profile fields are filled by collectUserDetails as a side effect, so they
 * reflect the last call.
 */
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
    		return session.hasUser();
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
    protected String[] getInfoParamNames() {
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
    		adminPwdChange = session.isSysAdmin(ctx, c);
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
            adminPwdChange = session.isSysAdmin(ctx, c);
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
            resultMap = createSecSignIdAsAdmin(org, userGroup, ctx, c);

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
        boolean setAccessRights = this.isParamTrue("setaccessrights");
        SecPkiSessionRegistry.getInstance().getContingentUserTypeManager().setUserType(ssid, cntngntUserTypeId, setAccessRights);
    }

    @Override
    protected void executePut(AppContext ctx, Connection c) throws SQLException, StatusException, ErrorCodeException {
        if (session != null) {
            adminPwdChange = session.isSysAdmin(ctx, c);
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
            throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to update idprofile data.", 403);
        }

        try {
            AccountService idSrv = getIdServerClient();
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
            AccountService idSrv = getIdServerClient();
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
            throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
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
            AccountService idSrv = this.getIdServerClient();
            idSrv.deleteSecSignId(userName, getEffectiveOrgId(), false, null, c);

        } catch (Exception ex) {
            throw new ErrorCodeException("SecSignID cannot be deleted via guid: " + ex.getMessage(), 500, ex);
        }
    }

    private void deleteUser(String userName, AppContext ctx, boolean isAdminDelete, String comment, Connection c) throws StatusException, SQLException, ErrorCodeException {

        if (!session.hasRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (ProviderSupplier) ctx, c)) {
            throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to delete a SecSign ID.", 403);
        }

        Logger.logInfo("Delete secsign id  '" + userName + "'.");
        if (userName.equalsIgnoreCase(session.getUserName())) {
            throw new ErrorCodeException("User '" + session.getUserName() + "' cannot delete herself or himself.", 403);
        }

        try {
            AccountService idSrv = this.getIdServerClient();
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
                throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get the list of SecSign IDs.", 403);
            }
        }
        return this.getUserList(isAdminlessMode, ctx, c);

    }

 
	
	/**
	 * Get the list of SecSign ID users of the session organization, filtered by the request
	 * parameters status, name, mobilephonenrset and sigimagesset.
	 *
	 * @param onlyRAUsersAllowed if set, only users who are members of a user group accessible by the
	 *        session user's registration authority admin group are returned
	 */
	final Map<String, Object> getUserList(boolean onlyRAUsersAllowed, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		long startTime = System.currentTimeMillis();
		logger.logInfo("Get list of all SecSign ID users.");
		Map<String, Object> result = new LinkedHashMap<>();
		Long startIndex = getResultListStartIndex();
		Long maxLen = getResultListMaxLen();
		String sortColumn = getSortByColumn("DateCreated");
		boolean ascending = getSortAsc(false);
		StringBuilder filterDescription = new StringBuilder();
		Long statusTypeId = null;
		String statusParam = StringUtils.nullIfEmpty(getParameter(new String[]{"status"}));
		if(statusParam != null) {
			statusTypeId = Long.decode(statusParam);
			filterDescription.append("'").append("status").append("=").append(statusTypeId).append("'");
		}
		String nameFilter = StringUtils.nullIfEmpty(getParameter(new String[]{"name"}));
		if(nameFilter != null) {
			nameFilter = StringUtils.normalize(nameFilter).toLowerCase();
			filterDescription.append("'").append("name").append("=").append(nameFilter).append("'");
		}
		String mobilePhoneNrSetParam = StringUtils.nullIfEmpty(getParameter(new String[]{"mobilephonenrset"}));
		Boolean mobilePhoneNrSet = null;
		if(mobilePhoneNrSetParam != null) {
			mobilePhoneNrSet = Boolean.valueOf(mobilePhoneNrSetParam);
			filterDescription.append("'").append("mobilephonenrset").append("=").append(mobilePhoneNrSet).append("'");
		}
		String sigImagesSetParam = StringUtils.nullIfEmpty(getParameter(new String[]{"sigimagesset"}));
		Long sigImagesSet = null;
		if(sigImagesSetParam != null) {
			sigImagesSet = Long.decode(sigImagesSetParam);
			filterDescription.append("'").append("sigimagesset").append("=").append(sigImagesSet).append("'");
		}
		Long orgId = getSessionOrgId();
		SecSignIdUseService secSignIDToUserIdService = new SecSignIdUseService(appContext, getAuthContext());
		AllSecSignIDUse bo = new AllSecSignIDUse();
		bo.setOrgId(orgId);
		List<GenericUserGroup> adminGroups;
		Map<Long, DirectoryGroup> directoryServiceGroupsByGenericUserGroupID;
		if(onlyRAUsersAllowed) {
			addRaLdapFilter(bo, conn);
			RegistAuthDao regAuthDao = new RegistAuthDao(appContext, null);
			try {
				adminGroups = regAuthDao.findAdminUserGroups(getSessionUserId(), getSessionOrgId(), accessChecker, conn);
			} catch (Exception e) {
				throw new ErrorCodeException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: "+e.getMessage(), 500, e);
			}
			logger.logTrace("The session user is allowed to find members of the usergroups: "+adminGroups);
			Set<DirectoryGroup> authorityUsers;
			try {
				authorityUsers = UserGroupResolver.create(accessChecker, getSessionOrgId()).getGroupDirectory().loadGroups(conn, true);
			} catch (StatusException se) {
				throw new ErrorCodeException("Could not instantiate the directory services to check if found SecSign IDs are members of a user group to which the registration authority has access to whose admin group the current user belongs: "+se.getMessage(), 500, se);
			}
			directoryServiceGroupsByGenericUserGroupID = new HashMap<>();
			for(DirectoryGroup directoryGroup : authorityUsers) {
				directoryGroup.getGenericUserGroupId().ifPresent(id -> directoryServiceGroupsByGenericUserGroupID.put(id, directoryGroup));
			}
		} else {
			adminGroups = null;
			directoryServiceGroupsByGenericUserGroupID = null;
		}
		if(statusTypeId != null) {
			bo.setUserStatusTypeId(statusTypeId);
		}
		try {
			if(nameFilter != null) {
				SecSignIdUseService.addNameCondition(nameFilter, NameMatchMode.DEFAULT, bo);
			}
			if(mobilePhoneNrSet != null) {
				int patternType = 2;
				if(!mobilePhoneNrSet) {
					patternType = 1;
				}
				bo.addPatternCondition("mobilPhoneNr", patternType);
			}
			if(sigImagesSet != null) {
				SigImg sigImgPresent = new SigImg();
				sigImgPresent.setId(Long.valueOf(1L));
				SigImg sigImgFilter = new SigImg();
				sigImgFilter.setJoinTemplate(sigImgPresent);
				sigImgFilter.addJoinedClass("SigImg");
				switch(sigImagesSet.intValue()) {
				case 1:
					bo.addPatternCondition("userIdId", 13, sigImgFilter);
					break;
				case 2:
					sigImgFilter.setJoinClassNames(new String[]{"SigImg"});
					sigImgFilter.setInverted(Boolean.TRUE);
					bo.addPatternCondition("userIdId", 13, sigImgFilter);
					break;
				case 3:
					bo.addPatternCondition("userIdId", 12, sigImgFilter);
					break;
				case 4:
					sigImgFilter.setJoinClassNames(new String[]{"SigImg"});
					sigImgFilter.setInverted(Boolean.TRUE);
					bo.addPatternCondition("userIdId", 12, sigImgFilter);
					break;
				default:
					break;
				}
			}
		} catch(Exception e) {
			throw new ErrorCodeException("Could not create filter pattern for secsign id list: "+e.getMessage(), 500, e);
		}
		bo.setSortOrder(sortColumn.trim()+" "+(ascending ? "ASC" : "DESC"));
		if(null != maxLen) {
			long maxBoNr = maxLen;
			if(null != startIndex) {
				maxBoNr += startIndex;
			}
			bo.setMaxBoNr(maxBoNr);
			progressMax = maxBoNr;
		} else {
			progressMax = 100L;
		}
		progress = 0L;
		statusText = "Query database for matching SecSign IDs";
		long queryStartTime = System.currentTimeMillis();
		List<AllSecSignIDUse> matches = secSignIDToUserIdService.findByExample(bo, conn);
		logger.logVerbose("Found "+matches.size()+" SecSignIDs in database with filter "+filterDescription+" in "
				+(System.currentTimeMillis() - queryStartTime)+"ms.");
		if(matches.isEmpty()) {
			return result;
		}
		progressMax = matches.size();
		statusText = "Query database for number of matching SecSign IDs";
		long overallCount;
		if(null != maxLen && maxLen <= matches.size()) {
			// The result list was cut off: count all matches without limit and sort order.
			bo.setMaxBoNr(0L);
			bo.setSortOrder(null);
			try {
				overallCount = secSignIDToUserIdService.countAll(bo, conn);
			} catch(Exception e) {
				logger.logException(e);
				overallCount = matches.size();
			}
			logger.logVerbose("The query for SecSignIDs has "+overallCount+" results but only the first "+maxLen+" will be returned.");
		} else {
			overallCount = matches.size();
		}
		long firstIndex = 0L;
		if(null != startIndex) {
			if(startIndex > overallCount) {
				// Start at the beginning of the last page.
				long pageSize = maxLen == null ? defaultResultListMaxLen : maxLen;
				startIndex = overallCount / pageSize * pageSize;
			} else if(startIndex < 0L) {
				startIndex = 0L;
			}
			firstIndex = startIndex;
		}
		long index = 0L;
		long matchCount = 0L;
		for(AllSecSignIDUse match : matches) {
			if(index >= firstIndex) {
				String userName = match.getUserName();
				progress += 1L;
				boolean isAccessible = false;
				if(onlyRAUsersAllowed) {
					for(GenericUserGroup hierarchGroup : adminGroups) {
						DirectoryGroup selDirectoryGroup = directoryServiceGroupsByGenericUserGroupID.get(hierarchGroup.getGenericUserGroupId());
						if(null == selDirectoryGroup) {
							throw new ErrorCodeException("Could not check if the matching local user '"+userName+"', '"
									+match.getEmailAddress()+" is member of the generic user group "+hierarchGroup.getGenericUserGroupId()
									+" since there is no directory service group for it.", 500);
						}
						if(selDirectoryGroup.hasMember(userName, null, conn)) {
							isAccessible = true;
							break;
						}
					}
				}
				if(!isAccessible && onlyRAUsersAllowed) {
					logger.logVerbose("The matching local user '"+userName+"', '"+match.getEmailAddress()
							+"' is not member of any user group which the session user's registration authority admin group can access and will not be presented to him.");
				} else {
					statusText = "Create response for "+userName;
					Map<String, Object> entry = new HashMap<>();
					entry.put("name", userName);
					UserStatus status = new UserStatus();
					status.setUserStatusTypeId(match.getUserStatusTypeId());
					entry.put("status", userStatusToMap(status, appContext, conn, false));
					Map<String, Object> idProfile = new HashMap<>();
					idProfile.put("firstname", match.getFirstName());
					idProfile.put("lastname", match.getLastName());
					idProfile.put("emailaddress", match.getEmailAddress());
					idProfile.put("mobilphonenr", match.getMobilPhoneNr());
					idProfile.put("datecreated", match.getDateCreated());
					idProfile.put("lastlogindate", match.getLastLoginDate());
					idProfile.put("useridid", match.getUserIdId());
					if(match.getLastLoginDate() != null) {
						idProfile.put("lastlogindatetime", match.getLastLoginDate().getTime());
					} else {
						idProfile.put("lastlogindatetime", 0);
					}
					entry.put("idprofile", idProfile);
					result.put(userName.toLowerCase(), entry);
					matchCount += 1L;
				}
			}
			index += 1L;
			if(index % 200L == 0L) {
				logger.logVerbose("So far "+matchCount+" SecSignIDs search results match the query.");
			}
		}
		if(isFeatureEnabled(Feature.SHADOWS, appContext, conn)) {
			for(UserStatusShadow shadow : new UserStatusShadowService(appContext, getAuthContext()).findShadowsByOrgId(orgId, conn)) {
				SecSignID affectedSecSignId = shadow.getAffectedSecSignId();
				if(affectedSecSignId != null) {
					Map entry = (Map) result.get(affectedSecSignId.getName().toLowerCase());
					if(entry != null) {
						((Map) entry.get("status")).put("shadow", userStatusToMap(shadow, appContext, conn, false));
					}
				}
			}
			for(SecSignIDShadow shadow : new SecSignIDShadowDao(appContext, getAuthContext()).findByOrg(orgId, conn)) {
				String shadowSecSignId = shadow.getSecSignIdName();
				if(BooleanUtils.isTrue(shadow.getActive())) {
					Map entry = (Map) result.get(shadowSecSignId.toLowerCase());
					if(entry != null) {
						entry.put("shadow", toDataMap(shadow));
					}
				}
			}
		}
		logger.logVerbose("Overall "+matchCount+" SecSign IDs search results match the query.");
		if(isExtendedResult()) {
			result.put("overallResultCount", overallCount);
			result.put("resultListMaxLen", maxLen);
			result.put("resultListStartIndex", startIndex);
			boolean mayUpdateUserStatus = accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", appContext, conn);
			boolean mayBlock = mayUpdateUserStatus || accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", appContext, conn);
			boolean mayUnblock = mayUpdateUserStatus || accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", appContext, conn);
			result.put("blockSecSignID", mayBlock);
			result.put("unblockSecSignID", mayUnblock);
		}
		long duration = System.currentTimeMillis() - startTime;
		logger.logInfo("REST '"+restPath+"/getUserList' ("+overallCount+" secsignids) in "+duration+" milliseconds processed.");
		return result;
	}
	
	private final boolean isAccessibleByRaAdmin(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		Objects.requireNonNull(secSignID, "The SecSign ID to check for access by the registration authority admin is null.");
		Long orgId = getSessionOrgId();
		SecSignIdUseService secSignIDToUserIdService = new SecSignIdUseService(AppContext.getInstance(), getAuthContext());
		AllSecSignIDUse bo = new AllSecSignIDUse();
		bo.setOrgId(orgId);
		bo.setUserIdId(secSignID.getUserIdId());
		addRaLdapFilter(bo, conn);
		long count = secSignIDToUserIdService.countAll(bo, conn);
		if(count > 1) {
			throw new StatusException("Found "+count+" SecSign IDs for userId "+secSignID.getUserIdId()+" to check for access by the registration authority admin instead of 0 or 1.");
		} else if(count < 1) {
			logger.logTrace("The userId "+secSignID.getUserIdId()+" is not accessible by the registration authority admin according to the database check.");
			return false;
		}
		
		RegistAuthDao regAuthDao = new RegistAuthDao(AppContext.getInstance(), getAuthContext());
		List<GenericUserGroup> adminGroups;
		try {
			adminGroups = regAuthDao.findAdminUserGroups(getSessionUserId(), getSessionOrgId(), accessChecker, conn);
		} catch (Exception e) {
			throw new StatusException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: "+e.getMessage(), e);
		}
		logger.logTrace("The session user is allowed to access members of the usergroups: "+adminGroups);
		Set<DirectoryGroup> authorityUsers = UserGroupResolver.create(accessChecker, getSessionOrgId()).getGroupDirectory().loadGroups(conn, true);
		
		Map<Long, DirectoryGroup> directoryServiceGroupsByGenericUserGroupID = new HashMap<>();
		authorityUsers.forEach(d -> d.getGenericUserGroupId().ifPresent(id -> directoryServiceGroupsByGenericUserGroupID.put(id, d)));
		boolean isAccessible = false;
		for(GenericUserGroup hierarchGroup : adminGroups) {
			DirectoryGroup selDirectoryGroup = directoryServiceGroupsByGenericUserGroupID.get(hierarchGroup.getGenericUserGroupId());
			if(null == selDirectoryGroup) {
				throw new StatusException("Could not check if the SecSign ID '"+secSignID.getName()+"', is member of the generic user group "+hierarchGroup.getGenericUserGroupId()+" since there is no directory service group for it.");
			} else if(selDirectoryGroup.hasMember(secSignID.getName(), null, conn)) {
				isAccessible = true;
				break;
			}
		}
		if(!isAccessible) {
			logger.logVerbose("The SecSign ID '"+secSignID.getName()+"', ' is not member of any user group which the session user's registration authority admin group can access.");
		}
		return isAccessible;
	}
	
	/**
	 * Add conditions based on the limitations of the RA of the session user.
	 */
	private final void addRaLdapFilter(AllSecSignIDUse secSignIDToUserId, Connection conn) throws StatusException {
		Long userId = getSessionUserId();
		logger.logTrace("Get only user's who came from the LDAP directories assigned to a registration authority of whose administrator's usergroup the userId "+userId+" is member.");
		Long orgId = getSessionOrgId();
		UserGroupResolver directories = AppContext.getInstance().getDirectoryServices(orgId);
		
		boolean logSearchResults = false;
		
		Set<Long> properUserGroupIDs = new HashSet<>();
		for(DirectoryGroup group : directories.findGroupsOfUser(userId, conn, logSearchResults)) {
			logger.logVerbose("RA LDAP search limit: The userId "+userId+" is member of the group "+group+".");
			Optional<Long> generatingID = group.getGenericUserGroupId();
			if(generatingID.isPresent()) {
				properUserGroupIDs.add(generatingID.get());
			} else {
				logger.logError("RA LDAP search limit: The userId "+userId+" is member of the group "+group+" which lacks a generic user group ID.");
			}
		}
		if(properUserGroupIDs.isEmpty()) {
			properUserGroupIDs.add(-1L);
		}
		RegistAuth registAuthBO = new RegistAuth();
		try {
			registAuthBO.addPatternCondition("adminUserGroupID", 12, properUserGroupIDs);
		} catch (BoException be) {
			throw new StatusException("Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '"+userId+"' in org with ID '"+orgId+"': "+be.getMessage(), be);
		}
		RegistAuth registationAuthority2 = new RegistAuth();
		registationAuthority2.setLdapDirUsed(Long.valueOf(1L));
		
		registAuthBO.addJoinedClass("RegistAuth");
		registAuthBO.setJoinTemplate(registationAuthority2);
		RegAuthExtLdapDr authorityLdapDirectory = new RegAuthExtLdapDr();
		try {
			authorityLdapDirectory.addPatternCondition("REGISTAUTHID", 12, registAuthBO);
		} catch (BoException be) {
			throw new StatusException("Cannot set pattern IN condition for registAuthId to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '"+userId+"' in org with ID '"+orgId+" is member': "+be.getMessage(), be);
		}
		
		RegAuthExtLdapDr authLdapDrPresent = new RegAuthExtLdapDr();
		authLdapDrPresent.setLdapDirUsed(Long.valueOf(1L));
		
		authorityLdapDirectory.addJoinedClass(RegAuthExtLdapDr.class.getSimpleName());
		authorityLdapDirectory.setJoinTemplate(authLdapDrPresent);
		try {
			secSignIDToUserId.addPatternCondition("extldapdirid", 12, authorityLdapDirectory);
		} catch(Exception e) {
			throw new StatusException("Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the LDAP directories of the registration authorities in whose admin user groups the userIdId '"+userId+"' in org with ID '"+orgId+" is member': "+e.getMessage(), e);
		}
	}
	
	private final Map<String, Object> querySecSignId(String secsignid, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		boolean isAllowedToKnowIfUserExists = false;
		if(null != accessChecker) {
			isAllowedToKnowIfUserExists = secsignid.equalsIgnoreCase(accessChecker.getSecSignId()) 
				|| accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.getUserDetails", appContext, conn);
		}
		if(hasParameter("exist")) {
			// Without a session user, the SecSign ID cannot exist if there are neither SecSign IDs nor certificate users.
			boolean noUsersExist = false;
			if(null == accessChecker) {
				noUsersExist = this.countSecSignIds(conn) < 1 && this.countCertificateUsers(conn) < 1;
			}
			if(noUsersExist) {
				Map<String, Object> result = new HashMap<>();
				result.put("secsignid", secsignid);
				result.put("exist", Boolean.FALSE);
				return result;
			}
			if(!isAllowedToKnowIfUserExists && !accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.checkSecSignExists", appContext, conn)) {
				throw new ErrorCodeException("User is not allowed to check whether SecSign ID '"+secsignid+"' exists.", 403);
			}
			return checkSecSignIdExists(secsignid, appContext, conn);
		}
		
		if(hasParameter("createqrcode")) {
			return getAppCreationQrCode(secsignid, getEffectiveOrgId(), appContext, conn);
		}
		
		if(hasParameter("totpallowed")) {
			return getTotpAllowed(secsignid, appContext, conn);
		}

		SecSignID secSignID = loadSecSignId(secsignid, appContext, conn);
		UserId userId = loadUserId(secSignID.getUserIdId(), false, appContext, conn);
		if(userId == null || ! userId.getOrgId().equals(getSessionOrgId())) {
			// This resource does not exist.
			throw new ErrorCodeException("No SecSign ID '"+secsignid + "'", 404);
		}
		return collectUserDetails(secSignID, appContext, conn);
	}

  /**
   * Collects all user details for the given secsign id.
   *
   * @param pSecSignID
   *          The secsign id.
   * @param pProviderSupplier
   *          the current provider supplier.
   * @param pConnection
   *          The database connection.
   *
   * @return The user details.
   *
   * @throws ErrorCodeException
   *           if an error occurs.
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if an error occurs.
   *
   */
  private final Map<String, Object> collectUserDetails(SecSignID pSecSignID, AppContext pProviderSupplier, Connection pConnection)
                                                                                                                                  throws SQLException,
                                                                                                                                  ErrorCodeException,
                                                                                                                                  StatusException

  {
    // The caller's rights are split three ways. isAdmin holds the getUserDetails permission;
    // isSameUser means the requested ID belongs to the session user, compared case-insensitively;
    // the combined flag is used by most sections.
    boolean isAdmin = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", (ProviderSupplier) pProviderSupplier, pConnection);
    boolean isSameUser = pSecSignID.getUserName().equalsIgnoreCase(accessChecker.getCurrentUserName());
    final boolean isAdminOrSameUser = isAdmin || isSameUser;

    // Anyone who is neither admin nor the same user must hold at least one of the detail
    // permissions. Otherwise the request is refused before any data is read.
    if (!isAdminOrSameUser && !accessChecker.isAllowed(RestPermissions.userDetailsMethods, pProviderSupplier, pConnection))
    {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get any details of a SecSign ID.",
                                   403);
    }

    Map<String, Object> lReturnMap = new HashMap<String, Object>();
    Map<String, Object> lUserDetails = new HashMap<String, Object>();

    // The base SecSignID block is returned only to admins or the user themselves. There is no
    // separate permission and no 403 for it.
    if (hasInfoParam("secsignid") && isAdminOrSameUser)
    {
      Map<String, Object> lSecSignIdDetails = secSignIdToMap(pSecSignID);

      // The shadow record is only looked up for callers who may reset the password or migrate the
      // ID.
      if (accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", pProviderSupplier, pConnection)
          || accessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", pProviderSupplier, pConnection))
      {
        SecSignIDShadowDao lSecSignIDShadowDao =
                                               new SecSignIDShadowDao(pProviderSupplier, getAuthContext());
        try
        {
          SecSignIDShadow lSecSignIDShadow = lSecSignIDShadowDao.findOneBySecSignId(pSecSignID.getId(), getSessionOrgId(),
                                                                            pConnection);

          if (lSecSignIDShadow != null)
          {
            Map<String, Object> lShadowMap = toDataMap(lSecSignIDShadow);
            lShadowMap.put("shadowactiontype", lSecSignIDShadow.getShadowActionType());
            lSecSignIdDetails.put("shadow", lShadowMap);
          }
        }
        catch (StatusException e)
        {
          // A StatusException with status 2 only means that no shadow is returned, so the "shadow"
          // entry is left out. Any other status aborts the whole request.
          if (e.getStatus() != 2)
          {
            throw e;
          }
        }
      }

      final Integer[] lAllowedLoginMethodsIntArr =
                                                 getAllowedLoginMethods(pSecSignID.getUserName(),
                                                                        pProviderSupplier,
                                                                        pConnection);

      // Arrays.toString renders {1, 3} as "[1, 3]". The surrounding brackets are handed to
      // stripDelimiters so the stored value is the bare list.
      lSecSignIdDetails.put("loginmethodids",
                            StringUtils.stripDelimiters(Arrays.toString(lAllowedLoginMethodsIntArr),
                                                        '[',
                                                        ']'));

      // The names array is filled in the same order as the ids, so "loginmethodsnames" lines up
      // position by position with "loginmethodids".
      String[] lAllowedLoginMethodsStrArr = new String[lAllowedLoginMethodsIntArr.length];
      for (int i = 0; i < lAllowedLoginMethodsIntArr.length; i++)
      {
        lAllowedLoginMethodsStrArr[i] = LoginType.getTypeName(lAllowedLoginMethodsIntArr[i].intValue());
      }

      lSecSignIdDetails.put("loginmethodsnames",
                            String.join(", ", lAllowedLoginMethodsStrArr));

      lUserDetails.put("secsignid", lSecSignIdDetails);
    }

    // Every info section below follows the same rule. If the caller is allowed, the section is
    // added. If not, and this was the only info param requested, a 403 is thrown. If not, and
    // other params were requested, the section is silently left out.
    if (hasInfoParam("password"))
    {
      // Password, restoration, payment, person and shipping address data are gated on isAdmin
      // rather than isAdminOrSameUser. A user reading their own ID still needs the explicit
      // permission for these.
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        final Map<String, Object> lPasswordMap = new HashMap<String, Object>();
        lPasswordMap.put("ldaplogin", accessChecker.hasLdapDir());

        // is the user logged in via oidc?
        lPasswordMap.put("oidclogin", AbstractServerSession.isIdentityBrokerSession(accessChecker));

        // does the requested secsign id belong to the session user?
        lPasswordMap.put("iscurrentsecsignid", isSameUser);

        lUserDetails.put("password", lPasswordMap);
      }
      else if (isOnlyInfoParam("password"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get password details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("restoration"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The access token is checked against the ID before any restoration info is gathered.
        AccessTokenResource.checkAccessToken(pSecSignID,
                                             "SecSignIdDevice",
                                             getParameter(new String[] { "accesstoken" }),
                                             accessChecker,
                                             pConnection);

        lUserDetails.put("restoration", getRestorationInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("restoration"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get restoration details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("totp"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("totp", TotpHandler.buildTotpQrCode(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("totp"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get TOTP details of secsign id user.",
                                     403);
      }
    }

    // Either "groups" or "usergroups" enables this section, and the result is always stored under
    // "groups".
    final boolean bCanGetUserGroups = hasInfoParam("groups") || hasInfoParam("usergroups");

    if (bCanGetUserGroups)
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("groups", getUserGroups(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("groups"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get usergroups details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("devices"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("devices", getMobileDevices(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("devices"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get devices details of secsign id user.",
                                     403);
      }

      // These permissions are evaluated whenever devices are requested, even if the devices
      // section itself was denied above. The update permission implies both block and unblock.
      boolean canUpdate = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
                                                      (ProviderSupplier) pProviderSupplier,
                                                      pConnection);
      boolean canBlock = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
                                                     (ProviderSupplier) pProviderSupplier,
                                                     pConnection);
      boolean canUnblock = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
                                                       (ProviderSupplier) pProviderSupplier,
                                                       pConnection);

      // The fields are only assigned here, so when devices are not requested they keep whatever
      // value they already had.
      blockMobDevice = canUpdate || canBlock;
      canUnblockDevices = canUpdate || canUnblock;
    }

    // Contingent and payment sections are skipped entirely when user contingents are disabled in
    // userConfig, even for admins, and no 403 is raised. userConfig must be set before this method
    // runs.
    if (hasInfoParam("usercontingent") && userConfig.getEnableUserContngnt())
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("usercontingent", getContingentInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("usercontingent"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get user contingent details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("paymentinf") && userConfig.getEnableUserContngnt())
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingentType",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("paymentinf", getPaymentUserInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("paymentinf"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get payment user info details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("person"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("person", getContactAndPersonData(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("person"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get person data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("idprofile"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        Map<String, Object> lProfileMap = getIdProfile(pSecSignID, pProviderSupplier, pConnection);

        lProfileMap.put("ldapprofile", accessChecker.hasLdapDir());

        // is the user logged in via oidc?
        lProfileMap.put("oidcprofile", AbstractServerSession.isIdentityBrokerSession(accessChecker));
        
        // does the requested secsign id belong to the session user?
        lProfileMap.put("iscurrentsecsignid", isSameUser);

        lUserDetails.put("idprofile", lProfileMap);
      }
      else if (isOnlyInfoParam("idprofile"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get idprofile data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("shippingaddress"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("shippingaddress",
                         getShippingAddressService().getShippingAddress(pSecSignID, (IdProfile) null, pConnection));
      }
      else if (isOnlyInfoParam("shippingaddress"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get shippding address data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("status"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("status", getUserStatus(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("status"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get status of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("extdata"))
    {
      boolean canGetExtUsername = isAdminOrSameUser
                                  || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                                                                 (ProviderSupplier) pProviderSupplier,
                                                                 pConnection);

      boolean canGetExtDocuSignDSAUsername = isAdminOrSameUser
                                             || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
                                                                            (ProviderSupplier) pProviderSupplier,
                                                                            pConnection);

      // Because both ext-username flags already include isAdminOrSameUser, the user themselves
      // always gets the external data.
      if (isAdmin || accessChecker.isAllowed(fullAccessRightNames, pProviderSupplier, pConnection) || canGetExtUsername
          || canGetExtDocuSignDSAUsername)
      {
        KeyValuePair<Map<String, Object>, String> lExtPersonDataMapAndExtGuids = getExtPersonData(pSecSignID,
                                                                                                  pProviderSupplier,
                                                                                                  pConnection);

        lUserDetails.put("extdata", lExtPersonDataMapAndExtGuids.getKey());

        // The external GUIDs are returned separately, wrapped in their own map under "extguids"
        // inside "extguidmap".
        String lExtGuids = lExtPersonDataMapAndExtGuids.getValue();
        final Map<String, Object> lExtGuidsMap = new HashMap<String, Object>();
        lExtGuidsMap.put("extguids", lExtGuids);
        lUserDetails.put("extguidmap", lExtGuidsMap);
      }
      else if (isOnlyInfoParam("extdata"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of external person data id user.",
                                     403);
      }
    }

    if (hasInfoParam("remsigaccounts"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("remsigaccounts", getRemoteSignatureAccounts(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("remsigaccounts"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get details of remote signature accounts of user.",
                                     403);
      }
    }

    if (hasInfoParam("certificate"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The pair's key holds the soft key certificates and its value the smartcard certificates.
        KeyValuePair<?, ?> lCerts = getCertificateData(pSecSignID.getUserIdId(),
                                                    pProviderSupplier,
                                                    pConnection);

        lUserDetails.put("softkeycertificates", lCerts.getKey());
        lUserDetails.put("smartcardcertificates", lCerts.getValue());
      }
      else if (isOnlyInfoParam("certificate"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of certificates of user.",
                                     403);
      }
    }

    if (hasInfoParam("bbs"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("bbs", getBbsExportData(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("bbs"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details bbs dates of user.",
                                     403);
      }
    }

    if (hasInfoParam("statistics"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("statistics", getUserStatistics(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("statistics"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get statistics of user.",
                                     403);
      }
    }

    if (containsInfoParam("pwdstatistics"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("pwdstatistics", getPasswordStatistics(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("pwdstatistics"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get password statistics of user.",
                                     403);
      }
    }

    if (containsInfoParam("history"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("history", getHistory(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("history"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get history of user.",
                                     403);
      }
    }

    if (hasInfoParam("sigimages"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
                                         (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The info param is "sigimages", but the result is stored under "sigimglist".
        lUserDetails.put("sigimglist", getSignatureImages(pSecSignID.getUserIdId(), pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("sigimages"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of signature images of user.",
                                     403);
      }
    }

    if (hasInfoParam("dltgraceperiod"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("dltgraceperiod", getDeletionGracePeriod(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("dltgraceperiod"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get deletion grace period details of secsign id user.",
                                     403);
      }
    }

    // This is the only 403 not tied to a single section. It fires only when nothing was collected,
    // the caller is neither admin nor the same user, no info params were given at all, and the RA
    // admin check also fails. A request whose info params were all silently denied therefore
    // returns an empty details map rather than an error.
    if (MapValues.isMapEmpty(lUserDetails) && !isAdminOrSameUser && !hasInfoParams() && !isAccessibleByRaAdmin(pSecSignID, pConnection))
    {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of secsign id user.",
                                   403);
    }

    // The details are keyed by the user name of the requested ID, so the result always holds
    // exactly one entry.
    lReturnMap.put(pSecSignID.getUserName(), lUserDetails);

    // idProfileConf is rebuilt on every call and is not part of the returned map. It starts from
    // defaults and then takes the index values of the session org's profile config.
    IdProfileConf lIdProfileConf = currentSession().getIdProfileConf(getSessionOrgId());

    // copy all none visible attributes from orgid idprofile config
    idProfileConf = new IdProfileConf();
    idProfileConf.setAllFieldsToDefaults();
    idProfileConf.copyIndexValues(lIdProfileConf);

    // The user status bar setting is always taken from the org config, whichever branch follows.
    idProfileConf.setShowUserStatusBar(lIdProfileConf.getShowUserStatusBar());

    // When the org config hides elements for admins, its attributes are copied over wholesale, and
    // the per-permission narrowing below is skipped.
    if (SoapRequestUtils.isExactlyTrue(lIdProfileConf.getHideElemsForAdmin()))
    {
      BusinessLogic.copyAttributesWithPrefix((Entity) lIdProfileConf, (Entity) idProfileConf, (String) null);
    }
    else if (getParamCount() >= 1 && SoapRequestUtils.bothNonNullEqual(accessChecker.getCurrentUserName(),
                                                                       getParam(0)))
    {
      if (!lIdProfileConf.getShowCertificates()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowCertificates(false);
      }

      if (!lIdProfileConf.getShowSigImages()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowSigImages(false);
      }

      if (!lIdProfileConf.getShowTOTPInDetails()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowTOTPInDetails(false);
      }

      if (!lIdProfileConf.getShowFidoInDetails()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowFidoInDetails(false);
      }

      if (!lIdProfileConf.getShowSmartcard()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowSmartcard(false);
      }

      if (!lIdProfileConf.getShowUserContgnt()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserContgnt(false);
      }

      if (!lIdProfileConf.getShowTSPQuota()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowTSPQuota(false);
      }

      if (!lIdProfileConf.getShowRemSigAccnts()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowRemSigAccnts(false);
      }

      if (!lIdProfileConf.getShowDevices()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowDevices(false);
      }

      if (!lIdProfileConf.getShowUserGroups()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserGroups(false);
      }

      if (!lIdProfileConf.getShowExtPersonData()
          && !accessChecker.isAllowed(accessRightNames, pProviderSupplier, pConnection))
      {
        idProfileConf.setShowExtPersonData(false);
      }

      if (!lIdProfileConf.getShowExtendedData()
          && !accessChecker.isAllowed(fullAccessRightNames, pProviderSupplier, pConnection))
      {
        idProfileConf.setShowExtendedData(false);
      }

      if (!lIdProfileConf.getShowUserStatus()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserStatus(false);
      }

      // History stays visible if the caller holds either the history or the statistics permission.
      if (!lIdProfileConf.getShowHistory()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", (ProviderSupplier) pProviderSupplier, pConnection)
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowHistory(false);
      }

      if (!lIdProfileConf.getShowPassword()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowPassword(false);
      }

      if (!lIdProfileConf.getShowRestoration()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowRestoration(false);
      }

      if (!lIdProfileConf.getShowProfileData()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowProfileData(false);
      }

      if (!lIdProfileConf.getShowPersonData()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowPersonData(false);
      }
    }

    return lReturnMap;
  }


  /**
   * Collects the remote signature accounts of the given secsign id, keyed by account id.
   *
   * @param pSecSignID
   *          object
   * @param pProviderSupplier
   *          {@link AppContext} object
   * @param pConnection
   *          database connection
   *
   * @return descriptive {@link Map}
   *
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if a database error occurs.
   *
   */
  private final Map<String, Object> getRemoteSignatureAccounts(SecSignID pSecSignID,
                                                               AppContext pProviderSupplier,
                                                               Connection pConnection) throws StatusException,
                                                                                       SQLException
  {
    Logger.logInfo("Get remote signature accounts of secsign id '" + pSecSignID + "'");

    RemSigProvAccntManager lRemSigProvAccntManager = new RemSigProvAccntManager(pProviderSupplier,
                                                                                getAuthContext());

    // Only accounts of the session org are returned.
    List<RemSigProvAccnt> lAccounts = lRemSigProvAccntManager.findAccountsForUser(pSecSignID.getUserIdId(),
                                                                                  getSessionOrgId(),
                                                                                  pConnection);

    // LinkedHashMap keeps the order returned by findAccountsForUser. Keys are account ids as
    // strings, and an empty account list gives an empty map.
    Map<String, Object> lReturnMap = new LinkedHashMap<String, Object>();

    for (RemSigProvAccnt lAccount : lAccounts)
    {
      Map<String, Object> lAccountMap = toDataMap(lAccount);
      lAccountMap.put("remsigprovidername", RemSigProvTypeService.providerName(lAccount.getProviderType()));

      lReturnMap.put(lAccount.getId().toString(), lAccountMap);
    }

    return lReturnMap;
  }


  /**
   * Collects status, login and transaction statistics of the given secsign id.
   *
   * @param pSecSignID
   *          object
   * @param pProviderSupplier
   *          {@link AppContext} object
   * @param pConnection
   *          database connection
   *
   * @return descriptive {@link Map}
   *
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if an error occurs.
   * @throws ErrorCodeException
   *           if an error occurs.
   *
   */
  private final Map<String, Object> getUserStatistics(SecSignID pSecSignID,
                                                      AppContext pProviderSupplier,
                                                      Connection pConnection) throws StatusException,
                                                                              SQLException,
                                                                              ErrorCodeException
  {
    // Dates that cannot be found are stored as null rather than left out, so callers can rely on
    // the keys being present.
    Logger.logInfo("Get user statistics of secsign id '" + pSecSignID + "'");

    Map<String, Object> lReturnMap = new HashMap<String, Object>();

    long lBegin = System.currentTimeMillis();

    UserStatusHistoryService lUserStatusHistoryService = new UserStatusHistoryService(pProviderSupplier,
                                                                                      getAuthContext());

    UserStatusService lUserStatusService =
                                         new UserStatusService(pProviderSupplier,
                                                               getAuthContext());


    // whether the last unfreeze date has to be taken from the last activation
    boolean bLastUnfrozenFromStatus = false;

    // last frozen date
    Date lLastFrozenDate = pSecSignID.getLastFreezeDate();
    lReturnMap.put("lastfrozendate", lLastFrozenDate);

    // set last unfrozen date to null, if user was and is not frozen
    if (lLastFrozenDate == null)
    {
      // The key is stored explicitly as null so that it is always present in the result.
      lReturnMap.put("lastunfrozen", null);
    }
    else
    {
      // try to get the first unfreeze status after last freeze date
      UserStatus lUnfreezeStatus;
      try
      {
        lUnfreezeStatus = lUserStatusHistoryService.getFirstUserStatusOfTypeAfter(1,
                                                                                  lLastFrozenDate,
                                                                                  pConnection,
                                                                                  pSecSignID.getUserIdId());

        if (lUnfreezeStatus != null)
        {
          lReturnMap.put("lastunfrozen", lUnfreezeStatus.getStatusChangeDate());
        }
        else
        {
          // no unfreeze status after the frozen date is found,
          // so the overall last activation status is used
          bLastUnfrozenFromStatus = true;
        }
      }
      catch (Exception e)
      {
        Logger.logException(e);
        lReturnMap.put("lastunfrozen", e.getMessage());
      }
    }

    // last status object where date changes are populated
    UserStatus lLastStatus = lUserStatusService.getLastUserStatus(pConnection, pSecSignID.getUserIdId());
    // The remaining counts and dates all depend on the current status, so a missing one ends the
    // request with a 500.
    if (lLastStatus == null)
    {
      throw new ErrorCodeException("Could not get last user status. Last user status is null",
                                   500);
    }

    // failed pin count of the last user status
    lReturnMap.put("pwdfailedcount", lLastStatus.getPinErrorCount());

    // frozen count from history and statistics
    UserStatusHistory lUserStatusSearchObject = new UserStatusHistory();
    lUserStatusSearchObject.setUserIdId(pSecSignID.getUserIdId());
    lUserStatusSearchObject.setUserStatusTypeId(4L);

    // countRows counts history rows only, so a current status of the same type is added on top.
    // For example, two type 4 history rows plus a current type 4 status give a frozencount of 3.
    long lFrozenCount = lUserStatusHistoryService.countRows(lUserStatusSearchObject, pConnection);

    // if last status is frozen, count it as well
    if (lLastStatus.getUserStatusTypeId().intValue() == 4)
    {
      lFrozenCount++;
    }

    lReturnMap.put("frozencount", lFrozenCount);

    // block count and last block date from user status
    UserStatusHistory lBlockSearchObject = new UserStatusHistory();
    lBlockSearchObject.setUserIdId(pSecSignID.getUserIdId());
    lBlockSearchObject.setUserStatusTypeId(2L);

    long lBlockCount = lUserStatusHistoryService.countRows(lBlockSearchObject, pConnection);

    // if last status is blocked, count it as well
    Date lLastBlockDate = null;
    // The last block date comes from the current status if it is type 2, otherwise from the latest
    // type 2 history entry. It stays null if there is none.
    if (lLastStatus.getUserStatusTypeId().intValue() == 2)
    {
      lBlockCount++;
      lLastBlockDate = lLastStatus.getStatusChangeDate();
    }
    else
    {
      UserStatus lLastBlockStatus = lUserStatusHistoryService.getLastUserStatusOfType(2,
                                                                                      pConnection,
                                                                                      pSecSignID.getUserIdId());

      // if there is no block status in userstatus history a null value is returned (meaning: user was never
      // blocked)
      if (lLastBlockStatus != null)
      {
        lLastBlockDate = lLastBlockStatus.getStatusChangeDate();
      }
    }

    lReturnMap.put("blockcount", lBlockCount);
    lReturnMap.put("lastblockdate", lLastBlockDate);

    // last activate date; if the last status is not an activation, search in userstatus history
    Date lLastActivateDate = null;
    if (lLastStatus.getUserStatusTypeId().intValue() == 1)
    {
      lLastActivateDate = lLastStatus.getStatusChangeDate();
    }
    else
    {
      UserStatus lLastActivateStatus =
                                     lUserStatusHistoryService.getLastUserStatusOfType(1,
                                                                                       pConnection,
                                                                                       pSecSignID.getUserIdId());
      // if there is no activation status in userstatus history a null value is returned (meaning: user was
      // never activated)
      if (lLastActivateStatus != null)
      {
        lLastActivateDate = lLastActivateStatus.getStatusChangeDate();
      }
    }

    lReturnMap.put("lastactivatedate", lLastActivateDate);

    // Set when a freeze date exists but no type 1 status follows it. In that case the last
    // activation date found below, which may be null, is reported as the unfreeze date.
    if (bLastUnfrozenFromStatus)
    {
      // last activation date is the last unfreeze date
      lReturnMap.put("lastunfrozen", lLastActivateDate);
    }

    // last login date, service type and service address
    SecSignIdUseBl lSecSignIdUseBl = new SecSignIdUseBl(pProviderSupplier, getAuthContext());

    // only if the baseurl is used and the session owner requests his own details we need the baseurl
    String lBaseUrl = null;
    // The base URL is only resolved when base URLs are in use and the session user asks for their
    // own statistics. Otherwise null is passed to findLatestUse.
    if (shouldUseBaseUrl() && pSecSignID.getUserName().equalsIgnoreCase(accessChecker.getCurrentUserName()))
    {
      lBaseUrl = OrgConfigDao.getBaseUrl(getEffectiveOrgId());
    }

    SecSignIDUse lLastLoginInfo = lSecSignIdUseBl.findLatestUse(pSecSignID.getId(), lBaseUrl, pConnection);

    Map<String, Object> lLastLoginInfoMap = new HashMap<String, Object>();
    if (lLastLoginInfo != null)
    {
      lLastLoginInfoMap.put("lastlogin", lLastLoginInfo.getDateCreated());

      String lASEnvServiceStatedAddr = lLastLoginInfo.getServiceStatedAddr();
      if (StringUtils.hasText(lASEnvServiceStatedAddr) && !lASEnvServiceStatedAddr.startsWith("http://")
          && !lASEnvServiceStatedAddr.startsWith("https://"))
      {
        lASEnvServiceStatedAddr = "https://" + lASEnvServiceStatedAddr;
      }

      lLastLoginInfoMap.put("lastloginaddr", lASEnvServiceStatedAddr);

      lLastLoginInfoMap.put("lastloginplugin", lLastLoginInfo.getPluginName());

      lLastLoginInfoMap.put("lastloginservice", lLastLoginInfo.getServiceType());
    }
    else
    {
      // All four login keys are put as null so the merged result has the same shape whether or not
      // a use record exists.
      lLastLoginInfoMap.put("lastlogin", null);
      lLastLoginInfoMap.put("lastloginaddr", null);
      lLastLoginInfoMap.put("lastloginplugin", null);
      lLastLoginInfoMap.put("lastloginservice", null);
    }
    lReturnMap.putAll(lLastLoginInfoMap);

    // get last transaction
    TransRelHstryBl lTransRelHstryService = new TransRelHstryBl(pProviderSupplier, getAuthContext());

    TransRelHstry lLastTransRel = lTransRelHstryService.findLatestByUserId(pSecSignID.getUserIdId(),
                                                                           pConnection);

    if (lLastTransRel != null)
    {
      lReturnMap.put("lasttransactiondate", lLastTransRel.getDateCreated());
    }
    else
    {
      lReturnMap.put("lasttransactiondate", null);
    }

    // get the last denied authentiation
    SecSignIDUse lLastDeniedLogin = lSecSignIdUseBl.findLatestUseOfType(pSecSignID.getId(),
                                                                        4,
                                                                        pConnection);
    if (lLastDeniedLogin != null)
    {
      lReturnMap.put("lastdenieddate", lLastDeniedLogin.getDateCreated());
    }
    else
    {
      lReturnMap.put("lastdenieddate", null);
    }

    // The elapsed milliseconds from lBegin are only used for the verbose log line.
    long lEnd = System.currentTimeMillis();

    Logger.logVerbose("User statistics for '" + pSecSignID.getUserName() + "' took " + (lEnd - lBegin) + "ms.");

    return lReturnMap;
  }



  protected Map<String, Object> getUserDetails(String pUserName,
                                               AppContext pProviderSupplier,
                                               Connection pConnection) throws StatusException,
                                                                       SQLException,
                                                                       ErrorCodeException
  {
    return getPasswordStatistics(loadSecSignId(pUserName, pProviderSupplier, pConnection),
                                 pProviderSupplier,
                                 pConnection);
  }

    private final Map<String, Object> getPasswordStatistics(final SecSignID id, final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
        Logger.logInfo("Get password statistics data of secsign id '" + id + "'");
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> result = new LinkedHashMap<>();
        UserStatusService uss = new UserStatusService(appContext, getAuthContext());
        // we need the user status table entry
        UserStatus us = uss.getLastUserStatus(connection, id.getUserIdId());
        // we need a user profile for the email address
        IdProfile idProfile = loadIdProfileForId(id, appContext);
        result.put("secsignid", id.getUserName());
        result.put("email", idProfile.getEmailAddress());
        // we need the person table from the user id id and its ExtPersonData
        Long personId = getPersonTable(id.getUserIdId(), appContext, connection).getId();
        ExtPersonDataDao epdd = new ExtPersonDataDao(appContext, getAuthContext());
        List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 14, connection);

        // More than one entry of type 14 is an error. With none, the key is still present with a
        // null value.
        if (!epdlist.isEmpty()) {
            if (epdlist.size() > 1) {
                throw new StatusException("Cannot return user details password "
                        + "statistics since the user has " + epdlist.size() +
                        " external person IDs instead of 1.");
            }
            result.put("extpersonid", epdlist.get(0).getContent());
        } else {
            result.put("extpersonid", null);
        }
        // Type 15 follows the same rule: more than one entry throws, and none gives a null value.
        epdlist = epdd.findByPersonAndType(personId, 15, connection);
        if (!epdlist.isEmpty()) {
            if (epdlist.size() > 1) {
                throw new StatusException("Cannot return user details password "
                        + "statistics since the user has " + epdlist.size() +
                        " external customer IDs instead of 1.");
            }
            result.put("extcustomerid", epdlist.get(0).getContent());
        } else {
            result.put("extcustomerid", null);
        }
        Long lastStatusTypeId = us.getUserStatusTypeId();

        result.put("useridid", us.getUserIdId());
        result.put("statustypeid", lastStatusTypeId);
        result.put("statuschangedescr", us.getStatusDescription());
        result.put("statuschangedate", us.getStatusChangeDate());
        result.put("statuschangedby", us.getModifiedBy());
        String statusTypeText = null;
        // The status text stays null when the last status has no type id.
        if (lastStatusTypeId != null) {
            statusTypeText = UserStatus.getUserStatusAsString(lastStatusTypeId.intValue());
        }
        result.put("statustext", statusTypeText);
        result.put("loginerrorcount", us.getPinErrorCount());
        // These defaults apply when the policy leaves a limit unset.
        Integer maxConsecAuthFailures = 10;
        Integer maxOverallAuthFailures = 30;
        PinTanAdmin pinTanAdmin = new PinTanAdminDao(appContext, getAuthContext()).findPolicy(connection, 4, getSessionOrgId());
        if (pinTanAdmin.getPinLockLimit() != null) {
            maxConsecAuthFailures = pinTanAdmin.getPinLockLimit().intValue();
        }
        if (pinTanAdmin.getPinLockLimitOver() != null) {
            maxOverallAuthFailures = pinTanAdmin.getPinLockLimitOver().intValue();
        }
        result.put("maxoverallauthfailures", maxOverallAuthFailures);
        result.put("maxconsecauthfailures", maxConsecAuthFailures);
        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(appContext, getAuthContext());
        List<MobileDevice> mobileDevices = null;
        // A failed device lookup is only logged. The result then has an empty device list and a
        // null last used device instead of an error.
        try {
            mobileDevices = mobileDeviceDao.findByOwner(id.getId(), connection);
        } catch (StatusException | SQLException e) {
            Logger.logException(e, "Cannot get list of devices for SecSign ID");
        }
        Map<String, Object> lastUsedDevice = null;
        List<Map<String, Object>> devices = new ArrayList<>();
        if (CollectionUtils.isNotEmpty((Collection) mobileDevices)) {
            Date lastUse = null;
            for (MobileDevice mobileDevice : mobileDevices) {
                Map<String, Object> deviceInfo = new HashMap<>();
                deviceInfo.put("devicename", mobileDevice.getDeviceName());
                deviceInfo.put("osversion", mobileDevice.getOsVersion());
                deviceInfo.put("devicetype", MobileDeviceType.deviceTypeName(mobileDevice.getDeviceType().intValue()));
                deviceInfo.put("savedintee", mobileDevice.isSavedInTee());
                deviceInfo.put("authtokenupdatedate", mobileDevice.getAuthTokenUpdateDate());
                // Remaining attempts is the smaller of the two remaining budgets, and it is not
                // clamped at zero. With limits 10 and 30 and fail counts 3 and 25, it is min(10 -
                // 3, 30 - 25) = 5.
                deviceInfo.put("remainingattempts", Math.min(maxConsecAuthFailures - mobileDevice.getConsecAuthFails().intValue(), maxOverallAuthFailures - mobileDevice.getOverallAuthFails().intValue()));
                deviceInfo.put("consecauthfails", mobileDevice.getConsecAuthFails());
                deviceInfo.put("overallauthfails", mobileDevice.getOverallAuthFails());
                // The first device always becomes the candidate, even with a null date. After
                // that, a device replaces it only with a strictly later non-null date, so on equal
                // dates the earlier device in the list wins. If the first date is null, the next
                // device replaces it unconditionally, because lastUse is still null.
                if (lastUse == null) {
                    lastUse = mobileDevice.getAuthTokenUpdateDate();
                    lastUsedDevice = deviceInfo;
                } else if (mobileDevice.getAuthTokenUpdateDate() != null && lastUse.before(mobileDevice.getAuthTokenUpdateDate())) {
                    lastUse = mobileDevice.getAuthTokenUpdateDate();
                    lastUsedDevice = deviceInfo;
                }
                devices.add(deviceInfo);
            }
        }
        result.put("devices", devices);
        result.put("lastuseddevice", lastUsedDevice);
        return result;
    }

    private final Map<String, Object> getBbsExportData(final SecSignID id, final AppContext appContext,
                                                       final Connection connection) throws ErrorCodeException {
        Logger.logInfo("Get BBS export data of secsign id '" + id + "'");
        IdProfile idProfile = loadIdProfileForId(id, appContext);

        Map<String, Object> bbsdata = new HashMap<>();
        bbsdata.put("bbsdate1", idProfile.getBbsExportDate1());
        bbsdata.put("bbsdate2", idProfile.getBbsExportDate2());
        return bbsdata;
    }

    private final KeyValuePair<Map<String, Object>, String> getExtPersonData(final SecSignID id, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        Logger.logInfo("Get ext person data of SecSign ID '" + id + "'");
        // The three flags widen step by step: grpP implies grpAll, and grpAll implies grpOwn.
        // Short-circuiting skips the later permission checks once an earlier one grants access.
        final boolean grpP = session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
                (ProviderSupplier) appContext, connection);
        final boolean grpAll = grpP || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
                (ProviderSupplier) appContext, connection);
        // The owner match ignores case. It only widens access to the external user name; every
        // other section needs grpAll or its own permission.
        final boolean grpOwn = grpAll || id.getUserName().equalsIgnoreCase(session.getCurrentUserName());
        final ExtPersonDataDao epdd = new ExtPersonDataDao(appContext, getAuthContext());
        final ExtPersDatShadowDao epdsd = new ExtPersDatShadowDao(appContext, getAuthContext());
        try {
            Map<String, Object> result = new HashMap<>();
            Long personId = getPersonTable(id.getUserIdId(), appContext, connection).getId();
            List<String> extGuidJsonEntries = new ArrayList<>();
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", (ProviderSupplier) appContext, connection)) {
                // we need the list of the external GUIDs
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 11, connection);
                if (!epdlist.isEmpty()) {
                    for (ExtPersonData extPersonData : epdlist) {
                        String externalGUIDContent = extPersonData.getContent();
                        if (null != externalGUIDContent) {
                            extGuidJsonEntries.add("\"" + StringUtils.escapeJson(externalGUIDContent) + "\"");
                        }
                    }
                    // Multiple external GUIDs are only an error when the caller may update them. A
                    // read-only caller gets all of them in the returned list. The list is filled
                    // before this check, so it is complete either way.
                    if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", appContext, connection)) {
                        if (epdlist.size() > 1) {
                            throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                    " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
                        } else {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extguidshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                // A StatusException with status 2 is swallowed, so the shadow flag
                                // is just left out. Any other status propagates and ends in the
                                // 404 below.
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", (ProviderSupplier) appContext, connection)) {
                // we need the external person ID
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 14, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external person IDs instead of 1.");
                    } else {
                        result.put("extpersonid", epdlist.get(0).getContent());
                        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", appContext,
                                connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(),
                                        connection) != null) {
                                    result.put("extpersonidshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", (ProviderSupplier) appContext, connection)) {
                // we need the customer ID
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 15, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external customer IDs instead of 1.");
                    } else {
                        result.put("extcustomerid", epdlist.get(0).getContent());
                        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extcustomeridshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            // This section uses grpOwn, not grpAll, so users can see their own external user name
            // without any extra permission.
            if (grpOwn || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                    (ProviderSupplier) appContext, connection)) {
                // we need the external user name
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 12, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external user names instead of 1.");
                    } else {
                        result.put("extusername", epdlist.get(0).getContent());
                        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extusernameshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
                    (ProviderSupplier) appContext, connection)) {
                // we need the enterprise ID for Shibboleth
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 16, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external Shibboleth IDs instead of 1.");
                    } else {
                        result.put("exteppnshibboleth", epdlist.get(0).getContent());
                        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("exteppnshibbolethshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
                    (ProviderSupplier) appContext, connection)) {
                // we need the external employee number
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 17, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external employee numbers instead of 1.");
                    } else {
                        result.put("extemployeeno", epdlist.get(0).getContent());
                        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extemployeenoshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            // The full list is keyed by type name, so a later entry with the same type name
            // replaces an earlier one. Entries with blank content are left out.
            if (grpAll) {
                // the following data is only returned with complete user data access
                List<ExtPersonData> epdlist = epdd.findByPersonId(personId, connection);
                Map<String, Object> extPersonDataInfo = new HashMap<>();
                if (epdlist != null) {
                    String[] omitAttribs = new ExtPersonData().defAttributes();
                    omitAttribs = ByteUtils.concat(omitAttribs,
                            new String[]{"ContentName", "PersonDataTypeName"});
                    for (ExtPersonData epd : epdlist) {
                        if (!StringUtils.isBlank(epd.getContent())) {
                            extPersonDataInfo.put(epd.getPersonDataTypeName(),
                                    toDataMapFiltered(epd, omitAttribs, false, true));
                        }
                    }
                }
                result.put("extpersondata", extPersonDataInfo);
            }
            // Each GUID was already quoted and JSON-escaped, so List.toString yields a JSON array
            // text. For example, two GUIDs give ["g1", "g2"], and none gives [].
            return new KeyValuePair<>(result, extGuidJsonEntries.toString());
        } catch (Exception ex) {
            throw new ErrorCodeException("Did not find ExtPersonData entry in database", 404, ex);
        }
    }

    protected Map<String, Object> getUserStatusByName(final String id, final AppContext appContext,
                                                      final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        SecSignID secsignid = loadSecSignId(id, appContext, connection);
        return getUserStatus(secsignid, appContext, connection);
    }

    private final Map<String, Object> getUserStatus(final SecSignID id, final AppContext appContext,
                                                    final Connection connection) throws SQLException, StatusException {
        Logger.logInfo("Get user status of secsign id '" + id + "'");
        return getUserStatusMap(
                id.getUserIdId(), true, appContext, connection);
    }

    private final Map<String, Object> getContactAndPersonData(final SecSignID id,
                                                              final AppContext appContext, final Connection connection) throws SQLException,
            StatusException, ErrorCodeException {
        Logger.logInfo("Get contact and person table of secsign id '" + id + "'");
        final Map<String, Object> result = personToMap(getPersonTable(id.getUserIdId(),
                appContext, connection), id.getUserIdId(), connection);
        // Extra person fields are added only with person data permission; otherwise only the basic
        // person map is returned.
        if (accessChecker.isAllowed(RestPermissions.personDataMethods, appContext, connection)) {
            addShadowData(result, appContext, connection);
        }
        return result;
    }

    private final Map<String, Object> getIdProfile(final SecSignID id, final AppContext appContext,
                                                   final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        IdProfile idProfile = loadIdProfileForId(id, appContext);
        // Visibility defaults are applied before the profile is converted, so the map reflects
        // them.
        currentSession().applyVisibilityDefaults(id.getOrgId(), idProfile);
        Map<String, Object> idProfileData = IdProfileDao.toMap(idProfile);
        // Shadow data is added only for callers with profile data permission. A status-2 lookup
        // failure just leaves the "shadow" key out.
        if (accessChecker.isAllowed(RestPermissions.profileDataMethods, appContext, connection)) {
            // add shadow data
            try {
                IdProfileShadowDao idprsdao = new IdProfileShadowDao(appContext, getAuthContext());
                IdProfileShadow idprs = idprsdao.findShadow(id.getUserIdId(), getSessionOrgId(),
                        connection);
                if (idprs != null) {
                    Map<String, Object> shadow = IdProfileDao.toMap(idprs);
                    shadow.put("shadowactiontype", idprs.getShadowActionType());
                    idProfileData.put("shadow", shadow);
                }
            } catch (StatusException ex) {
                if (ex.getStatus() != 2) {
                    throw ex;
                }
            }
        }
        return idProfileData;
    }

    private final Map<String, Object> getDeletionGracePeriod(final SecSignID id, final AppContext appContext,
                                                             final Connection connection) throws SQLException, StatusException {
        Map<String, Object> result = new HashMap<>();
        result.put("dltgraceperiodbegin", id.getDltGracePeriodDate());
        result.put("dltgraceperiodduration", id.getDltGracePeriodDura());
        Date graceEndDate = null;
        // The end is the begin date plus the duration in days; a duration of 30 gives the date 30
        // days after the begin. If either value is missing, the end is an empty string rather than
        // null.
        if (id.getDltGracePeriodDate() != null && id.getDltGracePeriodDura() != null) {
            graceEndDate = DateUtils.addDays(id.getDltGracePeriodDate(),
                    id.getDltGracePeriodDura().intValue());
            result.put("dltgraceperiodend", graceEndDate);
        } else {
            result.put("dltgraceperiodend", "");
        }
        if (isFourEyesActive("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
                appContext, connection)) {
            // add shadow data
            try {
                SecSignIDShadowDao ssisdao = new SecSignIDShadowDao(appContext, getAuthContext());
                SecSignIDShadow ssids = ssisdao.findOneBySecSignId(
                        id.getId(), getSessionOrgId(), connection);
                // Only a pending shadow that starts or prolongs the grace period is reported.
                // Shadows with other action types are ignored.
                if (ssids != null && (ActionType.ACTION_TYPE_DLT_START_GR_PERIOD.equals(ssids.getShadowActionType()) ||
                        ActionType.ACTION_TYPE_DLT_PROLONG_GR_PERIOD.equals(ssids.getShadowActionType()))) {
                    Map<String, Object> shadow = toDataMap(ssids);
                    shadow.put("shadowactiontype", ssids.getShadowActionType());
                    result.put("shadow", shadow);
                }
            } catch (StatusException ex) {
                if (ex.getStatus() != 2) {
                    throw ex;
                }
            }
        }
        return result;
    }

    @NotNull
    private final Map<String, Object> getPaymentUserInfo(@NotNull final SecSignID id, final AppContext appContext,
                                                         final Connection connection) throws ErrorCodeException {
        PaymentUserInfoDao paymentUserInfoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();
        CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();

        try {
            PaymentUserInfo paymentUserInfo = paymentUserInfoDao.findPaymentUserInfo(id.getUserIdId(), id.getOrgId());
            // A missing record is replaced by an empty one, so the map always has the payment info
            // keys.
            if (paymentUserInfo == null) {
                paymentUserInfo = new PaymentUserInfo();
            }
            var result = toDataMap(paymentUserInfo);
            // Titles come from the owner org of the SecSignID's org. The flag is true only when
            // the session language is "de".
            Map<Long, String> userTypeIdToTitleMap = cntngntUserTypeService.getNameMapByOrgId(OrgDao.getOwnerOrgId(id.getOrgId(), connection), "de".equals(getLanguage2()), false);
            result.put("usertypeidtotitlemap", userTypeIdToTitleMap);
            return result;
        } catch (DaoException | StatusException e) {
            throw new ErrorCodeException("Can't get paymentuserinfo", 500, e);
        }
    }

    private final Map<String, Object> getContingentInfo(final SecSignID id, final AppContext appContext,
                                                        final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        UserContingentDao userContingentDao =
                BusinessLogicRegistry.getInstance(UserContingentDao.class);
        ContingentAssignService contingentAssignService =
                BusinessLogicRegistry.getInstance(ContingentAssignService.class);
        // True only when a SecSignID is logged in and it is a different
        // one from id. Without a current SecSignID it is false.
        final boolean viewsOtherSecSignId =
                session.getSecSignIdBo() != null && !session.getSecSignIdBo().getId().equals(id.getId());
        final Map<String, Object> result = new HashMap<>();
        // A tenant org gets only tenant-level data and returns early; the SecSignID's own
        // contingent and assignment are never consulted.
        if (OrgDao.isTenant(getEffectiveOrgId(), connection)) {
            UserContingent userContingent = userContingentDao.findByTenantId(getEffectiveOrgId(), connection);
            if (userContingent != null) {
                final Map<String, Object> data = new HashMap<>();
                data.put("usercontingentmanager", "Admin");
                final String description = getTranslatedText("71000566");
                data.put("packages", BusinessLogicRegistry
                        .getInstance(ContingentPackageService.class)
                        .toPackageMaps(userContingent.getUserContingentId(), description, false, connection));
                data.put("path", "/");

                result.put("othercontingent", data);
            } else {
                final Map<String, Object> data = new HashMap<>();
                data.put("path", "/");
                data.put("usercontingentmanager", session.getSecSignIdBo().getUserName());
                data.put("visibility", "hidden");

                result.put("nocontingentassigned", data);
            }
            return result;
        }
        // The result can hold several keys at once. For example, owncontingent can appear next to
        // othercontingent or invitationpending.
        final UserContingent owncontingent = userContingentDao.findBySecSignId(id, connection);
        if (owncontingent != null) {
            final Map<String, Object> data = new HashMap<>();
            data.put("usercontingentmanager", id.getUserName());
            final String description = getTranslatedText("71000566");
            data.put("packages", BusinessLogicRegistry
                    .getInstance(ContingentPackageService.class)
                    .toPackageMaps(owncontingent.getUserContingentId(), description, false, connection));
            data.put("path", "/rest/v2/UserContingent/Manage");
            // This overwrites the path set just above when the caller looks at another SecSignID.
            if (viewsOtherSecSignId) {
                data.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getUserName());
            }
            result.put("owncontingent", data);
        }
        UsrCntngntAssign assign = contingentAssignService.findAssignByUserId(id.getUserIdId(), connection);
        if (assign != null) {
            UserContingent contingent = userContingentDao.findById(assign.getUserContingentId(), connection);
            // A confirmed assignment whose admin is id itself adds nothing here, since that
            // contingent is already reported as owncontingent.
            if (assign.getConfirmed()) {
                String admin = getSecSignIdForUser(contingent.getAdmin(), appContext, connection).getUserName();
                if (!admin.equalsIgnoreCase(id.getUserName())) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("usercontingentmanager", admin);
                    final String description = getTranslatedText("71000566");
                    data.put("packages", BusinessLogicRegistry
                            .getInstance(ContingentPackageService.class)
                            .toPackageMaps(contingent.getUserContingentId(), description, false, connection));
                    data.put("path", "/");
                    if (viewsOtherSecSignId) {
                        data.put("path", "/rest/v2/UserContingentAssignment/?username=" + admin);
                    }
                    result.put("othercontingent", data);
                }
            } else {
                String admin = getSecSignIdForUser(contingent.getAdmin(), appContext, connection).getUserName();

                final Map<String, Object> data = new HashMap<>();
                data.put("path", "/");
                if (viewsOtherSecSignId) {
                    data.put("path", "/rest/v2/UserContingentAssignment/?username=" + admin);
                }
                data.put("usercontingentmanager", admin);
                result.put("invitationpending", data);
            }
        } else {
            final Map<String, Object> data = new HashMap<>();
            data.put("path", "/");
            if (viewsOtherSecSignId) {
                data.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getUserName());
            }
            data.put("usercontingentmanager", id.getUserName());
            data.put("visibility", viewsOtherSecSignId ? "hidden" : "visible");

            result.put("nocontingentassigned", data);
        }
        return result;
    }

    private final Map<String, Object> getMobileDevices(final SecSignID id,
                                                       final AppContext appContext, final Connection connection) throws SQLException, ErrorCodeException {
        Logger.logInfo("Get mobile devices of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<>();
        try {
            MobileDevice[] devices = getIdServerClient().getDevices(id, (Long) null, connection);
            if (devices != null) {
                List<Long> deviceIds = null;
                // deviceIds is allocated only with this permission, and every use of it below is
                // guarded by the same flag.
                boolean grpMobileIfAllowed = accessChecker.isAllowed(RestPermissions.mobileDeviceMethods,
                        appContext, connection);
                if (grpMobileIfAllowed) {
                    deviceIds = new ArrayList<>();
                }

                for (MobileDevice device : devices) {
                    Map<String, Object> deviceData = toDataMap(device);
                    if (grpMobileIfAllowed) {
                        deviceIds.add(device.getId());
                    }
                    // The result is keyed by the device id as a string, one entry per device.
                    result.put(device.getId().toString(), deviceData);
                }

                if (grpMobileIfAllowed && !deviceIds.isEmpty()) {
                    MobDeviceShadowDao mobiledao = new MobDeviceShadowDao(appContext, getAuthContext());
                    List<MobDeviceShadow> deviceShadows = mobiledao.listShadowsByDevices(
                            deviceIds, getSessionOrgId(), connection);
                    if (!deviceShadows.isEmpty()) {
                        Map<Long, MobDeviceShadow> shadowMap = new HashMap<>();
                        for (MobDeviceShadow mobds : deviceShadows) {
                            // With several shadows for one device, the last one listed wins.
                            shadowMap.put(mobds.getDeviceId(), mobds);
                        }
                        // every value of the result is a device data map
                        for (Map<String, Object> deviceData : (Collection<Map<String, Object>>) (Collection<?>) result.values()) {
                            // The shadow is matched through the "id" entry of each device map. It
                            // is attached only where that value equals the key of shadowMap, which
                            // is the shadow's device id.
                            if (shadowMap.get(deviceData.get("id")) != null) {
                                deviceData.put("shadow", shadowMap.get(deviceData.get("id")));
                            }
                        }
                    }
                }
            }
        } catch (CodedAuthException | StatusException e) {
            Logger.logException(e);
        }

        return result;
    }

    private final Map<String, Object> getExtPersonDataOfPerson(final Long ownerPersonId,
                                                               final AppContext appContext, final Connection connection) throws StatusException, SQLException,
            ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getUserDetailsService().getExtPersonData(
                ownerPersonId);
    }

    @NotNull
    private final Map<String, Object> getUserGroups(@NotNull final SecSignID id,
                                                    final AppContext appContext, final Connection connection) throws SQLException,
            StatusException, ErrorCodeException {
        Logger.logInfo("Get user groups of secsign id '" + id + "'");
        Map<String, Object> result = new HashMap<>();
        final UserGroupDao2 groupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        List<String> groupnames = groupDao.findByUserIdWithOptions(id.getUserIdId(), false, true, connection).stream().map(UserGroup::getName).collect(Collectors.toList());
        List<UserGroup> groupInfos = SecPkiSessionRegistry.getInstance().getUserGroupService()
                .findUserGroups(groupnames, getSessionOrgId());
        for (UserGroup ug : groupInfos) {
            Map<String, Object> groupInfo = userGroupToMap(ug, connection);
            // Groups are keyed by name, so a repeated name keeps only the last group.
            result.put(ug.getName(), groupInfo);
        }
        return result;
    }

    protected Map<String, Object> getAppCreationQrCode(
            final String secsignid, final Long seccoreUserId, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        boolean tryRegister = false;
        // Bootstrap case: with no SecSignIDs and no certificate users at all, the permission and
        // existence checks are skipped.
        if (countSecSignIds(connection) < 1 && countCertificateUsers(connection) < 1) {
            tryRegister = true;
        }
        if (!tryRegister) {
            if (!session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", (ProviderSupplier) appContext, connection)) {
                throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to get app creation qr code.", 403);
            }
            // An existing SecSignID gives 409, after the 403 permission check.
            if ((Boolean) checkSecSignIdExists(secsignid, appContext, connection).get("exist")) {
                throw new ErrorCodeException("User '" + secsignid + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
            }
        }
        return getAppCreationQrCode(secsignid, getParameter("email"), seccoreUserId, appContext, connection);
    }

    private final Map<String, Object> getTotpAllowed(String secsignid, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        SecSignID secSignID = loadSecSignId(secsignid, appContext, connection);
        // TOTP counts as allowed only if the stored secret has text. Null, empty or
        // whitespace-only means not allowed.
        boolean totpAllowed = StringUtils.hasText(secSignID.getTotpSecret());
        Logger.logTrace("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + secsignid + "'.");
        Map<String, Object> result = new HashMap<>();
        result.put("secsignid", secsignid);
        result.put("totpallowed", totpAllowed);

        return result;
    }

    private final Map<String, Object> getHistory(final SecSignID id, final AppContext appContext,
                                                 final Connection connection) throws SQLException, StatusException {
        Logger.logInfo("Get history of secsign id '" + id + "'");
        // Without a timespan parameter, buildHistory receives a null timeSpan.
        Date timeSpan = null;
        if (hasParameter("timespan")) {
            // -14 is the fallback when the parameter cannot be parsed. Positive values are
            // negated: 7 becomes -7, while -7 and 0 are kept as given.
            int days = -14;
            try {
                days = Integer.parseInt(getParameter("timespan"));
                if (days > 0) {
                    days *= -1;
                }
            } catch (Exception ex) {
                Logger.logError("Could not decode specified timespan '" + getParameter("timespan") + "'. Using -14 as default.");
            }
            timeSpan = DateUtils.daysFromNow(days);
        }
        return buildHistory(timeSpan, id, appContext, connection);
    }

    /**
     * Returns one entry per use, keyed by use id, plus a "statistics" entry with logincount,
     * lastlogindate and stattime.
     */
    private final Map<String, Object> buildHistory(Date sinceDate, SecSignID secSignId, AppContext serviceContext, Connection con)
            throws SQLException, StatusException {
        SecSignIdUseBl service = new SecSignIdUseBl(serviceContext, getAuthContext());
        long ms = System.currentTimeMillis();
        List<SecSignIDUse> uses = service.findUsesSince(secSignId.getId(), sinceDate, con);
        ms = System.currentTimeMillis() - ms;
        Logger.logVerbose("History for '" + secSignId.getUserName() + "' took " + ms + "ms.");
        Map<String, Object> useMap = new HashMap<>();
        int logincount = 0;
        Date lastlogindate = null;
        Date stattime = null;
        if (!uses.isEmpty()) {
            for (SecSignIDUse secSignIdUses : uses) {
                useMap.put(secSignIdUses.getUseId().toString(), toDataMap(secSignIdUses));
                Date useDate = secSignIdUses.getUseDate();
                int useId = secSignIdUses.getSecSignIdUseTypeId().intValue();
                // Only use types 3 and 28 count as logins, but every use, of any type, goes into
                // useMap and can move stattime. Example: uses of type 3 on day 5, type 28 on day 2
                // and type 7 on day 9 give logincount 2, lastlogindate day 5 and stattime day 2.
                if (useId == 3 || useId == 28) {
                    logincount++;
                    if (lastlogindate == null || useDate.after(lastlogindate)) {
                        lastlogindate = useDate;
                    }
                }
                if ((stattime == null) || useDate.before(stattime)) {
                    stattime = useDate;
                }
            }
        } else if (sinceDate != null) {
            // No uses since sinceDate makes the method retry once over the whole history. The
            // retry passes null, so it cannot recurse again. The statistics then describe all
            // uses, and stattime is the earliest use ever, or null if the ID was never used.
            return buildHistory(null, secSignId, serviceContext, con);
        }
        // When sinceDate is given and uses were found, stattime reports the requested window start
        // instead of the earliest use found. Example: sinceDate is day 1 and uses fall on days 5,
        // 2 and 9; stattime is day 1, not day 2.
        if (sinceDate != null) {
            stattime = sinceDate;
        }
        Map<String, Object> statisticsMap = new HashMap<>();
        statisticsMap.put("logincount", logincount);
        statisticsMap.put("lastlogindate", lastlogindate);
        statisticsMap.put("stattime", stattime);
        // The statistics map shares useMap with entries keyed by use id strings. The key
        // "statistics" must never collide with such an id.
        useMap.put("statistics", statisticsMap);
        return useMap;
    }

    protected void updateUserStatus(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        // A missing or non-numeric status makes parseInt throw NumberFormatException before any
        // permission check.
        int newStatus = Integer.parseInt(getParameter("status"));
        String notificationText = StringUtils.nullToEmpty(getParameter("justification"));
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con)) {
            // Without the general updateUserStatus permission, status 1 additionally needs the
            // unblock permission and status 2 the block permission.
            if (newStatus == 1 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", serviceContext, con)) {
                throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update secsign id status.", 403);
            } else if (newStatus == 2 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", serviceContext, con)) {
                throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update secsign id status.", 403);
            }
        }
        Logger.logInfo("Update user status for secsignid  '" + userName + "' to " + UserStatus.getUserStatusAsString(newStatus) + ".");
        // Status 3 always needs the lockIrrevocably permission, even when the general update
        // permission is held.
        if (newStatus == 3 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to lock a secsign id irrecovably.", 403);
        }
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        UserStatus status = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, sid.getUserIdId());
        changeUserStatus(sid.getUserIdId(), sid, status, newStatus, notificationText, serviceContext, con);
    }

    private final void lockSecSignIdByGuid(String extGUID, AppContext serviceContext, Connection con) throws ErrorCodeException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);
        }
        Logger.logInfo("Update user status for a secsignid with guid '" + extGUID + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        try {
            SecSignID[] secSignIds = bl.findByExtGuid(extGUID, getEffectiveOrgId(), con);
            // An unknown GUID gives 404, and a GUID matching several SecSign IDs gives 409. Only
            // exactly one match is locked.
            if (secSignIds == null || secSignIds.length < 1) {
                throw new ErrorCodeException("Did not find a SecSign ID for given GUID", 404);
            }
            if (secSignIds.length > 1) {
                throw new ErrorCodeException("Found " + secSignIds.length + " SecSign IDs via GUID with value " + extGUID + ".", 409);
            }
            Logger.logInfo("Found secsignid '" + secSignIds[0].getUserName() + "' for guid '" + extGUID + "'.");
            getIdServerClient().lockSecSignId(secSignIds[0], getSessionUserId(), null, null, "user locked via an external guid", con);
        } catch (Exception ex) {
            throw new ErrorCodeException("User status of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
        }
    }

    private final void initUserStatus(SecSignID secSignId, boolean active, AppContext serviceContext, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        if (active) {
            UserStatus currentStatus = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, secSignId.getUserIdId());
            boolean notifyByMail = false;
            Long sessionUserId = getSessionUserId();
            applyUserStatus(secSignId.getUserIdId(), secSignId, currentStatus, 1, "intern user", sessionUserId, sessionUserId, notifyByMail, serviceContext, con);
            // Pending status shadows of this user in the session org are removed once the status
            // is applied directly. This keeps them from being confirmed later over it.
            new UserStatusShadowService(serviceContext, getAuthContext()).deleteShadowsByUserAndOrg(secSignId.getUserIdId(), getSessionOrgId(), con);
        } else {
            long userCount = -1;
            if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con)) {
                SecSignIdUseService useService = new SecSignIdUseService(serviceContext, getAuthContext());
                try {
                    AllSecSignIDUse probe = new AllSecSignIDUse();
                    probe.setUserStatusTypeId(1L);
                    probe.setOrgId(getSessionOrgId());
                    userCount = useService.countAll(probe, con);
                } catch (Exception ex) {
                    throw new ErrorCodeException("Cannot check number of SecSign ID user in system: " + ex.getMessage(), 500, ex);
                }
            }
            // The 4-eyes path needs both the updateUserStatus permission and at least two users
            // with status type 1 in the session org. If the permission is missing, userCount stays
            // -1 and the status is applied directly as in the active branch.
            if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con) && userCount >= 2) {
                // Passing null as the current status leaves the change to changeUserStatus. The
                // new status is 6 rather than 1, so a second person has to complete the
                // activation.
                changeUserStatus(secSignId.getUserIdId(), secSignId, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", serviceContext, con);
            } else {
                UserStatus currentStatus = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, secSignId.getUserIdId());
                boolean notifyByMail = false;
                Long sessionUserId = getSessionUserId();
                applyUserStatus(secSignId.getUserIdId(), secSignId, currentStatus, 1, "intern user", sessionUserId, sessionUserId, notifyByMail, serviceContext, con);
                new UserStatusShadowService(serviceContext, getAuthContext()).deleteShadowsByUserAndOrg(secSignId.getUserIdId(), getSessionOrgId(), con);
            }
        }
    }

    private final Map<String, Object> enableRestoration(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        // A user may enable restoration for their own ID, matched case-insensitively, without the
        // enableRestoration permission.
        if (!userName.equalsIgnoreCase(accessChecker.getUserName())
                && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to enable restoration for a secsign id.", 403);
        }
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        return createRestoreCode(sid, true, serviceContext, con);
    }

    private final Map<String, Object> createRestoreCode(SecSignID sid, boolean returnRestorationInfo, AppContext serviceContext, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        // The access token is checked before any request parameter is used.
        AccessTokenResource.checkAccessToken(sid, "SecSignIdDevice", getParameter("accesstoken"), accessChecker, con);
        String actionId = getParameter("restorecode");
        String email = getParameter("email");
        // Boolean.parseBoolean treats a missing value, or anything other than "true" in any case,
        // as false. Such requests disable restoration.
        boolean enable = Boolean.parseBoolean(getParameter("enable"));
        return setRestoration(sid, email, actionId, enable, true, returnRestorationInfo, serviceContext, con);
    }

    private final Map<String, Object> setRestoration(SecSignID sid, String email, String actionId, boolean enable, boolean store, boolean addDetails, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (enable) {
            Logger.logInfo("Enable restoration for secsignid '" + sid + "'.");
        } else {
            Logger.logInfo("Disable restoration for secsignid '" + sid + "'.");
        }
        // The email is replaced only when one is given and differs from the stored one. The new
        // address is then marked unverified.
        if (store && !StringUtils.isEmpty(email)) {
            IdProfileDao dao = new IdProfileDao(serviceContext, getAuthContext());
            IdProfile existingProfile = loadIdProfile(sid.getUserName(), true, serviceContext, con);
            if (!StringUtils.isEqual(existingProfile.getEmailAddress(), email)) {
                IdProfile relation = new IdProfile();
                relation.setUserIdId(sid.getUserIdId());
                IdProfile newData = new IdProfile();
                newData.setEmailAddress(email);
                newData.setEmailAddressVerifd(Boolean.FALSE);
                try {
                    dao.replaceBo(newData, relation, con);
                } catch (BoException ex) {
                    throw new ErrorCodeException("Cannot update id profile of SecSignID '" + sid.getUserName() + "': " + ex.getMessage(), ex);
                }
            }
        }
        try {
            // No mail is sent. The code is returned to the caller in the "restorecode" entry
            // instead.
            boolean dontSendMail = true;
            Long orgId = sid.getOrgId();
            String code = getIdServerClient().generateRestoreCode(sid.getUserName(), orgId, enable, false, dontSendMail, actionId, null, con);
            // The code and the temp-account flag are set on sid before getRestorationInfo reads
            // it.
            sid.setRestoreCode(code);
            sid.setIsTempAccount(Boolean.TRUE);
            Map<String, Object> restorationInfo;
            if (addDetails) {
                restorationInfo = getRestorationInfo(sid, serviceContext, con);
            } else {
                restorationInfo = new HashMap<>();
            }
            restorationInfo.put("restorecode", code);
            return restorationInfo;
        } catch (CodedAuthException ex) {
            Logger.logException(ex);
            int errorCode = 9000000;
            String[] rvArray = null;
            // Auth error code 17 maps to 6500000 with the user name as its argument. Every other
            // auth error maps to 9000000.
            if (ex.getCode() == 17) {
                errorCode = 6500000;
                rvArray = new String[1];
                rvArray[0] = sid.getUserName();
            }
            throw new ErrorCodeException(ex.getMessage(), errorCode, rvArray, ex);
        }
    }

    protected void updateCustomerIdViaSecSignId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        updateUserGroups(sid.getUserIdId(), serviceContext, con);
    }

    private final void updateLoginMethodChecked(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update login type.", 403);
        }
        updateLoginMethod(userName, serviceContext, con);
    }

    private final void updateLoginMethod(String userName, AppContext serviceContext, Connection con) throws SQLException, ErrorCodeException, StatusException {
        Logger.logInfo("Update user login method for SecSign ID '" + userName + "'.");

        List<Long> loginMethodIds = getLongList("loginmethodselection");
        List<String> loginMethodNames = new LinkedList<>();
        // One login method id can map to several groups. All their names are collected, and
        // duplicates are allowed in the list.
        for (Long id : loginMethodIds) {
            List<UserGroup> loginMethodUserGroups = UserGroupLookup.getUserGroupsForLoginType(getSessionOrgId(), con, id);
            for (UserGroup loginMethodUser : loginMethodUserGroups) {
                loginMethodNames.add(loginMethodUser.getName());
            }
        }

        UserGroupDao2 dao = new UserGroupDao2(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);

        Set<String> currentUserGroupNames = new HashSet<>();
        try {
            for (UserGroup currentUserGroupName : dao.findByUserIdWithOptions(sid.getUserIdId(), false, false, con)) {
                // Null names and "Anonymous", compared case-insensitively, are left out. They are
                // therefore not passed back into the membership update.
                if (currentUserGroupName.getName() != null && !currentUserGroupName.getName().equalsIgnoreCase("Anonymous")) {
                    currentUserGroupNames.add(currentUserGroupName.getName());
                } else {
                    Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                }
            }

        } catch (StatusException ex) {
            Logger.logError("Cannot get usergroups of user with id '" + sid.getUserIdId() + "'");
            throw new ErrorCodeException("User groups of user cannot be updated: " + ex.getMessage(), 500, ex);
        }

        // Replace the user's current login method groups with the selected ones
        List<String> allSelectedUserGroupNames = new LinkedList<>();
        // Every name from the org's group list is dropped from the user's current groups before
        // the selected login method groups are added. A selected group survives even if it is also
        // in that list.
        List<UserGroup> allGroups = UserGroupLookup.getAllUserGroups(getSessionOrgId(), con);
        if (!allGroups.isEmpty()) {
            for (UserGroup grp : allGroups) {
                allSelectedUserGroupNames.add(grp.getName());
            }
        }
        allSelectedUserGroupNames.forEach(currentUserGroupNames::remove);

        currentUserGroupNames.addAll(loginMethodNames);
        // With an empty resulting set, updateGroupMembership is not called and the memberships
        // stay as they are.
        if (CollectionUtils.isNotEmpty(currentUserGroupNames)) {
            SecPkiSessionRegistry.getInstance().getGroupMembershipService().updateGroupMembership(sid.getUserIdId(), currentUserGroupNames, false, true, getSessionOrgId(), getAuthContext());
        }

    }

    private final void updateLoginType(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update login type.", 403);
        }
        updateLoginTypeById(userName, getSessionOrgId(), serviceContext, con);
    }

    private final void updateLoginTypeById(String userName, Long orgId, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        Logger.logInfo("Update user login type for SecSign ID '" + userName + "'.");

        // The login type comes from "logintype" or "userlogintype". An empty value and a
        // non-integer value are both rejected with 400 before the SecSign ID is loaded.
        String loginTypeParam = getParameter("logintype", "userlogintype");
        if (StringUtils.isEmpty(loginTypeParam)) {
            throw new ErrorCodeException("Cannot update login type as no login type was specified for SecSignID '" + userName + "'.", 400);
        }
        Integer loginType;
        try {
            loginType = Integer.valueOf(loginTypeParam);
        } catch (NumberFormatException ex) {
            throw new ErrorCodeException("Cannot parse login type (" + loginTypeParam + ") of SecSignID '" + userName + "': " + ex.getMessage(), 400, ex);
        }

        SecSignID sid = getSecSignId(userName, orgId, true, serviceContext, con);

        try {
            BusinessLogicRegistry.getInstance(SecSignIdBL.class).updateLoginType(sid, loginType, con);
        } catch (CodedAuthException ex) {
            throw new StatusException("Cannot update login type of SecSignID '" + userName + "'", ex);
        }
    }

    private final void updateExtData(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtData", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update extended data.", 403);
        }
        String extDataType = getParameter("extdatatype");
        List<String> extData = getStringList("extdata");
        String[] extData2 = toStringArray(extData);
        if (StringUtils.isEmpty(extDataType)) {
            throw new ErrorCodeException("Cannot update ext data for for secsignid '" + userName + "'. No ext data type was given.", 400);
        }
        // A qualified type name is accepted as well. "ExtPersonData.xyz" is looked up as "xyz".
        if (extDataType.startsWith("ExtPersonData.")) {
            extDataType = extDataType.substring("ExtPersonData.".length());
        }
        Logger.logInfo("Update user ext data '" + extDataType + "' for secsignid '" + userName + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);

        PersonDataType dataType = new PersonDataTypeDao(serviceContext, getAuthContext()).findType(extDataType, con);
        if (dataType == null) {
            throw itemNotFoundError("personDataType", (Object) extDataType);
        }
        int typeId = dataType.getId().intValue();

        // Ext type ids go through storeExtField, with its permission and shadow handling. Other
        // person data types are written directly here.
        if (PersonDataTypeDao.isExtTypeId(dataType.getId())) {
            storeExtField(userName, typeId, extData2, serviceContext, con);

        } else if (extData2 == null) {
            bl.deleteExtPersonData(userName, getEffectiveOrgId(), typeId, con);
        } else {
            // All values are validated before anything is written, so one invalid value leaves the
            // stored data unchanged.
            for (String s : extData2) {
                checkPersonDataValue(sid.getUserIdId(), dataType, s, serviceContext, con);
            }
            try {
                bl.updateExtPersonData(userName, getEffectiveOrgId(), typeId, extData2, con);
            } catch (BoException ex) {
                Logger.logException(ex, "Cannot update ext data '" + extDataType + "'");
                throw createInternalError("Cannot update ext '" + extDataType + "'", ex);
            }
        }
    }

    /**
     * Returns null for a null or empty list. Callers rely on this to treat "no values" as a
     * delete.
     */
    private static String[] toStringArray(List<String> list) {
        if (!CollectionUtils.isNotEmpty(list)) {
            return null;
        }
        List<String> listCopy = new ArrayList<>(list);
        return listCopy.toArray(new String[0]);
    }

    protected void updateExtLoginName(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external signme login name.", 403);
        }
        updateExtField(userName, 12, serviceContext, con);
    }

    protected void updateExtGuid(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external guid.", 403);
        }
        updateExtField(userName, 11, serviceContext, con);
    }

    protected void updateExtPersonId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update person id.", 403);
        }
        updateExtField(userName, 14, serviceContext, con);
    }

    protected void updateExtCustomerId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update customer id.", 403);
        }
        updateExtField(userName, 15, serviceContext, con);
    }

    protected void updateExtEppn(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external eppn.", 403);
        }
        updateExtField(userName, 16, serviceContext, con);
    }

    protected void updateExtEmployeeNumber(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external employee number.", 403);
        }
        updateExtField(userName, 17, serviceContext, con);
    }

    /**
     * Maps the type id to the request parameter holding its values. The ids handled here must
     * match those in storeExtField. An id missing from either switch is rejected as an unknown
     * parameter.
     */
    protected void updateExtField(String userName, int type, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String extField;
        switch (type) {
            case 11:
                extField = "extguid";
                break;
            case 12:
                extField = "extusername";
                break;
            case 14:
                extField = "extpersonid";
                break;
            case 16:
                extField = "exteppnshibboleth";
                break;
            case 17:
                extField = "extemployeeno";
                break;
            case 15:
                extField = "extcustomerid";
                break;
            default:
                throw unknownPostedParameterError();
        }
        String[] extData = toStringArray(getStringList(extField));
        storeExtField(userName, type, extData, serviceContext, con);
    }

    /**
     * Type ids are 11, 12, 14, 15, 16 and 17. Each has its own permission, which decides between
     * the shadow path and the direct write.
     */
    private final void storeExtField(String userName, int type, String[] extData, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String extFieldName;
        String permission;
        switch (type) {
            case 11:
                extFieldName = "guid";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                break;
            case 12:
                extFieldName = "user/login name";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                break;

            case 14:
                extFieldName = "person id";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                break;
            case 16:
                extFieldName = "eppn shibboleth";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                break;

            case 17:
                extFieldName = "employee number";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                break;

            case 15:
                extFieldName = "customer id";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                break;
            default:
                throw unknownPostedParameterError();
        }
        Logger.logInfo("Update user external '" + extFieldName + "' for secsignid '" + userName + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        PersonDataType dataType = validatePersonData(sid.getUserIdId(), type, extData, serviceContext, con);

        // Holders of the field's permission do not write the value directly. It is queued in the
        // shadow table as a pending change awaiting confirmation. Callers without it update or
        // delete the live ext person data at once.
        if (isFourEyesActive(permission, serviceContext, con)) {
            ExtPersDatShadowDao extShadowDao = new ExtPersDatShadowDao(serviceContext, getAuthContext());
            // Unique values may not be claimed while another SecSign ID has a pending shadow with
            // the same value. A pending shadow of this same user, matched case-insensitively by
            // name, does not block.
            if (ArrayCopier.isNotEmpty(extData) && dataType.getUniqueValue()) {
                for (String s : extData) {
                    SecSignID id = extShadowDao.findSecSignIdOfShadow(s, type, getSessionOrgId(), con);
                    if ((id != null)) {
                        if (!id.getUserName().equalsIgnoreCase(userName)) {
                            throw new ErrorCodeException("Cannot update SecSignID because ext " + extFieldName + " shadow entry '" + s + "' already exists and waits for confirmation.", 409);
                        }
                    }
                }
            }
            try {
                ExtPersonData extData2 = bl.getExtPersonDataForSecSignId(userName, getEffectiveOrgId(), (long) type, con);
                // A shadow is built from an existing ext person data row. If none exists, a row
                // holding one empty string is inserted first as the base.
                if (extData2 == null) {
                    UserIdService2 service = new UserIdService2(serviceContext, getAuthContext());
                    UserId userId2 = service.getUserId(sid.getUserIdId(), con);
                    asString(userId2);
                    extData2 = new ExtPersonDataDao(serviceContext, getAuthContext()).insertExtPersonData(userId2.getPersonId(), Long.valueOf(type), new String[]{""}, getSessionOrgId(), con);
                }
                // Each value gets its own UPDATE shadow. No values produce a single DELETE shadow.
                if (ArrayCopier.isNotEmpty(extData)) {
                    for (String s : extData) {
                        storeExtPersonDataShadow(s, extData2, userName, con);
                    }
                } else {
                    storeExtPersonDataShadow(null, extData2, userName, con);
                }
            } catch (BoException ex) {
                throw createInternalError("Cannot store ext person data of SecSignID '" + userName + "' in shadow table", ex);
            }
        } else {
            if (ByteUtils.isNullOrEmpty(extData)) {
                bl.deleteExtPersonData(userName, getEffectiveOrgId(), type, con);
            } else {
                try {
                    bl.updateExtPersonData(userName, getEffectiveOrgId(), type, extData, con);
                } catch (BoException ex) {
                    throw new ErrorCodeException("Cannot update ext " + extFieldName + ": " + ex.getMessage(), 500, ex);
                }
            }
        }
        // The cache is cleared on both the shadow path and the direct path.
        clearCache();
    }

    private final void storeExtPersonDataShadow(String newData, ExtPersonData extData, String userName, Connection con) throws ErrorCodeException, BoException, StatusException, SQLException, LookupException {
        ExtPersDatShadowDao extShadowDao = new ExtPersDatShadowDao(AppContext.current(), getAuthContext());
        ExtPersDatShadow shadow = extShadowDao.createShadowFromData(extData);
        shadow.setShadowCreatedBy(getSessionUserId());
        shadow.setShadowOrgId(getSessionOrgId());
        shadow.setShadowDateCreated(new Date());
        // A null value marks the shadow as a DELETE with no content. Any other value marks an
        // UPDATE carrying that value.
        if (null == newData) {
            shadow.setShadowActionType(ActionType.DELETE);
            shadow.setContent(null);
        } else {
            shadow.setShadowActionType(ActionType.UPDATE);
            shadow.setContent(newData);
        }
        try {
            extShadowDao.insert(shadow, con);
        } catch (SQLIntegrityConstraintViolationException ex) {
            throw new ErrorCodeException("Cannot update ext person data of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, ex);
        }
    }

    protected Map<String, Object> updateBbsAndExportData(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update bbs data and export data.", 403);
        }
        // The response map is never filled and is always returned empty.
        Map<String, Object> responseObj = new HashMap<>();
        if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", serviceContext, con)) {
            Logger.logVerbose("Store idprofile for secsignid '" + userName + "' in shadow database table.");
            IdProfile idProfile = loadIdProfile(userName, false, serviceContext, con);
            IdProfileShadowDao shadowDao = new IdProfileShadowDao(serviceContext, getAuthContext());
            IdProfileShadow shadow = shadowDao.createShadowFromProfile(idProfile);
            shadow.setShadowOrgId(getSessionOrgId());
            shadow.setShadowCreatedBy(getSessionUserId());
            shadow.setShadowDateCreated(new Date());
            // The profile is queued as a DELETE shadow with both BBS export dates cleared. It
            // takes effect only once confirmed.
            shadow.setShadowActionType(ActionType.DELETE);
            shadow.setBbsExportDate1(null);
            shadow.setBbsExportDate2(null);
            try {
                shadowDao.insert(shadow, con);
            } catch (BoException ex) {
                throw createInternalError("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", ex);
            } catch (SQLIntegrityConstraintViolationException ex) {
                throw new ErrorCodeException("Cannot update id profile of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, ex);
            }
        } else {
            reactivateUser(loadSecSignId(userName, serviceContext, con), getSessionUserId(), null, serviceContext, con);
        }
        return responseObj;
    }

  protected void reactivateUser(SecSignID secSignID, final Long bbsOrgId, final Long userId, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, SQLException, StatusException {
    IdProfile where = new IdProfile();
    where.setUserIdId(secSignID.getUserIdId());
    IdProfile update = new IdProfile();
    update.setUpdateNullAttributes(new String[]{"bbsExportDate1", "bbsExportDate2"});
    IdProfileDao idProfileDao = new IdProfileDao(appContext, getAuthContext());
    try {
      idProfileDao.replaceBo(update, where, conn);
    } catch (BoException ex) {
      Logger.logException(ex, "Cannot set bss export dates to null");
      throw createInternalError("Cannot set BBS export dates to null", ex);
    }
    String bbsUrl = appContext.getServerOptions().getBbsExportUrl1();
    Logger.logVerbose("User data shall be exported to BBS system '" + bbsUrl + "' to (re-)activate user '" + secSignID + "'.");
    if (null == bbsUrl) {
      throw new ErrorCodeException("Cannot export data to BBS because no url for BBS was specified in properties.",
          500);
    }
    try {
      getIdServerClient().sendStarterLetter(secSignID, bbsOrgId, userId, true, false, conn);
    } catch (CodedAuthException ex) {
      throw createInternalError("The starter letter cannot be sent for '" + secSignID.getUserName() + "'", ex);
    }
    return;
  }

  protected Map<String, Object> updatePasswordForUser(String userParam, AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException {
    if (
      !userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", appContext, conn) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", appContext, conn)
    ) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update password data.",
          403);
    }
    return updateUserPassword(loadSecSignId(userParam, appContext, conn), appContext, conn);
  }

  protected Map<String, Object> resetPassword(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
    HashMap<String, Object> result = new HashMap<String, Object>();
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update password data.",
              403);
    }
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    ServerOptions sOptions = appContext.getServerOptions();
    final Long orgId = getSessionOrgId();
    if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", appContext, conn)) {
      // generate a temporary password and store it in the shadow table
      Logger.logVerbose("Store password reset of secsignid '" + userParam + "' in shadow database table.");
      SecSignIDShadowDao secsignidshadowdao = new SecSignIDShadowDao(appContext, getAuthContext());
      SecSignIDShadow shadow = secsignidshadowdao.createShadow(sSecSignID);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowDateCreated(new Date());
      shadow.setShadowActionType(ActionType.UPDATE);
      shadow.setResetPassword(Boolean.TRUE);
      String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
      try {
        SecSignIDShadowDao.fillFromSecSignId(shadow, pwdString);
        secsignidshadowdao.insert(shadow, conn);
      } catch (Exception e) {
        throw createInternalError("Cannot store reset password in secsign id shadow table", e);
      }
    } else if (sOptions.getBbsExportUrl2() != null) {
      // send a password letter
      try {
        getIdServerClient().sendStarterLetter(sSecSignID, getSessionUserId(), null , false, false, conn);
      } catch (CodedAuthException ex) {
        throw createInternalError("The password letter cannot be sent for '" + sSecSignID.getUserName() + "'", ex);
      }
    } else {
      String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
      //store the new password in the DB
      try {
        secsignIdBL.setInitialPassword(sSecSignID, pwdString, conn);
      } catch (Exception e) {
        throw createInternalError("The password cannot be reset for '" + sSecSignID.getUserName() + "'", e);
      }
    }
    return result;
  }

  protected Map<String, Object> resetPasswordTemporary(final String userParam, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException {
    Logger.logVerbose("SecSign ID (POST) reset user password with temporary password");
    Map<String, Object> result = new HashMap<>();
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    final Long orgId = getSessionOrgId();
    //store the new password in the DB
    String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
    Logger.logVerbose("temporary password generated");
    try {
      secsignIdBL.setInitialPassword(sSecSignID, pwdString, conn);
    } catch (Exception e) {
      Logger.logException(e, "The password cannot be reset for '" + sSecSignID.getUserName() + "'");
      result.put("status", "failed");
      result.put("msg", "An unexcepted error appeared while setting the initial password");
    }
    Logger.logVerbose(getParameter("action"));
    if ("sendmail".equals(getParameter("action"))) {
      Logger.logVerbose("Send email with temporary password");
      // send email to the user
      Map<String,Object> params = new HashMap<>();
      params.put("SECSIGNID", userParam);
      params.put("USER_NAME", userParam);
      params.put("USER_PASSWORD", pwdString);
      try {
        EmailPatterns.createPattern(
            9,
            getSessionOrgId())
                .addSecSignIdRecipient(sSecSignID)
                .setTagValues(params)
                .send(conn);
      } catch (Exception e) {
        Logger.logException(e, "Cannot send email to SecSign ID '" + userParam + "'");
        addMessage("Cannot send email to SecSign ID '" + userParam + "'. " +
                "Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
        result.put("status", "failed");
        result.put("msg", "sending email failed");
        result.put("pwd", pwdString);
      }
    }
    if (!result.containsKey("status")) {
      result.put("status", "success");
      result.put("pwd", pwdString);
    }
    return result;
  }

  protected Map<String, Object> updateUserPassword(final SecSignID secSignID, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, StatusException {

    final String userParam = secSignID.getUserName();
    Logger.logInfo("Update user password for secsignid  '" + userParam + "'.");
    String oldPwd = getParameter("oldpwd");
    String newPwd = getParameter("newpwd");
    // A user with the permission UPDATE_USER_PASSWORD_UNVERIFIED may update a password
    // without the old password being verified.
    boolean check = !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", appContext, conn);
    boolean sendRestoreInfo = Boolean.parseBoolean(getParameter("sendrestoration"));

    // Don't require old password during password (re)set
    if (check && secSignID.getUserName().equalsIgnoreCase(AccessChecker.getLoginName())) {
      byte[] passwordValue = Base64Codec.decode(secSignID.getPassword());
      byte[] saltValue = Base64Codec.decode(secSignID.getSalt());
      if (null == passwordValue && null == saltValue) {
        check = false;
        Logger.logVerbose("There is no old password set in the db as the user sets the password for the first time.");
      }
    }

    boolean result = false;
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    if (check) {
      try {
        result = secsignIdBL.checkPassword(secSignID, oldPwd, true, conn);
      } catch (CodedAuthException ex) {
        Logger.logException(ex, "Cannot validate password of user");
      }
    } else {
      result = true;
      Logger.logVerbose("Won't check the old password of the user.");
    }

    Map<String, Object> recoInfo = new HashMap<String, Object>();
    if (result) {
      // Check that the new password is valid before setting it.
      if (StringUtils.isNullOrEmpty(newPwd)) {
        throw new ErrorCodeException("Cannot update user password. New password is null or empty.", 400);
      }
      if (getIdServerClient().changePassword(newPwd, oldPwd, secSignID.getUserName(), null, 2, getSessionOrgId(), conn)) {
        boolean resetPwd;
        if (userParam.equalsIgnoreCase(AccessChecker.getLoginName()) || AccessChecker.isSelfService()) {
          resetPwd = false;
        } else {
          resetPwd = true;
        }
        if (hasParameter("resetpwd")) {
          resetPwd = Boolean.parseBoolean(getParameter("resetpwd"));
        }
        try {
          secsignIdBL.updatePassword(secSignID, newPwd, resetPwd, conn);
        } catch (Exception e) {
          throw new ErrorCodeException("The password cannot be updated for '" + secSignID.getUserName() + "': " + e.getMessage(), 500, e);
        }
        int loginType = secSignID.getLoginTypeId();
        if ((loginType == 1 || loginType == 3) && sendRestoreInfo) {
          Map<String, Object> restoreInfo = getRestorationInfo(secSignID, appContext, conn);
          if (restoreInfo.get("restorecode") != null && ((CharSequence)restoreInfo.get("restorecode")).length() == 8) {
            recoInfo.putAll(restoreInfo);
          } else {
            throw new ErrorCodeException("The password cannot be updated because restoration is not enabled for '" + secSignID.getUserName() + "'", 404);
          }
        }
      }
    } else {
      throw new ErrorCodeException("The old password for '" + secSignID.getUserName() + "' is not correct", 400);
    }
    return recoInfo;
  }

  private final void setUserPassword(final SecSignID secSignID, final String newPwd, boolean resetPwd,
      int origin, final AppContext appContext, final Connection conn) throws ErrorCodeException {

    Logger.logInfo("Set user password for secsignid '" + secSignID.getUserName() + "'.");
    try {
      if (getIdServerClient().changePassword(newPwd, null, secSignID.getUserName(), null, origin, getEffectiveOrgId(), conn)) {
        SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
        secsignIdBL.setInitialPassword(secSignID, newPwd, conn);
      }
    } catch (Exception e) {
      throw new ErrorCodeException("The password cannot be updated for '" + secSignID.getUserName() + "': " + e.getMessage(), 500, e);
    }
    return;
  }

  private final void updateDeletionGracePeriod(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update deletion grace period.",
              403);
    }

    Logger.logInfo("Update deletion grace period for SecSign ID '" + userParam + "'.");
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    String dltGracePeriodDateString = getParameter("dltgraceperiodbegin");
    String dltGracePeriodDuraString = getParameter("dltgraceperiodduration");

    Date dltGracePeriodDate = null;
    Long dltGracePeriodDura = null;

    if (null != dltGracePeriodDateString && !dltGracePeriodDateString.isEmpty()) {
      try {
        dltGracePeriodDate = parseDate(dltGracePeriodDateString);
      } catch (ParseException ex) {
        throw new ErrorCodeException("Could not parse the specified Deletion Grace Period Begin Date: " + ex.getMessage(), 400, ex);
      }
      try {
        dltGracePeriodDura = Long.valueOf(dltGracePeriodDuraString);
      } catch (NumberFormatException ex) {
        throw new ErrorCodeException("Could not parse the specified Deletion Grace Period Duration: " + ex.getMessage(), 400, ex);
      }
      Logger.logInfo("Setting deletion grace period for user to begin at " + dltGracePeriodDate + " with duration of " + dltGracePeriodDura);
    } else {
      Logger.logInfo("Removing deletion grace period for user.");
    }

    if (AccessChecker.getGracePeriodSettings() == null || !isFourEyesActive("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appContext, conn)) {
      SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
      try {
        secSignIdBL.updateDeletionGracePeriod(sSecSignID.getUserId(), dltGracePeriodDate, dltGracePeriodDura, conn);
      } catch (BoException | StatusException | SQLException e) {
        throw new ErrorCodeException("Can't update the grace period of the SecSign ID: " + e.getMessage(), 500, e);
      }
    } else {
      Logger.logVerbose("Store updated deletion grace period of secsignid '" + userParam + "' in shadow database table.");
      SecSignIDShadowDao secsignidshadowdao = new SecSignIDShadowDao(appContext, getAuthContext());
      SecSignIDShadow shadow = secsignidshadowdao.createShadow(sSecSignID);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowDateCreated(new Date());
      if (dltGracePeriodDate == null) {
        shadow.setShadowActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
      } else {
        shadow.setShadowActionType(ActionType.SET_DELETION_GRACE_PERIOD);
      }
      shadow.setDltGracePeriodDate(dltGracePeriodDate);
      shadow.setDltGracePeriodDura(dltGracePeriodDura);

      try {
        secsignidshadowdao.insert(shadow, conn);
      } catch (Exception e) {
        throw createInternalError("Cannot store deletion grace period in secsign id shadow table", e);
      }
    }
  }

  private final void updateIdProfile(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
    if (!userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update idprofile data.",
          403);
    }
    Logger.logInfo("Update ID profile for SecSign ID '" + userParam + "'.");
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    IdProfileDao dao = new IdProfileDao(appContext, getAuthContext());

    Set<String> caseInsnsitiveUpdateAttrs = CollectionUtils.caseInsensitiveSet((List<String>) null);
    IdProfile oldProfile = dao.getBySecSignId(sSecSignID, conn);
    IdProfile profile = buildIdProfile(caseInsnsitiveUpdateAttrs);
    profile.setUserIdId(oldProfile.getUserIdId());
    // A user who updates his own profile without the permission to update id profile data
    // may only change some of the fields, so the input is restricted.
    boolean restrictedSelfEdit = userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn);
    if (restrictedSelfEdit) {
      restrictIdProfileEdits(userParam, oldProfile, profile, caseInsnsitiveUpdateAttrs, appContext, conn);
    }
    IdProfileService idProfileService = new IdProfileService(appContext, getAuthContext());
    if (idProfileService.isEnabledForOrg(getSessionOrgId(), conn)) {
      idProfileService.storeProfile(profile, sSecSignID.getUserIdId(), getSessionOrgId(), conn);
    }

    if (!caseInsnsitiveUpdateAttrs.isEmpty()) {
      profile.setUpdateNullAttributes(caseInsnsitiveUpdateAttrs.toArray(new String[0]));
    }
    boolean checkBBS = Boolean.parseBoolean(getParameter("checkbbs"));

    String oldEmailAddress = oldProfile.getEmailAddress();
    String newEmailAddress = getParameter("email");

    if (newEmailAddress != null && !newEmailAddress.isEmpty()) {
      if (
        newEmailAddress.contains(";") ||
        newEmailAddress.contains("<") ||
        newEmailAddress.contains(">")
      ) {
        Logger.logError("New e-mail address is not valid \"" + newEmailAddress + "\"");
        throw new ErrorCodeException("This e-mail address is not valid.", 400);
      }
      if (newEmailAddress.chars().filter((ch) -> (ch == '@')).count() != 1) {
        Logger.logError("New e-mail address is not valid \"" + newEmailAddress + "\"");
        throw new ErrorCodeException("The e-mail address is not valid.", 400);
      }
    }

    // Only users with the permission to update id profile data may mark an e-mail address as verified.
    boolean emailVerified = !restrictedSelfEdit && Boolean.parseBoolean(getParameter("verifiedemail"));
    boolean emailChanged = !StringUtils.isNullOrEmpty(newEmailAddress) &&
            !newEmailAddress.equalsIgnoreCase(oldEmailAddress) &&
            !emailVerified;
    if (!emailChanged && newEmailAddress != null && !newEmailAddress.isEmpty()) {
      if (emailVerified) {
        profile.setEmailAddressVerifd(Boolean.TRUE);
      } else {
        profile.setEmailAddressVerifd(oldProfile.getEmailAddressVerifd());
      }
    } else {
      profile.setEmailAddressVerifd(Boolean.FALSE);
    }

    String oldMobileNumber = oldProfile.getMobilPhoneNr();
    PhoneNumber newMobileNumber = getPhoneNumber("mobilephonenr");
    String newMobileNumberStr = (newMobileNumber != null) ? newMobileNumber.getNumber() : "";
    boolean mobilePhoneNrChanged = !PhoneNumberUtils.isSameNumber(newMobileNumberStr, oldMobileNumber);
    boolean mobilePhoneNrNeedsConfirmation = !StringUtils.isNullOrEmpty(newMobileNumberStr) && mobilePhoneNrChanged;
    if (mobilePhoneNrNeedsConfirmation && !SmsSender.isSmsAvailable(getSessionOrgId())) {
      Logger.logTrace("Setting the new mobile phone number directly as confirmed since no SMS provider is available to send a confirmation TAN.");
      // If the organization has no SMS provider so no confirmation SMS can be sent for confirmation we set the new mobile phone number as it is verified.
      mobilePhoneNrNeedsConfirmation = false;
      profile.setMobilPhoneNrVerifd(Boolean.TRUE);
    }
    if (mobilePhoneNrNeedsConfirmation || StringUtils.isNullOrEmpty(newMobileNumberStr)) {
      profile.setMobilPhoneNrVerifd(Boolean.FALSE);
    }
    String oldLandlineNumber = oldProfile.getLandlineNr();
    PhoneNumber newLandlineNumber = getPhoneNumber("landlinenr");
    String newLandLineNumberStr = (newLandlineNumber!= null) ? newLandlineNumber.getNumber() : "";
    boolean landlineNrNeedsConfirmation = !StringUtils.isNullOrEmpty(newLandLineNumberStr) && !PhoneNumberUtils.isSameNumber(newLandLineNumberStr, oldLandlineNumber);
    if (landlineNrNeedsConfirmation || StringUtils.isNullOrEmpty(newLandLineNumberStr)) {
      profile.setLandlineNrVerifd(Boolean.TRUE);
    }

    // check if the user profile data has to be shadowed
    if (isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn)) {
      // because this is an updated we have to add lost fields here to create a complete idprofile
      if (profile.getTitle() == null && !caseInsnsitiveUpdateAttrs.contains("title")) profile.setTitle(oldProfile.getTitle());
      if (profile.getNobilityTitle() == null && !caseInsnsitiveUpdateAttrs.contains("NobilityTitle")) profile.setNobilityTitle(oldProfile.getNobilityTitle());
      if (profile.getFirstName() == null && !caseInsnsitiveUpdateAttrs.contains("FirstName")) profile.setFirstName(oldProfile.getFirstName());
      if (profile.getMiddleName() == null && !caseInsnsitiveUpdateAttrs.contains("MiddleName")) profile.setMiddleName(oldProfile.getMiddleName());
      if (profile.getLastName() == null && !caseInsnsitiveUpdateAttrs.contains("LastName")) profile.setLastName(oldProfile.getLastName());
      if (profile.getBirthDate() == null && !caseInsnsitiveUpdateAttrs.contains("BirthDate")) profile.setBirthDate(oldProfile.getBirthDate());
      if (profile.getBirthPlace() == null && !caseInsnsitiveUpdateAttrs.contains("BirthPlace")) profile.setBirthPlace(oldProfile.getBirthPlace());
      if (profile.getBirthCountry() == null && !caseInsnsitiveUpdateAttrs.contains("BirthCountry")) profile.setBirthCountry(oldProfile.getBirthCountry());
      if (profile.getEmailAddress() == null && !caseInsnsitiveUpdateAttrs.contains("EmailAddress")) profile.setEmailAddress(oldProfile.getEmailAddress());
      if (profile.getMobilPhoneNr() == null && !caseInsnsitiveUpdateAttrs.contains("MobilPhoneNr")) profile.setMobilPhoneNr(oldProfile.getMobilPhoneNr());
      if (profile.getSalutation() == null && !caseInsnsitiveUpdateAttrs.contains("Salutation")) profile.setSalutation(oldProfile.getSalutation());
      if (profile.getMailSalutation() == null && !caseInsnsitiveUpdateAttrs.contains("MailSalutation")) profile.setMailSalutation(oldProfile.getMailSalutation());
      if (profile.getLanguage() == null && !caseInsnsitiveUpdateAttrs.contains("Language")) profile.setLanguage(oldProfile.getLanguage());
      if (profile.getPosition() == null && !caseInsnsitiveUpdateAttrs.contains("Position")) profile.setPosition(oldProfile.getPosition());
      if (profile.getDepartment() == null && !caseInsnsitiveUpdateAttrs.contains("Department")) profile.setDepartment(oldProfile.getDepartment());
      if (profile.getCompanyName() == null && !caseInsnsitiveUpdateAttrs.contains("CompanyName")) profile.setCompanyName(oldProfile.getCompanyName());
      if (profile.getCo() == null && !caseInsnsitiveUpdateAttrs.contains("Co")) profile.setCo(oldProfile.getCo());
      if (profile.getAttrAddition1() == null && !caseInsnsitiveUpdateAttrs.contains("AttrAddition1")) profile.setAttrAddition1(oldProfile.getAttrAddition1());
      if (profile.getAttrAddition2() == null && !caseInsnsitiveUpdateAttrs.contains("AttrAddition2")) profile.setAttrAddition2(oldProfile.getAttrAddition2());
      if (profile.getAddress1() == null && !caseInsnsitiveUpdateAttrs.contains("Address1")) profile.setAddress1(oldProfile.getAddress1());
      if (profile.getAddress2() == null && !caseInsnsitiveUpdateAttrs.contains("Address2")) profile.setAddress2(oldProfile.getAddress2());
      if (profile.getCity() == null && !caseInsnsitiveUpdateAttrs.contains("City")) profile.setCity(oldProfile.getCity());
      if (profile.getState() == null && !caseInsnsitiveUpdateAttrs.contains("State")) profile.setState(oldProfile.getState());
      if (profile.getZipCode() == null && !caseInsnsitiveUpdateAttrs.contains("ZipCode")) profile.setZipCode(oldProfile.getZipCode());
      if (profile.getCountry() == null && !caseInsnsitiveUpdateAttrs.contains("Country")) profile.setCountry(oldProfile.getCountry());
      if (profile.getUserPrincipalName() == null && !caseInsnsitiveUpdateAttrs.contains("userPrincipalName")) profile.setUserPrincipalName(oldProfile.getUserPrincipalName());
      if (profile.getAdObjectGUID() == null && !caseInsnsitiveUpdateAttrs.contains("adObjectGuid")) profile.setAdObjectGUID(oldProfile.getAdObjectGUID());
      if (profile.getAdObjectSid() == null && !caseInsnsitiveUpdateAttrs.contains("adObjectSid")) profile.setAdObjectSid(oldProfile.getAdObjectSid());

      Logger.logVerbose("Store idprofile for secsignid '" + userParam + "' in shadow database table.");
      IdProfileShadowDao idprofileshadowdao = new IdProfileShadowDao(appContext, getAuthContext());
      IdProfileShadow shadow = idprofileshadowdao.createShadowFromProfile(profile);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowOrgId(getSessionOrgId());
      shadow.setShadowDateCreated(new Date());

      // decide which update action should be done
      if (checkBBS && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
        shadow.setShadowActionType(ActionType.UPDATE_AND_SEND_PASSWORD_LETTER);
      } else {
        shadow.setShadowActionType(ActionType.UPDATE);
      }

      try {
        idprofileshadowdao.insert(shadow, conn);
      } catch (BoException ex) {
        throw createInternalError("Cannot store id profile of SecSignID '" + userParam + "' in shadow table", ex);
      } catch (SQLIntegrityConstraintViolationException e) {
        throw new ErrorCodeException(
                "Cannot update id profile of SecSignID '" + userParam + "' because another update needs to be confirmed first",
                409,
                e);
      }
    } else {
      if (mobilePhoneNrChanged && isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appContext, conn)) {
        Logger.logVerbose("Store idprofile for secsignid '" + userParam + "' in shadow database table for mobile phone number change.");
        IdProfileShadowDao idprofileshadowdao = new IdProfileShadowDao(appContext, getAuthContext());
        IdProfileShadow idShadow = new IdProfileShadow();
        idShadow.setShadowDateCreated(new Date());
        idShadow.setUserIdId(profile.getUserIdId());
        idShadow.setShadowCreatedBy(getSessionUserId());
        idShadow.setShadowOrgId(getSessionOrgId());
        idShadow.setMobilPhoneNr(profile.getMobilPhoneNr());
        idShadow.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);
        try {
          idprofileshadowdao.insert(idShadow, conn);
        } catch (BoException ex) {
          throw createInternalError("Cannot store id profile of SecSignID '" + userParam + "' in shadow table", ex);
        } catch (SQLIntegrityConstraintViolationException e) {
          throw new ErrorCodeException(
                  "Cannot update id profile of SecSignID '" + userParam + "' because another update needs to be confirmed first",
                  409,
                  e);
        }
        // the mobile phone number is removed from the current update of the profile
        profile.setMobilPhoneNr(oldProfile.getMobilPhoneNr());
        caseInsnsitiveUpdateAttrs.remove("MobilPhoneNr");
      }

      // update profile and send password letter to BBS if necessary
      try {
        IdProfile bySecSignIDCondition = new IdProfile();
        bySecSignIDCondition.setUserIdId(sSecSignID.getUserIdId());
        dao.replaceBo(profile, bySecSignIDCondition, conn);

        if (emailChanged) {
          Logger.logInfo("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + userParam + "'.");

          boolean emailSent;
          try {
            emailSent = getIdServerClient().sendConfirmMail(userParam, getEffectiveOrgId(), profile.getEmailAddress(), conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("Sending the e-mail with the confirmation code to SecSign ID '" + userParam + "' failed: " + ex.getMessage(), ex);
          }
          if (!emailSent) {
            throw new ErrorCodeException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + userParam + "'",
                500);
          }
        }
        /* send confirmation TAN to the new mobile phone number if the number was changed */
        if (mobilePhoneNrNeedsConfirmation && !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", appContext, conn)) {


          InetAddress clientAddress = getClientAddress();
          String clientAddressString = clientAddress != null ? clientAddress.getHostAddress() : null;
          String clientDescription = getDisplayName();

          Logger.logInfo("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + userParam + "'.");

          try {
            getIdServerClient().sendConfirmSms(sSecSignID, true, null, clientAddressString, clientDescription, getSessionOrgId(),
                57, conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("Sending the SMS with the confirmation code to SecSign ID '" + userParam + "' failed: " + ex.getMessage(), ex);
          }

        }

        if (checkBBS && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
          String bbsUrl = appContext.getServerOptions().getBbsExportUrl2();
          Logger.logVerbose("User is sent a password letter to BBS system '" + bbsUrl + "' because of an user profile update of user '" + sSecSignID + "'.");

          if (null == bbsUrl) {
            throw new ErrorCodeException("Cannot export data to BBS because no url for BBS was specified in properties.",
                500);
          }
          try {
            getIdServerClient().sendStarterLetter(sSecSignID, getSessionUserId(), getSessionUserId(), false, false, conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("The starter letter cannot be sent for '" + sSecSignID.getUserName() + "'", ex);
          }
        }
      } catch (BoException ex) {
        throw createInternalError("Cannot update the ID profile of SecSignID '" + userParam + "': " + ex.getMessage(), ex);
      }
    }
    clearCache();
  }

	private static final String[] subResourceNames = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
			"password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
			"history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
			"usercontingent", "dltgraceperiod", "paymentinf"};


	private final void updateSoftKey(final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException
	{
		// Users may always update their own softkey. Anyone else needs the permission. The name
		// check ignores case, matching the lower-cased names used in migration.
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to update softkey.", 403);
		}

		Log.logInfo("Update softkey for SecSign ID '" + secsignId + "'.");

		// Loading after the permission check means that a refused caller learns nothing about
		// whether the ID exists.
		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);

		final HttpResponse lv_part = getRequest().getPart("softkey");
		// An upload part of zero bytes is treated the same as a missing part and rejected with
		// 405.
		if(lv_part != null && lv_part.getSize() >= 1L)
		{
			final byte[] uploadedFile = lv_part.getBytes();
			final String softkeypin = getParameter(new String[]{"pin"});

			// Only a missing pin is rejected. An empty pin string is passed on to storeSoftKey.
			if(softkeypin == null)
				throw new ErrorCodeException("No softkey encryption password specified in update request.", 405);

			// The user and organisation come from the loaded SecSign ID and the session, never
			// from request parameters.
			final Long userIdId = lv_secsignid.getUserIdId();
			final Long orgId = getSessionOrgId();
			try
			{
				this.getIdServerClient().storeSoftKey(null, uploadedFile, null, softkeypin,
						null, null, orgId, userIdId, false, null, 1, null, null, null,
						null, null, null, null, connection);
			}
			catch (final Exception lv_e)
			{
				throw this.createInternalError("Cannot update user softkey", lv_e);
			}
		}
		else
		{
			throw new ErrorCodeException("No softkey uploaded.", 405);
		}
	}


	private final void deleteSoftKey(final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to delete softkey.", 403);
		}

		Log.logInfo("Delete softkey for SecSign ID '" + secsignId + "'.");

		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);
		// This removes every softkey of the user ID, not a selected one.
		deleteSoftKeys(lv_secsignid.getUserIdId(), appContext, connection);
	}


	private final void deleteCertificate(final String secsignId,
			final Long certificateId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// Deleting a certificate is guarded by the same permission as deleting a softkey.
		if (!secsignId.equalsIgnoreCase(accessControl.getCurrentUserName())&& !accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to delete certificate or softkey.", 403);
		}

		Log.logInfo("Delete certificate with ID '" + certificateId + "' for SecSign ID '" + secsignId + "'.");

		final SecSignID lv_secsignid = loadSecSignId(secsignId, appContext, connection);
		deleteCertificates(lv_secsignid.getUserIdId(), certificateId, appContext, connection);
	}

	/**
	 * This method checks the existing ID profile against the merged ID profile for
	 * the fields that users are not allowed to edit. Such fields are removed from
	 * the update; a changed value in such a field is rejected.
	 *
	 * @param p_secsignid the SecSign ID
	 * @param aco_idProfileDB the ID profile from the database
	 * @param aco_mergedIdProfile the merged ID profile
	 * @param lo_parameterNames set of the parameter names of the REST call
	 * @throws ErrorCodeException in case of updates that the user is not allowed to do
	 */
	private final void restrictIdProfileEdits(final String p_secsignid, final IdProfile aco_idProfileDB, final IdProfile aco_mergedIdProfile, final Set<String> lo_parameterNames, final AppContext appContext, final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{

		final IdProfileConf lo_idProfileConf = this.currentSession().getIdProfileConf(getSessionOrgId());

		// Without an ID profile configuration for the session's organisation, no field is
		// restricted and the merged profile passes through unchanged.
		if (lo_idProfileConf != null)
		{
			// let's see whether users are allowed to edit some details

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getTitleEdit()))
			{
				// A changed value aborts the whole update. An unchanged value is cleared and its
				// parameter name removed, so the field is left out of the update instead of being
				// rewritten.
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getTitle(), aco_mergedIdProfile.getTitle()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'title'.");
				}
				aco_mergedIdProfile.setTitle(null);
				lo_parameterNames.remove("title");
			}

			if (BooleanUtils.isNullOrFalse(lo_idProfileConf.getNobilityTitlEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getNobilityTitle(), aco_mergedIdProfile.getNobilityTitle()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'NobilityTitle'.");
				}
				aco_mergedIdProfile.setNobilityTitle(null);
				lo_parameterNames.remove("NobilityTitle");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLanguageEdit()))
			{
				final String storedLanguage = aco_idProfileDB.getLanguage();
				final String newLanguage = aco_mergedIdProfile.getLanguage();
				// The language change is rejected only when both values are non-null and differ
				// ignoring case. A change to or from null is not rejected, but the value is still
				// dropped below.
				if(storedLanguage != null && newLanguage != null && !storedLanguage.equalsIgnoreCase(newLanguage))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'language'.");
				}
				aco_mergedIdProfile.setLanguage(null);
				lo_parameterNames.remove("language");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getFirstNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getFirstName(), aco_mergedIdProfile.getFirstName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'firstname'.");
				}
				aco_mergedIdProfile.setFirstName(null);
				// Set.remove matches exactly, so this key must equal the parameter name as it was
				// collected, not the name used in the error text.
				lo_parameterNames.remove("FirstName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMiddleNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMiddleName(), aco_mergedIdProfile.getMiddleName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'middlename'.");
				}
				aco_mergedIdProfile.setMiddleName(null);
				lo_parameterNames.remove("MiddleName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLastNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getLastName(), aco_mergedIdProfile.getLastName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'lastname'.");
				}
				aco_mergedIdProfile.setLastName(null);
				lo_parameterNames.remove("LastName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthDateEdit()))
			{
				final Date date1 = aco_idProfileDB.getBirthDate();
				final Date date2 = aco_mergedIdProfile.getBirthDate();
				// Dates are compared by instant. A value added where the database has none is
				// rejected. A value cleared in the merged profile passes the check and is then
				// dropped like any unchanged value.
				if(date1 != null && date2 != null)
				{
					if(date1.compareTo(date2) != 0)
					{
						throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthdate'.");
					}
				}
				else if( date1 == null && date2 != null)
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthdate'.");
				}
				aco_mergedIdProfile.setBirthDate(null);
				lo_parameterNames.remove("BirthDate");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthPlaceEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getBirthPlace(), aco_mergedIdProfile.getBirthPlace()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthplace'.");
				}
				aco_mergedIdProfile.setBirthPlace(null);
				lo_parameterNames.remove("BirthPlace");
			}
			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getBirthCountryEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getBirthCountry(), aco_mergedIdProfile.getBirthCountry()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'birthcountry'.");
				}
				aco_mergedIdProfile.setBirthCountry(null);
				lo_parameterNames.remove("BirthCountry");
			}
			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getEmailAddressEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getEmailAddress(), aco_mergedIdProfile.getEmailAddress()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'emailaddress'.");
				}
				aco_mergedIdProfile.setEmailAddress(null);
				lo_parameterNames.remove("EmailAddress");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMobilPhoneNrEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMobilPhoneNr(), aco_mergedIdProfile.getMobilPhoneNr()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'mobilephonenr'.");
				}
				aco_mergedIdProfile.setMobilPhoneNr(null);
				lo_parameterNames.remove("MobilPhoneNr");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getLandlineNrEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getLandlineNr(), aco_mergedIdProfile.getLandlineNr()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'landlinenr'.");
				}
				aco_mergedIdProfile.setLandlineNr(null);
				lo_parameterNames.remove("LandlineNr");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getPositionEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getPosition(), aco_mergedIdProfile.getPosition()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'position'.");
				}
				aco_mergedIdProfile.setPosition(null);
				lo_parameterNames.remove("Position");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getDepartmentEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getDepartment(), aco_mergedIdProfile.getDepartment()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'department'.");
				}
				aco_mergedIdProfile.setDepartment(null);
				lo_parameterNames.remove("Department");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getUpnEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getUserPrincipalName(), aco_mergedIdProfile.getUserPrincipalName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'userPrincipalName'.");
				}
				aco_mergedIdProfile.setUserPrincipalName(null);
				lo_parameterNames.remove("upn");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAdGuidEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAdObjectGUID(), aco_mergedIdProfile.getAdObjectGUID()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'AD object GUID'.");
				}
				aco_mergedIdProfile.setAdObjectGUID(null);
				lo_parameterNames.remove("adguid");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAdSidEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAdObjectSid(), aco_mergedIdProfile.getAdObjectSid()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'AD object SID'.");
				}
				aco_mergedIdProfile.setAdObjectSid(null);
				lo_parameterNames.remove("adsid");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCompanyNameEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCompanyName(), aco_mergedIdProfile.getCompanyName()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'companyname'.");
				}
				aco_mergedIdProfile.setCompanyName(null);
				lo_parameterNames.remove("CompanyName");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getSalutationEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getSalutation(), aco_mergedIdProfile.getSalutation()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'salutation'.");
				}
				aco_mergedIdProfile.setSalutation(null);
				lo_parameterNames.remove("Salutation");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getMailSalutEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getMailSalutation(), aco_mergedIdProfile.getMailSalutation()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'mailsalutation'.");
				}
				aco_mergedIdProfile.setMailSalutation(null);
				lo_parameterNames.remove("MailSalutation");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAddress1Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAddress1(), aco_mergedIdProfile.getAddress1()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'adress1'.");
				}
				aco_mergedIdProfile.setAddress1(null);
				lo_parameterNames.remove("Address1");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAddress2Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAddress2(), aco_mergedIdProfile.getAddress2()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'address2'.");
				}
				aco_mergedIdProfile.setAddress2(null);
				lo_parameterNames.remove("Address2");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCoEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCo(), aco_mergedIdProfile.getCo()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'co'.");
				}
				aco_mergedIdProfile.setCo(null);
				lo_parameterNames.remove("Co");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAttrAddition1Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAttrAddition1(), aco_mergedIdProfile.getAttrAddition1()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'attraddition1'.");
				}
				aco_mergedIdProfile.setAttrAddition1(null);
				lo_parameterNames.remove("AttrAddition1");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getAttrAddition2Edit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getAttrAddition2(), aco_mergedIdProfile.getAttrAddition2()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'attraddition2'.");
				}
				aco_mergedIdProfile.setAttrAddition2(null);
				lo_parameterNames.remove("AttrAddition2");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCityEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getCity(), aco_mergedIdProfile.getCity()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'city'.");
				}
				aco_mergedIdProfile.setCity(null);
				lo_parameterNames.remove("City");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getZipCodeEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getZipCode(), aco_mergedIdProfile.getZipCode()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'zip code'.");
				}
				aco_mergedIdProfile.setZipCode(null);
				lo_parameterNames.remove("ZipCode");
			}


			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getStateEdit()))
			{
				if(!StringUtils.equalsNullSafe(aco_idProfileDB.getState(), aco_mergedIdProfile.getState()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'state'.");
				}
				aco_mergedIdProfile.setState(null);
				lo_parameterNames.remove("State");
			}



			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getCountryEdit()))
			{
				final String storedCountry = aco_idProfileDB.getCountry();
				final String newCountry = aco_mergedIdProfile.getCountry();
				if(storedCountry != null && newCountry != null && !storedCountry.equalsIgnoreCase(newCountry))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'country'.");
				}
				aco_mergedIdProfile.setCountry(null);
				lo_parameterNames.remove("Country");
			}

			if(BooleanUtils.isNullOrFalse(lo_idProfileConf.getPrfVisibilityEdit()))
			{
				// Objects.equals treats two nulls as equal and compares non-String values of this
				// field null-safely.
				if(!Objects.equals(aco_idProfileDB.getPrfVisibility(), aco_mergedIdProfile.getPrfVisibility()))
				{
					throw new ErrorCodeException("Cannot update id profile of SecSignID '" + p_secsignid + "' because the user is not allowed to edit field 'prfVisibility'.");
				}
				aco_mergedIdProfile.setPrfVisibility(null);
				lo_parameterNames.remove("State");
			}

		}
	}


	private final void confirmContactData(final String secsignId,
			final boolean lv_mail,
			final boolean lv_mobile,
			final boolean lv_landline,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		final StringBuilder lo_statusMessage = new StringBuilder();
		// The update object carries only the flags set to TRUE below. Every other profile field is
		// left unset and therefore not written.
		final IdProfile lo_idProfile = new IdProfile();

		// Each requested confirmation needs its own permission. A refused one throws before the
		// update, so the three flags are never confirmed partially.
		if(lv_mail)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("e-mail address ");
			lo_idProfile.setEmailAddressVerifd(Boolean.TRUE);
		}

		if(lv_mobile)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("mobile phone number ");
			lo_idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
		}
		if(lv_landline)
		{
			if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber",(ProviderSupplier) appContext,connection))
			{
				throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to confirm email address or mobile phone number data.", 403);
			}
			lo_statusMessage.append("landline number ");
			lo_idProfile.setLandlineNrVerifd(Boolean.TRUE);
		}

		Log.logInfo("Setting the " + lo_statusMessage + " as confirmed for SecSign ID  '" + secsignId + "'.");

		final long lv_userIdId = new SecSignIdBL(appContext, this.getAuthContext()).getUserIdIdByUsername(secsignId, getOrgId(), connection);

		final IdProfileDao lo_idProfileDao = new IdProfileDao(appContext, this.getAuthContext());
		Long lv_updated;
		// The where-object selects the profile by user ID alone.
		final IdProfile lo_getObject = new IdProfile();
		lo_getObject.setUserIdId(lv_userIdId);
		try
		{
			lv_updated = Long.valueOf(lo_idProfileDao.replaceBo(lo_idProfile, lo_getObject, connection));
		}
		catch(final BoException ex)
		{
			throw new ErrorCodeException("Could not update the ID profile of the SecSign ID '" + secsignId + "': " + ex.getMessage() , ex);
		}

		// Exactly one profile row must change. A count of zero means no profile matched this user
		// ID.
		if (Long.valueOf(1L).compareTo(lv_updated) != 0)
		{
			throw new ErrorCodeException("The update of the ID profile of the SecSign ID '" + secsignId + "' updated " + lv_updated + " rows instead of 1.");
		}

	}


	/**
	 * The account owner may change their own TOTP secret without the permission. The name is
	 * compared ignoring case.
	 */
	private final void updateTotpSecretChecked(
			final String secsignId,
			final AppContext appContext,
			final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		if (!secsignId.equalsIgnoreCase(this.accessControl.getCurrentUserName()) && !this.accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret", (ProviderSupplier) appContext, connection))
		{
			throw new ErrorCodeException("User '" + this.accessControl.getUserName() + "' is not allowed to update the TOTP shared secret.", 403);
		}
		this.updateTotpSecret(secsignId, appContext, connection);
	}



	/**
	 * This method performs no permission check of its own. Callers must guard it, as
	 * updateTotpSecretChecked does.
	 */
	public void updateTotpSecret(final String p_secsignId, final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
		Log.logInfo("Updating the TOTP shared secret of the SecSign ID '" + p_secsignId + "'.");

		// The secret is resolved before the ID is looked up, so bad parameters are reported before
		// any database access.
		final byte[] lva_sharedSecret = resolveTotpSecret(p_secsignId);
		final SecSignID lo_secsignid = this.findSecSignId(p_secsignId, true, appContext, connection);
		final SecSignIdBL blSecsignId = new SecSignIdBL(appContext, this.getAuthContext());

		final SecSignID lo_whereValues = new SecSignID();
		lo_whereValues.setId(lo_secsignid.getId());
		final SecSignID lo_updateValues = new SecSignID();

		// With no secret resolved, totpSecret is only named as an attribute and no value is set.
		// Otherwise the raw key bytes are stored Base64-encoded.
		if (null == lva_sharedSecret) { lo_updateValues.setAttributeNames(new String[]{ "totpSecret" }); }
		else { lo_updateValues.setTotpSecret(Base64Codec.encode(lva_sharedSecret)); }
		long lv_changedRows;
		try
		{
			lv_changedRows = blSecsignId.updateObjectWhere(lo_updateValues, lo_whereValues, connection);
		}
		catch (final BoException p_ex)
		{
			throw new ErrorCodeException("Failed to update the shared TOTP secret of SecSignID '" + p_secsignId + "': " + p_ex.getMessage(),
											500, p_ex);
		}
		// Exactly one row must change. Any other count is reported as a 500 error instead of being
		// ignored.
		if (1L != lv_changedRows)
		{
			throw new ErrorCodeException("The update of the shared TOTP secret of SecSignID '" + p_secsignId + "' changed " + lv_changedRows + " rows in the database instead of 1.",
											500);
		}
	}


	/**
	 * Resolves the TOTP shared secret to set.
	 * An existing TOTP shared secret can be removed by passing "" for the shared
	 * secret. A supplied TOTP shared secret and the generation of a TOTP shared
	 * secret are mutually exclusive.
	 *
	 * @param p_secsignId the user's SecSign ID for logging purposes
	 * @return the TOTP shared secret to store or {@code null} if none is set
	 */
	private final byte[] resolveTotpSecret(final String p_secsignId) throws ErrorCodeException
	{
		byte[] lva_sharedSecret = null;

		final boolean lv_generate;
		final String lv_generateTotpSecret = this.getParameter(new String[]{"generatetotpsecret"});
		// parseBoolean yields true only for "true" in any letter case. A missing parameter gives
		// false.
		lv_generate = Boolean.parseBoolean(lv_generateTotpSecret);

		final String lv_sharedSecrets = this.getParameter(new String[]{"totpsecrethex"});
		if (StringUtils.isNotBlank(lv_sharedSecrets))
		{
			Log.logTrace("Storing the supplied TOTP shared secret for the SecSign ID user " + p_secsignId);
			// Supplying a secret and asking for generation together is rejected only when the
			// supplied secret is non-blank. A blank secret with generation requested falls through
			// to generation.
			if (lv_generate)
			{
				throw new ErrorCodeException("Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.", 500);
			}
			try
			{
				// Base32 is tried first and hex only when that throws, so a string that is valid
				// in both alphabets is always read as Base32.
				lva_sharedSecret = new Base32Codec().decode(lv_sharedSecrets);
			}
			catch (final IllegalArgumentException p_missedBase32FormatException)
			{
				Log.logTrace("The supplied TOTP shared secret for the SecSign ID user " + p_secsignId + " is not in Base32 format. Will try hexadecimal format.");
				try
				{
					lva_sharedSecret = HexUtil.decode(lv_sharedSecrets);
				}
				catch (final IllegalArgumentException p_missedHexFormatException)
				{
					throw new ErrorCodeException("The supplied TOTP shared secret for new SecSign ID user " + p_secsignId + " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.", 500, p_missedHexFormatException);
				}
			}

			int lv_currentLength = lva_sharedSecret.length;
			// Only a 20-byte key (160 bits, the SHA-1 key size) or an empty result is accepted.
			// For example, 40 hex characters decode to 20 bytes, and 32 Base32 characters also
			// give 20 bytes (32 × 5 = 160 bits).
			if (lv_currentLength != 20 && lv_currentLength != 0)
			{
				throw new ErrorCodeException("The supplied TOTP shared secret for the new SecSign ID user " + p_secsignId + " is " + lv_currentLength + " bytes long. It must be 20 bytes long for SHA-1.", 500);
			}
		}

		if (lv_generate)
		{
			Log.logTrace("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + p_secsignId);
			// 160-bit shared secret for SHA-1
			lva_sharedSecret = new byte[20];
			AppContext.getSecureRandom().nextBytes(lva_sharedSecret);
		}

		// This returns null when nothing was supplied and generation was not requested. The caller
		// then leaves totpSecret without a value.
		return lva_sharedSecret;
	}


	private final Map<String, Object> migrateSecSignId(final String oldsecsignId,
			final AppContext appContext,

			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// The new name is taken from the "secsignid" request parameter, while the old name comes
		// from the path argument.
		if(!accessControl.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",(ProviderSupplier) appContext,connection))
		{
			throw new ErrorCodeException("User '" + accessControl.getUserName()+ "' is not allowed to migrate secsignid.", 403);
		}
		else
			return startSecSignIdMigration(oldsecsignId,getParameter(new String[]{"secsignid"}), appContext, connection);
	}

	private final Map<String, Object> startSecSignIdMigration(final String p_oldsecsignId, final String p_newsecsignId, final AppContext appContext,

			final Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		// Both names are lower-cased before any lookup, so existence checks and stored names
		// ignore case. The new name must not be null, or toLowerCase throws.
		final String oldsecsignId = p_oldsecsignId.toLowerCase();
		String newsecsignId = p_newsecsignId.toLowerCase();
		SecSignID lo_secsignid;
		Map<String, Object> responseData;
		SecSignIDShadowDao lo_secsignidShadowDao;
		SecSignIDShadow lo_secsignidShadow;
		Long shadowSecSignIdCount;
		Long lv_userIdIdCreatedBy;
		Date date;

		// With the permission, the migration is only recorded as a shadow row and an empty map is
		// returned. Without it, the names are handed to applySecSignIdMigration.
		if(isFourEyesActive("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",appContext,connection))
		{
			Log.logVerbose("Store secsign id migration of secsignid '" + oldsecsignId + "' in shadow database table.");
			responseData = new HashMap<String, Object> ();
			lo_secsignid = loadSecSignId(oldsecsignId, appContext, connection);
			// The target name must not belong to an existing SecSign ID.
			if(this.findSecSignId(newsecsignId, false, appContext, connection) != null)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId + "' to '" + newsecsignId + "' because another user already exists with the name '" + newsecsignId + "'.", 400);
			}

			lo_secsignidShadowDao = new SecSignIDShadowDao(appContext, this.getAuthContext());
			// This object serves only as the filter for counting pending migrations to the same
			// new name. The row actually inserted is built by createShadow below.
			lo_secsignidShadow = new SecSignIDShadow();
			lo_secsignidShadow.setNewUserName(newsecsignId);
			shadowSecSignIdCount = lo_secsignidShadowDao.countAll(lo_secsignidShadow, connection);
			// A new name already reserved by a pending migration is rejected before anything is
			// written.
			if(shadowSecSignIdCount > 0)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId + "' to '" + newsecsignId + "' because the new user name is already in use for another migration to be confirmed", 400);
			}
			// createShadow returns a fresh object built from the loaded ID, so the new user name
			// has to be set on it again.
			lo_secsignidShadow = lo_secsignidShadowDao.createShadow(lo_secsignid);
			lv_userIdIdCreatedBy = getSessionUserId();
			lo_secsignidShadow.setShadowCreatedBy(lv_userIdIdCreatedBy);
			lo_secsignidShadow.setShadowActionType(ActionType.MIGRATION);
			date = new Date();
			lo_secsignidShadow.setShadowDateCreated(date);

			// The shadow row is stored as already confirmed and records the creating session user
			// and the creation time.
			lo_secsignidShadow.setShadowConfirmed(Boolean.TRUE);
			lo_secsignidShadow.setNewUserName(newsecsignId);

			try
			{
				lo_secsignidShadowDao.insert(lo_secsignidShadow, connection);
			}
			catch(final SQLIntegrityConstraintViolationException lv_e)
			{
				throw new ErrorCodeException("Cannot migrate SecSignID '" + oldsecsignId
						+ "' because another migration or password reset needs to be confirmed first",
						409, lv_e);
			}
			catch(final Exception lv_e)
			{
				throw this.createInternalError("Cannot store reset password in secsign id shadow table", lv_e);
			}
			// No data is returned for a staged migration, so the map stays empty.
			return responseData;
		}
		else
			return this.migrateSecSignId(oldsecsignId, newsecsignId, getSessionUserId(), null, appContext, connection);

	}

  @Override
  protected StringBuilder renderUserList() {
    StringBuilder sb = new StringBuilder();

    sb.append(getPatternText("pattern/pattern_secsignid_create_admin_secsignid.html"));
    sb.append(getPatternText("pattern/pattern_secsignid_create_secsignid.html"));
    sb.append(getPatternText("pattern/pattern_secsignid_list_dialogs.html"));


    sb.append(getPatternText("pattern/pattern_secsignid_list.html"));
    Map<String,String> listDataMap = toTagMap(null);

    Object overallResultCount = resultMap.get("overallResultCount");
    if (overallResultCount == null) {
      // When no count is available, the list shows 0.
      listDataMap.put("%meta%", "0");
    } else {
      listDataMap.put("%meta%", String.valueOf(overallResultCount));
    }
    putDelegationSettings(listDataMap, userConfig);

    // These tags are written only at the very end, after every row and the end pattern are in sb.
    // That way a tag placed anywhere in the list, including inside row patterns, still gets its
    // value.
    Map<String, String> paramMap = toTagMap(null);
    paramMap.put("%listpattern%", getSimpleClassName().toLowerCase());
    paramMap.put("%statusvalue%", "0");
    paramMap.put("%datefrom%", "");
    paramMap.put("%dateuntil%", "");
    paramMap.put("%name-pattern%", "");
    if (hasParameter("status")) {
      paramMap.put("%statusvalue%", escapeHtml(getParameter(new String[]{"status"})));
    }
    if (hasParameter("datefrom")) {
      paramMap.put("%datefrom%", escapeHtml(getParameter(new String[]{"datefrom"})));
    }
    if (hasParameter("dateuntil")) {
      paramMap.put("%dateuntil%", escapeHtml(getParameter(new String[]{"dateuntil"})));
    }
    if (hasParameter("name")) {
      // The name filter is not HTML-escaped like the other parameters. Instead the characters < >
      // / ' and " are removed, so "a<b>" becomes "ab".
      paramMap.put("%name-pattern%", getParameter(new String[]{"name"}).replaceAll("[<>/'\"]", ""));
    }
    addStatusFields(paramMap, resultMap);

    // A missing flag key is rendered as the text "null", not as false.
    paramMap.put("%block-secsignid-value%", String.valueOf(resultMap.get("blockSecSignID")));
    paramMap.put("%unblock-secsignid-value%", String.valueOf(resultMap.get("unblockSecSignID")));

    sb.append(getPatternText("pattern/pattern_listview_start.html"));

    StringBuilder listHeadRow = getPatternText("pattern/pattern_secsignid_listhead.html");
    sb.append(listHeadRow);

    if (resultMap.isEmpty()) {
      sb.append(getPatternText("pattern/pattern_listview_empty.html"));
      // listDataMap is applied before any row is appended, so its values reach only the head and
      // empty patterns. Rows get their own itemDataMap.
      StringUtils.replacePlaceholders(sb, listDataMap);
    } else {  // List of data exists.
      StringUtils.replacePlaceholders(sb, listDataMap);
      List<String> idStringList = new ArrayList<String>(resultMap.keySet());
      StringBuilder listItem = getPatternText("pattern/pattern_secsignid_listitem.html");
      String name;
      Map<String, Object> dataMap;
      Map<String, String> itemDataMap;
      for (String id: idStringList) {
        Object idMap = resultMap.get(id);
        // resultMap also carries scalar entries such as overallResultCount and the block and
        // unblock flags. Only HashMap values are treated as rows, so those entries and any other
        // Map type are skipped here.
        if (idMap instanceof HashMap<?, ?>) {
          dataMap = (HashMap<String, Object>)idMap;
          name = (String)dataMap.get("name");
          itemDataMap = toTagMap((Map<String, ?>)dataMap.get("idprofile"));
          itemDataMap.put("%details_url%", getBasePath() + '/' + StringUtils.encodeUrlPart(name));
          itemDataMap.put("%itemresturl%", getBasePath() + '/' + StringUtils.encodeUrlPart(name));
          Map<String, ?> statusMapner = (Map<String, ?>)dataMap.get("status");
          addTags(itemDataMap, statusMapner);
          // Each row must carry a "status" map, because its shadow entry is read without a null
          // check. The row counts as shadowed when either the status map or the row itself has a
          // "shadow" entry.
          itemDataMap.put("%shadowuserstatus%", Boolean.toString( statusMapner.get("shadow") != null || dataMap.get("shadow") != null));

          StringBuilder oneListItem = new StringBuilder(listItem);
          StringUtils.replacePlaceholders(oneListItem, itemDataMap);
          // replace the SecSignID in the whole list item
          Map<String, String> secSignIDMap = Collections.singletonMap("%secsignid%", name);
          // %secsignid% is filled only after fillTags has run on the item, so the name reaches
          // every place in the item, including the block parts.
          StringUtils.replacePlaceholders(oneListItem, secSignIDMap, null, null, true, false);
          sb.append(oneListItem);
        }
      }
    }
    sb.append(getPatternText("pattern/pattern_listview_end.html"));

    // finally replace the tags we delegated for a late replacement
    StringUtils.replaceTags(sb, paramMap, false);

    return sb;
  }


  @Override
  protected StringBuilder renderUserDetails() {
    StringBuilder sb = getPatternText("pattern/pattern_secsignid_details_functions.html")
        .append(getPatternText("pattern/pattern_secsignid_details.html"));
    Map<String, String> staticSettings = new HashMap<>();
    putDelegationSettings(staticSettings, userConfig);

    //Validate resultMap.
    ArrayList<String> ids = new ArrayList<>(resultMap.keySet());
    if(ids.isEmpty()) {
      return sb;
    }
    List<Object> values = new ArrayList<>(resultMap.values());
    Object valueObj = values.get(0);
    if(!(valueObj instanceof Map)) {
      return sb;
    }

    //Parse collected data.
    String id = ids.get(0);
    Map<String, Object> item = (Map)valueObj;
    Map<String, Object> secsignidPart = (Map<String, Object>) item.get("secsignid");
    Map<String, ?>  shadowSecsignid = (Map<String, Object>) (secsignidPart == null ? null : secsignidPart.get("shadow"));
    Map<String, Object> statusPart = (Map<String, Object>) item.get("status");
    Map<String, Object> profilePart = (Map<String, Object>) item.get("idprofile");
    Map<String, ?>  shadowProfile = (Map<String, Object>) (profilePart == null ? null : profilePart.get("shadow"));
    Map<String, ?>  extData = (Map<String, ?>)item.get("extdata");
    Map<String, ?> extpersongui =(Map<String, ?>)item.get("extguidmap");
    // All three shadow flags are false when their shadow map is absent.
    boolean resetPasswordEnabled = shadowSecsignid != null && Boolean.TRUE.equals(shadowSecsignid.get("resetpassword"));
    boolean testAccount = shadowSecsignid != null && Boolean.TRUE.equals(shadowSecsignid.get("istestaccount"));
    boolean shadowBBSexport = shadowProfile != null && ActionType.BBS_EXPORT.equals(shadowProfile.get("shadowactiontype"));

    //Render statusMap
    Map<String, String> varmap = toTagMap(statusPart);
    boolean shadowuserstatus = statusPart != null && statusPart.get("shadow") != null;
    varmap.put("%shadowuserstatus%", Boolean.toString(shadowuserstatus));

    if (shadowuserstatus){
      // The cast is guarded by shadowuserstatus, which is only true when statusPart is non-null
      // and has a "shadow" entry. That entry must itself be a Map.
      varmap.put("%shadowuserstatustypeid%", String.valueOf(((Map)statusPart.get("shadow")).get("statustypeid")));
    } else {
      varmap.put("%shadowuserstatustypeid%", "");
    }
    varmap.put("%shadowsecsignid%", Boolean.toString(testAccount));

    //Render names and emails in profilePart.
    addTags(varmap, profilePart);
    // Delegation settings are added after the profile tags, so they win over profile tags with the
    // same name.
    varmap.putAll(staticSettings);

    // load the id profile configuration once
    if (idProfileConf == null) {
      // The configuration is cached in this field. Later calls on the same instance reuse it and
      // do not look up the session org again.
      idProfileConf = currentSession().findIdProfileConf(getSessionOrgId());
    }

    //check what to show and what not in secsignid's details page
    //Render IdProfile's data.
    StringBuilder idProfileData = null;
    if(!idProfileConf.getShowProfileData()) {
      idProfileData = new StringBuilder();
    } else if (profilePart == null) {
      idProfileData = new StringBuilder();
    } else {
      Map<String, String> profilePartMap = toTagMap(profilePart);
      Boolean isEmailVerified = (Boolean) profilePart.get("emailverified");
      profilePartMap.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(isEmailVerified)));
      profilePartMap.put("%shadowprofile%", Boolean.toString(profilePart.get("shadow") != null));

      // visibility pattern
      Map<String, String> visibilityMap = new HashMap<>();
      visibilityMap.put("%visibilitypattern%", getPatternText("pattern/pattern_visibility_select.html").toString());
      profilePartMap.putAll(extractTags(extData, new String[]{"extpersonid", "extcustomerid"}));
      idProfileData = getPatternText("pattern/pattern_details_idprofile_dialog.html");
      idProfileData.append(getPatternText("pattern/pattern_details_idprofile_item.html"));
      StringUtils.replacePlaceholders(idProfileData, profilePartMap, null, null, true, false);
      // The visibility pattern is inserted after the profile tags are filled, so tags inside that
      // pattern are not filled from profilePartMap.
      StringUtils.replaceTags(idProfileData, visibilityMap, false);
    }

    //Render Person's data.
    StringBuilder personData = null;
    if(!idProfileConf.getShowPersonData()) {
      personData = new StringBuilder();
    } else {
      Map<String, Object> personPart = (Map<String, Object>)item.get("person");
      if (personPart == null) {
        personData = new StringBuilder();
      } else {
        personData = renderPersonItem(personPart, true, ContactType.PERSON);
      }
    }

    //Render Devices.
    StringBuilder devicesData =  null;
    if(!idProfileConf.getShowDevices()) {
      devicesData = new StringBuilder();
    } else {
      Map<String, Object> devicesPart = (Map<String, Object>)item.get("devices");
      if (devicesPart == null) {
        devicesData = new StringBuilder();
      } else {
        devicesData = buildDevicesList(devicesPart);
        Map<String, String> devicesMap = new HashMap();
        devicesMap.put("%block-mob-device-value%",String.valueOf(blockMobDevice));
        devicesMap.put("%unblock-mob-device-value%",String.valueOf(canUnblockDevices));
        StringUtils.replacePlaceholders(devicesData, devicesMap);
      }
    }

    //Render UserContingent.
    StringBuilder usercontingent = null;
    if(!userConfig.getEnableUserContngnt()) {
      usercontingent = new StringBuilder();
    } else {
      Map<String, Object> usercontingentPart = (Map<String, Object>) item.get("usercontingent");
      if (usercontingentPart == null) {
        usercontingent = new StringBuilder();
      } else {
        usercontingent = buildUserContingentItem(usercontingentPart);
      }
    }

    //Render paymentinf
    Map<String, Object> paymentinfPart = (Map<String, Object>) item.get("paymentinf");
    StringBuilder paymentinf = null;

    // Payment info has no flag of its own in idProfileConf. It is shown only when user contingents
    // are enabled and payment data is present.
    if(userConfig.getEnableUserContngnt() && paymentinfPart!=null) {

      paymentinf = getPatternText("pattern/pattern_details_paymentuserinfo.html");
      Map<String, String> map = new HashMap<>();
      map.put("%stripecustomerid%", (String) paymentinfPart.get("stripecustomerid"));
      Long peyRef = (Long) paymentinfPart.get("cntngntusertypeid");
      boolean isChecked = false;
      String reason = "";
      if(peyRef == null) {
        isChecked = true;
      }
      // The empty option is preselected when no type id is stored.
      reason += "<option value=\"\" "+(isChecked ? "selected" : "")+"></option>";

      Map<Long,String> reasonmap =  (Map<Long,String>) paymentinfPart.get("usertypeidtotitlemap");

      // usertypeidtotitlemap must be present. An option is marked selected when its key equals
      // peyRef, and both are compared as Long. For example, peyRef 2 with the map {1:"A", 2:"B"}
      // gives an empty option, option 1, and option 2 selected. Options follow the map's iteration
      // order.
      for(Long it : reasonmap.keySet()) {
        reason += "<option value=\"" + it + "\" " + (it.equals(peyRef) ? "selected" : "") + ">" + reasonmap.get(it) + "</option>";
      }
      map.put("%cntngntusertypeid%", reason);

      StringUtils.replaceTags(paymentinf, map, false);
    } else {
      paymentinf = new StringBuilder();
    }


    //Render Statistics's data.
    StringBuilder statistics = null;
    if(!idProfileConf.getShowHistory()) {
      statistics = new StringBuilder();
    } else {
      Map<String, Object> statisticsPart = (Map<String, Object>) item.get("statistics");
      if (statisticsPart == null) {
        statistics = new StringBuilder();
      } else {
        statistics = getPatternText("pattern/pattern_details_statistics_history.html");
        statistics.append(getPatternText("pattern/pattern_details_statistics_item.html"));
        StringUtils.replacePlaceholders(statistics, toTagMap(secsignidPart), null, null, true, false);
        Map<String, String> statisticsMap = toTagMap(statisticsPart);
        addTags(statisticsMap, statusPart);
        StringUtils.replacePlaceholders(statistics, statisticsMap);
      }
    }

    //Render Restoration's data.
    StringBuilder restoration = null;
    if(!idProfileConf.getShowRestoration()) {
      restoration = new StringBuilder();
    } else {
      Map<String, Object> restorationPart = (Map<String, Object>) item.get("restoration");
      if (restorationPart == null) {
        restoration = new StringBuilder();
      } else {
        restoration = getPatternText("pattern/pattern_details_restoration_item.html");
        Map<String, String> restorationMap = toTagMap(restorationPart);
        addTags(restorationMap, secsignidPart);
        addTags(restorationMap, profilePart);
        StringUtils.replacePlaceholders(restoration, restorationMap, null, null, true, false);
        // replace "&amp;" with "%26"
        String replacedText = restoration.toString().replace("&amp;", "%26");
        // clear all and append once again
        restoration.setLength(0);
        restoration.append(replacedText);
      }
    }

    //Render Password's data.
    boolean isDelRoleExists = AccessChecker.getDelegationRole()!=null || AccessChecker.hasDelegationRole();
    StringBuilder password = null;
    // && binds tighter than ||. The password block is therefore hidden when the config hides it,
    // when the "password" access is missing, or when a delegation role exists and adminPwdChange
    // is false.
    if(!idProfileConf.getShowPassword() || !isParamAllowed("password") || isDelRoleExists && !adminPwdChange) {
      password = new StringBuilder();
    } else {
      password = getPatternText("pattern/pattern_details_password_item.html");
      Map<String, String> passwordMap = new HashMap<>();
      passwordMap.put("%shadowpassword%", Boolean.toString(resetPasswordEnabled));
      passwordMap.put("%shadowbbsexport%",Boolean.toString(shadowBBSexport));
      Map<String, Object> infmap = (Map<String, Object>)item.get("bbs");
      addTags(passwordMap, infmap);
      Map<String, String> id1 = (Map<String, String>)item.get("password");
      addTags(passwordMap, id1);
      if (secsignidPart != null) {
        Long ownUserIdId = (Long) secsignidPart.get("useridid");
        Long userIdId = AccessChecker.getCurrentUser().getUserIdId();
        Map<String, Object> adminPwdChangeMap = new HashMap<>();
        // The notice is shown only when admin password change is on and the account being viewed
        // is not the current user's own. The current user must have a user id.
        boolean adminPwdWarn = adminPwdChange && !userIdId.equals(ownUserIdId);
        adminPwdChangeMap.put("admin-notice-for-pwdchange", adminPwdWarn);
        addTags(passwordMap, adminPwdChangeMap);
      }

      Map<String, String> secsignMap = toTagMap(secsignidPart);
      addTags(secsignMap, profilePart);
      StringUtils.replacePlaceholders(password, secsignMap, null, null, true, false);
      StringUtils.replacePlaceholders(password, passwordMap);
    }

    //Render TOTP's data.
    StringBuilder totpInfo = null;
    if(!idProfileConf.getShowTOTPInDetails()) {
      totpInfo = new StringBuilder();
    } else {
      Map<String, Object> totpPart = (Map<String, Object>) item.get("totp");
      if(totpPart == null) {
        totpInfo = new StringBuilder();
      } else {
        totpInfo = getPatternText("pattern/pattern_details_totp_item.html");
        Map<String, String> totpPartMap = toTagMap(totpPart);
        StringUtils.replacePlaceholders(totpInfo, totpPartMap);
        // The block pass runs on the totp tags extended with the secsignid tags, so block tags can
        // use both.
        Map<String, String> totpIDMap = addTags(totpPartMap,secsignidPart);
        StringUtils.replacePlaceholders(totpInfo,totpIDMap, null, null, true, false);
      }
    }

    //Render Fido's data
    StringBuilder fidoInfo = null;
    if(!idProfileConf.getShowFidoInDetails()) {
      fidoInfo = new StringBuilder();
    } else if(!isParamAllowed("fido")){
      fidoInfo = new StringBuilder();
    } else{
      fidoInfo = getPatternText("pattern/pattern_details_fido_item.html");
      // Fido, smartcard and timestamp quota use the resultMap key as %secsignid%, not a value from
      // secsignidPart.
      Map<String, String> fidoPartMap = Collections.singletonMap("%secsignid%", id);
      StringUtils.replacePlaceholders(fidoInfo, fidoPartMap, null, null, true, false);
    }
    //Render Smartcard's data
    StringBuilder smartcardPairedInfo = null;
    if(!idProfileConf.getShowSmartcard()){
      smartcardPairedInfo = new StringBuilder();
    } else if(!isParamAllowed("smartcard")) {
      smartcardPairedInfo = new StringBuilder();
    } else {
      smartcardPairedInfo = getPatternText("pattern/pattern_details_smartcard_item.html");
      Map<String,String> smartcardMap = Collections.singletonMap("%secsignid%", id);
      StringUtils.replacePlaceholders(smartcardPairedInfo, smartcardMap, null, null, true, false);
    }

    //Render Signature Annotation Images
    StringBuilder sigAnnotImagesInfo = null;
    if(!idProfileConf.getShowSigImages()) {
      sigAnnotImagesInfo = new StringBuilder();
    } else if( !isParamAllowed("sigimages")) {
      sigAnnotImagesInfo = new StringBuilder();
    } else{
      sigAnnotImagesInfo = getPatternText("pattern/pattern_details_sig_annot_images_item.html");
    }
    //Render TimestampQuota
    StringBuilder timestampQuotaInfo = null;
    if(!idProfileConf.getShowTSPQuota()) {
      timestampQuotaInfo = new StringBuilder();
    } else if (!isParamAllowed("timestampquota")){
      timestampQuotaInfo = new StringBuilder();
    } else {
      timestampQuotaInfo = getPatternText("pattern/pattern_details_timestampquota_item.html");
      Map<String, String> timestampMap = Collections.singletonMap("%secsignid%", id);
      StringUtils.replacePlaceholders(timestampQuotaInfo, timestampMap, null, null, true, false);
    }

    //Render of External Person
    StringBuilder externalPersonInfo = null;
    if(!idProfileConf.getShowExtPersonData()) {
      externalPersonInfo = new StringBuilder();
    } else if(extData == null){
      externalPersonInfo = new StringBuilder();
    } else {
      externalPersonInfo = getPatternText("pattern/pattern_details_externguid_item.html");
      // Which external tags are filled depends only on the keys of extPersonTypes.
      Map<String, String> extTypeMap = extractTags(extData, extPersonTypes.keySet().toArray(new String[0]));
      StringUtils.replacePlaceholders(externalPersonInfo, extTypeMap);
      Map<String, String> extGuidsMap = extractTags(extpersongui, new String[]{"extguids"});
      StringUtils.replaceTags(externalPersonInfo, extGuidsMap, false);
    }

    //Render External Data
    StringBuilder extDataInfo = null;

    if(!idProfileConf.getShowExtendedData()) {
      extDataInfo = new StringBuilder();
    } else if(extData == null){
      extDataInfo = new StringBuilder();
    } else {
      extDataInfo = buildExtDataList((Map<String, Object>)extData.get("extpersondata"));
    }

    //Render remote signature accounts
    StringBuilder remsigaccountsInfo = null;
    if(!idProfileConf.getShowRemSigAccnts()) {
      remsigaccountsInfo = new StringBuilder();
    } else {
      Map <String, Object> remsigaccountsPart = (Map<String, Object>)item.get("remsigaccounts");
      if (remsigaccountsPart == null) {
        remsigaccountsInfo = new StringBuilder();
      } else {
        remsigaccountsInfo = buildRemsigaccountsList(remsigaccountsPart);
        // replace the SecSignID data in the whole block
        Map<String, String> remsigaccountMap = toTagMap(secsignidPart);
        StringUtils.replacePlaceholders(remsigaccountsInfo, remsigaccountMap, null, null, true, false);
      }
    }

    //Render UserGroups
    StringBuilder usergroups = null;
    if(!idProfileConf.getShowUserGroups()) {
      usergroups = new StringBuilder();
    } else {
      Map<String, Object> userGroupsPart = (Map<String, Object>) item.get("groups");
      if (userGroupsPart == null) {
        usergroups = new StringBuilder();
      } else {
        usergroups = DataTableRenderer.renderUserGroups(this, userGroupsPart);
      }
    }

    //Render Status Menu
    StringBuilder userstatusbar = null;
    if (!idProfileConf.getShowUserStatusBar()) {
      userstatusbar = new StringBuilder();
    } else {
      userstatusbar = getPatternText("pattern/pattern_details_userstatusbar_item.html");
    }

    //Render UserStatus
    StringBuilder userstatusInfo = null;
    if(!idProfileConf.getShowUserStatus()) {
      userstatusInfo = new StringBuilder();
    } else if (statusPart == null){
      userstatusInfo = new StringBuilder();
    } else {
      userstatusInfo = renderStatusItem(statusPart);
      StringUtils.replacePlaceholders(userstatusInfo, toTagMap(secsignidPart), null, null, true, false);
    }

    //Render Certificates
    StringBuilder certificates = null;
    if(!idProfileConf.getShowCertificates()) {
      certificates = new StringBuilder();
    } else {
      Map<String, Object> softKeyCertPart = (Map<String, Object>) item.get("softkeycertificates");
      Map<String, Object> smartCardCertPart = (Map<String, Object>) item.get("smartcardcertificates");
      // Certificates are rendered even when both certificate parts are null. The renderer receives
      // the nulls.
      certificates = DataTableRenderer.renderCertificates(this, softKeyCertPart, smartCardCertPart);
    }

    //Render DLT Grace Period
    StringBuilder dltgraceperiod = null;
    if(!idProfileConf.getShowDltGracePerio()) {
      dltgraceperiod = new StringBuilder();
    } else {
      Map<String, Object> dltgraceperiodPart = (Map<String, Object>) item.get("dltgraceperiod");
      if(dltgraceperiodPart == null) {
        dltgraceperiod = new StringBuilder();
      } else {
        dltgraceperiod = getPatternText("pattern/pattern_details_dltgraceperiod_item.html");
        Map<String, String> dltgraceperiodMap = toTagMap(dltgraceperiodPart);
        dltgraceperiodMap.put("%shadowdltgraceperiod%", Boolean.toString(dltgraceperiodPart.get("shadow") != null));
        StringUtils.replacePlaceholders(dltgraceperiod, dltgraceperiodMap);
        StringUtils.replacePlaceholders(dltgraceperiod, toTagMap(secsignidPart), null, null, true, false);
      }
    }

    // Every section variable is non-null by here, because a hidden or missing section becomes an
    // empty builder. The log below therefore fires only for index names that have no key in this
    // map.
    Map<String, StringBuilder> templateMap = new HashMap<>();
    templateMap.put("profiledata", idProfileData);
    templateMap.put("persondata", personData);
    templateMap.put("devices", devicesData);
    templateMap.put("usercontingent", usercontingent);
    templateMap.put("paymentinf", paymentinf);
    templateMap.put("restoration", restoration);
    templateMap.put("password", password);
    templateMap.put("totpindetails", totpInfo);
    templateMap.put("fidoindetails", fidoInfo);
    templateMap.put("smartcard",smartcardPairedInfo);
    templateMap.put("tspquota",timestampQuotaInfo);
    templateMap.put("extpersondata", externalPersonInfo);
    templateMap.put("extendeddata", extDataInfo);
    templateMap.put("remsigaccnts", remsigaccountsInfo);
    templateMap.put("history", statistics);
    templateMap.put("userstatus", userstatusInfo);
    templateMap.put("userstatusbar", userstatusbar);
    templateMap.put("usergroups", usergroups);
    templateMap.put("certificates", certificates);
    templateMap.put("sigimages", sigAnnotImagesInfo);
    templateMap.put("dltgraceperio", dltgraceperiod);


    // render pattern blocks sorted by their index
    idProfileConf.getIndexMap()
            .entrySet()
            .stream()
            .sorted(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .forEach(it -> {
              if (templateMap.get(it) != null) {
                sb.append(templateMap.get(it));
              } else {
                Logger.logVerbose("Did not find a rendered item for '" + it +"'.");
              }
            });

    // Status and profile tags are filled after all sections are appended, so they reach every
    // section.
    StringUtils.replacePlaceholders(sb, varmap, null, null, true, false);

    AppContext appContext = AppContext.getInstance();
    //Show all specified parameters.
    Map<String, String> serverMap = toTagMap(null);
    ServerOptions sysconf = appContext.getServerOptions();
    if (sysconf.getPmpExportUrl() != null) {
      serverMap.put("%pmpurl%", sysconf.getPmpExportUrl());
    } else {
      // This fallback URL is used when no export URL is configured.
      serverMap.put("%pmpurl%", "http://pmp.example/");
    }
    serverMap.put("%extcassystem%", appContext.getServerOptions().getCasImportUrl());

    // A user counts as internal when the external data holds an employee number.
    boolean internuser = extData != null && (extData.get("extemployeeno") != null);
    serverMap.put("%internuser%", Boolean.toString(internuser));

    // Server tags are replaced last, so they also reach text that earlier fills inserted.
    StringUtils.replaceTags(sb, serverMap, false);

    return sb;
  }

  /**
   * Returns null for null input. Otherwise it escapes the five characters & < > " and ', so "a<b"
   * becomes "a&lt;b". Other characters are copied unchanged.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Wraps the rendered "extdata" rows between the list start and end patterns.
   */
  private final StringBuilder buildExtDataList(Map<String, Object> extDataInfoData) {
    StringBuilder extDataInfo;//Render ExtData
    extDataInfo = getPatternText("pattern/pattern_details_extdata_list.html");
    StringBuilder extPersonDataList = renderList(extDataInfoData, "extdata", false);
    extDataInfo.append(extPersonDataList);
    extDataInfo.append(getPatternText("pattern/pattern_details_extdata_list_end.html"));
    return extDataInfo;
  }

  /**
   * Wraps the rendered remote signature account rows between their start and end patterns.
   */
  private final StringBuilder buildRemsigaccountsList(Map<String, Object> remsigaccountsPart) {
    StringBuilder remsigaccountsData = getPatternText("pattern/pattern_details_remsigaccounts_list.html");
    StringBuilder remSigAccountsList = renderList(remsigaccountsPart, "remsigaccounts_profile", false);
    remsigaccountsData.append(remSigAccountsList);
    remsigaccountsData.append(getPatternText("pattern/pattern_details_remsigaccounts_list_end.html"));
    return remsigaccountsData;
  }

  /**
   * Wraps the rendered device rows between their start and end patterns.
   */
  private final StringBuilder buildDevicesList(Map<String, Object> devicesPart) {
    StringBuilder userDevicesData = getPatternText("pattern/pattern_details_devices_list.html");
    StringBuilder userDevicesList = renderList(devicesPart, "devices", false);
    userDevicesData.append(userDevicesList);
    userDevicesData.append(getPatternText("pattern/pattern_details_devices_list_end.html"));
    return userDevicesData;
  }

  /**
   * Builds the admin part and the user part of the contingent block independently. Either part is
   * left empty when its data is absent.
   */
  private final StringBuilder buildUserContingentItem(Map<String, Object> usercontingentPart) {
    StringBuilder usercontingentData = getPatternText("pattern/pattern_details_usercontingent_item.html");
    Map<String, String> usercontingentDataMap = new HashMap<>();
    if(usercontingentPart.containsKey("owncontingent")) {
      StringBuilder userContingentOfAdmin = getPatternText("pattern/pattern_details_usercontingent_admin.html");
      Map<String,Object> owncontingent = (Map<String, Object>) usercontingentPart.get("owncontingent");
      StringBuilder contingentPackages = buildContingentPackages((List<Map<String, Object>>) owncontingent.get("packages"));
      Map<String,String> owncontingentMap = new HashMap<>();
      // Only the own contingent path gets the "/rest/v2/UserContingent" prefix. The other paths
      // are used as given.
      owncontingentMap.put("%usercontingentpath%", "/rest/v2/UserContingent" + owncontingent.get("path"));
      owncontingentMap.put("%usercontingentmanager%", (String) owncontingent.get("usercontingentmanager"));
      owncontingentMap.put("%user-contingent-packages%", contingentPackages.toString());
      StringUtils.replaceTags(userContingentOfAdmin, owncontingentMap, false);
      usercontingentDataMap.put("%adminofcontingent%", userContingentOfAdmin.toString());
    } else {
      usercontingentDataMap.put("%adminofcontingent%", "");
    }
    if(usercontingentPart.containsKey("othercontingent")) {
      StringBuilder userContingentOfUser = getPatternText("pattern/pattern_details_usercontingent_invited.html");
      Map<String,Object> othercontingent = (Map<String, Object>) usercontingentPart.get("othercontingent");
      StringBuilder contingentPackages = buildContingentPackages((List<Map<String, Object>>) othercontingent.get("packages"));
      Map<String,String> othercontingentMap = new HashMap<>();
      othercontingentMap.put("%usercontingentpath%", (String) othercontingent.get("path"));
      othercontingentMap.put("%usercontingentmanager%", (String) othercontingent.get("usercontingentmanager"));
      othercontingentMap.put("%user-contingent-packages%", contingentPackages.toString());
      StringUtils.replaceTags(userContingentOfUser, othercontingentMap, false);
      usercontingentDataMap.put("%userofcontingent%", userContingentOfUser.toString());
    } else if (usercontingentPart.containsKey("invitationpending")) {
      StringBuilder userContingentsPendingInvitation = getPatternText("pattern/pattern_details_usercontingent_notconfirmed_item.html");
      Map<String,Object> invitationpending = (Map<String, Object>) usercontingentPart.get("invitationpending");
      Map<String,String> pendingContingentMap = new HashMap<>();
      pendingContingentMap.put("%usercontingentpath%", (String) invitationpending.get("path"));
      // The manager name is inserted into the translated message through String.format, so that
      // text must hold a matching format specifier.
      String contingentManagerMessage = String.format(getTranslatedText("71000431"), (String) invitationpending.get("usercontingentmanager"));
      pendingContingentMap.put("%usercontingentmanager%", contingentManagerMessage);
      StringUtils.replaceTags(userContingentsPendingInvitation, pendingContingentMap, true);
      usercontingentDataMap.put("%userofcontingent%", userContingentsPendingInvitation.toString());
    } else if (usercontingentPart.containsKey("nocontingentassigned")){
      StringBuilder userContingentsNotAssigned = getPatternText("pattern/pattern_details_usercontingent_notassigned_item.html");
      Map<String,Object> nocontingentassigned = (Map<String,Object>) usercontingentPart.get("nocontingentassigned");
      Map<String,String> notAssignedContingentMap = new HashMap<>();
      notAssignedContingentMap.put("%usercontingentpath%", (String) nocontingentassigned.get("path"));
      String contingentManagerMessage = String.format(getTranslatedText("71000432"), (String)nocontingentassigned.get("usercontingentmanager"));
      notAssignedContingentMap.put("%usercontingentmanager%", contingentManagerMessage);
      notAssignedContingentMap.put("%visibility%", (String) nocontingentassigned.get("visibility"));
      StringUtils.replaceTags(userContingentsNotAssigned, notAssignedContingentMap, true);
      usercontingentDataMap.put("%userofcontingent%", userContingentsNotAssigned.toString());
    } else {
      usercontingentDataMap.put("%userofcontingent%", "");
    }
    StringUtils.replaceTags(usercontingentData, usercontingentDataMap, false);
    return usercontingentData;
  }


  @NotNull
  private final StringBuilder buildContingentPackages(@NotNull List<Map<String, Object>> contingentPackagesList) {
    StringBuilder packagesList = new StringBuilder();
    for(Map<String, Object> contingentPackage: contingentPackagesList) {
      StringBuilder packages = getPatternText("pattern/pattern_user_contingent_package_details.html");
      Map<String, String> contingentPackageMap = new HashMap<>();
      contingentPackageMap.put("%simpleSig%", (String) contingentPackage.get("simpleSig"));
      contingentPackageMap.put("%advancedSig%", (String) contingentPackage.get("advancedSig"));
      contingentPackageMap.put("%advancedSeal%", (String) contingentPackage.get("advancedSeal"));
      contingentPackageMap.put("%qualifiedSealId%", (String) contingentPackage.get("qualifiedSealId"));
      contingentPackageMap.put("%qualifiedSig%", (String) contingentPackage.get("qualifiedSig"));
      contingentPackageMap.put("%qualifiedSeal%", (String) contingentPackage.get("qualifiedSeal"));
      contingentPackageMap.put("%simpleRmtSig%", (String) contingentPackage.get("simpleRmtSig"));
      contingentPackageMap.put("%advancedRmtSig%", (String) contingentPackage.get("advancedRmtSig"));
      contingentPackageMap.put("%qualifiedRmtSig%", (String) contingentPackage.get("qualifiedRmtSig"));
      contingentPackageMap.put("%qualifiedRmtSeal%", (String) contingentPackage.get("qualifiedRmtSeal"));
      contingentPackageMap.put("%identification%", (String) contingentPackage.get("identification"));
      contingentPackageMap.put("%sms%", (String) contingentPackage.get("sms"));
      contingentPackageMap.put("%name%", (String) contingentPackage.get("name"));
      contingentPackageMap.put("%notValidAfter%", (String) contingentPackage.get("notValidAfter"));
      contingentPackageMap.put("%notValidBefore%", (String) contingentPackage.get("notValidBefore"));
      contingentPackageMap.put("%type%", (String) contingentPackage.get("type"));
      contingentPackageMap.put("%deactivated%", (String) contingentPackage.get("deactivated"));
      StringUtils.replaceTags(packages, contingentPackageMap, true);
      packagesList.append(packages);
    }
    return packagesList;
  }

    /**
     * Returns the IDs of the login methods allowed for the user in the "DASHBOARD" context. A null
     * user name or a failed lookup gives an empty array, never null.
     */
    private final Integer[] getAllowedLoginMethods(String userName, AppContext appContext, Connection connection) {
        Logger.logVerbose("Login: looking up the allowed login methods for: " + userName);

        List<Integer> entries = new ArrayList<Integer>();
        if (userName != null) {
            try {
                List<GrpLoginMethod> allLogins = UserGroupLookup.getLoginMethods("DASHBOARD", userName, null, null, getEffectiveOrgId(), connection);
                for (GrpLoginMethod loginMethod : allLogins) {
                    entries.add(Integer.valueOf(loginMethod.getLoginMethodId().intValue()));
                }
            } catch (StatusException | SQLException e) {
                Logger.logException(e, "Failed to get login methods for the user '" + userName + "'");
            }
        }

        // Passing a zero-length array lets toArray allocate an Integer[] of exactly the list's
        // size.
        return entries.toArray(new Integer[0]);
    }

    // Fills the template placeholders with the SecSign ID delegation block settings.
    private static void putDelegationSettings(Map<String, String> map, UserConfig userConfig) {
        // If either argument is null, nothing is written and the map keeps any earlier values.
        if (userConfig != null && map != null) {
            map.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
            map.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
            map.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
            map.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
            map.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
            map.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
            map.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
            map.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
            map.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
            map.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
            map.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
            map.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
            map.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
            map.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
            map.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
        }
    }

    /**
     * The template values (keys "%name%") of the entries of a part of the result; an empty map for
     * null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> toTagMap(Map<String, ?> part) {
        return buildTemplateValues(null, (Map<String, Object>) part);
    }

    /**
     * Adds the template values of the entries of a part of the result to the given ones.
     *
     * @return the given template values
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> addTags(Map<String, String> tags, Map<String, ?> part) {
        return buildTemplateValues(tags, (Map<String, Object>) part);
    }

    /**
     * The template values of the named entries of a part of the result; a named entry the part
     * does not hold gets an empty value.
     */
    private Map<String, String> extractTags(Map<String, ?> part, String[] keys) {
        Map<String, Object> selected = new java.util.LinkedHashMap<>();
        if (part != null) {
            for (String key : keys) {
                if (part.containsKey(key)) {
                    selected.put(key, part.get(key));
                }
            }
        }
        return toStringMapWithKeys(selected, keys);
    }

    /**
     * Whether the four-eyes principle is switched on for any data process of the feature.
     */
    private boolean isFeatureEnabled(Feature feature, AppContext appContext, Connection connection) {
        return validateUserNames(feature.getDataProcessNames(), appContext, connection);
    }

    /**
     * Whether the four-eyes principle is switched on for the data process in the session's
     * organization: changes of that kind are then stored in the shadow tables until a second
     * admin confirms them, instead of being applied directly.
     */
    private boolean isFourEyesActive(String dataProcessName, AppContext appContext, Connection connection)
            throws ErrorCodeException {
        try {
            return new FourEyesConfService(appContext, getAuthContext()).isActiveForDataProcess(dataProcessName, getSessionOrgId(), connection);
        } catch (StatusException | SQLException e) {
            throw new ErrorCodeException("Cannot read the four eyes principle configuration of '" + dataProcessName + "': " + e.getMessage(), 500, e);
        }
    }

    /**
     * A request of the first API generation: a POST to the resource without a path, as sent by
     * clients that create their SecSign ID directly.
     */
    protected boolean isLegacyRequest() {
        return isPostRequest() && !isMobileRequest();
    }

    /**
     * A request sent by the mobile app, recognised by its user agent.
     */
    protected boolean isMobileRequest() {
        return new MobileUserAgentCheck(getUserAgent()).isMobileUserAgent();
    }

    /**
     * The list result carries the counts and paging values when the caller asked for one page.
     */
    protected boolean isExtendedResult() {
        return isPagingRequested();
    }

    /**
     * The organisation of the request has its own base URL.
     */
    protected boolean shouldUseBaseUrl() {
        return OrgConfigDao.getBaseUrl(getEffectiveOrgId()) != null;
    }

    /**
     * The signature images of the user, keyed by their id.
     */
    protected Map<String, Object> getSignatureImages(Long userIdId, AppContext appContext, Connection connection)
            throws StatusException, SQLException {
        List<SigImg> images = ServiceLocator.getInstance(SignatureImageService.class).listByUser(userIdId, connection);
        return BusinessLogic.mapById(images, SignatureImageService::toMap);
    }

    /**
     * Describes the user id for the log; a missing user id is a 404.
     */
    protected static String asString(UserId userId) throws ErrorCodeException {
        if (userId == null) {
            throw itemNotFoundError("user id", null);
        }
        String text = "UserId " + userId.getId() + " (person " + userId.getPersonId() + ", org " + userId.getOrgId() + ")";
        Logger.logVerbose(text);
        return text;
    }

    protected ShippingAddressLookup getShippingAddressService() {
        return new ShippingAddressLookup();
    }

    /**
     * Reads the shipping address contact of a SecSign ID's person.
     */
    protected class ShippingAddressLookup {

        /**
         * @return the shipping address as a map, an empty map when the person has none.
         */
        public Map<String, Object> getShippingAddress(SecSignID secSignId, IdProfile profile, Connection connection)
                throws SQLException, StatusException, ErrorCodeException {
            Person person = getPersonTable(secSignId.getUserIdId(), AppContext.getInstance(), connection);
            Contact contact = person == null ? null : person.getContact(ContactType.SHIPPING_ADDRESS);
            if (contact == null) {
                return new HashMap<>();
            }
            return contactToMap(contact, connection);
        }
    }
	
	private static final String[] DATA_SECTIONS = {"secsignid", "restoration", "groups", "usergroups", "fido", "smartcard",
			"password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics",
			"history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages",
			"usercontingent", "dltgraceperiod", "paymentinf"};
	
	/**
	 * Creates newSecSignId in the old user's org with the old profile and copies over the person,
	 * contacts, ext person data, status 6 and groups. It then locks the old ID and returns the map
	 * from createSecSignIdWithProfile. Everything runs on conn, and any exception stops it
	 * partway.
	 */
	protected Map<String, Object> migrateSecSignId(String oldSecSignId, String newSecSignId, Long oldSessionOrgId, Long oldSessionUserId, AppContext appContext, java.sql.Connection conn) throws ErrorCodeException, StatusException, SQLException {
		// Check the old and new names aren't equal.
		if(oldSecSignId.equalsIgnoreCase(newSecSignId)) {
			// Names are compared ignoring case because createSecSignIdWithProfile lowercases the
			// new name. Migrating "Alice" to "alice" would target the same ID.
			throw new ErrorCodeException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
		}
		
		// Create useful services and dao's for the migration.
		final UserIdService2 userIdSrv = new UserIdService2(appContext, getAuthContext());
		
		// Get the existing old user ID.
		final SecSignID oldUserId = findSecSignId(oldSecSignId, appContext, conn);
		final UserId userId = userIdSrv.getUserId(oldUserId.getUserIdId(), conn);
		
		// Get the corresponding user profile.
		final IdProfileDao profileDao = new IdProfileDao(appContext, getAuthContext());
		// Read before creation because the same object is handed to createSecSignIdWithProfile as
		// the new user's profile.
		final IdProfile profile = profileDao.getByUserIdId(oldUserId.getUserIdId(), conn);
		
		// Create the new SecSign ID.
		final String extPersonId = null;
		final byte[] secret = null;
		final LoginMethodRef loginRef = new LoginMethodRef(LoginMethod2.OTHER, "Northwind migration from: " + oldSecSignId);
		
		// Create a new secsign id for the user.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(
				newSecSignId, 
				userId.getOrgId(), 
				secret, 
				profile, 
				extPersonId, 
				loginRef, 
				appContext, 
				conn);
		
		// Update the profile of the created user.
		final SecSignID newUserId = findSecSignId(newSecSignId, appContext, conn);

		// As clone copy the old user profile to the new user.
		profile.setId(null);
		profile.setUserIdId(null);

		// Prepare the update.
		final IdProfile toBeUpdate = new IdProfile();
		toBeUpdate.setUserIdId(newUserId.getUserIdId());

		// Update it in the database.
		try {
			profileDao.replaceBo(profile, toBeUpdate, conn);
		} catch(BoException e) {
			throw createInternalError("Cannot update profile of migrated secsign id", e);
		}
		
		// Delete user profile shadow.
		IdProfileShadowDao profileShadowDao = new IdProfileShadowDao(appContext, getAuthContext());
		// Shadow rows are deleted in the session org. The count is only logged.
		long deleted = profileShadowDao.deleteShadows(oldUserId.getUserIdId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user profile shadow entries.");
		
		// Update the personal data.
		final UserId newUserId2 = userIdSrv.getUserId(newUserId.getUserIdId(), conn);
		final PersonDao2 personDao = new PersonDao2(appContext, getAuthContext());
		final Person person = personDao.findPersonWithContacts(conn, userId.getPersonId(), false);
		
		// As clone copy the old person to the new user.
		person.setId(null);
		
		// Prepare the update.
		final Person toBeUpdatedPerson = new Person();
		toBeUpdatedPerson.setId(newUserId2.getPersonId());

		// Update it in the database.
		try {
			personDao.update(person, toBeUpdatedPerson, conn);
		} catch(BoException e) {
			throw createInternalError("Cannot update person of migrated secsign id", e);
		}

		// Delete person shadow.
		PersonShadowDao personShadowDao = new PersonShadowDao(appContext, getAuthContext());
		deleted = personShadowDao.deleteByPersonAndOrg(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user person shadow entries.");
		
		// Copy the contacts of the person.
		final ContactBl contactService = new ContactBl(appContext, getAuthContext());
		
		// Get all contacts of the old user ID.
		final List<Contact> contactsOfOldPerson = contactService.findByPersonId(userId.getPersonId(), conn);
		
		// Do nothing if there are not contacts.
		if(!contactsOfOldPerson.isEmpty()) {
			// Each newly created user already has a contact entry.
			// Delete this entries first.
			final Contact contactToBeDeleted = new Contact();
			contactToBeDeleted.setPersonId(newUserId2.getPersonId());
			// The example sets only the person ID, so all contacts of the new person are deleted.
			contactService.deleteByPattern(contactToBeDeleted, conn);
			
			// Copy each contact to the person.
			for(Contact contact : contactsOfOldPerson) {
				// The ID is cleared so that insertContact creates a new row instead of addressing
				// the old one.
				contact.setId(null);
				contact.setPersonId(newUserId2.getPersonId());
				
				try {
					contactService.insertContact(contact, conn);
				} catch (BoException ex) {
					throw createInternalError("Cannot insert new contact for migrated secsign id", ex);
				}
			}
		}
		
		// Delete contact shadows.
		ContactShadowBl contactShadowbl = new ContactShadowBl(appContext, getAuthContext());
		deleted = contactShadowbl.deleteByPerson(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user contact shadow entries.");
		
		// Copy all ExtPersonData.
		final Long orgId = getSessionOrgId();
		
		final PersonDataTypeDao typeDao = new PersonDataTypeDao(appContext, getAuthContext());
		final ExtPersonDataDao dao = new ExtPersonDataDao(appContext, getAuthContext());
		
		final ExtPersonData example = new ExtPersonData();
		example.setPersonId(userId.getPersonId());

		// Copy all extperson data to the newly created user.
		boolean backupOfExtDataComplete = true;
		// A failure to copy an item to the new person aborts the migration. A failure while
		// backing it up on the old person only clears backupOfExtDataComplete.
		for(ExtPersonData dataItem : dao.findByExample(example, conn)) {
			
			// Copy every item to the new user.
			try {
				dao.storeExtPersonData(newUserId2.getPersonId(), dataItem.getPersonDataTypeId(), new String[] {dataItem.getContent()}, orgId, conn);
			} catch (BoException e) {
				throw createInternalError("Cannot update ext person data with type '" + dataItem.getPersonDataTypeId() + "' of migrated secsign id", e);
			}
			
			// Try to backup the custom ext person data of the old user.
			try {
				// Get the description of the person data type.
				final PersonDataType pDatType = typeDao.findById(dataItem.getPersonDataTypeId(), conn);
				String description = pDatType != null ? pDatType.getDescription() : null;
				
				// If the description is null assume that the type was one of the default types.
				if(description == null) {
					// A type without a stored description falls back to the built-in name for its
					// ID.
					description = PersonDataType.getPersonDataTypeAsString(dataItem.getPersonDataTypeId().intValue());
				}
				
				// Try to get the backup ID.
				Long backupTypeId = typeDao.findTypeId(conn, "Migration Backup: " + description);
				// One backup type exists per description, for example "Migration Backup: Phone".
				// Later migrations reuse it, and its ID is read back from the object after
				// createType.
				if(backupTypeId == null) {
					// If the ID cannot be found create it.
					final PersonDataType newDatType = new PersonDataType();
					newDatType.setDescription("Migration Backup: " + description);
					newDatType.setCreatedBy(getSessionUserId());
					typeDao.createType(newDatType, orgId, conn);
					backupTypeId = newDatType.getId();
				}

				// Store the value of the type into the backup type.
				dao.storeExtPersonData(dataItem.getPersonId(), backupTypeId, new String[] {dataItem.getContent()}, orgId, conn);
				
				// Remove the data on the old user.
				dao.removeExtPersonData(dataItem, conn);
			} catch(Exception ex) {
				Logger.logException(ex, "Backup of ext person data type '" + dataItem.getDescription() + "' failed");
				backupOfExtDataComplete = false;
			}
		}
		
		// Delete ext person data shadow entries.
		long deletedShadowEntries = new ExtPersDatShadowDao(appContext, getAuthContext()).deleteShadowEntries(userId.getPersonId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deletedShadowEntries + " ext person data shadow entries.");
		
		// If the backup of the ext person data was not complete then all ext person data will be
		// deleted on the old user.
		if(!backupOfExtDataComplete) {
			Logger.logVerbose("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldSecSignId + "'.");
			
			// Delete every ext person data entry of the person.
			ExtPersonData toDeleteExampleForAll = new ExtPersonData();
			toDeleteExampleForAll.setPersonId(userId.getPersonId());
			long deletedRows = dao.deleteExtPersonDataRows(toDeleteExampleForAll, conn);
			Logger.logVerbose("Deleted " + deletedRows + " ext person data entries.");
		}
		
		// Carry over status 6 ('to be activated') to the new user before the groups are copied.
		if(new UserStatusHistoryService(appContext, getAuthContext()).getLastUserStatusOfType(6, conn, userId.getId()) != null) {
			changeUserStatus(newUserId2.getId(), newUserId, null, 6, "Changed status to 'to be activated' because of migration", appContext, conn);
		}
		
		// Copy every user group of the user to the new user.
		UserGroupDao2 groupDao = new UserGroupDao2(appContext, getAuthContext());
		List<UserGroup> lookupGroups = groupDao.findByUserIdWithOptions(userId.getId(), false, false, conn);
		// A single group from another org aborts the migration with 403 unless foreign org groups
		// are allowed. Nameless and "Anonymous" groups are skipped.
		for(UserGroup group : lookupGroups) {
			addUserToGroup(group, newUserId2.getId(), appContext, conn);
		}
		
		// Lock the old SecSignID.
		InetAddress ipAddress = getClientAddress();
		String agent = accessChecker.getUserName();
		
		try {
			String reason = "User '" + oldSecSignId + "' was migrated to new user '" + newSecSignId + "'.";
			// The lock comes after all copying, so an exception before this point leaves the old
			// ID unlocked. The old session's org and user are passed as the acting party.
			getIdServerClient().lockSecSignId(
					oldUserId, 
					reason, 
					oldSessionOrgId, 
					oldSessionUserId, 
					null, 
					ipAddress, 
					agent, 
					conn);
		} catch(DatabaseException e) {
			throw createInternalError("Cannot lock SecSignID '" + oldSecSignId + "'", e);
		}

		// Delete user status shadows.
		final UserStatusShadowService userStateShadowSrv = new UserStatusShadowService(appContext, getAuthContext());
		deleted = userStateShadowSrv.deleteShadowsByUserAndOrg(oldUserId.getUserIdId(), getSessionOrgId(), conn);
		Logger.logVerbose("Deleted " + deleted + " user status shadow entries.");

		// Log the use in the statistics.
		SecSignIdUseBl useBl = new SecSignIdUseBl(appContext, null);
		
		SecSignIDUse statisticsUse = new SecSignIDUse();
		statisticsUse.setSecSignIdId(newUserId.getId());
		statisticsUse.setUseType(Long.valueOf(33L));
		
		try {
			useBl.insert(statisticsUse, conn);
		} catch(Exception e) {
			// A failure here is thrown after the old ID has already been locked.
			throw createInternalError("Could not log the migration of a SecSignID in the database", e);
		}
		
		// Return the created secsign ids.
		return createdUsers;
	}
	
	/**
	 * Adds the user to the group. A group in a foreign org is allowed only when the server
	 * settings permit it, and otherwise gives 403. Nameless and "Anonymous" groups are skipped
	 * with a warning, and an existing membership counts as success.
	 */
	private final void addUserToGroup(UserGroup usergroup, Long userIdId, AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
		Long orgId = getSessionOrgId();
		
		// A group with a null org matches only a null session org.
		if(!BooleanUtils.equalsNullSafe((Object) usergroup.getOrgId(), (Object) orgId)) {
			if(appContext.getServerSettings().isForeignOrgGroupAllowed()) {
				Logger.logInfo("User will be added to a group in another org. Usergroup org '" + usergroup.getOrgId() + "' and session org '" + orgId + "'.");
			} else {
				throw new ErrorCodeException("User will be added to a group in another org. Usergroup org '" + usergroup.getOrgId() + "' and session org '" + orgId + "'.", 403);
			}
		}
		
		if(usergroup.getName() == null) {
			Logger.logWarning("Found a group with no groupname. Group has ID :" + usergroup.getId());
			return;
		}
		if(usergroup.getName().equalsIgnoreCase("Anonymous")) {
			Logger.logWarning("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
			return;
		}
		
		UserRole userRole = new UserRole();
		userRole.setUserGroup(usergroup);
		userRole.setUserIdId(userIdId);
		
		UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());
		try {
			userRoleDao.insert(userRole, conn);
		} catch(SQLException e) {
			// A duplicate membership is logged and treated as done. Other SQL errors are rethrown.
			if(userRoleDao.isDuplicateKeyViolation(e)) {
				Logger.logInfo("UserID " + userIdId + " is already member of user group " + usergroup.getName());
				return;
			} else {
				throw e;
			}
		} catch(BoException e) {
			throw createInternalError("Cannot update user group membership of user.", e);
		}
	}
	
	/**
	 * Requires the createSecSignId right. With tenantOrgId set, it also requires the addTenantUser
	 * right and a tenant check, and the user is created in the tenant org.
	 */
	private final Map<String,Object> createSecSignId(AppContext appContext, Connection conn) throws ErrorCodeException {
		if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId", appContext, conn) ) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid.", 403);
		}
		
		// Parameter secsignid.
		final String secSignId        = getParameter("secsignid");
		final String extPersonIdParam = getParameter("extguid");
		
		final byte[] secretKey = resolveTotpSecret(secSignId);
		
		final LoginMethodRef loginMethod = new LoginMethodRef(LoginMethod2.DASHBOARD, "The user was created by: " + AccessChecker.getCurrentUserName());
		
		// A null profile makes createSecSignIdWithProfile build a default one.
		IdProfile newIdProfile = null;
		
		// Extract the org ID for the new user from session or tenant.
		Long orgId = getSessionOrgId();
		
		if(hasParameter("tenantOrgId")) {
			// Check if the user is allowed to add tenants.
			if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.TenantUsers.addTenantUser", appContext, conn) ) {
				throw new ErrorCodeException("User is not allowed to add tenant users", 403);
			}
			
			// Get the org of the tenant.
			final Long tenantOrgId = getLongValue("tenantOrgId");
			
			// Check if the tenant is correct.
			OrgTenantUtils.checkTenantOfOrg(tenantOrgId, getEffectiveOrgId(), conn);
			
			// Set the new org ID.
			orgId = tenantOrgId;
			Logger.logInfo("Creating a new user for the tenant " + tenantOrgId);
		}
		
		// Call internal creation.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(
				secSignId, 
				orgId, 
				secretKey, 
				newIdProfile, 
				extPersonIdParam, 
				loginMethod, 
				appContext, 
				conn);
		
		return createdUsers;
	}
	
	/**
	 * Creates an ID in orgId, defaulting to the session org, optionally in group userGroupId. It
	 * sets an initial password and mails it. An ID in another org needs an extra right and ends up
	 * in that org's SysAdmin group.
	 */
	private final Map<String,Object> createSecSignIdAsAdmin(Long orgId, Long userGroupId, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", appContext, conn) ) {
			throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid and set the new secsign id as admin.", 403);
		}
		if(orgId == null) {
			orgId = getSessionOrgId();
		}
		String loginMethodDescription = "Admin/Internal user";
		// Check if the usergroup/org is not the same as the session org.
		boolean isUserInOtherOrg = !orgId.equals(getSessionOrgId());
		if(isUserInOtherOrg) {
			loginMethodDescription = "Admin for another org";
			if( ! AccessChecker.hasRight("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg", appContext, conn) ) {
				throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() +  "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
			}
		}
		
		// Parameter secsignid.
		final String secSignId = getParameter("secsignid");
		
		final String extPersonIdParam = getParameter("extguid");
		
		// Create the loginMethodRef.
		LoginMethodRef loginMethod = new LoginMethodRef(LoginMethod2.OTHER, "User was created with a usergroup/userrole. (" + loginMethodDescription + ")");
		final byte[] secretKey            = null;
		final IdProfile idProfile         = null;
		
		// Call internal creation.
		Map<String, Object> createdUsers = createSecSignIdWithProfile(secSignId, orgId, secretKey, idProfile, extPersonIdParam, loginMethod, appContext, conn);
		
		Long newUserIdId      = null;
		
		Logger.logVerbose("Update user '" + secSignId + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + userGroupId + "'.");
		
		final SecSignID newUserId = getSecSignId(secSignId, orgId, true, appContext, conn);
		newUserIdId = newUserId.getUserIdId();
		
		UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, getAuthContext());
		UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());
		
		// Try to assign the group with the ID userGroupId as default group.
		UserGroup defaultGroup = null;
		if(userGroupId != null) {
			try {
				defaultGroup = userGroupDao.findByIdAndOrg(userGroupId, orgId, conn);
			} catch(Exception e) {
				// A lookup error gives 500; a missing group gives 400.
				throw new ErrorCodeException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
			}
			
			if(defaultGroup == null) {
				throw new ErrorCodeException("No usergroup found with id '" + userGroupId + "'.", 400);
			}
			
			// Assign the user to the group.
			addUserToGroup(defaultGroup, newUserIdId, appContext, conn);
		}
		
		// Add the created user in another org to the group SysAdmin.
		if(isUserInOtherOrg) {
			// Check if the user will became admin with the default group.
			Long sysAdminGrId = userGroupDao.findIdByName("SysAdmin", orgId, conn);

			// Check if SysAdmin group was found. Otherwise create it.
			if(sysAdminGrId == null ) {
				Logger.logWarning("The org with ID '" + orgId + "' does not have a SysAdmin usergroup. Create a new group.");
				
				UserGroup sysAdminGrp = new UserGroup();
				sysAdminGrp.setOrgId(orgId);
				sysAdminGrp.setName("SysAdmin");
				try {
					userGroupDao.insert(sysAdminGrp, conn);
				} catch (BoException | StatusException | SQLException e) {
					throw new ErrorCodeException("Cannot create SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
				}
			}
			
			// If the default group is not sys-admin then the user has to be added to the sys admin group.
			if( userGroupId == null || !userGroupId.equals(sysAdminGrId) ) {
				try {
					userRoleDao.addUserToSysAdminGroup(newUserId.getUserIdId(), conn);					
				} catch (StatusException | SQLException | BoException e) {
					throw new ErrorCodeException("Cannot add user to SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
				}
			}
		}
		
		// If a login type is given as parameter from frontend, update it
		if(hasParameter("logintype") || hasParameter("userlogintype")){
			updateLoginTypeById(secSignId, orgId, appContext, conn);
		}
		
		SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
		
		// Create a password and send it to the user.
		Logger.logVerbose("User will be sent an email with generated password to activate user '" + newUserId + "'.");
		String newPassword;
		String newUserPwd = getParameter("newuserpwd");
		// A given newuserpwd is used as is. Otherwise a password is generated.
		if (StringUtils.isNotEmpty(newUserPwd)) {
			newPassword = newUserPwd;
		} else {
			newPassword = getIdServerClient().generatePassword(secSignId, 2, getSessionOrgId(), conn);
		}
		try {
			secSignIdBL.setInitialPassword(newUserId, newPassword, conn);
		} catch (Exception e) {
			throw new ErrorCodeException("The password cannot be updated for '" + secSignId + "' to sent an email: " + e.getMessage(), 500, e);
		}

		// send email
		try {
			// A failed mail only adds a warning. The user and the password stay in place.
			EmailPatterns.createPattern(9, orgId)
			.addSecSignIdRecipient(newUserId)
			.withPlaceholder("SECSIGNID", secSignId)
			.withPlaceholder("USER_NAME",secSignId)
			.withPlaceholder("USER_PASSWORD",newPassword)
			.send(conn);
		} catch (Exception e) {
			Logger.logException(e, "Cannot send email to SecSign ID '" + secSignId + "'");
			addMessage("Cannot send email to SecSign ID '" + secSignId + "'. " +
					"Wrong email address in users profile? " +
					"(Original error message: " + e.getMessage() + ").");
		}

		initUserStatus(newUserId, isUserInOtherOrg, appContext, conn);
		
		return createdUsers;
	}
	
	/**
	 * Core creation: the name is lowercased, the profile validated, and the ID created without its
	 * own account mail. The method then stores the address, ext fields, groups and password,
	 * activates restoration and may send the created mail. Every failure surfaces as
	 * ErrorCodeException.
	 */
	private final Map<String,Object> createSecSignIdWithProfile(String username, Long orgId, byte[] secret, IdProfile idProfile, String extPersonId, LoginMethodRef loginMethod, AppContext appContext, Connection conn) throws ErrorCodeException {
		try {
			if(StringUtils.isEmpty(username)) {
				throw new ErrorCodeException("Cannot create a SecSignID with empty username.", 400);
			}
			
			String secSignId = username.toLowerCase();
			
			if(StringUtils.isEmpty(secSignId)) {
				throw new ErrorCodeException("Cannot create a SecSignID with empty username.", 400);
			}

			// Get the org ID.
			if(orgId == null) {
				Logger.logVerbose("Org ID of new user is null. Get the session/hostname org ID.");
				orgId = getEffectiveOrgId();
			}
			
			// Check if this is the very first user that is being created.
			boolean isFirstUser = false;
			// Both counts are taken before the new ID is created. A server with no SecSign IDs and
			// no certificate users makes this call the first user.
			if(countSecSignIds(conn) < 1 && countCertificateUsers(conn) < 1) {
				isFirstUser = true;
			}
			
			Logger.logInfo("Create" + (isFirstUser ? " the first" : "") + " secsign id with new name '" + secSignId + "'.");

			// Build the idProfile.
			IdProfile finalIdProfile = null == idProfile ? buildIdProfile((Collection) null) : idProfile;

			final IdProfileService idProfSrv = new IdProfileService(appContext, getAuthContext());
			// Validation runs before creation, so an invalid profile creates nothing.
			idProfSrv.validate(finalIdProfile, null, orgId, conn);

			// The created mail is decided and sent further down.
			boolean sendCreateAndUpdateEmail = false; // No new user account email!
			Long loggedInUserId               = getSessionUserId();
			
			getIdServerClient().createSecSignId(secSignId, null, orgId, finalIdProfile, sendCreateAndUpdateEmail, secret, false, extPersonId, loggedInUserId, loginMethod, conn);
			Logger.logInfo("Created SecSign ID with username '" + secSignId + "' in org '" + appContext.orgNameOf(orgId, conn) + "'.");
			
			final Map<String,Object> createdUsers = new HashMap<>();
			createdUsers.put("secsignid", secSignId);
			
			// Get the SecSign ID data so the user profile can be updated.
			final SecSignID userId = getSecSignId(secSignId, orgId, true, appContext, conn);
			
			// Get the user profile so that this one can be updated.
			final IdProfileDao profileDao = new IdProfileDao(appContext, getAuthContext());
			final IdProfile toBeUpdated2 = new IdProfile();
			toBeUpdated2.setUserIdId(userId.getUserIdId());
			// Writes the profile again onto the created user's row, selected by its user ID.
			profileDao.replaceBo(finalIdProfile, toBeUpdated2, conn);
			
			// Store shipping address if exists.
			JsonObject data = getRequest().getJsonBody();
			if(data != null && data.has("shippingaddress")) {
				JsonObject shippingaddress = data.getObject("shippingaddress");
				
				String co      = shippingaddress.getString("co");
				String addr1st = shippingaddress.getString("address1");
				String addr2nd = shippingaddress.getString("address2");
				String zip     = shippingaddress.getString("zip");
				String city    = shippingaddress.getString("city");
				String country = shippingaddress.getString("country");
				
				// Check if the shipping address data is set.
				// If all data is null or empty then nothing will be stored because there is no given address.
				if(StringUtils.isNotEmpty(addr1st) || StringUtils.isNotEmpty(zip) || StringUtils.isNotEmpty(city)) {
					// Create useful services.
					final UserIdService2 userIdSrv = new UserIdService2(appContext, this.getAuthContext());
					final Person person = this.getPersonTable(userId.getUserIdId(), appContext, conn);
					final ContactBl contactSrv = new ContactBl(appContext, this.getAuthContext());
					
					// Try to find the shipping address contact.
					Contact contact = person.getContact(ContactType.SHIPPING_ADDRESS);

					// If the contact is null create a new contact.
					if(contact == null) {
						contact = new Contact();
						contact.setPerson(person);
						contact.setContactType(ContactType.SHIPPING_ADDRESS);
					}
					
					contact.setCo(co);
					contact.setAddress1(addr1st);
					contact.setAddress2(addr2nd);
					contact.setZip(zip);
					contact.setCity(city);
					contact.setCountryId(userIdSrv.getCountryId(country, conn));
					
					// Insert the new shipping address but only if not already existing.
					if(null == contact.getId()) {

						// Insert the shipping address.
						contactSrv.insertContact(contact, conn);
						Logger.logVerbose("Inserted contact " + contact + " for SecSignID '" + secSignId + "'");
					} else {
						// Update the shipping address.
						contactSrv.updateContact(contact, conn);
						Logger.logVerbose("Updated contact " + contact + " for SecSignID '" + secSignId + "'");
					}
				}
			}
			
			// Store external ID if parameter extpersonid is set.
			String extPersonIdParameter = getParameter("extpersonid");
			SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
			// Each ext field is stored twice: once by user ID and once by name in the effective
			// org. A null parameter means absent, while an empty string is still stored.
			if(extPersonIdParameter != null) {
				storeExtField(userId.getUserIdId(), 14, new String[] {extPersonIdParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 14, new String[] {extPersonIdParameter}, conn);
			}

			// ExtPersonData Param extcustomerid.
			String extCustomerIdParameter = getParameter("extcustomerid");
			if(extCustomerIdParameter != null) {
				storeExtField(userId.getUserIdId(), 15, new String[] {extCustomerIdParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 15, new String[] {extCustomerIdParameter}, conn);
			}

			// ExtPersonData Param exteppnshibboleth.
			String exteppnshibbolethParameter = getParameter("exteppnshibboleth");
			if(exteppnshibbolethParameter != null) {
				storeExtField(userId.getUserIdId(), 16, new String[] {exteppnshibbolethParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 16, new String[] {exteppnshibbolethParameter}, conn);
			}

			// ExtPersonData Param extemployeeno.
			String exteppnemployeeNoParameter = getParameter("extemployeeno");
			if(exteppnemployeeNoParameter != null) {
				storeExtField(userId.getUserIdId(), 17, new String[] {exteppnemployeeNoParameter}, appContext, conn);
				secSignIdBL.updateExtPersonData(secSignId, getEffectiveOrgId(), 17, new String[] {exteppnemployeeNoParameter}, conn);
			}

			// Set the groups of the new user.
			if(this.hasParameter("groupsToAdd")) {
				List<String> groups = this.getStringList("groupsToAdd");
				
				if(!groups.isEmpty()) {
					SecPkiSessionRegistry.getInstance().getGroupService().addGroups(userId.getUserIdId(), groups, true, false, orgId, getAuthContext());
				}
			}

			// Support to set LoginMethod via rest API
			if(this.hasParameter("loginMethod")) {
				List<String> loginMethods = new LinkedList<>();
				List<Long> logins = this.getLongList("loginMethod");
				for(Long auth : logins) {
					// Groups for each login type are looked up in the session org, but they are
					// added in orgId.
					List<UserGroup> groups = UserGroupLookup.getUserGroupsForLoginType(getSessionOrgId(), conn, auth);
					
					for(UserGroup group : groups) {
						loginMethods.add(group.getName());
					}
				}
				if(!loginMethods.isEmpty()) {
					SecPkiSessionRegistry.getInstance().getGroupService().addGroups(userId.getUserIdId(), loginMethods, true, false, orgId, getAuthContext());
				}
			}
			
			// Set a new password.
			String newPwd = getParameter("newpwd");
			// A generated password is used only when generatepwd is true and newpwd is empty. A
			// given newpwd always wins.
			boolean forceReset = Boolean.parseBoolean(getParameter("generatepwd"));
			boolean generatedPwd = false;
			int loginType = 2;
			
			if(forceReset && StringUtils.isEmpty(newPwd)) {
				newPwd = getIdServerClient().generatePassword(secSignId, loginType, orgId, conn);
				generatedPwd = true;
			}
			
			// The policy is checked before anything is stored. A rejected password ends creation
			// with 400 after the ID already exists.
			if(StringUtils.isNotEmpty(newPwd)) {
				// Make sure that the password is allowed.
				boolean isPwdSecure = getIdServerClient().checkPasswordPolicy(newPwd, null, userId.getUserName(), userId.getUserIdId(), 2, orgId, conn);
			
				if(!isPwdSecure) {
					Logger.logVerbose("The password for the new user '" + userId.getUserName() + "' is not allowed according to password policy. Creation will be aborted!");
					throw new ErrorCodeException("The password of the new user is not allowed according to the current Password-Policy!", 400);
				}
				
				// Store a new password.
				storePassword(userId, newPwd, generatedPwd, loginType, appContext, conn);
				
				// Activate the password.
				try {
					// The login type is changed only when a password was stored.
					secSignIdBL.updateLoginType(userId, Integer.valueOf(2), conn);
				} catch(DatabaseException e) {
					throw createInternalError("Cannot update login type of SecSignID '" + secSignId + "'", e);
				}
			}
			
			// Only the first user with a password has its reset flag cleared. A failure is logged
			// and creation still succeeds.
			if(isFirstUser && StringUtils.isNotEmpty(newPwd)) {
				// Disable the password reset flag of the first user so that the given password can be used.
				SecSignID where = new SecSignID();
				where.setUserIdId(userId.getUserIdId());
				SecSignID set = new SecSignID();
				set.setResetPassword(Boolean.FALSE);
				
				try {
					secSignIdBL.updateObjectWhere(set, where, conn);
				} catch (Exception e) {
					Logger.logException(e, "Failed to disable the password reset flag for the freshly created super admin.");
				}
			}
			
			// Get the user config of the org.
			final UserConfig orgConf = loadUserConfig(orgId, appContext);
			
			// Decide whether a "created" email is sent.
			String restorecode = getParameter("restorecode");
			boolean sendCreatedMail;
			
			// The first user's mail depends only on the global setting. suppressmail is ignored
			// for the first user.
			if(isFirstUser) {
				sendCreatedMail = appContext.getMailSettings().isFirstUserMailEnabled();
			} else {
				// The mail will be sent if notifications are enabled for the org
				// or if a password but no restore code is given.
				sendCreatedMail = BooleanUtils.isExactlyTrue(orgConf.getSendCreatedMail())
						  	   || (StringUtils.isEmpty(restorecode) && !StringUtils.isEmpty(newPwd));
			}
			
			// Check if the user would not like to suppress the email.
			if(!isFirstUser && hasParameter("suppressmail") && Boolean.parseBoolean(getParameter("suppressmail"))) {
				sendCreatedMail = false;
			}
			
			// Activate the restoration if it is enabled by user config or if a restore code
			// or an email address is given.
			if(BooleanUtils.isExactlyTrue(orgConf.getActivateRestoratn()) 
			   || !StringUtils.isEmpty(restorecode) 
			   || !StringUtils.isEmpty(finalIdProfile.getEmailAddress())) {
				String reason = "";
				if(BooleanUtils.isExactlyTrue(orgConf.getActivateRestoratn())) {
					reason = " because automatically activation restoration is enabled by user config for org '" + orgConf.getOrgId() + "'.";
				} else if(finalIdProfile.getEmailAddress() != null) {
					reason = " because an email address (" + finalIdProfile.getEmailAddress() + ") is found in user profile.";
				}
				
				Logger.logInfo("Activating Restoration and Updating ID Profile for " + secSignId + reason);
				Map<String,Object> additions = setRestoration(userId, finalIdProfile.getEmailAddress(), restorecode, true, false, true, appContext, conn);
				createdUsers.putAll(additions);
			}
			
			// Send the "created" email.
			if(sendCreatedMail && StringUtils.isNotEmpty(finalIdProfile.getEmailAddress()) ) {
				String emailAddress = new SecSignIdBL(appContext, getAuthContext()).getEmailAddress2(userId, conn);

				final String token = new UserIdOtpDao(appContext, getAuthContext()).generateOtpForUserMail(
						userId.getUserIdId(), emailAddress, orgId, conn
				);

				final Map<String, String> tags = new HashMap<>();
				tags.put("SECSIGNID", secSignId);
				tags.put("USER_NAME", secSignId);
				// USER_PASSWORD is null when no password was given or generated.
				tags.put("USER_PASSWORD", newPwd);

				// set new provided server name
				tags.put("ID_SERVER_SERVICE_NAME", getServerName(orgId, conn));
				tags.put(
						"ID_SERVER_URL",
						UrlBuilder.forOrg(orgId).withBasePath(DashboardLoginRouter.loginPath()).withParam("otp", token).build()
				);

				try {
					EmailPatterns.createPattern(9, orgId)
					.addSecSignIdRecipient(userId)
					.withPlaceholders(tags)
					.send(conn);
				} catch(Exception e) {
					Logger.logException(e, "Cannot send email to SecSign ID '" + secSignId + "'");
					addMessage("Cannot send email to SecSign ID '" + secSignId + "'. " +
							"Wrong email address in users profile? " +
							"(Original error message: " + e.getMessage() + ").");
				}
			}
			
			Logger.logInfo("Successfully created the SecSign ID '" + secSignId + "' in org '" + appContext.orgNameOf(orgId, conn) + "'.");
			return createdUsers;
		} catch (JsonTypeException e) {
			throw new ErrorCodeException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400, e);
		} catch (Exception e) {
			Logger.logException(e);
			// DatabaseException maps to 400 and every other exception to 500. JsonTypeException is
			// caught above with 400.
			int code = e instanceof DatabaseException ? 400 : 500;
			throw new ErrorCodeException("SecSign ID cannot be created: " + e.getMessage(), code, e);
		}
	}
	
	/**
	 * Creates the first user in the effective org with a default profile and no secret. The
	 * statistics cache is cleared only when an ErrorCodeException is thrown.
	 */
	private final Map<String, Object> createFirstSecSignId(AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
		// Parameter secsignid.
		final String secSignId        = getParameter("secsignid");
		final String extPersonIdParam = getParameter("extguid");
		
		try {
			final Long orgId = getEffectiveOrgId();
			
			// Call internal creation for the first user.
			Map<String, Object> createdUsers = createSecSignIdWithProfile(
					secSignId, 
					orgId,
					null, 
					null, 
					extPersonIdParam, 
					new LoginMethodRef(LoginMethod2.OTHER, "First user in SecSign ID server"), 
					appContext, 
					conn);
			// The first user is the super administrator: an active member of the SysAdmin group of the org.
			final SecSignID superAdmin = getSecSignId(secSignId.toLowerCase(), orgId, true, appContext, conn);
			new UserRoleDao2(appContext, getAuthContext()).addUserToSysAdminGroup(superAdmin.getUserIdId(), conn);
			applyUserStatus(superAdmin.getUserIdId(), superAdmin, new UserStatusService(appContext, getAuthContext()).getLastUserStatus(conn,
					superAdmin.getUserIdId()), 1, "super administrator", null, null, false, appContext, conn);

			// If a login type is given as parameter from frontend, update it
			if(hasParameter("logintype")) {
				// Only "logintype" triggers the update here. The admin path also accepts
				// "userlogintype".
				updateLoginTypeById(secSignId, orgId, appContext, conn);
			}
			
			return createdUsers;
		} catch(ErrorCodeException e) {
			// Clear the user statistics cache.
			SecSignIdWebServer.clearStatisticsCache();
			throw e;
		}
	}

    /**
     * Replaces the ext person data of the type of a user by the given values, after checking them
     * against the person data type.
     */
    protected final void storeExtField(Long userIdId, int type, String[] values, AppContext serviceContext, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        validatePersonData(userIdId, type, values, serviceContext, con);
        try {
            new ExtPersonDataDao(serviceContext, getAuthContext()).setExtPersonData(userIdId, Long.valueOf(type), values, con);
        } catch (DatabaseException2 e) {
            throw createInternalError("Cannot store the ext person data of type " + type + " of user " + userIdId, e);
        }
    }

    /**
     * Stores the password of a new SecSign ID; a generated password has to be changed at the first
     * login.
     */
    private final void storePassword(SecSignID secSignId, String password, boolean generated, int loginType,
            AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        Logger.logVerbose("Store the " + (generated ? "generated " : "") + "password of SecSign ID '" + secSignId.getUserName()
                + "' for login type " + loginType + ".");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        try {
            if (generated) {
                bl.setInitialPassword(secSignId, password, con);
            } else {
                bl.updatePassword(secSignId, password, false, con);
            }
        } catch (DatabaseException e) {
            throw createInternalError("Cannot store the password of SecSignID '" + secSignId.getUserName() + "'", e);
        }
    }
}
