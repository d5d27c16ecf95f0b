/*
 * Numbers three appearance kinds and converts between a kind and its integer code.
 */
package seltato;

public enum AppearanceType {
    STANDARD(1),
    LINK(2),
    QR_CODE(3);

    private final int code;

    AppearanceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean matchesCode(int code) {
        return this.code == code;
    }

    /**
     * Any code other than 2 or 3, including 1, 0 and negatives, gives STANDARD, so lookup never
     * fails.
     */
    public static AppearanceType fromCode(int code) {
        switch (code) {
            case 2:
                return LINK;
            case 3:
                return QR_CODE;
            default:
                return STANDARD;
        }
    }
}
