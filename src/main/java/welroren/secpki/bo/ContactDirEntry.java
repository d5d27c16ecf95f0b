/*
 * Holds one contact in a contact directory: email, sign id, user link, name parts, department,
 * company and mobile number. validate requires the directory id and limits each string field to
 * 255 characters. A transient sourceType, not among the attributes, marks where an unsaved entry
 * came from.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirEntry extends Entity {

	private static final long serialVersionUID = 20250716001L;

	/**
	 * Ten names; the fields below are declared in a slightly different order (firstName before
	 * title), which does not affect this list.
	 */
	private static final String[] attributeNames = {
		"contactDirectoryId",	// 1
		"emailAddress",
		"secSignId",
		"userIdId",
		"title",
		"firstName",
		"lastName",
		"department",
		"companyName",
		"mobilePhoneNr",		// 10
	};

	private Long contactDirectoryId;
	private String emailAddress;
	private String secSignId;
	private Long userIdId;
	private String firstName;
	private String title;
	private String lastName;
	private String department;
	private String companyName;
	private String mobilePhoneNr;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Inherited checks run first. Only contactDirectoryId is required. The eight string fields are
	 * each checked with checkLength and a 255 limit. userIdId is not checked. Some lines read the
	 * field and others the getter, which here return the same value.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("contactDirectoryId", this.getContactDirectoryId());
		this.checkLength("emailAddress", this.emailAddress, 255);
		this.checkLength("secSignId", this.getSecSignId(), 255);
		this.checkLength("title", this.getTitle(), 255);
		this.checkLength("firstName", this.firstName, 255);
		this.checkLength("lastName", this.getLastName(), 255);
		this.checkLength("department", this.department, 255);
		this.checkLength("companyName", this.companyName, 255);
		this.checkLength("mobilePhoneNr", this.getMobilePhoneNr(), 255);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String name) {
		this.lastName = name;
	}

	public Long getContactDirectoryId() {
		return contactDirectoryId;
	}

	public void setContactDirectoryId(Long contactDirectoryId) {
		this.contactDirectoryId = contactDirectoryId;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartment() {
		return department;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	/**
	 * Not required by validate, so an entry need not be linked to a user.
	 */
	public Long getUserIdId() { return userIdId; }

	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }

	/**
	 * Where a transient entry comes from, e.g. 1 for one made from a contact request. Not stored.
	 */
	private transient Long sourceType;

	public Long getSourceType() { return sourceType; }

	public void setSourceType(Long sourceType) { this.sourceType = sourceType; }
}
