package seltato;

/**
 * Whether a relying party requires the authenticator to verify the user (WebAuthn user
 * verification requirement).
 */
public enum UserVerificationSetting {
    REQUIRED("required"),
    PREFERRED("preferred"),
    DISCOURAGED("discouraged");

    private final String value;

    UserVerificationSetting(String value) {
        this.value = value;
    }

    /**
     * The value as it stands in the credential creation and request options.
     */
    public String getValue() {
        return value;
    }

    /**
     * The requirement of a value; null for null or an unknown value.
     */
    public static UserVerificationSetting fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (UserVerificationSetting s : values()) {
            // Case is ignored, so "Required" and "REQUIRED" both give REQUIRED.
            if (s.value.equalsIgnoreCase(value)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Gives the lowercase value rather than the constant name, so concatenation yields e.g.
     * "preferred".
     */
    @Override
    public String toString() {
        return value;
    }
}
