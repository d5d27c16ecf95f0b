/*
 * Entity for a pending contact change kept as a shadow row: the contact, person, organization and
 * user it concerns, a numeric action code, and who created it and when, the date kept as a string.
 * validate only caps the three string fields at 255 characters and requires nothing. A second
 * ContactShadow can be attached as criteria, which setCriteria also hands to setSelectListPattern,
 * and a SecSignID is held on the object without being a declared attribute.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;
import welroren.mobile.bo.SecSignID;

/**
 * A pending change of a contact, to be confirmed before it is applied.
 */
public class ContactShadow extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String alias;
	private Long contactId;
	/**
	 * Another ContactShadow of the same type; set it through setCriteria so that
	 * setSelectListPattern also receives it.
	 */
	private ContactShadow criteria;
	private Long orgId;
	private Long personId;
	/** Set by the lookups, not stored with the row. */
	private SecSignID secSignId;
	private Long shadowActionType;
	private String shadowCreatedBy;
	/**
	 * A string, not a date type, so only its length is checked and no date format is enforced.
	 */
	private String shadowDateCreated;
	private Long userIdId;

	/**
	 * Leaves out criteria and secSignId, which live only on the object.
	 */
	private static final String[] attributeNames = {
		"alias",
		"contactId",
		"orgId",
		"personId",
		"shadowActionType",
		"shadowCreatedBy",
		"shadowDateCreated",
		"userIdId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// No field is required; only these three strings are length-checked.
		checkMaxLength("alias", alias, 255);
		checkMaxLength("shadowCreatedBy", shadowCreatedBy, 255);
		checkMaxLength("shadowDateCreated", shadowDateCreated, 255);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public ContactShadow getCriteria() {
		return criteria;
	}

	public void setCriteria(ContactShadow criteria) {
		this.criteria = criteria;
		// Runs after the field is assigned, with the same object, so getCriteria returns it even
		// if this call fails.
		setSelectListPattern(criteria);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}

	public Long getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Long shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	/** Sets the shadow action type from an {@code ActionType} code. */
	public void setActionType(Integer actionType) {
		// Widens the Integer code to Long and keeps null as null, e.g. 3 becomes 3L.
		this.shadowActionType = actionType == null ? null : Long.valueOf(actionType.longValue());
	}

	public String getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(String shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public String getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(String shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
