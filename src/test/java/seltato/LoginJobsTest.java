/*
 * Runs the server's login jobs end to end, the way their clients would: password checks and signed
 * password tokens, time-based one-time codes, an OpenID Connect code flow, a SAML redirect-binding
 * login, FIDO2 registration and sign-in, the IP blocker, the router message channel and RADIUS
 * requests. Each test first obtains an admin session and switches on the licences the job needs.
 * It then drives HTTP or socket calls and reads single values out of the JSON answers with a small
 * regex helper. The FIDO, TOTP and SAML tests build the client side themselves from JDK crypto: an
 * EC authenticator with a minimal CBOR writer, an HMAC code generator with a base32 decoder, and a
 * deflated AuthnRequest. The RADIUS tests share one PIN account, which is created once under a
 * lock.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The login jobs as their clients run them against the started server. */
class LoginJobsTest {

    /**
     * Returns the first match of "name": value in the body, with or without quotes, stopping at a
     * quote, comma, closing brace or whitespace. So {"valid":true} gives true and {"id":42,...}
     * gives 42. A value containing a space or comma comes back cut short. A missing field fails
     * the test and shows the status and body.
     */
    private static String field(HttpResponse<String> response, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(response.body());
        assertTrue(value.find(), () -> "No field " + name + " in " + response.statusCode() + " " + response.body());
        return value.group(1);
    }

    /**
     * Form-style UTF-8 encoding: spaces become '+' and characters such as ':' and '/' become
     * percent escapes, so a redirect URI can sit inside a query string.
     */
    private static String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void passwordLoginAcceptsTheRightPasswordOnly() throws Exception {
        TestServer.Session admin = TestServer.adminSession();

        // The same job gives true for the right password and false for a wrong one. The answer is
        // checked for its value, not only for a 200 status.
        assertEquals("true", field(admin.post("rest/v1/PasswordLogin", Map.of("secsignid", TestServer.ADMIN, "password", TestServer.ADMIN_PASSWORD)), "pwdcorrect"));
        assertEquals("false", field(admin.post("rest/v1/PasswordLogin", Map.of("secsignid", TestServer.ADMIN, "password", "wrong")), "pwdcorrect"));
    }

    @Test
    void passwordTokenIsCreatedAndVerified() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v2.Token.createPasswordToken");

        // The token is expected to have three dot-separated parts, like a JWT, with the signature
        // third.
        String token = field(admin.post("rest/v2/Token/PWD", Map.of("secsignid", TestServer.ADMIN, "password", TestServer.ADMIN_PASSWORD)), "pwdToken");
        assertEquals("true", field(admin.post("rest/v2/Token/Verify", Map.of("token", token)), "valid"));

