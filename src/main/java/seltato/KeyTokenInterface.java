package seltato;

/**
 * A key token that holds a private key with its certificate chain: a smart card, a soft key token,
 * a sign unit or a signer application. It signs hashes, e.g. for TLS client authentication
 * ({@link TlsCredentialsAdapter}).
 */
public interface KeyTokenInterface {

    /**
     * @return the certificate chain of the key, the end-entity certificate first
     * @throws StatusException if the certificates could not be read
     */
    X509CertImpl[] getCertificateChain() throws StatusException;

    /**
     * @return true if the key of the first certificate is an elliptic curve key
     * @throws StatusException if the certificate could not be read
     */
    boolean hasEcKey() throws StatusException;

    /**
     * Signs a hash with the key of this token.
     *
     * @param hash            the hash to be signed
     * @param digestInfo      the hash encoded as DigestInfo, the hash itself without a digest
     * @param digest          the digest that made the hash, may be null
     * @param verifySignature whether the signature is to be verified after signing
     * @param batchSignOnly   whether only a batch signature is allowed
     * @return the signature
     * @throws StatusException if signing failed
     */
    byte[] signHash(byte[] hash, byte[] digestInfo, Digest digest, boolean verifySignature, boolean batchSignOnly)
        throws StatusException;
}
