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

    private static String field(HttpResponse<String> response, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(response.body());
        assertTrue(value.find(), () -> "No field " + name + " in " + response.statusCode() + " " + response.body());
        return value.group(1);
    }

    private static String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Test
    void passwordLoginAcceptsTheRightPasswordOnly() throws Exception {
        TestServer.Session admin = TestServer.adminSession();

        assertEquals("true", field(admin.post("rest/v1/PasswordLogin", Map.of("secsignid", TestServer.ADMIN, "password", TestServer.ADMIN_PASSWORD)), "pwdcorrect"));
        assertEquals("false", field(admin.post("rest/v1/PasswordLogin", Map.of("secsignid", TestServer.ADMIN, "password", "wrong")), "pwdcorrect"));
    }

    @Test
    void passwordTokenIsCreatedAndVerified() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v2.Token.createPasswordToken");

        String token = field(admin.post("rest/v2/Token/PWD", Map.of("secsignid", TestServer.ADMIN, "password", TestServer.ADMIN_PASSWORD)), "pwdToken");
        assertEquals("true", field(admin.post("rest/v2/Token/Verify", Map.of("token", token)), "valid"));

        String[] parts = token.split("\\.");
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
        String code = totp(base32(secret.group(1)), System.currentTimeMillis() / 30_000);
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);

        assertEquals("true", field(admin.get("rest/v2/TOTP/Verify/" + code + "?secsignid=" + TestServer.ADMIN), "valid"));
        assertEquals("false", field(admin.get("rest/v2/TOTP/Verify/" + wrong + "?secsignid=" + TestServer.ADMIN), "valid"));
    }

    /** RFC 6238 with HMAC-SHA1 and six digits. */
    static String totp(byte[] key, long step) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(BigInteger.valueOf(step).toByteArray().length > 8 ? null : java.nio.ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1_000_000);
    }

    static byte[] base32(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : text.toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    @Test
    void oidcClientLogsInWithAnAuthorizationCodeAndVerifiesTheIdToken() throws Exception {
        Path keys = Path.of(TestServer.settings().getProperty("oauth.idtoken.keys.folder"));
        Files.createDirectories(keys);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Files.write(keys.resolve("idtoken.pkcs8"), generator.generateKeyPair().getPrivate().getEncoded());
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("oidcIdp", "process.welroren.secsignid.rest.v1.OidcClient.createOidcClient",
                "process.welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim");
        String redirect = "https://app.example/callback";
        String claim = field(admin.post("rest/v1/OidcIDTokenClaim", Map.of("name", "sub", "srcattrname", "secSignID")), "id");
        admin.post("rest/v1/OidcClient", Map.of("clientid", "app", "redirecturi", redirect, "secret", "app-secret", "oidcidtokenclaim", claim));
        var browser = TestServer.client();

        String discovery = TestServer.get(browser, "OpenID_Token/.well-known/openid-configuration").body();
        assertTrue(discovery.contains("\"token_endpoint\":\"" + TestServer.baseUrl() + "OpenID_Token\""), discovery);
        String authorize = "OpenID_Authorize?client_id=app&redirect_uri=" + url(redirect) + "&scope=openid&response_type=code&state=s1&nonce=n1";
        HttpResponse<String> toLogin = admin.get(authorize);
        assertEquals(303, toLogin.statusCode());
        String toClient = field(admin.get(toLogin.headers().firstValue("location").orElseThrow()), "sendredirect");
        Matcher code = Pattern.compile(Pattern.quote(redirect) + "\\?code=([^&]+)&state=s1").matcher(toClient);
        assertTrue(code.matches(), toClient);

        HttpResponse<String> tokens = browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "OpenID_Token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code.group(1) + "&redirect_uri=" + url(redirect)))
                .build(), HttpResponse.BodyHandlers.ofString());
        String[] idToken = field(tokens, "id_token").split("\\.");
        String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8);
        assertTrue(claims.contains("\"nonce\":\"n1\"") && claims.contains("\"aud\":\"app\"") && claims.contains("\"sub\":\"admin\""), claims);

        HttpResponse<String> jwks = TestServer.get(browser, "OpenID_JWKS_JSON");
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, Base64.getUrlDecoder().decode(field(jwks, "n"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(field(jwks, "e"))));
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
        rs256.update((idToken[0] + "." + idToken[1]).getBytes(StandardCharsets.US_ASCII));
        assertTrue(rs256.verify(Base64.getUrlDecoder().decode(idToken[2])));
        // the code is used up
        assertFalse(browser.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "OpenID_Token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code.group(1) + "&redirect_uri=" + url(redirect)))
                .build(), HttpResponse.BodyHandlers.ofString()).body().contains("id_token"));
    }
}
