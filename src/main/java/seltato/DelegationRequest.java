package seltato;

/**
 * The delegate a signer hands a portfolio step to: an internal user, or an external person
 * with e-mail address and authentication phone number.
 */
public class DelegationRequest extends TransferObject {

	/**
	 * Serialized instances are matched by this number; changing it breaks reading instances
	 * written with the old one.
	 */
	private static final long serialVersionUID = 20250801001L;

	/** The user the step is delegated to; null for an external delegate. */
	private Long delegateUserId;
	/** The SecSignID name of an internal delegate. */
	private String note;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private String organizationName;
	/** The country code of the authentication phone number of an external delegate. */
	private String phone;
	/** The rest of the authentication phone number of an external delegate. */
	private String street;
	/** The full authentication phone number of the delegate. */
	private String postalCode;

	/**
	 * Null marks an external delegate, who is then described by the e-mail address, name and phone
	 * fields.
	 */
	public Long getDelegateUserId() {
		return delegateUserId;
	}

	public void setDelegateUserId(Long delegateUserId) {
		this.delegateUserId = delegateUserId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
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

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	/**
	 * Unlike in DelegateRequest, where getStreet gives the country and getPhone the number, here
	 * phone holds the country code and street the rest, so copy between the two field by field.
	 */
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * Holds the whole number, while phone and street hold its parts.
	 */
	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
