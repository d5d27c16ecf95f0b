/*
 * Gets OAuth access tokens from one token endpoint and sends requests that carry them as bearer
 * tokens. An earlier code grant can supply a delegated access token and refresh token. An app
 * token is fetched only when first needed, through the client-credentials grant.
 * sendWithBearerToken picks one kind of token. On a 401 it refreshes or re-requests that token
 * once, and on a 403 it switches once to the other kind. The client-credentials, refresh and code
 * grants all require a JSON content type, an access_token and an integer expires_in. The
 * JWT-bearer and basic-auth grants only require an access_token.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class TokenRequest {
    protected String tokenEndpoint;
    /**
     * The constructor never sets this, so it stays 0 unless other code assigns it. Every request
     * path except the code grant passes it along.
     */
    protected int connectTimeout;
    /**
     * Only the calls to HttpRequest.httpRequest read this. The refresh paths build HttpRequest2
     * objects, and the code grant builds a CodeGrantExchange, without it.
     */
    boolean useUrlConnection;
    protected TlsSessionCache trustConfig;
    /**
     * Only requestTokenByAuthorizationCode reads this. The other requests use trustConfig instead.
     */
    private TlsConfig authContext;
    protected String clientId;
    protected String clientSecret;
    private String scope;
    /**
     * Starts as the token from the code-grant result. Only refreshAccessToken replaces it, and
     * sendWithBearerToken reads it again on each pass of its loop.
     */
    private String accessToken;
    /**
     * Null until sendWithBearerToken first needs an app token. It is then fetched with the
     * client-credentials grant and GraphApiClient.defaultScope, and fetched again after a 401.
     */
    private String appAccessToken;
    /**
     * Starts true but becomes false when no code-grant result is given. sendWithBearerToken
     * overwrites it with the kind of token used in its last successful request.
     */
    private boolean preferDelegatedToken = true;
    protected String refreshToken;
    private String redirectUri;
    /**
     * By default the response size passed to the request layer has no real limit.
     */
    protected int maxResponseSize = Integer.MAX_VALUE;

    /**
     * The tokens and redirect URI all come from codeGrantResult, when one is given. The scope here
     * is the one that refreshAccessToken and the code grant send, not the one used for the app
     * token.
     */
    public TokenRequest(String tokenEndpoint, TlsSessionCache trustConfig, TlsConfig authContext, String clientId, String clientSecret, String scope, AuthOptions codeGrantResult, boolean useUrlConnection) {
        this.tokenEndpoint = tokenEndpoint;
        this.trustConfig = trustConfig;
        this.authContext = authContext;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        if (null != codeGrantResult) {
            this.accessToken = codeGrantResult.getAccessToken();
            this.refreshToken = codeGrantResult.getRefreshToken();
            this.redirectUri = codeGrantResult.getRedirectUri();
        } else {
            // With no delegated tokens, bearer requests start with the app token. A 403 on that
            // token still makes sendWithBearerToken switch to the delegated token, which is then
            // null.
            this.preferDelegatedToken = false;
        }
        this.scope = scope;
        this.useUrlConnection = useUrlConnection;
        // tokens are only logged as present or absent
        Logger.logVerbose("OAuth client created for tokenEndpointUrl='" + tokenEndpoint + "' with clientId='" + clientId + "', accessTokenDelegated='" + (null == this.accessToken ? null : "***") + "', refreshToken='" + (null == this.refreshToken ? null : "***") + "', redirectUriDelegated='" + this.redirectUri + "', preferDelegatedToken=" + this.preferDelegatedToken + ", scopeDelegated='" + scope + "', useUrlConn=" + this.useUrlConnection);
    }

    /**
     * Posts a client-credentials grant and returns the new access token without storing it.
     * sendWithBearerToken is the caller in this class that stores it, in appAccessToken. A missing
     * client id or secret fails with IOException before anything is sent.
     */
    @NotNull
    public String requestClientCredentialsToken(String scope) throws ParseException, IOException, UnsupportedEncodingException {
        if (null == this.clientSecret || null == this.clientId) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " since client_id and client_secret have not been specified.");
        }
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        // This check runs after the credential check and before the request, so a null scope ends
        // in NullPointerException rather than IOException.
        Objects.requireNonNull(scope, "Client credentials grant requires a scope.");
        String content = "client_id=" + StringUtils.urlEncode(this.clientId) + "&client_secret=" + StringUtils.urlEncode(this.clientSecret) + "&grant_type=client_credentials&scope=" + StringUtils.urlEncode(scope);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        HttpResponse response;
        try {
            response = HttpRequest.httpRequest(this.tokenEndpoint, "POST", headers, contentBytes, "application/x-www-form-urlencoded", false, this.useUrlConnection, this.trustConfig, this.connectTimeout, this.maxResponseSize, null, false);
        } catch (Exception ecConn) {
            // Every failure to send or read the response, whatever its type, comes back as an
            // IOException carrying the cause.
            throw new IOException("Could not send an OAuth client credentials grant to " + this.tokenEndpoint + " due to : " + ecConn.getMessage(), ecConn);
        }
        String responseMimeType = response.getContentType();
        boolean isJson = false;
        // A missing Content-Type header counts as not JSON. The prefix test still accepts values
        // with parameters, such as "application/json; charset=utf-8".
        if (null != responseMimeType) {
            isJson = responseMimeType.toLowerCase().startsWith("application/json");
        }
        if (!isJson) {
            throw new ParseException("The OAuth client credentials grant response from " + this.tokenEndpoint + " is no JSON but " + responseMimeType, 0);
        }
        String responseString = null;
        try {
            String responseCharset = response.getCharset();
            // The body is decoded with the charset the response declares, or with UTF-8 when it
            // declares none.
            responseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            JsonObject jsobResult = JsonParser.parse(responseString);
            String accessToken_Delegated = jsobResult.getString("access_token");
            if (null == accessToken_Delegated) {
                throw new ParseException("access_token missing in the OAuth client credentials grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            // expires_in is read only to check it: it must be present and parse as an int, and its
            // value is then thrown away. For example, "3600" passes, while "1h" or "" throws
            // ParseException.
            String expiresIn = jsobResult.getString("expires_in");
            if (null == expiresIn) {
                throw new ParseException("expires_in missing in the OAuth client credentials grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            try {
                Integer.parseInt(expiresIn);
            } catch (Exception ecParseEI) {
                throw new ParseException("expires_in is no number in the OAuth client credentials grant response from " + this.tokenEndpoint + ": " + responseString + ", " + ecParseEI.getMessage(), 0);
            }
            // The granted scope may differ from the one requested. It is only written to the trace
            // log and never checked.
            String scope_Delegated = jsobResult.getString("scope");
            if (null != scope_Delegated) {
                Logger.logTrace("The scope of the received access token is: '" + scope_Delegated + "'.");
            }
            return accessToken_Delegated;
        } catch (JsonTypeException ecJt) {
            String errMsg = "Unparseable OAuth client credentials grant response from " + this.tokenEndpoint + ": " + responseString;
            Logger.logException(ecJt, errMsg);
            throw new ParseException(errMsg + ": " + ecJt.getMessage(), 0);
        }
    }

    /**
     * sendWithBearerToken calls this after the server rejects the delegated token with a 401. It
     * sends the stored client id, scope, refresh token, redirect URI and secret. On success it
     * replaces both the delegated access token and the refresh token.
     */
    private final void refreshAccessToken() throws ParseException, IOException, UnsupportedEncodingException {
        if (null == this.refreshToken) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " since no refresh token is available.");
        }
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        String content = "client_id=" + StringUtils.urlEncode(this.clientId) + "&scope=" + StringUtils.urlEncode(this.scope) + "&refresh_token=" + StringUtils.urlEncode(this.refreshToken) + "&redirect_uri=" + StringUtils.urlEncode(this.redirectUri) + "&grant_type=refresh_token&client_secret=" + StringUtils.urlEncode(this.clientSecret);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        HttpRequest connection;
        HttpResponse response;
        try {
            connection = new HttpRequest2(this.tokenEndpoint, "POST", this.trustConfig, this.connectTimeout, this.maxResponseSize, null, false, 30, headers, contentBytes, "application/x-www-form-urlencoded", false);
            connection.send();
            response = connection.readResponse(false);
        } catch (Exception ecConn) {
            throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpoint + " due to : " + ecConn.getMessage(), ecConn);
        }
        // Only the first Content-Type value is checked. The error message lists every value, or
        // "<null>" when the header is absent.
        String[] responseMimeType = connection.getHeaderValues("Content-Type");
        boolean isJson = false;
        if (null != responseMimeType && responseMimeType.length > 0) {
            isJson = responseMimeType[0].toLowerCase().startsWith("application/json");
        }
        if (!isJson) {
            throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpoint + " is no JSON but " + (null == responseMimeType ? "<null>" : Arrays.asList(responseMimeType)), 0);
        }
        String responseString = null;
        try {
            String responseCharset = response.getCharset();
            responseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            JsonObject jsobResult = JsonParser.parse(responseString);
            // Fields are assigned only after all checks pass, so a rejected response keeps the
            // stored tokens.
            String newAccessToken = jsobResult.getString("access_token");
            if (null == newAccessToken) {
                throw new ParseException("access_token missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            String expiresIn = jsobResult.getString("expires_in");
            if (null == expiresIn) {
                throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            try {
                Integer.parseInt(expiresIn);
            } catch (Exception ecParseEI) {
                throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString + ", " + ecParseEI.getMessage(), 0);
            }
            // Here a refresh_token is required. The code grant, by contrast, only logs a warning
            // when one is missing.
            String newRefreshToken = jsobResult.getString("refresh_token");
            if (null == newRefreshToken) {
                throw new ParseException("refresh_token missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            this.accessToken = newAccessToken;
            this.refreshToken = newRefreshToken;
        } catch (JsonTypeException ecJt) {
            String errMsg = "Unparseable OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString;
            Logger.logException(ecJt, errMsg);
            throw new ParseException(errMsg + ": " + ecJt.getMessage(), 0);
        }
    }

    /**
     * Works like refreshAccessToken, but takes the scope from the argument and sends no
     * redirect_uri. It returns the new access token without storing it, so the accessToken field
     * stays as it was while the refresh token is replaced.
     */
    protected String refreshAccessTokenWithScope(String scope) throws ParseException, IOException, UnsupportedEncodingException {
        if (null == this.refreshToken) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " since no refresh token is available.");
        }
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        String content = "client_id=" + StringUtils.urlEncode(this.clientId) + "&scope=" + StringUtils.urlEncode(scope) + "&refresh_token=" + StringUtils.urlEncode(this.refreshToken) + "&grant_type=refresh_token&client_secret=" + StringUtils.urlEncode(this.clientSecret);
        byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
        HttpRequest connection;
        HttpResponse response;
        try {
            connection = new HttpRequest2(this.tokenEndpoint, "POST", this.trustConfig, this.connectTimeout, this.maxResponseSize, null, false, 30, headers, contentBytes, "application/x-www-form-urlencoded", false);
            connection.send();
            response = connection.readResponse(false);
        } catch (Exception ecConn) {
            throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpoint + " due to : " + ecConn.getMessage(), ecConn);
        }
        String[] responseMimeType = connection.getHeaderValues("Content-Type");
        // The same JSON test as in the other grants, folded into one expression. A missing or
        // empty header gives false.
        boolean isJson = null != responseMimeType && responseMimeType.length > 0 && responseMimeType[0].toLowerCase().startsWith("application/json");
        if (!isJson) {
            throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpoint + " is no JSON but " + (null == responseMimeType ? "<null>" : Arrays.asList(responseMimeType)), 0);
        }
        String responseString = null;
        try {
            String responseCharset = response.getCharset();
            responseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            JsonObject jsobResult = JsonParser.parse(responseString);
            String accessToken_Delegated = jsobResult.getString("access_token");
            if (null == accessToken_Delegated) {
                throw new ParseException("access_token missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            String expiresIn = jsobResult.getString("expires_in");
            if (null == expiresIn) {
                throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            try {
                Integer.parseInt(expiresIn);
            } catch (Exception ecParseEI) {
                throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString + ", " + ecParseEI.getMessage(), 0);
            }
            // The refresh token returned here is the one later refreshes must use.
            String newRefreshToken = jsobResult.getString("refresh_token");
            if (null == newRefreshToken) {
                throw new ParseException("refresh_token missing in the OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            this.refreshToken = newRefreshToken;
            return accessToken_Delegated;
        } catch (JsonTypeException ecJt) {
            String errMsg = "Unparseable OAuth refresh token grant response from " + this.tokenEndpoint + ": " + responseString;
            Logger.logException(ecJt, errMsg);
            throw new ParseException(errMsg + ": " + ecJt.getMessage(), 0);
        }
    }

    /**
     * Exchanges an authorization code for tokens. code and redirectUri are required, and so is at
     * least one of the client secret or the PKCE verifier. Only the refresh token is stored on
     * this instance. The access token goes back to the caller inside the returned AuthOptions.
     */
    @NotNull
    public AuthOptions requestTokenByAuthorizationCode(String code, String redirectUri, String codeVerifier) throws ParseException, IOException, UnsupportedEncodingException {
        if (code == null) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " via authorization code since no code is given.");
        }
        if (redirectUri == null) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " via authorization code since no redirectUri is given.");
        }
        if (this.clientSecret == null && codeVerifier == null) {
            throw new IOException("Cannot request a new access token from " + this.tokenEndpoint + " via authorization code since neither client secret nor PKCE code verifier are given.");
        }
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        // Optional parts are left out when they are null. For example, with a secret, no verifier
        // and no scope, the body is
        // client_id=..&client_secret=..&grant_type=authorization_code&code=..&redirect_uri=..
        StringBuilder sbContent = new StringBuilder("client_id=");
        sbContent.append(StringUtils.urlEncode(this.clientId));
        if (null != this.clientSecret) {
            sbContent.append("&client_secret=");
            sbContent.append(StringUtils.urlEncode(this.clientSecret));
        }
        if (null != codeVerifier) {
            sbContent.append("&code_verifier=");
            sbContent.append(StringUtils.urlEncode(codeVerifier));
        }
        sbContent.append("&grant_type=authorization_code");
        if (null != this.scope) {
            sbContent.append("&scope=");
            sbContent.append(StringUtils.urlEncode(this.scope));
        }
        sbContent.append("&code=");
        sbContent.append(StringUtils.urlEncode(code));
        sbContent.append("&redirect_uri=");
        sbContent.append(StringUtils.urlEncode(redirectUri));
        byte[] contentBytes = sbContent.toString().getBytes(StandardCharsets.UTF_8);
        HttpRequest connection;
        HttpResponse response;
        try {
            // This request goes through CodeGrantExchange with authContext, not through the
            // trustConfig path that the other grants use.
            connection = new CodeGrantExchange(this.tokenEndpoint, "POST", 30, headers, contentBytes, "application/x-www-form-urlencoded", this.authContext, null);
            connection.send();
            response = connection.readResponse(false);
        } catch (Exception ecConn) {
            throw new IOException("Could not send an OAuth code authorization grant to " + this.tokenEndpoint + " due to : " + ecConn.getMessage(), ecConn);
        }
        String[] responseMimeType = connection.getHeaderValues("Content-Type");
        boolean isJson = false;
        if (null != responseMimeType && responseMimeType.length > 0) {
            isJson = responseMimeType[0].toLowerCase().startsWith("application/json");
        }
        if (!isJson) {
            throw new ParseException("The OAuth code authorization grant response from " + this.tokenEndpoint + " is no JSON but " + (null == responseMimeType ? "<null>" : Arrays.asList(responseMimeType)), 0);
        }
        String responseString = null;
        String accessToken;
        String credentialCode;
        try {
            String responseCharset = response.getCharset();
            responseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            JsonObject jsobResult = JsonParser.parse(responseString);
            accessToken = jsobResult.getString("access_token");
            if (null == accessToken) {
                throw new ParseException("access_token missing in the OAuth code authorization grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            // This assignment runs before the expires_in check. So the new refresh token, or null,
            // replaces the old one even if that check then throws. A missing token only logs a
            // warning.
            this.refreshToken = jsobResult.getString("refresh_token");
            if (null == this.refreshToken) {
                Logger.logWarning("The received response from the token endpoint " + this.tokenEndpoint + " does not contain a refresh_token. API calls to the resource server will only be possible until the access token expires. In case of Microsoft Azure the value 'offline_access' must be specified in the requested scope in order to get a refresh_token.");
            }
            String expiresIn = jsobResult.getString("expires_in");
            if (null == expiresIn) {
                throw new ParseException("expires_in missing in the OAuth code authorization grant response from " + this.tokenEndpoint + ": " + responseString, 0);
            }
            try {
                Integer.parseInt(expiresIn);
            } catch (Exception ecParseEI) {
                throw new ParseException("expires_in is no number in the OAuth code authorization grant response from " + this.tokenEndpoint + ": " + responseString + ", " + ecParseEI.getMessage(), 0);
            }
            // credentialID is optional and stays null when the response has no such field.
            credentialCode = jsobResult.getString("credentialID");
        } catch (JsonTypeException ecJt) {
            String errMsg = "Unparseable OAuth code authorization grant response from " + this.tokenEndpoint + ": " + responseString;
            Logger.logException(ecJt, errMsg);
            throw new ParseException(errMsg + ": " + ecJt.getMessage(), 0);
        }
        // The result carries the redirectUri argument, not the redirectUri field set from the
        // constructor.
        return new AuthOptions(accessToken, this.refreshToken, redirectUri, credentialCode);
    }

    /**
     * Sends one request with a bearer token and retries inside a loop. For example, with the
     * delegated token preferred: a 401 refreshes the token and sends again. A second 401 then
     * throws, because didntWorkYet_Delegated is now false. A 403 switches once to the app token
     * and fetches it if needed, and any later failure throws.
     */
    protected HttpResponse sendWithBearerToken(String urlResource, String method, Map<String, String> headers, byte[] content, String bodyMimeType, boolean keepResponse) throws StatusException {
        HttpResponse response = null;
        // In the code shown, these two values stay at null and false for every request.
        FileHandler fileHandler = null;
        boolean pkiAuth = false;
        boolean retry = false;
        boolean didntWorkYet_Delegated = true;
        boolean didntWorkYet_App = true;
        // set once the request was retried with the other kind of token after a 403
        boolean tokenSwitched = false;
        boolean useDelegatedToken = this.preferDelegatedToken;
        do {
            // A fresh map is built on every pass, so the caller's headers are never changed and
            // the Authorization header from the previous attempt is replaced.
            Map sendHeaders = new HashMap();
            if (headers != null) {
                sendHeaders.putAll(headers);
            }
            // The fields are read again on each pass, so a token refreshed in the previous pass is
            // used here.
            String accessTokenBearer = useDelegatedToken ? this.accessToken : this.appAccessToken;
            if (!useDelegatedToken) {
                try {
                    if (null == this.appAccessToken) {
                        // Clearing the flag before the fetch means a 401 on a token that was just
                        // fetched is not retried. The method throws instead.
                        didntWorkYet_App = false;
                        this.appAccessToken = requestClientCredentialsToken(GraphApiClient.defaultScope);
                        accessTokenBearer = this.appAccessToken;
                    }
                } catch (Exception ecAppTk) {
                    throw new StatusException("Could not get the first OAuth access token for application permissions: " + ecAppTk.getMessage(), ecAppTk);
                }
            }
            // Reached with a null delegated token, for example after switching when no code grant
            // was given. This throws NullPointerException instead of sending.
            Objects.requireNonNull(accessTokenBearer, "Cannot send request with bearer token since the token is null. useDelegatedToken=" + useDelegatedToken);
            sendHeaders.put("Authorization", "Bearer " + accessTokenBearer);
            sendHeaders.put("Accept", "application/json");
            try {
                response = HttpRequest.httpRequest(urlResource, method, sendHeaders, content, bodyMimeType, keepResponse, this.useUrlConnection, this.trustConfig, this.connectTimeout, this.maxResponseSize, fileHandler, pkiAuth);
                retry = false;
            } catch (StatusException ecStatus) {
                // There is at most one 401 retry per kind of token. Each didntWorkYet flag is
                // cleared as soon as that kind of token is renewed.
                if (ecStatus.getStatus() == 401 && (useDelegatedToken ? didntWorkYet_Delegated : didntWorkYet_App)) {
                    Logger.logTrace("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app") + ") not accepted by the server (status 401). Will request a new access token.");
                    retry = true;
                    try {
                        if (useDelegatedToken) {
                            if (this.refreshToken != null) {
                                didntWorkYet_Delegated = false;
                                refreshAccessToken();
                            } else {
                                Logger.logTrace("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app") + ") not accepted by the server (status 403). Will send the request again using the " + (useDelegatedToken ? "app" : "delegated") + " access token.");
                                tokenSwitched = true;
                                retry = true;
                                useDelegatedToken = !useDelegatedToken;
                            }
                        } else {
                            didntWorkYet_App = false;
                            this.appAccessToken = requestClientCredentialsToken(GraphApiClient.defaultScope);
                        }
                    } catch (Exception e) {
                        throw new StatusException("Could not get a new OAuth access token: " + e.getMessage(), e);
                    }
                } else if (tokenSwitched || ecStatus.getStatus() != 403) {
                    if (ecStatus.getStatus() == 404) {
                        throw new StatusException(ecStatus.getStatus(), "Failed (404) to send the request authenticated with an OAuth bearer token: " + ecStatus.getMessage(), ecStatus);
                    }
                    throw new StatusException(ecStatus.getStatus(), "Failed to send the request authenticated with an OAuth bearer token: " + ecStatus.getMessage(), ecStatus);
                } else {
                    Logger.logTrace("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app") + ") not accepted by the server (status 403). Will send the request again using the " + (useDelegatedToken ? "app" : "delegated") + " access token.");
                    tokenSwitched = true;
                    retry = true;
                    useDelegatedToken = !useDelegatedToken;
                }
            } catch (IOException ecConn) {
                throw new StatusException("IO error when sending the request authenticated with an OAuth bearer token: " + ecConn.getMessage(), ecConn);
            }
        } while (retry);
        // Only reached after a successful request. Later calls then start with the kind of token
        // that worked.
        this.preferDelegatedToken = useDelegatedToken;
        return response;
    }

    /**
     * Posts a JWT-bearer grant and returns only the access token, without storing anything. It
     * sends no Accept header and does not check the response content type or expires_in. Every
     * failure is thrown as a StatusException.
     */
    public String requestTokenWithJwtBearer(String jwtAssertionPlain) throws StatusException {
        String content;
        try {
            // Only the grant-type value is URL-encoded. The assertion is added as given, so the
            // caller must pass a value that is already valid inside form data.
            content = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") + "&assertion=" + jwtAssertionPlain;
        } catch (UnsupportedEncodingException ex3) {
            throw new StatusException("Error when encoding request for OAuth Token Endpoint': " + ex3.getMessage(), ex3);
        }
        HttpResponse response;
        String tokenResponseString;
        try {
            String contentType = "application/x-www-form-urlencoded";
            Logger.logVerbose("POST " + this.tokenEndpoint + " with signed JWT as authorization grant and content type '" + contentType + "'");
            response = HttpRequest.httpRequest(this.tokenEndpoint, "POST", null, content.getBytes(StandardCharsets.UTF_8), contentType, false, this.useUrlConnection, this.trustConfig, this.connectTimeout, this.maxResponseSize, null, false);
            tokenResponseString = null;
        } catch (Exception ex2) {
            Logger.logError("Error while getting response for " + this.tokenEndpoint);
            throw new StatusException("Error getting response from OAuth Token Endpoint': " + ex2.getMessage(), ex2);
        }
        JsonObject json;
        try {
            String responseCharset = response.getCharset();
            tokenResponseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            Logger.logVerbose("Response from OAuth Token Endpoint received (" + tokenResponseString.length() + " characters).");
            json = JsonParser.parse(tokenResponseString);
        } catch (Exception ex) {
            Logger.logError("Unparseable OAuth token response for request on url " + this.tokenEndpoint + " : " + tokenResponseString);
            throw new StatusException("Could not parse the JSON response of the OAuth token endpoint: " + ex.getMessage(), ex);
        }
        String result = null;
        // A null parse result is treated like a response without an access_token and gets the same
        // error.
        if (null != json) {
            result = json.getString("access_token");
        }
        if (null == result) {
            Logger.logError("Unexpected Result From Token Endpoint. Request:" + content + " Response: " + tokenResponseString);
            throw new StatusException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: " + this.tokenEndpoint + " Request:" + content + " Response: " + tokenResponseString);
        }
        return result;
    }

    /**
     * Exchanges an authorization code while sending the client credentials in a Basic header. It
     * returns the whole parsed JSON object, so the caller can read fields such as refresh_token.
     * Nothing is stored on this instance.
     */
    @NotNull
    public JsonObject requestTokenWithBasicAuth(@NotNull String code, @NotNull String redirectUri) throws StatusException {
        String content;
        try {
            content = "grant_type=authorization_code&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") + "&code=" + URLEncoder.encode(code, "UTF-8");
        } catch (UnsupportedEncodingException ex22) {
            throw new StatusException("Error when encoding request for OAuth Token Endpoint': " + ex22.getMessage(), ex22);
        }
        Map headers = new HashMap();
        headers.put("Accept", "application/json");
        try {
            // The id and secret are each URL-encoded, joined with ':' and then Base64-encoded. For
            // example, id "a b" and secret "s:1" become "a+b:s%3A1" before the Base64 step.
            headers.put("Authorization", "Basic " + Base64Codec.encode(URLEncoder.encode(this.clientId, "UTF-8") + ":" + URLEncoder.encode(this.clientSecret, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new StatusException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
        }
        HttpResponse response;
        String tokenResponseString;
        try {
            String contentType = "application/x-www-form-urlencoded";
            Logger.logVerbose("POST " + this.tokenEndpoint + " with Basic Auth and Auth Code as authorization grant and content type '" + contentType + "'");
            response = HttpRequest.httpRequest(this.tokenEndpoint, "POST", headers, content.getBytes(StandardCharsets.UTF_8), contentType, false, this.useUrlConnection, this.trustConfig, this.connectTimeout, this.maxResponseSize, null, false);
            tokenResponseString = null;
        } catch (Exception ex2) {
            Logger.logError("Error while getting response for " + this.tokenEndpoint);
            throw new StatusException("Error getting response from OAuth Token Endpoint': " + ex2.getMessage(), ex2);
        }
        JsonObject json;
        try {
            String responseCharset = response.getCharset();
            tokenResponseString = new String(response.getBody(), responseCharset == null ? "UTF-8" : responseCharset);
            Logger.logVerbose("Response from OAuth Token Endpoint received (" + tokenResponseString.length() + " characters).");
            json = JsonParser.parse(tokenResponseString);
        } catch (Exception ex) {
            Logger.logError("Unparseable OAuth token response for request on url " + this.tokenEndpoint + " : " + tokenResponseString);
            throw new StatusException("Could not parse the JSON response of the OAuth token endpoint: " + ex.getMessage(), ex);
        }
        // A null parse result gets its own "empty response" error, separate from the missing
        // access_token check that follows.
        if (null == json) {
            Logger.logError("Unexpected Result From Token Endpoint. Request:" + content + " Response: " + tokenResponseString);
            throw new StatusException("Received empty response in the JSON response of the OAuth token endpoint for URL: " + this.tokenEndpoint + " Request:" + content + " Response: " + tokenResponseString);
        }
        String result = json.getString("access_token");
        if (null == result) {
            Logger.logError("Unexpected Result From Token Endpoint. Request:" + content + " Response: " + tokenResponseString);
            throw new StatusException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: " + this.tokenEndpoint + " Request:" + content + " Response: " + tokenResponseString);
        }
        return json;
    }
}
