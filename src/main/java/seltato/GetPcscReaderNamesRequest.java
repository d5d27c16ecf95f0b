package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server for the names of the PC/SC card readers attached to it.
 */
public class GetPcscReaderNamesRequest extends SecPKIRequest {

    /**
     * Kept fixed so serialized requests stay compatible.
     */
    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getPcscReaderNames";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // A failure comes back as a PcscReaderNamesResponse carrying the status and message.
        return new PcscReaderNamesResponse(status, message);
    }
}
