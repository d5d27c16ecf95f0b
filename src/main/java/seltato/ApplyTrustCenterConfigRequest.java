/*
 * Request whose two arrays a caller fills through the setters before sending; the fixed name from
 * getRequestName selects the server operation, and the arrays are stored and returned as given,
 * null included.
 */
package seltato;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Makes the given trust centres the configuration of the server; the id ranges give the CAs of the batch.
 */
public class ApplyTrustCenterConfigRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private TrustedCA[] trustedCAs;
    private Integer[][] idRanges;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.applyTrustCenterConfig";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Any failure becomes a plain acknowledgement with its status and message, so
        // ApplicationContext.send yields null to a caller expecting another response type.
        return new AckResponse(status, message);
    }

    public TrustedCA[] getTrustedCAs() {
        return trustedCAs;
    }

    public void setTrustedCAs(TrustedCA[] trustedCAs) {
        this.trustedCAs = trustedCAs;
    }

    public Integer[][] getIdRanges() {
        return idRanges;
    }

    public void setIdRanges(Integer[][] idRanges) {
        this.idRanges = idRanges;
    }
}
