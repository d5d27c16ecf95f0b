/*
 * Holds one organization's PIN/TAN policy as a stored entity keyed by the pair orgid and
 * policyTypeId, with no id column. Each name that defAttributes returns has a field of its own
 * with a getter and setter. Further accessors reach the same fields under other names, such as
 * names by meaning or names from the password policy form, so one field often has several setters.
 * The clone method copies all 27 stored fields into a new instance, and the two transient settings
 * at the end are kept apart from that.
 */
package welroren.pintan.bo;

import seltato.Entity;

public class PinTanAdmin extends Entity {

	private static final long serialVersionUID = 20230613001L;

	/**
	 * The 27 stored attribute names; a new setting needs an entry here, a field, accessors and a
	 * line in clone, or it is neither listed nor copied.
	 */
	private static final String[] attributeNames = { "orgid", "policyTypeId", "minPinLength",
			"maxPinLength", "pinLockLimit", "pinLockLimitOver", "pinLockLimitKeyE",
			"numericPIN", "appKeyProtectionId", "AccountActFlag", "AccountMinLength",
			"AccountMaxLength", "minNumDigits", "minNumCharacters", "minNumLowerCase",
			"minNumUpperCase", "allowedCharacters", "forbiddenChars", "forbidName",
			"allowKeyProtChange", "otpValiditySeconds", "otpEmailRenewAlwys", "allowDigits",
			"allowLowerCase", "allowUpperCase", "allowSpecialChars", "pinMaxAgeMinutes" };

	/**
	 * Together with policyTypeId this forms the key returned by getKeyAttributes.
	 */
	private Long orgId;

	private Long policyTypeId;

	/**
	 * Settings use wrapper types, so null means not set; the alias setters that take primitives
	 * autobox and so never store null.
	 */
	private Integer minPinLength;

	private Integer maxPinLength;

	/**
	 * Also read and written as getMaxFailures/setMaxFailures and getLockLimit/setLockLimit.
	 */
	private Integer pinLockLimit;

	/**
	 * Also written by setLockoutMode and setLockLimitOverall, so both names change the same value.
	 */
	private Integer pinLockLimitOver;

	private Integer pinLockLimitKeyE;

	private Boolean numericPIN;

	private Long appKeyProtectionId;

	private Boolean accountActFlag;

	private Integer accountMinLength;

	private Integer accountMaxLength;

	private Integer minNumDigits;

	/**
	 * Read and written as the minimum of special characters through
	 * getMinNumSpecialChar/setMinNumSpecialChar.
	 */
	private Integer minNumCharacters;

	private Integer minNumLowerCase;

	private Integer minNumUpperCase;

	private String allowedCharacters;

	/**
	 * Also written by setConfusableChars.
	 */
	private String forbiddenChars;

	private Boolean forbidName;

	private Integer otpValiditySeconds;

	private Boolean allowKeyProtChange;

	/**
	 * Also written by setOneTimeUse and setOtpEmailRenewAlways.
	 */
	private Boolean otpEmailRenewAlwys;

	private Boolean allowDigits;

	private Boolean allowLowerCase;

	private Boolean allowUpperCase;

	private Boolean allowSpecialChars;

	/**
	 * A Long, while setExpiryMinutes takes an int and widens it.
	 */
	private Long pinMaxAgeMinutes;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * With no id attribute, the entity is identified by the columns from getKeyAttributes.
	 */
	@Override
	public boolean hasIdAttribute() {
		return false;
	}

	@Override
	public String getKeyAttributes() {
		// Comma-separated key columns, spelled as the first two entries of attributeNames.
		return "orgid,policyTypeId";
	}

