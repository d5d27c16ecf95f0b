/*
 * Mutable bean of registration parameters: relying party ID, user ID and name, challenge,
 * resident-key flag, attestation conveyance, excluded credential IDs, attestation certificate
 * chain and subject fields, device name and a verified flag. It has no logic beyond plain getters
 * and setters.
 */
package seltato;

import java.util.List;

public class RegistrationOptions {
    private String rpId;
    private String userId;
    private String userName;
    /**
     * Kept as a String; this class neither encodes nor decodes it.
     */
    private String challenge;
    /**
     * Primitive, so false until setRequireResidentKey is called.
     */
    private boolean requireResidentKey;
    /**
     * null until set, and passing null to AttestationConveyance2.toValue throws at its switch.
     */
    private AttestationConveyance2 attestationType;
    /**
     * Each element is one credential ID as raw bytes.
     */
    private List<byte[]> excludeCredentials;
    /** The attestation certificates, leaf first, as encoded certificates. */
    private List<byte[]> certificateChain;
    /** Subject fields of the attestation certificate. */
    private String organization;
    /**
     * Held as given, like the other subject fields, with no checking.
     */
    private String organizationalUnit;
    private String commonName;
    private String deviceName;
    /**
     * false until set; nothing in this class performs a verification.
     */
    private boolean attestationVerified;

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
        return this.requireResidentKey;
    }

    public void setRequireResidentKey(boolean requireResidentKey) {
        this.requireResidentKey = requireResidentKey;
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

    /**
     * Stores the caller's list itself, so later changes to that list show through the getter.
     */
    public void setExcludeCredentials(List<byte[]> excludeCredentials) {
        this.excludeCredentials = excludeCredentials;
    }

    public String getChallenge() {
        return this.challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public List<byte[]> getCertificateChain() {
        return this.certificateChain;
    }

    /**
     * Stores the list by reference, as setExcludeCredentials does.
     */
    public void setCertificateChain(List<byte[]> certificateChain) {
        this.certificateChain = certificateChain;
    }

    public String getOrganization() {
        return this.organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationalUnit() {
        return this.organizationalUnit;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isAttestationVerified() {
        return this.attestationVerified;
    }

    public void setAttestationVerified(boolean attestationVerified) {
        this.attestationVerified = attestationVerified;
    }
}
