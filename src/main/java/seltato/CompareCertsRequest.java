/*
 * Carries a batch of trusted CA certificates and a table of integer id ranges to the server
 * operation it names, for comparison with the server's own certificates. Failures come back as a
 * pair response holding only a status and a message.
 */
package seltato;

import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Compares the certificates of a batch with those of the server: which are new, which are missing from the batch.
 */
public class CompareCertsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private TrustedCACerts[] certificates;
    private Integer[][] idRanges;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.compareCerts";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new TrustedCACertsPairResponse(status, message);
    }

    /**
     * Returns the stored array itself, not a copy, so changes by the caller show in the request.
     */
    public TrustedCACerts[] getCertificates() {
        return certificates;
    }

    public void setCertificates(TrustedCACerts[] certificates) {
        this.certificates = certificates;
    }

    public Integer[][] getIdRanges() {
        return idRanges;
    }

    public void setIdRanges(Integer[][] idRanges) {
        this.idRanges = idRanges;
    }
}
