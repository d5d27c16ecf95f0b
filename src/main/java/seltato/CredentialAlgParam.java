package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs a COSE algorithm with the fixed type "public-key", as one entry of pubKeyCredParams.
 */
public class CredentialAlgParam {

    private CoseAlgorithm algorithm;

    public CredentialAlgParam(CoseAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * The credential type
     *
     * @return the type value
     */
    public static String getType() {
        return "public-key";
    }

    /**
     * WebAuthn specifies that for calls to some object-valued methods like navigator.credentials.create() the provided JS object MUST be converted using the built-in JSON.parse() method.
     * This generates an JavaScript object with the specified transformations
     *
     * @return JavaScript Object in a form the JSON.parse() function can handle as a Map
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", getType());
        // The numeric value from getValue is sent, not the enum name. parseOptions reads it back
        // by that value.
        map.put("alg", algorithm.getValue());
        return map;
    }

    @Override
    public String toString() {
        return "alg: " + algorithm.toString() + "(" + algorithm.getValue() + ")";
    }
}
