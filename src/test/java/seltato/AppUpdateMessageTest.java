package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * App update messages: stored by the administrator over REST, delivered to the apps that are
 * older than the message allows when they ask the server for its information.
 */
class AppUpdateMessageTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.adminSession();
        // Creating an app update message needs this operation licensed, besides mobileAuth for the
        // app calls.
        TestServer.licence("mobileAuth", "process.welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage");
    }

    @Test
    void aStoredMessageIsDeliveredToAnOutdatedApp() throws Exception {
        // Builds below 100 of mobile type 2 are to be blocked with this English text.
        HttpResponse<String> stored = TestServer.adminSession().post("rest/v1/AppUpdateMessage", Map.of("mobiletype", "2",
                "enabled", "true", "blockall", "true", "minallowedbuild", "100", "languagecode", "en", "appmsg", "Please update the app."));
        assertEquals(200, stored.statusCode(), stored.body());

        // Build 99 is below the minimum, so the answer carries result code 3 and the stored text.
        ResultResponse outdated = answer(serverInfo(99, "en"));
        assertEquals(3, outdated.getResultCode());
        assertEquals("Please update the app.", outdated.getServerMessage());

        // 100 is not below the minimum, so the normal answer with code 0x10 comes back.
        assertEquals(0x10, messageCode(serverInfo(100, "en")), "an app of the allowed build gets the server's information");
        assertEquals(0x10, messageCode(serverInfo(99, "de")), "the message is for English apps");
    }

    private static int messageCode(Asn1Sequence answer) {
        // The message code is the enumerated value first in the answer's first sequence.
        return ((AsnEnumerated) ((Asn1Sequence) answer.getElement(0)).getElement(0)).getValue().intValue();
    }

    /** The answer read as the app reads a result. */
    private static ResultResponse answer(Asn1Sequence answer) throws Exception {
        ResultResponse result = new ResultResponse(0);
        result.parseAll(MobileAppApiTest.App.body(answer));
        return result;
    }

    /** The app asks for the server's information, telling its build, OS (Android 14) and language. */
    private static Asn1Sequence serverInfo(long build, String language) throws Exception {
        // The OS version sits above the low 16 bits: 14 << 16 = 917504.
        return MobileAppApiTest.App.call(MobileAppApiTest.App.message(new VersionNumberParams(15, 1), new AsnUtf8String("1.0"),
                new Asn1TaggedObject(integer(build), 0x73, true), new Asn1TaggedObject(integer(14L << 16), 0x74, true),
                new Asn1TaggedObject(new AsnUtf8String(language), 0x75, true), new Asn1TaggedObject(integer(2), 0x76, true)));
    }

    private static AsnInteger integer(long value) {
        return new AsnInteger(BigInteger.valueOf(value));
    }
}
