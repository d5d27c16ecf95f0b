package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lists of the SAML and OpenID Connect settings as the first super administrator opens them in
 * a browser: each shows its entries, and the JSON answer of the same path keeps them keyed by id.
 */
class ListScreensTest {

    /** A placeholder left as text: outside comments and data attributes, which a later fill or the page's script reads. */
    private static final Pattern LEFT_PLACEHOLDER = Pattern.compile("%[A-Za-z0-9_.-]+%");

    private static TestServer.Session admin;

    @BeforeAll
    static void login() throws Exception {
        admin = TestServer.adminSession();
        String v1 = "process.welroren.secsignid.rest.v1.";
        TestServer.licence("samlIdp", "oidcIdp", v1 + "SAMLSetup.getSupportedSAMLSetups", v1 + "SAMLServiceProvider.createSAMLServiceProvider",
                v1 + "SAMLServiceProvider.deleteSAMLServiceProvider", v1 + "SAMLServiceProvider.getSAMLServiceProviderList",
                v1 + "SAMLServiceProvider.getSAMLServiceProviderDetails", v1 + "SAMLResponseAttribute.getSamlResponseAttributeList",
                v1 + "SAMLResponseAttribute.createSAMLResponseAttribute", v1 + "SAMLResponseAttribute.deleteSamlResponseAttribute",
                v1 + "OidcIDTokenClaim.createOidcIDTokenClaim", v1 + "OidcIDTokenClaim.getOidcIDTokenClaimList",
                v1 + "OidcClient.createOidcClient", v1 + "OidcClient.getOidcClientList",
                v1 + "SamlIdentityProvider.createSamlIdentityProvider", v1 + "SamlIdentityProvider.getSamlIdentityProviderList",
                v1 + "GenericUserGroup.createGenericUserGroup", v1 + "ExtUserGroup.createExtUserGroup", v1 + "ExtUserGroup.getExtUserGroupList");
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    /** The page of a list: answered, and no placeholder left as text. */
    private static String page(String path) throws Exception {
        String html = ok(admin.send("GET", path, null, "text/html")).body();
        Matcher left = LEFT_PLACEHOLDER.matcher(html.replaceAll("<!--[^>]*-->", "").replaceAll(" data-[a-z-]+=(\"[^\"]*\"|'[^']*')", ""));
        assertFalse(left.find(), () -> path + " leaves " + left.group() + ": " + html);
        return html;
    }

    /** The id of the object that a creation answered. */
    private static String id(HttpResponse<String> created) {
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(ok(created).body());
        assertTrue(id.find(), created.body());
        return id.group(1);
    }

    /** The JSON answer of a list holds the entry under its id with the value. */
    private static void listed(String path, String id, String key, String value) throws Exception {
        String json = ok(admin.get(path)).body();
        assertTrue(Pattern.compile("\"" + id + "\":\\{[^{}]*\"" + key + "\":\"" + Pattern.quote(value) + "\"").matcher(json).find(), json);
    }

    @Test
    void aSamlServiceProviderShowsOnItsListAndInTheSamlMenu() throws Exception {
        String sp = id(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"listed\",\"issuer\":\"https://sp.example/\","
                + "\"consumerurl\":\"https://sp.example/acs\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}"));
        String attr = id(admin.post("rest/v1/SAMLResponseAttribute", Map.of("name", "listed-mail", "srcattrname", "email", "multivalue", "true")));
        try {
            listed("rest/v1/SAMLServiceProvider", sp, "issuer", "https://sp.example/");
            // an entry shows the fields of the list under the names of the details
            String entry = "<div id=\"saml-servprov-details\" data-id=\"" + sp + "\"[^>]*>\\s*<span id=\"name\">listed</span>\\s*"
                    + "<span id=\"issuer\">https://sp\\.example/</span>\\s*<span id=\"assertconsumerurl\">https://sp\\.example/acs</span>\\s*"
                    + "<span id=\"nameidsrcattrname\">secSignID</span>";
            // its signing key: on the list by the id the list holds, on the details by its name alone
            String link = "[^#]*?/SAML_MetaData/" + sp + "\"";
            String list = page("rest/v1/SAMLServiceProvider");
            assertTrue(Pattern.compile(entry + "[^#]*?<span id=\"softkeyname\">\\d+</span>" + link).matcher(list).find(), list);
            String details = page("rest/v1/SAMLServiceProvider/" + sp);
            assertTrue(Pattern.compile(entry + "[^#]*?<span id=\"softkeyname\">[^<]+\\(ID: \\d+\\)</span>").matcher(details).find()
                    && details.split("id=\"saml-servprov-details\"").length == 2, details);

            // the menu: the provider with its metadata link, and the response attributes with their own path,
            // the page's CSRF token and the checkbox of their multivalue flag, as on the attributes' own list
            String menu = page("rest/v1/SAMLSetup");
            assertTrue(Pattern.compile(entry + link).matcher(menu).find(), menu);
            Pattern checked = Pattern.compile("action=\"/rest/v1/SAMLResponseAttribute/" + attr + "\"[^>]*>\\s*<input type=\"hidden\" name=\"X-CSRF-token\" "
                    + "value=\"[^\"]+\">(?:(?!</form>)[\\s\\S])*?name=\"multivalue\" value=\"true\" checked>");
            assertTrue(checked.matcher(menu).find(), menu);
            String attrs = page("rest/v1/SAMLResponseAttribute");
            assertTrue(checked.matcher(attrs).find(), attrs);
        } finally {
            // the identity provider answers an issuer with one provider
            ok(admin.send("PUT", "rest/v1/SAMLServiceProvider/" + sp, null));
            ok(admin.send("PUT", "rest/v1/SAMLResponseAttribute/" + attr, null));
        }
    }

