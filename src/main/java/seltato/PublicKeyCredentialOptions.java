/*
 * Parses the JSON a client sends into WebAuthn options, reading every value from its "publicKey"
 * member. When both "rp" and "user" are present, the result is a
 * PublicKeyCredentialCreationOptions; otherwise it is a PublicKeyCredentialRequestOptions.
 * Optional members that are absent stay null. Credential ids are Base64-decoded into BinaryData
 * for CredentialDescriptor, whose toMap encodes them again with Base64Codec.
 */
package seltato;

import java.util.LinkedList;
import java.util.List;

/**
 * Options used when creating a new public key credential or requesting an assertion.
 */
public abstract class PublicKeyCredentialOptions {

    /**
     * @return true for options that create a new credential
     */
    public abstract boolean isRegistration();

    /**
     * Parse a JS object sent by the client to create PublicKeyCredentialCreationOptions or PublicKeyCredentialRequestOptions
     *
     * @param parsedJson the string sent from the client to parse in JSON
     * @return if the parsing was successful the object is created else a error will be thrown
     * @throws AuthException2        at a value is not within the given range
     * @throws JsonParseException    on a unexpected value
     *
     */
    public static PublicKeyCredentialOptions parseOptions(String parsedJson) throws AuthException2, JsonParseException {

        JsonObject json = JsonParser.parse(parsedJson).getObject("publicKey");

        // detect if this is a query for registration or authentication
        // can be done by presence of specific values

        if (json.hasMember("rp") && json.hasMember("user")) {

            String rpId = json.getObject("rp").getString("id");
            String rpName = json.getObject("rp").getString("name");

            String challenge = json.getString("challenge");

            String userHandle = json.getObject("user").getString("id");
            String userName = json.getObject("user").getString("name");
            String displayName = json.getObject("user").getString("displayName");

            List<CredentialAlgParam> pubKeyCredParams = new LinkedList<>();
            JsonArray credParamList = json.getArray("pubKeyCredParams");
            for (int i = 0; i < credParamList.size(); i++) {
                // JSON numbers arrive as Long and are narrowed with intValue before
                // CoseAlgorithm.fromValue maps them.
                int algValue = ((Long) credParamList.getJsonObject(i).getValue("alg")).intValue();
                CoseAlgorithm alg = CoseAlgorithm.fromValue(algValue);
                pubKeyCredParams.add(new CredentialAlgParam(alg));
            }

            Long timeout = (Long) json.getValue("timeout");

            AttestationConveyance attestationConveyance = null;
            if (json.hasMember("attestation")) {
                attestationConveyance = AttestationConveyance.fromValue(json.getString("attestation"));
            }

            AuthenticatorSelectionCriteria authenticatorSelection = null;
            if (json.hasMember("authenticatorSelection")) {
                JsonObject as = json.getObject("authenticatorSelection");

                AuthenticatorAttachment attachment = null;
                if (as.hasMember("authenticatorAttachment"))
                    attachment = AuthenticatorAttachment.fromValue(as.getString("authenticatorAttachment"));
                // requireResidentKey is taken as a Boolean and residentKey as a raw string.
                // Attachment and userVerification are mapped through their fromValue methods only
                // when present.
                Boolean requireResidentKey = (Boolean) as.getValue("requireResidentKey");
                UserVerificationRequirement userVerification = null;
                if (as.hasMember("userVerification"))
                    userVerification = UserVerificationRequirement.fromValue(as.getString("userVerification"));
                String residentKey = null;
                if (as.hasMember("residentKey")) {
                    residentKey = as.getString("residentKey");
                }
                authenticatorSelection = new AuthenticatorSelectionCriteria(
                        attachment,
                        requireResidentKey,
                        residentKey,
                        userVerification);
            }

            // When the member is absent the list stays null; when it is present but empty, the
            // list is empty. transports stays null when absent, and CredentialDescriptor.toMap
            // then leaves "transports" out.
            List<CredentialDescriptor> excludeCredentials = null;
            if (json.hasMember("excludeCredentials")) {
                excludeCredentials = new LinkedList<>();
                JsonArray excredArr = json.getArray("excludeCredentials");
                for (int i = 0; i < excredArr.size(); i++) {
                    String id = excredArr.getJsonObject(i).getString("id");
                    List<String> transports = null;
                    if (excredArr.getJsonObject(i).hasMember("transports")) {
                        transports = excredArr.getJsonObject(i).getArray("transports").toStringList();
                    }
                    excludeCredentials.add(new CredentialDescriptor(new BinaryData(Base64Codec.decodeBase64(id)), transports));
                }
            }

            return new PublicKeyCredentialCreationOptions(
                new PublicKeyCredentialRpEntity(rpId, rpName),
                challenge,
                new PublicKeyCredentialUserEntity(userHandle, userName, displayName),
                pubKeyCredParams,
                timeout,
                attestationConveyance,
                authenticatorSelection,
                excludeCredentials);
        }

        // The request form reads a plain "rpId" string instead of an "rp" object and takes no user
        // or algorithm list.
        String rpId = json.getString("rpId");
        String challenge = json.getString("challenge");
        Long timeout = (Long) json.getValue("timeout");

        UserVerificationRequirement userVerification = null;
        if (json.hasMember("userVerification"))
            userVerification = UserVerificationRequirement.fromValue(json.getString("userVerification"));

        // Built the same way as excludeCredentials: null when absent, and one descriptor per entry
        // with its id Base64-decoded.
        List<CredentialDescriptor> allowCredentials = null;
        if (json.hasMember("allowCredentials")) {
            allowCredentials = new LinkedList<>();
            JsonArray allowArr = json.getArray("allowCredentials");
            for (int i = 0; i < allowArr.size(); i++) {
                String allowID = allowArr.getJsonObject(i).getString("id");
                List<String> transports = null;
                if (allowArr.getJsonObject(i).hasMember("transports")) {
                    transports = allowArr.getJsonObject(i).getArray("transports").toStringList();
                }
                allowCredentials.add(new CredentialDescriptor(new BinaryData(Base64Codec.decodeBase64(allowID)), transports));
            }
        }
        return new PublicKeyCredentialRequestOptions(challenge, timeout, rpId, allowCredentials, userVerification);
    }
}
