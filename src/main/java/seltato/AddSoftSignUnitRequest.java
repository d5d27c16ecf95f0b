/*
 * Describes a request that carries one soft sign unit to the server under the fixed name returned
 * by getRequestName; when the call fails, getErrorResponse builds an AddSoftSignUnitResponse from
 * the status and message.
 */
package seltato;

import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Adds a soft sign unit at the server.
 */
public class AddSoftSignUnitRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private SoftSignUnit softSignUnit;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.addSoftSignUnit";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Only status and message are set here, so the id of this error response stays at its
        // default 0.
        return new AddSoftSignUnitResponse(status, message);
    }

    public SoftSignUnit getSoftSignUnit() {
        return softSignUnit;
    }

    public void setSoftSignUnit(SoftSignUnit softSignUnit) {
        this.softSignUnit = softSignUnit;
    }
}
