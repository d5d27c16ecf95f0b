/*
 * Response without payload; it holds only an optional error number and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class PinTanAdminResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public PinTanAdminResponse() {
    }

    public PinTanAdminResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
