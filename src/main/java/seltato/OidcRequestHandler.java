/*
 * Implements the OpenID Connect provider endpoints: the browser steps of the authorization code
 * flow, plus the token, userinfo, discovery, JWKS, introspection and end-session endpoints.
 * handleOidcRequest checks the license and opens one database connection for the whole request.
 * dispatch then routes by request path, and the connection is committed, or rolled back when an
 * exception escapes, before it is released. The authorize step validates the client and its
 * parameters, keeps them on a new OidcSession and redirects to the login page; authorize-done
 * turns a completed authentication session into an authorization code redirect. The token endpoint
 * authenticates the client, serves three grant types, checks PKCE and LDAP account state, and
 * returns one ID token that also serves as the access token, recording the tokens in
 * OAuthSessionManager.
 */
package seltato;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Every handler writes its own response, and the error form differs by endpoint. The browser steps
 * redirect or show an HTML failure page, token errors are a 400 JSON body, discovery and
 * introspection errors are JSON with the default status, and userinfo errors use the status
 * carried by the exception.
 */
public class OidcRequestHandler extends SecSignIdWebServer {

    protected OidcRequestHandler(ServerConnection servConn, HttpRequest3 request, RequestPath path, Long userId, AbstractServerSession info) {
        super(servConn, request, path, userId, info);
    }

    @Override
    protected void dispatchRequest() {
        handleOidcRequest();
    }

    /**
     * Without the OIDC IdP license feature it only logs and returns, so no response is written.
     * Handlers catch their own OAuth errors and send a reply, so those paths still commit; only
     * exceptions that leave dispatch cause a rollback.
     */
    private final void handleOidcRequest() {
        AppContext ctx = AppContext.getInstance();
        if (!ctx.getLicense().isOidcIdpEnabled()){
            Logger.logError("The ability to provide a OIDC IdP is not enabled in the license file.");
            return;
        }

        Connection con = null;
        try {
            con = openConnection(ctx);
            dispatch(con);
            ctx.commitConnection(con);
        } 
        catch (Exception e) {
            ctx.rollbackConnection(con, "OpenID Connect request failed", e);
        }
        finally {
            ctx.releaseConnection(con);
        }
    }

    /**
     * The specific endpoint paths are tested first. Every other path, including authorize,
     * authorize-done, authorize-cancel and unknown ones, falls through to
     * handleAuthorizationCodeFlow, which rejects paths it does not know.
     */
    private final void dispatch(Connection con) {
        if (requestPath.isOpenIdToken()) {
            handleTokenRequest(con);
        }
        else if (requestPath.isOpenIdUserInfo()) {
            handleUserInfo(con);
        }
        else if (requestPath.isOpenIdTokenConfiguration()) {
            handleDiscovery();
        }
        else if (requestPath.isOpenIdJwks()) {
            handleJwks();
        }
        else if (requestPath.isOpenIdTokenIntrospection()) {
            handleIntrospection();
        }
        else if (requestPath.isOpenIdEndSession()) {
            handleEndSession();
        }
        else {
            handleAuthorizationCodeFlow(con);
        }
    }

