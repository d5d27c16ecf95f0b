/*
 * Links one contact entry to one group. The pair of ids is the key; there is no id or standard
 * attributes of its own. validate requires both ids.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirGrpEnt extends Entity {

	private static final long serialVersionUID = 20250616001L;

	/**
	 * dateCreated and createdBy are listed although hasStandardAttributes returns false and this
	 * class declares no fields for them.
	 */
	private static final String[] attributeNames = {
		"contactDirGroupId",		// 1
		"contactDirEntryId",
		"dateCreated",
		"createdBy",
	};

	private Long contactDirGroupId;
	private Long contactDirEntryId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("contactDirGroupId", this.getContactDirGroupId());
		this.checkNotNull("contactDirEntryId", this.getContactDirEntryId());
	}

	@Override
	public boolean hasIdAttribute() {
		return false;
	}

	/**
	 * Composite key as one comma-separated string; the two names must match the attribute names
	 * above.
	 */
	@Override
	public String getKeyAttributes() {
		return "contactDirGroupId, contactDirEntryId";
	}

	@Override
	public boolean hasStandardAttributes() {
		return false;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public Long getContactDirEntryId() {
		return contactDirEntryId;
	}

	public void setContactDirEntryId(Long contactDirEntryId) {
		this.contactDirEntryId = contactDirEntryId;
	}
}
