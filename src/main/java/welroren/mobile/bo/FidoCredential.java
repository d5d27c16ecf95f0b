/*
 * Carries one registered FIDO credential: attestation data, relying party, vendor and product
 * facts, owner ids, nickname and last use time. Most methods are plain getters and setters, and
 * validate bounds every single String field at 255 characters. Two array setters instead pass each
 * given field name to addPatternCondition with an operator code, so a filled-in instance can also
 * describe which rows to match by which columns are null or set.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A FIDO credential registered by a user.
 */
public class FidoCredential extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String attFormat;
	private Long attType;
	private String attVerified;
	private String attestationCertificateKeyIdentifier;
	private String authAttachment;
	/**
	 * created is a String, separate from the dateCreated attribute name, and only its length is
	 * checked.
	 */
	private String created;
	private String credNickname;
	private String credentialId;
	private Date dateLastAuth;
	private String deviceSubject;
	/**
	 * Neither pattern array is among the names defAttributes returns; each only records what its
	 * setter was last given.
	 */
	private String[] isNotNullFields;
	private String[] isNullFields;
	private String lastSentChallenge;
	private Long ownerId;
	private String productName;
	private String publicKeyCose;
	/**
	 * The getter and setter hand over the same array reference with no copy, and validate sets no
	 * size bound on it.
	 */
	private byte[] rawAttObj;
	private String rpId;
	private String rpName;
	private Long secSignIdId;
	/**
	 * Boxed Booleans, so null (unset) stays distinct from false; unboxing a null one throws
	 * NullPointerException.
	 */
	private Boolean unfinished;
	private Boolean userAgent;
	private Boolean userHandle;
	private String vendorCountry;
	private String vendorName;

	/**
	 * The names defAttributes returns; dateCreated has no field or accessor in this class, and the
	 * two pattern arrays are left out.
	 */
	private static final String[] attributeNames = {
		"attFormat",
		"attType",
		"attVerified",
		"attestationCertificateKeyIdentifier",
		"authAttachment",
		"created",
		"credNickname",
		"credentialId",
		"dateLastAuth",
		"deviceSubject",
		"lastSentChallenge",
		"ownerId",
		"productName",
		"publicKeyCose",
		"rawAttObj",
		"rpId",
		"rpName",
		"secSignIdId",
		"unfinished",
		"userAgent",
		"userHandle",
		"vendorCountry",
		"vendorName",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Each check covers one String; the Long, Boolean, Date and byte array fields are not checked,
	 * and no field is required.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("attFormat", attFormat, 255);
		checkMaxLength("attVerified", attVerified, 255);
		checkMaxLength("attestationCertificateKeyIdentifier", attestationCertificateKeyIdentifier, 255);
		checkMaxLength("authAttachment", authAttachment, 255);
		checkMaxLength("created", created, 255);
		checkMaxLength("credNickname", credNickname, 255);
		checkMaxLength("credentialId", credentialId, 255);
		checkMaxLength("deviceSubject", deviceSubject, 255);
		checkMaxLength("lastSentChallenge", lastSentChallenge, 255);
		checkMaxLength("productName", productName, 255);
		checkMaxLength("publicKeyCose", publicKeyCose, 255);
		checkMaxLength("rpId", rpId, 255);
		checkMaxLength("rpName", rpName, 255);
		checkMaxLength("vendorCountry", vendorCountry, 255);
		checkMaxLength("vendorName", vendorName, 255);
	}

	public String getAttFormat() {
		return attFormat;
	}

	public void setAttFormat(String attFormat) {
		this.attFormat = attFormat;
	}

	public Long getAttType() {
		return attType;
	}

	public void setAttType(Long attType) {
		this.attType = attType;
	}

	public String getAttVerified() {
		return attVerified;
	}

	public void setAttVerified(String attVerified) {
		this.attVerified = attVerified;
	}

	public String getAttestationCertificateKeyIdentifier() {
		return attestationCertificateKeyIdentifier;
	}

	public void setAttestationCertificateKeyIdentifier(String attestationCertificateKeyIdentifier) {
		this.attestationCertificateKeyIdentifier = attestationCertificateKeyIdentifier;
	}

	public String getAuthAttachment() {
		return authAttachment;
	}

	public void setAuthAttachment(String authAttachment) {
		this.authAttachment = authAttachment;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getCredNickname() {
		return credNickname;
	}

	public void setCredNickname(String credNickname) {
		this.credNickname = credNickname;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public void setCredentialId(String credentialId) {
		this.credentialId = credentialId;
	}

	public Date getDateLastAuth() {
		return dateLastAuth;
	}

	public void setDateLastAuth(Date dateLastAuth) {
		this.dateLastAuth = dateLastAuth;
	}

	public String getDeviceSubject() {
		return deviceSubject;
	}

	public void setDeviceSubject(String deviceSubject) {
		this.deviceSubject = deviceSubject;
	}

	/**
	 * Returns the array last given to setIsNotNullFields, or null if it was never set; changing
	 * its elements later does not change conditions already added, since those were built from the
	 * names at call time.
	 */
	public String[] getIsNotNullFields() {
		return isNotNullFields;
	}

	/** Matches only rows whose fields of these names are set (operator 2, IS NOT NULL). */
	public void setIsNotNullFields(String[] isNotNullFields) {
		this.isNotNullFields = isNotNullFields;
		// A null array throws NullPointerException here, after the field is already assigned; an
		// empty array adds no condition. Names are passed on as given, so a name missing from
		// defAttributes is not filtered out here.
		for (String field : isNotNullFields) {
			addPatternCondition(field, 2);
		}
	}

	public String[] getIsNullFields() {
		return isNullFields;
	}

	/** Matches only rows whose fields of these names are not set (operator 1, IS NULL). */
	public void setIsNullFields(String[] isNullFields) {
		this.isNullFields = isNullFields;
		// Works as setIsNotNullFields does, with operator 1: for example {"dateLastAuth"} adds
		// exactly one condition on dateLastAuth. A null array fails the same way, after
		// assignment.
		for (String field : isNullFields) {
			addPatternCondition(field, 1);
		}
	}

	public String getLastSentChallenge() {
		return lastSentChallenge;
	}

	public void setLastSentChallenge(String lastSentChallenge) {
		this.lastSentChallenge = lastSentChallenge;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPublicKeyCose() {
		return publicKeyCose;
	}

	public void setPublicKeyCose(String publicKeyCose) {
		this.publicKeyCose = publicKeyCose;
	}

	public byte[] getRawAttObj() {
		return rawAttObj;
	}

	public void setRawAttObj(byte[] rawAttObj) {
		this.rawAttObj = rawAttObj;
	}

	public String getRpId() {
		return rpId;
	}

	public void setRpId(String rpId) {
		this.rpId = rpId;
	}

	public String getRpName() {
		return rpName;
	}

	public void setRpName(String rpName) {
		this.rpName = rpName;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Boolean getUnfinished() {
		return unfinished;
	}

	public void setUnfinished(Boolean unfinished) {
		this.unfinished = unfinished;
	}

	public Boolean getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(Boolean userAgent) {
		this.userAgent = userAgent;
	}

	public Boolean getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(Boolean userHandle) {
		this.userHandle = userHandle;
	}

	public String getVendorCountry() {
		return vendorCountry;
	}

	public void setVendorCountry(String vendorCountry) {
		this.vendorCountry = vendorCountry;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
}
