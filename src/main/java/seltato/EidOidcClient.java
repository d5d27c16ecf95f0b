/*
 * Runs the server side of an OpenID Connect authorization-code login against an eID identity
 * provider. buildAuthRequestUrl builds the URL the browser is sent to, and handleEidRequest later
 * receives the provider's redirect back. handleEidRequest checks the licence and the
 * organisation's eID config inside a database transaction, then hands off to handleRedirect.
 * handleRedirect exchanges the code for tokens and checks the ID token and the userinfo JWT
 * against the provider's key set, client id and issuer. It then stores the parsed attributes in
 * the matching EidServerSession. Every endpoint URL comes from the discovery document, which is
 * held in a static per-URL cache shared by all threads; failures mark the session FAILED and
 * redirect the browser.
 */
package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

/**
 * EidOidcClient handles the requests and responses of the AusweisIDent
 * identification process. It also verifies the tokens and parses the
 * attributes from the result.
 */
public class EidOidcClient
{
    /**
     * Cache for the openid configuration
     */
    private static Map<String, KeyValuePair<JsonObject, Date>> configCache = new ConcurrentHashMap<>(1);


    /**
     * get the OpenID-Configuration (discovery endpoint)
     *
     * @throws StatusException If the discovery endpoint is unavailable or not configured correctly
     */
    @NotNull
    public static JsonObject getOpenIdConfiguration(@NotNull String url)
        throws JsonParseException, IOException, StatusException
    {
        // Read without taking the lock, so concurrent callers get a cached document without
        // waiting; only a missing or stale entry goes through the synchronized loader.
        KeyValuePair<JsonObject, Date> entry = configCache.get(url);

        // An entry counts as fresh only while its timestamp is strictly after the cutoff from
        // DateUtils.minutesFromNow(-3); otherwise the loader is called without forcing a refresh
        // and re-checks the entry itself.
        if (entry == null || entry.getValue().after(DateUtils.minutesFromNow(-3)) == false)
        {
            // Refresh OpenID Configuration if needed
            return loadOpenIdConfiguration(url, false);
        }

        Logger.logVerbose("Open ID Configuration found in cache for " + url);

        // Returns the stored object, so every caller within the freshness window shares the same
        // JsonObject instance.
        return entry.getKey();
    }

    /**
     * Get the OpenID-Configuration (discovery endpoint)
     *
     * @param url          url to download the discovery endpoint from
     * @param forceRefresh true if the cache should be refreshed.
     * @throws StatusException If the discovery endpoint is unavailable or not configured correctly
     */
    @NotNull
    public static synchronized JsonObject loadOpenIdConfiguration(@NotNull String url, boolean forceRefresh)
        throws JsonParseException, IOException, StatusException
    {
        // Looked up again because this method is synchronized: another thread may have reloaded
        // the entry while this caller waited for the lock, and that copy is then reused unless a
        // refresh is forced.
        KeyValuePair<JsonObject, Date> entry = configCache.get(url);

        if (entry != null)
        {
            Logger.logVerbose("Open ID Configuration found in cache for " + url);

            // A stale entry is removed from the map before downloading, so if the download throws,
            // the next caller finds no entry and tries again.
            if (entry.getValue().before(DateUtils.minutesFromNow(-3)))
            {
                Logger.logVerbose("Open ID Configuration has expired -> removing cached version");

                entry = null;
                configCache.remove(url);
            }
            else if (forceRefresh)
            {
                Logger.logVerbose("A fresh copy of the Open ID Configuration was requested -> removing cached version");

                // A forced refresh leaves the old entry in the map, so if the download fails,
                // other callers keep getting the previous document; a successful download
                // overwrites it via put.
                entry = null;
            }
        }

        if (entry == null)
        {
            Logger.logVerbose("Downloading Open ID Configuration from " + url);

            // Any download, parse or validation exception propagates from here and leaves the
            // cache unchanged.
            JsonObject openIdConfig = downloadOpenIdConfiguration(url);

            // The timestamp is taken after the download finishes, and the entry's age is measured
            // from it.
            entry = new KeyValuePair<>(openIdConfig, new Date());
            configCache.put(url, entry);

            Logger.logVerbose("Successfully downloaded Open ID Configuration from " + url);
        }

        return entry.getKey();
    }

