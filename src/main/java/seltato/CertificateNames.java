package seltato;

/**
 * The names a certificate is shown with: the common name of its subject, the common name and the
 * organisation of its issuer.
 */
public interface CertificateNames {

    /**
     * Only these three names are exposed; other attributes of subject and issuer are not.
     */
    String getSubjectCommonName();

    String getIssuerCommonName();

    String getIssuerOrganization();
}
