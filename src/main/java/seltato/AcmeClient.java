package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Obtains and renews TLS server certificates from an ACME server (Let's Encrypt). The only supported challenge type
 * is tls-alpn-01: for each DNS name to authorize, a self-signed certificate carrying the ACME authorization digest is
 * installed at this TLS server while the ACME server verifies the challenge.
 * 
 * The account key and URL as well as the issued TLS server key and certificates are kept in the ACME data directory
 * configured in the server's properties file.
 */
public class AcmeClient {

    /**
     * URLs of the ACME service.
     */
    private String newNonceUrl, newAccountUrl, newAuthzUrl, newOrderUrl;

    /**
     * Last replay nonce returned by an ACME service call to this client.
     */
    private String nonce;

    /**
     * The directory containing the account key and url, and the ACME client's TLS server private key and certificate.
     */
    private String dataDir;

    /**
     * The password to encrypt the ACME client's private keys.
     */
    private String keyPassword;

    /**
     * The (cached) account signer.
     */
    private JwsSigner jwsSigner;

    /**
     * The ACME client's account URL retrieved when creating the first account or retrieved from the file system in the
     * current or an earlier process.
     */
    private String accountUrl;

    /**
     * Initializes the ACME client by reading the relevant data server option from the application context. Does not
     * connect to the ACME server. This is done lazily on the first call to renewCertificate().
     */
    public AcmeClient() throws CryptoException {
        ServerOptions options = AppContext.getInstance().getOptions();

        dataDir = options.getAcmeDataDir();
        String _keyPassword = options.getAcmeKeyPassword();
        // The password is required even though the constructor makes no network call, so a missing
        // setting fails at construction.
        if (null == _keyPassword) {
            throw new CryptoException("The ACME key encryption password is missing in the properties file.");
        }
        keyPassword = _keyPassword;
    }

    /**
     * Reads the directory endpoint of the ACME server to get the URLs of the other endpoints, checks the accepted
     * terms of service, reads a new nonce and then loads or creates the ACME account.
     * 
     * @throws ParseException
     *             on error.
     * @throws CryptoException
     *             on encryption, decryption, signature creation and signature verification failure.
     * @throws IOException
     *             on I/O errors.
     */
    private final void readDirectory() throws ParseException, IOException, CryptoException {
        final AppContext ctx = AppContext.getInstance();
        final ServerOptions options = ctx.getOptions();

        // The staging option switches both the directory and every endpoint URL it lists.
        final String directoryEndPointUri = options.isAcmeStaging()
                ? "https://acme-staging-v02.api.letsencrypt.org/directory"
                : "https://acme-v02.api.letsencrypt.org/directory";
        final String acceptedTermsOfServiceUri = options.getAcmeAcceptedTermsOfServiceUrl();
        final String adminEmailAddress = ctx.getAdminContact().getEmailAddress().getAddress();

        Logger.logTrace("Reading the directory endpoint of the trustcenter's ACME server at " + directoryEndPointUri);
        JsonObject directoryEndPoints;
        try {
            // Redirects are not followed, so the directory must be served at exactly this URL.
            final boolean redirects = false;
            final HttpRequest2 getDirectoryEndPoints = new HttpRequest2(directoryEndPointUri, ctx.getHttpProxy(),
                    ctx.getHttpSslContext(), ctx.getHttpHostnameVerifier(), null, false, 20, null, null, null, false);
            getDirectoryEndPoints.send();
            directoryEndPoints = JsonParser.parse(getDirectoryEndPoints.getResponse(redirects).getBody());
            newNonceUrl = directoryEndPoints.getString("newNonce");
            Logger.logVerbose("ACME new nonce URL: " + newNonceUrl);
            newAuthzUrl = directoryEndPoints.getString("newAuthz");
            Logger.logVerbose("ACME new authz URL: " + newAuthzUrl);
            newAccountUrl = directoryEndPoints.getString("newAccount");
            Logger.logVerbose("ACME new account URL: " + newAccountUrl);
            newOrderUrl = directoryEndPoints.getString("newOrder");
            Logger.logVerbose("ACME new order URL: " + newOrderUrl);

            // Check whether the terms of services were changed and therefore user acceptance is required again:
            JsonObject meta = directoryEndPoints.getObject("meta");
            if (null != meta) {
                String termsOfServiceUri = meta.getString("termsOfService");
                Logger.logVerbose("ACME server's current terms of service URL: " + termsOfServiceUri);
                // A changed terms-of-service URL deletes the stored account, so the next run
                // registers a new account that agrees to the new terms. The ParseException thrown
                // here is caught by the catch block below, so callers get only the generic message
                // and the detailed text reaches only the log.
                if (!acceptedTermsOfServiceUri.equals(termsOfServiceUri)) {
                    // Delete the account files, since the terms of service have to be accepted again:
                    new File(new File(dataDir), "acmeAccountPrivKey.pkcs8").delete();
                    new File(new File(dataDir), "acmeAccountUrl.txt").delete();
                    throw new ParseException("The properties file indicates that you have accepted the ACME server's"
                            + " terms of services as stated at: \"" + acceptedTermsOfServiceUri + "\". However, the"
                            + " ACME server now states that its current terms or services are at: \""
                            + termsOfServiceUri + "\". Please read the document at the new URL and put the new URL"
                            + " in this server's properties file as value of the line \""
                            + "acme.termsofservice.accepted.url" + "\". Finally,"
                            + " please restart this server.", 0);
                }
            }

            getDirectoryEndPoints.close();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException("Could not read the directory endpoint of the trustcenter's ACME server at "
                    + directoryEndPointUri, 0);
        }
        // The nonce has to be read before loadOrCreateAccount, because registering a new account
        // puts it into the protected header of the first POST.
        readNewNonce();

        loadOrCreateAccount(acceptedTermsOfServiceUri, adminEmailAddress);
    }

    /**
     * Contacts the trustcenter's ACME service to read its new nonce endpoint and obtains a new nonce to be used for the
     * next ACME POST request.
     * 
     * @throws ParseException
     *             on error.
     */
    private final void readNewNonce() throws ParseException {
        final AppContext ctx = AppContext.getInstance();

        Logger.logVerbose("Reading a new nonce of the trustcenter's ACME server at " + newNonceUrl);
        String[] nextNonces;
        try {
            final String HEAD = "HEAD", REPLAY_NONCE = "Replay-Nonce";
            final boolean redirects = false;
            final HttpRequest2 getNewNonce = new HttpRequest2(newNonceUrl, HEAD, ctx.getHttpProxy(),
                    ctx.getHttpSslContext(), ctx.getHttpHostnameVerifier(), null, false, 20, null, null, null, false);
            getNewNonce.send();
            getNewNonce.getResponse(redirects);
            nextNonces = getNewNonce.getHeaderValues(REPLAY_NONCE);
            getNewNonce.close();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException("Could not read the new-nonce endpoint of the trustcenter's ACME server at "
                    + newNonceUrl, 0);
        }
        if (null == nextNonces) {
            throw new ParseException("Failed to get a Replay-Nonce from the new-nonce endpoint"
                    + " of the trustcenter's ACME server at " + newNonceUrl, 0);
        }
        // Only the first Replay-Nonce value is used.
        nonce = nextNonces[0];
    }

    /**
     * Reads or creates the ACME account. If both the account private key file and the account URL file exist in the
     * data directory, the account is loaded from them. Otherwise a new RSA key is generated, stored encrypted, and a
     * new account for "mailto:" + contactEmailAddress is registered at the ACME server; the returned account URL is
     * stored in the account URL file.
     * 
     * @param acceptedTermsOfServiceUri
     *            The URL of the terms of services accepted at the ACME server.
     * @param contactEmailAddress
     *            The email address where to reach the trustcenter's administrator.
     * @throws ParseException
     *             on format errors.
     * @throws IOException
     *             on I/O errors.
     * @throws CryptoException
     *             on encryption, decryption, signature creation and signature verification failure.
     */
    final void loadOrCreateAccount(String acceptedTermsOfServiceUri, String contactEmailAddress)
            throws ParseException, IOException, CryptoException {
        final String ACCOUNT_PRIVATE_KEY_FILE = "acmeAccountPrivKey.pkcs8";
        final String ACCOUNT_URL_FILE = "acmeAccountUrl.txt";

        final File accountPrivateKeyEncFile = new File(new File(dataDir), ACCOUNT_PRIVATE_KEY_FILE);
        final File accountUrlFile = new File(new File(dataDir), ACCOUNT_URL_FILE);
        // Both files must exist to reuse the account. If only one is present, a new key is
        // generated and both files are overwritten.
        if (accountPrivateKeyEncFile.exists() && accountUrlFile.exists()) {
            Logger.logVerbose("Loading the ACME client's RSA key from " + accountPrivateKeyEncFile.getAbsolutePath());
            jwsSigner = new JwsSigner(FileUtil.readBytes(accountPrivateKeyEncFile), keyPassword,
                    AppContext.getSecureRandom());
            Logger.logVerbose("Loading the ACME client's account URL from " + accountUrlFile.getAbsolutePath());
            // Read as UTF-8 without trimming; line 265 writes the URL with no trailing newline.
            accountUrl = new String(FileUtil.readBytes(accountUrlFile), StandardCharsets.UTF_8);
        } else {
            Objects.requireNonNull(contactEmailAddress, "Cannot create an ACME client's account since no"
                    + " administrator's e-mail address has been specified in the properties file.");
            final int bits = 2048;
            Logger.logTrace("Generating an ACME client's RSA key of " + bits + " bits for \"" + contactEmailAddress
                    + "\".");
            RsaKeyGenerator keyGenerator = null;
            RsaKeyPair keyPair = null;
            // Give up after the tenth failed attempt:
            for (int tries = 0; null == keyPair;) {
                try {
                    keyGenerator = new RsaKeyGenerator(bits, AppContext.getSecureRandom());
                    keyPair = keyGenerator.generateKeyPair();
                } catch (Exception ex) {
                    Logger.logException(ex);
                    tries++;
                    final String message = "Could not generate ACME client's account key: " + ex;
                    if (tries < 10) {
                        Logger.logError(message);
                    } else {
                        throw new CryptoException(message);
                    }
                }
            }
            final RsaPrivateCrtKey accountPrivateKey = keyPair.getPrivateKey();
            final RsaPublicKey accountPublicKey = keyPair.getPublicKey();

            // Format the 64 bit salt:
            byte[] saltData = new byte[8];
            AppContext.getSecureRandom().nextBytes(saltData);
            final byte[] privateKeyEncodedBytes = KeyEncryptor.encrypt(
                    accountPrivateKey, keyPassword, saltData, bits);
            Logger.logInfo("Writing the new ACME client's encrypted RSA key to "
                    + accountPrivateKeyEncFile.getAbsolutePath());
            // The account key is written before the account is registered. If registration fails,
            // the key file exists but the URL file does not, so the check in loadOrCreateAccount
            // fails on the next run and both are created anew.
            SecureFileUtil.writeBytes(accountPrivateKeyEncFile, privateKeyEncodedBytes);

            Logger.logVerbose("Registering a new account at the ACME server.");

            Map<String, Object> protectedHeaders = new HashMap<>();
            protectedHeaders.put("alg", "RS256");
            // No account URL exists yet, so the new-account request embeds the public key as "jwk"
            // instead of a "kid".
            Map<String, String> jwk = JoseUtil.toJwk(accountPublicKey, null, null, false);
            protectedHeaders.put("jwk", jwk);
            protectedHeaders.put("nonce", nonce);
            protectedHeaders.put("url", newAccountUrl);

            Map<String, Object> payloadParameters = new HashMap<>();
            payloadParameters.put("contact", Collections.singletonList("mailto:" + contactEmailAddress));
            payloadParameters.put("termsOfServiceAgreed", Boolean.TRUE);

            // The signer is built from the encrypted bytes, the same way the load branch builds
            // it, so both branches produce an equivalent signer.
            jwsSigner = new JwsSigner(privateKeyEncodedBytes, keyPassword, AppContext.getSecureRandom());

            LinkedResponse result = postRequest(newAccountUrl, protectedHeaders, payloadParameters);
            nonce = result.getNonce();
            accountUrl = result.getLocation();
            Logger.logInfo("URL of the new Let's Encrypt account: " + accountUrl);
            SecureFileUtil.writeBytes(accountUrlFile, accountUrl.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Orders a certificate for the configured DNS names at the ACME server. Reads the ACME server's directory first if
     * this has not been done yet. Fulfils the tls-alpn-01 challenges by installing self-signed challenge certificates
     * at this TLS server, sends a certificate request, stores the new encrypted private key and the issued
     * certificates in the data directory and installs them.
     * 
     * @param userid
     *            The ID of the user recorded with the event about the successful certificate renewal.
     * @param connection
     *            A connection to the SQL DBMS to record the event; no event is recorded if null.
     * @throws IOException
     *             on I/O errors.
     * @throws ParseException
     *             on error.
     * @throws CryptoException
     *             on encryption, decryption, signature creation and signature verification failure.
     * @throws StatusException
     *             on service errors in the backend.
     * @throws UnsupportedEncodingException
     *             When the JWS input is not UTF-8 encoded.
     */
    public void renewCertificate(Long userid, Connection connection)
            throws IOException, ParseException, CryptoException, StatusException, UnsupportedEncodingException {
        // A null signer means this instance has not yet read the directory and account. If
        // readDirectory throws, the signer stays null and the next call retries the whole setup.
        if (null == jwsSigner) {
            readDirectory();
        }
        final AppContext ctx = AppContext.getInstance();
        final ServerOptions options = ctx.getOptions();

        final String[] dnsNames = options.getAcmeDnsNames();
        if (null == dnsNames) {
            Logger.logError("No host names to put into the ACME server generated certificate configured.");
        }
        final String commaSeparatedDnsNames = Arrays.toString(dnsNames);

        Logger.logVerbose(
                "Sending a newOrder message to the ACME server in order to request challenges to authorize"
                        + " the configured DNS names " + Arrays.toString(dnsNames));
        Map<String, Object> protectedHeaders = new HashMap<>();
        protectedHeaders.put("alg", "RS256");
        // Once the account exists, requests name it by "kid". Only the newAccount request carries
        // the full "jwk".
        protectedHeaders.put("kid", accountUrl);
        // Each signed POST uses up the current nonce. Every response's Replay-Nonce replaces it,
        // so requests must stay sequential and each result's nonce must be stored before the next
        // request is built.
        protectedHeaders.put("nonce", nonce);
        protectedHeaders.put("url", newOrderUrl);

        Map<String, Object> payloadParameters = new HashMap<>();
        List<Map<String, String>> identifiers = new ArrayList<>();
        for (String dnsName : dnsNames) {
            Logger.logVerbose("Added the DNS name " + dnsName + " to the newOrder message.");
            Map<String, String> oneIdentifier = new HashMap<>();
            oneIdentifier.put("type", "dns");
            oneIdentifier.put("value", dnsName);
            identifiers.add(oneIdentifier);
        }
        // Identifiers are sent as a JSON array in the configured order.
        payloadParameters.put("identifiers", identifiers.toArray(new Map[] {}));

        LinkedResponse result = postRequest(newOrderUrl, protectedHeaders, payloadParameters);
        nonce = result.getNonce();
        // The order URL from the Location header is polled after finalization.
        final String locationUrl = result.getLocation();
        if (null == locationUrl) {
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names " + commaSeparatedDnsNames
                            + " did not contain a location header.", 0);
        }
        JsonObject newOrderResponse = result.getJson();
        String status = newOrderResponse.getString("status");
        if (null == status) {
            Logger.logError("newOrder JSON response: " + newOrderResponse);
            throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "
                    + commaSeparatedDnsNames + " did not contain a status.", 0);
        }
        JsonArray authzUrls;
        try {
            authzUrls = newOrderResponse.getArray("authorizations");
        } catch (AuthException2 ex) {
            Logger.logError("newOrder JSON response: " + newOrderResponse);
            throw new ParseException(
                    "Could not parse the authorizations to fulfil in the ACME server's answer to the newOrder"
                            + " request for the DNS names " + commaSeparatedDnsNames, 0);
        }
        if (null == authzUrls) {
            Logger.logError("newOrder JSON response: " + newOrderResponse);
            throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "
                    + commaSeparatedDnsNames + " did not contain any authorizations to fulfil.", 0);
        }
        // One authorization is expected per configured DNS name. Any other count aborts the order
        // before any challenge is fulfilled.
        if (authzUrls.size() != dnsNames.length) {
            Logger.logError("newOrder JSON response: " + newOrderResponse);
            throw new ParseException("The ACME server's answer to the newOrder request for the DNS name "
                    + commaSeparatedDnsNames + " contains " + authzUrls.size()
                    + " authorizations to fulfil instead of " + dnsNames.length + ".", 0);
        }
        List<String> authorizationUrls;
        try {
            authorizationUrls = authzUrls.toStringList();
        } catch (AuthException2 ex) {
            Logger.logException(ex, "newOrder JSON response: " + newOrderResponse);
            throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "
                    + commaSeparatedDnsNames + " contains an unsupported JSON object type"
                    + " in the authorizations to fulfil", 0);
        }
        String finalizeUrl = newOrderResponse.getString("finalize");
        if (null == finalizeUrl) {
            Logger.logError("newOrder JSON response: " + newOrderResponse);
            throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "
                    + commaSeparatedDnsNames + " did not contain a finalize URL.", 0);
        }
        Logger.logVerbose("New ACME certificate order created with status \"" + status + "\", "
                + authorizationUrls.size() + " authorization URLs, finalize URL \"" + finalizeUrl + "\".");
        for (String authorizationUrl : authorizationUrls) {

            JsonObject authorizationResource = fetchResource(authorizationUrl);
            Logger.logFine("Pending authorization: " + authorizationResource);
            JsonObject identifier;
            try {
                identifier = authorizationResource.getObject("identifier");
            } catch (AuthException2 e) {
                Logger.logError("newOrder JSON response: " + newOrderResponse);
                throw new ParseException("The ACME server's answer to the authorizationUrl "
                        + authorizationUrl + " contains an illegal JSON type for the identifier.", 0);
            }
            if (null == identifier) {
                Logger.logError("newOrder JSON response: " + newOrderResponse);
                throw new ParseException("The ACME server's answer to the authorizationUrl "
                        + authorizationUrl + " did not contain an identifier.", 0);
            }
            String identifierValue = identifier.getString("value");
            if (null == identifierValue) {
                Logger.logError("newOrder JSON response: " + newOrderResponse);
                throw new ParseException("The ACME server's answer to the authorizationUrl "
                        + authorizationUrl + " did not contain a value in the identifier.", 0);
            }
            String tlsAlpn01CallbackUrl = null;
            JsonArray challenges;
            try {
                challenges = authorizationResource.getArray("challenges");
            } catch (AuthException2 ex) {
                Logger.logException(ex);
                throw new ParseException("Could not read the challenges from the pending ACME authorization", 0);
            }
            for (NodeBase _challenge : challenges) {
                JsonObject challenge = (JsonObject) _challenge;
                String type = challenge.getString("type");
                // Challenge types other than tls-alpn-01 are ignored. An authorization with no
                // tls-alpn-01 challenge is passed over without error.
                if ("tls-alpn-01".equalsIgnoreCase(type)) {
                    String challengeStatus = challenge.getString("status");
                    // For tls-alpn-01, "valid" is skipped and "pending" is fulfilled once. Any
                    // other status throws, and so does a second pending tls-alpn-01 challenge in
                    // the same authorization.
                    if ("valid".equalsIgnoreCase(challengeStatus)) {
                        Logger.logVerbose("The challenge for DNS name " + identifierValue
                                + " has been fulfilled in a previous run already. Skipping it now.");
                    } else if (!"pending".equalsIgnoreCase(challengeStatus)) {
                        throw new ParseException("The status of the challenge for DNS name " + identifierValue
                                + "received from the ACME server should be pending, but is " + challengeStatus
                                + ". Pending authorization=" + authorizationResource, 0);
                    } else if (null == tlsAlpn01CallbackUrl) {
                        tlsAlpn01CallbackUrl = challenge.getString("url");
                        if (null == tlsAlpn01CallbackUrl) {
                            throw new ParseException(
                                    "The the ACME did not return a URL in the challenge of the desired type tls-alpn-01"
                                            + "for DNS name " + identifierValue + ". Pending authorization="
                                            + authorizationResource, 0);
                        }
                        final String token = challenge.getString("token");
                        if (null == token) {
                            throw new ParseException(
                                    "The the ACME did not return a token in the challenge of the desired type"
                                            + " tls-alpn-01for DNS name " + identifierValue
                                            + ". Pending authorization=" + authorizationResource, 0);
                        }
                        String keyAuthorization = buildKeyAuthorization(token, jwsSigner.getPublicKey());

                        // Authorization for the challenge is prepared. The TLS server now has to send the
                        // self-signed certificate for the tls-alpn-01 challenge:
                        Sha256Digest jwsDigester = new Sha256Digest();
                        jwsDigester.update(keyAuthorization.getBytes(StandardCharsets.UTF_8));
                        byte[] digestBytes = jwsDigester.digest();
                        // The challenge certificate has to be serving before the challenge URL is
                        // POSTed below, because that POST is what makes the ACME server open the
                        // tls-alpn-01 connection to this TLS server. This call replaces the TLS
                        // server's key and certificate, so authorizations are handled strictly one
                        // at a time.
                        installChallengeCertificate(identifierValue, digestBytes);

                        // Lets the TLS server authenticator answer connections for this DNS name
                        // with the challenge certificate.
                        ctx.getTlsServerAuthenticator().setDnsName(identifierValue);

                        protectedHeaders = new HashMap<>();
                        protectedHeaders.put("alg", "RS256");
                        protectedHeaders.put("kid", accountUrl);
                        protectedHeaders.put("nonce", nonce);
                        protectedHeaders.put("url", tlsAlpn01CallbackUrl);

                        // An empty map rather than null: answering a challenge needs an empty JSON
                        // object as payload, while fetchResource passes null for a POST-as-GET.
                        HashMap<String, Object> emptyPayloadParameters = new HashMap<>();
                        Logger.logVerbose("Having the ACME server check that the challenge is fulfilled."
                                + " An incoming TLS connection requesting the server name "
                                + identifierValue + " should appear in this log file within the next seconds.");

                        result = postRequest(tlsAlpn01CallbackUrl, protectedHeaders, emptyPayloadParameters);
                        nonce = result.getNonce();

                        // Wait for the authorization to become valid:
                        for (;;) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                Logger.logException(ex);
                                throw new ParseException(
                                        "Failed to sleep before querying the ACME challenge status", 0);
                            }
                            JsonObject authorizationStatusResource;
                            try {
                                authorizationStatusResource = fetchResource(authorizationUrl);
                            } catch (Exception ex) {
                                throw new IOException("Could not download the ACME challenge status", ex);
                            }
                            final String authorizationStatus = authorizationStatusResource.getString("status");
                            Logger.logVerbose("ACME authorization status: " + authorizationStatus);
                            if (null == authorizationStatus || "invalid".equalsIgnoreCase(authorizationStatus)) {
                                throw new ParseException("The ACME server is not willing to issue a certificate"
                                        + " for DNS name " + identifierValue
                                        + ". Invalid authorization=" + authorizationResource, 0);
                            } else if ("valid".equalsIgnoreCase(authorizationStatus)) {
                                break;
                            }
                        }
                    } else {
                        throw new ParseException(
                                "The the ACME returned more than one challenge URL of the desired type tls-alpn-01"
                                        + " for DNS name " + identifierValue + ". Pending authorization="
                                        + authorizationResource, 0);
                    }
                }
            }
        }
        // All challenges have been fulfilled.

        // Generate a certificate request and encrypt the private key:
        Logger.logTrace("All required challenges of the ACME server have been fulfilled."
                + " Generating an RSA key of 2048 bits for the certificate request.");

        RsaKeyPair keyPair;
        try {
            // A fresh 2048-bit key is generated for every renewal, separate from the account key.
            keyPair = new RsaKeyGenerator(2048, AppContext.getSecureRandom()).generateKeyPair();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException(
                    "Could not generate a key for the certificate request to the ACME server", 0);
        }
        byte[] privateKeyEncoded;
        byte[] saltData = new byte[8];
        AppContext.getSecureRandom().nextBytes(saltData);
        try {
            privateKeyEncoded = KeyEncryptor.encrypt(keyPair.getPrivateKey(), keyPassword,
                    saltData, 2048);
        } catch (Exception ex) {
            final String message = "Could not encrypt the generated private for the certificate request "
                    + "to the ACME server";
            Logger.logException(ex);
            throw new ParseException(message, 0);
        }

        // The CSR is signed with the new certificate key, not with the account key.
        String csr = createCsr(dnsNames, keyPair);

        Logger.logVerbose("Sending the certificate request to the finalize URL of the ACME server.");

        protectedHeaders = new HashMap<>();
        protectedHeaders.put("alg", "RS256");
        protectedHeaders.put("kid", accountUrl);
        protectedHeaders.put("nonce", nonce);
        protectedHeaders.put("url", finalizeUrl);

        Map<String, Object> csrPayload = new HashMap<>();
        csrPayload.put("csr", csr);

        result = postRequest(finalizeUrl, protectedHeaders, csrPayload);
        nonce = result.getNonce();

        // Wait for the order to be completed:
        for (;;) {
            JsonObject orderStatusResponse;
            try {
                orderStatusResponse = fetchResource(locationUrl);
            } catch (Exception ex) {
                throw new IOException("Could not query the ACME order status", ex);
            }
            final String orderStatus = orderStatusResponse.getString("status");
            if (null == orderStatus || "invalid".equalsIgnoreCase(orderStatus)) {
                throw new ParseException("The ACME server is not willing to issue a certificate for DNS names "
                        + Arrays.asList(dnsNames) + ".", 0);
            } else {
                final String certificateUrl = orderStatusResponse.getString("certificate");
                if (null != certificateUrl) {
                    Logger.logVerbose("URL of the certificate generated by the ACME server: " + certificateUrl);
                    final File acmeServerPrivateKeyFile = new File(new File(dataDir),
                            "acmeTlsServerPrivKey.pkcs8");
                    Logger.logInfo("Saving the new TLS server's encrypted private key at "
                            + acmeServerPrivateKeyFile.getAbsolutePath());
                    // The new private key is written only once the order has a certificate URL.
                    // Until then it exists only in memory.
                    SecureFileUtil.writeBytes(acmeServerPrivateKeyFile, privateKeyEncoded);

                    final File acmeTlsCert = new File(new File(dataDir), "acmeTlsCert.der");
                    Logger.logInfo("Saving the new TLS server's certificate generated by the ACME"
                            + " server at " + acmeTlsCert.getAbsolutePath());

                    protectedHeaders = new HashMap<>();
                    protectedHeaders.put("alg", "RS256");
                    protectedHeaders.put("kid", accountUrl);
                    protectedHeaders.put("nonce", nonce);
                    protectedHeaders.put("url", certificateUrl);

                    // A null payload makes this a POST-as-GET that downloads the issued
                    // certificate chain.
                    result = postRequest(certificateUrl, protectedHeaders, null);
                    nonce = result.getNonce();

                    // The certificate chain starts with the entity certificate followed by the issuer
                    // certificate:
                    PemCertificate[] responses = CertificateHashUtil.parseCertificates(result.getBody());
                    byte[] entityCertDerData = responses[0].getEncoded();
                    SecureFileUtil.writeBytes(acmeTlsCert, entityCertDerData);
                    // Only the first two certificates of the chain are kept. A response with a
                    // single certificate leaves no issuer file.
                    byte[] issuerCertDerData = (responses.length > 1) ? responses[1].getEncoded() : null;
                    final File issuerCertFile =
                            new File(new File(dataDir), "acmeTlsCaCert.der");

                    // Always remove an old issuer certificate file:
                    issuerCertFile.delete();
                    if (null != issuerCertDerData) {
                        // Parse the issuer certificate to ensure it is valid X509 data:
                        new X509CertImpl(issuerCertDerData);
                        Logger.logInfo("Saving the CA certificate of the new TLS server's certificate"
                                + " generated by the ACME server at " + issuerCertFile.getAbsolutePath());
                        try {
                            SecureFileUtil.writeBytes(issuerCertFile,
                                    issuerCertDerData);
                        } catch (Exception ex) {
                            throw new IOException("Could not write the ACME server's issuer cert to "
                                    + issuerCertFile, ex);
                        }
                    }

                    final X509CertImpl entityCert = new X509CertImpl(entityCertDerData);
                    if (null != connection) {
                        ctx.getEventLogger().logEvent(connection, 2640,
                                "ACME server generated certificate for " + Arrays.asList(dnsNames)
                                        + " renewed. The new certificate expires on " + entityCert.getNotAfter(),
                                null, "userid", userid);
                    }
                    // This reinstalls from the files just written. The returned renewal flag is
                    // not needed here.
                    installCertificate();
                    // The challenge DNS name is reset only after the issued certificate is
                    // installed. Every failure path above leaves it set.
                    ctx.getTlsServerAuthenticator().setDnsName(null);
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.logException(ex);
                    throw new ParseException("Failed to sleep before querying the ACME order status", 0);
                }
            }
        }
    }

    /**
     * Fetches an ACME resource by a signed POST request with an empty payload.
     * 
     * @param url
     *            The URL of the resource.
     * @return The JSON data of the resource.
     * @throws ParseException
     *             on unsuccessful retrieval of data.
     */
    private final JsonObject fetchResource(String url)
            throws IOException, ParseException {
        Map<String, Object> protectedHeaders = new HashMap<>();
        protectedHeaders.put("alg", "RS256");
        protectedHeaders.put("kid", accountUrl);
        protectedHeaders.put("nonce", nonce);
        protectedHeaders.put("url", url);

        LinkedResponse result = postRequest(url, protectedHeaders, null);
        nonce = result.getNonce();
        return result.getJson();
    }

    /**
     * Installs the ACME certificate stored in the data directory at this TLS server, if the key and certificate files
     * exist.
     * 
     * @return Whether a renewal of the ACME certificate is required.
     * @throws IOException
     *             on I/O errors or signature verification failure.
     * @throws ParseException
     *             on error.
     */
    public boolean installCertificate() throws IOException, ParseException {
        final AppContext ctx = AppContext.getInstance();
        final ServerOptions options = ctx.getOptions();

        final int minRenewalAge = options.getAcmeRenewalDays();
        boolean renewalRequired = true;
        final File acmeServerPrivateKeyFile = new File(new File(dataDir), "acmeTlsServerPrivKey.pkcs8");
        final File acmeTlsCert = new File(new File(dataDir), "acmeTlsCert.der");
        final File acmeTlsCaCert = new File(new File(dataDir), "acmeTlsCaCert.der");
        // If the key or the certificate file is missing, nothing is installed and a renewal is
        // reported as required.
        if (acmeServerPrivateKeyFile.exists() && acmeTlsCert.exists()) {
            final byte[] encryptedPrivateKey = FileUtil.readBytes(acmeServerPrivateKeyFile);
            final byte[] entityCertDerData = FileUtil.readBytes(acmeTlsCert);
            final byte[] issuerCertDerData =
                    (acmeTlsCaCert.exists()) ? FileUtil.readBytes(acmeTlsCaCert) : null;

            Logger.logTrace("Installing the certificate issued by the ACME server at this TLS server.");

            // Decide whether the currently installed ACME certificate includes all currently
            // configured DNS names (subject alternative names, "SAN"s):
            final String[] dnsNames = options.getAcmeDnsNames();
            // The comparison is by set, so order and duplicates are ignored. The configured names
            // and the certificate's SANs must match exactly, and extra SANs in the certificate
            // also force a renewal. With no names configured, only a certificate without SANs
            // matches.
            final Set<String> configuredDnsNames = new HashSet<String>();
            if (null != dnsNames) {
                configuredDnsNames.addAll(Arrays.asList(dnsNames));
            }
            final X509CertImpl cert = new X509CertImpl(entityCertDerData);
            final String[] subjectAltNames = cert.getSubjectAltNames();
            final Set<String> subjectAltNameSet = new HashSet<String>();
            if (null != subjectAltNames) {
                subjectAltNameSet.addAll(Arrays.asList(subjectAltNames));
            }
            if (!subjectAltNameSet.equals(configuredDnsNames)) {
                Logger.logWarning(
                        "The current TLS certificate issued by he ACME server needs to be replaced"
                                + " since it does not contain all wanted DNS names " + configuredDnsNames
                                + " but only " + subjectAltNameSet + ".");
            } else {
                Logger.logVerbose("The current TLS certificate issued by he ACME server already contains"
                        + " all wanted DNS names " + configuredDnsNames + ".");
                // Integer division rounds toward zero. For example, 29.9 days left gives 29, which
                // is below a setting of 30 and triggers renewal. An expired certificate gives a
                // negative value.
                final long expiresInDays =
                        (cert.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L;
                if (expiresInDays < minRenewalAge) {
                    Logger.logWarning("The current TLS certificate issued by he ACME server"
                            + " needs to be replaced since it will expire in " + expiresInDays + " days.");
                } else {
                    Logger.logTrace("The current TLS certificate issued by he ACME server will"
                            + " only expire in " + expiresInDays + " days. No renewal required yet.");
                    renewalRequired = false;
                }
            }

            // The stored certificate is installed even when a renewal is required, so the TLS
            // server keeps serving it until a new one arrives.
            byte[][] certificateChain;
            if (null == issuerCertDerData) {
                certificateChain = new byte[][] { entityCertDerData };
            } else {
                certificateChain = new byte[][] { entityCertDerData, issuerCertDerData };
            }
            try {
                ctx.getTlsServerAuthenticator().installServerKey(encryptedPrivateKey, certificateChain, keyPassword);
            } catch (StatusException ex) {
                final String message = "Could not install the TLS certificate issued by the ACME server";
                Logger.logException(ex);
                // A StatusException from installing the key is turned into a ParseException.
                throw new ParseException(message, 0);
            }
        }
        return renewalRequired;
    }

    /**
     * Creates a signed certificate request for the given DNS names.
     * 
     * @param subjectAltDnsNames
     *            The DNS names to request the certificate for; the first one becomes the common name.
     * @param keyPair
     *            The key pair of the certificate to request.
     * @return The certificate request as Base64URL for the let's encrypt HTTP post.
     * @throws ParseException
     *             When the certificate signing request could not be created.
     */
    private static String createCsr(String[] subjectAltDnsNames, RsaKeyPair keyPair) throws ParseException {

        Logger.logInfo("Generating a certificate request with subject " + Arrays.asList(subjectAltDnsNames)
                + " for let's encrypt.");
        DistinguishedName subject = new DistinguishedName();
        // Needs at least one DNS name. The first one becomes the common name, and all of them go
        // into the subject alternative names.
        subject.setCommonName(subjectAltDnsNames[0]);
        final RsaPrivateCrtKey privateKey = keyPair.getPrivateKey();
        final RsaPublicKey publicKey = keyPair.getPublicKey();
        final BigInteger modulus = publicKey.getModulus();
        // BigInteger.toByteArray is signed big-endian, so a 2048-bit modulus with its top bit set
        // encodes as 257 bytes with a leading zero.
        final byte[] publicKeyExponent = publicKey.getPublicExponent().toByteArray();
        final byte[] modulusBytes = modulus.toByteArray();
        // Create, but do not sign the certificate request:
        CertificationRequest csr = new CertificationRequest(subject, new Sha256Digest(),
                modulusBytes, publicKeyExponent, null);

        String givenName = null;
        String surname = null;
        byte[][] certificatePolicies = null;
        StatementSet statements = new StatementSet(subjectAltDnsNames, certificatePolicies, givenName, surname);
        csr.addExtension(statements);

        // Sign the CSR and handle an exception:
        byte[] csrBytes;
        try {
            // Encode the digest:
            byte[] digestInfo = RsaPadding.encodeDigestInfo(csr.computeTbsDigest());
            // Pad the digest:
            byte[] paddedDigestInfo =
                    RsaPadding.pkcs1Pad(digestInfo, publicKey.getModulus().bitLength() / Byte.SIZE, (byte) 1);
            // Sign the encoded and padded digest with the given (private) key:
            byte[] encryptedDigestInfo = privateKey.decryptBytes(paddedDigestInfo);
            // Store the signature at the right position inside the CSR:
            csr.setSignature(
                    ByteUtils.toFixedLength(encryptedDigestInfo, privateKey.getModulus().bitLength() / Byte.SIZE));

            csrBytes = csr.getEncoded();

        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException("Could not sign the certificate request with subject "
                    + Arrays.asList(subjectAltDnsNames) + " for let's encrypt", 0);
        }
        // The finalize request carries the DER-encoded CSR in Base64URL.
        return JsonFormatter.base64UrlEncode(csrBytes);
    }

    /**
     * Creates a self-signed certificate to install an ACME TLS-ALPN-01 authentication response.
     * 
     * @param dnsName
     *            The DNS name to fulfil the challenge for.
     * @param acmeAuthorizationDigest
     *            The authorization digest provided by an ACME authentication request message.
     */
    private static void installChallengeCertificate(String dnsName, byte[] acmeAuthorizationDigest)
            throws ParseException {
        Logger.logVerbose("Will generate a self-signed certificate with subject' alternative DNS name " + dnsName
                + " and install it as TLS server certificate to fulfill the ACME server's challenge");

        // Fixed password used only to hand the challenge key to installServerKey below. The same
        // constant encrypts the key and is passed along with it.
        final String TLS_SERVER_KEY_PASSWORD = "do0gtSvmTv/rmflTm2Bxa";

        // Create an X509 certificate with a subject alternative name containing the DNS name to
        // verify:
        X509CertImpl cert = new X509CertImpl(new Sha256Digest());

        DistinguishedName name = new DistinguishedName();
        name.setCommonName(dnsName);
        cert.setSubject(name);
        // Valid from one day back to six days ahead, seven days in all. The certificate only has
        // to last while the challenge is verified.
        Date from = DateUtils.daysFromNow(-1);
        Date to = DateUtils.daysFromNow(6);
        cert.setNotBefore(from);
        cert.setNotAfter(to);
        RsaKeyGenerator rsaKeyGenerator;
        RsaKeyPair keyPair;
        try {
            rsaKeyGenerator = new RsaKeyGenerator(2048, AppContext.getSecureRandom());
            keyPair = rsaKeyGenerator.generateKeyPair();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException(
                    "Cannot generate key for the self-signed certificate to fulfill a let's encrypt challenge", 0);
        }
        RsaPrivateCrtKey privateKey = keyPair.getPrivateKey();
        RsaPublicKey publicKey = keyPair.getPublicKey();
        final BigInteger bigNumberModulus = publicKey.getModulus();
        final byte[] publicKeyExponent = publicKey.getPublicExponent().toByteArray();
        final byte[] modulusBytes = bigNumberModulus.toByteArray();
        cert.setRsaPublicKey(modulusBytes, publicKeyExponent);

        cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        // The certificate is self-signed, so the subject is the issuer as well:
        cert.setIssuer(name);
        byte[] derData;
        RsaPrivateCrtKey signingKey = privateKey;

        String givenName = null;
        String surname = null;
        byte[][] certificatePolicies = null;
        StatementSet statements =
                new StatementSet(new String[] { dnsName }, certificatePolicies, givenName, surname);
        cert.addExtension(statements);
        // The ACME identifier extension carries the SHA-256 digest of the key authorization that
        // the ACME server checks on the tls-alpn-01 connection.
        cert.addExtension(new AcmeIdentifierExtension(acmeAuthorizationDigest));

        // Sign the certificate:
        try {
            // Encode the digest:
            byte[] digestInfo = RsaPadding.encodeDigestInfo(cert.getTbsBytes());
            // Pad the digest:
            int rsaKeySizeInBytes = signingKey.getModulus().bitLength() / Byte.SIZE;
            byte[] paddedDigestInfo =
                    RsaPadding.pkcs1Pad(digestInfo, rsaKeySizeInBytes, (byte) 1);
            // Sign the encoded and padded digest with the given (private) key:
            byte[] encryptedDigestInfo = signingKey.decryptBytes(paddedDigestInfo);
            // Store the signature at the right position inside the certificate:
            cert.setSignature(ByteUtils.toFixedLength(encryptedDigestInfo, rsaKeySizeInBytes));

            derData = cert.getEncoded();
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new ParseException(
                    "Could not sign the self-signed certificate to fulfill a let's encrypt challenge", 0);
        }

        byte[] encryptedPrivateKey;
        byte[] saltData = new byte[8];
        AppContext.getSecureRandom().nextBytes(saltData);
        try {
            encryptedPrivateKey = KeyEncryptor.encrypt(signingKey, TLS_SERVER_KEY_PASSWORD,
                    saltData, 2048);
        } catch (Exception ex) {
            final String message = "Could not encrypt the private key of the just generated self-signed"
                    + " certificate to fulfill a let's encrypt challenge to the TLS server authenticator";
            Logger.logException(ex);
            throw new ParseException(message, 0);
        }

        // Install the encrypted private key with the signed certificate in the TLS server:
        byte[][] certificateChain = new byte[][] { derData };
        try {
            AppContext.getInstance().getTlsServerAuthenticator().installServerKey(encryptedPrivateKey,
                    certificateChain, TLS_SERVER_KEY_PASSWORD);
        } catch (Exception ex) {
            final String message = "Could not add the just generated self-signed certificate to fulfill a"
                    + " let's encrypt challenge to the TLS server authenticator";
            Logger.logException(ex);
            throw new ParseException(message, 0);
        }
    }

    /**
     * Computes an ACME key authorization: the token followed by a dot and the Base64URL encoded SHA-256 thumbprint of
     * the account's JWK.
     * 
     * @param token
     *            The random challenge token provided by the ACME server.
     * @param accountPublicKey
     *            The ACME client's account public key.
     */
    private static String buildKeyAuthorization(String token, RsaPublicKey accountPublicKey) {
        // 1. Write the exponent and modulus of the account key as JWK:
        Map<String, String> jwkMap = JoseUtil.toJwk(accountPublicKey, null, null, true);

        // 2. Hash the JSON from step 1 using SHA-256:
        final boolean indentJson = false;
        final boolean quoteIndentNamesAndStringValues = true;
        // Serialized without indentation, because the thumbprint is a hash of the exact bytes and
        // any added whitespace changes it.
        final String jwkJsonMessage = JsonFormatter.toJson(jwkMap, indentJson, quoteIndentNamesAndStringValues);
        final Sha256Digest sha256Digest = new Sha256Digest();
        sha256Digest.update(jwkJsonMessage.getBytes(StandardCharsets.UTF_8));
        final byte[] sha256Bytes = sha256Digest.digest();

        final String calculatedThumbPrint = JsonFormatter.base64UrlEncode(sha256Bytes);
        // Token, a dot, then the Base64URL thumbprint; for example "abc" gives "abc.<43-character
        // thumbprint>".
        final String authorization = token + '.' + calculatedThumbPrint;
        return authorization;
    }

    /**
     * Deletes the ACME account's private key file and account URL file, if they exist.
     */
    public void clearAccountFiles() {
        final File accountPrivateKeyEncFile = new File(new File(dataDir), "acmeAccountPrivKey.pkcs8");
        final File accountUrlFile = new File(new File(dataDir), "acmeAccountUrl.txt");

        // The results of delete are ignored, so a file that cannot be removed is left silently.
        if (accountPrivateKeyEncFile.exists()) {
            accountPrivateKeyEncFile.delete();
        }
        if (accountUrlFile.exists()) {
            accountUrlFile.delete();
        }
    }

    /**
     * POST JWS data to an ACME endpoint URL.
     * 
     * @param destinationUrl
     *            The ACME endpoint URL to POST data to.
     * @param protectedHeaderParams
     *            Key-value pairs of parameters that will be included in the JOSE protected header, e.g. the nonce.
     * @param payLoadParams
     *            Key-value pairs of parameters that will be included in the JWS payload JSON data.
     * @throws MalformedURLException
     *             When the given URI is malformed.
     * @throws ParseException
     *             on error.
     * @throws UnsupportedEncodingException
     *             When the response's character encoding is not supported.
     * @throws IOException
     *             on I/O errors
     */
    private final LinkedResponse postRequest(final String destinationUrl,
            final Map<String, Object> protectedHeaderParams, final Map<String, Object> payLoadParams)
            throws IOException, ParseException, MalformedURLException, UnsupportedEncodingException {
        // Signed with the cached account signer, which is null until loadOrCreateAccount has run.
        final String jwsJson = JoseUtil.createJws(protectedHeaderParams, payLoadParams,
                false, false, jwsSigner, null, false);
        final AppContext ctx = AppContext.getInstance();

        HttpRequest2 acmeRequest;
        HttpResponse acmeResponse;
        try {
            acmeRequest = new HttpRequest2(destinationUrl, ctx.getHttpProxy(), ctx.getHttpSslContext(),
                    ctx.getHttpHostnameVerifier(), null, false, 20, null, jwsJson.getBytes(StandardCharsets.UTF_8),
                    "application/jose+json", false);
            acmeRequest.send();
            acmeResponse = acmeRequest.getResponse(false);
        } catch (StatusException ex) {
            throw new IOException("Could not send a JWS signature request to the ACME server", ex);
        }

        // The Link values are kept in full. The other headers contribute only their first value.
        String[] nonceHeaderValues = acmeRequest.getHeaderValues("Replay-Nonce");
        String[] locationHeaderValues = acmeRequest.getHeaderValues("Location");
        String[] linkHeaderValues = acmeRequest.getHeaderValues("Link");
        String[] contentType = acmeRequest.getHeaderValues("Content-Type");
        boolean isJson = false;
        // Only a first Content-Type value exactly equal to "application/json" (case-insensitive)
        // is parsed. Values with parameters or other JSON media types leave the JSON null while
        // the raw body is still returned.
        if (null != contentType && contentType.length > 0) {
            isJson = contentType[0].equalsIgnoreCase("application/json");
        }

        JsonObject jsonData = null;
        if (isJson) {
            String rawData = null;
            try {
                String _contentEncoding = acmeResponse.getCharset();
                // Falls back to UTF-8 when the response names no charset.
                if (null == _contentEncoding) {
                    _contentEncoding = "UTF-8";
                }
                rawData = new String(acmeResponse.getBody(), _contentEncoding);
                jsonData = JsonParser.parse(rawData);
            } catch (JsonParseException ex) {
                final String message = "Unparseable ACME server's response: " + rawData;
                Logger.logException(ex, message);
                throw new ParseException(message, 0);
            }
        }

        // Only the first Replay-Nonce and Location values are kept. A missing header yields null,
        // and the next request is then signed with a null nonce.
        LinkedResponse result = new LinkedResponse((null == nonceHeaderValues) ? null : nonceHeaderValues[0],
                (null == locationHeaderValues) ? null : locationHeaderValues[0], linkHeaderValues,
                jsonData, acmeResponse.getBody());
        return result;
    }

}
