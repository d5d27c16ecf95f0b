package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Updates the state of a given SecSign ID.
 *
 */
public class UpdateSecSignIdStateRequest extends SecPKIRequest {

    /** The serialVersionUID for UpdateSecSignIdStateRequest class. */
    private static final long serialVersionUID = 100005L;

    /**
     * Get the name of the request.
     * 
     * @return
     *     The name of the request.
     */
    @Override
    public String getRequestName() {
        // The request name is a fixed string, so renaming this class or its package does not
        // change the name this request reports.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDState";
    }

    /**
     * Create an instance of the {@link SecPKIResponse} specific to the current request by providing it the status
     * code and status message.
     * 
     * @param statusCode
     *     The status code of the erroneous response.
     * @param statusMsg
     *     The status message of the erroneous response.
     * @return
     *     A new {@link SecPKIResponse} made with the given data.
     */
    @Override
    public SecPKIResponse getErrorResponse(int statusCode, String statusMsg) {
        // A failed state update is returned as a SecPkiVerifyResponse with the given code and
        // message, so callers that check the error type must expect that class.
        return new SecPkiVerifyResponse(statusCode, statusMsg);
    }
}
