/*
 * Checks PIN accounts from outside: the shared admin session creates each account over REST, then
 * the private basic helper sends the account's name and PIN as an HTTP Basic Authorization header
 * to the server-session list. Each test creates a name no other test uses, so the tests do not
 * share account state. start must run once before any test, because it fills the admin session
 * they all post through.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PIN accounts: created by the administrator over REST, then used to log in to the REST interface
 * with HTTP basic authentication.
 */
class PinAccountTest {

    /**
     * Shared by all tests and set once in start, before the first test runs.
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        admin = TestServer.adminSession();
        // Passes the create process to TestServer.licence, since every test first creates an
        // account through admin.post.
        TestServer.licence("process.welroren.secsignid.rest.v1.PINAccount.createPINAccount");
    }

    @Test
    void aPinAccountIsCreatedAndLogsIn() throws Exception {
        HttpResponse<String> created = admin.post("rest/v1/PINAccount", Map.of("name", "pinuser1", "pin", "secret-pin-1"));
        assertEquals(200, created.statusCode(), created.body());
        assertEquals("pinuser1", JsonParser.parse(created.body()).getString("name"));

        // logged in as the account's user, which holds no right to list the sessions
        HttpResponse<String> loggedIn = basic("pinuser1", "secret-pin-1");
        // 403 rather than 401 shows the name and PIN were accepted; only the right to list server
        // sessions is missing.
        assertEquals(403, loggedIn.statusCode(), loggedIn.body());
        MobileAppApiTest.assertContains("is not allowed to get list of server sessions", loggedIn.body());
        // The same name with another PIN fails authentication itself and gets 401.
        assertEquals(401, basic("pinuser1", "wrong-pin-1").statusCode());
    }

    @Test
    void aPinAccountNameIsTakenOnce() throws Exception {
        assertEquals(200, admin.post("rest/v1/PINAccount", Map.of("name", "pinuser2", "pin", "secret-pin-2")).statusCode());

        // A second create with an existing name is refused even with a different PIN, and the test
        // expects 500 for it.
        assertEquals(500, admin.post("rest/v1/PINAccount", Map.of("name", "pinuser2", "pin", "secret-pin-3")).statusCode());
    }

    @Test
    void tenWrongPinsLockTheAccount() throws Exception {
        assertEquals(200, admin.post("rest/v1/PINAccount", Map.of("name", "pinuser3", "pin", "secret-pin-3")).statusCode());
        for (int i = 0; i < 10; i++) {
            assertEquals(401, basic("pinuser3", "wrong-pin-3").statusCode());
        }

        // After the ten failures the correct PIN also gets 401, which is how the lock shows to a
        // caller.
        assertEquals(401, basic("pinuser3", "secret-pin-3").statusCode(), "the right PIN of the locked account");
    }

    private static HttpResponse<String> basic(String name, String pin) throws Exception {
        // The credentials are name, colon and PIN in UTF-8, Base64 encoded; for pinuser1 and
        // secret-pin-1 the encoded string is pinuser1:secret-pin-1.
        String credentials = Base64.getEncoder().encodeToString((name + ":" + pin).getBytes(StandardCharsets.UTF_8));
        // Sent through TestServer.client() and not the admin session, with the Basic header as the
        // request's credentials and JSON asked for in Accept.
        return TestServer.get(TestServer.client(), "rest/v1/ServerSession", "Accept", "application/json", "Authorization", "Basic " + credentials);
    }
}
