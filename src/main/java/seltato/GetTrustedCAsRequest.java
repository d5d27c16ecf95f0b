/*
 * Requests the trusted CAs from the trust-centre server method named by getRequestName, carrying a
 * flag for whether certificates are wanted. A failure comes back as a TrustedCAListResponse
 * holding the status and message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server for the trusted CAs (trust centres).
 */
public class GetTrustedCAsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    /**
     * False unless setWithCertificates is called before sending, because a boolean field starts as
     * false.
     */
    private boolean withCertificates;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.getTrustedCAs";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new TrustedCAListResponse(status, message);
    }

    public boolean getWithCertificates() {
        return withCertificates;
    }

    public void setWithCertificates(boolean withCertificates) {
        this.withCertificates = withCertificates;
    }
}
