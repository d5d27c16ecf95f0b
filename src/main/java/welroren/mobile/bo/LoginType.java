package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A login type (login method) of a SecSign ID, by the codes of {@link seltato.LoginMethod}: 1 two-factor,
 * 2 password, 3 two-step (password, then SecSign ID), 4 mail OTP with password, 5 TOTP with password,
 * 6 FIDO with password and 7 FIDO.
 */
public class LoginType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private static final String[] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	/**
	 * The arrays are indexed by code, and slot 0 is unused, so code 1 is the first entry. All
	 * arrays must have the same length as NAMES, because known() uses that length as its bound.
	 */
	private static final String[] NAMES = {null, "TWO_FACTOR", "PASSWORD", "TWO_STEP", "MAIL_OTP_WITH_PW", "TOTP_WITH_PW", "FIDO_WITH_PW", "FIDO"};
	private static final String[] LABELS = {null, "SecSign ID", "Password", "Password and SecSign ID", "Password and mail OTP",
			"Password and TOTP", "Password and FIDO", "FIDO"};
	private static final String[] DESCRIPTIONS = {null, "Two-factor login with the SecSign ID app",
			"Login with user name and password", "Two-step login with password and the SecSign ID app",
			"Login with password and a one-time password sent by mail", "Login with password and a time-based one-time password",
			"Login with password and a FIDO authenticator", "Login with a FIDO authenticator"};
	/** the name of the REST path (rest/login/v1/..., rest/onboarding/v1/...) of the login and onboarding step of each code */
	private static final String[] PATH_NAMES = {null, "SecSignId", "Password", "SecSignId", "MailOtp", "Totp", "Fido", "Fido"};
	/** the family of each code: the method it is a variant of, or the code itself (the login steps of one family stand for each other) */
	private static final int[] PARENTS = {0, 1, 2, 1, 4, 5, 7, 7};

	private static boolean known(long code) {
		// With 8 names, the known codes are 1 to 7. Zero, negative and larger codes are unknown.
		return code > 0 && code < NAMES.length;
	}

	/**
	 * @return the constant name of the code (as in {@link seltato.LoginMethod}), or null for an unknown code
	 */
	public static String getName(long code) {
		// The long is cast to int only after known() has limited it to 1..7, so a large long value
		// cannot wrap into a valid index.
		return known(code) ? NAMES[(int) code] : null;
	}

	public static String getTypeName(long code) {
		return getName(code);
	}

	/**
	 * @return a short label of the code, or an empty string for an unknown code
	 */
	public static String getLabel(long code) {
		// Unlike getName and getPathName, this returns "" for an unknown code, not null.
		return known(code) ? LABELS[(int) code] : "";
	}

	/**
	 * @return the description of the code, or an empty string for an unknown code
	 */
	public static String getDescription(long code) {
		return known(code) ? DESCRIPTIONS[(int) code] : "";
	}

	/**
	 * @return the name of the REST path of the login and onboarding step of the code, or null for an unknown code
	 */
	public static String getPathName(long code) {
		// Codes 1 and 3 share the path SecSignId, and codes 6 and 7 share Fido.
		return known(code) ? PATH_NAMES[(int) code] : null;
	}

	/**
	 * @return the code of the family of this one (itself for a method that is no variant), or null for an unknown code
	 */
	public static Integer getParentType(int code) {
		// A 0 in PARENTS means no family and gives null. Every known code currently has a nonzero
		// entry.
		return known(code) && PARENTS[code] != 0 ? Integer.valueOf(PARENTS[code]) : null;
	}

	public static boolean isEnabled(Integer code) {
		// Null and unknown codes are not enabled.
		return code != null && known(code.intValue());
	}

	/** Every known login type can be used to log in. */
	public static boolean isLoginAllowed(int code) {
		return known(code);
	}

	/** Every known login type can be set up when the account is created. */
	public static boolean isOnboardingAllowed(int code) {
		return known(code);
	}
}
