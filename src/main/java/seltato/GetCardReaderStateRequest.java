/*
 * Requests the server's card readers and their state through the server method named by
 * getRequestName.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server for its card readers and their state.
 */
public class GetCardReaderStateRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCardReaderState";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // A failed request is answered with a CardReaderStateResponse that carries only the given
        // status and message.
        return new CardReaderStateResponse(status, message);
    }
}
