/*
 * Tests the refusals of the login features against a running test server: OpenID Connect
 * authorisation and token errors, SAML requests without a known issuer or organisation, SAML
 * settings per organisation, SAML identity provider updates, a signed assertion inside an
 * encrypted one, FIDO2 answers that must not match, the TOTP window and a password-encrypted key.
 * Most tests get an admin session and licence the features through TestServer, then drive the REST
 * or login endpoints over HTTP. Answers are read with the small regex helper field rather than a
 * JSON parser.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The rules of the login jobs: what the OpenID Connect and SAML IdPs, FIDO2 and TOTP refuse, and the SAML settings. */
class LoginRulesTest {

    /**
     * Finds the first "name": value in the body, with or without quotes, and captures it up to the
     * next quote, comma, brace or whitespace. So "error":"invalid_grant" gives invalid_grant and
     * "success":true gives true. A value with a space is cut at the space. The name is put into
     * the regex unescaped. A missing field fails the test and shows the status and body.
     */
    private static String field(HttpResponse<String> response, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(response.body());
        assertTrue(value.find(), () -> "No field " + name + " in " + response.statusCode() + " " + response.body());
        return value.group(1);
    }

    @Test
    void oidcErrorsGoBackOnlyToTheClientsOwnAddress() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // The OIDC client must be creatable through REST before the client rules can be registered
        // below.
        TestServer.licence("oidcIdp", "process.welroren.secsignid.rest.v1.OidcClient.createOidcClient");
        admin.post("rest/v1/OidcClient", Map.of("clientid", "rules", "redirecturi", "https://rules.example/cb", "secret", "rules-secret"));
        var browser = TestServer.client();
        // The base request has state=s2 but no scope or response_type, so each error case below
        // supplies those and expects s2 echoed back.
        String request = "OpenID_Authorize?client_id=rules&redirect_uri=https%3A%2F%2Frules.example%2Fcb&state=s2";

        // an unknown client or another address is answered here, never redirected
        for (String unchecked : new String[] {"OpenID_Authorize?client_id=none&redirect_uri=https%3A%2F%2Frules.example%2Fcb&scope=openid&response_type=code",
                "OpenID_Authorize?client_id=rules&redirect_uri=https%3A%2F%2Fevil.example%2Fcb&scope=openid&response_type=code"}) {
            HttpResponse<String> answer = TestServer.get(browser, unchecked);
            // A 500 with no location header means the error page is shown to the browser instead
            // of being sent to an address not registered for the client.
            assertEquals(500, answer.statusCode());
            assertTrue(answer.headers().firstValue("location").isEmpty());
        }
        // Maps each query suffix to the error it must produce: scope profile without openid gives
        // invalid_scope, response_type token gives unsupported_response_type, and a code_challenge
        // with no method or with method plain gives invalid_request.
        Map<String, String> errors = Map.of("&scope=profile&response_type=code", "invalid_scope", "&scope=openid&response_type=token",
                "unsupported_response_type", "&scope=openid&response_type=code&code_challenge=abc", "invalid_request",
                "&scope=openid&response_type=code&code_challenge=abc&code_challenge_method=plain", "invalid_request");
        for (Map.Entry<String, String> error : errors.entrySet()) {
            // For the known client and its own redirect_uri the error goes back as a redirect
            // carrying the error and the same state. A missing location header becomes null and
            // fails with the suffix as the message.
            assertEquals("https://rules.example/cb?error=" + error.getValue() + "&state=s2",
                    TestServer.get(browser, request + error.getKey()).headers().firstValue("location").orElse(null), error.getKey());
        }

