/*
 * Runs an RFC 3161 time stamp authority on a local HTTP port for the tests. Each posted request is
 * parsed, and a token over its hash and nonce is built with a new serial number, signed with RSA
 * over a SHA-256 DigestInfo using the key from a PKCS#12 resource, and returned with the
 * certificate embedded. If anything fails, an encoded refusal is sent instead, still with HTTP
 * status 200. close stops the server.
 */
package seltato;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

/**
 * A time stamp authority (RFC 3161) for the tests, in place of the one the server forwards time
 * stamp requests to: it answers each request with a token for the request's hash, signed with the
 * openssl-made TSA key (JDK crypto) and built with the program's ASN.1 classes, its certificate
 * included.
 */
final class StandInTsa implements AutoCloseable {

    /** The policy the stand-in stamps under. */
    static final String POLICY = "1.2.3.4.1";

    private final HttpServer server;
    private final PrivateKey key;
    private final X509CertImpl certificate;
    /**
     * Serial counter. It is incremented before use, so the first token gets 1001.
     */
    private final AtomicLong serial = new AtomicLong(1000);

    /**
     * Loads the TSA key and certificate from the classpath keystore, then binds loopback on the
     * given port with a backlog of 10.
     */
    StandInTsa(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = PkiJobsTest.class.getResourceAsStream("/pki/tsa.p12")) {
            store.load(in, "tsa-pin".toCharArray());
        }
        key = (PrivateKey) store.getKey("tsa", "tsa-pin".toCharArray());
        certificate = new X509CertImpl(store.getCertificate("tsa").getEncoded());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        // Each request gets a token or a refusal, always with HTTP status 200 and a time stamp
        // reply content type.
        server.createContext("/", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = stamp(in.readAllBytes());
            } catch (Exception e) {
                // The exception text becomes the reason given in the refusal.
                answer = refusal(e.toString());
            }
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private byte[] stamp(byte[] request) throws Exception {
        TimeStampRequest parsed = TimeStampRequest.parse(request);
        // The token repeats the request's hash algorithm (with NULL parameters), hash and nonce,
        // and uses the current time and a new serial.
        TimeStampToken token = new TimeStampToken(new Date(), Asn1ObjectId.of(Asn1ObjectId.oid(POLICY)),
                new AlgorithmIdentifier(parsed.getHashAlgorithm(), AsnNull.NULL), parsed.getHash(), false,
                BigInteger.valueOf(serial.incrementAndGet()), 1000, parsed.getNonce(), true, certificate);
        byte[] toBeSigned = token.getToBeSigned();
        // NONEwithRSA signs the bytes exactly as given, so the DigestInfo built by RsaPadding with
        // SHA-256 must be passed in.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(key);
        signature.update(RsaPadding.encodeDigestInfo(toBeSigned, new Sha256Digest()));
        token.setSignature(signature.sign());
        return new TimeStampResponse2(token).getEncoded();
    }

    private static byte[] refusal(String reason) {
        try {
            // Builds an encoded refusal carrying the reason. If even encoding fails, an empty body
            // is sent.
            return new TimeStampResponse2(reason, false, true, false, false, false, false, false, false).getEncoded();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
