package seltato;

/**
 * An issuer certificate of the card of a SecAuthenticator session, as the card reader's session
 * lists it ({@link SecRouterClient#listIssuerCertificates()}).
 */
public class BigTypeHolder {

    private final X509CertImpl certificate;

    /**
     * The certificate is kept as given, and null is not rejected.
     */
    public BigTypeHolder(X509CertImpl certificate) {
        this.certificate = certificate;
    }

    public X509CertImpl getCertificate() {
        return certificate;
    }
}
