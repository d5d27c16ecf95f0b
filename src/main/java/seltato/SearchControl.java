package seltato;

/**
 * A running search that can be canceled by the user or ended with the program.
 */
public interface SearchControl {

    /** Cancels the search; whoever waits for it gets an error. */
    void cancel();

    /** Ends the search and frees the reader when the program stops. */
    void shutdown();
}
