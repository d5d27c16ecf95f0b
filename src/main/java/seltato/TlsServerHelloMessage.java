package seltato;

import java.util.Arrays;

// Helper class for the TLS ServerHello message.
class TlsServerHelloMessage extends TlsHandshakeMessage {

    private final int versionMinor;
    private final byte[] random;
    private final byte[] sessionId;
    private final int cipherSuite;
    private final byte[] extensions;

    /**
     * body: version, 32 random bytes, session id, the chosen cipher suite and compression method
     * and, if any, the extensions.
     */
    public TlsServerHelloMessage(byte[] body) throws TlsAlertException {
        versionMinor = parseVersion(body);
        // 2 version bytes plus 32 random bytes make 34, so the random is bytes 2 to 33.
        if (body.length < 34) {
            throw new TlsAlertException("EOF when reading the random of the ServerHello.");
        }
        random = Arrays.copyOfRange(body, 2, 34);
        int[] position = { 34 };
        sessionId = readVector(body, position, 1, "ServerHello session id");
        int p = position[0];
        // 3 bytes follow the session id: 2 for the cipher suite and 1 for the compression method,
        // which is skipped.
        if (p + 3 > body.length) {
            throw new TlsAlertException("EOF when reading the cipher suite of the ServerHello.");
        }
        cipherSuite = ((body[p] & 255) << 8) | (body[p + 1] & 255);
        position[0] = p + 3;
        // Extensions are optional; with no bytes left they are an empty array.
        extensions = position[0] < body.length ? readVector(body, position, 2, "ServerHello extensions") : new byte[0];
    }
}
