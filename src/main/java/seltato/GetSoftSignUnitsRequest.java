package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server for the soft sign units of the organisation.
 */
public class GetSoftSignUnitsRequest extends SecPKIRequest {

    /**
     * Kept fixed so serialized requests stay compatible.
     */
    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getSoftSignUnits";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // A failure comes back as a SoftSignUnitsResponse carrying the status and message.
        return new SoftSignUnitsResponse(status, message);
    }
}
