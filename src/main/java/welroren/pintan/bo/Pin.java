package welroren.pintan.bo;

import seltato.Entity;

import welroren.user.bo.UserId;

/**
 * The class Pin contains a Personal Identification Number (PIN) assigned to a user.
 * 
 */
public class Pin extends Entity {

	private static final long serialVersionUID = 20211117001L;

	private Long orgId;

	private Long userIdId;

	/**
	 * Is deprecated. This variable contains the PIN belonging to the entity.
	 */
	@Deprecated
	private String pin;

	private String password;

	private String salt;

	private String extAccountName;

	/**
	 * The state of the PIN account; 1 for an active account.
	 */
	private Long status;

	/**
	 * The associated user object. Only setUserId keeps it and userIdId in step; setUserIdId alone
	 * leaves this reference unchanged.
	 */
	private UserId userId;

	/**
	 * These names are what defAttributes reports, and their spelling (for example the lower-case
	 * "orgid") is not the Java field name. A new persisted field needs an entry here as well as
	 * accessors.
	 */
	private static final String[] attributeNames = { "orgid", "UserIdId", "Pin", "Password", "Salt",
			"ExtAccountName", "Status" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * @return the id of this PIN, the same as {@link #getId()}.
	 */
	public Long getPinId() {
		return getId();
	}

	// === FK ===============================================================================

	/**
	 * @return the id of the organization, this PIN belongs to.
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Sets the id of the organization, that this PIN belongs to.
	 * 
	 * @param orgId
	 *            Organization id
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @return the ID of {@link UserId} instance this PIN belongs to.
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Sets the ID of the {@link UserId} instance this PIN belongs to.
	 * 
	 * @param userIdId
	 *            User ID
	 */
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	// === Other Attributes ===============================================================

	/**
	 * @return returns the PIN (Personal Identification Number) assigned to the user.
	 */
	@Deprecated
	public String getPin() {
		// The plain PIN is reachable only through these deprecated accessors, next to the password
		// and salt fields.
		return pin;
	}

	/**
	 * setter for the PIN (Personal Identification Number) assigned to the user.
	 * 
	 * @param pin
	 *            PIN
	 */
	@Deprecated
	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * @return the PIN, as {@link #getPin()}.
	 */
	@SuppressWarnings("deprecation")
	public String getValue() {
		return getPin();
	}

	/**
	 * @return the password stored for this PIN.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password stored for this PIN.
	 * 
	 * @param password
	 *            Password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the salt stored for this PIN.
	 */
	public String getSalt() {
		return salt;
	}

	/**
	 * Sets the salt stored for this PIN.
	 * 
	 * @param salt
	 *            Salt
	 */
	public void setSalt(String salt) {
		this.salt = salt;
	}

	/**
	 * Answers with the external account name of the user to whom this PIN is assigned.
	 * 
	 * @return the account name of the user as associated to the PIN
	 */
	public String getExtAccountName() {
		return extAccountName;
	}

	/**
	 * Sets the external account name for which this PIN can be used.
	 * 
	 * @param extAccountName
	 *            ExtAccountName account name
	 */
	public void setExtAccountName(String extAccountName) {
		this.extAccountName = extAccountName;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	// === Associated Objects =============================================================

	/**
	 * @return the user to whom this PIN belongs to.
	 */
	public UserId getUserId() {
		return userId;
	}

	/**
	 * Sets the user to whom this PIN belongs to. This method also sets the FK attribute
	 * <code>UserIdId</code>.
	 * 
	 * @param userId
	 *            UserId User
	 */
	public void setUserId(UserId userId) {
		this.userId = userId;
		// Keeps the foreign key in step with the object. Passing null also clears userIdId, so an
		// earlier id is not left behind.
		this.setUserIdId((userId != null) ? userId.getId() : null);
	}

	@Override
	public String toString() {
		// The external account name comes first, followed by the inherited text. A null name
		// prints as "null" through string concatenation.
		return this.extAccountName + " (" + super.toString() + ")";
	}
	

	// === Aliases ==========================================================================

	/** The account name of the PIN access; the same as {@link #getExtAccountName()}. */
	public String getAccountName() {
		return extAccountName;
	}

	/** Same as {@link #setExtAccountName(String)}. */
	public void setAccountName(String accountName) {
		this.extAccountName = accountName;
	}

	/** The login name of the PIN access; the same as {@link #getAccountName()}. */
	public String getLoginName() {
		return getAccountName();
	}

	/** The stored (encrypted) PIN of older accounts; the same column as {@link #getPin()}. */
	public String getEncryptedPin() {
		return pin;
	}

	/** Same as {@link #setPin(String)}. */
	public void setEncryptedPin(String encryptedPin) {
		this.pin = encryptedPin;
	}

	/** The hash of the PIN; stored in the Password column, as {@link #getPassword()}. */
	public String getPinHash() {
		return password;
	}

	/** Same as {@link #setPassword(String)}. */
	public void setPinHash(String pinHash) {
		this.password = pinHash;
	}

	/** The salt of the PIN hash; the same as {@link #getSalt()}. */
	public String getPinSalt() {
		return salt;
	}

	/** Same as {@link #setSalt(String)}. */
	public void setPinSalt(String pinSalt) {
		this.salt = pinSalt;
	}
}