	@Override
	public boolean hasDefaultAttributes() {
		return false;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPolicyTypeId() {
		return policyTypeId;
	}

	public void setPolicyTypeId(Long policyTypeId) {
		this.policyTypeId = policyTypeId;
	}

	public Long getAppKeyProtectionId() {
		return appKeyProtectionId;
	}

	/**
	 * Stores the value as given; setGlobalPinId and setAppKeyProtection write the same field.
	 */
	public void setAppKeyProtectionId(Long appKeyProtIdId) {
		this.appKeyProtectionId = appKeyProtIdId;
	}

	public Integer getMinPinLength() {
		return minPinLength;
	}

	public void setMinPinLength(Integer minPinLength) {
		this.minPinLength = minPinLength;
	}

	public Integer getMaxPinLength() {
		return maxPinLength;
	}

	public void setMaxPinLength(Integer maxPinLength) {
		this.maxPinLength = maxPinLength;
	}

	public Integer getPinLockLimit() {
		return pinLockLimit;
	}

	public void setPinLockLimit(Integer pinLockLimit) {
		this.pinLockLimit = pinLockLimit;
	}

	public Boolean getAccountActFlag() {
		return accountActFlag;
	}

	public void setAccountActFlag(Boolean accountActFlag) {
		this.accountActFlag = accountActFlag;
	}

	public Integer getAccountMinLength() {
		return accountMinLength;
	}

	public void setAccountMinLength(Integer accountMinLength) {
		this.accountMinLength = accountMinLength;
	}

	public Integer getAccountMaxLength() {
		return accountMaxLength;
	}

	public void setAccountMaxLength(Integer accountMaxLength) {
		this.accountMaxLength = accountMaxLength;
	}

	public Integer getMinNumDigits() {
		return minNumDigits;
	}

	public void setMinNumDigits(Integer minNumDigits) {
		this.minNumDigits = minNumDigits;
	}

	public Integer getMinNumCharacters() {
		return minNumCharacters;
	}

	public void setMinNumCharacters(Integer minNumCharacters) {
		this.minNumCharacters = minNumCharacters;
	}

	public Integer getMinNumLowerCase() {
		return minNumLowerCase;
	}

	public void setMinNumLowerCase(Integer minNumLowerCase) {
		this.minNumLowerCase = minNumLowerCase;
	}

	public Integer getMinNumUpperCase() {
		return minNumUpperCase;
	}

	public void setMinNumUpperCase(Integer minNumUpperCase) {
		this.minNumUpperCase = minNumUpperCase;
	}

	public String getAllowedCharacters() {
		return allowedCharacters;
	}

	public void setAllowedCharacters(String allowedCharacters) {
		this.allowedCharacters = allowedCharacters;
	}

	public String getForbiddenChars() {
		return forbiddenChars;
	}

	public void setForbiddenChars(String forbiddenChars) {
		this.forbiddenChars = forbiddenChars;
	}

	public Boolean getForbidName() {
		return forbidName;
	}

	public void setForbidName(Boolean forbidName) {
		this.forbidName = forbidName;
	}

	public Integer getPinLockLimitOver() {
		return pinLockLimitOver;
	}

	public void setPinLockLimitOver(Integer pinLockLimitOver) {
		this.pinLockLimitOver = pinLockLimitOver;
	}

	public Integer getPinLockLimitKeyE() {
		return pinLockLimitKeyE;
	}

	public void setPinLockLimitKeyE(Integer pinLockLimitKeyE) {
		this.pinLockLimitKeyE = pinLockLimitKeyE;
	}

	public Boolean getNumericPIN() {
		return numericPIN;
	}

	public void setNumericPIN(Boolean numericPIN) {
		this.numericPIN = numericPIN;
	}

	public Boolean getAllowSpecialChars() {
		return allowSpecialChars;
	}

	public void setAllowSpecialChars(Boolean allowSpecialChars) {
		this.allowSpecialChars = allowSpecialChars;
	}

	public Integer getOtpValiditySeconds() {
		return otpValiditySeconds;
	}

	public void setOtpValiditySeconds(Integer otpValiditySeconds) {
		this.otpValiditySeconds = otpValiditySeconds;
	}

	public Boolean getAllowKeyProtChange() {
		return allowKeyProtChange;
	}

	public void setAllowKeyProtChange(Boolean allowKeyProtChange) {
		this.allowKeyProtChange = allowKeyProtChange;
	}

	public Boolean getOtpEmailRenewAlwys() {
		return otpEmailRenewAlwys;
	}

	public void setOtpEmailRenewAlwys(Boolean otpEmailRenewAlwys) {
		this.otpEmailRenewAlwys = otpEmailRenewAlwys;
	}

	public Boolean getAllowDigits() {
		return allowDigits;
	}

	public void setAllowDigits(Boolean allowDigits) {
		this.allowDigits = allowDigits;
	}

	public Boolean getAllowLowerCase() {
		return allowLowerCase;
	}

	public void setAllowLowerCase(Boolean allowLowerCase) {
		this.allowLowerCase = allowLowerCase;
	}

	public Boolean getAllowUpperCase() {
		return allowUpperCase;
	}

	public void setAllowUpperCase(Boolean allowUpperCase) {
		this.allowUpperCase = allowUpperCase;
	}

	public Long getPinMaxAgeMinutes() {
		return pinMaxAgeMinutes;
	}

	public void setPinMaxAgeMinutes(Long pinMaxAgeMinuts) {
		this.pinMaxAgeMinutes = pinMaxAgeMinuts;
	}

	/**
	 * Builds a new instance through the setters instead of super.clone, so only the fields
	 * declared here are copied. Sharing Long, Integer, Boolean and String references is harmless
	 * because these types are immutable. The transient globalPinActive and validationPeriod keep
	 * their defaults of false and 0 in the copy.
	 */
	@Override
	public Object clone() {
		PinTanAdmin clone = new PinTanAdmin();

		clone.setOrgId(getOrgId());
		clone.setPolicyTypeId(getPolicyTypeId());
		clone.setMinPinLength(getMinPinLength());
		clone.setMaxPinLength(getMaxPinLength());
		clone.setPinLockLimit(getPinLockLimit());
		clone.setPinLockLimitOver(getPinLockLimitOver());
		clone.setPinLockLimitKeyE(getPinLockLimitKeyE());
		clone.setAccountActFlag(getAccountActFlag());
		clone.setAccountMinLength(getAccountMinLength());
		clone.setAccountMaxLength(getAccountMaxLength());
		clone.setMinNumDigits(getMinNumDigits());
		clone.setMinNumCharacters(getMinNumCharacters());
		clone.setMinNumLowerCase(getMinNumLowerCase());
		clone.setMinNumUpperCase(getMinNumUpperCase());
		clone.setAllowedCharacters(getAllowedCharacters());
		clone.setForbiddenChars(getForbiddenChars());
		clone.setForbidName(getForbidName());
		clone.setNumericPIN(getNumericPIN());
		clone.setAppKeyProtectionId(getAppKeyProtectionId());
		clone.setAllowSpecialChars(getAllowSpecialChars());

		// Copies the one-time code and character-class settings, which completes the 27 stored
		// fields.
		clone.setOtpValiditySeconds(getOtpValiditySeconds());
		clone.setAllowKeyProtChange(getAllowKeyProtChange());
		clone.setOtpEmailRenewAlwys(getOtpEmailRenewAlwys());
		clone.setAllowDigits(getAllowDigits());
		clone.setAllowLowerCase(getAllowLowerCase());
		clone.setAllowUpperCase(getAllowUpperCase());
		clone.setPinMaxAgeMinutes(getPinMaxAgeMinutes());

		return clone;

	}


	// The PIN/TAN code names the policy settings by their meaning; they are stored in the
	// columns below.

	/** The policy type (1 PIN account, 4 global PIN, 5/6/8 one-time codes, 9 ...). */
	public Long getPolicyType() {
		// Reads policyTypeId, which is half of the key, so setPolicyType changes the identity of
		// the entity.
		return policyTypeId;
	}

	public void setPolicyType(Long policyType) {
		this.policyTypeId = policyType;
	}

	/**
	 * The primitive argument is autoboxed into the Boolean field; setLowerCaseAllowed,
	 * setUpperCaseAllowed and setSpecialCharsAllowed work the same way.
	 */
	public void setDigitsAllowed(boolean allowed) {
		this.allowDigits = allowed;
	}

	public void setLowerCaseAllowed(boolean allowed) {
		this.allowLowerCase = allowed;
	}

	public void setUpperCaseAllowed(boolean allowed) {
		this.allowUpperCase = allowed;
	}

	public void setSpecialCharsAllowed(boolean allowed) {
		this.allowSpecialChars = allowed;
	}

	/** What happens when the failure limit is reached (0 lock, 1 lock until reset). */
	public void setLockoutMode(int lockoutMode) {
		// Writes pinLockLimitOver, the field that getLockLimitOverall and getPinLockLimitOver
		// return.
		this.pinLockLimitOver = lockoutMode;
	}

	/** How long a one-time code is valid. */
	public void setValiditySeconds(int seconds) {
		// Writes otpValiditySeconds; for example, setValiditySeconds(300) makes
		// getOtpValiditySeconds return 300.
		this.otpValiditySeconds = seconds;
	}

	/** Whether a code is renewed after each use. */
	public void setOneTimeUse(boolean oneTimeUse) {
		// Stores the flag in otpEmailRenewAlwys.
		this.otpEmailRenewAlwys = oneTimeUse;
	}

	/** Whether a new account has to be activated. */
	public Boolean getActivationRequired() {
		// Returns accountActFlag, the field behind getAccountActFlag.
		return accountActFlag;
	}

	public void setActivationRequired(Boolean activationRequired) {
		this.accountActFlag = activationRequired;
	}

	public Integer getMinAccountLength() {
		return accountMinLength;
	}

	public void setMinAccountLength(Integer length) {
		this.accountMinLength = length;
	}

	public Integer getMaxAccountLength() {
		return accountMaxLength;
	}

	public void setMaxAccountLength(Integer length) {
		this.accountMaxLength = length;
	}

	/** Same as {@link #getMinAccountLength()}. */
	public Integer getMinAccountNameLength() {
		// Delegates to getMinAccountLength, which reads accountMinLength.
		return getMinAccountLength();
	}

	/** Same as {@link #getMaxAccountLength()}. */
	public Integer getMaxAccountNameLength() {
		return getMaxAccountLength();
	}

	/** The failed authentications after which the PIN is locked. */
	public Integer getMaxFailures() {
		// Returns pinLockLimit, the same value as getPinLockLimit and getLockLimit.
		return pinLockLimit;
	}

	public void setMaxFailures(Integer maxFailures) {
		this.pinLockLimit = maxFailures;
	}

	/** After how many minutes the PIN has to be changed. */
	public void setExpiryMinutes(int minutes) {
		// Widens the int through Long.valueOf, so setExpiryMinutes(1440) stores 1440L; the value
		// is stored without any range check.
		this.pinMaxAgeMinutes = Long.valueOf(minutes);
	}

	/** The characters left out of generated codes because they are easily confused. */
	public void setConfusableChars(String chars) {
		this.forbiddenChars = chars;
	}

	/** A PIN of exactly this length. */
	public void setPinLength(int length) {
		// Sets both bounds to the same value, so setPinLength(6) gives minimum 6 and maximum 6; a
		// later setMinLength or setMaxLength changes only one of them.
		setMinPinLength(length);
		setMaxPinLength(length);
	}

	public void setMinDigits(int digits) {
		// The int is autoboxed into the Integer field, so this setter can't clear the value to
		// null.
		this.minNumDigits = digits;
	}

	public void setMinUpperCaseLetters(int letters) {
		this.minNumUpperCase = letters;
	}

	public void setMinLowerCaseLetters(int letters) {
		this.minNumLowerCase = letters;
	}

	public void setAllowedChars(String chars) {
		this.allowedCharacters = chars;
	}

	/** The global PIN protecting the app keys; the app key protection id. */
	public void setGlobalPinId(Long globalPinId) {
		// Writes appKeyProtectionId, the field that getAppKeyProtectionId returns.
		this.appKeyProtectionId = globalPinId;
	}

	/** Whether the users may change the protection of their app keys (global PIN access). */
	public void setGlobalPinAccess(boolean access) {
		// Writes allowKeyProtChange, the field that getAllowKeyProtChange returns.
		this.allowKeyProtChange = access;
	}

	// Settings of the global PIN policy that have no column; they hold for the running policy only.

	private transient boolean globalPinActive;

	/**
	 * The transient fields have no entry in attributeNames and are skipped by Java serialization
	 * and by clone; they start as false and 0.
	 */
	private transient int validationPeriod;

	public boolean isGlobalPinActive() {
		return globalPinActive;
	}

	public void setGlobalPinActive(boolean active) {
		this.globalPinActive = active;
	}

	/** The period (minutes) a validated global PIN stays valid. */
	public int getValidationPeriod() {
		return validationPeriod;
	}

	public void setValidationPeriod(int minutes) {
		this.validationPeriod = minutes;
	}
	// Names of the password policy form for the same settings.

	public Integer getMinLength() {
		// Reads minPinLength, the same field as getMinPinLength; getMaxLength likewise reads
		// maxPinLength.
		return minPinLength;
	}

	public void setMinLength(Integer minLength) {
		this.minPinLength = minLength;
	}

	public Integer getMaxLength() {
		return maxPinLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxPinLength = maxLength;
	}

	public Integer getLockLimit() {
		return pinLockLimit;
	}

	public void setLockLimit(Integer lockLimit) {
		this.pinLockLimit = lockLimit;
	}

	public Integer getLockLimitOverall() {
		return pinLockLimitOver;
	}

	public void setLockLimitOverall(Integer lockLimitOverall) {
		this.pinLockLimitOver = lockLimitOverall;
	}

	/**
	 * Returns pinLockLimitKeyE, the same field as getPinLockLimitKeyE.
	 */
	public Integer getLockLimitKeyExchange() {
		return pinLockLimitKeyE;
	}

	public void setLockLimitKeyExchange(Integer lockLimitKeyExchange) {
		this.pinLockLimitKeyE = lockLimitKeyExchange;
	}

	/** The minimum number of special characters (stored as minNumCharacters). */
	public Integer getMinNumSpecialChar() {
		// Returns minNumCharacters, the same field as getMinNumCharacters.
		return minNumCharacters;
	}

	public void setMinNumSpecialChar(Integer minNumSpecialChar) {
		this.minNumCharacters = minNumSpecialChar;
	}

	/**
	 * Writes numericPIN, so it matches setNumericPIN; setForbidNames below writes forbidName in
	 * the same way.
	 */
	public void setNumericPin(Boolean numericPin) {
		this.numericPIN = numericPin;
	}

	public void setForbidNames(Boolean forbidNames) {
		this.forbidName = forbidNames;
	}

	public void setAppKeyProtection(Long appKeyProtection) {
		this.appKeyProtectionId = appKeyProtection;
	}

	public void setOtpEmailRenewAlways(Boolean otpEmailRenewAlways) {
		this.otpEmailRenewAlwys = otpEmailRenewAlways;
	}
}
