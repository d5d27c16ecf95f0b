package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mobile app's API (POST /SecSignAppApi): requests built with the program's own message
 * classes, answered by the started server.
 */
class MobileAppApiTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestServer.adminSession();
        TestServer.licence("mobileAuth");
    }

    @Test
    void deviceRegistersAndAnswersAnAuthenticationSession() throws Exception {
        Asn1Sequence registered = App.register("app.alice", 2, null);
        assertEquals(0, App.resultCode(registered));
        byte[] authToken = App.authToken(registered);

        String sessionId = App.requestAuthSession("app.alice");
        assertEquals(sessionId, App.pendingSession("app.alice", authToken));
        assertEquals(1, App.sessionState(sessionId), "pending");

        assertEquals(0, App.resultCode(App.answer(sessionId, "app.alice", authToken)));
        assertEquals(3, App.sessionState(sessionId), "authenticated");
    }

    @Test
    void anAnswerWithAWrongTokenLeavesTheSessionPending() throws Exception {
        App.register("app.bob", 2, null);
        String sessionId = App.requestAuthSession("app.bob");

        assertEquals(34, App.resultCode(App.answer(sessionId, "app.bob", new byte[32])));
        assertEquals(1, App.sessionState(sessionId));
        assertEquals(101, App.resultCode(App.call(App.message(new AuthTokenRequest(61, 1), new AsnUtf8String("app.bob"),
                integer(0), new AsnOctetString(new byte[32])))));
    }

    @Test
    void aSessionForAnIdWithoutDeviceIsRefused() throws Exception {
        Asn1Sequence answer = App.call(App.message(new ServiceInfoResponse(5000, 1), new AsnUtf8String("app.nobody"),
                new AsnUtf8String("Test service"), new AsnUtf8String("https://service.example")));

        assertEquals(22, App.resultCode(answer));
    }

    static AsnInteger integer(long value) {
        return new AsnInteger(BigInteger.valueOf(value));
    }

    /**
     * The app's side of the protocol: each request is a message class of the program, filled by
     * parsing the fields the app sends, gzip-compressed and posted to /SecSignAppApi.
     */
    static final class App {

        /** The protocol version the app sends first in every request. */
        static final int PROTOCOL = 65536;

        /** Registers a device of the given type (1 iOS, 2 Android) with an optional push token. */
        static Asn1Sequence register(String secSignId, int deviceType, byte[] pushToken) throws Exception {
            Asn1Sequence body = new Asn1Sequence(true);
            body.addElement(integer(PROTOCOL));
            body.addElement(new AsnUtf8String(secSignId));
            body.addElement(integer(1));
            body.addElement(new AsnEnumerated(BigInteger.valueOf(deviceType)));
            body.addElement(new UserData(4, "Test", "User", secSignId + "@example.org", "QA").toAsn());
            body.addElement(new AsnOctetString(new byte[] {1, 2, 3}));
            body.addElement(new AsnOctetString(new byte[] {4, 5, 6}));
            body.addElement(new AsnOctetString(secSignId.getBytes(StandardCharsets.UTF_8)));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("en"), 101, true));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("Test app"), 10026, true));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("Test phone"), 107, true));
            if (pushToken != null) {
                body.addElement(new Asn1TaggedObject(new AsnOctetString(pushToken), 10001, true));
            }
            DeviceRegistration registration = new DeviceRegistration();
            registration.parseAll(body);
            return call(registration);
        }

        /** Starts an authentication session for the SecSign ID; the id of the session. */
        static String requestAuthSession(String secSignId) throws Exception {
            Asn1Sequence answer = call(message(new ServiceInfoResponse(5000, 1), new AsnUtf8String(secSignId),
                    new AsnUtf8String("Test service"), new AsnUtf8String("https://service.example")));
            assertEquals(0, resultCode(answer));
            return body(answer).getElement(2).toString();
        }

        /** The pending session the device finds; null when there is none. */
        static String pendingSession(String secSignId, byte[] authToken) throws Exception {
            Asn1Sequence answer = call(message(new AuthTokenRequest(61, 1), new AsnUtf8String(secSignId), integer(0),
                    new AsnOctetString(authToken)));
            assertEquals(0, resultCode(answer));
            return body(answer).size() > 2 ? body(answer).getElement(2).toString() : null;
        }

        /** The device confirms the session. */
        static Asn1Sequence answer(String sessionId, String secSignId, byte[] authToken) throws Exception {
            return call(message(new DeviceAuthToken(60, 1), integer(Long.parseLong(sessionId)), new AsnUtf8String(secSignId),
                    integer(0), new AsnOctetString(authToken)));
        }

        /** The state of the session as the service polls it. */
        static int sessionState(String sessionId) throws Exception {
            Asn1Sequence answer = call(message(new AuthSessionIdTag(5002, 1), integer(Long.parseLong(sessionId))));
            return ((AsnInteger) body(answer).getElement(1)).getBigInteger().intValue();
        }

        /** A message of the class, read from the fields after the protocol version. */
        static ProtocolMessage message(ProtocolMessage message, AsnObject... fields) throws Exception {
            Asn1Sequence body = new Asn1Sequence(true);
            body.addElement(integer(PROTOCOL));
            for (AsnObject field : fields) {
                body.addElement(field);
            }
            message.parseAll(body);
            return message;
        }

        static Asn1Sequence call(ProtocolMessage request) throws Exception {
            HttpResponse<byte[]> response = post(request.toAsn().getEncoded());
            assertEquals(200, response.statusCode());
            return (Asn1Sequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(response.body())));
        }

        static HttpResponse<byte[]> post(byte[] request) throws IOException, InterruptedException {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(request);
            }
            return TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "SecSignAppApi"))
                    .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/gzip;secsignmobile=v1")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(gzipped.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        static Asn1Sequence body(Asn1Sequence answer) {
            return (Asn1Sequence) answer.getElement(1);
        }

        /** The result code of an answer that is a result response (after the protocol version). */
        static int resultCode(Asn1Sequence answer) {
            return ((AsnInteger) body(answer).getElement(1)).getBigInteger().intValue();
        }

        /** The token with which a registered device authenticates (tag 109 of the answer). */
        static byte[] authToken(Asn1Sequence registered) throws Exception {
            Asn1Sequence body = body(registered);
            for (int i = 0; i < body.size(); i++) {
                if (body.getElement(i) instanceof Asn1TaggedObject && ((Asn1TaggedObject) body.getElement(i)).getTagNumber() == 109) {
                    byte[] token = ((AsnOctetString) ((Asn1TaggedObject) body.getElement(i)).getObject(4)).getOctets();
                    assertNotNull(token);
                    return token;
                }
            }
            throw new AssertionError("The answer holds no auth token: " + registered);
        }
    }

    static void assertContains(String expected, String actual) {
        assertTrue(actual != null && actual.contains(expected), "'" + expected + "' not in: " + actual);
    }

    static void assertBytes(byte[] expected, byte[] actual) {
        assertArrayEquals(expected, actual);
    }
}
