/*
 * Holds one registered app installation of a SecSign ID as a flat set of nullable columns:
 * identifiers, key material as byte arrays, push and device tokens, failure counters and status
 * flags. The attribute list names the mapped fields plus name and dateCreated, which have no field
 * in this class. offset is a field without a list entry, and secSignId is a transient object
 * beside its column secSignIdId. Several accessor pairs are aliases of one field, so a value set
 * under one name reads back under every other.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.BinaryData;
import seltato.Entity;
import seltato.LookupException;

/**
 * A mobile device (app installation) registered for a SecSign ID, with its push token and public key.
 */
public class MobileDevice extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long appBuild;
	private Boolean blocked;
	private Long consecAuthFails;
	private String createdByApp;
	private BinaryData deviceHash;
	private Long deviceId;
	private Long deviceIndex;
	private String deviceInfo;
	private String deviceKey;
	private String deviceModel;
	private String deviceName;
	private Long deviceStatus;
	private String deviceToken;
	/**
	 * ecPublicKey, modulus and publicExponent are raw arrays; the getters return, and the setters
	 * keep, the very array passed, so changing that array later changes the device's value.
	 */
	private byte[] ecPublicKey;
	private Boolean isTempAccount;
	private Long keyChngAuthFails;
	private Long keyId;
	private Long languageId;
	private Date lastPushTokenUpdate;
	private Long mobileDeviceTypeId;
	private byte[] modulus;
	private Long noDeviceIndex;
	/**
	 * Not in the attribute list; setOffset also forwards the value to the base class's setOffset.
	 */
	private Long offset;
	private String osVersion;
	private Long overallAuthFails;
	private Long ownerId;
	private Long priorityCode;
	private byte[] publicExponent;
	private Long publicKeyTypeId;
	private BinaryData pushToken;
	private Boolean savedInTee;
	private Long secSignIdId;
	private Boolean status;
	private Long timestamp;
	private Long userId;

	/**
	 * Thirty-four entries match fields of this class; name and dateCreated have no field here, and
	 * offset and secSignId are left out.
	 */
	private static final String[] attributeNames = {
		"appBuild",
		"blocked",
		"consecAuthFails",
		"createdByApp",
		"deviceHash",
		"deviceId",
		"deviceIndex",
		"deviceInfo",
		"deviceKey",
		"deviceModel",
		"deviceName",
		"deviceStatus",
		"deviceToken",
		"ecPublicKey",
		"isTempAccount",
		"keyChngAuthFails",
		"keyId",
		"languageId",
		"lastPushTokenUpdate",
		"mobileDeviceTypeId",
		"modulus",
		"noDeviceIndex",
		"osVersion",
		"overallAuthFails",
		"ownerId",
		"priorityCode",
		"publicExponent",
		"publicKeyTypeId",
		"pushToken",
		"savedInTee",
		"secSignIdId",
		"status",
		"timestamp",
		"userId",
		"name",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only secSignIdId is required, so a device must point to its SecSign ID before it validates.
	 * The limits are 4000 characters for deviceInfo, deviceKey and deviceToken, and 255 for
	 * createdByApp, deviceModel, deviceName and osVersion.
	 */
	@Override
	public void validate() throws LookupException {
		checkRequired("secSignIdId", getSecSignIdId());
		checkMaxLength("createdByApp", createdByApp, 255);
		checkMaxLength("deviceInfo", deviceInfo, 4000);
		checkMaxLength("deviceKey", deviceKey, 4000);
		checkMaxLength("deviceModel", deviceModel, 255);
		checkMaxLength("deviceName", deviceName, 255);
		checkMaxLength("deviceToken", deviceToken, 4000);
		checkMaxLength("osVersion", osVersion, 255);
	}

	public Long getAppBuild() {
		return appBuild;
	}

	public void setAppBuild(Long appBuild) {
		this.appBuild = appBuild;
	}

	/**
	 * Unlike MobDeviceShadow.isBlocked, this returns the raw Boolean, so callers must handle null.
	 */
	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Long getConsecAuthFails() {
		return consecAuthFails;
	}

	public void setConsecAuthFails(Long consecAuthFails) {
		this.consecAuthFails = consecAuthFails;
	}

	public String getCreatedByApp() {
		return createdByApp;
	}

	public void setCreatedByApp(String createdByApp) {
		this.createdByApp = createdByApp;
	}

	public BinaryData getDeviceHash() {
		return deviceHash;
	}

	public void setDeviceHash(BinaryData deviceHash) {
		this.deviceHash = deviceHash;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Long getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(Long deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public byte[] getEcPublicKey() {
		return ecPublicKey;
	}

	public void setEcPublicKey(byte[] ecPublicKey) {
		this.ecPublicKey = ecPublicKey;
	}

	public Boolean getIsTempAccount() {
		return isTempAccount;
	}

	public void setIsTempAccount(Boolean isTempAccount) {
		this.isTempAccount = isTempAccount;
	}

	public Long getKeyChngAuthFails() {
		return keyChngAuthFails;
	}

	public void setKeyChngAuthFails(Long keyChngAuthFails) {
		this.keyChngAuthFails = keyChngAuthFails;
	}

	public Long getKeyId() {
		return keyId;
	}

	public void setKeyId(Long keyId) {
		this.keyId = keyId;
	}

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public Date getLastPushTokenUpdate() {
		return lastPushTokenUpdate;
	}

	public void setLastPushTokenUpdate(Date lastPushTokenUpdate) {
		this.lastPushTokenUpdate = lastPushTokenUpdate;
	}

	public Long getMobileDeviceTypeId() {
		return mobileDeviceTypeId;
	}

	public void setMobileDeviceTypeId(Long mobileDeviceTypeId) {
		this.mobileDeviceTypeId = mobileDeviceTypeId;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public Long getNoDeviceIndex() {
		return noDeviceIndex;
	}

	public void setNoDeviceIndex(Long noDeviceIndex) {
		this.noDeviceIndex = noDeviceIndex;
	}

	public Long getOffset() {
		return offset;
	}

	/**
	 * Keeps a copy in this class's field and forwards it to the base setter; getOffset above reads
	 * the local copy.
	 */
	public void setOffset(Long offset) {
		this.offset = offset;
		super.setOffset(offset);
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public Long getOverallAuthFails() {
		return overallAuthFails;
	}

	public void setOverallAuthFails(Long overallAuthFails) {
		this.overallAuthFails = overallAuthFails;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Long getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(Long priorityCode) {
		this.priorityCode = priorityCode;
	}

	public byte[] getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(byte[] publicExponent) {
		this.publicExponent = publicExponent;
	}

	public Long getPublicKeyTypeId() {
		return publicKeyTypeId;
	}

	public void setPublicKeyTypeId(Long publicKeyTypeId) {
		this.publicKeyTypeId = publicKeyTypeId;
	}

	public BinaryData getPushToken() {
		return pushToken;
	}

	public void setPushToken(BinaryData pushToken) {
		this.pushToken = pushToken;
	}

	public Boolean getSavedInTee() {
		return savedInTee;
	}

	public void setSavedInTee(Boolean savedInTee) {
		this.savedInTee = savedInTee;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Alias of the entity id through getId and setId; this class has no mobileDeviceId field.
	 */
	public Long getMobileDeviceId() {
		return getId();
	}

	public void setMobileDeviceId(Long mobileDeviceId) {
		setId(mobileDeviceId);
	}

	/**
	 * The same attribute as dateCreated.
	 */
	public Date getCreated() {
		// Delegates to the inherited dateCreated accessors, which back the dateCreated entry in
		// the attribute list.
		return getDateCreated();
	}

	public void setCreated(Date created) {
		setDateCreated(created);
	}

	/**
	 * The same attribute as mobileDeviceTypeId.
	 */
	public Long getDeviceType() {
		// getDeviceType, getTypeId and getType all read mobileDeviceTypeId; the first two return
		// the Long, while getType returns an int.
		return mobileDeviceTypeId;
	}

	public void setDeviceType(Long deviceType) {
		this.mobileDeviceTypeId = deviceType;
	}

	/**
	 * The same attribute as deviceIndex.
	 */
	public Long getMobDeviceIndex() {
		// Alias of deviceIndex; getIndex further down returns the same value as an Integer.
		return deviceIndex;
	}

	public void setMobDeviceIndex(Long mobDeviceIndex) {
		this.deviceIndex = mobDeviceIndex;
	}

	/**
	 * The same attribute as publicKeyTypeId.
	 */
	public Long getPublicKeyType() {
		// Alias of publicKeyTypeId, which can be written through either setter.
		return publicKeyTypeId;
	}

	public void setPublicKeyType(Long publicKeyType) {
		this.publicKeyTypeId = publicKeyType;
	}

	/**
	 * The same attribute as mobileDeviceTypeId.
	 */
	public Long getTypeId() {
		return mobileDeviceTypeId;
	}

	public void setTypeId(Long typeId) {
		this.mobileDeviceTypeId = typeId;
	}


	/** The SecSign ID of the device, when loaded with it; not a column. */
	private transient SecSignID secSignId;

	/**
	 * Returns only what was set on this object; as a transient field it is skipped by Java
	 * serialization, while secSignIdId is not.
	 */
	public SecSignID getSecSignId() {
		return secSignId;
	}

	/**
	 * A non-null object also copies its getId() into secSignIdId, which keeps the column in step.
	 * Passing null clears only the object and leaves secSignIdId as it was. A bare null argument
	 * does not compile, because the Long overload fits as well.
	 */
	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
		if (secSignId != null) {
			setSecSignIdId(secSignId.getId());
		}
	}

	/**
	 * Sets the id of the SecSign ID of the device.
	 */
	public void setSecSignId(Long secSignIdId) {
		// Sets only the column: the transient object is left as it is and may then name a
		// different SecSign ID.
		setSecSignIdId(secSignIdId);
	}

	/**
	 * Same effect as setSecSignId(Long), under a name that does not clash with the object setter's
	 * overload.
	 */
	public void setSecSignIdRef(Long secSignIdId) {
		setSecSignIdId(secSignIdId);
	}
	/**
	 * @return the index of the device among the devices of its SecSign ID, or null
	 */
	public Integer getIndex() {
		// Narrows the stored Long with intValue, so a deviceIndex of 3 gives Integer 3 and a null
		// index gives null.
		return getDeviceIndex() == null ? null : Integer.valueOf(getDeviceIndex().intValue());
	}

	/**
	 * @return the type code of the device (see {@link MobileDeviceType#deviceTypeName(int)}); 0 when unset
	 */
	public int getType() {
		// A null mobileDeviceTypeId maps to 0, so callers cannot tell an unset type from a stored
		// 0; a stored 2 returns 2.
		return getMobileDeviceTypeId() == null ? 0 : getMobileDeviceTypeId().intValue();
	}

	/** The date the device's push (authentication) token was last updated; same as getLastPushTokenUpdate(). */
	public Date getAuthTokenUpdateDate() {
		// Another name for lastPushTokenUpdate, with no setter of its own.
		return lastPushTokenUpdate;
	}

	/** Whether the device keeps its key in the trusted execution environment; false when unknown. */
	public boolean isSavedInTee() {
		// Turns null into false, while getSavedInTee returns the raw Boolean.
		return Boolean.TRUE.equals(savedInTee);
	}
}
