/*
 * Holds four optional authenticator selection settings: attachment, requireResidentKey,
 * residentKey and user verification. They are set only in the constructor, since there are no
 * setters. toMap turns them into a map keyed by option name, and toString gives a readable form.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorSelectionCriteria {
    private AuthenticatorAttachment attachment;
    private Boolean requireResidentKey;
    private UserVerificationRequirement userVerification;
    private String residentKey;

    public AuthenticatorSelectionCriteria(AuthenticatorAttachment attachment, Boolean requireResidentKey, String residentKey, UserVerificationRequirement userVerification) {
        this.attachment = attachment;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
        this.residentKey = residentKey;
    }

    /**
     * Adds an entry only for a non-null field, so an instance built with all nulls yields an empty
     * map. Enum fields contribute their string value (CROSS_PLATFORM becomes "cross-platform"),
     * and requireResidentKey is stored as a Boolean.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (attachment != null) {
            map.put("authenticatorAttachment", attachment.getValue());
        }
        if (requireResidentKey != null) {
            map.put("requireResidentKey", requireResidentKey);
        }
        if(residentKey != null){
            map.put("residentKey", residentKey);
        }
        if (userVerification != null) {
            map.put("userVerification", userVerification.getValue());
        }
        return map;
    }

    @Override
    public String toString() {
        // Prints "null" for an absent attachment or user verification, and the raw field values
        // for the other two.
        return "[authenticatorAttachment=" + (attachment != null ? attachment.getValue() : "null") + ", requireResidentKey=" + requireResidentKey + ", userVerification=" + (userVerification != null ? userVerification.getValue() : "null") + ",residentKey=" + residentKey + "]";
    }

    public AuthenticatorAttachment getAttachment() {
        return this.attachment;
    }

    public UserVerificationRequirement getUserVerification() {
        return this.userVerification;
    }
}
