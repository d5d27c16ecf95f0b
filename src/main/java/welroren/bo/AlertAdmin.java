/*
 * Holds one alert recipient's settings: mail and copy addresses, an SMS number, subject and two
 * texts, plus the organisation, a status and an action code type id. defAttributes hands the
 * attribute list to the entity layer, and validate bounds each of the six string fields by length
 * only.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An admin alerted (by mail or SMS) when an action of a schedule fails.
 */
public class AlertAdmin extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long actionCodeTypeId;
	private String ccEmail;
	private String email;
	private String messageText;
	private Long orgId;
	private String smsNumber;
	private Long statusId;
	private String subject;
	private String text;

	/**
	 * The entity layer reads these names through defAttributes; "name" has no field in this class.
	 */
	private static final String[] attributeNames = {
		"actionCodeTypeId",
		"ccEmail",
		"email",
		"messageText",
		"orgId",
		"smsNumber",
		"statusId",
		"subject",
		"text",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Addresses, SMS number and subject are capped at 255 characters, and the two texts at
		// 4000. No field is checked for presence here.
		checkMaxLength("ccEmail", ccEmail, 255);
		checkMaxLength("email", email, 255);
		checkMaxLength("messageText", messageText, 4000);
		checkMaxLength("smsNumber", smsNumber, 255);
		checkMaxLength("subject", subject, 255);
		checkMaxLength("text", text, 4000);
	}

	public Long getActionCodeTypeId() {
		return actionCodeTypeId;
	}

	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}

	public String getCcEmail() {
		return ccEmail;
	}

	public void setCcEmail(String ccEmail) {
		this.ccEmail = ccEmail;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSmsNumber() {
		return smsNumber;
	}

	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
