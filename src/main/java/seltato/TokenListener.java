package seltato;

/**
 * Receives the progress of a card reader search and of the work with a card: debug and warning
 * lines with a level, status reports, the start and end of longer steps, and the removal of the
 * card. Level 0 marks the start of a step, 1 its failure and 2 a final state.
 */
public interface TokenListener {

    /** Binds the listener to the manager whose search it follows. */
    void attach(SmartCardManager manager);

    /**
     * The level uses the scale of the interface comment: 0 starts a step, 1 reports its failure, 2
     * a final state.
     */
    void onDebug(int level, String message);

    void onWarning(int level, String message);

    void onError(int level, String message);

    /** A message for the user, such as a reader preference that did not work. */
    void onMessage(String message);

    void reportStatus(int level, String message);

    void startProgress();

    void stopProgress();

    /**
     * Ends the work with the card, whatever step was running.
     */
    void cardRemoved();

    /**
     * Asks whether a card with both applications signs with its NetKey application instead of
     * the qualified one.
     */
    boolean askUseNetKey();
}
