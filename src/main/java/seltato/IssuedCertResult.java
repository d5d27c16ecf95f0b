package seltato;

/**
 * A certificate issued for a certificate signing request, see {@link CertCreationResult}.
 */
public class IssuedCertResult extends CertCreationResult {

    /**
     * Holds the same data as CertCreationResult; only the type marks the result as issued.
     */
    public IssuedCertResult(byte[] certificate, byte[] pkcs12, String password) {
        super(certificate, pkcs12, password);
    }
}
