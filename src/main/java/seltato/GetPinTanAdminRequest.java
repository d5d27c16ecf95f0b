/*
 * Names the server operation that reads PIN/TAN admin data and supplies the response used to
 * report its errors.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetPinTanAdminRequest extends SecPKIRequest {
    private static final long serialVersionUID = 100011L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANAdminSecAppServer.reqGetPinTanAdminAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String msg) {
        return new GetPinTanAdminResponse(code, msg);
    }
}
