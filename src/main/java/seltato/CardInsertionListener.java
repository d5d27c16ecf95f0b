package seltato;

import java.beans.PropertyVetoException;
import java.sql.Connection;

/**
 * Told when a card search finds and identifies a card, and when the card is taken out. Throwing
 * PropertyVetoException rejects the card.
 */
public interface CardInsertionListener {

    /**
     * CardContext registers a listener only when one was given. The search's status callback is
     * passed in here.
     */
    void onCardInserted(SmartCard card, TokenListener listener, Connection connection)
            throws PropertyVetoException, StatusException;

    void onCardRemoved();
}