        String[] parts = token.split("\\.");
        // Changes the eleventh character of the signature part, to 'B' if it was 'A' and to 'A'
        // otherwise. The forged token therefore always differs in exactly one signature character,
        // while header and payload stay intact.
        String forged = parts[0] + "." + parts[1] + "." + parts[2].substring(0, 10) + (parts[2].charAt(10) == 'A' ? 'B' : 'A') + parts[2].substring(11);
        assertEquals("false", field(admin.post("rest/v2/Token/Verify", Map.of("token", forged)), "valid"));
    }

    @Test
    void totpSecretIsHandedOutAndItsCodeAccepted() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("totp");

        String keyUri = field(admin.get("rest/v2/TOTP?secsignid=" + TestServer.ADMIN), "totpkeyuri");
        Matcher secret = Pattern.compile("secret=([A-Z2-7]+)").matcher(keyUri);
        assertTrue(secret.find(), keyUri);
        // The time step is the count of whole 30-second periods since the epoch. The test asks
        // just after computing the code, so it normally falls in the same step as the server's
        // check.
        String code = totp(base32(secret.group(1)), System.currentTimeMillis() / 30_000);
        // Adds one modulo a million so the wrong code is always six digits and never equals the
        // right one; 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);

        assertEquals("true", field(admin.get("rest/v2/TOTP/Verify/" + code + "?secsignid=" + TestServer.ADMIN), "valid"));
        assertEquals("false", field(admin.get("rest/v2/TOTP/Verify/" + wrong + "?secsignid=" + TestServer.ADMIN), "valid"));
    }

    /** RFC 6238 with HMAC-SHA1 and six digits. */
    static String totp(byte[] key, long step) throws Exception {
        // The counter is hashed as an 8-byte big-endian long, so step 1 is seven zero bytes
        // followed by 0x01.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(BigInteger.valueOf(step).toByteArray().length > 8 ? null : java.nio.ByteBuffer.allocate(8).putLong(step).array());
        // The low nibble of the last byte picks an offset from 0 to 15. The SHA-1 output is 20
        // bytes, so reading four bytes from that offset always stays inside the array.
        int offset = hash[hash.length - 1] & 0x0f;
        // Takes four bytes from the offset as a big-endian int, with the top bit masked off so the
        // value is never negative before the modulo.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Keeps the last six decimal digits, left-padded with zeros; a truncated value of 1234567
        // gives "234567".
        return String.format("%06d", binary % 1_000_000);
    }

    /**
     * Decodes unpadded base32 from the standard alphabet. Each character adds five bits, and a
     * byte is emitted whenever eight or more have built up. Leftover bits below eight at the end
     * are dropped.
     */
    static byte[] base32(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : text.toCharArray()) {
            // Example for "ME": M is 12 and E is 4. After E the buffer is 12<<5|4 = 388 with 10
            // bits, so 388>>2 = 97 is written and 2 bits stay pending.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // ByteArrayOutputStream.write keeps only the low eight bits. Older bits still
                // sitting higher in the int buffer therefore do no harm.
                out.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    @Test
    void oidcClientLogsInWithAnAuthorizationCodeAndVerifiesTheIdToken() throws Exception {
        // Puts a freshly generated 2048-bit RSA private key, PKCS#8-encoded, into the folder that
        // the server settings name for ID token keys. This happens before any request of this
        // test.
        Path keys = Path.of(TestServer.settings().getProperty("oauth.idtoken.keys.folder"));
        Files.createDirectories(keys);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.write(keys.resolve("idtoken.pkcs8"), generator.generateKeyPair().getPrivate().getEncoded());
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("oidcIdp", "process.welroren.secsignid.rest.v1.OidcClient.createOidcClient",
                "process.welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim");
        String redirect = "https://app.example/callback";
        // The claim maps the ID token's sub to the user's stored account-name attribute. Its id
        // links the claim to the client created next.
        String claim = field(admin.post("rest/v1/OidcIDTokenClaim", Map.of("name", "sub", "srcattrname", "secSignID")), "id");
        admin.post("rest/v1/OidcClient", Map.of("clientid", "app", "redirecturi", redirect, "secret", "app-secret", "oidcidtokenclaim", claim));
        var browser = TestServer.client();

        // The discovery document must name the token endpoint as an absolute URL under the
        // server's base address.
        String discovery = TestServer.get(browser, "OpenID_Token/.well-known/openid-configuration").body();
        assertTrue(discovery.contains("\"token_endpoint\":\"" + TestServer.baseUrl() + "OpenID_Token\""), discovery);
        String authorize = "OpenID_Authorize?client_id=app&redirect_uri=" + url(redirect) + "&scope=openid&response_type=code&state=s1&nonce=n1";
        // The admin session is already logged in. The authorize request must still redirect (303)
        // to the login page, whose JSON answer carries the redirect back to the client.
        HttpResponse<String> toLogin = admin.get(authorize);
        assertEquals(303, toLogin.statusCode());
        String toClient = field(admin.get(toLogin.headers().firstValue("location").orElseThrow()), "sendredirect");
        // matches() requires the whole redirect to be the callback URI with exactly a code and the
        // state s1, in that order.
        Matcher code = Pattern.compile(Pattern.quote(redirect) + "\\?code=([^&]+)&state=s1").matcher(toClient);
        assertTrue(code.matches(), toClient);

        // Exchanges the code as the client would, with client id and secret in HTTP Basic auth and
        // the same redirect URI as in the authorize request.
        HttpResponse<String> tokens = browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "OpenID_Token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code.group(1) + "&redirect_uri=" + url(redirect)))
                .build(), HttpResponse.BodyHandlers.ofString());
        String[] idToken = field(tokens, "id_token").split("\\.");
        // The middle part of the ID token is base64url JSON. The nonce, audience and subject must
        // echo the authorize request, the client id and the admin's name.
        String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8);
        assertTrue(claims.contains("\"nonce\":\"n1\"") && claims.contains("\"aud\":\"app\"") && claims.contains("\"sub\":\"admin\""), claims);

        HttpResponse<String> jwks = TestServer.get(browser, "OpenID_JWKS_JSON");
        // Rebuilds the RSA public key from the JWKS modulus and exponent. Signum 1 reads the
        // decoded bytes as unsigned.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, Base64.getUrlDecoder().decode(field(jwks, "n"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(field(jwks, "e"))));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
        // RS256 signs the ASCII text header.payload, exactly as it appears in the token.
        rs256.update((idToken[0] + "." + idToken[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(rs256.verify(Base64.getUrlDecoder().decode(idToken[2])));
        // the code is used up
        assertFalse(browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "OpenID_Token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code.group(1) + "&redirect_uri=" + url(redirect)))
                .build(), HttpResponse.BodyHandlers.ofString()).body().contains("id_token"));
    }

    @Test
    void samlServiceProviderGetsMetadataAndASignedResponseToItsAuthnRequest() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("samlIdp", "process.welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider");
        String acs = "https://sp.example/acs";
        // Posts JSON because allowedGroup is an array, which the map-based post cannot express.
        // softkey "new" asks the server to create the signing key for this provider.
        String sp = field(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"app\",\"issuer\":\"https://sp.example/\",\"consumerurl\":\""
                + acs + "\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}"), "id");
        // the IdP's metadata: its login address (the entity ID) and the certificate its responses are signed with
        String metadata = TestServer.get(TestServer.client(), "SAML_MetaData/" + sp).body();
        Matcher entityId = Pattern.compile("entityID=\"([^\"]+)\"").matcher(metadata);
        // The certificate is base64 inside the metadata, possibly with line breaks, which the MIME
        // decoder skips.
        Matcher certificate = Pattern.compile("<X509Certificate>\\s*([^<]+)</X509Certificate>").matcher(metadata);
        assertTrue(entityId.find() && certificate.find(), metadata);
        java.security.cert.Certificate signer = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate.group(1))));

        // the AuthnRequest in the redirect binding, then the admin's login in a new browser
        URI login = URI.create(entityId.group(1));
        TestServer.Session browser = new TestServer.Session();
        // The entity ID is itself the login address. Its path and query are reused, and the
        // deflated request and the relay state r1 are appended.
        HttpResponse<String> toLogin = browser.get(login.getRawPath() + "?" + login.getRawQuery() + "&SAMLRequest="
                + samlRequest("https://sp.example/", acs) + "&RelayState=r1");
        assertEquals(303, toLogin.statusCode(), toLogin.body());
        assertEquals(200, browser.get(toLogin.headers().firstValue("location").orElseThrow()).statusCode());
        // Login runs in two steps: the name first, then the password posted to the address the
        // first answer redirects to. The second answer redirects back towards the service
        // provider.
        String next = field(browser.post("rest/login/v1/LoginStart", Map.of("username", TestServer.ADMIN)), "sendredirect");
        String toClient = field(browser.post(next, Map.of("password", TestServer.ADMIN_PASSWORD)), "sendredirect");

        // the page that posts the response to the service provider: its address, the response and the relay state
        Map<String, String> post = new java.util.HashMap<>();
        // The redirect's query holds the values for the auto-post page. Each is split at its first
        // '=' and URL-decoded, while the keys are kept as sent.
        for (String parameter : toClient.substring(toClient.indexOf('?') + 1).split("&")) {
            post.put(parameter.substring(0, parameter.indexOf('=')), java.net.URLDecoder.decode(parameter.substring(parameter.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        assertEquals(acs, post.get("postURL"), toClient);
        assertEquals("r1", post.get("relayState"));
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness is needed for the namespace-qualified lookups of Assertion, NameID
        // and Signature below.
        org.w3c.dom.Document response = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(post.get("SamlResponse"))));
        org.w3c.dom.Element assertion = (org.w3c.dom.Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
        // Marks ID as an XML ID attribute so that the signature's reference "#ID" can be resolved
        // to this element during validation.
        assertion.setIdAttribute("ID", true);
        // InResponseTo must carry the AuthnRequest's ID, _r1, as built by samlRequest.
        assertEquals("_r1", response.getDocumentElement().getAttribute("InResponseTo"));
        assertEquals(TestServer.ADMIN, assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).getTextContent());
        org.w3c.dom.NodeList signatures = response.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
        // Exactly one signature is expected, and its single reference must point at the assertion
        // rather than the whole response.
        assertEquals(1, signatures.getLength());
        javax.xml.crypto.dsig.dom.DOMValidateContext validation = new javax.xml.crypto.dsig.dom.DOMValidateContext(signer.getPublicKey(), signatures.item(0));
        javax.xml.crypto.dsig.XMLSignature signature = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation);
        assertEquals("#" + assertion.getAttribute("ID"), signature.getSignedInfo().getReferences().get(0).getURI());
        assertTrue(signature.validate(validation));
        // a changed assertion no longer matches the signature
        assertion.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID").item(0).setTextContent("other");
        // Unmarshals the signature again because XMLSignature.validate caches its first result.
        // Reusing the earlier object would return true again without checking the changed NameID.
        assertFalse(javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation).validate(validation));

        // a browser that cancels its log-in: the cancel finds the session that its log-in page opened
        TestServer.Session canceling = new TestServer.Session();
        // Same request without a RelayState. The log-in page is opened so that the session exists
        // before the cancel request is sent.
        toLogin = canceling.get(login.getRawPath() + "?" + login.getRawQuery() + "&SAMLRequest=" + samlRequest("https://sp.example/", acs));
        assertEquals(200, canceling.get(toLogin.headers().firstValue("location").orElseThrow()).statusCode());
        HttpResponse<String> canceled = canceling.get("SAML_LoginCancel");
        assertTrue(canceled.body().contains("canceled by the browser"), canceled.statusCode() + " " + canceled.body());
    }

    /** An AuthnRequest (ID _r1) of the issuer in the redirect binding: deflated, base64 and URL-encoded. */
    static String samlRequest(String issuer, String acs) {
        // IssueInstant is the current time, so each call gives a different request, while the ID
        // stays _r1.
        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r1\" Version=\"2.0\" IssueInstant=\""
                + java.time.Instant.now() + "\" AssertionConsumerServiceURL=\"" + acs
                + "\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer + "</saml:Issuer></samlp:AuthnRequest>";
        // nowrap = true produces raw DEFLATE without the zlib header and checksum, as the redirect
        // binding expects.
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(request.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] deflated = new byte[4096];
        // deflate returns the number of bytes written, and only that prefix is encoded. The short
        // request stays far below the 4096-byte buffer, so one call after finish() gives the whole
        // stream.
        return url(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(deflated, deflater.deflate(deflated))));
    }

    @Test
    void fidoAuthenticatorIsRegisteredAndAuthenticates() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("fido");
        // The origin uses the server's configured port, so the client data carries the address the
        // server serves from.
        SoftwareAuthenticator authenticator = new SoftwareAuthenticator("localhost", "http://localhost:" + TestServer.port("secsignidserver.port"));

        HttpResponse<String> start = admin.post("rest/v1/Fido/Register/Start", Map.of("userName", TestServer.ADMIN, "rpId", "localhost", "rpName", "Test"));
        // The authenticator's map is immutable, so it is copied before the user name is added.
        Map<String, String> created = new java.util.HashMap<>(authenticator.create(field(start, "challenge")));
        created.put("userName", TestServer.ADMIN);
        assertEquals("true", field(admin.post("rest/v1/Fido/Register/Finish", created), "success"));

        // A new challenge is fetched for sign-in. The signature covers it through the client data
        // hash.
        HttpResponse<String> challenge = admin.post("rest/v1/Fido/Authenticate/Start", Map.of("userName", TestServer.ADMIN, "rpId", "localhost"));
        Map<String, String> answer = new java.util.HashMap<>(authenticator.get(field(challenge, "challenge")));
        answer.put("userName", TestServer.ADMIN);
        assertEquals("true", field(admin.post("rest/v1/Fido/Authenticate/Finish", answer), "success"));
        // the challenge is used up
        assertEquals(403, admin.post("rest/v1/Fido/Authenticate/Finish", answer).statusCode());
    }

    @Test
    void ipBlockerBlocksAnAddressPastItsLimitAndLogsIt() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.IpBlockerConfiguration.getSettings",
                "process.welroren.secsignid.rest.v1.IpBlockerConfiguration.updateSettings");
        // Three requests in two seconds are allowed, and a block lasts 1.5 seconds. Local
        // addresses are not exempt, so requests from this machine count.
        Map<String, String> config = new java.util.HashMap<>(Map.of("enabled", "true", "maxrequests", "3", "timewindowms", "2000",
                "blocktimems", "1500", "inactiveexpiryms", "300000", "cleanupperiodms", "300000", "alwaysallowlocal", "false",
                "blocknotallowed", "false"));
        assertEquals(200, admin.post("rest/v1/IpBlockerConfiguration", config).statusCode());
        // Counts requests whose connection failed with an IOException, which is how a closed,
        // unanswered connection shows up here.
        int refused = 0;
        try {
            // each connection counts; the fourth within two seconds is closed unanswered
            for (int i = 0; i < 5; i++) {
                try {
                    TestServer.get(TestServer.client(), "rest/login/v1/DashboardLogin", "Accept", "application/json");
                } catch (java.io.IOException e) {
                    refused++;
                }
            }
        } finally {
            // Waits longer than blocktimems, so the block on this machine has run out before the
            // admin posts the setting that turns the blocker off again.
            Thread.sleep(1600);
            config.put("enabled", "false");
            assertEquals(200, admin.post("rest/v1/IpBlockerConfiguration", config).statusCode());
        }
        // Of the five requests, the first three pass and the fourth and fifth are refused.
        assertEquals(2, refused);
        String log = "";
        // The log is polled every 100 ms for up to about five seconds, until the loopback address
        // appears.
        for (int i = 0; i < 50 && !log.contains("127.0.0.1"); i++) {
            Thread.sleep(100);
            log = admin.get("rest/v1/IpBlockLog").body();
        }
        assertTrue(log.contains("127.0.0.1") && log.contains("blocked until"), log);
    }

    @Test
    void secAuthenticatorSendsItsMessageOnlyToARouterWhoseCertificateItAccepts() throws Exception {
        java.io.File dir = Files.createTempDirectory("router").toFile();
        // Creates a PKCS#12 key store whose certificate is for localhost, both as CN and as DNS
        // SAN, so that host-name checks against localhost can pass.
        java.io.File router = MobileAppApiTest.keyStore(dir, "router", "CN=localhost", "-ext", "SAN=dns:localhost");
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(router.toPath()), MobileAppApiTest.KEY_PASSWORD.toCharArray());
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, MobileAppApiTest.KEY_PASSWORD.toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        // The router side presents this key and trusts nothing of its own (null trust managers).
        // It never asks for a client certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        java.io.File certificate = new java.io.File(dir, "router.cer");
        // Writes the router certificate in DER form; its file URI is what the trusted case passes
        // on.
        Files.write(certificate.toPath(), keys.getCertificate("router").getEncoded());
        // the JVM trusts the router's key; the SecAuthenticator's archive names no CA of it
        System.setProperty("javax.net.ssl.trustStore", router.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", MobileAppApiTest.KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // Without a trusted certificate file, no message may reach the router, even though the
            // JVM-wide trust store accepts its key.
            assertFalse(routerReceives(tls, null), "the message reached a router whose certificate is not accepted");
            assertTrue(routerReceives(tls, certificate.toURI().toString()), "the message did not reach the router of the trusted certificate");
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    /** Whether a router of this machine with the key of the TLS context gets a message of the SecAuthenticator that trusts the certificate file (or none). */
    private static boolean routerReceives(javax.net.ssl.SSLContext tls, String trustedCertificate) throws Exception {
        // Port 0 picks a free port, backlog 1 admits the single expected connection, and listening
        // on the loopback address keeps the router local.
        try (java.net.ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            java.util.concurrent.CompletableFuture<String> received = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                java.io.ByteArrayOutputStream in = new java.io.ByteArrayOutputStream();
                try (java.net.Socket connection = listener.accept()) {
                    // A two-second read timeout ends the read when the client sends nothing more,
                    // since the router never answers.
                    connection.setSoTimeout(2000);
                    byte[] buffer = new byte[4096];
                    // Collects everything sent until end of stream or the timeout. A TLS handshake
                    // failure also lands in the catch and leaves the collected bytes empty.
                    for (int n; (n = connection.getInputStream().read(buffer)) > 0;) {
                        in.write(buffer, 0, n);
                    }
                } catch (java.io.IOException e) {
                    // the client has gone or sends nothing more; the router does not answer
                }
                // ISO-8859-1 maps each byte to one character, so the raw bytes can be searched for
                // the message marker without decoding errors.
                return in.toString(StandardCharsets.ISO_8859_1);
            });
            java.util.Properties settings = new java.util.Properties();
            settings.setProperty("seltato.secrouter.host", "localhost");
            settings.setProperty("seltato.secrouter.port", String.valueOf(listener.getLocalPort()));
            if (trustedCertificate != null) {
                settings.setProperty("seltato.secrouter.tlscert", trustedCertificate);
            }
            // The URL argument is the trusted certificate file, or just "file:/" when there is
            // none.
            AuthenticationSession session = new AuthenticationSession(null, settings, null, null, null, new java.net.URL(trustedCertificate == null
                    ? "file:/" : trustedCertificate), null, null, null);

            // The send must fail with a StatusException in both cases, because the router reads
            // but never answers.
            org.junit.jupiter.api.Assertions.assertThrows(StatusException.class, () -> session.sendMessage(new CancelSecSignIdAuthRequest("s1")));
            // True only if the decoded bytes contain the message's marker text, which means the
            // message passed the TLS layer.
            return received.get(10, java.util.concurrent.TimeUnit.SECONDS).contains("SecRouterMsg");
        }
    }

    /** The licence of the RADIUS listener's jobs, and its PIN account (secappserver.radius.pin.*), made once. */
    private static synchronized void radiusPinAccount() throws Exception {
        // The licences are switched on at every call, while the account is created only once.
        TestServer.licence("mobileAuth", "process.welroren.secsignid.rest.v1.PINAccount.createPINAccount",
                "process.welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", "process.welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
                "process.welroren.secsignid.rest.v1.UserGroup.getGroupList",
                "process.welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession",
                "process.welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState",
                "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId", "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
        // Synchronized together with this static flag, so the PIN account and its group are
        // created once per JVM, whichever RADIUS test runs first.
        if (!radiusPinAccount) {
            String pin = field(TestServer.adminSession().post("rest/v1/PINAccount", Map.of("name", "radius", "pin", "Radius-Pin-2026")), "id");
            // its rights on the SecSign ID log-ins it starts: the group SysAdmin of the first organisation
            Matcher sysAdmin = Pattern.compile("\"name\":\"SysAdmin\",[^{}]*\"id\":(\\d+)").matcher(TestServer.adminSession().get("rest/v1/UserGroup").body());
            assertTrue(sysAdmin.find());
            HttpResponse<String> groups = TestServer.adminSession().postJson("rest/v1/PINAccount/" + pin,
                    "{\"update\":\"groups\",\"groupIds\":[" + sysAdmin.group(1) + "],\"add\":true}");
            assertEquals(200, groups.statusCode(), groups.body());
            radiusPinAccount = true;
        }
    }

    /**
     * Set only after the account has been created and added to the group. A failure before that
     * leaves it false, so the next call tries again.
     */
    private static boolean radiusPinAccount;

    @Test
    void radiusRequestWithAWrongPasswordIsRejected() throws Exception {
        TestServer.adminSession();
        radiusPinAccount();

        assertEquals(3, RadiusClient.request(TestServer.ADMIN, "wrong"), "Access-Reject");
        // the rejected user may try again
        assertEquals(3, RadiusClient.request(TestServer.ADMIN, "wrong"), "Access-Reject");
        // a client without a shared secret gets no answer
        assertEquals(-1, RadiusClient.request(TestServer.ADMIN, "wrong", "127.0.0.2", 2000));
    }

    @Test
    void radiusRequestWithTheRightPasswordIsAcceptedOnceThePhoneConfirms() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        radiusPinAccount();
        // a user with a password and a phone, registered through the app's API
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "radius.user", "newpwd", "Radius-User-2026!")).statusCode());
        assertEquals(200, admin.post("rest/v1/SecSignId/radius.user/status", Map.of("status", "1")).statusCode());
        // Registers a phone for the user through the app API and keeps its auth token for polling.
        byte[] authToken = MobileAppApiTest.App.authToken(MobileAppApiTest.App.register("radius.user", 2, null));

        // Runs asynchronously because the RADIUS request stays open until the phone confirms,
        // which is done further down on this thread. Checked exceptions are wrapped so that they
        // come out of answer.get.
        java.util.concurrent.CompletableFuture<Integer> answer = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return RadiusClient.request("radius.user", "Radius-User-2026!");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // the phone finds the log-in the listener started and confirms it
        String session = null;
        // Polls every 200 ms, for up to about 20 seconds, until the log-in started by the RADIUS
        // listener shows up as pending for the phone.
        for (int i = 0; i < 100 && session == null; i++) {
            Thread.sleep(200);
            session = MobileAppApiTest.App.pendingSession("radius.user", authToken);
        }
        assertTrue(session != null, "no log-in session reached the phone");
        // Result code 0 from the app answer counts as a confirmed log-in.
        assertEquals(0, MobileAppApiTest.App.resultCode(MobileAppApiTest.App.answer(session, "radius.user", authToken)));

        // Code 2 is Access-Accept. The wait allows 60 seconds for the listener to see the
        // confirmation.
        assertEquals(2, answer.get(60, java.util.concurrent.TimeUnit.SECONDS), "Access-Accept");
    }

    /** A FIDO2 authenticator in software: an ES256 key, a "none" attestation and the client data of a browser. */
    static final class SoftwareAuthenticator {
        /**
         * Hashed into every authenticator data block. It must equal the rpId that the server
         * registered.
         */
        private final String rpId;
        /**
         * Written into the client data. The server compares it with its own address.
         */
        private final String origin;
        private final java.security.KeyPair key;
        /**
         * A random 16-byte credential id. It is sent both in the attested data and with each
         * response.
         */
        private final byte[] credentialId = new byte[16];
        /**
         * Incremented before each use, so registration carries 1 and the first sign-in 2. The
         * server can then see a counter that rises.
         */
        private int counter;

        SoftwareAuthenticator(String rpId, String origin) throws Exception {
            this.rpId = rpId;
            this.origin = origin;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
            key = generator.generateKeyPair();
            // Fills the credential id with 16 random bytes, so each authenticator instance has its
            // own id.
            new java.security.SecureRandom().nextBytes(credentialId);
        }

        /**
         * WebAuthn fields travel as base64url without padding.
         */
        private static String b64(byte[] data) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        }

        /**
         * Minimal client data: type, the server's challenge as given, and the origin. The
         * challenge is inserted without escaping, so it must contain no quote characters.
         */
        private String clientData(String type, String challenge) {
            return "{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}";
        }

        /**
         * Builds authenticator data: SHA-256 of the rpId (32 bytes), one flag byte, a 4-byte
         * big-endian counter, then any attested data. An assertion therefore has exactly 37 bytes.
         */
        private byte[] authData(int flags, byte[] attested) throws Exception {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(java.security.MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8)));
            out.write(flags);
            out.write(java.nio.ByteBuffer.allocate(4).putInt(++counter).array());
            out.write(attested);
            return out.toByteArray();
        }

        Map<String, String> create(String challenge) throws Exception {
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) key.getPublic()).getW();
            // A COSE EC2 key as a 5-entry map: kty 2, alg -7 (ES256), crv 1 (P-256), and x and y
            // as 32-byte coordinates.
            Cbor cose = new Cbor().map(5).integer(1).integer(2).integer(3).integer(-7).integer(-1).integer(1)
                    .integer(-2).bytes(fixed(w.getAffineX())).integer(-3).bytes(fixed(w.getAffineY()));
            java.io.ByteArrayOutputStream attested = new java.io.ByteArrayOutputStream();
            // Attested credential data starts with a 16-byte all-zero AAGUID. A two-byte
            // big-endian id length follows, whose high byte is 0 because the id has 16 bytes.
            attested.write(new byte[16]);
            attested.write(new byte[] {0, (byte) credentialId.length});
            attested.write(credentialId);
            attested.write(cose.toByteArray());
            // A "none" attestation has an empty statement map. Flags 0x45 set user present (0x01),
            // user verified (0x04) and attested data included (0x40).
            byte[] attestation = new Cbor().map(3).text("fmt").text("none").text("attStmt").map(0).text("authData")
                    .bytes(authData(0x45, attested.toByteArray())).toByteArray();
            return Map.of("credentialId", b64(credentialId), "clientDataJSON", clientData("webauthn.create", challenge),
                    "attestationObject", b64(attestation));
        }

        Map<String, String> get(String challenge) throws Exception {
            String clientData = clientData("webauthn.get", challenge);
            // Flags 0x05 set user present and verified, with no attested data, as in a sign-in.
            byte[] authData = authData(0x05, new byte[0]);
            Signature es256 = Signature.getInstance("SHA256withECDSA");
            es256.initSign(key.getPrivate());
            es256.update(authData);
            // The ES256 signature covers authenticator data followed by the SHA-256 of the exact
            // client data JSON that is sent. SHA256withECDSA yields the DER form.
            es256.update(java.security.MessageDigest.getInstance("SHA-256").digest(clientData.getBytes(StandardCharsets.UTF_8)));
            return Map.of("credentialId", b64(credentialId), "clientDataJSON", clientData, "authenticatorData", b64(authData),
                    "signature", b64(es256.sign()));
        }

        /**
         * Brings a coordinate to exactly 32 unsigned bytes. toByteArray may add a leading sign
         * byte (33 bytes) or drop leading zeros (fewer than 32 bytes).
         */
        private static byte[] fixed(BigInteger value) {
            byte[] raw = value.toByteArray();
            byte[] out = new byte[32];
            // Copies the last up to 32 bytes right-aligned. A 33-byte array loses its leading
            // zero, and a 31-byte array gets one zero in front.
            int n = Math.min(raw.length, 32);
            System.arraycopy(raw, raw.length - n, out, 32 - n, n);
            return out;
        }
    }

    /** The CBOR items (RFC 8949) that an attestation object needs. */
    static final class Cbor {
        /**
         * Items are appended in call order. A map's entries are just the key and value items that
         * follow its head.
         */
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        /**
         * Writes the major type in the top three bits and the argument in the low five: inline
         * below 24, one following byte marked 24, otherwise two big-endian bytes marked 25. The
         * largest item here, the authenticator data, stays well below 65536.
         */
        private Cbor head(int major, long value) {
            if (value < 24) {
                out.write(major << 5 | (int) value);
            } else if (value < 256) {
                out.write(major << 5 | 24);
                out.write((int) value);
            } else {
                out.write(major << 5 | 25);
                out.write((int) (value >> 8));
                out.write((int) value);
            }
            return this;
        }

        Cbor integer(long value) {
            // Negative n is written as major 1 with -1 - n: -7 becomes head(1, 6), the byte 0x26.
            return value >= 0 ? head(0, value) : head(1, -1 - value);
        }

        Cbor bytes(byte[] value) {
            // Byte strings are major type 2 with the length as argument, followed by the raw
            // bytes.
            head(2, value.length);
            out.writeBytes(value);
            return this;
        }

        Cbor text(String value) {
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            head(3, utf8.length);
            out.writeBytes(utf8);
            return this;
        }

        /**
         * Major type 5 takes the number of key/value pairs, not the number of items, so map(3) is
         * followed by six items.
         */
        Cbor map(int entries) {
            return head(5, entries);
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }

    @Test
    void anUnknownNameEnteredAfterAnotherUsersNameIsAnsweredAsAFailedLogin() throws Exception {
        // Calling adminSession first prepares the server state. The test itself uses a fresh, not
        // logged-in browser session.
        TestServer.adminSession();
        TestServer.Session browser = new TestServer.Session();
        // A known name starts a log-in in this session first, so the second start replaces an open
        // log-in rather than beginning a new one.
        assertEquals(200, browser.post("rest/login/v1/LoginStart", Map.of("username", TestServer.ADMIN)).statusCode());

        HttpResponse<String> unknown = browser.post("rest/login/v1/LoginStart", Map.of("username", "nobody.known"));
        // The unknown name must still get a 200 answer, with an error message in its body, rather
        // than an error status.
        assertEquals(200, unknown.statusCode(), unknown.body());
        assertTrue(unknown.body().contains("\"errormsg\""), unknown.body());
    }
}