    /**
     * Download the OpenID-Configuration (discovery endpoint)
     *
     * @throws StatusException If the discovery endpoint is unavailable or not configured correctly
     */
    @NotNull
    private static JsonObject downloadOpenIdConfiguration(@NotNull String url)
        throws JsonParseException, IOException, StatusException
    {
        // The discovery request uses the application's shared HTTP settings, TLS session cache and
        // timeouts.
        final AppContext appContext = AppContext.getInstance();
        final ServerOptions settings = appContext.getSettings();

        JsonObject openIdConfig
            = JsonParser.parse(
            HttpRequest.httpGet(
                url,
                settings.isUseJdkUrlConnection(),
                appContext.getTlsSessionCache(),
                appContext.getConnectTimeout(),
                appContext.getReadTimeout(),
                false)
                .getBytes());

        // The four endpoint keys are required because buildAuthRequestUrl, requestAccessToken,
        // fetchUserInfo and fetchJwks each read one of them; a document lacking any key is
        // rejected and never cached.
        if (openIdConfig.hasKey("authorization_endpoint") == false)
        {
            throw new StatusException("Open ID Configuration is missing the 'authorization_endpoint' key.");
        }

        if (openIdConfig.hasKey("token_endpoint") == false)
        {
            throw new StatusException("Open ID Configuration is missing the 'token_endpoint' key.");
        }

        if (openIdConfig.hasKey("userinfo_endpoint") == false)
        {
            throw new StatusException("Open ID Configuration is missing the 'userinfo_endpoint' key.");
        }

        if (openIdConfig.hasKey("jwks_uri") == false)
        {
            throw new StatusException("Open ID Configuration is missing the 'jwks_uri' key.");
        }

        return openIdConfig;
    }

    /**
     * Handle an incoming eID REST request
     */
    public static void handleEidRequest(@NotNull SecSignIdWebServer server)
    {
        AppContext appContext = AppContext.getInstance();

        // Without the eID licence the request is only logged, and the method returns before any
        // connection is opened.
        if (appContext.getLicence().isEidLicensed() == false)
        {
            Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            return;
        }

        Connection connection = null;

        try
        {
            // One connection spans the whole request, including the network calls in
            // handleRedirect, and is committed only if handling returns normally.
            connection = appContext.openConnection();

            // Check if the eID OIDC config is active
            EidConfigService eidConfigService = new EidConfigService(appContext, null);
            EidConfig config = eidConfigService.getConfig(server.getEffectiveOrgId(), connection);

            Long configType = EidConfigService.getConfigType(config);

            // Only config type 2 is handled here; a null or different type throws a 400 error that
            // the catch below turns into a rollback.
            if ((configType == null) || (configType.intValue() != 2))
            {
                throw new ErrorCodeException(
                    "eID service config is not set for orgid " + server.getEffectiveOrgId() + ". The active eID config is: " +
                        configType, 400);
            }

            RequestPath path = server.getPath();

            String methodName = path.getPath();

            // This is a prefix match, so any path beginning with eIdOidcResponse counts as the
            // provider's redirect; any other path is only logged, and the transaction is still
            // committed.
            if (methodName.startsWith("eIdOidcResponse"))
            {
                // The eID service has redirected back to our OIDC endpoint
                handleRedirect(server, config);
            }
            else
            {
                Logger.logError("Can't process eID request with path \"" + server.getPath() + "\"");
            }

            appContext.commit(connection);
        }
        catch (Exception e)
        {
            // Exceptions are not rethrown; they end in a rollback that receives a description and
            // the exception, so callers of handleEidRequest never see them.
            appContext.rollback(connection, "eID OIDC request failed", e);
        }
        finally
        {
            // Runs after both commit and rollback; connection is still null here if openConnection
            // threw.
            appContext.close(connection);
        }
    }

