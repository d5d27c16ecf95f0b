/*
 * Holds a copy of a mobile device's values as a shadow row, with extra fields for the shadow's
 * action type, creator and dates. Every field except secSignId is in the attribute list; secSignId
 * is an in-memory object, and secSignIdId carries the id. The accessors are plain except
 * isBlocked, which turns a null flag into false.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A pending change of a mobile device, to be confirmed before it is applied.
 */
public class MobDeviceShadow extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean blocked;
	private Date changedDate;
	private Long deviceId;
	private Long deviceIndex;
	private Long mobileDeviceId;
	private Long orgId;
	/** Set by the lookups, not stored with the row. */
	private SecSignID secSignId;
	/**
	 * Kept apart from secSignId: setSecSignId here does not touch this id, so callers must set
	 * both when the two have to agree.
	 */
	private Long secSignIdId;
	private Long shadowActionType;
	private String shadowCreatedBy;
	private Date shadowDate;
	/**
	 * Stored as text, unlike the Date fields around it, so the 255-character limit in validate
	 * applies to it.
	 */
	private String shadowDateCreated;
	private Long userId;
	private Long userIdId;

	/**
	 * Lists thirteen fields; secSignId is absent, so only secSignIdId stands for the SecSign ID
	 * among the attributes.
	 */
	private static final String[] attributeNames = {
		"blocked",
		"changedDate",
		"deviceId",
		"deviceIndex",
		"mobileDeviceId",
		"orgId",
		"secSignIdId",
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDate",
		"shadowDateCreated",
		"userId",
		"userIdId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only the two String columns are length-checked, each at 255 characters; no field is
	 * required, so a shadow with every id null passes.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("shadowCreatedBy", shadowCreatedBy, 255);
		checkMaxLength("shadowDateCreated", shadowDateCreated, 255);
	}

	/**
	 * Returns false for both FALSE and null; no getter exposes a stored null.
	 */
	public boolean isBlocked() {
		return Boolean.TRUE.equals(blocked);
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Date getChangedDate() {
		return changedDate;
	}

	public void setChangedDate(Date changedDate) {
		this.changedDate = changedDate;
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

	public Long getMobileDeviceId() {
		return mobileDeviceId;
	}

	public void setMobileDeviceId(Long mobileDeviceId) {
		this.mobileDeviceId = mobileDeviceId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Long shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	public String getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(String shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Date getShadowDate() {
		return shadowDate;
	}

	public void setShadowDate(Date shadowDate) {
		this.shadowDate = shadowDate;
	}

	public String getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(String shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
