package seltato;

import welroren.dave.bo.CertOcspResp;

/**
 * Thrown when a certificate cannot be imported into the certificate and OCSP response registry.
 * With a registry row the certificate is present already and the row is that entry; without one
 * the input was rejected.
 */
public class CertImportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The row of the certificate that is present already, or null.
     */
    private final CertOcspResp certOcspResp;

    public CertImportException(String message, CertOcspResp certOcspResp) {
        super(message);
        // Callers tell the two cases apart by the row: non-null means the certificate is present
        // already, null means the input was rejected.
        this.certOcspResp = certOcspResp;
    }

    /**
     * The row follows the same rule as in the constructor without a cause.
     */
    public CertImportException(String message, CertOcspResp certOcspResp, Throwable cause) {
        super(message, cause);
        this.certOcspResp = certOcspResp;
    }

    /**
     * @return The registry row of the certificate that is present already, null if the input was
     *         rejected.
     */
    public CertOcspResp getCertOcspResp() {
        return certOcspResp;
    }
}
