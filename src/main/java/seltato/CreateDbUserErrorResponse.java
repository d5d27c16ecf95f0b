/*
 * A SecPKI response that adds nothing to its base; it is built empty or with an error number and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class CreateDbUserErrorResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public CreateDbUserErrorResponse() {
    }

    public CreateDbUserErrorResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
