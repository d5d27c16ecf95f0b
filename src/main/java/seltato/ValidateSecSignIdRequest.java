package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Validates a SecSign ID.
 *
 */
public class ValidateSecSignIdRequest extends SecPKIRequest {

    /** The serialVersionUID for this class. */
    private static final long serialVersionUID = 100003L;

    /**
     * Get the name of the PKI request.
     * 
     * @return
     *     The name of the PKI request.
     */
    @Override
    public String getRequestName() {
        // The request name is a fixed string, so renaming this class or its package does not
        // change the name this request reports.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.validateSecSignID";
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
        // A failed validation is returned as a ValidationResponse with the given code and
        // message, so callers that check the error type must expect that class.
        return new ValidationResponse(statusCode, statusMsg);
    }
}
