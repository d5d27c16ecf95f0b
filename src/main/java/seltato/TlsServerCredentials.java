package seltato;

import java.security.PrivateKey;

/**
 * The key and certificate chain with which the TLS server authenticates itself in a handshake.
 */
public interface TlsServerCredentials {

    /**
     * @return The certificate chain, the server certificate first.
     */
    X509CertImpl[] getCertificateChain();

    /**
     * Decrypts the pre-master secret that the client encrypted with the RSA key of the server.
     *
     * @param docmsg
     *            The encrypted data.
     * @return The decrypted data.
     * @throws TlsAlertException
     *             If the data cannot be decrypted.
     */
    byte[] decrypt(byte[] docmsg) throws TlsAlertException;

    /**
     * Signs the hash of the handshake data.
     *
     * @param hash
     *            The hash.
     * @param digest
     *            The digest that made the hash.
     * @param padding
     *            True for PSS padding of RSA signatures.
     * @return The signature.
     * @throws TlsAlertException
     *             If signing fails.
     */
    byte[] sign(byte[] hash, Digest digest, boolean padding) throws TlsAlertException;

    /**
     * @return The private key of the server certificate.
     * @throws TlsAlertException
     *             If the key cannot be read.
     */
    PrivateKey getPrivateKey() throws TlsAlertException;

    /**
     * @return True if the server certificate has an EC public key.
     */
    boolean hasEcKey();
}
