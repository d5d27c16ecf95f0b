package seltato;

/**
 * The dialog that asks the user for the PIN of a card key (signature, authentication or
 * decryption PIN). The card reads the PIN from it, or, with a PIN pad, shows it while the user
 * types on the reader.
 */
public interface PinProvider {

    /** Shows the dialog. */
    void show();

    /**
     * The PIN the user typed; waits until he confirmed or cancelled.
     *
     * @throws StatusException when the user cancelled or gave no PIN
     */
    String getPin() throws StatusException;

    /** Closes the dialog. */
    void dispose();
}
