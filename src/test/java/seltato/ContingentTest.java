/*
 * Drives signature contingents through the server over HTTP. An administrator session licenses the
 * processes used, creates active SecSign IDs and assigns a contingent to one of them. The tests
 * then log in as those users through the dashboard login to read the contingent and join it by
 * invitation code. Both tests share the server and the one admin session, and each uses its own
 * user names.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signature contingents: the administrator gives a user a contingent, which counts its users; a
 * second user joins it with its invitation code.
 */
class ContingentTest {

    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        // The admin session is opened before the licence is set.
        admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v2.UserContingent.createUserContingent",
                "process.welroren.secsignid.rest.v2.UserContingent.updateUserContingent",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
    }

    @Test
    void aContingentIsAssignedAndCountsTheUserWhoJoinsIt() throws Exception {
        created("cont.boss");
        created("cont.member");
        // A mutable copy, because the loop below adds two entries per signature kind.
        Map<String, String> contingent = new java.util.HashMap<>(Map.of("username", "cont.boss", "name", "Ten signatures"));
        for (String kind : new String[] {"SimpleSig", "AdvancedSig", "AdvancedSeal", "QualifiedSealId", "QualifiedSig", "QualifiedSeal",
                "SimpleRmtSig", "AdvancedRmtSig", "QualifiedRmtSig", "QualifiedRmtSeal", "Identification", "Sms"}) {
            // The field name is the kind with a lowercased first letter, e.g. SimpleSig gives
            // simpleSig=10 while every other kind gets 0; each also gets an ul-prefixed flag set
            // to false.
            contingent.put(Character.toLowerCase(kind.charAt(0)) + kind.substring(1), kind.equals("SimpleSig") ? "10" : "0");
            contingent.put("ul" + kind, "false");
        }
        HttpResponse<String> assigned = admin.post("rest/v2/UserContingentAssignment/Create", contingent);
        assertEquals(200, assigned.statusCode(), assigned.body());

        TestServer.Session boss = login("cont.boss", "Cont-Pass-123!");
        JsonObject managed = JsonParser.parse(boss.get("rest/v2/UserContingentPage/Manage").body());
        // Right after the assignment the contingent counts one user, its manager.
        assertEquals("1", managed.getString("numberofusers"), managed.toString());
        // The invitation code is read from the manager's page; it is what the second user needs to
        // join.
        String inviteCode = managed.getString("invitecode");
        assertNotNull(inviteCode);

        TestServer.Session member = login("cont.member", "Cont-Pass-123!");
        // Joining is a GET on the contingent page with the code as a query parameter.
        HttpResponse<String> joined = member.get("rest/v2/UserContingentPage?invitecode=" + inviteCode);
        assertEquals(200, joined.statusCode(), joined.body());

        managed = JsonParser.parse(boss.get("rest/v2/UserContingentPage/Manage").body());
        // After the join the confirmed count stays at one and the new user appears in the
        // unconfirmed count instead.
        assertEquals("1", managed.getString("numberofusers"), managed.toString());
        assertEquals("1", managed.getString("numberofunconfirmedusers"), "the contingent asks its manager to confirm a new user");
    }

    @Test
    void anUnknownInvitationCodeIsRefused() throws Exception {
        created("cont.other");

        HttpResponse<String> refused = login("cont.other", "Cont-Pass-123!").get("rest/v2/UserContingentPage?invitecode=unknown");
        // An unknown code comes back as status 500 with the error text in the body.
        assertEquals(500, refused.statusCode());
        MobileAppApiTest.assertContains("Invitation code is invalid.", refused.body());
    }

    /** An active SecSign ID with the password Cont-Pass-123!. */
    private static void created(String secSignId) throws Exception {
        // The ID is created with its password, then set to status 1 in a second call before anyone
        // logs in with it.
        HttpResponse<String> created = admin.post("rest/v1/SecSignId", Map.of("secsignid", secSignId, "newpwd", "Cont-Pass-123!"));
        assertEquals(200, created.statusCode(), created.body());
        assertEquals(200, admin.post("rest/v1/SecSignId/" + secSignId + "/status", Map.of("status", "1")).statusCode());
    }

    /** A browser logged in with the dashboard login: the login start and the password step. */
    static TestServer.Session login(String secSignId, String password) throws Exception {
        TestServer.Session browser = new TestServer.Session();
        // The login start answers with a sendredirect field holding the path of the password step.
        String next = TestServer.field(browser.post("rest/login/v1/LoginStart", Map.of("username", secSignId)), "sendredirect");
        HttpResponse<String> loggedIn = browser.post(next, Map.of("password", password));
        assertEquals(200, loggedIn.statusCode(), loggedIn.body());
        // A failed password can still answer 200, so the body is also checked for the
        // usrpwdinvalid marker.
        assertTrue(!loggedIn.body().contains("usrpwdinvalid"), loggedIn.body());
        return browser;
    }
}
