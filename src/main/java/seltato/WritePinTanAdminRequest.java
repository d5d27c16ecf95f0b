/*
 * Request that carries a PIN/TAN admin object to the server operation it names.
 */
package seltato;

import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class WritePinTanAdminRequest extends SecPKIRequest {
    private static final long serialVersionUID = 100006L;

    private PinTanAdmin pinTanAdmin;

    public PinTanAdmin getPinTanAdmin() {
        return pinTanAdmin;
    }

    public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
        this.pinTanAdmin = pinTanAdmin;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANAdminSecAppServer.reqWritePinTanAdmin";
    }

    /**
     * Failures are reported with WritePinTanAdminErrorResponse rather than
     * WritePinTanAdminResponse.
     */
    @Override
    public SecPKIResponse getErrorResponse(int code, String msg) {
        return new WritePinTanAdminErrorResponse(code, msg);
    }
}
