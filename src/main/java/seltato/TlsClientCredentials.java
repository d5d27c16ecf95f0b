package seltato;

/**
 * The key and certificate chain with which a TLS client authenticates itself when the server asks
 * for a client certificate.
 */
public interface TlsClientCredentials {

    /**
     * @return The certificate chain, the client certificate first.
     * @throws TlsAlertException
     *             If the chain cannot be read.
     */
    X509CertImpl[] getCertificateChain() throws TlsAlertException;

    /**
     * Signs the hash of the handshake data for the CertificateVerify message.
     *
     * @param hash
     *            The hash.
     * @param digest
     *            The digest that made the hash.
     * @param saveSignature
     *            True to keep the signature with the key.
     * @return The signature.
     * @throws TlsAlertException
     *             If signing fails.
     */
    byte[] sign(byte[] hash, Digest digest, boolean saveSignature) throws TlsAlertException;

    /**
     * @return True if the client certificate has an EC public key.
     * @throws TlsAlertException
     *             If the key type cannot be checked.
     */
    boolean hasEcKey() throws TlsAlertException;
}
