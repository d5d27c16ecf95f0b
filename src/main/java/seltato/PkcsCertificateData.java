package seltato;

/**
 * A PKCS#12 key store (private key with its certificate chain) as bytes, with further
 * certificates (DER) that belong to it, such as the chain of its issuers.
 */
public class PkcsCertificateData {

    private final byte[] pkcs12;
    private final byte[][] certificates;

    /**
     * @param pkcs12       the DER encoded PKCS#12 key store
     * @param certificates further DER encoded certificates, or null
     */
    public PkcsCertificateData(byte[] pkcs12, byte[][] certificates) {
        this.pkcs12 = pkcs12;
        // May stay null; getCertificates() turns null into an empty array, so callers need no null
        // check.
        this.certificates = certificates;
    }

    public byte[] getPkcs12() {
        return pkcs12;
    }

    /**
     * @return the further certificates; never null
     */
    public byte[][] getCertificates() {
        // A new empty array on each call for null; otherwise the stored array itself is returned,
        // not a copy.
        return certificates != null ? certificates : new byte[0][];
    }
}
