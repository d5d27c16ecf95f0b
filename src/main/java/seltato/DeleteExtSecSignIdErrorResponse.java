package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of a SecPKI request; it carries only the error number and message.
 */
public class DeleteExtSecSignIdErrorResponse extends SecPKIResponse {
    /**
     * Serialized instances are matched by this number; changing it breaks reading older ones.
     */
    private static final long serialVersionUID = 100002L;

    /**
     * An empty response; error number and message keep the defaults of SecPKIResponse.
     */
    public DeleteExtSecSignIdErrorResponse() {
    }

    public DeleteExtSecSignIdErrorResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
