/*
 * Plays an invitation through the REST interface. The administrator invites an address and reads
 * the invite link from the invite list. A separate session follows the link, reads the prefilled
 * form and signs up, and the new ID then shows up as existing. Another test checks that an unknown
 * secret and a missing secret open no sign-up.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-up by invitation: the administrator invites an e-mail address, and the invitee follows the
 * link that the program builds and sets up a SecSign ID.
 */
class SignUpInviteTest {

    /**
     * Administrator session shared by both tests, created once before the tests run.
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
                "process.welroren.secsignid.rest.v1.SignUp.getSignUpInviteList");
    }

    @Test
    void anInviteeFollowsTheLinkAndSetsUpAnId() throws Exception {
        // Invites the address with given name and last name.
        HttpResponse<String> invited = admin.post("rest/v1/SignUp/emailinvite",
                Map.of("emailtoinvite", "gina@example.org", "givenname", "Gina", "lastname", "Invited"));
        assertEquals(200, invited.statusCode(), invited.body());

        HttpResponse<String> invites = admin.get("rest/v1/SignUp/invites");
        assertEquals(200, invites.statusCode(), invites.body());
        // The invite URL is stored under activeinvites and then under the invited address.
        String link = JsonParser.parse(invites.body()).getObject("activeinvites").getObject("gina@example.org").getString("inviteurl");
        assertNotNull(link, invites.body());
        MobileAppApiTest.assertContains("/rest/onboarding/v1/Signup?secret=", link);

        // a browser of its own, which keeps the session cookie that the server marks secure
        TestServer.Session invitee = new TestServer.Session();
        // Turns the absolute link into a path relative to the session's base: the leading slash is
        // dropped and the raw query is appended unchanged, so the secret stays encoded as sent.
        String path = URI.create(link).getRawPath().substring(1) + "?" + URI.create(link).getRawQuery();
        // Following the link ties the invite to this session, so the next form request knows the
        // address.
        assertEquals(200, invitee.get(path).statusCode());
        HttpResponse<String> form = invitee.get("rest/onboarding/v1/Signup");
        assertEquals(200, form.statusCode(), form.body());
        // The form comes prefilled with the invited address.
        assertEquals("gina@example.org", JsonParser.parse(form.body()).getString("email"), form.body());

        HttpResponse<String> signedUp = invitee.post("rest/onboarding/v1/Signup",
                Map.of("email", "gina@example.org", "pw", "Gina-Pass-123!", "givenname", "Gina", "lastname", "Invited"));
        assertEquals(200, signedUp.statusCode(), signedUp.body());
        // After the sign-up, asking for activation data of the address yields 409, which shows the
        // ID exists.
        assertEquals(409, admin.get("rest/v1/SecSignIdActivation?secsignid=gina@example.org").statusCode(), "the ID exists");
    }

    @Test
    void aLinkWithAnUnknownOrNoSecretOpensNoSignUp() throws Exception {
        // A fresh session presents a secret that was never issued.
        HttpResponse<String> refused = new TestServer.Session().get("rest/onboarding/v1/Signup?secret=unknown");

        // The unknown secret is answered with status 500 and a message naming the failed
        // validation.
        assertEquals(500, refused.statusCode());
        MobileAppApiTest.assertContains("Failed to validate signup invite", refused.body());

        // without a secret and with public sign-up off: the invite has expired
        HttpResponse<String> expired = new TestServer.Session().get("rest/onboarding/v1/Signup");
        assertEquals(200, expired.statusCode(), expired.body());
        MobileAppApiTest.assertContains("invite has expired", expired.body());
    }
}
