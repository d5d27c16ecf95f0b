/*
 * Pairs the two attachment kinds with their lowercase string forms, with lookup in both
 * directions.
 */
package seltato;

public enum AuthenticatorAttachment {
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");

    private final String value;

    AuthenticatorAttachment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares ignoring case, so "PLATFORM" yields PLATFORM; an unknown string or null returns
     * null instead of throwing.
     */
    public static AuthenticatorAttachment fromValue(String value) {
        for (AuthenticatorAttachment attachment : values()) {
            if (attachment.value.equalsIgnoreCase(value)) {
                return attachment;
            }
        }
        return null;
    }
}
