package seltato;

import java.util.ArrayList;
import java.util.List;

// Helper class for the TLS Certificate message.
class TlsCertificateMessage extends TlsHandshakeMessage {

    private final byte[][] certificates;
    private final boolean eccCipherSuite;

    /**
     * body: the list of the DER encoded certificates, each with its 3-byte length, the sender's
     * own first.
     */
    public TlsCertificateMessage(byte[] body, boolean isEccCipherSuite) throws TlsAlertException {
        eccCipherSuite = isEccCipherSuite;
        // The list has a 3-byte length, and so does each certificate inside it. An empty list
        // gives no certificates.
        byte[] list = readVector(body, new int[] { 0 }, 3, "certificate list");
        List<byte[]> certs = new ArrayList<>();
        int[] position = { 0 };
        // Each readVector call advances position[0]. The loop ends once the whole list is used.
        while (position[0] < list.length) {
            certs.add(readVector(list, position, 3, "certificate"));
        }
        certificates = certs.toArray(new byte[0][]);
    }
}
