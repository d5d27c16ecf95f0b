/*
 * A request to remove the card reader with the given id; it names the server method that handles
 * it and builds a typed response for errors.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Removes the card reader of the given server id.
 */
public class RemoveCardReaderRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    /**
     * Server id of the card reader; 0 until set.
     */
    private int id;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.removeCardReader";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new RemoveCardReaderResponse(status, message);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
