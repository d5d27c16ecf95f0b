package seltato;

import java.util.List;

/**
 * Plain settings holder with no checks on any field, so every field may be null.
 */
public class RegistrationOptions {
    private String rpId;
    private String userId;
    private String userName;
    /**
     * Holds the challenge: getChallenge and setChallenge read and write this String field.
     */
    private String requireResidentKey;
    /**
     * Holds the flag behind isRequireResidentKey and setRequireResidentKey.
     */
    private boolean requireResidentKey2;
    private AttestationConveyance2 attestationType;
    private List<byte[]> excludeCredentials;

    public RegistrationOptions() {
    }

    public String getRpId() {
        return this.rpId;
    }

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isRequireResidentKey() {
        return this.requireResidentKey2;
    }

    public void setRequireResidentKey(boolean requireResidentKey2) {
        this.requireResidentKey2 = requireResidentKey2;
    }

    public AttestationConveyance2 getAttestationType() {
        return this.attestationType;
    }

    public void setAttestationType(AttestationConveyance2 attestationType) {
        this.attestationType = attestationType;
    }

    public List<byte[]> getExcludeCredentials() {
        return this.excludeCredentials;
    }

    public void setExcludeCredentials(List<byte[]> excludeCredentials) {
        this.excludeCredentials = excludeCredentials;
    }

    public String getChallenge() {
        return this.requireResidentKey;
    }

    public void setChallenge(String requireResidentKey) {
        this.requireResidentKey = requireResidentKey;
    }
}
