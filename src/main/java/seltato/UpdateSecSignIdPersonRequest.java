package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Updates the person of the given SecSign ID.
 *
 */
public class UpdateSecSignIdPersonRequest extends SecPKIRequest {

    /** The serialVersionUID for this class. */
    private static final long serialVersionUID = 100009L;

    /**
     * The name of this request.
     * 
     * @return
     *     The name of the request.
     */
    @Override
    public String getRequestName() {
        // The request name is a fixed string, so renaming this class or its package does not
        // change the name this request reports.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPerson";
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
        // A failed person update is returned as a SecPkiCertResponse with the given code and
        // message, so callers that check the error type must expect that class.
        return new SecPkiCertResponse(statusCode, statusMsg);
    }
}
