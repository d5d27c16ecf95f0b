package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the change of a soft sign unit.
 */
public class UpdateSoftSignUnitResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public UpdateSoftSignUnitResponse() {
    }

    public UpdateSoftSignUnitResponse(int status, String message) {
        // Used by UpdateSoftSignUnitRequest.getErrorResponse to report a failure with its status
        // and message.
        super(status, message);
    }
}
