package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Sends the restore code to the PKI Server.
 *
 */
public class UpdateSecSignIdRestoreCodeRequest extends SecPKIRequest {

    /** The serialVersionUID for this class. */
    private static final long serialVersionUID = 100001L;

    /**
     * Constructor
     */
    public UpdateSecSignIdRestoreCodeRequest() {
    }

    /**
     * Get the request name.
     * 
     * @return
     *     The request name.
     */
    @Override
    public String getRequestName() {
        // The request name is a fixed string, so renaming this class or its package does not
        // change the name this request reports.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDRestoreCode";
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
        // A failed restore code update is returned as a SecPkiSignResponse with the given code and
        // message, so callers that check the error type must expect that class.
        return new SecPkiSignResponse(statusCode, statusMsg);
    }
}
