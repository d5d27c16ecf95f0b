/*
 * Holds one workflow template row as a bean on top of Entity: each column has a nullable field
 * with a getter and setter, and defAttributes reports the fixed list of attribute names. Several
 * accessor pairs are aliases that share one value: partnerId with orgId, contextId with
 * workflowContextId, objectId with the inherited id and modificationDate with the inherited
 * dateChanged. validate requires an organisation and caps the length of five text fields.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A workflow template of an organization: the steps, signers and documents a new workflow portfolio
 * starts with.
 */
public class WorkflowTemplate extends Entity {

	/**
	 * The same value appears in the other classes of this package; changing it makes instances
	 * serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 20250801001L;

	/**
	 * Every field is a wrapper type, so null can mean unset rather than false or zero.
	 */
	private Boolean active;
	private Boolean deleteFiles;
	private Boolean deleted;
	private Boolean draft;
	private Long eMailGroupId;
	private Long emailInboxId;
	private Boolean externalEmails;
	private Boolean flag;
	/**
	 * This is the one field with no entry in attributeNames; setIsNullAttributes keeps it here and
	 * also passes it to Entity.
	 */
	private String[] isNullAttributes;
	private Boolean keepResubPf;
	private Boolean locked;
	private Long orderNumber;
	private Long orgId;
	private String permalink;
	private Long permalinkConfId;
	private Boolean reminderMails;
	private Boolean selfSignature;
	private String sigPosBySigner;
	private String sigPosByWorkflowUser;
	private Boolean signerAreOrdered;
	private Boolean signerIsCurrentUser;
	private Boolean systemEmails;
	private Long templateId;
	private Boolean userCreated;
	private Long version;
	private Long workflowContextId;
	private String workflowName;
	private String workflowNote;

	/**
	 * The names follow the field declaration order, skipping isNullAttributes, then add six names
	 * with no field in this class (shortName through modifiedBy); a field left out of this array
	 * is not among the names the entity reports.
	 */
	private static final String[] attributeNames = {
		"active",
		"deleteFiles",
		"deleted",
		"draft",
		"eMailGroupId",
		"emailInboxId",
		"externalEmails",
		"flag",
		"keepResubPf",
		"locked",
		"orderNumber",
		"orgId",
		"permalink",
		"permalinkConfId",
		"reminderMails",
		"selfSignature",
		"sigPosBySigner",
		"sigPosByWorkflowUser",
		"signerAreOrdered",
		"signerIsCurrentUser",
		"systemEmails",
		"templateId",
		"userCreated",
		"version",
		"workflowContextId",
		"workflowName",
		"workflowNote",
		"shortName",
		"name",
		"description",
		"dateCreated",
		"createdBy",
		"modifiedBy"
	};

	@Override
	public String[] defAttributes() {
		// Returns the shared static array, not a copy, so a caller that writes into it changes the
		// list for every instance.
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// orgId is the only required attribute; setPartnerId writes the same field, so setting
		// either one satisfies this check.
		checkRequired("orgId", getOrgId());
		// The limits passed to checkMaxLength are 255 for the permalink, both signature positions
		// and the name, and 4000 for the note, so a 300-character workflowName is over its limit
		// while a 300-character workflowNote is within it.
		checkMaxLength("permalink", permalink, 255);
		checkMaxLength("sigPosBySigner", sigPosBySigner, 255);
		checkMaxLength("sigPosByWorkflowUser", sigPosByWorkflowUser, 255);
		checkMaxLength("workflowName", workflowName, 255);
		checkMaxLength("workflowNote", workflowNote, 4000);
	}

	/** The stored value, null when unset, so that an example template leaves it out of its query. */
	public Boolean getActive() {
		return active;
	}

	/**
	 * Reads null and FALSE alike as false: an unset flag gives false here but null from getActive,
	 * so use getActive when unset must stay distinct.
	 */
	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getDeleteFiles() {
		return deleteFiles;
	}

