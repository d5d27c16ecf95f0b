package seltato;

/**
 * What the terminal tells the card at the start of PACE about itself (the certificate holder
 * authorization template of BSI TR-03110). A terminal that only signs with the card states no
 * rights, so its encoding is empty and no such object is sent.
 */
public class AuthenticationTerminalData {

    /** The encoded data object; empty when the terminal states no rights. */
    public byte[] getEncoded() {
        // A new empty array on each call, so callers get length 0 and send no data object.
        return new byte[0];
    }
}
