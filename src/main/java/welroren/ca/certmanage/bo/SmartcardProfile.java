/*
 * Defines how the cards of a smartcard profile are set up: the default security officer PIN,
 * whether a random user PIN is generated and its length, the token label, a key, PIN letters, and
 * the owning organization and configuration. Its id is the inherited entity id, exposed as
 * smartcardProfileId. orColumns also serves as a search condition: its setter passes it to the
 * base as null-test attributes.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A smartcard profile: how cards of this kind are initialized (PINs, token label) and which
 * certificate profiles go on them.
 */
public class SmartcardProfile extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean active;
	private String defaultSecOfficerPin;
	private Boolean genRandomUserPin;
	private Long inOrganization;
	/**
	 * key is the only string that validate allows 4000 characters; the other three checked strings
	 * get 255.
	 */
	private String key;
	/**
	 * orColumns and inOrganization are fields only and are not among the names defAttributes
	 * returns.
	 */
	private String[] orColumns;
	private Long orgConfigId;
	private Long orgId;
	/**
	 * pinLetterId and regAuthPinLetterId are separate listed attributes; setting one does not
	 * change the other.
	 */
	private Long pinLetterId;
	private String profileName;
	private Long regAuthPinLetterId;
	private String tokenLabel;
	/**
	 * userPinLen and userPinLength are likewise two separate attributes, both listed, and neither
	 * setter touches the other.
	 */
	private Long userPinLen;
	private Long userPinLength;

	private static final String[] attributeNames = {
		"active",
		"defaultSecOfficerPin",
		"genRandomUserPin",
		"key",
		"orgConfigId",
		"orgId",
		"pinLetterId",
		"profileName",
		"regAuthPinLetterId",
		"tokenLabel",
		"userPinLen",
		"userPinLength"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("defaultSecOfficerPin", defaultSecOfficerPin, 255);
		checkMaxLength("key", key, 4000);
		checkMaxLength("profileName", profileName, 255);
		checkMaxLength("tokenLabel", tokenLabel, 255);
	}

	/**
	 * Returns the Boolean itself, so callers get null when active was never set, and unboxing that
	 * null throws NullPointerException.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDefaultSecOfficerPin() {
		return defaultSecOfficerPin;
	}

	public void setDefaultSecOfficerPin(String defaultSecOfficerPin) {
		this.defaultSecOfficerPin = defaultSecOfficerPin;
	}

	public Boolean getGenRandomUserPin() {
		return genRandomUserPin;
	}

	public void setGenRandomUserPin(Boolean genRandomUserPin) {
		this.genRandomUserPin = genRandomUserPin;
	}

	public Long getInOrganization() {
		return inOrganization;
	}

	public void setInOrganization(Long inOrganization) {
		this.inOrganization = inOrganization;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String[] getOrColumns() {
		return orColumns;
	}

	public void setOrColumns(String[] orColumns) {
		this.orColumns = orColumns;
		// as a search pattern: rows without a value in these columns, OR those of the added conditions
		setIsNullAttributes(orColumns);
	}

	public Long getOrgConfigId() {
		return orgConfigId;
	}

	public void setOrgConfigId(Long orgConfigId) {
		this.orgConfigId = orgConfigId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPinLetterId() {
		return pinLetterId;
	}

	public void setPinLetterId(Long pinLetterId) {
		this.pinLetterId = pinLetterId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}

	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}

	public String getTokenLabel() {
		return tokenLabel;
	}

	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel = tokenLabel;
	}

	public Long getUserPinLen() {
		return userPinLen;
	}

	public void setUserPinLen(Long userPinLen) {
		this.userPinLen = userPinLen;
	}

	public Long getUserPinLength() {
		return userPinLength;
	}

	public void setUserPinLength(Long userPinLength) {
		this.userPinLength = userPinLength;
	}

	public Long getSmartcardProfileId() {
		return getId();
	}

	/**
	 * Writes the entity id; there is no smartcardProfileId field.
	 */
	public void setSmartcardProfileId(Long smartcardProfileId) {
		setId(smartcardProfileId);
	}
}