        // A mutable map, so the same request can be sent again with only the secret changed.
        Map<String, String> token = new HashMap<>(Map.of("grant_type", "authorization_code", "code", "unknown", "redirect_uri",
                "https://rules.example/cb", "client_id", "rules", "client_secret", "wrong"));
        // The wrong secret is rejected as unauthorized_client even though the code is also
        // unknown, so the client check comes before the code check.
        assertEquals("unauthorized_client", field(TestServer.postForm(browser, "OpenID_Token", token), "error"));
        token.put("client_secret", "rules-secret");
        HttpResponse<String> unknownCode = TestServer.postForm(browser, "OpenID_Token", token);
        // With the right secret, the unknown code gives 400 invalid_grant.
        assertEquals(400, unknownCode.statusCode());
        assertEquals("invalid_grant", field(unknownCode, "error"));
    }

    @Test
    void samlRequestsOfAnUnknownIssuerOrWithoutOrganisationGetNoLogin() throws Exception {
        // Only the call is needed here; the session it returns is not used.
        TestServer.adminSession();
        TestServer.licence("samlIdp");
        var browser = TestServer.client();
        // The first request names organisation 1 but an issuer with no settings. The second has
        // the issuer and ACS of sp.example but no org parameter. The URL is passed as the message
        // so a failure shows which one got through.
        for (String refused : new String[] {"SAML_Login?org=1&SAMLRequest=" + LoginJobsTest.samlRequest("https://unknown.example/", "https://unknown.example/acs"),
                "SAML_Login?SAMLRequest=" + LoginJobsTest.samlRequest("https://sp.example/", "https://sp.example/acs")}) {
            HttpResponse<String> answer = TestServer.get(browser, refused);
            assertEquals(500, answer.statusCode(), refused);
            assertTrue(answer.headers().firstValue("location").isEmpty(), refused);
        }
    }

    @Test
    void samlSettingsAreKeptForEachOrganisation() throws Exception {
        AppContext context = TestServer.start();
        java.sql.Connection connection = context.openConnection();
        try {
            // another organisation gets its own settings beside those the start made for the first
            SamlSettingsChecker.checkSamlSettingsForOrg(99L, context, connection);
            SamlSettingsBl settings = new SamlSettingsBl(context, null);
            // The new organisation reads auth method 1, while organisation 1 still reads attribute
            // handling none.
            assertEquals("1", settings.getAuthMethod(99L, connection));
            assertEquals("none", settings.getAttrNotFoundHandling(1L, connection));
        } finally {
            // Rolled back before the connection is closed, whether the asserts pass or fail.
            connection.rollback();
            context.closeConnection(connection);
        }
    }

    @Test
    void aSamlIdentityProviderSavedWithoutALogoutUriTakesItsNewMetadataUrl() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String idp = "process.welroren.secsignid.rest.v1.SamlIdentityProvider.";
        TestServer.licence(idp + "createSamlIdentityProvider", idp + "updateSamlIdentityProvider", idp + "getSamlIdentityProviderDetails");
        // A shared JSON fragment ending in a comma, so each body below only appends its
        // metadataUrl and any further fields. Neither body has a logout URI.
        String fields = "\"nameSAML\":\"Moved\",\"ssoServiceUrl\":\"https://moved.example.org/sso\",\"nameIdPolicy\":\"email\",\"autoGroupSAML\":[],\"attrsource\":[],";
        String id = field(admin.postJson("rest/v1/SamlIdentityProvider", "{" + fields + "\"metadataUrl\":\"https://old.example.org/md\",\"active\":\"true\"}"), "id");
        // The update posts to the id path with a new metadata URL and no active flag.
        HttpResponse<String> saved = admin.postJson("rest/v1/SamlIdentityProvider/" + id, "{" + fields + "\"metadataUrl\":\"https://new.example.org/md\"}");
        assertEquals(200, saved.statusCode(), saved.body());
        // The details answer uses the lowercase key metadataurl.
        assertEquals("https://new.example.org/md", field(admin.get("rest/v1/SamlIdentityProvider/" + id), "metadataurl"));
    }

    /** As an eID service answers: the response carries its assertion, signed by the service, encrypted for this server. */
    @Test
    void aResponseWithASignedAssertionInsideItsEncryptedAssertionIsTaken() throws Exception {
        // Two RSA key pairs: service signs the assertion and server receives the content key, as
        // the SAML response is parsed with the server's private key.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair service = generator.generateKeyPair();
        java.security.KeyPair server = generator.generateKeyPair();
        String now = java.time.Instant.now().toString();
        String xml = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now
                + "\"><saml:Issuer>https://eid.example/</saml:Issuer><saml:AuthnStatement AuthnInstant=\"" + now + "\"/></saml:Assertion>";
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document assertion = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        // Marks ID as an ID attribute, so the reference #_a1 resolves to this element when
        // signing.
        assertion.getDocumentElement().setIdAttribute("ID", true);
        javax.xml.crypto.dsig.XMLSignatureFactory dsig = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the Signature element out of its own digest. The
        // signature is appended inside the assertion because the DOMSignContext parent is the
        // document element.
        javax.xml.crypto.dsig.Reference reference = dsig.newReference("#_a1", dsig.newDigestMethod(javax.xml.crypto.dsig.DigestMethod.SHA256, null),
                java.util.List.of(dsig.newTransform(javax.xml.crypto.dsig.Transform.ENVELOPED, (javax.xml.crypto.dsig.spec.TransformParameterSpec) null)), null, null);
        dsig.newXMLSignature(dsig.newSignedInfo(dsig.newCanonicalizationMethod(javax.xml.crypto.dsig.CanonicalizationMethod.EXCLUSIVE,
                (javax.xml.crypto.dsig.spec.C14NMethodParameterSpec) null), dsig.newSignatureMethod(javax.xml.crypto.dsig.SignatureMethod.RSA_SHA256, null),
                java.util.List.of(reference)), null).sign(new javax.xml.crypto.dsig.dom.DOMSignContext(service.getPrivate(), assertion.getDocumentElement()));
        java.io.StringWriter signed = new java.io.StringWriter();
        javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        // The XML declaration is left out so the signed assertion can be encrypted as a fragment
        // for use inside the response.
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new javax.xml.transform.dom.DOMSource(assertion), new javax.xml.transform.stream.StreamResult(signed));

        // XML Encryption for the server's key: AES-256-GCM, the content key with RSA-OAEP
        byte[] contentKey = new byte[32];
        new java.security.SecureRandom().nextBytes(contentKey);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // GCM with a 128-bit tag and a 12-byte IV. doFinal appends the 16-byte tag, so for 300
        // bytes of XML sealed has 316 bytes.
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(contentKey, "AES"), new javax.crypto.spec.GCMParameterSpec(128, new byte[12]));
        byte[] sealed = aes.doFinal(signed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] data = new byte[12 + sealed.length]; // the IV (zeros, as the content key is used once), then the cipher text
        // The copy starts at 12, so the zero IV bytes stay in front. For 316 sealed bytes, data
        // has 328 bytes.
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        // OAEP with SHA-1 and MGF1 matches the rsa-oaep-mgf1p algorithm named for the
        // EncryptedKey.
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, server.getPublic());
        String xenc = "http://www.w3.org/2001/04/xmlenc#";
        // The Destination equals the ACS URL given to SamlResponse below. The EncryptedKey sits in
        // the KeyInfo of the EncryptedData, and the data CipherValue holds the IV and cipher text
        // together.
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\""
                + " Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"https://sp.example/acs\"><samlp:Status><samlp:StatusCode"
                + " Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status><saml:EncryptedAssertion><xenc:EncryptedData xmlns:xenc=\"" + xenc
                + "\"><xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\"/><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<xenc:EncryptedKey><xenc:EncryptionMethod Algorithm=\"" + xenc + "rsa-oaep-mgf1p\"/><xenc:CipherData><xenc:CipherValue>"
                + java.util.Base64.getEncoder().encodeToString(rsa.doFinal(contentKey)) + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo>"
                + "<xenc:CipherData><xenc:CipherValue>" + java.util.Base64.getEncoder().encodeToString(data)
                + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData></saml:EncryptedAssertion></samlp:Response>";

        // The CRT form exposes e, d, p and q, from which the project's RsaPrivateCrtKey is built.
        java.security.interfaces.RSAPrivateCrtKey jdk = (java.security.interfaces.RSAPrivateCrtKey) server.getPrivate();
        SamlResponse taken = new SamlResponse(response, false, "https://sp.example/acs", null, false,
                new RsaPrivateCrtKey(jdk.getPublicExponent(), jdk.getPrivateExponent(), jdk.getPrimeP(), jdk.getPrimeQ()));
        // isSigned on the first encrypted assertion shows it was decrypted and its enveloped
        // signature was found.
        assertTrue(taken.getEncryptedAssertions().get(0).isSigned());
    }

    @Test
    void fidoAnswersOfAnotherKeyOriginOrCeremonyAreRefused() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("fido");
        // The origin must be the server's own address on its configured port for the genuine
        // answers to pass.
        String origin = "http://localhost:" + TestServer.port("secsignidserver.port");
        LoginJobsTest.SoftwareAuthenticator authenticator = new LoginJobsTest.SoftwareAuthenticator("localhost", origin);
        Map<String, String> created = new HashMap<>(authenticator.create(field(admin.post("rest/v1/Fido/Register/Start",
                Map.of("userName", TestServer.ADMIN, "rpId", "localhost", "rpName", "Test")), "challenge")));
        created.put("userName", TestServer.ADMIN);
        // a registration answered twice
        assertEquals("true", field(admin.post("rest/v1/Fido/Register/Finish", created), "success"));
        assertEquals(403, admin.post("rest/v1/Fido/Register/Finish", created).statusCode());

        String challenge = field(admin.post("rest/v1/Fido/Authenticate/Start", Map.of("userName", TestServer.ADMIN, "rpId", "localhost")), "challenge");
        LoginJobsTest.SoftwareAuthenticator otherKey = new LoginJobsTest.SoftwareAuthenticator("localhost", origin);
        // Signed by another key but carrying the registered credentialId, so the signature cannot
        // verify with the stored public key.
        Map<String, String> signedByOtherKey = new HashMap<>(otherKey.get(challenge));
        signedByOtherKey.put("credentialId", authenticator.get(challenge).get("credentialId"));
        // A correct key setup but a client origin of another site.
        Map<String, String> otherOrigin = new HashMap<>(new LoginJobsTest.SoftwareAuthenticator("localhost", "https://evil.example").get(challenge));
        Map<String, String> genuine = new HashMap<>(authenticator.get(challenge));
        Map<String, String> otherCeremony = new HashMap<>(genuine);
        // The genuine answer with its client data type changed from webauthn.get to
        // webauthn.create.
        otherCeremony.put("clientDataJSON", genuine.get("clientDataJSON").replace("webauthn.get", "webauthn.create"));
        // Each case is its own HashMap, so adding userName does not alter the genuine answer.
        for (Map<String, String> answer : java.util.List.of(signedByOtherKey, otherOrigin, otherCeremony)) {
            answer.put("userName", TestServer.ADMIN);
            assertEquals(403, admin.post("rest/v1/Fido/Authenticate/Finish", answer).statusCode());
        }
        genuine.put("userName", TestServer.ADMIN);
        // The genuine answer still succeeds after three refusals for the same challenge, so those
        // refusals do not use up the challenge.
        assertEquals("true", field(admin.post("rest/v1/Fido/Authenticate/Finish", genuine), "success"));
    }

    @Test
    void totpCodesWithinTheWindowOfStepsOnlyAreAccepted() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("totp");
        // The base32 secret is taken from the otpauth URI in totpkeyuri, using only the letters A
        // to Z and digits 2 to 7.
        Matcher secret = Pattern.compile("secret=([A-Z2-7]+)").matcher(field(admin.get("rest/v2/TOTP?secsignid=" + TestServer.ADMIN), "totpkeyuri"));
        assertTrue(secret.find());
        byte[] key = LoginJobsTest.base32(secret.group(1));
        // The step is computed once. If the clock passes a 30-second boundary before the calls,
        // step - 9 becomes ten steps old and is still inside the window, while step - 12 stays
        // outside.
        long step = System.currentTimeMillis() / 30_000;

        // ten steps of 30 seconds on either side by default (secsignidserver.totp.window.steps)
        assertEquals("true", field(admin.get("rest/v2/TOTP/Verify/" + LoginJobsTest.totp(key, step - 9) + "?secsignid=" + TestServer.ADMIN), "valid"));
        assertEquals("false", field(admin.get("rest/v2/TOTP/Verify/" + LoginJobsTest.totp(key, step - 12) + "?secsignid=" + TestServer.ADMIN), "valid"));
        // A code that is not numeric is answered valid false rather than with an error status.
        assertEquals("false", field(admin.get("rest/v2/TOTP/Verify/abcdef?secsignid=" + TestServer.ADMIN), "valid"));
    }

    /** The keys of the eID configuration are stored encrypted (PBES2) and read only with their password. */
    @Test
    void anEncryptedKeyIsReadBackWithItsPasswordOnly() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.interfaces.RSAPrivateCrtKey jdk = (java.security.interfaces.RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        RsaPrivateCrtKey key = new RsaPrivateCrtKey(jdk.getPublicExponent(), jdk.getPrivateExponent(), jdk.getPrimeP(), jdk.getPrimeQ());
        // Encrypted with the password right, a 16-byte array and a count of 1000.
        byte[] encrypted = KeyEncryptor.encrypt(key, "right", new byte[16], 1000);

        KeyEntry read = KeyEncryptor.toKeyEntry(KeyEncryptor.readKey(new java.io.ByteArrayInputStream(encrypted), "right"));
        // Equal moduli show the read key is the one that was written.
        assertEquals(jdk.getModulus(), ((RsaPrivateCrtKey) read).getModulus());
        // The same bytes with another password throw CryptoException instead of giving a wrong
        // key.
        org.junit.jupiter.api.Assertions.assertThrows(CryptoException.class, () -> KeyEncryptor.readKey(new java.io.ByteArrayInputStream(encrypted), "wrong"));
    }
}