    /**
     * Handle a successful or failed eID identification.
     * If the identification was successful, store the result in the EidServerSession.
     *
     * Finally, redirect to the redirect url of the session.
     */
    private static void handleRedirect(@NotNull SecSignIdWebServer server, @NotNull EidConfig config)
        throws ErrorCodeException, ParseException, AuthException2, UnsupportedEncodingException,
               IOException
    {
        // If the call was a success, it contains the parameter "code"
        // If it was a failure, it contains the parameters "error" and "error_description"
        String code = server.getParameter("code");
        // State is expected to be the session name, optionally followed by "@switchedfromdesktop",
        // as echoed back by the provider.
        String state = server.getParameter("state");
        boolean switchedFromDesktop = false;
        EidServerSession serverSession = null;

        if (state != null)
        {
            // Example: "abc@switchedfromdesktop" splits into two parts and sets the flag; "abc"
            // gives one part and false; "a@b@c" gives three parts, so the flag stays false and the
            // session name is "a".
            String[] splits = StringUtils.urlDecode(state, StandardCharsets.UTF_8).split("@");
            switchedFromDesktop = ((splits.length == 2) && (splits[1].equals("switchedfromdesktop")));

            String sessionName = splits[0];

            // The lookup uses the effective organisation id as well as the session name.
            AbstractServerSession otherSession
                = AppContext.getInstance().getSessionManager().findSession(sessionName, server.getEffectiveOrgId());

            // These throws come before the code/error branches, so no failure redirect is sent;
            // the exception reaches handleEidRequest, which rolls back.
            if (otherSession == null)
            {
                throw new ErrorCodeException("Session " + sessionName + " does not exist.", 400);
            }

            if (otherSession instanceof EidServerSession == false)
            {
                throw new ErrorCodeException(
                    "Session " + sessionName + " is not of type EidServerSession but " + otherSession.getClass(), 400);
            }
            serverSession = (EidServerSession) otherSession;
        }

        String error = server.getParameter("error");
        String errorDescription = server.getParameter("error_description");

        // A code takes precedence: if both code and error are present, the error parameters are
        // ignored.
        if (code != null)
        {
            try
            {
                Logger.logVerbose("Received Success eID AusweisIDent redirect call");

                // Without a state there is no session to check the nonce against or to store the
                // results in.
                if (serverSession == null)
                {
                    throw new ErrorCodeException("eID response is missing state parameter", 400);
                }

                // The key set is downloaded on every redirect; only the discovery document is
                // cached.
                JsonObject jwks = fetchJwks(config);
                // The redirect URI is rebuilt with the same EidConfigService.getOidcResponseUrl
                // call that buildAuthRequestUrl uses, so both requests send the same value.
                JsonObject tokenResponse = requestAccessToken(config, code, EidConfigService.getOidcResponseUrl(config));

                // Verify the id token
                JsonParser2 idToken = new JsonParser2(tokenResponse.getString("id_token"));

                // Only RS256, RS384 and RS512 signatures are accepted, checked against the keys
                // array of the JWKS.
                if (idToken.verifySignature(Arrays.asList("RS256", "RS384", "RS512"), jwks.getArray("keys")) == false)
                {
                    throw new ErrorCodeException("id token in access token reply is not valid", 400);
                }

                // verify that the nonce in the id token is the same as the
                // nonce that we created on the start of the eID ident
                String expectedNonce = serverSession.getRequestId();
                // expectedNonce is dereferenced, so the session must carry a request id; a missing
                // nonce claim is null and fails the equality check.
                String nonce = idToken.getClaim("nonce");

                if (!expectedNonce.equals(nonce))
                {
                    throw new ErrorCodeException(
                        "id token contains the nonce " + nonce + " but we expected " + expectedNonce, 400);
                }

                // aud is read as a single string claim and must equal the client id exactly.
                String aud = idToken.getClaim("aud");

                if (!config.getOidcClientId().equals(aud))
                {
                    throw new ErrorCodeException(
                        "id token contains the aud " + aud + " but we expected " + config.getOidcClientId(), 400);
                }

                // azp must equal the client id as well.
                String azp = idToken.getClaim("azp");

                if (!config.getOidcClientId().equals(azp))
                {
                    throw new ErrorCodeException(
                        "id token contains the azp " + azp + " but we expected " + config.getOidcClientId(), 400);
                }

                // The issuer must equal the configured OIDC endpoint string exactly, the same base
                // used to build the discovery URL; even a trailing-slash difference fails.
                String iss = idToken.getClaim("iss");

                if (!config.getOidcEndpoint().equals(iss))
                {
                    throw new ErrorCodeException(
                        "id token contains the iss " + iss + " but we expected " + config.getOidcEndpoint(), 400);
                }

                // The access token from the token response authorises the userinfo request.
                HttpResponse userInfoResponse = fetchUserInfo(config, tokenResponse.getString("access_token"));
                String charset = userInfoResponse.getCharset();

                // Falls back to UTF-8 when the response names no charset; "UTF8" is an alias that
                // Java's String constructor accepts.
                if (charset == null)
                {
                    charset = "UTF8";
                }

                // Because this is a prefix check, "application/jwt; charset=..." passes; any other
                // body, such as a JSON error, is logged in full and fails the session.
                if (!userInfoResponse.getContentType().startsWith("application/jwt"))
                {
                    String userinfoToken = new String(userInfoResponse.getBytes(), charset);

                    Logger.logError(
                        "Result from UserInfo Endpoint is not of contentType application/jwt but " +
                            userInfoResponse.getContentType());
                    Logger.logWarning("UserInfo Token Received: " + userinfoToken);

                    // The session is failed and redirected here, and the throw then lands in the
                    // outer catch below.
                    redirectWithFailure("The User Info endpoint returned an error. Please check the logs." ,serverSession, server, switchedFromDesktop, config);
                    throw new ErrorCodeException("userinfo endpoint returned an error", 400);
                }

                JsonParser2 userInfoIdToken = new JsonParser2(new String(userInfoResponse.getBytes(), charset));

                // Uses the same algorithm list and keys as the ID token check.
                if (userInfoIdToken.verifySignature(Arrays.asList("RS256", "RS384", "RS512"),
                                                    jwks.getArray("keys")) == false)
                {
                    throw new ErrorCodeException("userinfo token JWT is not valid", 400);
                }

                // For the userinfo JWT only aud and iss are compared, not nonce or azp.
                aud = userInfoIdToken.getClaim("aud");

                if (!config.getOidcClientId().equals(aud))
                {
                    throw new ErrorCodeException(
                        "userinfo token contains the aud " + aud + " but we expected " + config.getOidcClientId(), 400);
                }

                iss = userInfoIdToken.getClaim("iss");

                if (!config.getOidcEndpoint().equals(iss))
                {
                    throw new ErrorCodeException(
                        "userinfo token contains the iss " + iss + " but we expected " + config.getOidcEndpoint(), 400);
                }

                EidAttributes attributes;
                try
                {
                    // Attributes are parsed before the licence is counted, so an unparsable
                    // response never reaches countEIdIdentification.
                    attributes = new EidAttributes(userInfoIdToken);
                }
                catch (ParseException e)
                {
                    redirectWithFailure("Can't parse the eID response attributes: " + e ,serverSession, server, switchedFromDesktop, config);
                    throw new ErrorCodeException(
                        "parsing the AusweisIDent response attributes returned an error", 400, e);
                }

                // A LicenceCounterException means the identification limit is reached; the
                // attributes are cleared and the session fails.
                try
                {
                    // Check if limit may be exceeded
                    LicenceCounters.getInstance().countEIdIdentification(1);
                }
                catch (LicenceCounterException le)
                {
                    serverSession.setIdentityAttributes(null);
                    redirectWithFailure("Server licence is exhausted for eID identifications. Please contact the support" ,serverSession, server, switchedFromDesktop, config);
                    throw new ErrorCodeException("eID licence error", 400, le);
                }


                // A session can be completed only once; a repeated redirect for a SUCCESSFUL or
                // FAILED session goes to redirectWithFailure, which sets the state to FAILED even
                // if it was SUCCESSFUL.
                if (serverSession.getState() == EidSessionState.SUCCESSFUL)
                {
                    String msg = "eID Server Session " + serverSession.getSessionId() +
                        " was already successfully completed. Can't do a second identification for this eID server session of user " +
                        serverSession.getIdentifier();

                    redirectWithFailure(msg ,serverSession, server, switchedFromDesktop, config);

                    throw new ErrorCodeException(msg, 400);
                }
                else if (serverSession.getState() == EidSessionState.FAILED)
                {
                    String msg = "eID Server Session " + serverSession.getSessionId() +
                        " has already failed. Can't do a second identification for this eID server session of user " +
                        serverSession.getIdentifier();

                    redirectWithFailure(msg ,serverSession, server, switchedFromDesktop, config);
                    throw new ErrorCodeException(msg, 400);
                }

                Logger.logTrace(
                    "eID identification process (AusweisIDent) was successful. Redirecting user to starting path and passing the requested attributes from the eID");

                // The attributes are stored first, then the state is set to SUCCESSFUL.
                serverSession.setIdentityAttributes(attributes);

                serverSession.setState(EidSessionState.SUCCESSFUL);

                String redirectUrl;
                // Example: for a base URL B the phone browser goes to
                // B/rest/v2/Eid/SwitchBackToDesktop with no result parameters, unlike the failure
                // path, which appends ResultMajor and ResultMinor.
                if (switchedFromDesktop)
                {
                    Logger.logVerbose(
                        "User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");

                    redirectUrl = "" + EidConfigService.getBaseUrl(config) +
                                  "/rest/v2/Eid/" +
                                  "SwitchBackToDesktop";
                }
                else
                {
                    redirectUrl = serverSession.getRedirectUrl();
                }
                // Status 303 makes the browser follow the redirect with a GET.
                server.sendRedirect(redirectUrl, 303, null);
            }
            catch (Exception ex)
            {
                // Any exception in the success branch fails the session with the exception's
                // message, and is then rethrown so handleEidRequest rolls back the transaction.
                redirectWithFailure(ex.getMessage() ,serverSession, server, switchedFromDesktop, config);

                throw ex;
            }
        }
        else if (error != null)
        {
            // Both values from the provider are copied into the failure reason, which
            // redirectWithFailure stores on the session.
            String msg =
                "Received Error in eID AusweisIDent redirect call. error=" + error + " errorDescription=" + errorDescription;

            Logger.logError(msg);

            redirectWithFailure(msg ,serverSession, server, switchedFromDesktop, config);
        }
        else
        {
            // Neither code nor error was sent; a session found through state is still marked
            // failed and redirected.
            String msg = "Received eID AusweisIDent redirect call with unknown parameters";

            Logger.logWarning(msg);
            redirectWithFailure(msg ,serverSession, server, switchedFromDesktop, config);
        }
    }

