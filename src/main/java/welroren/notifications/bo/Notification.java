/*
 * Holds one notification for a user or a generic user group within an organisation. It carries the
 * type, tag, reference id and details, whether the notification needs action or a periodic check,
 * its read, archived and resolved state, and reminder e-mail data. Each of the 17 names in
 * attributeNames has a field of the same name here, moved in and out by plain getters and setters.
 * The id is the inherited Entity id, and the creation date is kept in this class through the
 * overridden Entity accessors.
 */
package welroren.notifications.bo;

import java.util.Date;

import seltato.Entity;

public class Notification extends Entity {

	private static final long serialVersionUID = 20241010001L;

	private static final String[] attributeNames = new String[] {
			"dateCreated",
			"refId",
			"orgId",
			"genericUserGroupId",
			"tag",
			"userId",
			"notificationType",
			"details",
			"requiredAction",
			"periodicCheck",
			"isRead",
			"isArchived",
			"archivedAt",
			"reminderEmails",
			"lastEmailSent",
			"isResolved",
			"reminderCount"
	};

	private Date dateCreated;

	private Long  userId;

	private String refId;

	private Long  orgId;

	private Long  genericUserGroupId;

	private String tag;

	private String notificationType;

	private String details;

	private Boolean requiredAction;

	private Boolean periodicCheck;
	
	/**
	 * The read, archived and resolved flags are Boolean objects and may be null, which is distinct
	 * from false.
	 */
	private Boolean isRead;
	
	private Boolean isArchived;

	private Date archivedAt;

	private Boolean reminderEmails;
	
	private Date lastEmailSent;
	
	private Boolean isResolved;

	private Long reminderCount;



	/**
	 * The notification id is the entity id: this writes through setId, and getNotificationId reads
	 * the inherited id field.
	 */
	public void setNotificationId(Long id) {
		super.setId(id);
	}


	public void setRequiredAction(Boolean requiredAction) {
		this.requiredAction = requiredAction;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public void setIsArchived(Boolean isArchived) {
		this.isArchived = isArchived;
	}

	public void setArchivedAt(Date archivedAt) {
		this.archivedAt = archivedAt;
	}

	public void setReminderEmails(Boolean reminderEmails) {
		this.reminderEmails = reminderEmails;
	}

	public void setLastEmailSent(Date lastEmailSent) {
		this.lastEmailSent = lastEmailSent;
	}

	/**
	 * Overrides Entity's creation-date accessors to store the value in this class's dateCreated,
	 * which is the dateCreated attribute and the value toString shows.
	 */
	@Override
	public void setCreationDate(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setIsResolved(Boolean isResolved) { this.isResolved = isResolved; }

	public void setPeriodicCheck(Boolean periodicCheck) { this.periodicCheck = periodicCheck; }

	/** Whether the notification asks for an action; stored so that pending actions sort first. */
	public Boolean getRequiredAction() { return requiredAction; }

	public Boolean getPeriodicCheck() { return periodicCheck; }

	public Long getNotificationId() { return id; }

	public String getDetails() {
		return details;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getRefId() {
		return refId;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public Boolean getIsArchived() {
		return isArchived;
	}

	@Override
	public Date getCreationDate() {
		return dateCreated;
	}


	public Boolean getReminderEmails() {
		return reminderEmails;
	}
	
	public Date getLastEmailSent() {
		return lastEmailSent;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public Boolean getIsResolved() {
		return isResolved;
	}

	public Date getArchivedAt() {
		return archivedAt;
	}
	
	/**
	 * reminderCount is not incremented here; callers set the new total each time, for example 3
	 * after a third reminder.
	 */
	public void setReminderCount(Long reminderCount) {
		this.reminderCount = reminderCount;		
	}

	public Long getReminderCount() {
		return reminderCount;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		// Lists every field except genericUserGroupId and tag, and leaves out the id. String
		// values are quoted, so null details print as details='null'.
		return "Notification{" +
				"dateCreated=" + dateCreated +
				", userId=" + userId +
				", refId='" + refId + '\'' +
				", orgId=" + orgId +
				", notificationType='" + notificationType + '\'' +
				", details='" + details + '\'' +
				", requiredAction=" + requiredAction +
				", periodicCheck=" + periodicCheck +
				", isRead=" + isRead +
				", isArchived=" + isArchived +
				", archivedAt=" + archivedAt +
				", reminderEmails=" + reminderEmails +
				", lastEmailSent=" + lastEmailSent +
				", isResolved=" + isResolved +
				", reminderCount=" + reminderCount +
				'}';
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

}
