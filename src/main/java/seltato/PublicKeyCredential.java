/*
 * Decodes a credential response given as URL-safe Base64 strings. One constructor takes an
 * attestation object; the other takes authenticator data, a signature and an optional user handle.
 * Both parse the client data JSON into type, challenge, origin and the cross-origin flag. Fields
 * that belong only to the other constructor stay null, and everything is read back through
 * getters.
 */
package seltato;

public class PublicKeyCredential {

    private AttestationObject attestationObject;
    private String type;
    private BinaryData challenge;
    private String origin;
    private boolean crossOrigin;
    private BinaryData credentialId;
    private String clientDataJson;
    private AuthenticatorData authenticatorData;
    private String userHandle;
    private BinaryData signature;

    /**
     * Each input is converted with fromUrlSafe and then decoded; the steps run in order, so a
     * failure stops the later ones, and signature, authenticatorData and userHandle stay null.
     */
    public PublicKeyCredential(String credentialId, String clientDataJSON, String attestationObject){
        this.credentialId = new BinaryData(Base64Codec.decode(Base64Codec.fromUrlSafe(credentialId)));
        parseClientData(clientDataJSON);
        this.attestationObject = AttestationObject.parse(Base64Codec.decode(Base64Codec.fromUrlSafe(attestationObject)));
    }

    public PublicKeyCredential(String credentialId, String clientDataJSON, String authenticatorData, String signature, String userHandle){
        this.credentialId = new BinaryData(Base64Codec.decode(Base64Codec.fromUrlSafe(credentialId)));
        parseClientData(clientDataJSON);
        this.signature = new BinaryData(Base64Codec.decode(Base64Codec.fromUrlSafe(signature)));
        if(userHandle != null){
            // The handle is stored re-encoded as standard Base64, not as bytes or as the URL-safe
            // input; a null handle stays null.
            this.userHandle = Base64Codec.encode(Base64Codec.decode(Base64Codec.fromUrlSafe(userHandle)));
        }
        // attestationObject stays null with this constructor, and an AuthenticatorData parse
        // failure surfaces as IllegalArgumentException.
        this.authenticatorData = AuthenticatorData.parse(Base64Codec.decode(Base64Codec.fromUrlSafe(authenticatorData)));
    }

    /**
     * example:
     * "{"type":"webauthn.create",
     * "challenge":"T_VcwSlmM1kD9Zdq9YRvwF3Y_xSlv6Uv-sDrWQ24AGg",
     * "origin":"https://webauthn.example",
     * "crossOrigin":false,"tokenBinding":{"id":<tokenbindingid>,"status":<status>}}
     */
    public void parseClientData(final String clientData) {
        // The raw JSON is stored before parsing, so clientDataJson is set even when parsing then
        // fails.
        try {
            this.clientDataJson = clientData;
            JsonObject json = JsonParser.parse(clientData);
            // type, challenge and origin are required, and a missing one throws here before any
            // later field is read.
            if (json.get("type") == null) {
                throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the type parameter");
            }
            this.type = json.getString("type");

            // Challenge
            if (json.get("challenge") == null) {
                throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the challenge parameter");
            }
            // The challenge is stored as decoded bytes, not as the Base64 text from the JSON.
            this.challenge = new BinaryData(Base64Codec.decode(Base64Codec.fromUrlSafe(json.getString("challenge"))));

            // Origin
            if (json.get("origin") == null) {
                throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed because it's missing the origin parameter");
            }
            this.origin = json.getString("origin");

            // Cross-origin is optional
            if (json.has("crossOrigin")) {
                // The text goes to Boolean.valueOf, which gives true only for "true" in any case;
                // otherwise crossOrigin keeps its default of false.
                this.crossOrigin = Boolean.valueOf(( json.getString("crossOrigin")));
            }

            // Token Binding is optional
            if (json.has("tokenBinding")) {
                // A status of "supported" is accepted, "present" also needs an id entry, and any
                // other status throws.
                JsonObject tokenBinding = json.getObject("tokenBinding");
                String status = tokenBinding.getString("status");
                if (status.equalsIgnoreCase("supported")) {
                    // Good
                } else if (status.equalsIgnoreCase("present")) {
                    if (!tokenBinding.has("id")) {
                        throw new IllegalArgumentException("tokenBindung.status is 'present' but id is not set");
                    }
                } else {
                    throw new IllegalArgumentException("tokenBindung.status has unknown value '" + status + "'");
                }
            }
        } catch (Exception ex) {
            // Every failure in this method, including the explicit checks above, is rethrown with
            // a generic message and the specific exception attached as cause.
            throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed.", ex);
        }
    }

    public String getType() {
        return this.type;
    }

    public BinaryData getChallenge() {
        return this.challenge;
    }

    public String getOrigin() {
        return this.origin;
    }

    public AttestationObject getAttestationObject() {
        return this.attestationObject;
    }

    public BinaryData getCredentialId() {
        return credentialId;
    }

    public String getClientDataJson() {
        return clientDataJson;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }

    public String getUserHandle() {
        return userHandle;
    }

    public BinaryData getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // The credential ID is printed as Base64; the other parts use their own toString or raw
        // values.
        return "PublicKeyCredential[" +
                "credentialId=" + Base64Codec.encode(this.credentialId.getBytes()) +
                ", clientDataJSON=" + this.clientDataJson +
                ", attestationObject=" + this.attestationObject +
                ", authenticatorData=" + this.authenticatorData +
                ", userHandle=" + this.userHandle +
                ", signature=" + this.signature +
                ']';
    }
}
