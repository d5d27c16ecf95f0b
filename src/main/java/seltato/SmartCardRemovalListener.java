package seltato;

/**
 * Told when the smart card in use is taken out of its reader.
 */
public interface SmartCardRemovalListener {

    /**
     * Called when the card was removed.
     */
    void onCardRemoved();
}
