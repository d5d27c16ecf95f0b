package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the soft key creation request; it carries only the error number and message.
 */
public class CreateSoftKeyErrorResponse extends SecPKIResponse {
    /**
     * Must stay unchanged so that instances serialized earlier stay readable.
     */
    private static final long serialVersionUID = 100002L;

    public CreateSoftKeyErrorResponse() {
    }

    public CreateSoftKeyErrorResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
