package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin screens as a browser opens them (Accept: text/html) after the dashboard login of the
 * first super administrator: the dashboard with its menu, the SecSign ID list and details, the PIN
 * accounts with a group that holds one, and the password policies, each filled with its data;
 * with every process and the options of its sections licensed, each link of the menu opens.
 */
class AdminScreensTest {

    /** The licensed processes of the screens and of the data they show. */
    private static final String[] PROCESSES = {"SecSignId.createSecSignId", "SecSignId.getUserList", "SecSignId.getUserDetails",
            "PINAccount.createPINAccount", "PINAccount.getPINAccountList", "PINAccount.getPINAccountDetails", "PINAccount.updatePINAccountRole",
            "UserGroup.createUserGroup", "UserGroup.getGroupList", "UserGroup.getUserGroupDetails", "PasswordPolicy.getPasswordPolicyList",
            "PasswordPolicy.getPasswordPolicyDetails"};

    /** A placeholder of a template, outside the comments that mark the parts a right may remove. */
    private static final Pattern LEFT_PLACEHOLDER = Pattern.compile("%[A-Za-z0-9_.-]+%");

    /**
     * Shared by all tests. Only the licence changes between them.
     */
    private static TestServer.Session admin;
    /** A browser logged in after the licence is handed, whose dashboard checks the rights against it. */
    private static TestServer.Session browser;

    @BeforeAll
    static void login() throws Exception {
        admin = TestServer.adminSession();
        TestServer.licence(Arrays.stream(PROCESSES).map(p -> "process.welroren.secsignid.rest.v1." + p).toArray(String[]::new));
        // The browser logs in after the licence is handed, so its dashboard reflects that licence.
        browser = loggedIn();
    }

