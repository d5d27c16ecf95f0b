package seltato;

/**
 * A private key held in software (read from a key store or a key file), as used for signing and
 * decryption. Implemented by the key classes, e.g. {@link RsaPrivateCrtKey}.
 */
public interface KeyEntry {
}
