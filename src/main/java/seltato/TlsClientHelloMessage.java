package seltato;

import java.util.Arrays;

// Helper class for the TLS ClientHello message.
class TlsClientHelloMessage extends TlsHandshakeMessage {

    private final int versionMinor;
    private final byte[] random;
    private final byte[] sessionId;
    private final byte[] cipherSuites;
    private final byte[] extensions;

    /**
     * body: version, 32 random bytes, session id, cipher suites, compression methods and, if any,
     * the extensions.
     */
    public TlsClientHelloMessage(byte[] body) throws TlsAlertException {
        versionMinor = parseVersion(body);
        // 34 = 2 version bytes + 32 random bytes.
        if (body.length < 34) {
            throw new TlsAlertException("EOF when reading the random of the ClientHello.");
        }
        random = Arrays.copyOfRange(body, 2, 34);
        int[] position = { 34 };
        sessionId = readVector(body, position, 1, "ClientHello session id");
        cipherSuites = readVector(body, position, 2, "ClientHello cipher suites");
        readVector(body, position, 1, "ClientHello compression methods");
        // Extensions are optional. A body ending after the compression methods gives an empty
        // array.
        extensions = position[0] < body.length ? readVector(body, position, 2, "ClientHello extensions") : new byte[0];
    }
}
