package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the SecPKI server for its status: its databases, whether user certificates are stored,
 * its build and whether it runs in trial mode (see {@link ServerStatusResponse}).
 */
public class ServerStatusRequest extends SecPKIRequest {
    /**
     * Changing this number breaks deserialisation of requests serialised with the old value.
     */
    private static final long serialVersionUID = 100019L;

    @Override
    public String getRequestName() {
        // The name is a fixed string and is not derived from any class, so renaming classes here
        // leaves the request name unchanged.
        return "welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String errorMessage) {
        // On errors the caller still gets a ServerStatusResponse, with only the status code and
        // message set.
        ServerStatusResponse response = new ServerStatusResponse();
        response.setStatusCode(status);
        response.setStatusMsg(errorMessage);
        return response;
    }
}