    /**
     * Handles the three browser steps of the flow. Each check throws OAuthException, and the catch
     * at the end picks the reply: an exception carrying a redirect URI is sent back to the client
     * by a 303 redirect, and any other exception shows a failure page.
     */
    private final void handleAuthorizationCodeFlow(Connection con) {
        HttpRequest3 request = getRequest();

        try {
            if (requestPath.isOpenIdAuthorize()) {
                // state is read first so that even the earliest errors carry it. These early
                // errors have no redirect URI yet, because the client is not verified, so they end
                // on the failure page.
                String state = request.getParameter("state");
                String clientId = request.getParameter("client_id");
                if (null == clientId) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.", 1, null, state);
                }

                OidcClient client;
                try {
                    // The client is looked up within the request's effective organization. A
                    // lookup exception becomes error code 2 without a redirect.
                    client = SecPkiSessionRegistry.getInstance().getOidcClientDao().findByClientId(clientId, getEffectiveOrgId());
                }
                catch (Exception e){
                    throw new OAuthException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.", 2, null, state, e);
                }

                String redirectUri = request.getParameter("redirect_uri");
                if (null == redirectUri) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.", 1, null, state);
                }
                // verification
                String allowedRedirectUri = client.getRedirectUri();
                // The requested redirect URI must equal the configured one exactly, case-sensitive
                // and with no prefix matching. Only after this check is redirectUri used as a
                // target for error redirects, which is why the earlier errors pass null.
                if (null == allowedRedirectUri) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.", 6, null, state);
                }
                if (!allowedRedirectUri.equals(redirectUri)) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri + "' does not match the allowed redirect URI '" + allowedRedirectUri + "' configured in the dashboard.", 1, null, state);
                }
                Logger.logTrace("Received an OpenID Connect authorization request for the 'clientId' '" + clientId + "'. The configured redirect_uri is '" + redirectUri + "'.");

                String scope = request.getParameter("scope");
                // From here on, errors carry redirectUri and state, so they are reported to the
                // client by redirect instead of on the failure page.
                if (null == scope) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.", 5, redirectUri, state);
                }
                Logger.logVerbose("Scope of OpenID-authorize call: " + scope);

                // One of the space-separated scope values must be exactly openid. For example,
                // 'openid profile' passes, while 'OpenID profile' fails because the comparison is
                // case-sensitive.
                String[] scopes = StringUtils.split(scope, ' ');
                boolean openIdFound = false;
                for (String s : scopes) {
                    if (s.equals("openid")){
                        openIdFound = true;
                        break;
                    }
                }
                if (!openIdFound){
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '" + scope + "'.", 5, redirectUri, state);
                }

                String responseType = request.getParameter("response_type");
                if (null == responseType) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.", 1, redirectUri, state);
                }
                // Only the single value code is accepted. Values such as 'code id_token' or
                // 'token' are rejected with error code 4.
                if (!responseType.equals("code")) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '" + responseType + "'.", 4, redirectUri, state);
                }

                String loginHint = request.getParameter("login_hint"); // optional
                String nonce = request.getParameter("nonce"); // optional

                String codeChallengeMethod = request.getParameter("code_challenge_method"); // optional proof key; this Server supports S256
                // PKCE is optional at this step. A missing method is allowed, but a given method
                // must be S256 in any letter case, so plain is refused.
                if (null!=codeChallengeMethod && !("S256".equalsIgnoreCase(codeChallengeMethod)) ){
                    throw new OAuthException("OpenID Connect Authorization Code flow's Authentication Request parameter 'code_challenge_method' has the unsupported value '" + codeChallengeMethod + "'. Only S256 is supported.", 1, redirectUri, state);
                }
                String codeChallenge = request.getParameter("code_challenge"); // only valid together with code_challenge_method
                // A challenge without a method is refused. A method without a challenge passes,
                // which leaves codeChallenge null in the session.
                if (null!=codeChallenge && null==codeChallengeMethod){
                    throw new OAuthException("OpenID Connect Authorization Code flow's Authentication Request contains the parameter 'code_challenge' but is missing the parameter 'code_challenge_method'.", 1, redirectUri, state);
                }

                OidcSession session = null;
                Logger.logVerbose("Check for existing (Dashboard)Session");
                // Parameters are stored only when no server session exists yet. With an existing
                // session nothing is stored here, and the login page is reached with that session.
                if ( getCurrentServerSession() == null) {
                    // we might not have already a session with a user -
                    // start a login session with an OpenID connection
                    // SSO is performed in next step
                    try {
                        Logger.logVerbose("Creating a new session with an OpenID connection.");
                        // The result is cast to OidcSession, so openSession must return that type
                        // for these arguments. The authorize-done and token steps later read the
                        // login hint, nonce, challenge, client and state kept on it.
                        session = (OidcSession) openSession(null, null, 2, true);
                        session.setSessionData(loginHint, nonce, codeChallenge, client, state);
                    } 
                    catch ( ErrorCodeException e ) {
                        throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session.", 6, redirectUri, state, e);
                    } 
                    catch (Exception e) {
                        throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + e.getMessage() + "'.", 6, redirectUri, state, e);
                    }
                } 
                else {
                    // SSO is performed in next step
                    Logger.logVerbose("(Dashboard)Session exists, will try SSO");
                }

                // The full original query string is forwarded to the login page with a 303, so
                // that page sees the same OIDC parameters.
                sendRedirect("/rest/login/v1/OIDC?" + getRequest().getQueryString(), 303, (List) null);
                return;
            } 
            else if (requestPath.isOpenIdAuthorizeDone()) {
                Logger.logVerbose("Processing an OpenID-authorize-done call.");
                // authorize-done depends on the session created by the authorize step. Without it
                // neither the client nor its redirect URI is known, so the error goes to the
                // failure page.
                AbstractServerSession basicSession = getCurrentServerSession();
                if (basicSession == null) {
                    throw new OAuthException("OpenID Connect authorize done request did not find the session.", 6);
                }

                OidcSession session = (OidcSession) basicSession;
                OidcClient client = session.getOidcClient();
                if (client == null) {
                    throw new OAuthException("OpenID Connect authorize done request did not find the OIDC client object.", 6);
                }

                AuthSession2 authSession = session.getAuthSession();
                if (authSession == null) {
                    throw new OAuthException("OpenID Connect authorize done request did not find the authentication session.", 6, client.getRedirectUri(), session.getState());
                }

                // States 2, 4 and 6 end the flow with error code 3, which the message treats as
                // denied, canceled or expired. Any other state except 3 means the log-in is not
                // finished and yields error code 6, so only state 3 reaches the code redirect.
                int authSessionState = authSession.getState();
                if ( authSessionState == 2 || 
                        authSessionState == 4 ||
                        authSessionState == 6
                   ) {
                    throw new OAuthException("The user denied or canceled the Acme ID log-in or it expired.", 3, client.getRedirectUri(), session.getState());
                }

                if (authSessionState != 3) {
                    throw new OAuthException("OpenID Connect authorize done request called too early. The user did not complete the Acme ID log-in yet.", 6, client.getRedirectUri(), session.getState());
                }

                redirectWithAuthorizationCode(session, con);

            } 
            else if (requestPath.isOpenIdAuthorizeCancel()) {
                // The cancel step always ends in an exception. After the authentication session is
                // canceled and the server session is ended, error code 3 is redirected to the
                // client's URI with the stored state.
                Logger.logVerbose("Processing an OpenID-authorize-cancel call.");
                AbstractServerSession basicSession = getCurrentServerSession();
                if (basicSession == null) {
                    throw new OAuthException("OpenID Connect onboarding- or authorize-done request did not find the session.", 6);
                }

                OidcSession session = (OidcSession) basicSession;
                OidcClient client = session.getOidcClient();
                if (client == null) {
                    throw new OAuthException("OpenID Connect onboarding done request did not find the OIDC client object.", 6);
                }

                AuthSession2 authSession = session.getAuthSession();
                if (authSession == null) {
                    throw new OAuthException("OpenID Connect authorize done request did not find the authentication session.", 6, client.getRedirectUri(), session.getState());
                }
                Logger.logInfo("OpenID Connect Authorization Code Flow session canceled by the browser.");
                
                // check for state change & Notify the user for cancel the request
                InetAddress remoteAdress = getRemoteAddress();
                try {
                    // If the cancel call fails, the wrapped error has no redirect URI, so the
                    // browser gets the failure page and session.end is never reached.
                    getIdServerClient().cancelAuthSession(authSession.getId(), remoteAdress,
                            "OAuth", session.getCreationTime(), con);
                } 
                catch (Exception e) {
                    throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request failed to check the Acme ID authentication session state for session='" + session + "'.", 6, e);
                }

                // The session is ended before the throw, but its state is still read afterwards to
                // build the error redirect.
                session.end();
                throw new OAuthException("OpenID Connect Authorization Code Flow's Authentication Request canceled by the browser.", 3, client.getRedirectUri(), session.getState());

            } 
            else {
                // Any path reaching this point has no session context, so the error ends on the
                // failure page.
                throw new OAuthException("Unknown OpenID Connect URL called: " + requestPath, 1);
            }
        }
        catch (OAuthException e) {
            Logger.logException(e, "OAuth error");
            // A redirect error is sent with the cookie from createSessionCookie, to the URI that
            // buildRedirectUri assembles from the exception.
            if (e.hasRedirectUri()) {
                // normal error that must be communicated via HTTP redirect to the client
                List listOfCookies = new LinkedList<>();
                listOfCookies.add(AbstractServerSession.createSessionCookie());
                sendRedirect(e.buildRedirectUri(), 303, listOfCookies);
            }
            else if (e.getMessage().contains("is not allowed to have an OAuth authorization code generated")) {
                sendFailure(e.getMessage(), e, con);
            }
            else {
                // wrap the OAuth error in a nicely translated HTML page
                String messageText = MessageCatalog.getMessage(MessageCatalog.getBundle(getLanguage()), 50005001);
                sendFailure(messageText, e, con);
            }
        }
    }
    
    /**
     * Uses status 302, unlike the 303 of the error paths, and sends the session cookie with the
     * redirect. An OAuthException from building the redirect goes to the catch of
     * handleAuthorizationCodeFlow.
     */
    private final void redirectWithAuthorizationCode(OidcSession session, Connection con) throws OAuthException {
        List listOfCookies = new LinkedList<>();
        listOfCookies.add(AbstractServerSession.createSessionCookie());
        String redirect = buildOAuthRedirect(session, con);
        sendRedirect(redirect, 302, listOfCookies);
    }

    /** Requests must carry client authentication.
     *  Depending on the grant_type further requirements apply. 
     */
    private final void handleTokenRequest(Connection con) {
        HttpRequest3 request = getRequest();
        AppContext ctx = AppContext.getInstance();

        try {
            // Client credentials come from HTTP basic authentication first. client_id and
            // client_secret are read from the parameters only when basic authentication has no
            // user name, so a basic user name without a password is not completed from the form.
            String clientId = request.getBasicAuthUserName();
            String clientSecret = request.getBasicAuthPassword();
            String codeVerifier = request.getParameter("code_verifier"); // PKCE proof key
            if (clientId == null) { // no HTTP basic?
                clientId = request.getParameter("client_id");
                clientSecret = request.getParameter("client_secret");
                
                if (null==clientId) {
                    throw new OAuthException("OAuth Access Token request denied since neither HTTP basic authentication nor client_id were found in the request.", 2);
                } 
            }
            
            String grantType = request.getParameter("grant_type");
            if (null == grantType) {
                throw new OAuthException("OAuth Access Token request is missing the 'grant_type' parameter.", 1);
            }
            

            OidcClient client;
            try {
                client = SecPkiSessionRegistry.getInstance().getOidcClientDao().findByClientId(clientId, getEffectiveOrgId());
            } catch (Exception e) {
                throw new OAuthException(
                        "Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "' for the client credentials grant ",
                        2, e);
            }
            // These checks apply only when the client has a configured secret. In that case the
            // request must carry a secret, and it must match.
            if ((null != client.getSecret()) && (null == clientSecret)) {
                    throw new OAuthException("OAuth Access Token Request of client_id " + clientId + " denied since the configured secret for this client is missing in the request.", 2);
            }
            if ((null != client.getSecret()) && !secretMatches(client.getSecret(), clientSecret)) {
                    throw new OAuthException("OAuth Access Token Request of client_id " + clientId + " denied since the client secret in the request does not match the configured secret for this client.", 2);
            }

            OAuthSession oauthSession;
            long loginTimeMillis;
            // Each grant sets oauthSession and loginTimeMillis. refresh marks the grants whose
            // response also carries a refresh token and an id_token.
            boolean refresh=false;
            switch(grantType){
            case "client_credentials":{
                // client_credentials needs a secret both in the request and in the configuration.
                // The session is built from the client id alone, the log-in time is now, and no
                // refresh token is issued.
                if (null==clientSecret) {
                    throw new OAuthException("OAuth Access Token client_credentials request denied since no client secret was found in the request.", 2);
                } 
                if (null == client.getSecret()) {
                    throw new OAuthException("OAuth Access Token client_credentials request of client_id " + clientId + " denied since no secret is configured for this client.", 2);
                }
                // create a login session with parameters unknown
                oauthSession = new OAuthSession(clientId, clientId, null, null, null, client, Boolean.FALSE, null);
                loginTimeMillis = System.currentTimeMillis();
                break;
            }
            
            case "authorization_code": {
                // verify path parameters of authorization code step
                String authorizationCode = request.getParameter("code");
                if (null == authorizationCode) {
                    throw new OAuthException("OAuth Access Token Request is missing the 'code' parameter.", 1);
                }
                String redirectUri = request.getParameter("redirect_uri");
                if (null==redirectUri) {
                    throw new OAuthException("OAuth Access Token Request is missing the 'redirect_uri' parameter.", 1);
                }
                // Either a client secret or a PKCE verifier must be present. Clients flagged
                // mustUsePKCE need the verifier even when they also send a secret.
                if ((null == clientSecret) && null==codeVerifier) {
                    throw new OAuthException("OAuth Access Token authorization_code request denied since neither a client secret nor a PKCE code verifier were found in the request.", 2);
                }
                if (Boolean.TRUE.equals(client.getMustUsePKCE()) && null==codeVerifier) {
                    throw new OAuthException("OAuth Access Token authorization_code request of client_id " + clientId + " denied since this client must use PKCE but code_verifier is missing in the request.", 2);
                }
                OAuthToken oauthToken;
                // exchange an OAuth authorization code for an OAuth Access Token and a refresh
                // token;
                try {
                    oauthToken = OAuthSessionManager.getInstance().exchangeAuthorizationCode(authorizationCode,redirectUri);
                } catch (OAuthException e1) {
                    Logger.logException(e1, "Could not issue the OAuth access token");
                    throw e1;
                }
                oauthSession = oauthToken.getSession();
                client = oauthSession.getOidcClient();
                if (!clientId.equals(client.getClientId())) {
                    throw new OAuthException("OAuth Access Token Request of client_id " + clientId + " denied since this client_id not allowed.", 2);
                }
                
                // PKCE
                if (null==codeVerifier && null!=oauthSession.getCodeChallenge()) {
                    throw new OAuthException("The OAuth authorization code " + authorizationCode + " is unknown. No access token can be returned for it.", 9);
                }
                // The verifier's US-ASCII bytes are hashed with SHA-256, and the 32-byte digest is
                // base64url-encoded and compared with the stored challenge. A verifier sent for a
                // code issued without a challenge meets a null challenge, so the comparison fails
                // with error 9.
                if (null!=codeVerifier) {
                    String codeChallenge = oauthSession.getCodeChallenge();
                    // S256: base64url encoded SHA-256 hash of the code verifier
                    Sha256Digest sha = new Sha256Digest();
                    sha.update(codeVerifier.getBytes(StandardCharsets.US_ASCII));
                    byte[] codeVerifierHash = sha.digest();
                    String codeVerifierBase64 = Base64Codec.encodeUrlSafe(codeVerifierHash);
                    if (!codeVerifierBase64.equalsIgnoreCase(codeChallenge)) {
                        Logger.logError("PKCS code challenge verification failed: " + codeVerifierBase64 + " != "+codeChallenge+".");
                        throw new OAuthException("The OAuth authorization code " + authorizationCode + " is unknown. No access token can be returned for it.", 9);
                    }
                    Logger.logTrace("PKCE code challenge verified.");
                }
                // The ID token's log-in time is the creation time of the token record returned by
                // the code exchange.
                loginTimeMillis = oauthToken.getCreatedAt();
                refresh=true;
                break;
            }
            
            case "refresh_token": {
                // refresh_token requires a client secret. The log-in time comes from the original
                // authorization code, so every refreshed ID token keeps the first log-in time.
                if (null==clientSecret) {
                    throw new OAuthException("OAuth Access Token refresh_token request denied since no client secret was found in the request.", 2);
                }
                String refreshToken = request.getParameter("refresh_token");
                if (null == refreshToken) {
                    throw new OAuthException("OAuth Access Token request is missing the 'refresh_token' parameter.", 1);
                }
                try {
                    oauthSession = OAuthSessionManager.getInstance().refresh(refreshToken);
                } catch (OAuthException e1) {
                    Logger.logException(e1, "Could not refresh the OAuth access token");
                    throw e1;
                }
                client = oauthSession.getOidcClient();
                if (!clientId.equals(client.getClientId())) {
                    throw new OAuthException("OAuth Access Token request of client_id " + clientId + " denied since this client_id not allowed.", 2);
                }
                loginTimeMillis = oauthSession.getAuthCode().getCreatedAt();
                refresh=true;
                break;
            }
            
            default: {
                // Any other grant type, including an empty one, is rejected with error code 9.
                throw new OAuthException("OAuth Access Token Request's 'grant_type' parameter must have the value 'authorization_code' or 'refresh_token' not '"
                        + grantType + "'.", 9 );
            }
            }


            // For sessions tied to an LDAP connector, the account is checked live in the directory
            // on every token issue or refresh. A disabled account, or a check that fails, is
            // denied with error code 3. The finally block closes the connector's thread connection
            // in all outcomes.
            if (oauthSession.getLdapConnectorId() != null) {
                // check if the user is not already disabled in the LDAP directory
                LdapDirService ldapService = new LdapDirService(ctx, null);
                LdapConnector ldap;
                try {
                    ldap = ldapService.getConnectorById(oauthSession.getLdapConnectorId(), getEffectiveOrgId(), true, con);
                } catch (Exception e) {
                    throw new OAuthException("Could not get the LDAP server configuration for the OAuth Access Token Request", 6, e);
                }
                if (ldap == null) {
                    throw new OAuthException("Could not process the OAuth Access Token Request since the LDAP configuration has disappeared.", 6);
                }

                // check directly against the directory
                String userName = oauthSession.getUserName();
                try {
                    if (ldap.isAccountDisabled(userName)) {
                        throw new OAuthException("Denying the OAuth Access Token Request since the LDAP account of the user '" + userName + "' is disabled.", 3);
                    }
                } 
                catch (StatusException e) {
                    throw new OAuthException("Denying the OAuth Access Token Request since it could not be checked if the LDAP account of the user '" + userName + "' is disabled.", 3, e);
                } 
                finally {
                    ldap.closeThreadConnection();
                }
            }

            String userName = oauthSession.getUserName();
            Boolean rememberMe = oauthSession.getRemember();
            String oauthClientId = oauthSession.getSubject();
            String oauthClientSecret = oauthSession.getNonce();
            
            MobileDevice[] ma = null;
            IdProfile idProfile = null;

            // The device and profile lookup is best effort. On failure it only logs, and
            // getUserStatus receives whichever values were set before the failure. Without a user
            // name, both stay null.
            if (userName != null) {
                try {
                    SecSignID id = new SecSignIdBL(ctx, getAuthContext()).findByUsername(userName, getEffectiveOrgId(), true, con);
                    ma = ctx.getAccountService().getDevices(id, (Long) null, con);
                    idProfile = (new IdProfileDao(ctx, getAuthContext())).getBySecSignId(id, con);
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.logWarning("Can't get MobileDevices and IDProfile for Acme ID " +  userName );
                }
            }

            String status = UserStatusRest.getUserStatus(ma, idProfile);
            String idToken = OidcTokenService.createIdToken(userName, getEffectiveOrgId(), rememberMe, oauthClientId, loginTimeMillis, client, oauthClientSecret,
                status, con);

            // The one ID token is returned as access_token, and also as id_token for the grants
            // that set refresh.
            Map<String, Object> oauthAccessTokenResponse = new HashMap<String, Object>();
            oauthAccessTokenResponse.put("access_token", idToken);
            oauthAccessTokenResponse.put("token_type", "Bearer");
            oauthAccessTokenResponse.put("expires_in", OAuthSessionManager.getInstance().getAccessTokenExpiresIn());
            
            String refreshToken = null;
            if (refresh){
                // 18 random bytes encode to exactly 24 base64 characters with no padding, because
                // 18 is a multiple of 3. makeUrlSafe then adapts them for use in URLs.
                byte[] refNum = RandomBytes.generateRandomBytes(18);
                refreshToken = new String(Base64Codec.encode(refNum, false), StandardCharsets.UTF_8);
                refreshToken = StringUtils.makeUrlSafe(refreshToken);
                oauthAccessTokenResponse.put("refresh_token", refreshToken);
                oauthAccessTokenResponse.put("refresh_expires_in", OAuthSessionManager.getInstance().getRefreshTokenExpiresIn());
                oauthAccessTokenResponse.put("id_token", idToken); // OIDC only
            }
            Logger.logVerbose("Issuing access token, " + (refreshToken != null ? "refresh token" : "no refresh token") + " and ID Token");
            
            // The tokens are stored before the response is sent. Later lookups by access token
            // (userinfo, introspection, end-session) and the refresh grant rely on this record.
            OAuthSessionManager.getInstance().storeTokens(oauthSession, idToken, refreshToken); // preserve relation of client/org, accessToken, refreshToken
            requestType = 1;
            sendText(JsonFormatter.toJson(oauthAccessTokenResponse ));
            return;
        } catch (OAuthException e) {
            Logger.logException(e, "OAuth Token endpoint failed");
            // Every token error becomes status 400 with a JSON body that holds only the error
            // name.
            sendTextWithStatus(400, JsonFormatter.toJson(Collections.singletonMap("error", e.getErrorName())));
        }
    }

    /**
     * A null on either side never matches. MessageDigest.isEqual compares the UTF-8 bytes without
     * stopping at the first difference.
     */
    private static boolean secretMatches(String configuredSecret, String requestSecret) {
        if (null == configuredSecret || null == requestSecret) {
            return false;
        }
        return MessageDigest.isEqual(configuredSecret.getBytes(StandardCharsets.UTF_8), requestSecret.getBytes(StandardCharsets.UTF_8));
    }

    // OpenID Provider configuration
    private final void handleDiscovery() {
        // Every endpoint URL is derived from the effective organization, so each organization has
        // its own issuer. The token endpoint is advertised at the issuer URL.
        Long orgId = getEffectiveOrgId();
        try {
            Map<String, Object> discovery = new HashMap<String, Object>();
            discovery.put("issuer", OAuthSessionManager.getIssuer(orgId));
            discovery.put("authorization_endpoint", OAuthSessionManager.getAuthorizationEndpoint(orgId));
            discovery.put("token_endpoint", OAuthSessionManager.getIssuer(orgId)); // REC
            discovery.put("userinfo_endpoint", OAuthSessionManager.getUserInfoEndpoint(orgId)); // REC: else claims only in JWT
            discovery.put("end_session_endpoint", OAuthSessionManager.getEndSessionEndpoint(orgId));
            discovery.put("jwks_uri", OAuthSessionManager.getJwksUri(orgId)); // REC
            discovery.put("scopes_supported", Arrays.asList("openid", "onboarding"));
            discovery.put("response_types_supported", Collections.singletonList("code"));
            discovery.put("grant_types_supported", Collections.singletonList("authorization_code"));
            discovery.put("subject_types_supported", Collections.singletonList("public"));
            discovery.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256")); // OIDC REQ
            discovery.put("token_endpoint_auth_methods_supported", Collections.singletonList("client_secret_basic"));
            discovery.put("display_values_supported", Collections.singletonList("page"));
            discovery.put("claim_types_supported", Collections.singletonList("normal"));
            discovery.put("claims_supported", Collections.singletonList("sub"));
            discovery.put("ui_locales_supported", Collections.singletonList("en"));
            discovery.put("claims_parameter_supported", Boolean.FALSE);
            discovery.put("request_parameter_supported", Boolean.FALSE);
            discovery.put("request_uri_parameter_supported", Boolean.FALSE);
            discovery.put("require_request_uri_registration", Boolean.FALSE);

            requestType = 1;
            sendText(JsonFormatter.toJson(discovery));
            return;
        } catch (OAuthException e) {
            // A failure is answered with error JSON at the default status, not the 400 that the
            // token endpoint uses.
            Logger.logException(e, "OpenID Provider Configuration Request failed");
            sendText(JsonFormatter.toJson(Collections.singletonMap("error", e.getErrorName())));
            return;
        }
    }

    // JSON Web Key Set
    private final void handleJwks() {
        // at the moment we only do the signing case
        Map<String, Object> jwks = new HashMap<String, Object>();
        // Publishes the single public signing key with use sig and the key id from
        // OAuthSessionManager, so relying parties can verify the issued ID tokens.
        jwks.put("keys", Collections.singletonList(JoseUtil.toJwk(OAuthSessionManager.getInstance().getSigningKey().getPublicKey(),"sig", OAuthSessionManager.getInstance().getKeyId(), false)));

        requestType = 1;
        sendText(JsonFormatter.toJson(jwks));
    }

    // OAuth 2.0 Token Introspection
    private final void handleIntrospection() {
        boolean active = false;
        HttpRequest3 request = getRequest();

        try {
            
            try {
                // The caller must pass HTTP basic authentication as checked by
                // getUserIdFromRequest. An invalid credential gets a 401 right away, while a
                // missing one becomes error JSON through the outer catch.
                UserId client = getUserIdFromRequest(false);
                if (null==client) {
                  throw new OAuthException("OAuth 2.0 Token Introspection Request denied since no HTTP basic authentication was found in the request.", 2);
                }
            } catch (StatusException e) {
                String msg = "Invalid HTTP basic authentication. ";
                Logger.logError(msg + e.getMessage());
                sendError(401, msg, true);
                return;
            }
            
            // Only the token parameter is read; any other parameters are ignored.
            String token = request.getParameter("token"); // REQ
            if (null == token) {
                throw new OAuthException("OAuth 2.0 Token Introspection Request is missing the 'token' parameter.", 1);
            }

            try {
                // The reply only states whether the token is found. A failed lookup gives active
                // false, and a valid token gives active true, with no other fields in either case.
                OAuthSession session = OAuthSessionManager.getInstance().findByAccessToken(token);
                session.getOidcClient(); // at least the client is retrieved
                active = true;
            } catch (OAuthException e) {
                active = false;
                String msg = "The OAuth access token '" + token + "' queried at the introspection endpoint is not valid: " + e.getMessage();
                Logger.logInfo(msg);
            }  

            Map<String, Object> resp = new HashMap<String, Object>();
            resp.put("active", active); // REQ

            requestType = 1;
            sendText(JsonFormatter.toJson(resp));
            
            return;
        }
        catch (OAuthException e) {
            Logger.logException(e, "OAuth 2.0 Token Introspection endpoint failed");
            requestType = 1;
            sendText(JsonFormatter.toJson(Collections.singletonMap("error", e.getErrorName())));
            return;
        }
    }

    // OIDC RP Initiated Logout
    private final void handleEndSession() {
        // params id_token_hint|post_logout_redirect_uri

        if (!AppContext.getInstance().getLicense().isOidcIdpEnabled()){
            Logger.logError("The ability to provide a OIDC IdP is not enabled in the license file.");
            return;
        }

        // Both parameters are optional. A non-empty id_token_hint is looked up as an access token,
        // which works because the ID token is also issued as the access token. The browser session
        // is logged out only when its user name matches the token's, and the tokens are revoked
        // either way. With a hint but no browser session, nothing is logged out or revoked.
        // Without a hint, the current session is logged out directly.
        String uri = getParameter("post_logout_redirect_uri");
        String refTokenHint = getParameter("id_token_hint");

        if (refTokenHint != null && !refTokenHint.isEmpty()) {
            if (getCurrentServerSession() != null) {
                try {
                    OAuthSession oauth = OAuthSessionManager.getInstance().findByAccessToken(refTokenHint);
                    if (oauth.getUserName().equals(getCurrentServerSession().getUserName())) {
                        logoutAndRespond(getCurrentServerSession(), null);
                    }
                    OAuthSessionManager.getInstance().revokeTokens(oauth, refTokenHint, null);
                } catch (OAuthException e) {
                    Logger.logException(e, "OAuth 2.0 End Session endpoint failed");
                    // A failed token lookup returns after sending error JSON, so no redirect
                    // follows it.
                    requestType = 1;
                    sendText(JsonFormatter.toJson(Collections.singletonMap("error", e.getErrorName())));
                    return;
                }
            }
        } else {
            logoutAndRespond(getCurrentServerSession(), null);
        }

        if (uri != null && !uri.isEmpty()) {
            sendRedirect(uri, 303, null);
        } else {
            sendRedirect("/", 303, null);
        }
    }
    
    
    /** Returns the claims configured for the client of the access token that is passed
     *  as Bearer token in the 'Authorization' header.
     */
    private final void handleUserInfo(Connection con) {
        // parse request
        HttpRequest3 request = getRequest();
        try {
            String[] adn = request.getHeaders("Authorization");
            
            if (null==adn) {
                throw new UserInfoException("OAuth UserInfo Request is missing the 'Authorization' header.", 1);
            }
            // Only the first Authorization header is used. The token is whatever follows the first
            // seven characters, trimmed; for example, 'Bearer abc ' gives 'abc'.
            String ad = adn[0];
            if (!(ad.startsWith("Bearer"))) {
                throw new UserInfoException("OAuth UserInfo Request' 'Authorization' header does not start with 'Bearer': "+ad, 1);
            }
            OAuthSession oauth;
            try {
                String oauthToken = ad.substring(7).trim();
                oauth = OAuthSessionManager.getInstance().findByAccessToken(oauthToken);
            } 
            catch (OAuthException e1) {
                // Any token lookup failure becomes error code 2, with the lookup's message
                // appended.
                throw new UserInfoException("Could not retrieve the external GUID of the Acme ID at the UserInfo endpoint: " + e1.getMessage(), 2, e1);
            }

            OidcClient oidcClient = oauth.getOidcClient();
            Map<String, Object> jsonMap = new HashMap<String, Object>();
            OidcTokenAttribute[] attrs;
            boolean sub = false;
            try {
                // The claims configured for the client are fetched for the token's user. Each
                // claim becomes a JSON field holding its list of values, and a later attribute
                // with the same name replaces an earlier one.
                attrs = OidcTokenService.fetchClaims(oidcClient, oauth.getUserName(), getEffectiveOrgId(), con);
            } catch (StatusException | ErrorCodeException e) {
                throw new UserInfoException("Could not assemble the claims for the OpenID Connect UserInfo endpoint has been configured for the client " + oidcClient.getClientId(), 2, e);
            }
            for (OidcTokenAttribute attr: attrs){
                if ("sub".equalsIgnoreCase(attr.getName())){
                    sub=true;
                }
                jsonMap.put(attr.getName(), attr.getValues());
            }
            
            // The session's subject, when set, overrides any configured sub claim. The reply is
            // refused unless sub came from at least one of the two sources.
            String subject = oauth.getSubject();
            if (null != subject) {
                jsonMap.put("sub", subject);
                sub = true;
            }
            
            if (!sub) {
                throw new UserInfoException("No value for the 'sub' claim for the OpenID Connect UserInfo endpoint has been configured for the client " + oidcClient.getClientId(), 2);
            } 

            requestType = 1;
            sendText(JsonFormatter.toJson(jsonMap));
            return; 
        }
        catch (UserInfoException e) {
            // The error goes out with the HTTP status carried by the exception and the error name
            // in quotes.
            Logger.logError("Query at my OpenID Userinfo endpoint failed: " + e.getMessage());
            String resp = "error=\"" + e.getErrorName() + "\""; // error response
            sendErrorResponse(e.getHttpStatus(), (String) null, resp);
        }
    }

   
}
