package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A credential descriptor is a combination of a credential ID with AuthenticatorTransport methods the client can use to communicate with the authenticator having this credential.
 * For example, they are used in requests to get assertions from devices, to constrain the set of credentials that may be used in the get() call, others in the exclude lists to prevent certain credentials from being used in the create() call.
 */
public class CredentialDescriptor {

    private BinaryData credentialId;
    private List<String> transports;

    /**
     * standard constructor
     *
     * @param credentialId credentialId
     * @param transports   transports the client can use to communicate with the authenticator having this credential
     */
    public CredentialDescriptor(BinaryData credentialId, List<String> transports) {
        // credentialId must be non-null, because toMap and toString dereference it. transports may
        // be null.
        this.credentialId = credentialId;
        this.transports = transports;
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
        // The id is sent base64-encoded. parseOptions decodes ids with Base64Codec.decodeBase64,
        // so both sides must use the same alphabet for a round trip.
        map.put("id", Base64Codec.encode(credentialId.getBytes()));
        // When transports is null, the key is left out instead of being sent as null.
        if (transports != null) {
            map.put("transports", transports);
        }
        return map;
    }

    @Override
    public String toString() {
        String returnString = "";
        if (transports != null) {
            String transportString = "transports: ";
            for (String transport : transports) {
                transportString += transport + " ";
            }
            returnString = transportString + ", ";
        }
        return returnString + "id: " + Base64Codec.encode(credentialId.getBytes());
    }
}
