package seltato;

/**
 * One entry found in the contact directories (address books) of a user, or an external user
 * found in the database, as the participant search, the mail service and the contact requests
 * read it.
 */
public class ContactEntry extends TransferObject {

	/**
	 * Serialized entries written under another value fail to read back with an
	 * InvalidClassException. Change it only together with the serialized form of the fields.
	 */
	private static final long serialVersionUID = 20250801001L;

	/** SecSignID name of the contact, when it has one. */
	private String secSignId;
	/**
	 * Every field starts as null, and the setters store values as given, with no check or
	 * trimming. Readers must allow any field to be null.
	 */
	private String emailAddress;
	private String userName;
	private String firstName;
	private String lastName;
	private String organization;
	private String title;
	private String country;
	private String city;
	/** State of the contact request between the searching user and this contact. */
	private Long parentId;
	/** Name of the contact directory (address book) the entry comes from. */
	private String contactDirectoryName;
	/** Id of the contact directory entry. */
	private Long directoryId;
	/** Id of the contact directory group the entry was found in. */
	private Long groupId;

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getContactDirectoryName() {
		return contactDirectoryName;
	}

	public void setContactDirectoryName(String contactDirectoryName) {
		this.contactDirectoryName = contactDirectoryName;
	}

	public Long getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(Long directoryId) {
		this.directoryId = directoryId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
