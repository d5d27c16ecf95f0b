package seltato;

/**
 * A hash that a caller of the REST API hands to an approval session for the user to sign.
 */
public class HashToSign extends SignedHash {

    private static final long serialVersionUID = 1L;

    /**
     * @param hash
     *            the hash value as sent by the caller
     * @param algorithm
     *            the name of the hash algorithm, e.g. "SHA256"
     */
    public HashToSign(byte[] hash, String algorithm) {
        // Adds nothing to SignedHash; the type alone marks a hash handed over to be signed.
        super(hash, algorithm);
    }
}