    @Test
    void oidcClientsAndIdTokenClaimsShowOnTheirLists() throws Exception {
        String claim = id(admin.post("rest/v1/OidcIDTokenClaim", Map.of("name", "listed-uid", "srcattrname", "secSignID")));
        String client = id(admin.post("rest/v1/OidcClient", Map.of("clientid", "viewapp", "redirecturi", "https://viewapp.example/cb",
                "secret", "viewapp-secret", "oidcidtokenclaim", claim)));
        listed("rest/v1/OidcIDTokenClaim", claim, "srcattrname", "secSignID");
        listed("rest/v1/OidcClient", client, "clientid", "viewapp");

        String claims = page("rest/v1/OidcIDTokenClaim");
        assertTrue(claims.contains("<div id=\"oidc-idtokenclaim-details\" data-id=\"" + claim + "\">\n<span id=\"name\">listed-uid</span>\n"
                + "<span id=\"srcattrname\">secSignID</span>"), claims);
        String clients = page("rest/v1/OidcClient");
        assertTrue(clients.contains("\n<span id=\"clientid\">viewapp</span>\n<span id=\"redirecturi\">https://viewapp.example/cb</span>"), clients);
    }

    @Test
    void identityProvidersAndExternalUserGroupsShowOnTheirLists() throws Exception {
        String idp = id(admin.postJson("rest/v1/SamlIdentityProvider", "{\"nameSAML\":\"Listed IdP\",\"ssoServiceUrl\":\"https://idp.example.org/sso\","
                + "\"metadataUrl\":\"https://idp.example.org/metadata\",\"nameIdPolicy\":\"email\",\"forceAuthn\":\"false\",\"active\":\"true\","
                + "\"autoGroupSAML\":[],\"attrsource\":[]}"));
        String group = id(admin.post("rest/v1/ExtUserGroup", Map.of("extusergroupname", "Listed Staff", "extusergrouptypeid", "1", "extusergroupprovid", "1")));
        listed("rest/v1/IdentityProvider", "SAML" + idp, "name", "Listed IdP");
        listed("rest/v1/ExtUserGroup", group, "name", "Listed Staff");

        String idps = page("rest/v1/IdentityProvider");
        assertTrue(idps.contains("<div id=\"identityprov-details\" data-id=\"" + idp + "\" data-idptype=\"SAML\" data-active=\"1\">\n"
                + "<span id=\"name\">Listed IdP</span>\n<span id=\"url\">https://idp.example.org/sso</span>"), idps);
        String groups = page("rest/v1/ExtUserGroup");
        assertTrue(groups.contains("<div id=\"extusergroup-details\" data-id=\"" + group + "\" data-usergroupid=\"\">\n<span id=\"name\">Listed Staff</span>"), groups);
    }
}
