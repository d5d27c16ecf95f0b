/*
 * Serves REST requests for managing an account's FIDO credentials. GET lists an account's
 * credentials, returns one credential's details, or reports whether credentials exist for a
 * relying-party id. PUT deletes a comma-separated list of credential ids. POST runs the two-step
 * Register and Authenticate flows (Start, then Finish) by delegating to FidoManager. Each execute
 * method first checks the licence flag, reads path parameters through getParam and request
 * parameters through getParameter, and writes its answer into the inherited resultMap, which
 * getTemplateBuilder renders as HTML for the GET forms. Authentication steps are recorded through
 * logFidoUse, and a successful Finish authentication may open a new login session when the
 * credential's rpId matches the organisation's base URL host.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * Handler for the FIDO REST path. The execute and rendering methods share the inherited resultMap
 * and serverSession, and access refusals are raised as ErrorCodeException with status 403.
 */
public class FidoRestResource extends RestRequestHandler {
    
    @Override
    protected Set<Integer> getAllowedMethods() {
        // Returns the allowedMethods set as it is, with no per-request filtering.
        return allowedMethods;
    }
    
    @Override
    protected void executeGet(AppContext context, Connection con) throws ErrorCodeException {
        // Licence gate: without the FIDO feature, no parameter is read and the caller gets status
        // 503, which differs from the 403 used for access refusals below.
        if (!context.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new ErrorCodeException("FIDO not enabled on the server.", 503);
        }
        // Set only in the two-parameter form; a non-null value selects the details branch further
        // down.
        Long fidoCredentialId = null;
        // Set only by the three-parameter 'exists' form. It is tested before fidoCredentialId, so
        // it decides the existence branch.
        String rpId = null;
        // if redirection is disabled, there are no parameters that can be used for executing a GET
        if (isRedirectEnabled()) {
            // first check if the logged in user is allowed to view this credential
            boolean grantAdminRight = 
                            serverSession.hasRight("welroren.secsignid.rest.v1.SecSignId.getUserDetails", context, con) ||
                            getParam(0).equalsIgnoreCase(serverSession.getLoggedInSecSignId());
            // The first check grants access through the getUserDetails right, or when the first
            // path parameter names the logged-in account (case-insensitive). Only if both fail is
            // the getUserDetailsFidoDevices right tried, so any one of the three is enough.
            if (!grantAdminRight) {
                grantAdminRight = 
                                serverSession.hasRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", context, con);
            }
            if (!grantAdminRight) {
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403);
            }
            //required: secsignid
            //optional: FIDO credentialId, or rpId + 'exists'
            //secsignid: returns all FIDO credentials of the given SecSignID
            //secsignid + FIDO credentialId: returns details of the given FIDO credential
            //secsignid + rpId + 'exists': returns whether the given SecSignID has at least one FIDO credential registered for the given rpId, and their ids
            if (getParamCount() > 3) {
                throw wrongParameterCountError();                
            }
            String querySecSignId;
            // The third parameter must be the literal 'exists' in any case. For example, [u1,
            // rp.example, exists] sets querySecSignId to u1 and rpId to rp.example; any other
            // third word is rejected.
            if (getParamCount() == 3) { // three parameters => if true, return the credentialId(s)
                if ("exists".equalsIgnoreCase(getParam(2))) {
                    querySecSignId = getParam(0);
                    rpId = getParam(1);
                } else {
                    throw unknownParameterError();
                }
            } else if (getParamCount() == 2) { // two parameters => query the fido credential
                querySecSignId = getParam(0);
                // The second parameter is the numeric entity id of a credential. This is the same
                // Long id that the 'exists' form returns in fidoCredentialIds.
                fidoCredentialId = Long.parseLong(getParam(1));                
            } else { // one parameter => query the secSignId
                querySecSignId = getParam(0);
            }

            if (querySecSignId == null) {
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403);                
            }
            // The account name is lower-cased before lookup, so the path parameter matches
            // regardless of case. A null result leads to the final 403 branch.
            SecSignID querySecSignIdBo = loadSecSignId(querySecSignId.toLowerCase(), context, con);
            // Branch order matters: the exists query wins when rpId is set, then the details
            // query, then the plain list. Each of them requires that the account was found.
            if (querySecSignIdBo != null && rpId != null) {                
                FidoCredentialDao credentialDao = new FidoCredentialDao(context, this.getAuthContext());
                try {
                    // Queries by the account's id and the rpId. Any DAO failure here, as in the
                    // other branches, is reported as 403 with the cause attached.
                    List<FidoCredential> credentials = credentialDao.findByOrgAndRpId(querySecSignIdBo.getId(), rpId, con);
                    // An empty match still returns an empty id list, so the response always
                    // carries both keys. For example, credentials with ids 7 and 9 yield
                    // exists=true and fidoCredentialIds=[7, 9].
                    if (credentials.isEmpty()) {
                        resultMap.put("exists", false);
                        resultMap.put("fidoCredentialIds", new LinkedList<Long>());
                    } else {
                        resultMap.put("exists", true);
                        List<Long> credentialIds = credentials.stream().map(Entity::getId).collect(Collectors.toCollection(LinkedList::new));
                        resultMap.put("fidoCredentialIds", credentialIds);
                    }
                } catch (Exception e) {
                    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403, e);
                }
            } else if (querySecSignIdBo != null && fidoCredentialId != null) {
                FidoCredentialDao credentialDao = new FidoCredentialDao(context, this.getAuthContext());
                try {
                    // resultMap is replaced by the map getDetails builds. The account name is
                    // added under 'secsignid' for the details template.
                    resultMap = credentialDao.getDetails(fidoCredentialId, con);
                    resultMap.put("secsignid", querySecSignIdBo.getUserName());
                    // Ownership check: the credential must belong to the account named in the
                    // path, otherwise the self-access rule above would extend to other accounts'
                    // credentials. The 403 thrown here is caught below and rethrown as another 403
                    // with it as the cause.
                    if (!resultMap.get("secSignIdId").equals(querySecSignIdBo.getId())) {
                        Logger.logError("FidoCredential doesn't belong to SecSign ID " + querySecSignIdBo.getUserName() + " but to SecSignIdId " + resultMap.get("secSignIdId"));
                        throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403);  
                    }
                } catch (Exception e) {
                    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403, e);  
                }
            } else if (querySecSignIdBo != null) {
                FidoCredentialDao credentialDao = new FidoCredentialDao(context, this.getAuthContext());
                try {
                    // The map from listBySecSignId becomes the whole response. getTemplateBuilder
                    // later renders it as 'fidodevice' entries.
                    resultMap = credentialDao.listBySecSignId(querySecSignIdBo, con);
                } catch (Exception e) {
                    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403, e);  
                }                
            } else {
                // An unknown account gets the same 403 message as a missing right.
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403);                                
            }
        } else {
            Logger.logWarning("Called /rest/v2/FIDO without parameters");
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to get FIDO credentials.", 403);            
        }
    }

    /**
     * Returns the redirect URL for the requested SecSign ID.
     */
    @Override
    public String getRedirectUrl(AppContext context, Connection con) {
        // With path parameters present, the redirect points at the account's own resource. For
        // example, first parameter u1 gives SecSignIdRestResource.restPath + "/u1"; the name is
        // appended as given, without lower-casing.
        if (isRedirectEnabled()) {
            String secSignIdName = getParam(0);
            return SecSignIdRestResource.restPath + '/' + secSignIdName;
        } else {
            return super.getRedirectUrl(context, con);
        }
    }
    
    /**
     * Provides a template builder for accessing credentials.
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        // Chooses the HTML by parameter count, mirroring executeGet: two parameters render the
        // details pattern, three (the exists query) have no template, and one renders resultMap as
        // a list. It holds no data of its own and works only on what an execute method left in
        // resultMap.
        if (isRedirectEnabled()) {
            if (getParamCount() == 2) {  // device details
                return buildDeviceDetails();
            } else if (getParamCount() == 3) { // exist
                return null;
            } else { // list devices                
                return renderMap(resultMap, "fidodevice", true);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Loads the details pattern and replaces its placeholders with resultMap values converted by
     * toStringMap, including the 'secsignid' entry that executeGet adds.
     */
    private final StringBuilder buildDeviceDetails() {
        StringBuilder builder = getPatternText("pattern/pattern_fidodevice_details.html");
        StringUtils.replacePlaceholders(builder, toStringMap(resultMap));
        return builder;
    }

    /**
     * Deletes the given FIDO credentials of a SecSign ID.
     */
    @Override
    protected void executePut(AppContext context, Connection con) throws ErrorCodeException {
        // Same licence gate as for GET: status 503 before any parameter or right is checked.
        if (!context.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new ErrorCodeException("FIDO not enabled on the server.", 503);
        }
        if (isRedirectEnabled()) {
            // Both delete rights are read up front. Either one, or naming one's own account in the
            // first parameter (case-insensitive), is enough to proceed.
            boolean mayDeleteSecSignId = serverSession.hasRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", context, con);
            boolean mayDeleteFidoDevice = serverSession.hasRight("welroren.secsignid.rest.v2.FIDOSettings.deleteFidoDevice", context, con);
            boolean grantAdminRight = 
                            mayDeleteSecSignId ||
                            mayDeleteFidoDevice ||
                            getParam(0).equalsIgnoreCase(serverSession.getLoggedInSecSignId());
            if (!grantAdminRight ) {
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete FIDO credentials.", 403);                                
            }

            //          secsignid + comma delimited list of credentialIds
            if (getParamCount() > 2) {
                throw wrongParameterCountError();                
            }
            // Only the form "account plus id list" deletes anything. A lone account name falls
            // through to the 403 below, so this method never removes all of an account's
            // credentials at once.
            if (getParamCount() == 2) { 
                String secSignIdName = getParam(0);
                // Ids are split on commas without trimming, so "7,9" gives ["7", "9"]. An empty or
                // space-padded entry fails Long.parseLong inside the try and becomes a 403.
                String[] fidoCredentialIds = getParam(1).split(",");
                // The account is loaded in lower case. If null comes back, the getId call in the
                // loop fails inside the try and the request ends in 403.
                SecSignID secSignIdBo = loadSecSignId(secSignIdName.toLowerCase(), context, con);
                FidoCredentialDao credentialDao = new FidoCredentialDao(context, this.getAuthContext());
                try {
                    // Ids are handled in list order, each checked for ownership directly before
                    // its own deletion.
                    for (String fidoCredentialId: fidoCredentialIds) {
                        Logger.logVerbose("Deleting FIDO device " + fidoCredentialId + " for SecSign ID " + secSignIdName);
                        // findById takes the numeric entity id. A null result fails on the
                        // following line inside the try and is reported as 403.
                        FidoCredential credential = credentialDao.findById(Long.parseLong(fidoCredentialId), con);
                        // The 403 thrown on an owner mismatch is itself caught by the catch below
                        // and wrapped in another 403.
                        if (!credential.getSecSignIdId().equals(secSignIdBo.getId())) {
                            Logger.logError("FidoCredential doesn't belong to SecSign ID " + secSignIdBo.getUserName() + " but to SecSignIdId " + credential.getSecSignIdId());
                            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete FIDO credentials.", 403);  
                        } else {
                            // deleteBo receives a fresh object carrying only the id, so none of
                            // the loaded credential's other fields reach the DAO.
                            FidoCredential emptyCredential = new FidoCredential();
                            emptyCredential.setId(credential.getId());
                            credentialDao.deleteBo(emptyCredential, con);
                        }
                    }
                } catch (Exception e) {
                    throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete FIDO credentials.", 403, e);
                }
            } else { 
                throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete FIDO credentials.", 403);                
            }
        } else {
            Logger.logWarning("Called DELETE /rest/v2/FIDO without parameters");
            throw new ErrorCodeException("User '" + serverSession.getUserName() + "' is not allowed to delete FIDO credentials.", 403);                        
        }
    }
    
    @Override
    protected void executePost(AppContext context, Connection con) throws ErrorCodeException {
        // Same licence gate as the other methods, answered with 503.
        if (!context.getLicence().isFidoEnabled()) {
            Logger.logError("FIDO is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
            throw new ErrorCodeException("FIDO not enabled on the server.", 503);
        }
        // Every POST form needs at least two path parameters, the flow (Register or Authenticate)
        // and the phase (Start or Finish). Further parameters are never read.
        if (isRedirectEnabled() && getParamCount() >= 2) {
            // Registration requires an existing server session. The target account comes from the
            // userName request parameter, not from the path.
            if ("Register".equalsIgnoreCase(getParam(0))) {
                // only authenticated users may register
                if (serverSession == null) {
                    Logger.logWarning("FIDO REST request failed because registration is only allowed for authenticated users.");
                    throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                }
                // userName names the account that receives the new credential and is required in
                // both phases.
                String userName = getParameter("userName");
                
                if (userName == null) {
                    Logger.logWarning("FIDO REST request failed because the userName is null");
                    throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                }
                // Default name written to the use log; for pin sessions it is replaced by the
                // plugin name when that lookup succeeds.
                String loggedInUserName = "Dashboard";
                // A session counts as a dashboard login when it has a logged-in account and is not
                // a pin session. Every other session, including one without a logged-in account,
                // takes the plugin branch and needs the register right and an access token.
                boolean loggedInDashboard = serverSession.getLoggedInSecSignId() != null && !serverSession.isPinSession();

                // Loaded before the branch-specific checks because the plugin branch binds its
                // access-token check to this account.
                SecSignID secSignId = loadSecSignId(userName.toLowerCase(), context, con);

                String browserUserAgent = null;
                if (loggedInDashboard) {
                    // logged in to dashboard, so fetch the 'user agent'
                    if (!userName.equalsIgnoreCase(serverSession.getLoggedInSecSignId())) {
                        // A dashboard user may register only for their own account
                        // (case-insensitive) unless they are in the sys-admin group; in that case
                        // the mismatch is only logged.
                        if (!serverSession.isSysAdmin(context, con)) {
                            Logger.logWarning("FIDO REST request failed because the username does not equal the logged in secsign id: userName=" + userName + " loggedInSecSignId=" + serverSession.getLoggedInSecSignId() + " and the logged in user is also not in the SysAdmin group.");
                            throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                        } else {
                            Logger.logVerbose("The username does not equal the logged in secsign id: userName=" + userName + " loggedInSecSignId=" + serverSession.getLoggedInSecSignId() + " but the user is in the SysAdmin group so we allow the adding of a FIDO device.");                            
                        }
                    }
                    // Here the user agent comes from this request's header, whereas the plugin
                    // branch takes it from the clientBrowserUserAgent parameter.
                    browserUserAgent = getRequest().getUserAgent();
                } else {
                    // logged in as plugin session (pin session), verify if the plugin is allowed to register a FIDO credential
                    if (!serverSession.hasRight("welroren.secsignid.rest.v2.FIDO.register", context, con)) {
                        Logger.logWarning("FIDO REST request failed because the user " + serverSession.getUserName() + " is missing the correct data process right to register a FIDO device on the id server (welroren.secsignid.rest.v2.FIDO.register)");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    // verify access token 
                    String accessToken = getParameter("accesstoken");
                    
                    // The access token is checked against this account with the value
                    // "FIDODevice". This call is outside any try, so whatever checkAccessToken
                    // throws leaves the method directly.
                    AccessTokenResource.checkAccessToken(secSignId, "FIDODevice", accessToken, serverSession, con);
                    
                    // get the plugin name for logging
                    try {
                        // The plugin-name lookup only affects logging: failures are logged and the
                        // default name is kept.
                        if (serverSession.getUserIdObject().getPin() != null) {
                            loggedInUserName = new PluginRegBl(AppContext.getCurrent(), null).getPluginName(serverSession.getUserIdObject().getPin(), con);                            
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    // In this branch the user agent passed on to FidoManager is a request
                    // parameter, not the header of the current request.
                    browserUserAgent = getParameter("clientBrowserUserAgent");
                }
       
                // The second path parameter selects the phase: Start produces credential creation
                // options, and Finish verifies the authenticator's attestation response.
                if ("Register".equalsIgnoreCase(getParam(0)) && "Start".equalsIgnoreCase(getParam(1))) {
                    // Perform Start Registration
                    String rpId = getParameter("rpId");
                    String rpName = getParameter("rpName");
                    
                    String userDisplayName = getParameter("userDisplayName");
                    String credentialNickname = getParameter("credentialNickname");
                    String hardwareTokenOrPlatformAuthenticator = getParameter("hardwareTokenOrPlatformAuthenticator");
                    
                    // rpId and rpName are required. Nickname and display name fall back to "FIDO
                    // Authenticator" and to userName.
                    if (rpId == null) {
                        Logger.logWarning("FIDO REST request failed because the rpId is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (rpName == null) {
                        Logger.logWarning("FIDO REST request failed because the rpName is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (credentialNickname == null) {
                        Logger.logVerbose("Credential Nickname for FIDO device not specified. Using default one.");
                        credentialNickname = "FIDO Authenticator";
                    }
                    if (userDisplayName == null) {
                        userDisplayName = userName;
                    }
                    // The authenticator restriction is optional. When present, only HardwareToken
                    // or PlatformAuthenticator (any case) is accepted and the string is passed on
                    // unchanged; any other value is a 403.
                    if (hardwareTokenOrPlatformAuthenticator != null) {
                        if ("HardwareToken".equalsIgnoreCase(hardwareTokenOrPlatformAuthenticator)) {
                            Logger.logVerbose("Requested Registration for FIDO Hardware Token only.");                            
                        } else if ("PlatformAuthenticator".equalsIgnoreCase(hardwareTokenOrPlatformAuthenticator)) {
                            Logger.logVerbose("Requested Registration for FIDO Platform Authenticator only.");                                                        
                        } else {
                            Logger.logWarning("FIDO REST request failed because the hardwareTokenOrPlatformAuthenticator has unknown value '" + hardwareTokenOrPlatformAuthenticator + "'.");
                            throw new ErrorCodeException("FIDO REST Request Failed because hardwareTokenOrPlatformAuthenticator has unknown value.", 403);
                        }
                    }
                    
                    try {                        
                        // Any failure here, including a null account failing on getUserName inside
                        // startRegistration, ends as 403 with the cause attached.
                        Map<String, Object> startRegistrationJson = startRegistration(rpId, rpName, secSignId, userName, userDisplayName, credentialNickname, hardwareTokenOrPlatformAuthenticator, browserUserAgent, context, con);
                        // The options are nested under 'creationOptions' in a fresh resultMap,
                        // replacing anything set earlier.
                        resultMap = new HashMap<String, Object>();
                        resultMap.put("creationOptions", startRegistrationJson);
                        // Use type 45 is logged with the rpId only after the options were
                        // produced, so a failed start leaves no use entry.
                        logFidoUse(45, new Date(), rpId, loggedInUserName, secSignId.getId(), con);
                    } catch (Exception e) {
                        Logger.logError("FIDO Register Start REST request failed");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403, e);
                    }
                } else if ("Register".equalsIgnoreCase(getParam(0)) && "Finish".equalsIgnoreCase(getParam(1))) {
                    // Finish Registration
                    String credentialId = getParameter("credentialId");
                    String clientDataJson = getParameter("clientDataJSON");
                    String attestationObject = getParameter("attestationObject");

                    // All three values from the authenticator response are required. No further
                    // format check happens before FidoManager.
                    if (credentialId == null) {
                        Logger.logWarning("FIDO REST request failed because the credentialId is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (clientDataJson == null) {
                        Logger.logWarning("FIDO REST request failed because clientDataJSON is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (attestationObject == null) {
                        Logger.logWarning("FIDO REST request failed because the attestationObject is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }

                    try {                    
                        // The response is just success=true; failures in FidoManager surface as
                        // exceptions and reach the catch below.
                        Map<String, Object> finishRegistrationJson = finishRegistration(secSignId, credentialId, clientDataJson, attestationObject, context, con);
                        resultMap = finishRegistrationJson;
                        // Use type 49 is logged without an rpId, because this phase reads none.
                        logFidoUse(49, new Date(), null, loggedInUserName, secSignId.getId(), con);
                        Logger.logInfo("FIDO Registration for SecSign ID '" + secSignId.getUserName() + "' was successful.");
                    } catch (Exception e) {
                        Logger.logError("FIDO Register Finish REST request failed");
                        // On failure, the submitted values and the user name are written to the
                        // warning log.
                        Logger.logWarning("FIDO Register Finish Failed with Parameters: username=" + userName + " credentialId=" + credentialId + " clientDataJSON=" + clientDataJson + " attestationObject=" + attestationObject);
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403, e);
                    }                
                }  else {
                    Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getParam(0) + " urlParameter[1]=" + getParam(1));
                    throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                }
            } else if ("Authenticate".equalsIgnoreCase(getParam(0))) {
                // authenticate

                String loggedInUserName = "Dashboard";
                // Authentication can run without any session, as a fresh login; both flags are
                // then false. Only a pin session must hold the authenticate right.
                boolean isPinSession = serverSession != null && serverSession.isPinSession(); 
                // An already signed-in session suppresses opening a new login session after
                // Finish.
                boolean isAlreadySignedIn = serverSession != null && serverSession.getSignedInSession() != null;
                
                if (isPinSession) {
                    assert serverSession != null;
                    // check right
                    if (!serverSession.hasRight("welroren.secsignid.rest.v2.FIDO.authenticate", context, con)) {
                        Logger.logWarning("FIDO REST request failed because the user " + serverSession.getUserName() + " is missing the correct data process right to authenticate a FIDO device on the id server (welroren.secsignid.rest.v2.FIDO.authenticate)");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    
                    // Get the logged in user name for logging
                    try {
                        if (serverSession.getUserIdObject().getPin() != null) {
                            loggedInUserName = new PluginRegBl(AppContext.getCurrent(), null).getPluginName(serverSession.getUserIdObject().getPin(), con);                            
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
                // Start returns request options for the account; Finish verifies the assertion and
                // may open a login session.
                if ("Authenticate".equalsIgnoreCase(getParam(0)) && "Start".equalsIgnoreCase(getParam(1))) {
                    // Authenticate Start
                    String rpId = getParameter("rpId");
                    String userName = getParameter("userName");
                    String hardwareTokenOrPlatformAuthenticator = getParameter("hardwareTokenOrPlatformAuthenticator");

                    // rpId and userName are required. The authenticator restriction follows the
                    // same rules as for registration.
                    if (rpId == null) {
                        Logger.logWarning("FIDO REST request failed because the rpId is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (userName == null) {
                        Logger.logWarning("FIDO REST request failed because the userName is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (hardwareTokenOrPlatformAuthenticator != null) {
                        if ("HardwareToken".equalsIgnoreCase(hardwareTokenOrPlatformAuthenticator)) {
                            Logger.logVerbose("Requested Authentication for FIDO Hardware Token only.");                            
                        } else if ("PlatformAuthenticator".equalsIgnoreCase(hardwareTokenOrPlatformAuthenticator)) {
                            Logger.logVerbose("Requested Authentication for FIDO Platform Authenticator only.");                                                        
                        } else {
                            Logger.logWarning("FIDO REST request failed because the hardwareTokenOrPlatformAuthenticator has unknown value '" + hardwareTokenOrPlatformAuthenticator + "'.");
                            throw new ErrorCodeException("FIDO REST Request Failed because hardwareTokenOrPlatformAuthenticator has unknown value.", 403);
                        }
                    }
                    SecSignID secSignId = loadSecSignId(userName.toLowerCase(), context, con);
                    try {
                        // The options are nested under 'requestOptions', and use type 48 is logged
                        // only after they were produced.
                        Map<String, Object> startAuthenticationJson = startAuthentication(rpId, secSignId, hardwareTokenOrPlatformAuthenticator, context, con);
                        resultMap = new HashMap<String, Object>();
                        resultMap.put("requestOptions", startAuthenticationJson);
                        logFidoUse(48, new Date(), rpId, loggedInUserName, secSignId.getId(), con);
                    } catch (Exception e) {
                        Logger.logError("FIDO Authentication Start REST request failed");                        
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403, e);
                    }                
                } else if ("Authenticate".equalsIgnoreCase(getParam(0)) && "Finish".equalsIgnoreCase(getParam(1))) {
                    // Authenticate Finish
                    String userName = getParameter("userName");
                    String credentialId = getParameter("credentialId");
                    String clientDataJson = getParameter("clientDataJSON");
                    String authenticatorData = getParameter("authenticatorData");
                    String signature = getParameter("signature");
                    String userHandle = getParameter("userHandle");

                    // The account is loaded before the remaining required fields are checked.
                    // userHandle is the only value allowed to be null.
                    if (userName == null) {
                        Logger.logWarning("FIDO REST request failed because the userName is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    SecSignID secSignId = loadSecSignId(userName.toLowerCase(), context, con);

                    if (credentialId == null) {
                        Logger.logWarning("FIDO REST request failed because the credentialId is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (clientDataJson == null) {
                        Logger.logWarning("FIDO REST request failed because clientDataJSON is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (authenticatorData == null) {
                        Logger.logWarning("FIDO REST request failed because the authenticatorData is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    if (signature == null) {
                        Logger.logWarning("FIDO REST request failed because the signature is null");
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                    }
                    // user handle is optional
        
                    // read the rpId from the stored credential for logging the FIDO use
                    String rpId = null;
                    try {
                        // Normalises the client credential id by decoding it, re-encoding it in
                        // Base64 and converting that to the URL-safe form used for the
                        // findByCredentialId query. The lookup feeds only the use log and the
                        // session decision; if it fails, rpId stays null.
                        String credentialIdByte64Std = Base64Codec.encodeUrlSafe(Base64Codec.encode(Base64Codec.decode(credentialId)));
                        FidoCredential fidoCredential = new FidoCredentialDao(AppContext.getCurrent(), null).findByCredentialId(credentialIdByte64Std, con);
                        if (fidoCredential != null) {
                            rpId = fidoCredential.getRpId();
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                        Logger.logWarning("Can't get rpId for logging purposes");
                    }
                    // finishAuthentication returns success=true plus lastauthdate. Any exception
                    // in this block, including one from session creation after a verified
                    // assertion, reaches the catch and is logged as use type 47.
                    try {                    
                        // AUTHENTICATE
                        Map<String, Object> finishAuthenticationJson = finishAuthentication(secSignId, credentialId, clientDataJson, 
                                        authenticatorData, signature, userHandle, context, con);
                        resultMap = finishAuthenticationJson;

                        // update last authdate
                        {
                            // lastauthdate is removed so it is not part of the response. The same
                            // date is stored as the user's last authentication and used as the
                            // time of the logged use type 46.
                            Date authDate = (Date) resultMap.remove("lastauthdate");
                            getIdServerClient().updateLastAuthDate(secSignId.getUserIdId(), authDate, con);
                            logFidoUse(46, authDate, rpId, loggedInUserName, secSignId.getId(), con);
                        }
                        // if it is a pin plugin account, don't create a session.
                        // if it is logged in dashboard, don't create another session
                        if (isPinSession || isAlreadySignedIn) {
                            // Pin sessions and already signed-in sessions only get the
                            // verification result; no new session is opened for them.
                            Logger.logInfo("FIDO Authentication for SecSign ID '" + secSignId.getUserName() + "' was successful. Won't create a login session for dashboard because isPinAccount:" + isPinSession + " isAlreadySignedInSecSignId:" + isAlreadySignedIn);
                            // if we are allowed to create a session for this FIDO Device, we have to verify the rpid as well.
                        } else if (rpId == null) {
                            // Without an rpId from the stored credential, the host check cannot
                            // run, so no session is opened.
                            Logger.logWarning("FIDO Authentication for SecSign ID '" + secSignId.getUserName() + "' was successful. Won't create a login session for dashboard because the rpId is null");
                        } else if (!isRpIdMatchingBaseUrl(rpId, secSignId.getOrgId())) {
                            // A session is opened only when the credential's rpId equals the host
                            // of the organisation's base URL or one of its top domains.
                            Logger.logWarning("FIDO Authentication for SecSign ID '" + secSignId.getUserName() + "' was successful. Won't create a login session for dashboard because the rpId (" + rpId + ") is not the base URL.");                                            
                        } else {
                            Logger.logInfo("FIDO Authentication for SecSign ID '" + secSignId.getUserName() + "' was successful. Starting a login session for the user and sending redirect URL.");
                            
                            // create a server session for the user for future logins
                            serverSession = openSession(serverSession, secSignId.getUserName(), 1, true);

                            // Create the redirect URL
                            boolean saveLogin = true;
                            // serverSession has already been replaced by the new session before
                            // the redirect URL and session result are built. saveLogin=true is
                            // passed to buildRedirectUrl, and the session entries are merged into
                            // the success map.
                            String redirectUrl = buildRedirectUrl(secSignId, saveLogin, context, con);
                            Map<String, Object> sessionMap = buildSessionResult(context, redirectUrl, con);
                            resultMap.putAll(sessionMap);
                        }
                    } catch (Exception e) {
                        // secSignId is null when no account was found, hence the guard. The failed
                        // use is logged with the current time.
                        logFidoUse(47, new Date(), rpId, loggedInUserName, secSignId != null ? secSignId.getId() : null, con);                        
                        Logger.logError("FIDO Authentication Finish REST request failed");
                        Logger.logVerbose("FIDO Finish Auth Failed with Parameters username=" + userName + " credId=" + credentialId + " clientData=" + clientDataJson + " authData=" + authenticatorData + " sig=" + signature + " userHandle=" + userHandle);
                        throw new ErrorCodeException("FIDO REST Request Failed.", 403, e);
                    }                                    
                } else {
                    Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getParam(0) + " urlParameter[1]=" + getParam(1));
                    throw new ErrorCodeException("FIDO REST Request Failed.", 403);
                }
            } else {
                Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter[0]=" + getParam(0) + " urlParameter[1]=" + getParam(1));
                throw new ErrorCodeException("FIDO REST Request Failed.", 403);
            }
        } else {
            Logger.logWarning("FIDO REST request failed because it is malformed: urlParameter=Length is " + getParamCount());
            throw new ErrorCodeException("FIDO REST Request Failed.", 403);
        }
    }
    
    /**
     * Decides whether a verified credential may open a dashboard session. The rpId must equal,
     * ignoring case, the host of the organisation's base URL or one of the values
     * AccessTokenResource.getTopDomains returns for that host.
     */
    private static boolean isRpIdMatchingBaseUrl(String rpId, Long orgId) {
        String baseUrlStr = OrgConfigDao.getBaseUrl(orgId);
        try {
            // A MalformedURLException from parsing the base URL is the only failure handled here,
            // and it yields false, so no session is opened.
            String host = CrlUrl.getHost(baseUrlStr);
            if (host.equalsIgnoreCase(rpId)) {
                Logger.logInfo("The base URL Host (" + host + ") matches the rpId (" + rpId + ")");                                                            
                return true;                
            } else {
                // check if top domain matches the top domain of the base url

                for (String baseHostTopDomain: AccessTokenResource.getTopDomains(host)) {
                    // Candidates are compared in the order getTopDomains returns them; the first
                    // equal one ends the search with true.
                    if (baseHostTopDomain.equalsIgnoreCase(rpId)) {
                        Logger.logInfo("The base URL top domain (" + baseHostTopDomain + ") matches the rpId (" + rpId + ")");                                                            
                        return true;
                                
                    }
                }
                Logger.logWarning("The base URL Host (" + host + ") doesn't match the rpId (" + rpId + ")");
                return false;
            }
        } catch (MalformedURLException e1) {
            Logger.logException(e1);
            Logger.logWarning("The base URL (" + baseUrlStr + ")is malformed so we can't check if the rpID matches.");
            return false;
        }
    }
    
    /**
     * Logs all inputs and delegates to FidoManager with a DAO built from the request context and
     * this handler's auth context. The returned options object is converted to a map for the
     * response.
     */
    private final Map<String, Object> startRegistration(String rpId, String rpName, SecSignID user, String userName, String userDisplayName, String credentialNickname, String hardwareTokenOrPlatformAuthenticator, String browserUserAgent, AppContext context, Connection con) throws StatusException, SQLException, CodedAuthException, BoException, LookupException {
        Logger.logVerbose("Start Register FIDO: rpId=" + rpId + " rpName=" + rpName + " SecSignId.userName=" + user.getUserName() + " userName=" + userName + " userDisplayName=" + userDisplayName + " credentialNickName=" + credentialNickname + " HardwareTokenOrPlatformAuthenticator=" + hardwareTokenOrPlatformAuthenticator + " browserUserAgent=" + browserUserAgent);
        return FidoManager.startRegistration(rpId, rpName, user, userName, userDisplayName, credentialNickname, hardwareTokenOrPlatformAuthenticator, browserUserAgent, new FidoCredentialDao(context, this.getAuthContext()), con).toMap();        
    }

    private final Map<String, Object> finishRegistration(SecSignID user, String credentialId, String clientDataJSON, String attestationObject, AppContext context, Connection con) throws URISyntaxException, SQLException, StatusException, LookupException, AuthException2, ParseException, IOException, CertException {
        Logger.logVerbose("Finish Register FIDO for username=" + user.getUserName());
        // The result map is built only after FidoManager.finishRegistration returns normally, so
        // this method either returns success=true or throws.
        FidoManager.finishRegistration(user, credentialId, clientDataJSON, attestationObject, new FidoCredentialDao(context, this.getAuthContext()), con);
        
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);
        return result;
    }

    private final Map<String, Object> startAuthentication(String rpId, SecSignID user, String hardwareTokenOrPlatformAuthenticator, AppContext context, Connection con) throws StatusException, SQLException, CodedAuthException, LookupException {
        Logger.logVerbose("Start Authenticate FIDO: rpId=" + rpId + " userName=" + user.getUserName());
        // Delegates to FidoManager with a fresh DAO, as in startRegistration, and converts the
        // returned options object to a map.
        return FidoManager.startAuthentication(rpId, user, hardwareTokenOrPlatformAuthenticator, new FidoCredentialDao(context, this.getAuthContext()), con).toMap();
    }

    private final Map<String, Object> finishAuthentication(SecSignID user, String credentialId, String clientDataJSON, String authenticatorData, String signature, String userHandle, AppContext context, Connection con) throws IOException, CodedAuthException, StatusException, SQLException, LookupException, URISyntaxException, AuthException2, ParseException {
        Logger.logVerbose("Finish Authenticate FIDO for username=" + user.getUserName());
        // The Date returned by FidoManager is handed back under 'lastauthdate', which the caller
        // removes before responding.
        final Date lastAuthDate = FidoManager.finishAuthentication(user, credentialId, clientDataJSON, authenticatorData, signature, userHandle, new FidoCredentialDao(context, this.getAuthContext()), con);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);
        result.put("lastauthdate", lastAuthDate);      
        return result;        
    }
    
    /**
     * Writes one SecSignIDUse row per event. The type number is stored as a Long use type, the
     * rpId as the service stated address, and the client IP both as the address and as the client
     * info.
     */
    private final void logFidoUse(int fidousetype, Date date, String rpId, String loggedInUserName, Long secsignid, Connection con) {
        // find ip / device info and log in database
        InetAddress address = getClientAddress();
        // The IP stays null when the client address is unknown.
        String ip = address != null  ? address.getHostAddress() : null;
        // Always taken from the current request's header, even in the plugin registration branch,
        // where FidoManager got the clientBrowserUserAgent parameter instead.
        String userAgent = getRequest().getUserAgent();
        SecSignIdUseBl fidoUseDao = new SecSignIdUseBl(AppContext.getCurrent(), null);
        SecSignIDUse setup = new SecSignIDUse();
        setup.setSecSignIdId(secsignid);
        setup.setUseType(Long.valueOf(fidousetype));
        setup.setIpAddress(ip);
        setup.setServiceStatedAddr(rpId);
        setup.setServiceType("SecSign ID REST");
        setup.setLoggedInUserName(loggedInUserName);
        setup.setClientInfo(ip); // client info
        setup.setUserAgent(userAgent);
        setup.setUseDate(date);

        // When the session's user object has a pin, that user object's id is recorded as well.
        if (serverSession != null && serverSession.getUserIdObject() != null && serverSession.getUserIdObject().getPin() != null) {
            setup.setPinUserIdId(serverSession.getUserIdObject().getId());
        }

        // Insert failures are only logged, so a failed use entry never fails the FIDO request.
        try {
            fidoUseDao.insert(setup, con);
        } catch (Exception e) {
            Logger.logException(e, "Could not log the FIDO use type (" + fidousetype +")  in the database");
        }
    }

}
