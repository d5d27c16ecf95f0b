/*
 * Drives the mobile app API end to end against the test server, which the static start method
 * starts once with the licence options the tests need. The nested App class builds every request
 * as one of the program's message classes: it puts the protocol version before the given fields,
 * lets the message parse that sequence, gzips its encoding, posts it to SecSignAppApi, then
 * un-gzips and parses the answer so the tests can read result codes, states and tokens from its
 * body. PushListener is a loopback HTTPS server that puts each push it receives into a queue,
 * which the push test polls. The licence test replaces the licence and calls start again
 * afterwards, so the other tests find the options in place whatever order they run in.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The mobile app's API (POST /SecSignAppApi): requests built with the program's own message
 * classes, answered by the started server.
 */
class MobileAppApiTest {

    /**
     * Static so that the licence test can call it again to put back the licence and admin session
     * it replaced.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestServer.adminSession();
        // The two process names match the REST calls of the push settings and the SecSign ID
        // status that later tests post as admin.
        TestServer.licence("mobileAuth", "process.welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
    }

    @Test
    void deviceRegistersAndAnswersAnAuthenticationSession() throws Exception {
        // Uses the short overload, so the device gets key ID 1 and fixed key bytes; the answer
        // carries the auth token under tag 109.
        Asn1Sequence registered = App.register("app.alice", 2, null);
        assertEquals(0, App.resultCode(registered));
        byte[] authToken = App.authToken(registered);

        String sessionId = App.requestAuthSession("app.alice");
        // The device finds the session the service just opened by presenting its auth token.
        assertEquals(sessionId, App.pendingSession("app.alice", authToken));
        assertEquals(1, App.sessionState(sessionId), "pending");

        // Only the device's answer with the right token moves the polled state from 1 to 3.
        assertEquals(0, App.resultCode(App.answer(sessionId, "app.alice", authToken)));
        assertEquals(3, App.sessionState(sessionId), "authenticated");
    }

    @Test
    void theLoginAndTheRestoreOfAnIdArePushedToThePushServiceOfTheStoredSettings() throws Exception {
        // The service key store serves twice, as the listener's TLS identity and as the trust
        // store, which works because its certificate is self-signed; the SAN entry lets the host
        // name localhost match it.
        File dir = Files.createTempDirectory("push").toFile();
        File service = keyStore(dir, "service", "CN=localhost", "-ext", "SAN=dns:localhost");
        // Its certificate and key are uploaded below as the iOS push certificate, with the shared
        // KEY_PASSWORD as iOSPassword.
        File sender = keyStore(dir, "sender", "CN=Apple Push Services: com.example.app");
        // Set as system properties so that the server's outgoing TLS connection to the listener
        // uses this trust store.
        System.setProperty("javax.net.ssl.trustStore", service.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try (PushListener listener = new PushListener(service)) {
            // Host and port point the stored push settings at the listener, so that later pushes
            // reach its queue.
            HttpResponse<String> stored = TestServer.adminSession().postMultipart("rest/v2/PushNotificationSettings",
                    Map.of("iOSHost", "localhost", "iOSPort", String.valueOf(listener.port()), "iOSBundleId", "com.example.app",
                            "iOSPassword", KEY_PASSWORD),
                    Map.of("iOSCertFile", Files.readAllBytes(sender.toPath())));
            assertEquals(200, stored.statusCode(), stored.body());

            // Only a device registered with a push token gets pushes; its bytes come back
            // hex-encoded in the request path.
            byte[] pushToken = {0x0a, 0x0b, 0x0c, 0x0d};
            App.register("app.carol", 1, pushToken);
            App.requestAuthSession("app.carol");

            // Blocks until the listener's handler thread adds a push, or returns null after 30
            // seconds, which the next assertion reports.
            String[] push = listener.pushes.poll(30, TimeUnit.SECONDS);
            assertNotNull(push, "no push reached the push service");
            // Lower-cased so that the test accepts the token's hex digits in either case; entries
            // are path, apns-topic header and payload.
            assertEquals("/3/device/0a0b0c0d", push[0].toLowerCase());
            assertEquals("com.example.app", push[1]);
            assertContains("app.carol", push[2]);
            assertContains("Test service", push[2]);

            // A second registration of the same ID on an Android device makes the server push a
            // restore notice to the first device's token.
            App.register("app.carol", 2, null);
            String[] restore = listener.pushes.poll(30, TimeUnit.SECONDS);
            assertNotNull(restore, "the first device was not told of the restore on the second");
            assertEquals("/3/device/0a0b0c0d", restore[0].toLowerCase());
            assertContains("aps/restoredid", restore[2]);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
        }
    }

    /**
     * Walks the key checks of the pending-session query: key ID 8 gets 7, a foreign key's
     * signature gets 5, and the right pair only gets 22 because no session is pending.
     */
    @Test
    void onlyTheKeyIdAndTheRsaKeyOfTheRegistrationOrOfTheLastKeyChangeAnswerTheChallengeOfTheApp() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair key = generator.generateKeyPair();
        assertEquals(0, App.resultCode(App.register("app.dave", 2, null, 7, App.rsaKey(key))));
        // Sets the ID's status through the admin REST API before the key checks.
        assertEquals(200, TestServer.adminSession().post("rest/v1/SecSignId/app.dave/status", Map.of("status", "1")).statusCode());

