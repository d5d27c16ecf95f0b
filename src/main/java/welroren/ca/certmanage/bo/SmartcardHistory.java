/*
 * Records one smartcard event: its code, the card, the card's owner, the user who triggered it,
 * the organization and an optional description. All six fields are listed in defAttributes, and
 * validate checks nothing, so this class does not enforce a length on description.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An event in the life of a smartcard (issued, blocked, renewed ...), with who caused it.
 */
public class SmartcardHistory extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long eventCode;
	/**
	 * Owner and trigger are separate user ids, so an event caused by someone other than the holder
	 * keeps both.
	 */
	private Long ownerUserIdId;
	private Long smartcardId;
	private Long triggerUserIdId;
	private Long orgId;
	/**
	 * This class declares its own field, so getDescription and setDescription here read and write
	 * this field rather than going through the inherited accessor.
	 */
	private String description;

	private static final String[] attributeNames = {
		"eventCode",
		"ownerUserIdId",
		"smartcardId",
		"triggerUserIdId",
		"orgId",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getEventCode() {
		return eventCode;
	}

	public void setEventCode(Long eventCode) {
		this.eventCode = eventCode;
	}

	public Long getOwnerUserIdId() {
		return ownerUserIdId;
	}

	public void setOwnerUserIdId(Long ownerUserIdId) {
		this.ownerUserIdId = ownerUserIdId;
	}

	public Long getSmartcardId() {
		return smartcardId;
	}

	public void setSmartcardId(Long smartcardId) {
		this.smartcardId = smartcardId;
	}

	public Long getTriggerUserIdId() {
		return triggerUserIdId;
	}

	public void setTriggerUserIdId(Long triggerUserIdId) {
		this.triggerUserIdId = triggerUserIdId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * A text about the event, e.g. the revocation order of a retirement, or null.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
