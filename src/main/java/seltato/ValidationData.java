package seltato;

/**
 * The data a signed data carries for validating its signature later: the certificates, the
 * encoded OCSP responses and the revocation lists.
 */
public class ValidationData {

    private final X509CertImpl[] certificates;

    private final byte[][] ocspResponses;

    private final CertificateRevocationList[] crls;

    /**
     * The arrays are kept as given, neither copied nor checked for null, and the getters return
     * them as they are.
     */
    public ValidationData(X509CertImpl[] certificates, byte[][] ocspResponses, CertificateRevocationList[] crls) {
        this.certificates = certificates;
        this.ocspResponses = ocspResponses;
        this.crls = crls;
    }

    public X509CertImpl[] getCertificates() {
        return certificates;
    }

    public byte[][] getOcspResponses() {
        return ocspResponses;
    }

    public CertificateRevocationList[] getCrls() {
        return crls;
    }
}
