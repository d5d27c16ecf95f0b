/*
 * Tests that the server renders HTML screens of the log-in settings with the data the REST
 * interface holds, and that SAML and OIDC log-in starts send a fresh browser on to a log-in form.
 * Each test opens an administrator session through admin(), which also licences the features and
 * v1 REST methods used here. It then creates objects over REST, takes their numeric ids from the
 * JSON answers, and loads their screens with Accept text/html. The page helper requires status 200
 * and no %name% placeholder outside HTML comments, so each screen it loads is also checked for
 * unfilled templates.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The screens of the log-in settings, opened by the first super administrator in a browser (the
 * REST path with Accept: text/html), and the log-in pages that a service provider sends a user to.
 */
class LoginScreensTest {

    /** A placeholder that no code filled. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[A-Za-z0-9_.\\-]+%");

    /** The administrator behind the licence of the log-in settings. */
    private static TestServer.Session admin() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // Shared prefix of the REST method names passed to the licence below; each name is this
        // prefix plus Class.method.
        String v1 = "process.welroren.secsignid.rest.v1.";
        TestServer.licence("samlIdp", "oidcIdp", "portal", "signaturePortal", v1 + "IpBlockerConfiguration.getSettings",
                v1 + "LoginConfiguration.getOidcIdentityProviderGlobalLoginName", v1 + "SAMLSetup.getSupportedSAMLSetups",
                v1 + "SAMLServiceProvider.createSAMLServiceProvider", v1 + "SAMLServiceProvider.getSAMLServiceProviderList",
                v1 + "SAMLServiceProvider.getSAMLServiceProviderDetails", v1 + "SAMLResponseAttribute.getSamlResponseAttributeList",
                v1 + "OidcIDTokenClaim.createOidcIDTokenClaim", v1 + "OidcClient.createOidcClient", v1 + "OidcClient.getOidcClientDetails");
        return admin;
    }

    /** The page of a path as a browser gets it; it holds no placeholder that was left unfilled. */
    private static String page(TestServer.Session browser, String path) throws Exception {
        // The body is null and "text/html" is the Accept type, so the same REST path answers with
        // a screen instead of JSON.
        HttpResponse<String> page = browser.send("GET", path, null, "text/html");
        assertEquals(200, page.statusCode(), path + ": " + page.body());
        // the menu keeps the markers of the entries that the rights leave in comments
        assertFalse(PLACEHOLDER.matcher(page.body().replaceAll("<!--[^>]*-->", "")).find(), path + ": " + page.body());
        return page.body();
    }

    /** The id of the object that a creation answered. */
    private static String id(HttpResponse<String> created) {
        // Takes the first "id" with a number in the body, e.g. {"id": 17, ...} gives "17"; an id
        // in quotes does not match and fails the assertion.
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        return id.group(1);
    }

    @Test
    void settingsScreensOpenWithTheirData() throws Exception {
        TestServer.Session admin = admin();
        // The hidden form field that the screen must carry, built from this session's CSRF token.
        String csrf = "name=\"X-CSRF-token\" value=\"" + admin.csrfToken + "\"";
        // Reads the stored maxrequests from the JSON answer, so the screen is compared with the
        // live value and not a fixed number.
        Matcher maxRequests = Pattern.compile("\"maxrequests\"\\s*:\\s*(\\d+)").matcher(admin.get("rest/v1/IpBlockerConfiguration").body());
        assertTrue(maxRequests.find());
        String ipBlocker = page(admin, "rest/v1/IpBlockerConfiguration");
        assertTrue(ipBlocker.contains("<form id=\"ipblockconfig\"") && ipBlocker.contains(csrf)
                && ipBlocker.contains("<input name=\"maxrequests\" value=\"" + maxRequests.group(1) + "\">"), ipBlocker);
        assertTrue(page(admin, "rest/v1/IpBlockLog").contains("<form id=\"ipblocklog\""));
        assertTrue(page(admin, "rest/v1/LoginConfiguration").contains("<input name=\"identityProvId\">"));

        // The created provider's id names both its screen path and its metadata path checked
        // below.
        String sp = id(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"screens\",\"issuer\":\"https://screens.example/\","
                + "\"consumerurl\":\"https://screens.example/acs\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}"));
        String spPage = page(admin, "rest/v1/SAMLServiceProvider/" + sp);
        assertTrue(spPage.contains("<form id=\"saml-servprov\" method=\"post\" action=\"/rest/v1/SAMLServiceProvider/" + sp + "\"")
                && spPage.contains("<span id=\"issuer\">https://screens.example/</span>")
                && spPage.contains("/SAML_MetaData/" + sp + "\""), spPage);
        // Loaded with send and not page(), so this screen is only checked for status 200 and two
        // elements, not for placeholders.
        HttpResponse<String> setup = admin.send("GET", "rest/v1/SAMLSetup", null, "text/html");
        assertEquals(200, setup.statusCode(), setup.body());
        assertTrue(setup.body().contains("<button type=\"button\" id=\"atlassian-cloud\"") && setup.body().contains("<form id=\"extldapdir\" method=\"post\" action=\"/rest/v1/LDAPDirectory\">"),
                setup.body());

        // The claim comes first because the client refers to it by id in oidcidtokenclaim; the
        // client screen then lists it as "mail → email".
        String claim = id(admin.post("rest/v1/OidcIDTokenClaim", Map.of("name", "mail", "srcattrname", "email")));
        String client = id(admin.post("rest/v1/OidcClient", Map.of("clientid", "screens", "redirecturi", "https://screens.example/cb",
                "secret", "screens-secret", "oidcidtokenclaim", claim)));
        String clientPage = page(admin, "rest/v1/OidcClient/" + client);
        assertTrue(clientPage.contains("<input name=\"clientid\" value=\"screens\">") && clientPage.contains("<li>mail → email")
                && clientPage.contains("/OpenID_Token/.well-known/openid-configuration"), clientPage);
    }

    @Test
    void samlAndOidcLogInPagesShowTheLogInForm() throws Exception {
        TestServer.Session admin = admin();
        String acs = "https://login-page.example/acs";
        String sp = id(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"login-page\",\"issuer\":\"https://login-page.example/\","
                + "\"consumerurl\":\"" + acs + "\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}"));
        // The metadata is read through TestServer.client() and not the admin session; its entityID
        // gives the path and query where the SAML log-in starts.
        Matcher entityId = Pattern.compile("entityID=\"([^\"]+)\"").matcher(TestServer.get(TestServer.client(), "SAML_MetaData/" + sp).body());
        assertTrue(entityId.find());
        URI login = URI.create(entityId.group(1));
        // Raw path and query keep any percent-encoding as it stands, and the SAMLRequest is built
        // for the same issuer and ACS as the provider.
        String samlLogin = login.getRawPath() + "?" + login.getRawQuery() + "&SAMLRequest=" + LoginJobsTest.samlRequest("https://login-page.example/", acs);
        admin.post("rest/v1/OidcClient", Map.of("clientid", "login-page", "redirecturi", "https://login-page.example/cb", "secret", "login-page-secret"));
        // The redirect_uri is the one registered just above, URL-encoded as a query value.
        String oidcLogin = "OpenID_Authorize?client_id=login-page&redirect_uri=" + java.net.URLEncoder.encode("https://login-page.example/cb", "UTF-8")
                + "&scope=openid&response_type=code&state=s1&nonce=n1";

        // Both starts go through the same redirect and form checks.
        for (String start : new String[] {samlLogin, oidcLogin}) {
            // a browser that the service provider sends to the log-in
            TestServer.Session browser = new TestServer.Session();
            HttpResponse<String> toLogin = browser.send("GET", start, null, "text/html");
            // A 303 answer is expected; its location header is then loaded through page(), which
            // also checks for placeholders.
            assertEquals(303, toLogin.statusCode(), toLogin.body());
            String loginPage = page(browser, toLogin.headers().firstValue("location").orElseThrow());
            // The "\nnull\n" check fails the test when a value is printed as the word null on a
            // line of its own.
            assertTrue(loginPage.contains("<form id=\"login\" method=\"post\" action=\"/rest/login/v1/LoginStart\">")
                    && loginPage.contains("<meta name=\"csrf-token\" content=\"") && !loginPage.contains("\nnull\n"), loginPage);
        }
    }
}
