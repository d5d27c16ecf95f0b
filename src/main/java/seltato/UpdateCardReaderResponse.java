package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the change of a card reader.
 */
public class UpdateCardReaderResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public UpdateCardReaderResponse() {
    }

    /**
     * Used by UpdateCardReaderRequest.getErrorResponse to report a failure with its status and
     * message.
     */
    public UpdateCardReaderResponse(int status, String message) {
        super(status, message);
    }
}
