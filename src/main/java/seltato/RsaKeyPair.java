package seltato;

import java.io.Serializable;
import java.util.Objects;

/**
 * An RSA key pair: the private key in CRT form and its public key.
 */
public final class RsaKeyPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RsaPrivateCrtKey privateKey;
    private final RsaPublicKey publicKey;

    /**
     * @param privateKey
     *            the private key
     * @param publicKey
     *            the public key of the private key
     */
    public RsaKeyPair(RsaPrivateCrtKey privateKey, RsaPublicKey publicKey) {
        // Both keys must be non-null; a null argument fails here with a NullPointerException that
        // names it.
        this.privateKey = Objects.requireNonNull(privateKey, "privateKey == null");
        this.publicKey = Objects.requireNonNull(publicKey, "publicKey == null");
    }

    public RsaPrivateCrtKey getPrivateKey() {
        return privateKey;
    }

    public RsaPublicKey getPublicKey() {
        return publicKey;
    }
}
