/*
 * Implements a REST resource for short-lived access tokens that let a PIN account act on a user's
 * ID for one service host, plus a static check that other code calls to enforce such tokens. A
 * POST carrying the ID, auth method, capabilities and service URL starts a second-factor check. It
 * stores the request details in a static map under a fresh token id. A second POST with that id
 * verifies the factor (auth session, TOTP or FIDO assertion), removes the pending entry, and signs
 * a JWT that is also saved in the database. GET lists or shows saved tokens and the delete handler
 * removes them. checkAccessToken, isTokenRequired and isTokenValid decide later whether a caller
 * needs a token and whether its claims and database record still match.
 */
package seltato;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * This is where you get AccessTokens.
 */
public class AccessTokenResource extends RestRequestHandler
{
    /**
     * Capability names a token may carry; the request handler checks each ';'-separated value with
     * a case-sensitive contains, so "TOTPSecret" passes but "totpsecret" is rejected with 403.
     */
    private static final List<String> allowedCapabilities = Arrays.asList("SecSignIdDevice", "TOTPSecret", "FIDODevice");
    
    /**
     * Map from tokenId to requestInfo object.
     */
    private static ConcurrentMap<String, Map<String, Object>> pendingRequests = new ConcurrentHashMap<>();
    
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }
    
    /**
     * Get a list of token infos for the SecSign ID:
     * GET /rest/v2/AccessToken
     * 
     * Get info about a token with a specific ID:
     * GET /rest/v2/AccessToken/1234
     */
    @Override
    protected void executeGet(AppContext session, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        // The token id comes from the single path segment; a non-numeric segment makes
        // Long.parseLong throw NumberFormatException, which is not caught here, and more than one
        // segment is rejected before any lookup.
        Long tokenId = null;
        if (isRedirectEnabled() && getParamCount() > 1)
            throw wrongParameterCountError();
        if (isRedirectEnabled() && getParamCount() == 1)
            tokenId = Long.parseLong(getParam(0));
        
        AccessTokenDao tokenDao = new AccessTokenDao(session, getAuthContext());
        
        // Get all tokens
        boolean withClaims = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", session, connection) 
                || accessChecker.hasPermission("welroren.secsignid.rest.v2.AccessToken.getAccessToken", session, connection);
        
        // Callers with either view permission see claims and any token; a caller logged in with an
        // ID but no permission still gets access, narrowed below to tokens that ID owns.
        boolean hasAccess = withClaims;
        if (!withClaims && accessChecker.getSecSignId() != null)
            hasAccess = true;
        
        // Ownership is only checked when a specific token is requested by a caller without view
        // permission; the token's owner id must equal the logged-in ID's id, otherwise the later
        // single-token branch answers 403.
        if (!withClaims && accessChecker.getSecSignId() != null && tokenId != null)
        {
            // make sure that request token belongs to logged in SecSign ID
            SecSignID secSignId = loadSecSignId(accessChecker.getSecSignId(), session, connection);
            AccessToken token = tokenDao.findById(tokenId, connection);
            if (!token.getSecSignIdId().equals(secSignId.getId()))
                hasAccess = false;
        }
        
        // Without a token id the result is either every token (permission holders) or only the
        // logged-in ID's tokens; a caller with neither gets 403, as does any DAO failure in either
        // path.
        if (tokenId == null)
        {
            if (withClaims)
            {
                // get all tokens. Only let users with right to see user full details do this.
                try
                {
                    resultMap = tokenDao.getAllTokensMap(connection);
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get access tokens.", 403, e);
                }
            }
            else if (accessChecker.getSecSignId() != null)
            {
                // return list of all access tokens for the currently logged in SecSign ID, but without details
                SecSignID secSignID = loadSecSignId(accessChecker.getSecSignId(), session, connection);
                try
                {
                    resultMap = tokenDao.getTokenMap(secSignID.getId(), connection);
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get access tokens.", 403, e);
                }
            }
            else
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get access tokens.", 403);
            }
            
        }
        else
        {
            if (!hasAccess)
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get access tokens.", 403);
            // Get details for a token.
            try
            {
                // resultMap filled here is what getTemplateBuilder later renders through the
                // details template, since that method picks the template by the same
                // single-parameter condition.
                resultMap = tokenDao.getTokenDetails(tokenId, connection);
            }
            catch (Exception e)
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get access tokens.", 403, e);
            }
        }
    }
    
    @Override
    public StringBuilder getTemplateBuilder()
    {
        // Chooses the output by the path shape: one parameter means a single token was fetched, so
        // the details template is used; otherwise resultMap holds a list and is rendered
        // generically under the "accesstoken" name.
        if (isRedirectEnabled() && getParamCount() == 1)
            return renderTokenDetails();
        return renderMap(resultMap, "accesstoken", true);
    }
        
    /**
     * Loads the details HTML template and appends resultMap's entries, converted to strings, into
     * it; relies on executeGet having already set resultMap.
     */
    private final StringBuilder renderTokenDetails()
    {
        StringBuilder builder = loadTemplate("pattern/pattern_accesstoken_details.html");
        StringUtils.appendMap(builder, toStringMap(resultMap), null, null, true, false);
        return builder;
    };
    
    /**
     * Delete AccessToken:
     * DELETE /rest/v2/AccessToken/1
     */
    @Override
    protected void executePut(AppContext session, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        // Requests without path parameters are refused before any permission check, so a bare call
        // never deletes anything.
        if (!isRedirectEnabled())
        {
            Logger.logWarning("Called DELETE /rest/v2/AccessToken without parameters");
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete access tokens.", 403);
        }
        
        // Either delete permission lets the caller remove any token; without one, the caller needs
        // a logged-in ID that owns every listed token.
        boolean hasGlobalPermission = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", session, connection) 
                || accessChecker.hasPermission("welroren.secsignid.rest.v2.AccessToken.deleteAccessToken", session, connection);
        boolean hasAccess = hasGlobalPermission;
        
        if (!hasGlobalPermission && accessChecker.getSecSignId() != null)
        {
            // The path parameter is a comma-separated id list such as "3,7"; each token is loaded
            // and compared with the logged-in ID, and the first foreign token sets hasAccess to
            // false and ends the loop, so no token in the list is deleted.
            String[] tokenIds = getParam(0).split(",");
            SecSignID secSignId = loadSecSignId(accessChecker.getSecSignId(), session, connection);
            AccessTokenDao tokenDao = new AccessTokenDao(session, getAuthContext());
            hasAccess = true;
            for (String id : tokenIds)
            {
                // make sure that request token belongs to logged in SecSign ID
                AccessToken token = tokenDao.findById(Long.parseLong(id), connection);
                if (!token.getSecSignIdId().equals(secSignId.getId()))
                {
                    hasAccess = false;
                    Logger.logError("Can't delete AccessToken with id " + token.getId() + " because it is not for SecSign ID " + secSignId.getUserName());
                    break;
                }
            }
        }
        
        if (!hasAccess)
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete access tokens.", 403);
        
        // After the access check the parameter count is checked again: more than one path segment
        // is a parameter error and none is a 403, so only a single comma list reaches deletion.
        if (getParamCount() > 1)
            throw wrongParameterCountError();
        else if (getParamCount() == 1)
        {
            // Deletes the listed tokens one by one in list order; any failure, including an
            // unknown or non-numeric id, is turned into a 403 for the whole request.
            String[] tokenIds = getParam(0).split(",");
            AccessTokenDao tokenDao = new AccessTokenDao(session, getAuthContext());
            try
            {
                for (String id : tokenIds)
                {
                    AccessToken token = tokenDao.findById(Long.parseLong(id), connection);
                    Logger.logVerbose("Deleting AccessToken with ID " + id + " for SecSignIdId " + token.getSecSignIdId() + " and PinId " + token.getPinId() + " validUntil " + token.getValidUntil());
                    // A fresh AccessToken carrying only the id is passed to deleteBoCount, so the
                    // delete is keyed on that id rather than on the other fields of the loaded
                    // record.
                    AccessToken updateToken = new AccessToken();
                    updateToken.setId(token.getId());
                    tokenDao.deleteBoCount(updateToken, connection);
                }
            }
            catch (Exception e)
            {
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete access tokens.", 403, e);
            }
        }
        else
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete access tokens.", 403);
    }
    
    /**
     * Get the auth methods of a SecSign ID and whether access is allowed without a token:
     * /rest/v2/AccessToken/Info?secsignid=...&serviceurl=https://www.example.com
     * 
     * Request an AccessToken:
     * POST /rest/v2/AccessToken
     * secsignid=...&serviceurl=https://www.example.com&authmethod=SecSignID&capabilities=
     * 
     * Finish the request after the 2fa. The response contains the new token:
     * POST /rest/v2/AccessToken/1234567890
     */
    @Override
    protected void executePost(AppContext session, Connection connection) throws ErrorCodeException
    {  
        // Every POST variant, including the Info query and the finishing call, needs the request
        // permission first; without it the caller gets 403 and nothing is stored.
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v2.AccessToken.requestAccessToken", session, connection))
        {
            Logger.logWarning("Getting an AccessToken failed because the user " + accessChecker.getUserName() + " is missing the correct data process right on the id server (" + "welroren.secsignid.rest.v2.AccessToken.requestAccessToken" + ")");
            throw new ErrorCodeException ("AccessToken Request Failed.", 403);
        }
        
        if (isRedirectEnabled() && getParamCount() > 1)
            throw wrongParameterCountError();
        
        // The "Info" path segment, compared ignoring case, answers which auth methods the ID has
        // for the service host and whether a token can be skipped; it creates no pending request.
        if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("Info"))
        {
            String userName = getParameter("secsignid");
            if (userName == null)
            {
                Logger.logWarning("AccessToken failed because the secsignid is null");
                throw new ErrorCodeException ("AccessToken failed because secsignid is null.", 403);
            }
            // The ID name is lowercased before loading, matching the request-start branch, so
            // "Alice" and "alice" load the same ID.
            SecSignID secSignId = loadSecSignId(userName.toLowerCase(), session, connection);
            String serviceUrl = getParameter("serviceurl");
            if (serviceUrl == null)
            {
                Logger.logWarning("AccessToken failed because the serviceurl is null");
                throw new ErrorCodeException ("AccessToken failed because serviceurl is null.", 403);
            }
            String serviceHost;
            try
            {
                serviceHost = new URL(serviceUrl).getHost();
            }
            catch (MalformedURLException e)
            {
                Logger.logWarning("AccessToken failed because the serviceUrl is malformed: " + serviceUrl);
                throw new ErrorCodeException ("AccessToken failed because serviceUrl is malformed.", 403, e);
            }
            
            // Starts from the server setting: when tokens are not required the answer is true no
            // matter which auth methods exist.
            boolean accessAllowedWithoutToken = !session.getConfig().isAccessTokenRequired();
            if (accessAllowedWithoutToken)
                Logger.logVerbose("Not access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
            
            List<String> authMethods;
            try
            {
                authMethods = getAuthMethods(secSignId, serviceHost, connection);
                // Even if tokens are required, no token is needed if the current PIN is the creator of the SecSign ID
                // and no auth method is enabled yet.
                if (!accessAllowedWithoutToken)
                {
                    // Even with tokens required, the PIN that created the ID may go without a
                    // token as long as the ID has no auth method yet; a null creator id never
                    // equals the caller's id, so it keeps false.
                    Long creatorPinId = getCreatorPinId(secSignId.getUserIdId(), connection);
                    if (accessChecker.getUserIdObject().getId().equals(creatorPinId) && authMethods.isEmpty())
                        accessAllowedWithoutToken = true;
                }
                
                Logger.logVerbose("AuthTokenInfo for SecSign ID '" + secSignId.getUserName() + "' and host '" + serviceHost + "': accessAllowedWithoutToken=" + accessAllowedWithoutToken + " AuthMethods: " + authMethods);
            }
            catch (Exception e)
            {
                throw new ErrorCodeException ("AccessToken failed because we cant get the data.", 500, e);
            }
            
            // The Info answer has two keys: "authmethods", listing the same names accepted as
            // authmethod when starting a request, and "accessAllowedWithoutToken".
            resultMap = new HashMap<>();
            resultMap.put("authmethods", authMethods);
            resultMap.put("accessAllowedWithoutToken", accessAllowedWithoutToken);
        }
        else if (isRedirectEnabled())
        {
            // Any other single path segment is treated as the token id handed out when the request
            // was started; this call completes that request and issues the JWT.
            String tokenId = getParam(0);
            
            if (tokenId == null)
            {
                Logger.logWarning("AccessToken failed because the tokenId is null");
                throw new ErrorCodeException ("AccessToken Failed because tokenId is null.", 403);
            }
            
            // remove() makes each pending id single-use: the entry is gone even if the
            // second-factor check below fails, so a failed attempt has to start a new request.
            Map<String, Object> infoMap = pendingRequests.remove(tokenId);
            if (infoMap == null)
            {
                Logger.logWarning("AccessToken failed because the unfinishedReq is null");
                throw new ErrorCodeException ("AccessToken Failed because tokenId is not valid.", 403);
            }
            
            // The marker key put into the map when the request started decides which factor is
            // checked here; exactly one of "authsessionid", "totp" or "fido" is set by the start
            // branch, and a map with none of them is refused.
            if (infoMap.containsKey("authsessionid"))
            {
                Long authSessionId = (Long) infoMap.get("authsessionid");
                AccountService service = getAccountService();
                
                SecSignIdStateResponse state;
                try
                {
                    // The auth session's state is queried for the effective organisation; lookup
                    // failures become 404, while a session that exists but is not authenticated
                    // becomes 403 below.
                    state = service.getAuthSessionState(authSessionId, getEffectiveOrgId());
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException("Cannot get state of authentication session '" +  authSessionId + "': " + e.getMessage(), 404, e);
                }
                // 3 is the authenticated state
                if (state.getState() != 3)
                {
                    Logger.logError("Auth session state for autSessionid " + authSessionId + " is " + SecSignIdStateResponse.describeState(state.getState()) + " but should be authenticated.");
                    throw new ErrorCodeException ("AccessToken Failed because authSession is not authenticated", 403);
                }
                Logger.logVerbose("SecSign ID AuthSession with ID " + authSessionId + " is authenticated.");
            }
            else if (infoMap.containsKey("totp"))
            {
                // The TOTP code comes from this finishing request, not from the stored map; the
                // map only supplies the ID and service URL it is checked against.
                String totp = getParameter("totp");
                if (totp == null)
                {
                    Logger.logWarning("AccessToken failed because the totp is null");
                    throw new ErrorCodeException("AccessToken failed because totp is null.", 403);
                }
                
                InetAddress clientIp = getClientAddress();
                // The client address may be null, in which case null is passed to verification
                // instead of a text address.
                String clientIpStr = clientIp != null ? clientIp.getHostAddress() : null;
                String serverId = getUserSession().getUserName();
                boolean isTotpValid;
                try
                {
                    // Verification gets the ID object and service URL stored at request time, the
                    // client IP and the session's user name as server id; a CodedAuthException is
                    // logged and treated like an invalid code, giving 403.
                    isTotpValid = getAccountService().verifyTotp((SecSignID) infoMap.get("SecSignID"), totp, clientIpStr, (String)infoMap.get("ServiceURL"), serverId, getEffectiveOrgId(), connection);
                }
                catch (CodedAuthException e)
                {
                    Logger.logException(e);
                    isTotpValid = false;
                }
                if (!isTotpValid)
                {
                    Logger.logWarning("TOTP " + totp + " is not valid for SecSign ID " + ((SecSignID) infoMap.get("SecSignID")).getUserName());
                    throw new ErrorCodeException ("AccessToken Failed because the TOTP invalid", 403);
                }
                Logger.logVerbose("TOTP is valid.");
            }
            else if (infoMap.containsKey("fido"))
            {
                // The FIDO assertion fields are read from the finishing request; credentialId,
                // clientDataJSON, authenticatorData and signature must all be present, while
                // userHandle may be null and is passed on as is.
                String credentialId = getParameter("credentialId");
                String clientDataJSON = getParameter("clientDataJSON");
                String authnrData = getParameter("authenticatorData");
                String signature = getParameter("signature");
                String userHandle = getParameter("userHandle");
                SecSignID secSignID = (SecSignID) infoMap.get("SecSignID");

                if (credentialId == null)
                {
                    Logger.logWarning("AccessToken failed because the credentialId is null");
                    throw new ErrorCodeException ("FIDO REST Request Failed.", 403);
                }
                if (clientDataJSON == null)
                {
                    Logger.logWarning("AccessToken failed because clientDataJSON is null");
                    throw new ErrorCodeException ("FIDO REST Request Failed.", 403);
                }
                if (authnrData == null)
                {
                    Logger.logWarning("AccessToken failed because the authenticatorData is null");
                    throw new ErrorCodeException ("FIDO REST Request Failed.", 403);
                }
                if (signature == null)
                {
                    Logger.logWarning("AccessToken failed because the signature is null");
                    throw new ErrorCodeException ("FIDO REST Request Failed.", 403);
                }

                try
                {
                    // Success is signalled by this call returning; any exception it throws is
                    // logged with the submitted fields and answered with 403, and no token is
                    // created.
                    FidoProtocol.finishAuthentication(secSignID, credentialId, clientDataJSON, authnrData, signature, userHandle, new FidoCredentialDao(AppContext.getCurrent(), null), connection);
                    Logger.logVerbose("FIDO authentication finished successfully.");
                }
                catch (Exception e)
                {
                    Logger.logError("FIDO Authentication Finish failed");
                    Logger.logVerbose("FIDO Finish Auth Failed with Parameters username=" + secSignID.getUserName() + " credId=" + credentialId + " clientData=" + clientDataJSON + " authData=" + authnrData + " sig=" + signature + " userHandle=" + userHandle);
                    throw new ErrorCodeException ("AccessToken failed because FIDO authentication could not finish.", 403, e);
                }
            }
            else
            {
                throw new ErrorCodeException ("AccessToken Failed because the unfinished request is invalid", 403);
            }
            
            // Issued tokens live 5 * 60 = 300 seconds, so a client must use a token within five
            // minutes of finishing the request.
            long tokenValidSeconds = 5 * 60;
            
            String secSignIdName = ((SecSignID)infoMap.get("SecSignID")).getUserName();
            String pinAccountName = ((Pin)infoMap.get("PinAccountId")).getExtAccountName();
            String serviceUrl = (String)infoMap.get("ServiceURL");
            String[] capabilities = (String[])infoMap.get("Capabilities");
            
            // Claims carry the ID name, the PIN account's external name, the service URL and the
            // capabilities; isTokenValid later compares exactly these claims with the caller.
            TokenPayload tokenPayload = JwtTokenHandler.createToken(getTokenAudience(), session, tokenValidSeconds, getEffectiveOrgId());
            tokenPayload.addClaim("secsignid", secSignIdName);
            tokenPayload.addClaim("pinaccount", pinAccountName);
            tokenPayload.addClaim("serviceurl", serviceUrl);
            // Capabilities are stored as one ';'-joined claim, e.g. ["TOTPSecret","FIDODevice"]
            // becomes "TOTPSecret;FIDODevice", which isTokenValid splits on ';' again.
            String capabilitiesStr = String.join(";", capabilities);
            tokenPayload.addClaim("capabilities", capabilitiesStr);
            
            String token = JwtTokenHandler.signToken(tokenPayload);
            // The "exp" claim is in seconds since the epoch and Date wants milliseconds, so it is
            // multiplied by 1000; an exp of 1000 gives a Date 1,000,000 ms after the epoch.
            Date validUntil = new Date(((Long)tokenPayload.getClaim("exp")) * 1000);
            
            // We return it to the customer so make sure that we can parse it again:
            String subClaim = (String) tokenPayload.getClaim("sub");
            // The freshly signed token is verified once more before it is returned; a false result
            // or an exception both end the request with 500, and nothing is saved.
            try
            {
                if (!JwtTokenHandler.verifyToken(token))
                {
                    Logger.logError("Generated token is not valid");
                    throw new ErrorCodeException ("The generated token is not valid.", 500);
                }
            }
            catch (Exception e)
            {
                Logger.logError("Cannot verify the generated token");
                throw new ErrorCodeException ("The generated token is not valid: " + e.getMessage(), 500, e);
            }
            
            Logger.logVerbose("Generated an AccessToken for SecSign ID " + secSignIdName + " and Pin Account " + pinAccountName + " and ServiceURL " + serviceUrl + " and capabilities " + capabilitiesStr + " valid until " + validUntil);
            
            // The database record stores owner ids, lifetime, the "sub" claim and the token bytes;
            // isTokenValid looks tokens up by ID and sub claim, so deleting this row revokes the
            // token before it expires.
            AccessToken accessToken = new AccessToken();
            accessToken.setSecSignIdId(((SecSignID)infoMap.get("SecSignID")).getId());
            accessToken.setPinId(((Pin)infoMap.get("PinAccountId")).getId());
            accessToken.setCreatedDate(new Date());
            accessToken.setValidUntil(validUntil);
            accessToken.setSubClaim(subClaim);
            accessToken.setToken(token.getBytes());
            
            AccessTokenDao dao = new AccessTokenDao(session, getAuthContext());
            try
            {
                // The token is only returned after it was saved; a save failure yields 500, and
                // the pending request is already removed, so the client must start again.
                dao.upsertBo(accessToken, connection);
            }
            catch (Exception e)
            {
                Logger.logError("Cannot save token to db");
                throw new ErrorCodeException ("Can't generate token.", 500, e);
            }
            
            // The client receives the signed token string and its expiry time.
            resultMap = new HashMap<>();
            resultMap.put("token", token);
            resultMap.put("validuntil", validUntil);
        }
        else
        {
            // Without a path parameter the call starts a request: it validates the ID, auth
            // method, capabilities and service URL, then begins the chosen second factor.
            String userName = getParameter("secsignid");
            // The PIN account of the logged-in user is captured now and stored with the request;
            // its external name becomes the "pinaccount" claim.
            Pin pinAccount = accessChecker.getUserIdObject().getPin();
            
            if (userName == null)
            {
                Logger.logWarning("AccessToken failed because the secsignid is null");
                throw new ErrorCodeException ("AccessToken failed because secsignid is null.", 403);
            }
            SecSignID secSignID = loadSecSignId(userName.toLowerCase(), session, connection);
            
            String authMethod = getParameter("authmethod");
            if (authMethod == null)
            {
                Logger.logWarning("AccessToken failed because the authmethod is null");
                throw new ErrorCodeException ("AccessToken failed because authmethod is null.", 403);
            }
            
            String capabilities = getParameter("capabilities");
            // An empty capabilities string is refused like a missing one, so every token carries
            // at least one capability.
            if (capabilities == null || capabilities.isEmpty())
            {
                Logger.logWarning("AccessToken failed because the capabilities is null");
                throw new ErrorCodeException ("AccessToken failed because capabilities is null.", 403);
            }
            // For "TOTPSecret;FIDODevice" both parts are checked against the allowed list; any
            // unknown part, such as "Admin", refuses the whole request with 403 before any factor
            // is started.
            String[] capabilitiesArr = capabilities.split(";");
            for (String capability : capabilitiesArr)
            {
                if (!allowedCapabilities.contains(capability))
                {
                    Logger.logWarning("AccessToken failed because the capabilities contains an unknown value: " + capability);
                    throw new ErrorCodeException ("AccessToken failed because capabilities contains unknown value. Allowed is \"SecSignIdDevice\", \"TOTPSecret\", \"FIDODevice\".", 403);
                }
            }
            
            // The service URL must parse as a URL; its host chooses the auth session text and FIDO
            // relying party, while the full URL becomes the "serviceurl" claim.
            String serviceUrl = getParameter("serviceurl");
            if (serviceUrl == null)
            {
                Logger.logWarning("AccessToken failed because the serviceUrl is null");
                throw new ErrorCodeException ("AccessToken failed because serviceUrl is null.", 403);
            }
            
            String serviceHost;
            try
            {
                serviceHost = new URL(serviceUrl).getHost();
            }
            catch (MalformedURLException e)
            {
                Logger.logWarning("AccessToken failed because the serviceUrl is malformed: " + serviceUrl);
                throw new ErrorCodeException ("AccessToken failed because serviceUrl is malformed.", 403, e);
            }
            
            // The URL is cut to 255 characters after the host was taken from the full value, so a
            // 300-character URL is stored, and later put in the claim, as its first 255
            // characters.
            if (serviceUrl.length() > 255)
                serviceUrl = serviceUrl.substring(0, 255);
            
            // The auth method value is compared ignoring case and must be one of the three names
            // returned by getAuthMethods; anything else is a 403.
            if (authMethod.equalsIgnoreCase("SecSignID"))
            {
                try
                {
                    // Requires at least one mobile device owned by the ID; the 403 thrown inside
                    // the try is caught by the generic catch and rethrown with the same message
                    // wrapped around it.
                    if (!hasSecSignIdDevice(secSignID, connection))
                    {
                        Logger.logWarning("AccessToken failed because there is no MobileDevice for the SecSign ID "+ secSignID.getUserName());
                        throw new ErrorCodeException ("AccessToken failed because we can't start 2fa for the SecSign ID.", 403);
                    }
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException ("AccessToken failed because we can't start 2fa for the SecSign ID.", 403, e);
                }
                
                // Start an auth session that asks the user to confirm the change of the user data
                Long authSessionId = requestDataChangeConfirmation(secSignID.getUserName(), capabilitiesArr, serviceHost, connection);
                
                // For this method the pending entry records the auth session id, which the
                // finishing call uses to query the session state.
                Map<String, Object> infoMap = new HashMap<>();
                infoMap.put("authsessionid", authSessionId);
                String tokenId = storePendingRequest(infoMap, capabilitiesArr, secSignID, serviceUrl, pinAccount);
                Logger.logVerbose("PIN Account " + pinAccount.getExtAccountName() + " started request for access token (" + tokenId + ") with SecSign ID authentication for SecSignID " + secSignID.getUserName() + " and service " + serviceUrl);
                resultMap = new HashMap<>();
                resultMap.put("tokenid", tokenId);
                resultMap.put("authsessionid", authSessionId);
            }
            else if (authMethod.equalsIgnoreCase("TOTP"))
            {
                // TOTP needs no server-side start step: the pending entry just carries the "totp"
                // marker and the client sends the code with the finishing call.
                try
                {
                    if (!hasTotpSecret(secSignID, connection))
                    {
                        Logger.logWarning("AccessToken failed because there is no TOTP secret set for the SecSign ID "+ secSignID.getUserName());
                        throw new ErrorCodeException ("AccessToken failed because TOTP is not enabled for the SecSign ID.", 403);
                    }
                    
                    Map<String, Object> infoMap = new HashMap<>();
                    infoMap.put("totp", Boolean.TRUE);
                    String tokenId = storePendingRequest(infoMap, capabilitiesArr, secSignID, serviceUrl, pinAccount);
                    Logger.logVerbose("PIN Account " + pinAccount.getExtAccountName() + " started request for access token (" + tokenId + ") with TOTP authentication for SecSignID " + secSignID.getUserName() + " and service " + serviceUrl);
                    resultMap = new HashMap<>();
                    resultMap.put("tokenid", tokenId);
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException ("AccessToken failed because TOTP is not enabled for the SecSign ID.", 403, e);
                }
            }
            else if (authMethod.equalsIgnoreCase("FIDO"))
            {
                try
                {
                    if (!hasFidoDevice(secSignID, serviceHost, connection))
                    {
                        Logger.logWarning("AccessToken failed because there is no FIDO device set for the SecSign ID "+ secSignID.getUserName() + " and domain " + serviceHost);
                        throw new ErrorCodeException ("AccessToken failed because there is no FIDO device registered for the SecSign ID.", 403);
                    }
                    
                    // FIDO authentication is started for the exact service host when the ID has
                    // credentials for it; otherwise the parent domains from getTopDomains are
                    // tried from most to least specific, and the first with credentials becomes
                    // the relying party id.
                    FidoCredentialDao dao = new FidoCredentialDao(AppContext.getCurrent(), null);
                    PublicKeyCredentialRequestOptions options = null;
                    List<String> topDomains = getTopDomains(serviceHost);
                    if (dao.findByOrgAndRpId(secSignID.getId(), serviceHost, connection).isEmpty())
                    {
                        if (topDomains.isEmpty())
                            throw new IllegalStateException("There are no fido credentials for SecSignId " + secSignID.getUserName() + " and rpId " + serviceHost);
                        
                        boolean foundCredential = false;
                        // For host "a.b.c.d" the candidates are "b.c.d" then "c.d"; if neither has
                        // credentials an IllegalStateException is thrown, which the catch below
                        // turns into a 403.
                        for (String topDomain : topDomains)
                        {
                            if (!dao.findByOrgAndRpId(secSignID.getId(), topDomain, connection).isEmpty())
                            {
                                Logger.logVerbose("Starting FIDO auth for SecSign ID " + secSignID.getUserName() + " and rpId " + topDomain + " (which is the top domain of " + serviceHost + ")");
                                options = FidoProtocol.startAuthentication(topDomain, secSignID, null, dao, connection);
                                foundCredential = true;
                                break;
                            }
                        }
                        
                        if (!foundCredential)
                            throw new IllegalStateException("There are no fido credentials for SecSignId " +secSignID.getUserName()  + " and rpId (and all the top domains) " + serviceHost);
                    }
                    else
                    {
                        Logger.logVerbose("Starting FIDO auth for SecSign ID " + secSignID.getUserName() + " and rpId " + serviceHost);
                        options = FidoProtocol.startAuthentication(serviceHost, secSignID, null, dao, connection);
                    }

                    Map<String, Object> infoMap = new HashMap<>();
                    infoMap.put("fido", Boolean.TRUE);
                    String tokenId = storePendingRequest(infoMap, capabilitiesArr, secSignID, serviceUrl, pinAccount);
                    Logger.logVerbose("PIN Account " + pinAccount.getExtAccountName() + " started request for access token (" + tokenId + ") with FIDO authentication for SecSignID " + secSignID.getUserName() + " and service " + serviceUrl);
                    resultMap = new HashMap<>();
                    resultMap.put("tokenid", tokenId);
                    // Along with the token id the client receives the WebAuthn request options as
                    // a map, which it needs to produce the assertion sent to the finishing call.
                    resultMap.put("fido", options.toMap());
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException ("AccessToken failed because there is no FIDO device registered for the SecSign ID.", 403, e);
                }
            }
            else
            {
                Logger.logWarning("AccessToken failed because the authmethod is not a valid value");
                throw new ErrorCodeException ("AccessToken failed because authmethod is not a valid value.", 403);
            }
        }
    }
    
    /**
     * Adds the common request details to infoMap, picks an id not already used as a key in
     * pendingRequests and stores the map under it; the returned id is what the client sends back
     * to finish the request.
     */
    private final String storePendingRequest(Map<String, Object> infoMap, String[] capabilitiesArr, SecSignID secSignId, String serviceUrl, Pin pinAccount)
    {
        // Builds a password-policy object for the user's organisation solely to drive generateId,
        // setting a minimum length of 32 and the character rules below.
        PinTanAdmin pinTanAdmin = PinTanAdminDao.createDefaultPolicy(-1, accessChecker.getUserIdObject().getOrgId());
        pinTanAdmin.setMinPinLength(32);
        pinTanAdmin.setMinNumDigits(2);
        pinTanAdmin.setMinNumUpperCase(2);
        pinTanAdmin.setOtpEmailRenewAlwys(Boolean.TRUE);
        pinTanAdmin.setAllowDigits(false);
        pinTanAdmin.setAllowLowerCase(true);
        pinTanAdmin.setAllowUpperCase(false);
        infoMap.put("DateCreated", new Date());
        infoMap.put("Capabilities", capabilitiesArr);
        infoMap.put("SecSignID", secSignId);
        infoMap.put("ServiceURL", serviceUrl);
        infoMap.put("PinAccountId", pinAccount);
        
        String id;
        // Ids are drawn again while the candidate already exists in the shared map, so a new
        // request never overwrites another pending one.
        do
        {
            id = AccountService.generateId(pinTanAdmin);
        }
        while (pendingRequests.containsKey(id));
        
        pendingRequests.put(id, infoMap);
        
        return id;
    }
    
    /**
     * Starts an auth session that shows the user the service host and one line per requested
     * capability, and returns its session id for the pending request.
     */
    private final Long requestDataChangeConfirmation(String secSignIdUserName, String[] capabilities, String serviceHost, Connection connection) throws ErrorCodeException
    {
        String subject = "Confirm Changing User Data";
        String text = "Please allow " + serviceHost + " to change data on the SecSign ID server for your user \"" + secSignIdUserName + "\":";
        List<String[]> capabilityStrings = new ArrayList<>();
        // Each capability becomes a two-part display entry with an empty prefix; the names were
        // validated earlier, so each of them has its own line text.
        for (String capability : capabilities)
        {
            String beforeCapabilityStr = "";
            String capabilityStr = "";
            if (capability.equalsIgnoreCase("SecSignIdDevice"))
                capabilityStr = "Add SecSign ID device.";
            else if (capability.equalsIgnoreCase("TOTPSecret"))
                capabilityStr = "Add TOTP device.";
            else if (capability.equalsIgnoreCase("FIDODevice"))
                capabilityStr = "Add FIDO device.";
            capabilityStrings.add(new String[]
            {
                beforeCapabilityStr, capabilityStr
            });
        }
        LocalizedStrings localizedStrings = new LocalizedStrings(subject, text, capabilityStrings);
        
        try
        {
            // The auth session is created for the ID with fixed display names and the localized
            // texts above; only its session id is kept.
            AuthSession2 authSession = createAuthSession(secSignIdUserName, "SecSign ID Server", serviceHost, "SecSign ID REST", "SecSign ID Server", false, true, false, localizedStrings, 0, null, null, connection);
            return authSession.getSessionId();
        }
        catch (ErrorCodeException e)
        {
            // Error code 2000006 from session creation is rethrown with a "SecSign ID is frozen"
            // message; other ErrorCodeExceptions pass through unchanged.
            if (e.getErrorCode() == 2000006)
                throw new ErrorCodeException("SecSign ID is frozen", e);
            throw e;
        }
    }
    
    /**
     * Checks the token for the SecSign ID, PIN, Service URL and capabilities. The signature is checked, too.
     * @param tokenStr not null
     */
    private static boolean isTokenValid(String tokenStr, SecSignID secSignId, Pin pinAccount, String serviceUrl, String capability, Connection connection)
    {
        // Checks run in order (signature, capability, ID name, PIN account name, service URL,
        // database presence), and the first mismatch returns false; any exception, such as a
        // missing claim producing a null, is logged and also gives false.
        try
        {
            JsonParser2 token = new JsonParser2(tokenStr);
            if (!JwtTokenHandler.verifyToken(token))
            {
                Logger.logError("Access Token is not valid");
                return false;
            }
            // The token is valid. Check the claims
            
            List<String> capabilities = Arrays.asList(token.getClaim("capabilities").split(";"));
            // The capability claim is split on ';' and must contain the required capability
            // exactly; "TOTPSecret;FIDODevice" grants "FIDODevice" but not "SecSignIdDevice".
            if (!capabilities.contains(capability))
            {
                Logger.logError("Access Token does not contain needed capability (" + capability + "): " + capabilities);
                return false;
            }
            // The ID name and PIN account name are compared ignoring case, matching the
            // lowercasing done when the request was started.
            String tokenUserName = token.getClaim("secsignid");
            if (!tokenUserName.equalsIgnoreCase(secSignId.getUserName()))
            {
                Logger.logError("Access Token is for SecSignId " + tokenUserName + " but should be for SecSign ID " + secSignId.getUserName());
                return false;
            }
            String tokenPin = token.getClaim("pinaccount");
            if (!tokenPin.equalsIgnoreCase(pinAccount.getExtAccountName()))
            {
                Logger.logError("Access Token is for PIN account " + tokenPin + " but should be for PIN account " + pinAccount.getExtAccountName());
                return false;
            }
            String tokenServiceUrl = token.getClaim("serviceurl");
            // The service URL claim is only checked when the caller has a URL; a null serviceUrl
            // skips this check.
            if (serviceUrl != null && !tokenServiceUrl.equalsIgnoreCase(serviceUrl))
            {
                Logger.logError("Access Token is for ServiceURL " + tokenServiceUrl + " but should be for ServiceURL " + serviceUrl);
                return false;
            }
            
            // check if the token is still in the db because it might have been revoked
            AccessTokenDao dao = new AccessTokenDao(AppContext.getCurrent(), null);
            String subClaim = token.getClaim("sub");
            // A token with a valid signature is still rejected when no row exists for this ID and
            // sub claim, which is how deleting the row revokes the token.
            AccessToken dbToken = dao.findToken(secSignId.getId(), subClaim, connection);
            if (dbToken == null)
            {
                Logger.logError("Access Token is not in the db. It was probably revoked.");
                return false;
            }
        }
        catch (Exception e)
        {
            Logger.logException(e, "Access Token validation failed");
            return false;
        }
        
        Logger.logVerbose("AccessToken is valid for SecSignID " + secSignId.getUserName() + " and PIN account " + pinAccount.getExtAccountName() + " and serviceURL " + serviceUrl + " and capability " + capability);
        return true;
    }
    
    /**
     * Decides whether a PIN needs a token for this ID: never when the setting is off, always when
     * the ID has any auth method, and otherwise only when the PIN is not the ID's creator.
     */
    private static boolean isTokenRequired(SecSignID secSignId, String serviceHost, Long pinId, Connection connection) throws SQLException
    {
        if (!AppContext.getCurrent().getConfig().isAccessTokenRequired())
        {
            Logger.logVerbose("No access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
            return false;
        }
        
        // If the ID has any auth method, a token is required even for the creator PIN, since the
        // creator exception only covers IDs without one.
        List<String> authMethods = getAuthMethods(secSignId, serviceHost, connection);
        if (!authMethods.isEmpty())
        {
            Logger.logVerbose("Access Token needed because the SecSign ID has at least one auth method available:" + authMethods);
            return true;
        }
        
        Long creatorPinId = getCreatorPinId(secSignId.getUserIdId(), connection);
        // A null creator id (no creation record found) never equals the PIN id, so in that case a
        // token is required.
        if (pinId.equals(creatorPinId))
        {
            Logger.logVerbose("No access token needed because the PIN is the creator of the SecSign ID and no auth method is available.");
            return false;
        }
        else
        {
            Logger.logVerbose("This PIN account is not the creator of the SecSign ID (" + secSignId.getUserName() + ") but the SecSign ID also has no auth method available to request an access token. So you need to use the PIN Account with the ID " + creatorPinId + " to access this SecSign ID or create a new one.");
            return true; // we need a token no matter what
        }
    }
    
    /**
     * Called before another action on an ID; it returns normally when no token is needed or the
     * given token is valid, and throws 401 otherwise.
     */
    public static void checkAccessToken(SecSignID secSignID, String capability, String accessToken, AbstractServerSession session, Connection connection) throws ErrorCodeException
    {
        if (!AppContext.getCurrent().getConfig().isAccessTokenRequired())
        {
            Logger.logVerbose("No access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
            return;
        }
        
        if (session == null)
            throw new IllegalArgumentException("The property secappserver.mobile.restapi.requireaccesstoken is set but the session is null so we can't check the access token.");
        
        // The token is skipped when the logged-in ID is the target ID (names compared ignoring
        // case), or in the next step when the user is a system administrator.
        if (session.getSecSignId() != null && session.getSecSignId().equalsIgnoreCase(secSignID.getUserName()))
        {
            Logger.logVerbose("No Access Token is needed because the logged in SecSign ID " + session.getSecSignId() + " just wants to access its own data");
            return;
        }
        
        // A failure during the administrator check is only logged; the method then goes on to the
        // token check instead of refusing.
        if (session.getUserIdObject() != null)
        {
            try
            {
                boolean isSysAdmin = new UserIdService2(AppContext.getCurrent(), null).isSysAdmin(session.getUserIdObject(), connection);
                if (isSysAdmin)
                {
                    Logger.logVerbose("No Access Token is needed because the logged in user is in the SysAdmin group.");
                    return;
                }
            }
            catch (Exception e)
            {
                Logger.logException(e, "Can't check if user is in SysAdmin group when checking the access token");
            }
        }
        
        // The caller's PIN account and id feed both the creator comparison and the claim checks.
        Pin pinAccount = session.getUserIdObject().getPin();
        
        Long pinId = session.getUserIdObject().getId();
        try
        {
            String serviceUrl = null;
            // The service URL comes from the PIN account's registration; when there is no PIN
            // account or no URL, the host stays null, so getAuthMethods skips FIDO.
            if (pinAccount != null)
                serviceUrl = new PluginRegBl(AppContext.getCurrent(), null).getServiceHost(pinAccount, connection);
            
            String serviceHost = null;
            if (serviceUrl != null)
                serviceHost = new URL(serviceUrl).getHost();
            
            // Both a missing token and an invalid one throw inside the try, so together with any
            // lookup error they all surface as the same 401 naming the needed capability.
            if (isTokenRequired(secSignID, serviceHost, pinId, connection))
            {
                if (accessToken == null)
                    throw new IllegalArgumentException("An Access Token is needed but it's null");
                    
                if (!isTokenValid(accessToken, secSignID, pinAccount, serviceUrl, capability, connection))
                    throw new IllegalArgumentException("The Access Token is not valid.");
            }
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("An access token with the capability " + capability + " is needed.", 401, e);
        }
        
    }
    
    /**
     * Finds who created the ID from its creation status entry: the history table first, then the
     * status table, returning that entry's modifiedBy, or null when neither has one.
     */
    private static Long getCreatorPinId(Long userIdId, Connection connection) throws SQLException
    {
        Objects.requireNonNull(userIdId, "Can't get creator of SecSignId because UserID is null");
        
        // check in the log table
        UserStatusHistoryService service = new UserStatusHistoryService(AppContext.getCurrent(), null);
        UserStatusHistory userStatusHistory = new UserStatusHistory();
        userStatusHistory.setUserIdId(userIdId);
        userStatusHistory.setStatusDescription("Neuanlage UserID und -status");
        // The example object filters by user id and the fixed status description, so at most one
        // creation entry should match.
        List<UserStatusHistory> list = service.findByExample(userStatusHistory, connection);
        if (!list.isEmpty())
        {
            // More than one matching creation entry makes the creator ambiguous, so an exception
            // is thrown instead of picking one.
            if (list.size() > 1)
                throw new IllegalStateException("Can't get creator of SecSignId because there is more than one entry in UserStatusHistory");
            
            return list.get(0).getModifiedBy();
        }
        
        // If it can't be found in the log table, check the user status table, too
        UserStatusService userStatusService = new UserStatusService(AppContext.getCurrent(), null);
        UserStatus userStatus = new UserStatus();
        userStatus.setUserIdId(userIdId);
        userStatus.setStatusDescription("Neuanlage UserID und -status");
        // The status table is only consulted when the history table has no creation entry, and it
        // follows the same single-entry rule.
        List<UserStatus> userStatuses = userStatusService.findByExample(userStatus, connection);
        if (!userStatuses.isEmpty())
        {
            if (userStatuses.size() > 1)
                throw new IllegalStateException("Can't get creator of SecSignId because there is more than one entry in UserStatus");
            return userStatuses.get(0).getModifiedBy();
        }
        
        return null;
    }
    
    /**
     * Collects, in this order, the method names "SecSignID", "TOTP" and "FIDO" the ID can use now;
     * these are the authmethod values the request-start branch accepts, and an empty list is what
     * allows the creator exception.
     */
    private static List<String> getAuthMethods(SecSignID secSignId, String serviceHost, Connection connection) throws SQLException
    {
        List<String> authMethods = new ArrayList<>(3);
        if (hasSecSignIdDevice(secSignId, connection))
            authMethods.add("SecSignID");
        if (hasTotpSecret(secSignId, connection))
            authMethods.add("TOTP");
        if (hasFidoDevice(secSignId, serviceHost, connection))
            authMethods.add("FIDO");
        return authMethods;
    }
    
    /**
     * True when the ID owns at least one registered mobile device.
     */
    private static boolean hasSecSignIdDevice(SecSignID secSignId, Connection connection) throws SQLException
    {
        long count = new MobileDeviceDao(AppContext.getCurrent(), null).countByOwner(secSignId.getId(), connection);
        return count > 0;
    }
    
    private static boolean hasTotpSecret(SecSignID secSignId, Connection connection)
    {
        // TOTP counts only when the server option enables it and the ID has a secret stored.
        return AppContext.getCurrent().getServerOptions().isTotpEnabled() && secSignId.getTotpSecret() != null;
    }
    
    /**
     * FIDO counts only when enabled server-wide and a host is known; credentials registered for
     * the exact host or, failing that, for any parent domain from getTopDomains are accepted.
     */
    private static boolean hasFidoDevice(SecSignID secSignId, String serviceHost, Connection connection) throws SQLException
    {
        if (!AppContext.getCurrent().getServerOptions().isFidoEnabled())
            return false;
        if (serviceHost == null)
            return false;
        FidoCredentialDao dao = new FidoCredentialDao(AppContext.getCurrent(), null);
        if (!dao.findByOrgAndRpId(secSignId.getId(), serviceHost, connection).isEmpty())
            return true;
        List<String> topDomains = getTopDomains(serviceHost);
        for (String topDomain : topDomains)
        {
            if (!dao.findByOrgAndRpId(secSignId.getId(), topDomain, connection).isEmpty())
            {
                Logger.logVerbose("Didn't find FIDO Credential for full domain '" + serviceHost + "' for SecSign ID " + secSignId.getUserName() + " but for top domain '" + topDomain + "'");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the parent domains of a host from longest to shortest, stopping at two labels:
     * "a.b.c.d" gives ["b.c.d", "c.d"], "a.b.c" gives ["b.c"], and a name with zero or one dot
     * gives an empty list.
     */
    public static List<String> getTopDomains(String domain)
    {
        int dots = 0;
        for (int i = 0; i < domain.length(); i++)
        {
            if (domain.charAt(i) == '.')
                dots++;
        }
        
        if (dots > 1)
        {
            List<String> topDomains = new LinkedList<>();
            // Each pass drops the leftmost label and one dot, so the loop ends once the remainder
            // has a single dot, such as "c.d".
            while (dots > 1)
            {
                domain = domain.substring(domain.indexOf('.') + 1);
                topDomains.add(domain);
                dots--;
            }
            return topDomains;
        }
        else
            return Collections.emptyList();
    }
    
    /**
     * Returns the live shared map itself, so callers see pending requests as they are stored and
     * removed by this class.
     */
    public static ConcurrentMap<String, Map<String, Object>> getPendingRequests()
    {
        return pendingRequests;
    }
}
