package seltato;

import java.nio.charset.StandardCharsets;

/**
 * A class representing a UTF8String ASN.1 object (universal tag 12)
 */
public class AsnUtf8String extends AsnCharacterString {

    /**
     * Construct an ASN.1 UTF8String object from its content bytes
     */
    public AsnUtf8String(byte[] bytes) {
        // The tag is always 12, whatever the content bytes hold.
        super(bytes, (byte) 12);
    }

    /**
     * Construct an ASN.1 UTF8String object from a Java string
     */
    public AsnUtf8String(String value) {
        // A null value throws NullPointerException.
        this(value.getBytes(StandardCharsets.UTF_8));
    }
}
