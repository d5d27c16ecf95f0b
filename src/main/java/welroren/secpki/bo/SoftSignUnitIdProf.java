/*
 * Describes a holder identity and a validity period for listing soft sign units, with paging and
 * filter values held on the object. Several accessor pairs share one field: certValidNotAfter with
 * validNotAfter, certValidNotBefore with validNotBefore, and holder with subject. Both names in
 * each pair therefore read and write the same value. validate only caps procedureName and subject
 * at 255 characters.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The identity of the holder of a soft sign unit (as in its certificate) and the period it is valid:
 * a row of the view SoftSignUnitIdProf over the soft sign units (views.sql), whose id is the
 * unit's.
 */
public class SoftSignUnitIdProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date activationDate;
	private Boolean active;
	/**
	 * filterUser, resultLimit, resultOffset and selectPattern are not listed as attributes; they
	 * are carried only on the object.
	 */
	private Long filterUser;
	private Long orgId;
	private Long ownerId;
	private String procedureName;
	/**
	 * No range check is made here, so negative or null values pass through as given.
	 */
	private Long resultLimit;
	private Long resultOffset;
	/**
	 * Typed as SoftSignUnit rather than as this class.
	 */
	private SoftSignUnit selectPattern;
	private String subject;
	private Long userIdId;
	private Date validNotAfter;
	private Date validNotBefore;
	private Long certProfileId;
	/** Whether a list covers the units over their entire validity period. */
	private boolean entireDuration;

	/**
	 * Lists both the plain and the cert-prefixed names of the two validity dates, and both subject
	 * and holder, so each of those values appears under two attribute names.
	 */
	private static final String[] attributeNames = {
		"activationDate",
		"active",
		"orgId",
		"ownerId",
		"procedureName",
		"subject",
		"userIdId",
		"validNotAfter",
		"validNotBefore",
		"certValidNotAfter",
		"certValidNotBefore",
		"holder",
		"certProfileId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("procedureName", procedureName, 255);
		checkMaxLength("subject", subject, 255);
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	/**
	 * Returns the wrapper itself, so unlike SoftSignUnit.isActive this can return null.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getFilterUser() {
		return filterUser;
	}

	public void setFilterUser(Long filterUser) {
		this.filterUser = filterUser;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public Long getResultLimit() {
		return resultLimit;
	}

	public void setResultLimit(Long resultLimit) {
		this.resultLimit = resultLimit;
	}

	public Long getResultOffset() {
		return resultOffset;
	}

	public void setResultOffset(Long resultOffset) {
		this.resultOffset = resultOffset;
	}

	public SoftSignUnit getSelectPattern() {
		return selectPattern;
	}

	public void setSelectPattern(SoftSignUnit selectPattern) {
		this.selectPattern = selectPattern;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getValidNotAfter() {
		return validNotAfter;
	}

	public void setValidNotAfter(Date validNotAfter) {
		this.validNotAfter = validNotAfter;
	}

	public Date getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	/** The columns that the list filters by: the certificate's validity, its holder (the subject) and profile. */
	public Date getCertValidNotAfter() {
		return validNotAfter;
	}

	public void setCertValidNotAfter(Date certValidNotAfter) {
		this.validNotAfter = certValidNotAfter;
	}

	public Date getCertValidNotBefore() {
		return validNotBefore;
	}

	public void setCertValidNotBefore(Date certValidNotBefore) {
		this.validNotBefore = certValidNotBefore;
	}

	/**
	 * Same field as getSubject, so setting either name overwrites the other.
	 */
	public String getHolder() {
		return subject;
	}

	public void setHolder(String holder) {
		this.subject = holder;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	/**
	 * A primitive field, so it starts false.
	 */
	public boolean isEntireDuration() {
		return entireDuration;
	}

	/**
	 * Only switches the flag on; nothing here sets it back to false on the same instance.
	 */
	public void enableEntireDuration() {
		this.entireDuration = true;
	}
}