    /**
     * Set this eID Ident to failed and redirect the user
     */
    private static void redirectWithFailure(@NotNull String reason, @Nullable EidServerSession serverSession,
                                            @NotNull SecSignIdWebServer server, boolean switchedFromDesktop, @NotNull EidConfig config)
        throws ErrorCodeException
    {
        // Logged even when there is no session to update.
        Logger.logError(
            "Redirecting with failed eID server session because there was an error when processing the AusweisIDent OIDC response: " + reason);

        // With no session (no state parameter) nothing is stored or redirected, and the request
        // ends after the log line.
        if (serverSession != null)
        {
            serverSession.setState(EidSessionState.FAILED);
            serverSession.setFailureReason(reason);

            String redirectUrl;
            if (switchedFromDesktop)
            {
                Logger.logVerbose(
                    "User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");

                try
                {
                    // Example: the reason "a b" becomes ResultMinor=a+b, since URLEncoder encodes
                    // spaces as plus signs.
                    redirectUrl = ""+ EidConfigService.getBaseUrl(config) +
                                  "/rest/v2/Eid/" +
                                  "SwitchBackToDesktop" +
                                  "?ResultMajor=error" +
                                  "&ResultMinor=" + URLEncoder.encode(reason, StandardCharsets.UTF_8.name());
                }
                catch (UnsupportedEncodingException e)
                {
                    // UTF-8 is always supported by the JVM, so this catch only satisfies the
                    // checked exception.
                    throw new ErrorCodeException("Can't redirect because of an encoding error", 400, e);
                }
            }
            else
            {
                redirectUrl = serverSession.getRedirectUrl();
            }

            server.sendRedirect(redirectUrl, 303, null);
        }
    }


