/*
 * Describes one contact directory of an organization: its name, an owner id and a default flag.
 * Its own id is read through getRecordId or getContactDirectoryId. validate requires the org id,
 * owner id, default flag and a name of at most 255 characters. Groups and entries carry a
 * contactDirectoryId of the kind this class exposes.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirectory extends Entity {

	private static final long serialVersionUID = 20250625001L;

	private static final String[] attributeNames = {
			"orgId",				// 1
			"name",
			"ownerId",
			"isDefault",
	};

	private Long orgId;
	private String name;
	private Long ownerId;
	private Boolean isDefault;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Inherited checks run first, then the fields in declaration order; the first failure throws.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("orgId", this.getOrgId());
		this.checkRequiredLength("name", this.getName(), 255);
		this.checkNotNull("ownerId", this.getOwnerId());
		this.checkNotNull("isDefault", this.getIsDefault());
	}

	/**
	 * Both getters return the inherited id; only the deprecated setRecordId sets it in this class.
	 */
	public Long getRecordId() {
		return super.getId();
	}

	@Deprecated
	public void setRecordId(Long recordId) {
		super.setId(recordId);
	}

	/** The id of the directory (column contactDirectoryId). */
	public Long getContactDirectoryId() {
		return super.getId();
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * Name lives in this class's field, so the overridden getter and setter have to change
	 * together.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) { this.name = name; }

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}
}
