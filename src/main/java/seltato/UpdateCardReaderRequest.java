/*
 * A serializable SecPKI request holding one card reader; the class fixes its request name and its
 * error response type, and the card reader is the only field the caller sets.
 */
package seltato;

import welroren.secpki.bo.CardReader;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Changes a card reader at the server, found by its server id.
 */
public class UpdateCardReaderRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private CardReader cardReader;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.updateCardReader";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Error answers carry the status and message unchanged, in this request's own response
        // type.
        return new UpdateCardReaderResponse(status, message);
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }
}