    /**
     * @return an URL where the user will be redirected to by the browser
     * This URL is used to init the eID identification.
     */
    @NotNull
    public static String buildAuthRequestUrl(@NotNull EidConfig config, @NotNull AuthRequestParams requestParams, boolean switchedFromDesktop,
                                             @Nullable String state, @Nullable String nonce)
        throws ErrorCodeException
    {
        String authEndpoint;
        try
        {
            // The discovery URL is the configured endpoint plus the well-known suffix, and the
            // document may come from the cache.
            JsonObject openIdConfig =
                getOpenIdConfiguration(config.getOidcEndpoint() + "/.well-known/openid-configuration");
            authEndpoint = openIdConfig.getString("authorization_endpoint");
        }
        catch (JsonParseException | IOException | StatusException e)
        {
            // All three discovery failures are wrapped in one ErrorCodeException with status 500.
            throw new ErrorCodeException(
                "Can't generate auth request because the auth endpoint can't be received", 500,
                e);
        }

        String encodedRedirectUrl;

        try
        {
            // Encoded so it can sit inside the query string; requestAccessToken later receives the
            // same value unencoded.
            encodedRedirectUrl = URLEncoder.encode(EidConfigService.getOidcResponseUrl(config), StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ErrorCodeException("Can't url encode the OIDC redirect url.", 500, e);
        }

        // Stays empty when there is no state, so the parameter is left out entirely.
        String encodedState = "";
        if (state != null)
        {
            try
            {
                encodedState = "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8.name());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ErrorCodeException("Can't url encode the OIDC state.", 500, e);
            }
        }

        String encodedClientId;
        try
        {
            encodedClientId = "&client_id=" + URLEncoder.encode(config.getOidcClientId(), StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new ErrorCodeException("Can't url encode the OIDC client id.", 500, e);
        }

        String encodedAcrValues;
        // acr_values is "browser" for the desktop-to-phone flow and "integrated" otherwise; one of
        // the two is always sent.
        if (switchedFromDesktop)
        {
            encodedAcrValues = "&acr_values=browser";
        }
        else
        {
            encodedAcrValues = "&acr_values=integrated";
        }

        // The URL is built as endpoint?params&response_type=code&redirect_uri=..., with
        // requestParams inserted verbatim right after the "?", so they must already be encoded and
        // must not begin with "&".
        String encodedNonce = "";
        if (nonce != null)
        {
            // The nonce is appended as given, without URL encoding.
            encodedNonce = "&nonce=" + nonce;
        }

        //@formatter:off
        String authRequestUrl = authEndpoint +
                           "?" + requestParams.getParams() +                              // range of the user attributes
                           "&response_type=code" +                                        // we want an authorization code as response
                           "&redirect_uri=" + encodedRedirectUrl +                        // we want to be redirected to a URL we specify here
                           encodedState +                                                 // Any state we want to pass to the OIDC response
                           encodedClientId +                                              // Our client id
                           encodedAcrValues +                                             // we need to specify if the user wants to scan with mobile device or local running ausweisapp
                           encodedNonce;                                                  // If we want to verify the nonce later
        //@formatter:on

        return authRequestUrl;
    }

    /**
     * @return a url safe token: the encoded SHA-256 digest of 32 random bytes.
     */
    @NotNull
    public static String generateRandomToken()
    {
        byte[] bytes = new byte[32];
        AppContext.getRandom().nextBytes(bytes);
        // The SHA-256 digest is always 32 bytes, whatever the input.
        Sha256Digest sha256 = new Sha256Digest();
        sha256.update(bytes);
        return HexUtil.encode(sha256.digest());
    }

    /**
     * Returns the provider's JSON Web Key Set, downloaded on each call from the jwks_uri in the
     * discovery document; any failure becomes a 500 ErrorCodeException.
     */
    @NotNull
    private static JsonObject fetchJwks(@NotNull EidConfig config)
        throws ErrorCodeException
    {
        // get the jwks_uri
        String jwksUri;
        try
        {
            jwksUri =
                getOpenIdConfiguration(config.getOidcEndpoint() + "/.well-known/openid-configuration").getString("jwks_uri");
        }
        catch (JsonParseException | IOException | StatusException e)
        {
            throw new ErrorCodeException(
                "Can't get jwks because the discovery endpoint can't be received", 500, e);
        }

        // get the JWKS
        AppContext appContext = AppContext.getInstance();
        ServerOptions settings = appContext.getSettings();

        JsonObject jwks;

        try
        {
            // Uses the same HTTP settings, shared TLS cache and timeouts as the discovery
            // download.
            jwks
                = JsonParser.parse(
                HttpRequest.httpGet(
                    jwksUri,
                    settings.isUseJdkUrlConnection(),
                    appContext.getTlsSessionCache(),
                    appContext.getConnectTimeout(),
                    appContext.getReadTimeout(),
                    false)
                    .getBytes());

            // Thrown inside the try, so the catch below wraps it as a 500 error, just like a
            // network failure; only the presence of keys is checked.
            if (jwks.hasKey("keys") == false)
            {
                throw new StatusException("JWKS is missing the 'keys' key.");
            }
        }
        catch (IOException | StatusException | JsonParseException e)
        {
            throw new ErrorCodeException(
                "Can't get jwks because the jwks endpoint can't be received", 500, e);
        }
        return jwks;
    }

    /**
     * Exchanges the authorization code at the token endpoint with the client id and secret through
     * requestTokenWithBasicAuth, and returns the parsed response from which handleRedirect reads
     * id_token and access_token.
     */
    @NotNull
    private static JsonObject requestAccessToken(@NotNull EidConfig config, @NotNull String code, @NotNull String redirectUrl)
        throws ErrorCodeException
    {
        // get the token_endpoint
        String tokenEndpoint;
        try
        {
            tokenEndpoint = getOpenIdConfiguration(config.getOidcEndpoint() +
                                                             "/.well-known/openid-configuration").getString("token_endpoint");
        }
        catch (JsonParseException | IOException | StatusException e)
        {
            throw new ErrorCodeException(
                "Can't get token_endpoint because the discovery endpoint can't be received", 500,
                e);
        }

        // Each exchange gets a new TLS session cache, unlike the other requests here, which use
        // the application-wide cache.
        TlsSessionCache tlsCache = new TlsSessionCache(AppContext.getRandom());

        // connect to the token endpoint and request the access token (to get at the attributes)
        TokenRequest tokenClient
            = new TokenRequest(
            tokenEndpoint,
            tlsCache,
            (AuthContext2) null,
            config.getOidcClientId(),
            config.getOidcClientSecret(),
            null,
            null,
            AppContext.getInstance().getSettings().isUseJdkUrlConnection());

        try
        {
            // Only StatusException is converted here; any unchecked exception passes through
            // unchanged.
            return tokenClient.requestTokenWithBasicAuth(code, redirectUrl);
        }
        catch (StatusException ex)
        {
            throw new ErrorCodeException(
                "Can't get accesstoken because of an error when connecting to the token endpoint:" +
                    ex.getMessage(), 500, ex);
        }
    }

    /**
     * Calls the userinfo endpoint with the access token as a Bearer header and returns the raw
     * HTTP response, leaving the content-type and signature checks to handleRedirect.
     */
    @NotNull
    private static HttpResponse fetchUserInfo(@NotNull EidConfig config, @NotNull String accessToken)
        throws ErrorCodeException
    {
        // get the userinfo_endpoint
        String userInfoEndpoint;
        try
        {
            userInfoEndpoint
                = getOpenIdConfiguration(config.getOidcEndpoint() +
                                               "/.well-known/openid-configuration").getString("userinfo_endpoint");
        }
        catch (JsonParseException | IOException | StatusException e)
        {
            throw new ErrorCodeException(
                "Can't get userinfo_endpoint because the discovery endpoint can't be received", 500,
                e);
        }

        // Request the user information from the endpoint
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        // The Accept header asks for a JWT; handleRedirect rejects any other content type.
        headers.put("Accept", "application/jwt, 1");

        HttpResponse response;
        try
        {
            response = HttpRequest.httpRequest(userInfoEndpoint,
                                               "GET",
                                               headers,
                                               null,
                                               null,
                                               false,
                                               AppContext.getInstance().getSettings().isUseJdkUrlConnection(),
                                               AppContext.getInstance().getTlsSessionCache(),
                                               AppContext.getInstance().getConnectTimeout(),
                                               AppContext.getInstance().getReadTimeout(),
                                               null,
                                               false);

            // A null response is turned into a StatusException so that it is wrapped like other
            // request errors.
            if (response == null)
            {
                throw new StatusException("Result from User Info Endpoint is null");
            }
        }
        catch (IOException | StatusException e)
        {
            throw new ErrorCodeException("Can't get result from userinfo endpoint: " + e.getMessage(), 500, e);
        }

        return response;
    }


}
