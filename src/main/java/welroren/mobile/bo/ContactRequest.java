/*
 * Record linking a requester to a recipient, each given as an org id and a user id value, plus a
 * Long status and the hideFromRequester flag. validate first runs the Entity checks and then
 * passes all six fields to checkAttribute. Every accessor only assigns or returns its field.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactRequest extends Entity {

	private static final long serialVersionUID = 20250724001L;
	
	/**
	 * Eight names are reported: the six fields of this class plus dateCreated and dateChanged at
	 * the end.
	 */
	private static final String ATTR_NAMES[] = { "requesterOrgId", "requesterUserIdId", "recipientOrgId", "recipientUserIdId",
									"contactReqStatus", "hideFromRequester", "dateCreated", "dateChanged" };

	private Long requesterOrgId;
	private Long requesterUserIdId;
	private Long recipientOrgId;
	private Long recipientUserIdId;
	private Long contactReqStatus;
	
	// denotes whether the request is hidden from the requester
	private Boolean hideFromRequester;

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}
	
	/**
	 * Validates the attributes of this object, throwing exception for bad data.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		
		// The checks run in declaration order after super.validate; if one throws LookupException,
		// the later ones are never reached, so those attributes go unchecked on that call.
		checkAttribute("requesterOrgId", getRequesterOrgId());
		checkAttribute("requesterUserIdId", getRequesterUserIdId());
		// Reads the field directly where the other lines use getters; the getter returns the field
		// unchanged, so the result is the same.
		checkAttribute("recipientOrgId", recipientOrgId);
		checkAttribute("recipientUserIdId", getRecipientUserIdId());
		checkAttribute("contactReqStatus", getContactReqStatus());
		checkAttribute("hideFromRequester", getHideFromRequester());
	}

	public Long getRequesterUserIdId() {
		return requesterUserIdId;
	}

	public void setRequesterUserIdId(Long requesterUserIdId) {
		this.requesterUserIdId = requesterUserIdId;
	}

	public Long getRecipientUserIdId() {
		return recipientUserIdId;
	}

	public void setRecipientUserIdId(Long recipientUserIdId) {
		this.recipientUserIdId = recipientUserIdId;
	}

	public Boolean getHideFromRequester() {
		return hideFromRequester;
	}

	public void setHideFromRequester(Boolean hideFromRequester) {
		this.hideFromRequester = hideFromRequester;
	}

	public Long getContactReqStatus() {
		return contactReqStatus;
	}

	public void setContactReqStatus(Long contactReqStatus) {
		this.contactReqStatus = contactReqStatus;
	}

	public Long getRequesterOrgId() {
		return requesterOrgId;
	}

	public void setRequesterOrgId(Long requesterOrgId) {
		this.requesterOrgId = requesterOrgId;
	}

	public void setRecipientOrgId(Long recipientOrgId) {
		this.recipientOrgId = recipientOrgId;
	}

	public Long getRecipientOrgId() {
		return recipientOrgId;
	}

}
