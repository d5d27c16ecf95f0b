package seltato;

import java.nio.charset.StandardCharsets;

/**
 * The PIN of an ID card as PACE password. A null PIN is entered on the reader's PIN pad.
 */
public class PinString implements PaceCredential {

    /** PACE password reference of the PIN. */
    public static final int PIN_REFERENCE = 3;

    private final String pin;

    public PinString(String pin) {
        this.pin = pin;
    }

    @Override
    public int getPasswordRef() {
        return PIN_REFERENCE;
    }

    @Override
    public String getName() {
        return "PIN";
    }

    @Override
    public byte[] getValue() {
        // ISO-8859-1 gives one byte per char, e.g. "123456" gives six bytes; chars outside that
        // charset become '?'.
        return null == pin ? null : pin.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return getName();
    }
}