	public void setDeleteFiles(Boolean deleteFiles) {
		this.deleteFiles = deleteFiles;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getDraft() {
		return draft;
	}

	public void setDraft(Boolean draft) {
		this.draft = draft;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public Long getEmailInboxId() {
		return emailInboxId;
	}

	public void setEmailInboxId(Long emailInboxId) {
		this.emailInboxId = emailInboxId;
	}

	public Boolean getExternalEmails() {
		return externalEmails;
	}

	public void setExternalEmails(Boolean externalEmails) {
		this.externalEmails = externalEmails;
	}

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	public String[] getIsNullAttributes() {
		return isNullAttributes;
	}

	/**
	 * Stores the caller's array without copying it, then hands the same array to Entity, so
	 * getIsNullAttributes reflects only values passed through this setter.
	 */
	public void setIsNullAttributes(String[] isNullAttributes) {
		this.isNullAttributes = isNullAttributes;
		super.setIsNullAttributes(isNullAttributes);
	}

	public Boolean getKeepResubPf() {
		return keepResubPf;
	}

	public void setKeepResubPf(Boolean keepResubPf) {
		this.keepResubPf = keepResubPf;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	/** The id of the template, as the generic object id names it. */
	public Long getObjectId() {
		return getId();
	}

	/**
	 * Goes through setId, so getObjectId and the inherited id can never disagree.
	 */
	public void setObjectId(Long objectId) {
		setId(objectId);
	}

	public Long getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Long orderNumber) {
		this.orderNumber = orderNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** The organisation the template belongs to, as the lookups of templates name it. */
	public Long getPartnerId() {
		return orgId;
	}

	/**
	 * Writes orgId, so setOrgId and setPartnerId overwrite each other and both getters return the
	 * same value.
	 */
	public void setPartnerId(Long partnerId) {
		this.orgId = partnerId;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}

	public Boolean getReminderMails() {
		return reminderMails;
	}

	public void setReminderMails(Boolean reminderMails) {
		this.reminderMails = reminderMails;
	}

	public Boolean getSelfSignature() {
		return selfSignature;
	}

	public void setSelfSignature(Boolean selfSignature) {
		this.selfSignature = selfSignature;
	}

	public String getSigPosBySigner() {
		return sigPosBySigner;
	}

	public void setSigPosBySigner(String sigPosBySigner) {
		this.sigPosBySigner = sigPosBySigner;
	}

	public String getSigPosByWorkflowUser() {
		return sigPosByWorkflowUser;
	}

	public void setSigPosByWorkflowUser(String sigPosByWorkflowUser) {
		this.sigPosByWorkflowUser = sigPosByWorkflowUser;
	}

	/** The stored value, null when unset, so that an example template leaves it out of its query. */
	public Boolean getSignerAreOrdered() {
		return signerAreOrdered;
	}

	/**
	 * As with isActive, an unset value reads as false here and as null from getSignerAreOrdered.
	 */
	public boolean isSignerAreOrdered() {
		return Boolean.TRUE.equals(signerAreOrdered);
	}

	public void setSignerAreOrdered(Boolean signerAreOrdered) {
		this.signerAreOrdered = signerAreOrdered;
	}

	public Boolean getSignerIsCurrentUser() {
		return signerIsCurrentUser;
	}

	public void setSignerIsCurrentUser(Boolean signerIsCurrentUser) {
		this.signerIsCurrentUser = signerIsCurrentUser;
	}

	public Boolean getSystemEmails() {
		return systemEmails;
	}

	public void setSystemEmails(Boolean systemEmails) {
		this.systemEmails = systemEmails;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Boolean getUserCreated() {
		return userCreated;
	}

	public void setUserCreated(Boolean userCreated) {
		this.userCreated = userCreated;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getWorkflowNote() {
		return workflowNote;
	}

	public void setWorkflowNote(String workflowNote) {
		this.workflowNote = workflowNote;
	}

	/**
	 * The same attribute as workflowContextId.
	 */
	public Long getContextId() {
		return workflowContextId;
	}

	/**
	 * Writes workflowContextId, so this and setWorkflowContextId overwrite each other and the last
	 * call wins.
	 */
	public void setContextId(Long contextId) {
		this.workflowContextId = contextId;
	}

	/**
	 * The same attribute as dateChanged.
	 */
	public Date getModificationDate() {
		return getDateChanged();
	}

	/**
	 * Stores through setDateChanged, so the modification date has no field of its own and shares
	 * the inherited value.
	 */
	public void setModificationDate(Date modificationDate) {
		setDateChanged(modificationDate);
	}
}
