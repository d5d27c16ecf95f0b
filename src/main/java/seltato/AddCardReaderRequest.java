/*
 * Describes a request that carries one card reader to the server under the fixed name returned by
 * getRequestName; failures are answered by an AddCardReaderResponse built from a status and
 * message.
 */
package seltato;

import welroren.secpki.bo.CardReader;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Adds a card reader at the server.
 */
public class AddCardReaderRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private CardReader cardReader;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.addCardReader";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // This error response keeps its id at the default 0, since only the status and message are
        // set.
        return new AddCardReaderResponse(status, message);
    }

    public CardReader getCardReader() {
        return cardReader;
    }

    public void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }
}
