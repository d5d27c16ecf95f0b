package seltato;

// Helper class for the TLS ClientKeyExchange message.
class TlsClientKeyExchangeMessage extends TlsHandshakeMessage {

    private final byte[] exchangeKeys;
    private final EcKeyParams ecKeyParams;

    /**
     * body: with the curve of an ECDHE key exchange the client's public point, else the pre-master
     * secret encrypted with the server's RSA key.
     */
    public TlsClientKeyExchangeMessage(byte[] body, EcKeyParams ecKeyParams) throws TlsAlertException {
        this.ecKeyParams = ecKeyParams;
        // The ECDHE point has a 1-byte length. The RSA-encrypted pre-master secret has a 2-byte
        // length.
        exchangeKeys = readVector(body, new int[] { 0 }, null != ecKeyParams ? 1 : 2,
                null != ecKeyParams ? "client's public point" : "encrypted pre-master secret");
    }
}
