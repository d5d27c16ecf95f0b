package seltato;

// Helper class for the TLS CertificateVerify message.
class TlsCertificateVerifyMessage extends TlsHandshakeMessage {

    private final int signatureAlgorithm;
    private final byte[] signature;

    /**
     * body: the signature algorithm (when the cipher suite names the digest, as from TLS 1.2 on)
     * and the signature over the handshake.
     */
    public TlsCertificateVerifyMessage(byte[] body, boolean isDigestCipherSuite) throws TlsAlertException {
        int[] position = { 0 };
        int algorithm = -1;
        // The algorithm field is present only from TLS 1.2 on. Without it the signature vector
        // starts at byte 0.
        if (isDigestCipherSuite) {
            if (body == null || body.length < 2) {
                throw new TlsAlertException("EOF when reading the signature algorithm of the TLS certificate verify.");
            }
            // Two bytes, big-endian: 0x04 0x01 gives 1025. The value stays -1 when the field is
            // absent.
            algorithm = ((body[0] & 255) << 8) | (body[1] & 255);
            position[0] = 2;
        }
        signatureAlgorithm = algorithm;
        signature = readVector(body, position, 2, "certificate verify signature");
    }
}
