package seltato;

import java.beans.PropertyVetoException;

/**
 * Notified when a sign unit is selected; throwing vetoes the selection.
 */
public interface SignUnitEventListener
    extends SmartCardRemovalListener
{
    /**
     * @throws PropertyVetoException  Thrown when the listener vetoes.
     */
    public abstract void onSignUnitSelected(SignUnit2 signUnit, SmartCard card, TokenListener tokenListener)
        throws PropertyVetoException;

    /**
     * Called when the card of a sign unit was removed.
     */
    public abstract void onCardRemoved();
}
