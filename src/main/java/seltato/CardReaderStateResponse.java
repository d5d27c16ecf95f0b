/*
 * Carries the card readers of the server back to an API caller, next to the status code and
 * message of the base response; the array stays null until setCardReaders is called.
 */
package seltato;

import welroren.secpki.bo.CardReader;
import welroren.secpki.api.SecPKIResponse;

/**
 * The answer with the card readers of the server.
 */
public class CardReaderStateResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    private CardReader[] cardReaders;

    public CardReaderStateResponse() {
    }

    public CardReaderStateResponse(int status, String message) {
        super(status, message);
    }

    public CardReader[] getCardReaders() {
        return cardReaders;
    }

    public void setCardReaders(CardReader[] cardReaders) {
        this.cardReaders = cardReaders;
    }
}
