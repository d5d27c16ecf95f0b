/*
 * Drives SecSign ID accounts through the server's REST interface with one administrator session,
 * and uses the mobile app protocol helpers to play the device side. One test creates IDs, locks
 * one, sees the app refused, unlocks it, enables restoration and restores it onto a second device.
 * The other tests ask for activation data of a new ID and of one that already exists.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SecSign ID accounts through the REST interface of the started server: created by the
 * administrator, locked, restored onto a new device, and the activation data of a new one.
 */
class SecSignIdAccountTest {

    /**
     * The single administrator session shared by every test in this class, set once before the
     * tests run.
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        // The licence must name each REST operation the tests call.
        admin = TestServer.adminSession();
        TestServer.licence("mobileAuth", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                "process.welroren.secsignid.rest.v1.SecSignId.enableRestoration");
    }

    @Test
    void idsAreCreatedAndOneIsLockedAndRestoredOnANewDevice() throws Exception {
        // Two IDs are created, and only acc.dora has a device registered.
        created("acc.dora");
        created("acc.emil");
        MobileAppApiTest.App.register("acc.dora", 2, null);

        // Status 2 locks the ID.
        assertEquals(200, admin.post("rest/v1/SecSignId/acc.dora/status", Map.of("status", "2")).statusCode());
        // The app's service-info request for the locked ID must come back with result code 22.
        assertEquals(22, MobileAppApiTest.App.resultCode(MobileAppApiTest.App.call(MobileAppApiTest.App.message(
                new ServiceInfoResponse(5000, 1), new AsnUtf8String("acc.dora"), new AsnUtf8String("Test service"),
                new AsnUtf8String("https://service.example")))), "a locked ID gets no authentication session");

        // Status 1 unlocks the ID again, so that restoration can be enabled.
        assertEquals(200, admin.post("rest/v1/SecSignId/acc.dora/status", Map.of("status", "1")).statusCode());
        // Enabling restoration returns the restore code and a QR code of it in the JSON body.
        HttpResponse<String> restoration = admin.post("rest/v1/SecSignId/acc.dora", Map.of("update", "restoration", "enable", "true"));
        assertEquals(200, restoration.statusCode(), restoration.body());
        String restoreCode = JsonParser.parse(restoration.body()).getString("restorecode");
        assertNotNull(restoreCode, restoration.body());
        assertTrue(JsonParser.parse(restoration.body()).has("qrcodebase64"));

        // The app presents the restore code together with the ID, and result 0 means it is
        // accepted.
        assertEquals(0, MobileAppApiTest.App.resultCode(MobileAppApiTest.App.call(MobileAppApiTest.App.message(
                new RestorationMessage(46, 1), new AsnUtf8String(restoreCode), new AsnUtf8String("acc.dora")))));
        // Registering again after the restoration adds a device.
        Asn1Sequence restored = MobileAppApiTest.App.register("acc.dora", 1, null);
        assertEquals(0, MobileAppApiTest.App.resultCode(restored));
        // Element 2 of the reply body is the device index, and 1 marks the second device.
        assertEquals(1, ((AsnInteger) MobileAppApiTest.App.body(restored).getElement(2)).getBigInteger().intValue(), "the second device");
    }

    @Test
    void theActivationDataOfANewIdHoldTheAppLinkAndItsQrCode() throws Exception {
        // Activation data are asked for an ID that does not exist yet, with an e-mail address.
        HttpResponse<String> activation = admin.get("rest/v1/SecSignIdActivation?secsignid=acc.new&email=new@example.org");

        assertEquals(200, activation.statusCode(), activation.body());
        JsonObject data = JsonParser.parse(activation.body());
        // The create link carries both the ID and the e-mail as query parameters.
        MobileAppApiTest.assertContains("://create?secsignid=acc.new", data.getString("createurl"));
        MobileAppApiTest.assertContains("&email=new@example.org", data.getString("createurl"));
        assertTrue(data.has("qrcodebase64"));
    }

    @Test
    void anExistingIdGetsNoActivationData() throws Exception {
        created("acc.fritz");

        // 409 signals that the ID already exists.
        assertEquals(409, admin.get("rest/v1/SecSignIdActivation?secsignid=acc.fritz").statusCode());
        // Without a secsignid parameter, the request must not succeed.
        assertFalse(admin.get("rest/v1/SecSignIdActivation").statusCode() == 200);
    }

    /**
     * Creates an ID through the administrator. On failure, the response body becomes the assertion
     * message.
     */
    private static void created(String secSignId) throws Exception {
        HttpResponse<String> created = admin.post("rest/v1/SecSignId", Map.of("secsignid", secSignId));
        assertEquals(200, created.statusCode(), created.body());
    }
}
