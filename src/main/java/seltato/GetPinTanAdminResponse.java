/*
 * Carries the PIN/TAN admin object returned by the read request, or an error number and message.
 */
package seltato;

import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.api.SecPKIResponse;

public class GetPinTanAdminResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    /**
     * No code in this class assigns it, so a response built here returns null.
     */
    private PinTanAdmin pinTanAdmin;

    public GetPinTanAdminResponse() {
    }
    public GetPinTanAdminResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }

    public PinTanAdmin getPinTanAdmin() {
        return pinTanAdmin;
    }
}
