package seltato;

// Helper class for the TLS ServerKeyExchange message of an ECDHE key exchange.
class TlsServerKeyExchangeMessage extends TlsHandshakeMessage {

    private final int namedCurve;
    private final byte[] publicPoint;
    private final int signatureAlgorithm;
    private final byte[] signature;

    /**
     * body: the curve (type 3, a named curve), the server's public point, the signature algorithm
     * (when the cipher suite names the digest, as from TLS 1.2 on) and the signature.
     */
    public TlsServerKeyExchangeMessage(byte[] body, boolean isDigestCipherSuite) throws TlsAlertException {
        // The shortest body holds the curve type and the 2-byte curve id.
        if (body == null || body.length < 3) {
            throw new TlsAlertException("EOF when reading the TLS server key exchange.");
        }
        if (body[0] != 3) {
            throw new TlsAlertException("Unsupported curve type " + body[0] + " in the TLS server key exchange.");
        }
        // Big-endian: bytes 0x01 0x02 give 258.
        namedCurve = ((body[1] & 255) << 8) | (body[2] & 255);
        int[] position = { 3 };
        publicPoint = readVector(body, position, 1, "server's public point");
        // -1 marks a body without a signature algorithm, for cipher suites that do not name the
        // digest.
        int algorithm = -1;
        if (isDigestCipherSuite) {
            if (position[0] + 2 > body.length) {
                throw new TlsAlertException("EOF when reading the signature algorithm of the TLS server key exchange.");
            }
            algorithm = ((body[position[0]] & 255) << 8) | (body[position[0] + 1] & 255);
            position[0] += 2;
        }
        signatureAlgorithm = algorithm;
        // The signature has a 2-byte length prefix, unlike the 1-byte prefix of the public point.
        signature = readVector(body, position, 2, "server key exchange signature");
    }
}
