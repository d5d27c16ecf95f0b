package seltato;

/**
 * Shows the user what a card is doing during a longer step (for example, PACE with the ID card).
 */
public interface CardOptions {

    /** Shows the text until {@link #hideProgress()} is called. */
    void showProgress(String msg);

    /**
     * Call this after every showProgress, also when the step fails, or the text stays shown.
     */
    void hideProgress();
}
