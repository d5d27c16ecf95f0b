/*
 * Grants access to a contact directory, to a user id or an organization id, with add and edit
 * permission flags. The sharer is recorded as the record's creator.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirShare
		extends Entity {
	
	private static final long serialVersionUID = 20250613001L;

	private static final String[] attributeNames = {
		"contactDirectoryId",	// 1
		"sharedWithUserIdId",
		"sharedWithOrgId",
		"allowAdd",
		"allowEdit",			// 5
		"dateCreated",			// 6
		"createdBy",			// 7
	};

	/**
	 * sharedWithUserIdId and sharedWithOrgId are optional; the other three fields are required.
	 */
	private Long contactDirectoryId;
	private Long sharedWithUserIdId;
	private Long sharedWithOrgId;
	private Boolean allowAdd;
	private Boolean allowEdit;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Both permission flags must be non-null. Neither target is required, so a share with no user
	 * and no org, or with both, passes validate.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("contactDirectoryId", this.getContactDirectoryId());
		this.checkNotNull("allowAdd", this.allowAdd);
		this.checkNotNull("allowEdit", this.allowEdit);
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public void setSharedWithUserIdId(Long sharedWithUserIdId) {
		this.sharedWithUserIdId = sharedWithUserIdId;
	}

	public Long getSharedWithUserIdId() {
		return sharedWithUserIdId;
	}

	public void setSharedWithOrgId(Long sharedWithOrgId) {
		this.sharedWithOrgId = sharedWithOrgId;
	}

	public Long getSharedWithOrgId() {
		return sharedWithOrgId;
	}

	public Boolean getAllowAdd() {
		return allowAdd;
	}

	public void setAllowAdd(Boolean allowAdd) {
		this.allowAdd = allowAdd;
	}

	public Boolean getAllowEdit() {
		return allowEdit;
	}

	public void setAllowEdit(Boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

	/** The user who shares the directory: the creator of the share, same as {@link #setCreatedBy(Long)}. */
	public void setOwnerUserIdId(Long ownerUserIdId) {
		setCreatedBy(ownerUserIdId);
	}
}
