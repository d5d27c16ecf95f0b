/*
 * A serializable SecPKI request holding one soft sign unit; the class fixes its request name and
 * its error response type, and the unit is the only field the caller sets.
 */
package seltato;

import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Changes a soft sign unit at the server, found by its server id.
 */
public class UpdateSoftSignUnitRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private SoftSignUnit softSignUnit;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.updateSoftSignUnit";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Wraps the status and message unchanged in UpdateSoftSignUnitResponse, the response type
        // paired with this request.
        return new UpdateSoftSignUnitResponse(status, message);
    }

    public SoftSignUnit getSoftSignUnit() {
        return softSignUnit;
    }

    public void setSoftSignUnit(SoftSignUnit softSignUnit) {
        this.softSignUnit = softSignUnit;
    }
}
