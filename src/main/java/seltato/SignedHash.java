package seltato;

import java.io.Serializable;

/**
 * A hash in an authentication session, with the name of its hash algorithm and, once the user has
 * signed it on the mobile device, the signature.
 */
public class SignedHash implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] hash;
    private final String algorithm;
    private byte[] signature;

    /**
     * @param hash
     *            the hash value
     * @param algorithm
     *            the name of the hash algorithm, e.g. "SHA-256"
     */
    public SignedHash(byte[] hash, String algorithm) {
        this.hash = hash;
        this.algorithm = algorithm;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * @return the signature over the hash, null until it has been signed
     */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