        assertEquals(7, App.resultCode(App.pendingSessionQuery("app.dave", 8)), "another key ID");
        assertEquals(5, App.resultCode(App.signedChallenge(App.pendingSessionQuery("app.dave", 7), generator.generateKeyPair())),
                "another key");
        assertEquals(22, App.resultCode(App.signedChallenge(App.pendingSessionQuery("app.dave", 7), key)), "no session pending");

        // the app changes its key (message 22, answered with the old key): the new key ID and key answer from now on
        java.security.KeyPair newKey = generator.generateKeyPair();
        byte[] newPublicKey = App.rsaKey(newKey);
        // The key change lists the ID, the old key ID 7, the new public key signed by the new key,
        // the new key ID 9 and the ID's bytes; its answer is a challenge that must be signed with
        // the old key.
        Asn1Sequence keyChange = App.call(App.message(new KeyRegistrationRequest(22, 1), new AsnUtf8String("app.dave"), integer(7),
                new AsnOctetString(newPublicKey), new AsnOctetString(App.sign(newKey, newPublicKey)), integer(9),
                new AsnOctetString("app.dave".getBytes(StandardCharsets.UTF_8))));
        assertEquals(0, App.resultCode(App.signedChallenge(keyChange, key)));
        // After the change, queries under the old key ID 7 get the same 7 as an unknown key ID.
        assertEquals(7, App.resultCode(App.pendingSessionQuery("app.dave", 7)), "the old key ID");
        assertEquals(22, App.resultCode(App.signedChallenge(App.pendingSessionQuery("app.dave", 9), newKey)));
    }

    @Test
    void thePollOfASessionThatIsGoneIsAnsweredWithTheInvalidStateAndNoName() throws Exception {
        // Polls a session number that does not exist.
        Asn1Sequence answer = App.call(App.message(new AuthSessionIdTag(5002, 1), integer(999999)));

        assertEquals(8, App.sessionState("999999"));
        // Passes when the answer's body parses as an AuthSessionStateTag without an exception.
        new AuthSessionStateTag().parseAll(App.body(answer));
    }

    @Test
    void anAnswerWithAWrongTokenLeavesTheSessionPending() throws Exception {
        App.register("app.bob", 2, null);
        String sessionId = App.requestAuthSession("app.bob");

        // Thirty-two zero bytes are not the device's token, so the answer gets 34 and the session
        // stays in state 1.
        assertEquals(34, App.resultCode(App.answer(sessionId, "app.bob", new byte[32])));
        assertEquals(1, App.sessionState(sessionId));
        // The same wrong token in the pending-session request gets 101.
        assertEquals(101, App.resultCode(App.call(App.message(new AuthTokenRequest(61, 1), new AsnUtf8String("app.bob"),
                integer(0), new AsnOctetString(new byte[32])))));
    }

    @Test
    void withoutTheMobileAuthenticationOfTheLicenceTheAppGetsNoAnswer() throws Exception {
        // With no options the licence lacks mobileAuth for the rest of this test.
        TestServer.licence();
        try {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                // A valid poll message, so that only the missing option can explain the failure.
                out.write(App.message(new AuthSessionIdTag(5002, 1), integer(1)).toAsn().getEncoded());
            }
            // the server only logs that the licence lacks the option and closes the connection unanswered
            assertThrows(java.io.IOException.class, () -> TestServer.client().send(HttpRequest.newBuilder(
                    URI.create(TestServer.baseUrl() + "SecSignAppApi")).timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/gzip;secsignmobile=v1")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(gzipped.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray()));
        } finally {
            // Runs even when the assertion fails, so a missing option never leaks into other
            // tests.
            start();
        }
    }

    @Test
    void aSessionForAnIdWithoutDeviceIsRefused() throws Exception {
        // No device is registered for this ID, so the session request gets 22; requestAuthSession
        // cannot be used here because it asserts 0.
        Asn1Sequence answer = App.call(App.message(new ServiceInfoResponse(5000, 1), new AsnUtf8String("app.nobody"),
                new AsnUtf8String("Test service"), new AsnUtf8String("https://service.example")));

        assertEquals(22, App.resultCode(answer));
    }

    /**
     * One password for every store, key and trust store made here, and for the uploaded iOS
     * certificate.
     */
    static final String KEY_PASSWORD = "secret";

    /** A PKCS#12 key store with a new RSA key and its self-signed certificate, made by the JDK's keytool. */
    static File keyStore(File dir, String name, String subject, String... options) throws Exception {
        File file = new File(dir, name + ".p12");
        // A 2048-bit RSA key valid for two days; options go after the fixed arguments, as the SAN
        // extension of the service key store does.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                file.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD, "-alias", name, "-dname",
                subject, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2"));
        command.addAll(List.of(options));
        // Merging stderr into stdout means one read drains all output before waitFor, so keytool
        // never blocks on a full pipe.
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test with keytool's own output as the message.
        assertEquals(0, keytool.waitFor(), output);
        return file;
    }

    /**
     * Stands in for the push service: an HTTPS listener of this machine that takes every push (its
     * path, topic and payload) and answers as the service does when it accepts one.
     */
    static final class PushListener implements AutoCloseable {
        /**
         * Filled on the server's handler thread and read by the test thread, hence a blocking
         * queue.
         */
        final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
        private final HttpsServer server;

        PushListener(File keyStore) throws Exception {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and random source leave the JDK defaults; no client certificate
            // check is set up here.
            tls.init(keyManagers.getKeyManagers(), null, null);
            // Port 0 lets the system choose a free port, which port reads back; only loopback
            // connections reach it.
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // The prefix context catches every device token path.
            server.createContext("/3/device/", exchange -> {
                pushes.add(new String[] {exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("apns-topic"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                // A status of 200 with length -1 sends no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void close() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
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
            // Key ID 1 and these bytes are a key the server does not check for signatures in the
            // tests that use this overload.
            return register(secSignId, deviceType, pushToken, 1, new byte[] {1, 2, 3});
        }

        /** Registers a device with its key ID and its public key (an RSA key: the sequence of modulus and exponent). */
        static Asn1Sequence register(String secSignId, int deviceType, byte[] pushToken, int keyId, byte[] publicKey) throws Exception {
            // The fields must come in this order, since the DeviceRegistration reads them by
            // position when it parses the sequence.
            Asn1Sequence body = new Asn1Sequence(true);
            body.addElement(integer(PROTOCOL));
            body.addElement(new AsnUtf8String(secSignId));
            body.addElement(integer(keyId));
            body.addElement(new AsnEnumerated(BigInteger.valueOf(deviceType)));
            body.addElement(new UserData(4, "Test", "User", secSignId + "@example.org", "QA").toAsn());
            body.addElement(new AsnOctetString(publicKey));
            body.addElement(new AsnOctetString(new byte[] {4, 5, 6}));
            body.addElement(new AsnOctetString(secSignId.getBytes(StandardCharsets.UTF_8)));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("en"), 0x75, true));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("Test app"), 10026, true));
            body.addElement(new Asn1TaggedObject(new AsnUtf8String("Test phone"), 107, true));
            // The push token is added only when given, so registrations without one send no tagged
            // token field at all.
            if (pushToken != null) {
                body.addElement(new Asn1TaggedObject(new AsnOctetString(pushToken), 10001, true));
            }
            DeviceRegistration registration = new DeviceRegistration();
            registration.parseAll(body);
            return call(registration);
        }

        /** Starts an authentication session for the SecSign ID; the id of the session. */
        static String requestAuthSession(String secSignId) throws Exception {
            // Message 5000 opens a session for the ID; element 2 of the answer's body is the
            // session number used by later calls.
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
            // A body of two elements means no session is pending.
            return body(answer).size() > 2 ? body(answer).getElement(2).toString() : null;
        }

        /** The device asks for its pending session (message 28) with its key ID: the server's challenge, or a refusal. */
        static Asn1Sequence pendingSessionQuery(String secSignId, int keyId) throws Exception {
            return call(message(new SeltaToParamsOne(28, 1), new AsnUtf8String(secSignId), integer(keyId)));
        }

        /** The device answers a challenge (message 2) with the signature of its key. */
        static Asn1Sequence signedChallenge(Asn1Sequence challenge, java.security.KeyPair key) throws Exception {
            Asn1Sequence body = body(challenge);
            // The session id is nested in element 2 of the challenge's body, while element 1 holds
            // the bytes to sign; the id goes back under tag 119.
            byte[] sessionId = ((AsnOctetString) ((Asn1TaggedObject) body.getElement(2)).getObject(4)).getOctets();
            return call(message(new ChallengeResponse(2, 1), new AsnOctetString(sign(key, ((AsnOctetString) body.getElement(1)).getOctets())),
                    new Asn1TaggedObject(new AsnOctetString(sessionId), 119, true)));
        }

        /** The app's RSA signature: the SHA-256 hash of the data, PKCS#1 padded. */
        static byte[] sign(java.security.KeyPair key, byte[] data) throws Exception {
            // NONEwithRSA pads the given bytes with PKCS#1 v1.5 but adds no DigestInfo, so the
            // signature covers exactly the 32-byte SHA-256 digest, unlike SHA256withRSA.
            java.security.Signature signature = java.security.Signature.getInstance("NONEwithRSA");
            signature.initSign(key.getPrivate());
            signature.update(java.security.MessageDigest.getInstance("SHA-256").digest(data));
            return signature.sign();
        }

        /** The app's form of an RSA public key: the sequence of modulus and exponent. */
        static byte[] rsaKey(java.security.KeyPair key) throws Exception {
            java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) key.getPublic();
            // Only modulus and exponent, unlike the X.509 encoding the JDK's public key object
            // would give.
            Asn1Sequence rsaKey = new Asn1Sequence(true);
            rsaKey.addElement(new AsnInteger(publicKey.getModulus()));
            rsaKey.addElement(new AsnInteger(publicKey.getPublicExponent()));
            return rsaKey.getEncoded();
        }

        /** The device confirms the session. */
        static Asn1Sequence answer(String sessionId, String secSignId, byte[] authToken) throws Exception {
            // The session number must parse as a long, or this throws NumberFormatException before
            // any request is sent.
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
            // The same message instance is filled and returned; every request starts with
            // PROTOCOL.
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
            // Every answer is gzipped and its top level must be a sequence, or the cast fails.
            return (Asn1Sequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(response.body())));
        }

        static HttpResponse<byte[]> post(byte[] request) throws IOException, InterruptedException {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            // Closing the stream writes the gzip trailer before toByteArray reads the bytes;
            // without it the server would get a truncated stream.
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(request);
            }
            // The content type with secsignmobile=v1 marks the body as a gzipped app message.
            return TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "SecSignAppApi"))
                    .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/gzip;secsignmobile=v1")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(gzipped.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        static Asn1Sequence body(Asn1Sequence answer) {
            // Element 1 of an answer is its body; result codes and states sit at index 1 of that
            // body.
            return (Asn1Sequence) answer.getElement(1);
        }

        /** The result code of an answer that is a result response (after the protocol version). */
        static int resultCode(Asn1Sequence answer) {
            return ((AsnInteger) body(answer).getElement(1)).getBigInteger().intValue();
        }

        /** The token with which a registered device authenticates (tag 109 of the answer). */
        static byte[] authToken(Asn1Sequence registered) throws Exception {
            Asn1Sequence body = body(registered);
            // The token's position in the body is not fixed, so the body is scanned for tag 109
            // and the test fails if none is found.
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
        // A null actual fails the assertion instead of throwing NullPointerException.
        assertTrue(actual != null && actual.contains(expected), "'" + expected + "' not in: " + actual);
    }

    @Test
    void anAppThatConfirmsASessionThatIsGoneIsToldItIsMissing() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair key = generator.generateKeyPair();
        assertEquals(0, App.resultCode(App.register("app.erin", 2, null, 7, App.rsaKey(key))));
        assertEquals(200, TestServer.adminSession().post("rest/v1/SecSignId/app.erin/status", Map.of("status", "1")).statusCode());

        // Message 30 asks for the details of session 999999, which does not exist; signing its
        // challenge with the right key gets 30.
        Asn1Sequence challenge = App.call(App.message(new SessionDetails(30, 1), new AsnUtf8String("app.erin"), integer(7), integer(999999)));
        assertEquals(30, App.resultCode(App.signedChallenge(challenge, key)));
    }
}
