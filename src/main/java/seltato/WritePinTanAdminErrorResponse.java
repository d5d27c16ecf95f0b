/*
 * Response reporting a failed admin write by error number and message; it has no payload.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class WritePinTanAdminErrorResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    public WritePinTanAdminErrorResponse() {
    }

    public WritePinTanAdminErrorResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
