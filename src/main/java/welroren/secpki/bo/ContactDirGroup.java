/*
 * Names a group within a contact directory and says whether all of its members must sign. Its own
 * id is exposed under three names, all backed by the inherited id. validate requires the directory
 * id and a name of at most 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirGroup extends Entity {

	private static final long serialVersionUID = 20250616002L;

	private static final String[] attributeNames = {
		"contactDirectoryId",	// 1
		"name",
		"allMustSign",
		"dateCreated",
		"dateChanged",			// 5
		"createdBy",
		"modifiedBy",
	};

	private Long contactDirectoryId;
	private String name;
	private Boolean allMustSign;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Inherited checks run first; allMustSign may be null.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("contactDirectoryId", this.getContactDirectoryId());
		this.checkRequiredLength("name", this.getName(), 255);
	}

	/**
	 * getRecordId and getContactDirGroupId both return the inherited id.
	 */
	public Long getRecordId() {
		return super.getId();
	}

	@Deprecated
	public void setRecordId(Long recordId) {
		super.setId(recordId);
	}

	/** The id (column contactDirGroupId). */
	public Long getContactDirGroupId() {
		return super.getId();
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		super.setId(contactDirGroupId);
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public Boolean getAllMustSign() {
		return allMustSign;
	}

	public void setAllMustSign(Boolean allMustSign) {
		this.allMustSign = allMustSign;
	}

	/**
	 * Name is kept in this class's own field, so the overridden getter and setter must stay
	 * paired.
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
