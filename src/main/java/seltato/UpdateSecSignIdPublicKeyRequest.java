package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Updates a SecSign ID's public key in the PKI Server.
 *
 */
public class UpdateSecSignIdPublicKeyRequest extends SecPKIRequest {

    /** The serialVersionUID of this class. */
    private static final long serialVersionUID = 20171109001L;

    /** The revison of the SecSign ID public key. */
    private long revision = 1;
    /** Flag whether to force the update of the public key or not. */
    private Boolean forceUpdate = Boolean.FALSE;

    /**
     * Get the name of the PKI request.
     * 
     * @return
     *     The name of the PKI request.
     * 
     */
    @Override
    public String getRequestName() {

        // The request name is a fixed string, so renaming this class does not change it; the
        // revision and forceUpdate fields play no part in it.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDPublicKey";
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
        // A failed public key update is returned as a SecPkiKeyResponse with the given status code
        // and message, so callers that check the error type must expect that class.
        return new SecPkiKeyResponse(statusCode, statusMsg);
    }

}
