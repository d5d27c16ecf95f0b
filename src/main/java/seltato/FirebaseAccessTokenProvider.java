package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a method to create an access token key to send push notifications with the Google
 * Firebase Cloud Messaging API.
 */
public class FirebaseAccessTokenProvider {
    
    /**
     * Converts the provided JSON for the service account to a JSON object and verifies the
     * existence of the required entries for the Firebase authentication.
     * 
     * @param serviceAccountJson The Service Account JSON from Firebase to initialise the integration.
     * @return The parsed {@link JsonObject} of the JSON text.
     * @throws StatusException Thrown if en error occurs.
     */
    public static JsonObject parseServiceAccount(byte[] serviceAccountJson) throws StatusException {
        // Every key that requestAccessToken reads is checked here, so a bad file fails at parse
        // time rather than on the first token request.
        try {
            // Parse the JSON.
            JsonObject serviceAccount = JsonParser.parse(serviceAccountJson);
            // Verify the validity.
            if (!serviceAccount.has("type")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'type' key.");
            }
            // The type value is compared case-insensitively, so "Service_Account" is also
            // accepted.
            if (!serviceAccount.getString("type").equalsIgnoreCase("service_account")) {
                throw new StatusException("Firebase Service Account JSON key 'type' doesn not have the expected value 'service_account' but '" + serviceAccount.getString("type") + "'");
            }
            if (!serviceAccount.has("project_id")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'project_id' key.");
            }
            if (!serviceAccount.has("private_key_id")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'private_key_id' key.");
            }
            if (!serviceAccount.has("private_key")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'private_key' key.");
            }
            if (!serviceAccount.has("client_email")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'client_email' key.");
            }
            if (!serviceAccount.has("token_uri")) {
                throw new StatusException("Firebase Service Account JSON does not contain 'token_uri' key.");
            }
            return serviceAccount;
        } catch (JsonParseException e) {
            throw new StatusException("Can't parse Firebase Service Account JSON", e);
        }
    }
    
    /**
     * Generates a signed JWT and requests an access token from the Google OAuth2 API with it.
     * The access token can be used to send push notifications with the Google Firebase Cloud
     * Messaging (FCM) API.
     * 
     * @param serviceAccount The JSON of the Service Account of the Firebase project.
     * @return The refreshed access token for the FCM API.
     * @throws StatusException Thrown in case of en error.
     */
    public static String requestAccessToken(final JsonObject serviceAccount) throws StatusException {
        
        // Generate a signed JWT.
        Logger.logVerbose("Generating signed JWT to request an access token for the Firebase Cloud Messaging API with Project ID " + serviceAccount.getString("project_id"));
        // token_uri serves twice: as the JWT audience and as the endpoint the JWT is sent to.
        final String jwt = buildSignedJwt(
                serviceAccount.getString("private_key_id"),
                serviceAccount.getString("client_email"),
                serviceAccount.getString("token_uri"),
                serviceAccount.getString("private_key"));
        
        // Exchange the signed JWT for an access token at the token endpoint.
        Logger.logInfo("Requesting an Access Token from the Google OAuth Token Endpoint to send Push Notifications with Firebase Cloud Messaging.");
        String accessToken = exchangeJwtForToken(jwt, serviceAccount.getString("token_uri"));
        
        Logger.logInfo("Successfully requested a new access token for the Firebase Cloud Messaging");
        return accessToken;
    }
    
    /**
     * Builds a new signed JWT for the access token request for the OAuth2 token endpoint.
     * 
     * @param privateKeyId The id used to identify the key.
     * @param clientEmail The email address of the client. This is the issuer of the JWT.
     * @param tokenEndpointUri The URI of the OAuth2 token endpoint.
     * @param rsaPrivateKey The RSA private key to sign the JWT.
     * @return The signed JWT.
     * @throws StatusException Thrown in case of an error.
     */
    private static String buildSignedJwt(
            final String privateKeyId,
            final String clientEmail,
            final String tokenEndpointUri,
            final String rsaPrivateKey) throws StatusException {
        // Build the JWT.
        final Map<String, Object> header = new HashMap<String, Object>();
        // kid lets the token endpoint pick the matching public key of the service account.
        header.put("kid", privateKeyId);
        header.put("alg", "RS256");
        header.put("typ", "JWT");

        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("iss", clientEmail);
        payload.put("sub", clientEmail);
        payload.put("aud", tokenEndpointUri);
        // JWT times are in whole seconds, not milliseconds.
        final long now = System.currentTimeMillis() / 1000L;
        payload.put("iat", now);
        // The assertion is valid for one hour. For example, now = 1000 gives exp = 4600.
        final long lifetimeSeconds = 3600L;
        payload.put("exp", now + lifetimeSeconds);
        payload.put("scope", "https://www.googleapis.com/auth/firebase.messaging");
        
        // Decode the PEM private key and create the signer.
        JwsSigner keyEncryptor;
        try {
            // Only the first PEM block is used. A key that is not an RSA CRT key fails the cast
            // with ClassCastException, which is not turned into StatusException here.
            final RsaPrivateCrtKey key = (RsaPrivateCrtKey) KeyEncryptor.decode(
                    (Asn1Sequence) Asn1Parser.parse(CertificateHashUtil.parsePem(rsaPrivateKey)[0].getEncoded()));
            keyEncryptor = new JwsSigner(key, AppContext.getRandom());
        } catch (ParseException | CryptoException | IOException e) {
            throw new StatusException("Firebase Service Account JSON does not contain a valid private key", e);
        }
        
        // Sign the JWT with the private key.
        try {
            // Any failure while signing is rethrown as StatusException.
            return JoseUtil.createJws(header, payload, true, true, keyEncryptor, null, false);
        } catch (Exception e) {
            throw new StatusException("Could not sign the JWT to get the access token for the firebase push notifications", e);
        }
    }
    
    /**
     * Sends the provided signed JWT to the provided token endpoint URI to
     * request an access token.
     * 
     * @param signedJwt The signed JWT.
     * @param tokenUri The URI of the token endpoint to use for the request with the JWT Bearer Grant flow.
     * @return The access token.
     * @throws StatusException
     */
    private static String exchangeJwtForToken(String signedJwt, String tokenUri) throws StatusException {
        // A new TLS session cache is built on every call, so no session is reused between token
        // requests.
        TlsSessionCache tlsSessionCache = new TlsSessionCache(AppContext.getRandom());
            TokenRequest client = new TokenRequest(
                    tokenUri,
                    tlsSessionCache,
                    null,
                    null,
                    null,
                    null,
                    null,
                    AppContext.getConfig().isUseJdkUrlConnection());
            // Uses the JWT bearer grant: the signed JWT is the only credential sent with the
            // request.
            return client.requestTokenWithJwtBearer(signedJwt);
    }
}
