package seltato;

/**
 * How much attestation a relying party asks the authenticator for when a credential is created
 * (WebAuthn attestation conveyance preference).
 */
public enum AttestationConveyance {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct"),
    ENTERPRISE("enterprise");

    private final String value;

    AttestationConveyance(String value) {
        this.value = value;
    }

    /**
     * The value as it stands in the credential creation options.
     */
    public String getValue() {
        return value;
    }

    /**
     * The preference of a value; null for null or an unknown value.
     */
    public static AttestationConveyance fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (AttestationConveyance c : values()) {
            // Matching ignores case, so "Direct" gives DIRECT.
            if (c.value.equalsIgnoreCase(value)) {
                return c;
            }
        }
        // Callers must handle null for an unknown preference.
        return null;
    }

    @Override
    public String toString() {
        // This returns the value as used in the options, e.g. "direct", not the constant name.
        return value;
    }
}
