package seltato;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.OidcClient;

/**
 * Issues and keeps the OAuth 2.0 / OpenID Connect sessions of this server as identity provider:
 * the authorization codes, the access tokens and the refresh tokens, and the key the ID tokens are
 * signed with. The sessions are held in memory; a token expires after its lifetime.
 */
public final class OAuthSessionManager {

    /** Lifetime of an authorization code in seconds (RFC 6749 recommends at most ten minutes). */
    private static final long AUTHORIZATION_CODE_LIFETIME_SECONDS = 10L * 60L;

    /** File name extension of the encrypted signing keys in the key folder. */
    private static final String KEY_FILE_EXTENSION = ".pkcs8";

    /**
     * Created lazily in the synchronized getInstance.
     */
    private static OAuthSessionManager instance;

    /**
     * Concurrent maps, because requests on several threads read and change the sessions; each map
     * is keyed by the code or token value.
     */
    private final Map<String, AuthorizationCode> authorizationCodes = new ConcurrentHashMap<>();
    private final Map<String, OAuthToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, OAuthToken> refreshTokens = new ConcurrentHashMap<>();

    private final long accessTokenLifetime;
    private final long refreshTokenLifetime;
    private final String keyFolder;
    private final String keyPassword;

    private JwsSigner signingKey;
    private String keyId;

    private OAuthSessionManager(ServerOptions options) {
        // Lifetimes are read once, in seconds; the instance is never recreated, so changed
        // settings are not picked up.
        this.accessTokenLifetime = options.getOauthShortTermTokenValiditySeconds();
        this.refreshTokenLifetime = options.getOauthLongTermAisTokenValiditySeconds();
        this.keyFolder = options.getOauthIdTokenKeysFolder();
        this.keyPassword = options.getOauthIdTokenPrivKeyPassword();
    }

    /**
     * Gets the manager of the running server, created from its settings at the first call.
     */
    public static synchronized OAuthSessionManager getInstance() {
        if (null == instance) {
            instance = new OAuthSessionManager(AppContext.getInstance().getServerOptions());
        }
        return instance;
    }

    /**
     * Gets the issuer of the ID tokens of an org: the token endpoint under the org's base URL.
     * Its discovery document is {@code <issuer>/.well-known/openid-configuration}.
     */
    public static String getIssuer(Long orgId) throws OAuthException {
        return endpoint(orgId, "OpenID_Token");
    }

    public static String getAuthorizationEndpoint(Long orgId) throws OAuthException {
        return endpoint(orgId, "OpenID_Authorize");
    }

    public static String getUserInfoEndpoint(Long orgId) throws OAuthException {
        return endpoint(orgId, "OpenID_UserInfo");
    }

    public static String getEndSessionEndpoint(Long orgId) throws OAuthException {
        return endpoint(orgId, "OpenID_EndSession");
    }

    public static String getJwksUri(Long orgId) throws OAuthException {
        return endpoint(orgId, "OpenID_JWKS_JSON");
    }

    /**
     * Creates a unique ID for a token issued in an org.
     */
    public static String createJwtId(Long orgId) {
        // Example: org 7 gives "7-" followed by a 32-character token; a null org gives a "null-"
        // prefix.
        return orgId + "-" + newToken();
    }

    private static String endpoint(Long orgId, String path) throws OAuthException {
        String baseUrl = OrgConfigDao.getBaseUrl(orgId);
        if (StringUtils.isEmpty(baseUrl)) {
            throw new OAuthException("Cannot name the OpenID endpoint " + path + " since org " + orgId + " has no base URL.", 6);
        }
        // A trailing slash of the base URL is stripped, so exactly one slash precedes the path.
        return StringUtils.stripSuffix(baseUrl, "/") + "/" + path;
    }

    /**
     * Gets the lifetime of an access (ID) token in seconds.
     */
    public long getAccessTokenExpiresIn() {
        return accessTokenLifetime;
    }

    /**
     * Gets the lifetime of an ID token in seconds: that of the access token issued with it.
     */
    public long getIdTokenLifetime() {
        // Deliberately equal to the access token lifetime, since the access token is the ID token.
        return accessTokenLifetime;
    }

    /**
     * Gets the lifetime of a refresh token in seconds.
     */
    public long getRefreshTokenExpiresIn() {
        return refreshTokenLifetime;
    }

