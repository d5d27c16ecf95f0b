package seltato;

/**
 * What the reader of a sign unit offers for PIN entry.
 */
public interface PinCapabilities {

    /** Whether the PIN reaches the card without passing the host (secure PIN entry). */
    boolean supportsSecurePin();

    /** Whether the reader has a keypad for the PIN. */
    boolean supportsPinpad();
}
