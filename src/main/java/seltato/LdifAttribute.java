package seltato;

import java.nio.charset.StandardCharsets;

/**
 * One attribute value of an LDIF entry: the attribute description (name with its options, e.g.
 * "userCertificate;binary") and the value, which is either Base64 encoded ("name:: ...") or text
 * ("name: ...").
 */
public class LdifAttribute {

    private final String name;
    private final String value;
    private final boolean base64;

    public LdifAttribute(String name, String value, boolean base64) {
        this.name = name;
        this.value = value;
        this.base64 = base64;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the decoded bytes of a Base64 encoded value; null for a text value
     */
    public byte[] getBytes() {
        // Decoded anew on each call. A text value gives null, not its UTF-8 bytes.
        return base64 ? Base64Codec.decode(value) : null;
    }

    /**
     * @return the value as text; a Base64 encoded value is decoded as UTF-8
     */
    public String getValue() {
        // Decoded on each call, and a text value is returned as read.
        return base64 ? new String(Base64Codec.decode(value), StandardCharsets.UTF_8) : value;
    }

    public boolean isBase64() {
        return base64;
    }
}
