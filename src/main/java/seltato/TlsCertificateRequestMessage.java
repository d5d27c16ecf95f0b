package seltato;

import java.util.ArrayList;
import java.util.List;

// Helper class for the TLS CertificateRequest message.
class TlsCertificateRequestMessage extends TlsHandshakeMessage {

    private final byte[] certificateTypes;
    private final byte[] signatureAlgorithms;
    private final byte[][] authorities;
    private final boolean eccCipherSuite;

    /**
     * body: the certificate types, the signature algorithms (when the cipher suite names the
     * digest, as from TLS 1.2 on) and the distinguished names of the accepted CAs.
     */
    public TlsCertificateRequestMessage(byte[] body, boolean isDigestCipherSuite, boolean isEccCipherSuite)
            throws TlsAlertException {
        eccCipherSuite = isEccCipherSuite;
        int[] position = { 0 };
        // Types have a 1-byte length; signature algorithms and the CA name list have 2-byte
        // lengths.
        certificateTypes = readVector(body, position, 1, "certificate types");
        // Before TLS 1.2 this field is absent, so reading it then would misplace every later
        // field.
        signatureAlgorithms = isDigestCipherSuite ? readVector(body, position, 2, "signature algorithms") : new byte[0];
        byte[] names = readVector(body, position, 2, "certificate authorities");
        List<byte[]> list = new ArrayList<>();
        int[] namePosition = { 0 };
        // An empty name list gives no authorities. Each name has its own 2-byte length.
        while (namePosition[0] < names.length) {
            list.add(readVector(names, namePosition, 2, "certificate authority"));
        }
        authorities = list.toArray(new byte[0][]);
    }
}
