package seltato;

/**
 * One certificate a card with several signature keys offers; the user picks one of them for the
 * batch. Shown in lists by the holder and the end of validity.
 */
public class RemoteCertChoice {

    private final X509CertImpl certificate;

    public RemoteCertChoice(X509CertImpl certificate) {
        this.certificate = certificate;
    }

    public X509CertImpl getCertificate() {
        return certificate;
    }

    @Override
    public String toString() {
        // Holder and end of validity together let certificates with the same holder be told apart
        // in a list.
        return certificate.getSubjectCommonName() + " (" + certificate.getNotAfter() + ")";
    }
}