    /** A browser of its own after the dashboard login of the super administrator. */
    private static TestServer.Session loggedIn() throws Exception {
        TestServer.Session session = new TestServer.Session();
        // The answer to LoginStart names the path of the next step in "sendredirect", and the
        // password is posted there.
        String next = TestServer.field(ok(session.post("rest/login/v1/LoginStart", Map.of("username", TestServer.ADMIN))), "sendredirect");
        ok(session.post(next, Map.of("password", TestServer.ADMIN_PASSWORD)));
        return session;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    /** The page of a screen: answered, and every placeholder that its code fills is filled. */
    private static String page(String path) throws Exception {
        String html = ok(browser.send("GET", path, null, "text/html")).body();
        // HTML comments are dropped first, so placeholders inside them are ignored. A comment that
        // holds ">" is not dropped.
        Matcher left = LEFT_PLACEHOLDER.matcher(html.replaceAll("<!--[^>]*-->", ""));
        // The message supplier runs only on failure, when find has succeeded and group() has a
        // match.
        assertFalse(left.find(), () -> path + " leaves " + left.group() + ": " + html);
        return html;
    }

    private static String id(String json, String name) {
        // The name and the id may come in either order within one object. Whichever alternative
        // matched fills its group.
        Matcher id = Pattern.compile("\"name\":\"" + name + "\",[^{}]*\"id\":(\\d+)|\"id\":(\\d+),[^{}]*\"name\":\"" + name + "\"").matcher(json);
        assertTrue(id.find(), json);
        return id.group(1) != null ? id.group(1) : id.group(2);
    }

    @Test
    void theDashboardMenuLinksTheScreensTheUserMayOpen() throws Exception {
        String dashboard = page("");
        for (String screen : new String[] {"/rest/v1/SecSignId", "/rest/v1/PINAccount", "/rest/v1/UserGroup", "/rest/v1/PasswordPolicy"}) {
            assertTrue(dashboard.contains("<a href=\"" + screen + "\">"), dashboard);
        }
        // a screen without its licensed process is left out
        assertFalse(dashboard.contains("<a href=\"/rest/v1/Organization\">"), dashboard);
    }

    @Test
    void theSecSignIdListShowsTheUsersAndADetailPageTheirData() throws Exception {
        for (String name : new String[] {"screen-bob", "screen-carol"}) {
            ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", name)));
        }
        String list = page("rest/v1/SecSignId");
        assertTrue(list.contains("<a href=\"/rest/v1/SecSignId/screen-bob\">screen-bob</a>")
                && list.contains("<a href=\"/rest/v1/SecSignId/screen-carol\">screen-carol</a>"), list);

        String details = page("rest/v1/SecSignId/screen-bob");
        assertTrue(details.contains("<span id=\"secsignid\">screen-bob</span>"), details);
        assertTrue(details.contains("<form id=\"idprofile-dialog\" method=\"post\" action=\"/rest/v1/SecSignId/screen-bob\">"), details);
        assertTrue(details.contains("<div id=\"statistics\">") && details.contains("<span id=\"blockcount\">0</span>"), details);
    }

    @Test
    void aGroupHoldingAPinAccountListsItAsMember() throws Exception {
        String pinId = id(ok(admin.post("rest/v1/PINAccount", Map.of("name", "screen-pin", "pin", "Screen-Pin-2026"))).body(), "screen-pin");
        ok(admin.post("rest/v1/UserGroup", Map.of("usergroupname", "Screen Group")));
        String groupId = id(ok(admin.get("rest/v1/UserGroup")).body(), "Screen Group");
        // "add":true puts the PIN account into the group.
        ok(admin.postJson("rest/v1/PINAccount/" + pinId, "{\"update\":\"groups\",\"groupIds\":[" + groupId + "],\"add\":true}"));

        String pins = page("rest/v1/PINAccount");
        assertTrue(pins.contains("<a href=\"/rest/v1/PINAccount/" + pinId + "\">screen-pin</a>"), pins);
        String pin = page("rest/v1/PINAccount/" + pinId);
        assertTrue(pin.contains("<a href=\"/rest/v1/UserGroup/" + groupId + "\">Screen Group</a>"), pin);
        String group = page("rest/v1/UserGroup/" + groupId);
        assertTrue(group.contains("<a href=\"/rest/v1/PINAccount/" + pinId + "\">screen-pin"), group);
    }

    @Test
    void thePasswordPoliciesAreListedByTypeWithTheFormOfTheirType() throws Exception {
        String list = page("rest/v1/PasswordPolicy");
        // Policy types run from 1 through 9.
        for (int type = 1; type <= 9; type++) {
            assertTrue(list.contains("<a href=\"/rest/v1/PasswordPolicy/" + type + "\">"), list);
        }
        // the SMS one-time password: six digits by default
        String otp = page("rest/v1/PasswordPolicy/5");
        assertTrue(otp.contains("<span id=\"description\">SMS OTP</span>") && otp.contains("<input name=\"otplength\" value=\"6\">"), otp);
    }

    @Test
    void everyLinkOfTheFullMenuOpens() throws Exception {
        List<String> licence = new ArrayList<>(List.of("signaturePortal", "portal", "forms", "oidc", "oidcIdp", "samlSp", "samlIdp",
                "remoteSignature", "certificateService", "payment", "paymentUserContingents", "userContingent", "eid"));
        try (BufferedReader processes = new BufferedReader(new InputStreamReader(
                AdminScreensTest.class.getResourceAsStream("/seltato/data-processes.txt"), StandardCharsets.UTF_8))) {
            // Blank lines and lines starting with "#" are skipped. Each other line becomes a
            // process key.
            processes.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).forEach(line -> licence.add("process." + line.trim()));
        }
        TestServer.licence(licence.toArray(String[]::new));
        // an active four-eyes principle brings the entry of the items to confirm
        ok(admin.post("rest/v1/FourEyesPrinciple", Map.of("enable-foureyes-principle", "true",
                "welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage", "true")));
        try {
            // A new login after the licence change, so the menu shows the full licence.
            TestServer.Session full = loggedIn();
            // Everything up to the menu's nav tag and from its closing tag on is stripped, leaving
            // only the menu's links.
            String menu = ok(full.send("GET", "", null, "text/html")).body().replaceAll("(?s).*<nav id=\"menu\"|</nav>.*", "");
            assertTrue(menu.contains("<a href=\"/rest/custom/v1/Color\">") && menu.contains("<a href=\"/rest/v1/ConfirmationItem\">"), menu);
            Matcher link = Pattern.compile("<a href=\"/([^\"]+)\">").matcher(menu);
            List<String> failed = new ArrayList<>();
            // All failing links are collected before the assertion, so one run reports every one
            // of them.
            while (link.find()) {
                int status = full.send("GET", link.group(1), null, "text/html").statusCode();
                if (status != 200) {
                    failed.add(link.group(1) + " " + status);
                }
            }
            assertEquals(List.of(), failed);
        } finally {
            // Restored even on failure, because the static sessions and the licence are shared
            // with the other tests.
            ok(admin.post("rest/v1/FourEyesPrinciple", Map.of()));
            TestServer.licence(Arrays.stream(PROCESSES).map(p -> "process.welroren.secsignid.rest.v1." + p).toArray(String[]::new));
        }
    }
}
