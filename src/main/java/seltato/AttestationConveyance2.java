/*
 * Maps each of the five attestation conveyance constants to a lowercase string in toValue; SELF
 * becomes "basic_surrogate" and BASIC becomes "basic_full".
 */
package seltato;

public enum AttestationConveyance2 {
    NONE, BASIC, ATTCA, SELF, AnonymizationCA;

    public static String toValue(AttestationConveyance2 conveyance){
        switch (conveyance) {
            case NONE -> {
                return "none";
            }
            case SELF -> {
                return "basic_surrogate";
            }
            case BASIC -> {
                return "basic_full";
            }
            case AnonymizationCA -> {
                return "anonca";
            }
            case ATTCA -> {
                return "attca";
            }
        }
        // Reached only when no case matches, which none of the five constants does; a null
        // argument throws NullPointerException at the switch before this line.
        return "";
    }
}
