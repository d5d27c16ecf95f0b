/*
 * Pairs each signature algorithm name with its COSE integer identifier, for example ES256 with -7
 * and RS256 with -257.
 */
package seltato;

public enum CoseAlgorithm {

    ES256(-7),
    ES384(-35),
    ES512(-36),
    RS256(-257),
    RS384(-258),
    RS512(-259),
    RS1(-65535),
    PS256(-37),
    PS384(-38),
    PS512(-39),
    EdDSA(-8);

    private final int value;

    CoseAlgorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the constants in order; an identifier that is not listed, such as 0, returns null.
     */
    public static CoseAlgorithm fromValue(int value) {
        for (CoseAlgorithm algo : values()) {
            if (algo.value == value) {
                return algo;
            }
        }
        return null;
    }
}