    /**
     * Creates the session of a user's authorization at a client, with a new authorization code.
     * @param userName the user (SecSign ID) the tokens are issued for
     * @param subject the login hint of the authorization request, may be null
     * @param nonce the nonce of the authorization request, may be null
     * @param codeChallenge the PKCE code challenge of the authorization request, may be null
     * @param oidcClient the client
     * @param remember whether the user's key is a hardware or software key, may be null
     * @param ldapConnectorId the LDAP directory the user logged in with, may be null
     * @return the new session; its authorization code is valid for ten minutes.
     */
    public OAuthSession createSession(String userName, String subject, String nonce, String codeChallenge, OidcClient oidcClient,
            Boolean remember, Long ldapConnectorId) {
        // Expired entries are swept only here, on each new session; lookups drop just the entry
        // they hit.
        removeExpired();
        String code = newToken();
        OAuthSession session = new OAuthSession(userName, subject, nonce, codeChallenge, oidcClient, remember, ldapConnectorId, code,
                accessTokenLifetime);
        // The code stays in the map after exchange, so a second use can be detected.
        authorizationCodes.put(code, session.getAuthCode());
        Logger.logVerbose("Issued an OAuth authorization code for the user '" + userName + "' and the client '" + oidcClient.getClientId() + "'.");
        return session;
    }

    /**
     * Exchanges an authorization code for the tokens of its session. A code can be used once; a
     * second use revokes the tokens issued for it.
     * @param code the authorization code
     * @param redirectUri the redirect URI given in the token request; it must be the client's
     * @return the authorization code of the session
     * @throws OAuthException if the code is unknown, expired, used before or the redirect URI
     *             differs
     */
    public OAuthToken exchangeAuthorizationCode(String code, String redirectUri) throws OAuthException {
        AuthorizationCode authCode = null == code ? null : authorizationCodes.get(code);
        if (null == authCode) {
            throw new OAuthException("The OAuth authorization code " + code + " is unknown. No access token can be returned for it.", 9);
        }
        // Locks the code object so that two exchanges of one code count their uses one after the
        // other; exactly one of them passes.
        synchronized (authCode) {
            authCode.incrementUseCount();
            // Checked before expiry, so a reused code revokes the session's current tokens even
            // when it has expired.
            if (authCode.isReused()) {
                authorizationCodes.remove(code);
                OAuthSession session = authCode.getSession();
                revokeTokens(session, session.getAccessToken(), session.getRefreshToken());
                throw new OAuthException("The OAuth authorization code " + code + " was used before. The tokens issued for it are revoked.", 9);
            }
        }
        // The use count was already raised, so an expired code counts as used.
        if (isExpired(authCode, AUTHORIZATION_CODE_LIFETIME_SECONDS)) {
            authorizationCodes.remove(code);
            throw new OAuthException("The OAuth authorization code " + code + " has expired.", 9);
        }
        String clientRedirectUri = authCode.getSession().getOidcClient().getRedirectUri();
        // Exact string match with the client's registered URI; a null URI always fails.
        if (null == redirectUri || !redirectUri.equals(clientRedirectUri)) {
            throw new OAuthException("The redirect URI '" + redirectUri + "' of the OAuth access token request is not the one of the client.", 9);
        }
        // The code object is itself an OAuthToken, from which the session is reached.
        return authCode;
    }

    /**
     * Records the tokens issued for a session, so that they can be looked up and refreshed.
     * @param session the session
     * @param accessToken the access token (the ID token)
     * @param refreshToken the refresh token or null if none was issued
     */
    public void storeTokens(OAuthSession session, String accessToken, String refreshToken) {
        // tokens issued before for this session are replaced
        removeToken(accessTokens, session.getAccessToken());
        // Earlier tokens of the session are removed first, so after a refresh only the new ones
        // resolve.
        removeToken(refreshTokens, session.getRefreshToken());
        // The access token is also the ID token, so it is passed for both.
        session.setTokens(accessToken, accessToken, refreshToken);
        if (null != accessToken) {
            accessTokens.put(accessToken, new OAuthToken(session, accessToken));
        }
        if (null != refreshToken) {
            refreshTokens.put(refreshToken, new OAuthToken(session, refreshToken));
        }
    }

    /**
     * Gets the session of a refresh token for the issuance of new tokens.
     * @throws OAuthException if the refresh token is unknown or expired
     */
    public OAuthSession refresh(String refreshToken) throws OAuthException {
        OAuthToken token = null == refreshToken ? null : refreshTokens.get(refreshToken);
        if (null == token) {
            throw new OAuthException("The OAuth refresh token is unknown.", 9);
        }
        // Age counts from issuance, not from the last use.
        if (isExpired(token, refreshTokenLifetime)) {
            refreshTokens.remove(refreshToken);
            throw new OAuthException("The OAuth refresh token has expired.", 9);
        }
        // Only sessions created through an authorization can be refreshed.
        if (!token.getSession().hasAuthCode()) {
            throw new OAuthException("The OAuth refresh token was not issued for an authorization.", 9);
        }
        return token.getSession();
    }

