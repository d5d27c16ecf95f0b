package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of a SecPKI request; it carries only the error number and message.
 */
public class SendEmailAddressConfirmationResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100203L;

    /**
     * Leaves the error number and message at the defaults of SecPKIResponse.
     */
    public SendEmailAddressConfirmationResponse() {
    }

    public SendEmailAddressConfirmationResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
