package seltato;

import welroren.dave.bo.CertOcspResp;

/**
 * The outcome of importing a posted DER object into the certificate and OCSP response registry:
 * whether it was a certificate or an OCSP response, and for a certificate the registry row that
 * was written.
 */
public class CertImportOutcome {

    private final boolean certificate;
    private final CertOcspResp response;

    /**
     * @param certificate
     *            True if the object was a certificate, false if it was an OCSP response.
     * @param response
     *            (can be null) The registry row of the imported certificate.
     */
    public CertImportOutcome(boolean certificate, CertOcspResp response) {
        // Nothing checks that the row is null for an OCSP response; keeping the two values
        // consistent is up to the caller.
        this.certificate = certificate;
        this.response = response;
    }

    /**
     * @return True if the object was a certificate, false if it was an OCSP response.
     */
    public boolean isCertificate() {
        return certificate;
    }

    /**
     * @return The registry row of the imported certificate, null for an OCSP response.
     */
    public CertOcspResp getResponse() {
        return response;
    }
}
