package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the removal of a card reader.
 */
public class RemoveCardReaderResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * The no-argument form leaves status and message at the superclass defaults.
     */
    public RemoveCardReaderResponse() {
    }

    public RemoveCardReaderResponse(int status, String message) {
        super(status, message);
    }
}
