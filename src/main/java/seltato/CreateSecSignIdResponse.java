package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of a SecPKI request; it carries only the error number and message.
 */
public class CreateSecSignIdResponse extends SecPKIResponse {
    /**
     * Must stay unchanged so that instances serialized earlier stay readable.
     */
    private static final long serialVersionUID = 100010L;

    public CreateSecSignIdResponse() {
    }

    public CreateSecSignIdResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
