package seltato;

/**
 * A private key held in software (read from a key store or a key file), as used for signing and
 * decryption. Implemented by the key classes, e.g. {@link RsaPrivateCrtKey}.
 */
public interface KeyEntry {

    /**
     * Whether this key is the private key of the public key in the certificate.
     */
    boolean matchesKeyInfo(X509CertImpl cert);
}