    /**
     * Gets the session of an access token.
     * @throws OAuthException if the access token is unknown or expired
     */
    public OAuthSession findByAccessToken(String accessToken) throws OAuthException {
        OAuthToken token = null == accessToken ? null : accessTokens.get(accessToken);
        if (null == token) {
            throw new OAuthException("The OAuth access token is unknown.", 3);
        }
        // Age counts from issuance; use does not extend it.
        if (isExpired(token, accessTokenLifetime)) {
            accessTokens.remove(accessToken);
            throw new OAuthException("The OAuth access token has expired.", 3);
        }
        return token.getSession();
    }

    /**
     * Revokes tokens of a session.
     * @param session the session
     * @param accessToken the access token to revoke, may be null
     * @param refreshToken the refresh token to revoke, may be null
     */
    public void revokeTokens(OAuthSession session, String accessToken, String refreshToken) {
        removeToken(accessTokens, accessToken);
        removeToken(refreshTokens, refreshToken);
        // With a null session only the given tokens are removed.
        if (null != session) {
            // a revoked access token also ends the refresh of its session
            if (null != accessToken && accessToken.equals(session.getAccessToken())) {
                removeToken(refreshTokens, session.getRefreshToken());
            }
            Logger.logVerbose("Revoked OAuth tokens of the user '" + session.getUserName() + "'.");
        }
    }

    /**
     * Gets the key the ID tokens are signed with: the newest encrypted key file of the key folder
     * set in the server settings.
     * @throws IllegalStateException if no key is configured or it cannot be read
     */
    public synchronized JwsSigner getSigningKey() {
        // Loaded once and then cached; synchronized so that concurrent callers load it only once.
        if (null == signingKey) {
            loadSigningKey();
        }
        return signingKey;
    }

    /**
     * Gets the ID of the signing key, the name of its key file without the extension.
     */
    public synchronized String getKeyId() {
        // loadSigningKey sets keyId as well, so either getter fills both.
        if (null == keyId) {
            loadSigningKey();
        }
        return keyId;
    }

    private final void loadSigningKey() {
        if (StringUtils.isEmpty(keyFolder)) {
            throw new IllegalStateException("No folder of the ID token signing keys is configured (oauth.idtoken.keys.folder).");
        }
        // listFiles gives null if the folder is missing or cannot be read.
        File[] keyFiles = new File(keyFolder).listFiles((dir, name) -> name.endsWith(KEY_FILE_EXTENSION));
        if (null == keyFiles || 0 == keyFiles.length) {
            throw new IllegalStateException("The folder " + keyFolder + " holds no ID token signing key (*" + KEY_FILE_EXTENSION + ").");
        }
        // The most recently modified file wins; with equal times the first in listing order stays,
        // and that order is not defined.
        File newest = keyFiles[0];
        for (File keyFile : keyFiles) {
            if (keyFile.lastModified() > newest.lastModified()) {
                newest = keyFile;
            }
        }
        try {
            Logger.logVerbose("Loading the ID token signing key from " + newest.getAbsolutePath());
            // If reading fails neither field is set, so the next call tries again.
            signingKey = new JwsSigner(FileUtil.readBytes(newest), keyPassword, AppContext.getSecureRandom());
        } catch (IOException | CryptoException | java.text.ParseException e) {
            throw new IllegalStateException("Cannot read the ID token signing key " + newest.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        String name = newest.getName();
        // Example: "k1.pkcs8" gives the key ID "k1".
        keyId = name.substring(0, name.length() - KEY_FILE_EXTENSION.length());
    }

    private static String newToken() {
        // 24 random bytes give a URL safe Base64 token of 32 characters
        return StringUtils.makeUrlSafe(new String(Base64Codec.encode(RandomBytes.generate(24), false), StandardCharsets.UTF_8));
    }

    private static boolean isExpired(OAuthToken token, long lifetimeSeconds) {
        // Example: a 600 s lifetime is 600000 ms; a token aged exactly 600000 ms is still valid,
        // one aged 600001 ms is expired.
        return System.currentTimeMillis() - token.getCreatedAt() > lifetimeSeconds * 1000L;
    }

    private static void removeToken(Map<String, ? extends OAuthToken> tokens, String value) {
        if (null != value) {
            tokens.remove(value);
        }
    }

    /**
     * Drops the expired codes and tokens.
     */
    private final void removeExpired() {
        removeExpired(authorizationCodes, AUTHORIZATION_CODE_LIFETIME_SECONDS);
        removeExpired(accessTokens, accessTokenLifetime);
        removeExpired(refreshTokens, refreshTokenLifetime);
    }

    private static void removeExpired(Map<String, ? extends OAuthToken> tokens, long lifetimeSeconds) {
        // Removing through the iterator of a ConcurrentHashMap view is allowed while other threads
        // write.
        for (Iterator<? extends OAuthToken> it = tokens.values().iterator(); it.hasNext();) {
            if (isExpired(it.next(), lifetimeSeconds)) {
                it.remove();
            }
        }
    }
}
