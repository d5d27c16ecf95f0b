/*
 * Names the two QR view audiences, each with a lowercase string key, and parses keys back to
 * constants.
 */
package seltato;

public enum QrViewType {
    QRCODE_PUBLIC_VIEW("qrcode_public_view"),
    QRCODE_INTERNAL_VIEW("qrcode_internal_view");

    private final String key;

    QrViewType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Case-sensitive exact match over all constants; an unknown or null key throws
     * IllegalArgumentException.
     */
    public static QrViewType fromKey(String key) {
        for (QrViewType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown key: " + key);
    }
}
