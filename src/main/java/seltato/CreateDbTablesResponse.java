/*
 * A SecPKI response that adds nothing to its base; it is built empty or with an error number and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class CreateDbTablesResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100007L;

    public CreateDbTablesResponse() {
    }

    public CreateDbTablesResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
