package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of a SecPKI request; it carries only the error number and message.
 */
public class SendEmailToSecSignIdResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100202L;

    /**
     * Leaves the error number and message at the defaults of SecPKIResponse.
     */
    public SendEmailToSecSignIdResponse() {
    }

    public SendEmailToSecSignIdResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
