/*
 * Implements the account side of an ID server on caller-supplied JDBC connections: account rows
 * with their user, person, status and profile, registered mobile devices, policy-checked
 * passwords, one-time passwords by mail and SMS, tickets, restore codes, soft sign units and
 * certificates from the organisation's CA, and authentication sessions that a service opens and a
 * device answers. Database work goes through DAO objects built fresh for each call. Sessions,
 * one-time values, tickets, name reservations and login times live only in this object's
 * concurrent maps and are lost on restart; one-time values, tickets and reservations are keyed by
 * organisation id plus a lower-cased name or address. Many public methods are aliases of one
 * implementation, and the private methods ending in S throw StatusException, which the wrappers at
 * the end turn into CodedAuthException.
 */
package seltato;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Pattern;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdOtp;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * The account service of the ID server: SecSign ID accounts and their profiles, the mobile devices
 * bound to them, passwords, one-time passwords by mail and SMS, restore codes and lock tickets, and
 * the authentication sessions that a service starts and the user's mobile device answers.
 * <p>
 * Authentication sessions live in memory: a session is pending until the device fetches,
 * confirms or denies it, or until it expires. Sessions states are those of
 * {@link MessageNames#getSessionStateName(int)}.
 */
public class AccountService {

	/** Session states, see {@link MessageNames#getSessionStateName(int)}. */
	public static final int SESSION_STATE_NOSTATE = 0;
	/**
	 * A new session starts PENDING; getSessionForSecSignId moves it to FETCHED when the device
	 * picks it up, and only these two states can still be answered or turn EXPIRED.
	 */
	public static final int SESSION_STATE_PENDING = 1;
	/**
	 * Set only lazily by session() when a PENDING or FETCHED session is read after its expiry
	 * time; there is no timer that expires sessions.
	 */
	public static final int SESSION_STATE_EXPIRED = 2;
	public static final int SESSION_STATE_AUTHENTICATED = 3;
	public static final int SESSION_STATE_DENIED = 4;
	public static final int SESSION_STATE_SUSPENDED = 5;
	public static final int SESSION_STATE_CANCELED = 6;
	public static final int SESSION_STATE_FETCHED = 7;
	/**
	 * This class never stores INVALID in a session; stateOf reports it for an unknown id or for a
	 * session of another organisation.
	 */
	public static final int SESSION_STATE_INVALID = 8;

	/** User status types (UserStatus.userStatusTypeId) this service reads and sets. */
	public static final int USER_STATUS_ACTIVE = 1;
	/**
	 * isBlocked treats LOCKED and LOCKED_PERMANENTLY alike; this class itself only ever records
	 * LOCKED (lockAccount) and ACTIVE (unlockAccount).
	 */
	public static final int USER_STATUS_LOCKED = 2;
	public static final int USER_STATUS_LOCKED_PERMANENTLY = 3;

	/** Policy types of PinTanAdmin that this service reads. */
	public static final int POLICY_PASSWORD = 2;
	/**
	 * Used by createCertificate to generate the PKCS#12 password of a new key when the caller
	 * gives none.
	 */
	public static final int POLICY_INIT_PASSWORD = 3;
	public static final int POLICY_MOBILE_PIN = 4;
	/**
	 * newOtp reads this policy for SMS codes and the next one for mail codes; each gives the
	 * code's format and its validity in seconds.
	 */
	public static final int POLICY_SMS_OTP = 5;
	public static final int POLICY_MAIL_OTP = 6;

	/** Login type of a SecSign ID that may use a one-time password by mail. */
	public static final int LOGIN_TYPE_MAIL_OTP = 5;

	/** Failed device authentications after which the account is locked. */
	private static final int MAX_FAILED_AUTHS = 10;
	/** Lifetime of an authentication session. */
	private static final long AUTH_SESSION_LIFETIME_MS = 5L * 60L * 1000L;
	/** Default validity of a one-time password when the policy gives none. */
	private static final int DEFAULT_OTP_VALIDITY_SECONDS = 600;
	/** Validity of lock and e-mail confirmation tickets. */
	private static final long TICKET_VALIDITY_MS = 24L * 60L * 60L * 1000L;

	/**
	 * One shared SecureRandom for every random value here: ids, tickets, one-time passwords,
	 * generated passwords, restore codes and pass icon indexes. SecureRandom may be used from
	 * several threads at once.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String DIGITS = "0123456789";
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String SPECIAL = "!$%&()*+-.:;=?@_";
	/**
	 * ID_CHARS is the plain concatenation of the three alphabets above; ids, secrets and tickets
	 * draw from it, so they contain no special characters.
	 */
	private static final String ID_CHARS = DIGITS + LOWER + UPPER;
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$");
	/**
	 * One to 255 characters, each a letter or digit of any script or one of . _ @ + -. "ü.user-1"
	 * passes; a space, slash or an empty name fails.
	 */
	private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\p{L}\\p{N}._@+-]{1,255}$");

	private final AppContext context;
	/**
	 * Seeded with the low 32 bits of the start time in milliseconds times 1000, and
	 * incrementAndGet returns seed + 1 first; a seed whose low bits are 5 gives 5000 and the first
	 * session id 5001. The result always fits a long and is never negative, so no session ever
	 * gets id -1.
	 */
	private final AtomicLong nextAuthSessionId = new AtomicLong((System.currentTimeMillis() & 0xFFFFFFFFL) * 1000L);
	/**
	 * Session id to session. Entries leave this map only in removeOldSessions, which drops the
	 * matching owner entry with it.
	 */
	private final Map<Long, AuthSession2> authSessions = new ConcurrentHashMap<>();
	/**
	 * Session id to "orgId/lower-cased user name", the key findAuthSession compares to find the
	 * sessions of an account without reading each session's fields.
	 */
	private final Map<Long, String> authSessionOwners = new ConcurrentHashMap<>();
	/** One-time passwords sent by mail or SMS, key: orgId + '/' + channel + '/' + address. */
	private final Map<String, OtpEntry> otps = new ConcurrentHashMap<>();
	/** Lock and confirmation tickets, key: orgId + '/' + purpose + '/' + user name. */
	private final Map<String, OtpEntry> tickets = new ConcurrentHashMap<>();
	/** Usernames reserved for an account under construction, key: orgId + '/' + user name. */
	private final Map<String, Long> reservedNames = new ConcurrentHashMap<>();
	/** Device auth tokens by device id. */
	private final Map<String, Long> lastLogins = new ConcurrentHashMap<>();

	/** Challenges sent to mobile devices and not yet answered, per organisation. */
	public final PerOrg<Map<BinaryData, AuthContext>> challenges = new PerOrg<>(ConcurrentHashMap::new);
	/** Objects to synchronise the answers to the sessions of an organisation on. */
	public final PerOrg<Object> sessionLocks = new PerOrg<>(Object::new);

	/**
	 * The push queues and the OAuth client are built lazily by synchronized getters, which start
	 * each queue once and then hand out the same instance.
	 */
	private ApsQueue iosPushQueue;
	private ApsQueue osxPushQueue;
	private GcmPushQueue gcmPushQueue;
	private OAuthClient oAuthClient;

	/** One value per organisation, made on first use. */
	public static final class PerOrg<T> {
		/**
		 * A null organisation id is stored under 0, so forOrg(null) and forOrg(0L) return the same
		 * object.
		 */
		private final Map<Long, T> values = new ConcurrentHashMap<>();
		private final java.util.function.Supplier<T> factory;

		PerOrg(java.util.function.Supplier<T> factory) {
			this.factory = factory;
		}

		public T forOrg(Long orgId) {
			// computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so
			// concurrent first calls for one organisation still share a single value.
			return values.computeIfAbsent(orgId == null ? Long.valueOf(0L) : orgId, k -> factory.get());
		}
	}

	/** A one-time value with its expiry and the e-mail address or phone number it went to. */
	private static final class OtpEntry {
		final String value;
		/**
		 * Absolute expiry in epoch milliseconds; the pending phone change stored by sendSmsOtpS
		 * uses Long.MAX_VALUE, so that entry never expires by time.
		 */
		final long expires;
		/**
		 * Where the value went; verifySmsOtpS reads it to learn the new phone number, and
		 * getUnconfirmedEmails hashes it.
		 */
		final String target;

		OtpEntry(String value, long expires, String target) {
			this.value = value;
			this.expires = expires;
			this.target = target;
		}

		boolean matches(String candidate) {
			// A null candidate fails, and the expiry instant itself still counts as valid. Only
			// the candidate is trimmed, so "ab12 " matches "ab12"; the comparison is
			// case-sensitive. MessageDigest.isEqual compares in time that does not depend on where
			// the first differing byte is.
			return candidate != null && System.currentTimeMillis() <= expires
					&& MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8), candidate.trim().getBytes(StandardCharsets.UTF_8));
		}
	}

	public AccountService(AppContext context) {
		this.context = context;
	}

	public AppContext getContext() {
		return context;
	}

	// ---------------------------------------------------------------- DAOs

	private SecSignIdBL secSignIds() {
		// Each accessor builds a new DAO on every call; the connection is handed to each operation
		// rather than kept in the DAO.
		return new SecSignIdBL(context, null);
	}

	private MobileDeviceDao devices() {
		return new MobileDeviceDao(context, null);
	}

	private IdProfileDao profiles() {
		return new IdProfileDao(context, null);
	}

	private UserIdService2 users() {
		return new UserIdService2(context, null);
	}

	private PinTanAdminDao policies() {
		return new PinTanAdminDao(context, null);
	}

	private CertServiceMgrDao certServiceMgrs() {
		return new CertServiceMgrDao(context, null);
	}

	/**
	 * Writes the values of the account into its row (found by its id); its organisation stays, as
	 * SecSignIdBL changes no organisation of a SecSign ID.
	 */
	private void updateAccount(SecSignID account, Connection con) throws StatusException {
		// A template with only the id set, so the update matches the account's row by id alone.
		SecSignID where = new SecSignID();
		where.setId(account.getId());
		try {
			secSignIds().updateObjectWhere(BusinessLogic.copyBoAttributes(account, new SecSignID(), "getOrgId"), where, con);
		} catch (SQLException e) {
			// failure passes a StatusException through unchanged and wraps the SQLException in a
			// new one.
			throw failure("Could not update the SecSign ID " + account.getUserName(), e);
		}
	}

	/**
	 * Returns rather than throws so callers write "throw failure(...)" and the compiler sees the
	 * branch end. A StatusException comes back as it is, keeping its status code such as 409; any
	 * other exception becomes a new StatusException whose message is msg, ": " and the cause's
	 * message.
	 */
	private static StatusException failure(String msg, Exception e) {
		if (e instanceof StatusException) {
			return (StatusException) e;
		}
		return new StatusException(msg + ": " + e.getMessage(), e);
	}

	// ---------------------------------------------------------------- random values

	private static String randomString(String alphabet, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn independently and uniformly from the alphabet; a length of 0
			// gives "", and an empty alphabet makes nextInt(0) throw IllegalArgumentException.
			sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	private static int intOr(Integer value, int def) {
		return value == null ? def : value.intValue();
	}

	private static boolean boolOr(Boolean value, boolean def) {
		return value == null ? def : value.booleanValue();
	}

	/**
	 * Makes a random value that follows a PIN/password policy: its length, the character classes
	 * allowed and the minimum count of each class.
	 */
	private static String generateForPolicy(PinTanAdmin policy, int defaultLength, boolean numericDefault) {
		if (policy == null) {
			// Without a policy the value is defaultLength characters of digits or of the
			// alphanumeric ID alphabet, with no minimum counts.
			return randomString(numericDefault ? DIGITS : ID_CHARS, defaultLength);
		}
		// A missing minimum falls back to the default length, and a missing maximum to the
		// minimum; max is never below min.
		int min = intOr(policy.getMinPinLength(), defaultLength);
		int max = Math.max(min, intOr(policy.getMaxPinLength(), min));
		// The default length clamped into [min, max]. With default 12, min 8, max 10: max(12, 8) =
		// 12, min(10, 12) = 10, result 10. With min 16 and no max: max = 16, result 16. With no
		// min and max 20: min = 12, result 12.
		int length = Math.max(min, Math.min(max, Math.max(defaultLength, min)));
		// A policy without the numeric flag keeps the caller's default: digits for OTPs and PINs,
		// mixed for passwords.
		boolean numeric = boolOr(policy.getNumericPIN(), numericDefault);
		String allowed = policy.getAllowedCharacters();
		String forbidden = policy.getForbiddenChars() == null ? "" : policy.getForbiddenChars();
		StringBuilder alphabet = new StringBuilder();
		// A non-empty allowed-characters string replaces the whole class selection below,
		// including the numeric choice.
		if (allowed != null && !allowed.isEmpty()) {
			alphabet.append(allowed);
		} else if (numeric) {
			alphabet.append(DIGITS);
		} else {
			// Digits, lower and upper case are on unless the policy switches them off; special
			// characters are off unless it switches them on.
			if (boolOr(policy.getAllowDigits(), true)) {
				alphabet.append(DIGITS);
			}
			if (boolOr(policy.getAllowLowerCase(), true)) {
				alphabet.append(LOWER);
			}
			if (boolOr(policy.getAllowUpperCase(), true)) {
				alphabet.append(UPPER);
			}
			if (boolOr(policy.getAllowSpecialChars(), false)) {
				alphabet.append(SPECIAL);
			}
		}
		String chars = removeChars(alphabet.toString(), forbidden);
		// When forbidden characters remove everything, for example allowed "ab" with forbidden
		// "ab", the filler alphabet falls back to the ten digits.
		if (chars.isEmpty()) {
			chars = DIGITS;
		}
		List<Character> out = new ArrayList<>();
		// Minimum counts apply only to non-numeric values. Each required character comes from its
		// whole class minus the forbidden ones, not from the alphabet built above; a class emptied
		// by the forbidden list adds nothing.
		if (!numeric) {
			addRequired(out, removeChars(DIGITS, forbidden), intOr(policy.getMinNumDigits(), 0));
			addRequired(out, removeChars(LOWER, forbidden), intOr(policy.getMinNumLowerCase(), 0));
			addRequired(out, removeChars(UPPER, forbidden), intOr(policy.getMinNumUpperCase(), 0));
			addRequired(out, removeChars(SPECIAL, forbidden), intOr(policy.getMinNumCharacters(), 0));
		}
		// Fills up to the target length from the alphabet; when the minimums already exceed it
		// nothing is added, so length 8 with minimums of 4 digits, 4 lower and 2 upper yields 10
		// characters.
		while (out.size() < length) {
			out.add(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		// Shuffling moves the required characters, added in class order, to random positions.
		java.util.Collections.shuffle(out, RANDOM);
		StringBuilder sb = new StringBuilder(out.size());
		for (Character c : out) {
			sb.append(c.charValue());
		}
		return sb.toString();
	}

	private static void addRequired(List<Character> out, String chars, int count) {
		// A count of zero or less adds nothing, and the loop also stops at once for an empty
		// class.
		for (int i = 0; i < count && !chars.isEmpty(); i++) {
			out.add(chars.charAt(RANDOM.nextInt(chars.length())));
		}
	}

	/**
	 * Keeps the order and repeats of s and drops each character found anywhere in forbidden; an
	 * empty forbidden string returns s unchanged.
	 */
	private static String removeChars(String s, String forbidden) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (forbidden.indexOf(c) < 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A random identifier of the given length that is not in the set of used ones. */
	public static String generateId(Set<String> used, int length) {
		// The used set is only read, never updated: a caller that needs later ids to stay distinct
		// must add the returned id to it. A null set means no retry.
		String id;
		do {
			id = randomString(ID_CHARS, length);
		} while (used != null && used.contains(id));
		return id;
	}

	/** A random identifier as long as the policy's account name length. */
	public static String generateId(PinTanAdmin policy) {
		// Without a policy 12 characters; otherwise the policy's minimum account name length (12
		// when unset) but never fewer than 8, so a minimum of 6 gives 8 and 20 gives 20. The
		// maximum length is not consulted.
		int length = policy == null ? 12 : Math.max(intOr(policy.getAccountMinLength(), 12), 8);
		return randomString(ID_CHARS, length);
	}

	public static String createRandomId(Set<String> used, int length) {
		return generateId(used, length);
	}

	public static String generateRandomString(Set<String> used, int length) {
		return generateId(used, length);
	}

	/** A random secret (token) of the given length, unique within the used set. */
	public static String generateSecret(Set<String> used, int length) {
		// Secrets come from the same alphanumeric alphabet and uniqueness loop as ids.
		return generateId(used, length);
	}

	/** A one-time password following the OTP policy (digits by default). */
	public static String generateOtp(PinTanAdmin policy) {
		// Six digits by default; the OTP policy can change the length, switch to mixed characters
		// or supply an allowed-characters string.
		return generateForPolicy(policy, 6, true);
	}

	public static String generatePassword(PinTanAdmin policy) {
		// Twelve characters, mixed classes unless the policy says numeric.
		return generateForPolicy(policy, 12, false);
	}

	public static String generatePin(PinTanAdmin policy) {
		// Eight characters, digits unless the policy turns the numeric flag off.
		return generateForPolicy(policy, 8, true);
	}

	/** A random alphanumeric PIN of the given length. */
	public static String generatePin(int length) {
		return randomString(ID_CHARS, length);
	}

	/**
	 * A short hash over a set of values, hex encoded and cut to the given length; it changes when the
	 * set changes.
	 */
	public static String computeHash(Collection<?> values, int length) {
		try {
			// SHA-256 is one of the algorithms every Java platform must provide, so the
			// NoSuchAlgorithmException branch is not expected to run.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Values are turned into strings and sorted so that the hash does not depend on the
			// collection's order; a null collection hashes like an empty one.
			List<String> sorted = new ArrayList<>();
			if (values != null) {
				for (Object v : values) {
					sorted.add(String.valueOf(v));
				}
			}
			java.util.Collections.sort(sorted);
			for (String s : sorted) {
				md.update(s.getBytes(StandardCharsets.UTF_8));
				// A zero byte after each value keeps ["ab", "c"] and ["a", "bc"] from feeding the
				// digest the same bytes.
				md.update((byte) 0);
			}
			String hex = HexUtil.toHex(md.digest());
			// The full digest is 64 hex characters; a length of 8 keeps the first 8, and 64 or
			// more returns all of them.
			return hex.length() > length ? hex.substring(0, length) : hex;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- checks

	public static boolean isValidEmail(String address, boolean dnsCheck, boolean allowEmpty) {
		// A null or blank address is neither matched nor looked up; the caller decides through
		// allowEmpty.
		if (address == null || address.trim().isEmpty()) {
			return allowEmpty;
		}
		String a = address.trim();
		if (!EMAIL_PATTERN.matcher(a).matches()) {
			return false;
		}
		// The DNS check only needs the domain part to resolve to some address; it waits for the
		// lookup and does not look for mail exchanger records.
		if (dnsCheck) {
			String domain = a.substring(a.lastIndexOf('@') + 1);
			try {
				InetAddress.getAllByName(domain);
			} catch (java.net.UnknownHostException e) {
				// Only an unknown host makes the check fail; other exceptions from the lookup,
				// such as a SecurityException, propagate.
				return false;
			}
		}
		return true;
	}

	public static boolean isValidEmailAddress(String address, boolean dnsCheck, boolean allowEmpty) {
		return isValidEmail(address, dnsCheck, allowEmpty);
	}

	/** Whether the token the device sent is the one stored for it. */
	public static boolean isAuthTokenValid(MobileDevice device, byte[] authToken) {
		if (device == null || authToken == null || device.getDeviceKey() == null) {
			return false;
		}
		// The device key is stored Base64 encoded (see setDeviceKey), so it is decoded before a
		// length-and-content comparison that does not stop at the first differing byte.
		byte[] stored = Base64Codec.decode(device.getDeviceKey());
		return MessageDigest.isEqual(stored, authToken);
	}

	public static boolean isAuthTokenValid(MobileDevice device, String authToken) {
		// This overload compares the stored Base64 text itself with the token's UTF-8 bytes, so
		// the token must be given in its Base64 form, not as decoded bytes.
		return authToken != null && device != null && device.getDeviceKey() != null
				&& MessageDigest.isEqual(device.getDeviceKey().getBytes(StandardCharsets.UTF_8), authToken.getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the SecSign ID logs in with a one-time password by mail. */
	public static boolean isMailOtpAllowed(SecSignID secSignId) {
		// Only the exact login type 5 qualifies; a null login type does not.
		return secSignId != null && secSignId.getLoginTypeId() != null && secSignId.getLoginTypeId().intValue() == LOGIN_TYPE_MAIL_OTP;
	}

	/**
	 * Throws when the user name is not a valid SecSign ID name; whether it is taken, its callers
	 * look up themselves.
	 */
	public void checkUsername(String userName, Long orgId, Connection con) {
		// Checks the pattern only; the DatabaseException carries 400.
		if (userName == null || !USERNAME_PATTERN.matcher(userName).matches()) {
			throw new DatabaseException("The SecSign ID '" + userName + "' contains characters that are not allowed.", 400);
		}
	}

	/** Throws when the user name is not valid (400) or is taken (409). */
	private void validateUsernameS(String userName, Long orgId, Connection con) throws StatusException {
		// The pattern check runs before the lookup, so a name with bad characters never reaches
		// the database.
		if (userName == null || !USERNAME_PATTERN.matcher(userName).matches()) {
			throw new StatusException("The SecSign ID '" + userName + "' contains characters that are not allowed.", 400);
		}
		// Existence is checked within the given organisation; the 409 lets callers tell a taken
		// name from a malformed one.
		if (checkSecSignIdExists(userName, orgId, con)) {
			throw new StatusException("The SecSign ID '" + userName + "' already exists.", 409);
		}
	}

	public void validateSecSignIdName(String userName, Long orgId, Connection con) throws StatusException {
		validateUsernameS(userName, orgId, con);
	}

	public boolean checkSecSignIdExists(String userName, Long orgId, Connection con) throws StatusException {
		return findSecSignId(userName, orgId, false, con) != null;
	}

	/** Reserves a user name for an account that is being created, so nobody else takes it. */
	public synchronized void reserveUsername(String userName, Long orgId, Connection con) throws StatusException {
		// synchronized makes the read and the put below one step for callers on this service
		// instance. Validation runs first, so a name that already exists fails with 409 before any
		// reservation is made.
		validateUsernameS(userName, orgId, con);
		// Lower-casing makes "Abc" and "abc" the same reservation; a null organisation gives a key
		// starting "null/".
		String key = orgId + "/" + userName.toLowerCase(Locale.ROOT);
		Long since = reservedNames.get(key);
		// A reservation blocks the name for TICKET_VALIDITY_MS (24 hours), also against the caller
		// who made it; an older one is simply overwritten with a new timestamp.
		if (since != null && System.currentTimeMillis() - since.longValue() < TICKET_VALIDITY_MS) {
			throw new StatusException("The SecSign ID '" + userName + "' is reserved.", 409);
		}
		reservedNames.put(key, Long.valueOf(System.currentTimeMillis()));
	}

	// ---------------------------------------------------------------- accounts

	public SecSignID findSecSignId(String userName, Long orgId, boolean mustExist, Connection con) throws StatusException {
		try {
			// SQL errors become StatusException; whether a missing name returns null or throws is
			// up to the DAO and mustExist.
			return secSignIds().findByUsername(userName, orgId, mustExist, con);
		} catch (SQLException e) {
			throw failure("Could not read the SecSign ID " + userName, e);
		}
	}

	private SecSignID findSecSignIdForTokenS(String userName, Long orgId, boolean mustExist, Connection con) throws StatusException {
		return findSecSignId(userName, orgId, mustExist, con);
	}

	public SecSignID getSecSignIdForLock(String userName, Long orgId, boolean mustExist, Connection con) throws StatusException {
		return findSecSignId(userName, orgId, mustExist, con);
	}

	public UserId findUserId(SecSignID secSignId, Connection con) throws StatusException {
		try {
			return users().getUserId(secSignId.getUserIdId(), con);
		} catch (SQLException e) {
			throw failure("Could not read the user of " + secSignId.getUserName(), e);
		}
	}

	public IdProfile getIdProfile(SecSignID secSignId, Connection con) throws StatusException {
		return profiles().getBySecSignId(secSignId, con);
	}

	private IdProfile getProfileS(SecSignID secSignId, Connection con) throws StatusException {
		return getIdProfile(secSignId, con);
	}

	public IdProfile findIdProfile(SecSignID secSignId, Connection con) throws StatusException {
		return getIdProfile(secSignId, con);
	}

	public IdProfile loadIdProfile(SecSignID secSignId, Connection con) throws StatusException {
		return getIdProfile(secSignId, con);
	}

	/**
	 * Creates a SecSign ID: the user, the account and its profile. When the name exists and
	 * createIfExists is false the call fails.
	 *
	 * @return the new account
	 */
	public SecSignID createSecSignId(String userName, Object displayName, Long orgId, IdProfile profile, boolean forceCreation,
			byte[] secret, boolean sendWelcomeMail, String externalId, Object creatorId, LoginMethodRef loginMethod, Connection con)
			throws StatusException {
		// The name is trimmed before the pattern check, so " abc " creates "abc"; this trimmed
		// form is used for the lookup, the rows and the reservation key.
		String name = userName == null ? null : userName.trim();
		if (name == null || !USERNAME_PATTERN.matcher(name).matches()) {
			throw new StatusException("The SecSign ID '" + userName + "' contains characters that are not allowed.", 400);
		}
		SecSignID existing = findSecSignId(name, orgId, false, con);
		if (existing != null) {
			// With forceCreation an existing account is not an error: it is updated (display name
			// as origin detail, the given profile) and returned as it was, not read again.
			if (!forceCreation) {
				throw new StatusException("The SecSign ID '" + name + "' already exists.", 409);
			}
			updateSecSignId(existing, null, null, displayName == null ? null : String.valueOf(displayName), null, "create", profile, false, false, null, con);
			return existing;
		}
		// The user, person, status, account and profile rows below are written one after another
		// on the caller's connection; whether a failure midway leaves earlier rows behind depends
		// on how the caller manages that connection's transaction.
		try {
			UserIdService2 userService = users();
			// The user row comes first because the account takes its id and user id id from it
			// below.
			UserId user = userService.createUserIdTemplate(orgId, con);
			// a SecSign ID has a person of its own, named after it, which holds its external person
			// data and contacts
			Person person = new Person();
			person.setLastName(name);
			new PersonDao2(context, null).upsertBo(person, con);
			UserId key = new UserId();
			key.setId(user.getId());
			user.setPersonId(person.getId());
			// The template user is written back with its new person id, matched by a key holding
			// only the user's id.
			userService.update(user, key, con);
			// The initial user status comes from the configuration and is recorded with the reason
			// "New SecSign ID".
			new UserStatusService(context, null).createUserStatus(user.getId(), context.getConfiguration().getInitUserStatus().longValue(),
					"New SecSign ID", null, con);
			SecSignID account = new SecSignID();
			account.setUserName(name);
			account.setPriorityCode(name);
			account.setOrgId(orgId);
			// a SecSign ID shares the id of its user id: lookups by user id read it by that key
			account.setId(user.getUserIdId());
			account.setUserIdId(user.getUserIdId());
			account.setIsTempAccount(Boolean.FALSE);
			account.setIsTestAccount(Boolean.FALSE);
			// Freeze and cancel counters start at 0, which isLocked and checkPassword rely on.
			account.setFreezeCount(Integer.valueOf(0));
			account.setCancelCount(Integer.valueOf(0));
			// A pass icon index in [0, icon count), chosen once per account; lockAccount copies it
			// into the frozen icon index.
			account.setPassIconIndex(Integer.valueOf(RANDOM.nextInt(AuthSession2.getIconCount())));
			if (loginMethod != null && loginMethod.getLoginTypeId() != null) {
				account.setLoginTypeId(Integer.valueOf(loginMethod.getLoginTypeId().intValue()));
			}
			// An external id, for example from a directory import, is kept as the account's origin
			// detail.
			if (externalId != null) {
				account.setUserOriginDetail(externalId);
			}
			if (secret != null) {
				// The secret is stored Base64 encoded as the TOTP secret, which verifyTotp later
				// hands to the TOTP check.
				account.setTotpSecret(Base64Codec.encodeToString(secret));
			}
			secSignIds().insert(account, con);
			// Clears a reservation made by reserveUsername, built the same way from the
			// organisation and the lower-cased trimmed name.
			reservedNames.remove(orgId + "/" + name.toLowerCase(Locale.ROOT));
			// Read back with mustExist so the method returns the row as stored rather than the
			// object built here.
			SecSignID stored = findSecSignId(name, orgId, true, con);
			if (profile != null) {
				// The profile is linked to the account by the user id id of the stored row.
				profile.setUserIdId(stored.getUserIdId());
				profiles().insert(profile, con);
				if (sendWelcomeMail && profile.getEmailAddress() != null) {
					// the account stands even when its confirmation mail cannot go out
					try {
						sendConfirmMail(name, orgId, profile.getEmailAddress(), con);
					} catch (StatusException e) {
						Logger.logWarning("The confirmation mail of " + name + " could not be sent: " + e.getMessage());
					}
				}
			}
			Logger.logInfo("Created SecSign ID " + name + " in organisation " + orgId + (creatorId != null ? " by user " + creatorId : ""));
			return stored;
		} catch (SQLException | BoException e) {
			// BoException is wrapped too, and a StatusException among the causes keeps its own
			// status.
			throw failure("Could not create the SecSign ID " + name, e);
		}
	}

	/**
	 * Creates an imported SecSign ID in the organization with its profile, its extended person
	 * data and, when given, its password; it is activated at once when asked for.
	 *
	 * @param from the origin of the imported data, e.g. the directory or file
	 * @param fromDirectory whether the data came from a directory
	 */
	public SecSignID createSecSignId(String userName, String password, IdProfile profile, ExtPersonData[] extData,
			boolean activate, String from, boolean fromDirectory, Long creatorId, LoginMethodRef loginMethod, Long orgId,
			Connection con) throws StatusException {
		// Imports never overwrite: forceCreation is false, so an existing name fails with 409. The
		// origin detail is set to the source only for directory imports, and no welcome mail goes
		// out.
		SecSignID id = createSecSignId(userName, null, orgId, profile, false, null, false, fromDirectory ? from : null, creatorId,
				loginMethod, con);
		if (null != extData) {
			try {
				ExtPersonDataDao extDao = new ExtPersonDataDao(context, null);
				for (ExtPersonData data : extData) {
					// Each entry is stored under its person data type as a one-element value array
					// for the account's user.
					extDao.setExtPersonData(id.getUserIdId(), data.getPersonDataTypeId(), new String[] { data.getContent() }, con);
				}
			} catch (SQLException | BoException e) {
				throw failure("Could not store the person data of the SecSign ID " + userName, e);
			}
		}
		if (null != password) {
			// The password is set without an old password, so only the policy is checked; a
			// violation ends in 400, but the account created above stays.
			if (!setPassword(password, null, id.getUserName(), null, POLICY_PASSWORD, orgId, con)) {
				throw new StatusException("The password of the SecSign ID " + userName + " does not follow the password policy.", 400);
			}
		}
		if (activate) {
			// Activation is an unlock that records the ACTIVE status with the reason "Imported
			// from" plus the source.
			activateSecSignId(id, creatorId, null, "import", "Imported from " + from, con);
		}
		return id;
	}

	/** The PIN or password policy of the type, see {@link #getPinTanAdmin(Long, int, Connection)}. */
	public PinTanAdmin getAdmin(Long orgId, int policyType, Connection con) throws StatusException {
		return getPinTanAdmin(orgId, policyType, con);
	}

	/**
	 * Checks a new SecSign ID name: its characters and that it is not taken in the organization;
	 * the policy is that of the SecSign ID names.
	 *
	 * @throws DatabaseException if the name cannot be used
	 */
	public void validateUserName(String userName, PinTanAdmin policy, Long orgId, Connection con) {
		try {
			validateUsernameS(userName, orgId, con);
		} catch (StatusException e) {
			// The StatusException stays the cause of the DatabaseException, which carries the code
			// 14 whatever the original status was.
			throw new DatabaseException("The user name '" + userName + "' cannot be used: " + e.getMessage(), 14, e);
		}
	}

	public SecSignID createSecSignIdWithProfile(String userName, String displayName, Long orgId, IdProfile profile, boolean verifyEmail,
			byte[] publicKey, boolean accountCreation, String pin, Long creatorId, LoginMethodRef loginMethod, Connection con) throws StatusException {
		// When accountCreation is false, forceCreation is true, so an existing account is reused
		// instead of failing with 409.
		SecSignID id = createSecSignId(userName, displayName, orgId, profile, !accountCreation, publicKey, verifyEmail, null, creatorId, loginMethod, con);
		if (pin != null) {
			// The PIN is applied as a password under the password policy after the account exists.
			setPassword(pin, null, id.getUserName(), null, POLICY_PASSWORD, orgId, con);
		}
		return id;
	}

	public SecSignID createAccount(String userName, String displayName, Long orgId, IdProfile profile, boolean forceCreation,
			byte[] secret, boolean sendWelcomeMail, String externalId, Long creatorId, LoginMethodRef loginMethod, Connection con) throws StatusException {
		return createSecSignId(userName, displayName, orgId, profile, forceCreation, secret, sendWelcomeMail, externalId, creatorId, loginMethod, con);
	}

	/**
	 * Registers a mobile device for a SecSign ID (creating the account when it does not exist yet,
	 * or restoring it onto a new device when a restore session is given).
	 *
	 * @return the index of the new device
	 */
	public long createAccount(String userName, Object displayName, String activationSessionId, String restoreSessionId, int deviceType,
			InetAddress address, String priorityCode, String deviceModel, String appName, String osVersion, int languageId, Boolean savedInTee,
			Long presetUserIdId, IdProfile profile, boolean initializedCorrectly, byte[] publicKey, byte[] signedPublicKey, String appVersion,
			Object publicKeyInfo, long publicKeyType, byte[] deviceIdHash, boolean avoidActivation, boolean preferSoftToken, boolean oneDevicePerUser,
			Object reserved, String sessionUserId, byte[] deviceToken, Object reserved2, LoginMethodRef loginMethod, Long orgId, Connection con)
			throws StatusException {
		// The account is looked up in the organisation without mustExist, so a missing one can be
		// created here.
		SecSignID id = findSecSignId(userName, orgId, false, con);
		if (id == null) {
			if (restoreSessionId != null) {
				// Restoring needs an existing account; a missing one ends with status 2.
				throw new StatusException(2, "The SecSign ID " + userName + " to restore does not exist.");
			}
			// A new account gets a welcome mail unless activation is to be avoided; presetUserIdId
			// is passed in the creator slot, which is only logged.
			id = createSecSignId(userName, displayName, orgId, profile, false, null, !avoidActivation, null, presetUserIdId, loginMethod, con);
		} else if (profile != null && !avoidActivation) {
			// An existing account's profile is only replaced when activation is not avoided.
			updateSecSignId(id, address, null, null, address, appName, profile, false, false, null, con);
		}
		// A priority code is set only once: an account that already has one keeps it.
		if (priorityCode != null && id.getPriorityCode() == null) {
			id.setPriorityCode(priorityCode);
			updateAccount(id, con);
		}
		try {
			MobileDeviceDao dao = devices();
			// The next index is one above the highest existing one, 0 when there is none; indexes
			// 0 and 2 give 3, so gaps are not reused.
			long nextIndex = 0;
			List<MobileDevice> formerDevices = dao.findByOwner(id.getSecSignIdId(), con);
			for (MobileDevice d : formerDevices) {
				if (d.getDeviceIndex() != null) {
					nextIndex = Math.max(nextIndex, d.getDeviceIndex().longValue() + 1);
				}
			}
			if (oneDevicePerUser) {
				// The former devices are removed only after the next index has been computed, so
				// numbering keeps rising across replacements.
				dao.removeByOwner(id.getSecSignIdId(), con);
			}
			MobileDevice device = new MobileDevice();
			device.setSecSignIdId(id.getSecSignIdId());
			device.setOwnerId(id.getSecSignIdId());
			device.setDeviceIndex(Long.valueOf(nextIndex));
			device.setDeviceType(Long.valueOf(deviceType));
			device.setMobileDeviceTypeId(Long.valueOf(deviceType));
			device.setDeviceModel(deviceModel);
			device.setOsVersion(osVersion);
			device.setCreatedByApp(appName);
			device.setLanguageId(Long.valueOf(languageId));
			device.setSavedInTee(savedInTee);
			device.setEcPublicKey(publicKey);
			device.setPublicKeyTypeId(Long.valueOf(publicKeyType));
			device.setPublicKeyType(Long.valueOf(publicKeyType));
			// the key ID that the device's sessions name, its RSA key (type 1: an ASN.1 sequence of
			// modulus and exponent) and its active flag, as the app's authentication reads them
			if (priorityCode != null) {
				// The priority code must be a decimal number; a non-numeric one throws
				// NumberFormatException out of this method, after the account rows have been
				// written.
				device.setPriorityCode(Long.valueOf(priorityCode));
				device.setKeyId(Long.valueOf(priorityCode));
			}
			if (publicKeyType == 1L) {
				try {
					// BigInteger.toByteArray returns two's complement bytes, so a modulus whose
					// top bit is set gets a leading zero byte.
					Asn1Sequence rsaKey = (Asn1Sequence) Asn1Parser.parse(publicKey);
					device.setModulus(((AsnInteger) rsaKey.getElement(0)).getBigInteger().toByteArray());
					device.setPublicExponent(((AsnInteger) rsaKey.getElement(1)).getBigInteger().toByteArray());
				} catch (java.text.ParseException | RuntimeException e) {
					Logger.logWarning("The RSA public key of the new device of " + userName + " cannot be read: " + e.getMessage());
				}
			}
			// New devices start flagged as temporary.
			device.setIsTempAccount(Boolean.TRUE);
			if (deviceIdHash != null) {
				device.setDeviceHash(new BinaryData(deviceIdHash));
			}
			if (deviceToken != null) {
				device.setPushToken(new BinaryData(deviceToken));
				device.setLastPushTokenUpdate(new Date());
			}
			// A device whose app did not initialise correctly is stored blocked; hasTrustedDevice
			// ignores blocked devices.
			device.setBlocked(Boolean.valueOf(!initializedCorrectly));
			// All failure counters start at 0; recordFailedAuth locks the account when the
			// consecutive counter reaches MAX_FAILED_AUTHS.
			device.setConsecAuthFails(Long.valueOf(0));
			device.setOverallAuthFails(Long.valueOf(0));
			device.setKeyChngAuthFails(Long.valueOf(0));
			device.setCreated(new Date());
			dao.insert(device, con);
			Logger.logInfo("Registered device " + nextIndex + " (" + deviceModel + ", " + appName + " " + appVersion + ") for " + userName
					+ (address != null ? " from " + address.getHostAddress() : ""));
			// the SecSign ID is restored on a new device: its other devices are told
			if (!oneDevicePerUser) {
				// id is reassigned above, so it is not effectively final; the lambda needs this
				// final copy.
				final SecSignID restored = id;
				Date restoreDate = new Date();
				// formerDevices was read before the insert, so the new device is not told about
				// itself; push skips devices without a push token or index.
				push(formerDevices.toArray(new MobileDevice[0]),
						d -> new RestoreRequest(restored, d.getDeviceIndex().longValue(), deviceModel, restoreDate, deviceType));
			}
			// The index returned is the one stored on the new device.
			return nextIndex;
		} catch (SQLException | BoException e) {
			throw failure("Could not register the device of " + userName, e);
		}
	}

	public SecSignID createUser(String userName, String displayName, Long orgId, IdProfile profile, boolean forceCreation,
			byte[] secret, boolean sendWelcomeMail, String externalId, Long creatorId, LoginMethodRef loginMethod, Connection con) throws StatusException {
		return createSecSignId(userName, displayName, orgId, profile, forceCreation, secret, sendWelcomeMail, externalId, creatorId, loginMethod, con);
	}

	/**
	 * Updates an existing account: its profile (when given) and its origin detail.
	 */
	public void updateSecSignId(SecSignID account, InetAddress clientAddress, InetAddress serverAddress, String description, InetAddress remoteAddress,
			String origin, IdProfile profile, boolean verifyEmail, boolean resetPassword, byte[] userData, Connection con) throws StatusException {
		try {
			// The description goes into the origin detail; a null description leaves it as it is.
			if (description != null) {
				account.setUserOriginDetail(description);
			}
			// This only ever sets the reset flag; passing false does not clear an earlier one.
			if (resetPassword) {
				account.setResetPassword(Boolean.TRUE);
			}
			// The account row is written before the profile, so a failing profile write still
			// leaves the account change in place.
			updateAccount(account, con);
			if (profile != null) {
				profile.setUserIdId(account.getUserIdId());
				IdProfile where = new IdProfile();
				where.setUserIdId(account.getUserIdId());
				// Replace when the user already has a profile, insert otherwise; the profile is
				// matched by user id id, not by its own id.
				if (profiles().existsByUserIdId(account.getUserIdId(), con)) {
					profiles().replaceBo(profile, where, con);
				} else {
					profiles().insert(profile, con);
				}
				// A confirmation mail goes out only on request and only for a profile with an
				// address; a failure here propagates, unlike in createSecSignId.
				if (verifyEmail && profile.getEmailAddress() != null) {
					sendConfirmMail(account.getUserName(), account.getOrgId(), profile.getEmailAddress(), con);
				}
			}
			Logger.logInfo("Updated SecSign ID " + account.getUserName() + " (" + origin + ")"
					+ (remoteAddress != null ? " from " + remoteAddress.getHostAddress() : ""));
		} catch (SQLException | BoException e) {
			throw failure("Could not update the SecSign ID " + account.getUserName(), e);
		}
	}

	public void updateAccount(SecSignID account, InetAddress clientAddress, InetAddress serverAddress, String userAgent, InetAddress remoteAddress,
			String origin, IdProfile profile, boolean verifyEmail, boolean resetPassword, byte[] userData, Connection con) throws StatusException {
		updateSecSignId(account, clientAddress, serverAddress, userAgent, remoteAddress, origin, profile, verifyEmail, resetPassword, userData, con);
	}

	/**
	 * Updates the profile of the account on behalf of its device and returns a fresh restore code
	 * when restoration is enabled.
	 */
	public String updateIdProfile(SecSignID account, InetAddress remoteAddress, InetAddress authServerAddress, String authSessionId, InetAddress clientAddress,
			String clientType, IdProfile profile, boolean initializedCorrectly, boolean enableRestoration, byte[] userData, Connection con) throws StatusException {
		// The device's client type is recorded as the origin, and no confirmation mail is sent.
		updateSecSignId(account, clientAddress, authServerAddress, null, remoteAddress, clientType, profile, false, false, userData, con);
		if (enableRestoration) {
			// A fresh permanent restore code is made and mailed to the profile's address; the
			// caller also gets it back.
			return enableRestoration(account.getUserName(), account.getOrgId(), true, false, false, null, remoteAddress, con);
		}
		return null;
	}

	/**
	 * Renews the restore state of the account by name.
	 *
	 * @return the new restore code, or null when restoration was switched off
	 */
	public String updateIdProfile(String userName, Long orgId, boolean replace, boolean createNewSession, boolean sendMail, String actionId,
			InetAddress address, Connection con) throws StatusException {
		// The flags map onto generateRestoreCodeS: replace enables, createNewSession makes the
		// code ephemeral, and sendMail is inverted into dontSendMail.
		return generateRestoreCodeS(userName, orgId, replace, createNewSession, !sendMail, actionId, address, con);
	}

	/** Makes the SecSign ID usable: clears the lock state and optionally sets the e-mail confirmed. */
	public void enableSecSignId(String userName, Object objectId, boolean enable, boolean resetPassword, boolean sendMail, String reason,
			InetAddress address, Connection con) throws StatusException {
		// The account is looked up with a null organisation.
		SecSignID id = findSecSignId(userName, null, true, con);
		if (enable) {
			unlockAccount(id, null, null, address, reason, con);
		} else {
			lockAccount(id, null, null, address, reason, con);
		}
		// The reset flag is written in a second row update after the lock or unlock.
		if (resetPassword) {
			id.setResetPassword(Boolean.TRUE);
			try {
				updateAccount(id, con);
			} catch (RuntimeException e) {
				throw failure("Could not update the SecSign ID " + userName, e);
			}
		}
	}

	public void activateSecSignId(SecSignID secSignId, Long approverId, Long authSessionId, String approveType, String reason, Connection con)
			throws StatusException {
		// Activation is an unlock that records the ACTIVE status with the given reason; the
		// approver only appears in the log.
		unlockAccount(secSignId, null, null, null, reason, con);
		Logger.logInfo("SecSign ID " + secSignId.getUserName() + " activated (" + approveType + ") by " + approverId);
	}

	public void deleteSecSignId(String userName, Long orgId, boolean adminDelete, String comment, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		try {
			// The devices are removed before the account, through the account's SecSign ID id.
			devices().removeByOwner(id.getSecSignIdId(), con);
			// a deletion by an administrator (dashboard, app) follows the organisation's deletion behaviour
			if (adminDelete) {
				secSignIds().deleteAccordingToUserConfig(id, comment, con);
			} else {
				secSignIds().deleteSecSignId(id, con);
			}
			Logger.logInfo("Deleted SecSign ID " + userName + (comment != null ? ": " + comment : ""));
		} catch (Exception e) {
			throw failure("Could not delete the SecSign ID " + userName, e);
		}
	}

	public void deleteAccount(String userName, Long orgId, boolean adminDelete, String comment, Connection con) throws StatusException {
		deleteSecSignId(userName, orgId, adminDelete, comment, con);
	}

	// ---------------------------------------------------------------- lock state

	private UserStatusService userStatuses() {
		return new UserStatusService(context, null);
	}

	/**
	 * The status type of the account's user (UserStatus): 1 active, 2 locked, 3 irrecoverably
	 * locked, others as the status table defines them.
	 */
	private int getUserStatusS(SecSignID secSignId, Connection con) throws StatusException {
		try {
			// Reads the most recent status row of the account's user; a row without a type is
			// reported as 0.
			UserStatus status = userStatuses().getLastUserStatus(con, secSignId.getUserIdId());
			return status.getUserStatusTypeId() == null ? 0 : status.getUserStatusTypeId().intValue();
		} catch (SQLException e) {
			throw failure("Could not read the status of " + secSignId.getUserName(), e);
		}
	}

	private void changeUserStatus(SecSignID secSignId, int newStatus, String reason, Long adminId, Connection con) throws StatusException {
		try {
			UserStatusService service = userStatuses();
			UserStatus current = service.getLastUserStatus(con, secSignId.getUserIdId());
			// A new status is recorded only when its type differs, so locking a locked account
			// does not add another status row.
			if (current.getUserStatusTypeId() == null || current.getUserStatusTypeId().intValue() != newStatus) {
				service.changeUserStatus(con, current, newStatus, reason, adminId, null);
			}
		} catch (SQLException | BoException e) {
			throw failure("Could not change the status of " + secSignId.getUserName(), e);
		}
	}

	/** The devices (all, or the one of the index) whose state makes up the user's status. */
	public MobileDevice[] getUserStatus(SecSignID secSignId, Long deviceIndex, Connection con) throws StatusException {
		// Returns devices, not a status code: the same list as getMobileDevicesS, filtered by
		// index when one is given.
		return getMobileDevicesS(secSignId, deviceIndex, con);
	}

	private static boolean isLocked(SecSignID secSignId) {
		// Locked only when the freeze count is above 0 and a freeze date is set; unlockAccount
		// clears both.
		return secSignId.getFreezeCount() != null && secSignId.getFreezeCount().intValue() > 0 && secSignId.getLastFreezeDate() != null;
	}

	/** Whether the account is locked (its freeze counter or its user status say so). */
	private boolean isBlocked(SecSignID secSignId, Connection con) throws StatusException {
		// The freeze fields are checked first; only when they do not lock does the status row get
		// read.
		if (isLocked(secSignId)) {
			return true;
		}
		int status = getUserStatusS(secSignId, con);
		return status == USER_STATUS_LOCKED || status == USER_STATUS_LOCKED_PERMANENTLY;
	}

	/** The lock state of the account: its user status (2 locked, 3 irrecoverably locked). */
	public int getLockState(SecSignID secSignId, Connection con) throws StatusException {
		return getUserStatusS(secSignId, con);
	}

	public void lockAccount(SecSignID secSignId, Long lockedBy, Long orgId, InetAddress address, String reason, Connection con) throws StatusException {
		// The freeze count grows with each lock and is not capped; a null count starts from 0, so
		// the first lock stores 1.
		secSignId.setFreezeCount(Integer.valueOf(intOr(secSignId.getFreezeCount(), 0) + 1));
		secSignId.setLastFreezeDate(new Date());
		// The pass icon shown at lock time is remembered as the frozen icon.
		secSignId.setFrozenIconIndex(secSignId.getPassIconIndex());
		try {
			updateAccount(secSignId, con);
		} catch (RuntimeException e) {
			throw failure("Could not lock the SecSign ID " + secSignId.getUserName(), e);
		}
		// The status row is changed after the account row, with "locked" as the default reason.
		changeUserStatus(secSignId, USER_STATUS_LOCKED, reason != null ? reason : "locked", lockedBy, con);
		Logger.logInfo("Locked SecSign ID " + secSignId.getUserName() + (reason != null ? ": " + reason : "")
				+ (address != null ? " (" + address.getHostAddress() + ")" : ""));
	}

	public void unlockAccount(SecSignID secSignId, Long unlockedBy, Long orgId, InetAddress address, String reason, Connection con) throws StatusException {
		// Clearing the count and the date together makes isLocked false again.
		secSignId.setFreezeCount(Integer.valueOf(0));
		secSignId.setLastFreezeDate(null);
		try {
			updateAccount(secSignId, con);
		} catch (RuntimeException e) {
			throw failure("Could not unlock the SecSign ID " + secSignId.getUserName(), e);
		}
		// The ACTIVE status is recorded with "unlocked" as the default reason.
		changeUserStatus(secSignId, USER_STATUS_ACTIVE, reason != null ? reason : "unlocked", unlockedBy, con);
		Logger.logInfo("Unlocked SecSign ID " + secSignId.getUserName() + (reason != null ? ": " + reason : ""));
	}

	public void lockSecSignId(SecSignID secSignId, String reason, Long orgId, Long lockedBy, String comment, InetAddress address, String userAgent,
			Connection con) throws StatusException {
		// The comment stands in as the reason when no reason is given.
		lockAccount(secSignId, lockedBy, orgId, address, reason != null ? reason : comment, con);
	}

	public void lockSecSignId(SecSignID secSignId, Long lockedBy, Long orgId, InetAddress address, String reason, Connection con) throws StatusException {
		lockAccount(secSignId, lockedBy, orgId, address, reason, con);
	}

	public void lock(SecSignID secSignId, Long lockedBy, Long orgId, InetAddress address, String reason, Locale locale, String requester, Connection con)
			throws StatusException {
		// Without a reason the requester is recorded, as "locked by" and the requester.
		lockAccount(secSignId, lockedBy, orgId, address, reason != null ? reason : "locked by " + requester, con);
	}

	/** Sends a ticket by mail with which the owner can lock the SecSign ID. */
	public void sendLockTicket(String userName, Long orgId, Locale locale, String requester, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		IdProfile profile = getIdProfile(id, con);
		// A ticket can only be mailed to an address from the profile; without one the call fails
		// with 404.
		if (profile == null || profile.getEmailAddress() == null) {
			throw new StatusException("The SecSign ID " + userName + " has no e-mail address.", 404);
		}
		// A 32-character alphanumeric ticket; no used set is given, so it is not checked against
		// other tickets.
		String ticket = generateId(null, 32);
		// One lock ticket per organisation and lower-cased name: a new request replaces the
		// earlier ticket, which then stops working.
		tickets.put(orgId + "/lock/" + userName.toLowerCase(Locale.ROOT), new OtpEntry(ticket, System.currentTimeMillis() + TICKET_VALIDITY_MS, profile.getEmailAddress()));
		// Mailed with pattern type 68 and the placeholders ticket and secsignid.
		sendPatternMail(profile.getEmailAddress(), 68, Map.of("ticket", ticket, "secsignid", userName), orgId, con);
	}

	/** Checks a lock ticket; when consume is true a valid ticket is used up. */
	public boolean verifyLockTicket(String userName, Long orgId, String ticket, boolean consume) {
		String key = orgId + "/lock/" + userName.toLowerCase(Locale.ROOT);
		OtpEntry entry = tickets.get(key);
		// matches rejects a null ticket and one past its 24-hour validity.
		boolean ok = entry != null && entry.matches(ticket);
		// With consume false the ticket can be checked first and still used later; an expired
		// ticket stays in the map until a new one replaces it.
		if (ok && consume) {
			tickets.remove(key);
		}
		return ok;
	}

	// ---------------------------------------------------------------- passwords

	/** The PIN/password policy of the organisation, the default one when none is stored. */
	public PinTanAdmin getPinTanAdmin(Long orgId, int policyType, Connection con) throws StatusException {
		try {
			PinTanAdmin policy = policies().findPolicy(con, policyType, orgId);
			// Organisations without a stored policy get the DAO's default policy of that type, so
			// callers never receive null.
			return policy != null ? policy : PinTanAdminDao.createDefaultPolicy(policyType, orgId);
		} catch (SQLException e) {
			throw failure("Could not read the policy " + policyType, e);
		}
	}

	public PinTanAdmin loadPinTanAdmin(Long orgId, int policyType, Connection con) throws StatusException {
		return getPinTanAdmin(orgId, policyType, con);
	}

	public PinTanAdmin findPinPolicy(Long orgId, int policyType, Connection con) throws StatusException {
		return getPinTanAdmin(orgId, policyType, con);
	}

	public String generatePassword(String userName, int policyType, Long orgId, Connection con) throws StatusException {
		PinTanAdmin policy = getPinTanAdmin(orgId, policyType, con);
		String pwd;
		int tries = 0;
		// At most 20 candidates are tried; tries is raised only when a candidate fails, and if all
		// 20 fail the last one is returned as it is.
		do {
			pwd = generateForPolicy(policy, 12, false);
		} while (!isPasswordAllowed(pwd, null, userName, null, policy) && ++tries < 20);
		return pwd;
	}

	public String generatePin(String userName, int policyType, Long orgId, Connection con) throws StatusException {
		// No policy check or retry here, unlike generatePassword.
		return generateForPolicy(getPinTanAdmin(orgId, policyType, con), 8, true);
	}

	/** A fresh initial password of the policy type, given to the holder of a new soft key. */
	public String createInitPasswordNotice(String userName, int policyType, Long orgId, Connection con) throws StatusException {
		// A null user name becomes "", which skips the name check of the policy.
		return generatePassword(userName == null ? "" : userName, policyType, orgId, con);
	}

	private static boolean isPasswordAllowed(String pwd, String oldPwd, String userName, Long userIdId, PinTanAdmin policy) {
		if (pwd == null) {
			return false;
		}
		// Reusing the old password is refused; a null old password skips this test.
		if (oldPwd != null && oldPwd.equals(pwd)) {
			return false;
		}
		int min = intOr(policy.getMinPinLength(), 0);
		// A missing minimum is 0 and a missing maximum unlimited.
		int max = intOr(policy.getMaxPinLength(), Integer.MAX_VALUE);
		if (pwd.length() < min || pwd.length() > max) {
			return false;
		}
		int digits = 0, lower = 0, upper = 0, other = 0;
		for (char c : pwd.toCharArray()) {
			// Character.isDigit counts any Unicode digit; letters without case and all symbols
			// fall into "other", which the special-character rules count.
			if (Character.isDigit(c)) {
				digits++;
			} else if (Character.isLowerCase(c)) {
				lower++;
			} else if (Character.isUpperCase(c)) {
				upper++;
			} else {
				other++;
			}
		}
		// A numeric policy requires every character to be a digit.
		if (boolOr(policy.getNumericPIN(), false) && digits != pwd.length()) {
			return false;
		}
		if (digits < intOr(policy.getMinNumDigits(), 0) || lower < intOr(policy.getMinNumLowerCase(), 0)
				|| upper < intOr(policy.getMinNumUpperCase(), 0) || other < intOr(policy.getMinNumCharacters(), 0)) {
			return false;
		}
		// A class that is present must be allowed; here special characters count as allowed when
		// the policy leaves the flag unset, while generateForPolicy leaves them out in that case.
		if ((digits > 0 && !boolOr(policy.getAllowDigits(), true)) || (lower > 0 && !boolOr(policy.getAllowLowerCase(), true))
				|| (upper > 0 && !boolOr(policy.getAllowUpperCase(), true)) || (other > 0 && !boolOr(policy.getAllowSpecialChars(), true))) {
			return false;
		}
		// A single forbidden character anywhere rejects the password.
		String forbidden = policy.getForbiddenChars();
		if (forbidden != null) {
			for (char c : forbidden.toCharArray()) {
				if (pwd.indexOf(c) >= 0) {
					return false;
				}
			}
		}
		String allowed = policy.getAllowedCharacters();
		// With an allowed-characters string every character must come from it; an empty string
		// allows all.
		if (allowed != null && !allowed.isEmpty()) {
			for (char c : pwd.toCharArray()) {
				if (allowed.indexOf(c) < 0) {
					return false;
				}
			}
		}
		// The name check is a case-insensitive substring test: for user "anna", "Xanna2024!" is
		// refused.
		if (boolOr(policy.getForbidName(), false) && userName != null && !userName.isEmpty()
				&& pwd.toLowerCase(Locale.ROOT).contains(userName.toLowerCase(Locale.ROOT))) {
			return false;
		}
		return true;
	}

	/** Whether the password follows the organisation's policy of the given type. */
	public boolean isPasswordAllowed(String pwd, String oldPwd, String userName, Long userIdId, int policyType, Long orgId, Connection con)
			throws StatusException {
		return isPasswordAllowed(pwd, oldPwd, userName, userIdId, getPinTanAdmin(orgId, policyType, con));
	}

	public boolean checkPasswordPolicy(String pwd, String oldPwd, String userName, Long userIdId, int policyType, Long orgId, Connection con)
			throws StatusException {
		return isPasswordAllowed(pwd, oldPwd, userName, userIdId, policyType, orgId, con);
	}

	public boolean validatePassword(String pwd, String oldPwd, String userName, Long userIdId, int policyType, Long orgId, Connection con)
			throws StatusException {
		return isPasswordAllowed(pwd, oldPwd, userName, userIdId, policyType, orgId, con);
	}

	/**
	 * Sets a new password after checking the policy and, when given, the old password.
	 *
	 * @return false when the new password breaks the policy or the old one is wrong
	 */
	public boolean changePassword(String newPwd, String oldPwd, String userName, Long userIdId, int policyType, Long orgId, Connection con)
			throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		try {
			// The old password is checked only when given, so setPassword with a null old password
			// changes the password on the policy check alone.
			if (oldPwd != null && !secSignIds().checkPassword(id, oldPwd, false, con)) {
				return false;
			}
		} catch (DatabaseException e) {
			throw failure("Could not check the password of " + userName, e);
		}
		// The policy check comes after the old password check, so a wrong old password returns
		// false before the new one is examined.
		if (!isPasswordAllowed(newPwd, oldPwd, userName, userIdId, policyType, orgId, con)) {
			return false;
		}
		try {
			secSignIds().updatePassword(id, newPwd, false, con);
		} catch (DatabaseException | SQLException e) {
			throw failure("Could not set the password of " + userName, e);
		}
		return true;
	}

	public boolean setPassword(String newPwd, String oldPwd, String userName, Long userIdId, int policyType, Long orgId, Connection con)
			throws StatusException {
		return changePassword(newPwd, oldPwd, userName, userIdId, policyType, orgId, con);
	}

	/**
	 * Checks the password of a SecSign ID; a wrong password counts as a failed login and the account
	 * is locked after too many.
	 *
	 * @param lockOnFailure count the failure and lock when the limit is reached
	 * @param requireActive fail when the account is locked
	 * @param throwOnFailure throw a CodedAuthException with authErrorCode instead of returning false
	 */
	public boolean checkPassword(SecSignID secSignId, String password, InetAddress clientAddress, String userAgent, boolean lockOnFailure,
			boolean requireActive, boolean throwOnFailure, boolean nullOk, Integer authErrorCode, Connection con) throws CodedAuthException {
		try {
			// A locked account fails before the password is checked, with the caller's code or
			// 401.
			if (requireActive && isBlocked(secSignId, con)) {
				throw new CodedAuthException("The SecSign ID " + secSignId.getUserName() + " is locked.", authErrorCode == null ? 401 : authErrorCode.intValue());
			}
			boolean ok = secSignIds().checkPassword(secSignId, password, nullOk, con);
			if (ok) {
				// A correct password resets the failure counter (cancel count), writes the account
				// and records the login time in memory.
				secSignId.setCancelCount(Integer.valueOf(0));
				updateAccount(secSignId, con);
				recordLoginTime(secSignId.getUserIdId());
				return true;
			}
			if (lockOnFailure) {
				// Each failure raises the counter and stamps its date; the tenth consecutive
				// failure (9 stored, then one more) locks the account.
				int failures = intOr(secSignId.getCancelCount(), 0) + 1;
				secSignId.setCancelCount(Integer.valueOf(failures));
				secSignId.setLastCancelDate(new Date());
				updateAccount(secSignId, con);
				if (failures >= MAX_FAILED_AUTHS) {
					lockAccount(secSignId, null, secSignId.getOrgId(), clientAddress, "too many failed password logins", con);
				}
			}
			// Throwing needs both the flag and a code; with a null code the method returns false
			// even when asked to throw.
			if (throwOnFailure && authErrorCode != null) {
				throw new CodedAuthException("Wrong password for " + secSignId.getUserName(), authErrorCode.intValue());
			}
			return false;
		} catch (DatabaseException | StatusException e) {
			throw new CodedAuthException("Could not check the password: " + e.getMessage(), 500, e);
		}
	}

	public boolean verifyPassword(SecSignID secSignId, String password, InetAddress clientAddress, String userAgent, boolean lockOnFailure,
			boolean requireActive, boolean throwOnFailure, boolean nullOk, Integer authErrorCode, Connection con) throws CodedAuthException {
		return checkPassword(secSignId, password, clientAddress, userAgent, lockOnFailure, requireActive, throwOnFailure, nullOk, authErrorCode, con);
	}

	public boolean authenticate(SecSignID secSignId, String password, InetAddress clientAddress, String userAgent, boolean lockOnFailure,
			boolean requireActive, boolean throwOnFailure, boolean nullOk, Integer authErrorCode, Connection con) throws CodedAuthException {
		return checkPassword(secSignId, password, clientAddress, userAgent, lockOnFailure, requireActive, throwOnFailure, nullOk, authErrorCode, con);
	}

	/** Sets a fresh password and mails it to the owner. */
	public void sendPasswordReset(SecSignID secSignId, Long createdBy, Long requesterId, boolean sendLetter, boolean sendSms, Connection con)
			throws StatusException {
		// A new password that follows the password policy, tried up to 20 times.
		String pwd = generatePassword(secSignId.getUserName(), POLICY_PASSWORD, secSignId.getOrgId(), con);
		try {
			// The password is changed before the mail: an account without an e-mail address ends
			// up with a new password that is not sent anywhere.
			secSignIds().updatePassword(secSignId, pwd, true, con);
		} catch (DatabaseException | SQLException e) {
			throw failure("Could not reset the password of " + secSignId.getUserName(), e);
		}
		IdProfile profile = getIdProfile(secSignId, con);
		if (profile != null && profile.getEmailAddress() != null) {
			// Mailed with pattern type 21 and the placeholders password and secsignid.
			sendPatternMail(profile.getEmailAddress(), 21, Map.of("password", pwd, "secsignid", secSignId.getUserName()), secSignId.getOrgId(), con);
		}
	}

	/** Sets a fresh start password and mails the starter letter to the owner. */
	public void sendStarterLetter(SecSignID secSignId, Long createdBy, Long requesterId, boolean sendLetter, boolean sendSms, Connection con)
			throws StatusException {
		// The starter letter is the same as a password reset.
		sendPasswordReset(secSignId, createdBy, requesterId, sendLetter, sendSms, con);
	}

	// ---------------------------------------------------------------- logins

	private void recordLoginTime(Long userIdId) {
		if (userIdId != null) {
			// Login times are kept only in memory, by the user id id as a string; they are not
			// written to the database.
			lastLogins.put(String.valueOf(userIdId), Long.valueOf(System.currentTimeMillis()));
		}
	}

	public void updateLastLogin(Long userIdId, Date date, Connection con) {
		if (userIdId != null) {
			// A null date records the current time.
			lastLogins.put(String.valueOf(userIdId), Long.valueOf(date == null ? System.currentTimeMillis() : date.getTime()));
		}
	}

	public void updateLastAuthDate(Long userIdId, Date date, Connection con) {
		updateLastLogin(userIdId, date, con);
	}

	public void recordLogin(long sessionId, String clientName, String method, String sessionKey, Connection con) {
		// Only logs the login.
		Logger.logInfo("Login by " + method + " for session " + sessionId + " from " + clientName);
	}

	/** Whether the given login type is allowed for the SecSign ID. */
	public boolean isLoginTypeValid(SecSignID secSignId, int loginType, Connection con) {
		// An account without a login type accepts any type; otherwise the type must match exactly.
		return secSignId.getLoginTypeId() == null || secSignId.getLoginTypeId().intValue() == loginType;
	}

	public List<UserStatusHistory> findByExample(UserStatusHistory example, Connection con) throws StatusException {
		try {
			// An anonymous subclass supplies newBo so the generic business logic can build
			// UserStatusHistory rows for the search.
			return new BusinessLogic<UserStatusHistory>(context, null) {
				@Override
				protected UserStatusHistory newBo() {
					return new UserStatusHistory();
				}
			}.findByExample(example, con);
		} catch (SQLException e) {
			throw failure("Could not read the user status history", e);
		}
	}

	// ---------------------------------------------------------------- TOTP

	public boolean verifyTotp(SecSignID secSignId, String totp, String clientAddress, String userAgent, String origin, Long orgId, Connection con)
			throws CodedAuthException, ErrorCodeException {
		// An account without a TOTP secret never passes.
		if (secSignId == null || secSignId.getTotpSecret() == null) {
			return false;
		}
		return OnboardingTotpLogin.validateTotp(secSignId.getTotpSecret(), secSignId, totp, clientAddress, origin, userAgent, orgId, context, con);
	}

	public boolean verifyOtp(SecSignID secSignId, String totp, String clientAddress, String userAgent, String origin, Long orgId, Connection con)
			throws CodedAuthException, ErrorCodeException {
		return verifyTotp(secSignId, totp, clientAddress, userAgent, origin, orgId, con);
	}

	// ---------------------------------------------------------------- one-time passwords

	private String otpKey(Long orgId, String channel, String target) {
		return orgId + "/" + channel + "/" + (target == null ? "" : target.trim().toLowerCase(Locale.ROOT));
	}

	private String newOtp(Long orgId, int policyType, String channel, String target, Connection con) throws StatusException {
		PinTanAdmin policy = getPinTanAdmin(orgId, policyType, con);
		// The code follows the policy of the channel, six digits when the policy gives nothing
		// else.
		String otp = generateOtp(policy);
		// Missing validity means 600 seconds.
		int validity = intOr(policy.getOtpValiditySeconds(), DEFAULT_OTP_VALIDITY_SECONDS);
		// Multiplying by 1000L makes the product a long; a new code replaces any earlier one for
		// the same key, so only the latest code is valid.
		otps.put(otpKey(orgId, channel, target), new OtpEntry(otp, System.currentTimeMillis() + validity * 1000L, target));
		return otp;
	}

	private boolean checkOtpValue(Long orgId, String channel, String target, String otp) {
		String key = otpKey(orgId, channel, target);
		OtpEntry entry = otps.get(key);
		// A matching code is removed at once, so each code works only once.
		if (entry != null && entry.matches(otp)) {
			otps.remove(key);
			return true;
		}
		// A wrong code leaves an unexpired entry for another try; an expired entry is dropped when
		// it is checked.
		if (entry != null && System.currentTimeMillis() > entry.expires) {
			otps.remove(key);
		}
		return false;
	}

	private boolean sendPatternMail(String address, int patternType, Map<String, String> placeholders, Long orgId, Connection con) throws StatusException {
		try {
			// The mail uses the organisation's pattern of that type with one recipient; the
			// placeholders fill the pattern.
			EmailBuilder mail = new EmailBuilder(orgId, patternType).addEmailRecipient(address);
			if (placeholders != null) {
				mail.withPlaceholders(placeholders);
			}
			return mail.send(con);
		} catch (CodedAuthException e) {
			// A CodedAuthException from building or sending becomes a StatusException with the
			// address in its message.
			throw failure("Could not send the mail to " + address, e);
		}
	}

	/** Sends a one-time password by mail with the given pattern; returns it. */
	public String sendMailOtp(String address, int patternType, Map<String, String> placeholders, Long orgId, Connection con) throws StatusException {
		String otp = newOtp(orgId, POLICY_MAIL_OTP, "mail", address, con);
		// The caller's placeholders are copied, so the caller's map is not changed.
		Map<String, String> values = new HashMap<>();
		if (placeholders != null) {
			values.putAll(placeholders);
		}
		// The generated code always fills "otp", overwriting a caller value of that name.
		values.put("otp", otp);
		sendPatternMail(address, patternType, values, orgId, con);
		return otp;
	}

	public void sendMail(String address, int patternType, Map<String, String> placeholders, Long orgId, Connection con) throws StatusException {
		// Despite its name this sends a one-time password too and drops it.
		sendMailOtp(address, patternType, placeholders, orgId, con);
	}

	public boolean isOtpSent(String address, Long orgId, Connection con) {
		OtpEntry entry = otps.get(otpKey(orgId, "mail", address));
		// Only tells whether an unexpired code exists; nothing is consumed.
		return entry != null && System.currentTimeMillis() <= entry.expires;
	}

	public boolean checkOtp(String address, String otp, Long orgId, Connection con) {
		return checkOtpValue(orgId, "mail", address, otp);
	}

	public boolean verifyMailOtp(String address, String otp, Long orgId, Connection con) {
		return checkOtpValue(orgId, "mail", address, otp);
	}

	/** Sends a one-time password by mail for the SecSign ID (mail OTP login). */
	public String sendMailOtp(SecSignID secSignId, String address, String url, String clientAddress, String requester, Long userIdId, Long orgId,
			Connection con) throws StatusException {
		// An explicit address takes precedence over the profile's address.
		String target = address != null ? address : mailAddressOf(secSignId, con);
		Map<String, String> values = new HashMap<>();
		values.put("secsignid", secSignId.getUserName());
		if (url != null) {
			values.put("url", url);
		}
		// Mailed with pattern type 22, with secsignid and, when given, url among the placeholders.
		return sendMailOtp(target, 22, values, orgId, con);
	}

	public String sendOtpMail(SecSignID secSignId, String address, String url, String clientAddress, String userAgent, Long userIdId, Long orgId,
			Connection con) throws StatusException {
		return sendMailOtp(secSignId, address, url, clientAddress, userAgent, userIdId, orgId, con);
	}

	public boolean verifyMailOtp(SecSignID secSignId, String otp, String clientAddress, String requester, Long userIdId, Long orgId, Connection con)
			throws StatusException {
		// The code is looked up under the profile's current address.
		return checkOtpValue(orgId, "mail", mailAddressOf(secSignId, con), otp);
	}

	public boolean verifyOtpCode(SecSignID secSignId, String otp, String clientAddress, String userAgent, Long userIdId, Long orgId, Connection con)
			throws StatusException {
		return verifyMailOtp(secSignId, otp, clientAddress, userAgent, userIdId, orgId, con);
	}

	/** Whether a mail one-time password is pending for the SecSign ID. */
	public boolean isMailOtpActive(SecSignID secSignId, Long userIdId, Long orgId, Connection con) throws StatusException {
		// True while an unexpired mail code for the profile's address exists.
		return isOtpSent(mailAddressOf(secSignId, con), orgId, con);
	}

	public boolean hasActiveMailOtp(SecSignID secSignId, Connection con) throws StatusException {
		// Tells whether mail OTP login is set up (login type and an address), not whether a code
		// is pending.
		return isMailOtpAllowed(secSignId) && mailAddressOf(secSignId, con) != null;
	}

	/**
	 * Checks that the SecSign ID can log in with a mail one-time password: it is allowed to and has
	 * an e-mail address.
	 */
	public boolean checkMailOtpSetup(SecSignID secSignId, Long userIdId, Long orgId, Connection con) throws StatusException {
		return isMailOtpAllowed(secSignId) && mailAddressOf(secSignId, con) != null;
	}

	private String mailAddressOf(SecSignID secSignId, Connection con) throws StatusException {
		IdProfile profile = getIdProfile(secSignId, con);
		return profile == null ? null : profile.getEmailAddress();
	}

	private String phoneOf(SecSignID secSignId, Connection con) throws StatusException {
		IdProfile profile = getIdProfile(secSignId, con);
		return profile == null ? null : profile.getMobilPhoneNr();
	}

	private void sendSms(String phone, String text, Long orgId, Connection con) throws StatusException {
		if (phone == null || phone.isEmpty()) {
			// A missing or empty number fails with 400 before anything is sent.
			throw new StatusException("No mobile phone number to send the SMS to.", 400);
		}
		SmsSender.sendSms(new SmsMessage(phone, text, null, null), orgId, null, con);
	}

	/** Sends a one-time password by SMS to the given number; returns it. */
	private String sendSmsOtpS(String phone, String message, String otpPattern, Long userIdId, String externalEmail, Object portfolio, Object step,
			Long orgId, Connection con) throws StatusException {
		// The code is stored under the number before the SMS is sent, so a failing send still
		// leaves a valid code behind.
		String otp = newOtp(orgId, POLICY_SMS_OTP, "sms", phone, con);
		// With no message the SMS is just the code; a message containing the pattern has every
		// occurrence replaced, so "Code: {c}" with pattern "{c}" becomes "Code: 123456"; otherwise
		// the code is appended after a space: "Your code 123456".
		String text = message == null ? otp : (otpPattern != null && message.contains(otpPattern) ? message.replace(otpPattern, otp) : message + " " + otp);
		sendSms(phone, text, orgId, con);
		return otp;
	}

	/** Sends a one-time password by SMS to the SecSign ID's number (or a new number being confirmed). */
	private String sendSmsOtpS(SecSignID secSignId, boolean newNumber, String phone, String clientAddress, String requester, Long orgId, int patternType,
			Connection con) throws StatusException {
		// An explicit number takes precedence over the profile's number.
		String target = phone != null ? phone : phoneOf(secSignId, con);
		String otp = newOtp(orgId, POLICY_SMS_OTP, "sms", target, con);
		// The SMS text is the code alone.
		sendSms(target, otp, orgId, con);
		if (newNumber) {
			// For a new number, the number is kept as a pending phone change of the account; the
			// entry never expires by time, while the code itself still does.
			tickets.put(orgId + "/phone/" + secSignId.getUserName().toLowerCase(Locale.ROOT), new OtpEntry(otp, Long.MAX_VALUE, target));
		}
		return otp;
	}

	public String sendOtp(SecSignID secSignId, boolean newNumber, String phone, String clientAddress, String language, Long orgId, int patternType,
			Connection con) throws StatusException {
		return sendSmsOtpS(secSignId, newNumber, phone, clientAddress, language, orgId, patternType, con);
	}

	public String sendConfirmSms(SecSignID secSignId, boolean newNumber, String phone, String clientAddress, String description, Long orgId,
			int patternType, Connection con) throws StatusException {
		return sendSmsOtpS(secSignId, newNumber, phone, clientAddress, description, orgId, patternType, con);
	}

	public String sendConfirmationSms(SecSignID secSignId, boolean newNumber, String phone, String clientAddress, String locale, Long orgId,
			Integer patternType, Connection con) throws StatusException {
		// A null pattern type becomes 57.
		return sendSmsOtpS(secSignId, newNumber, phone, clientAddress, locale, orgId, patternType == null ? 57 : patternType.intValue(), con);
	}

	public boolean verifySmsOtp(String phone, String otp, Long orgId, Connection con) {
		return checkOtpValue(orgId, "sms", phone, otp);
	}

	/** Checks an SMS one-time password; a confirmed new number is stored in the profile. */
	private boolean verifySmsOtpS(SecSignID secSignId, String otp, String clientAddress, String requester, Long orgId, Connection con) throws StatusException {
		String pendingKey = orgId + "/phone/" + secSignId.getUserName().toLowerCase(Locale.ROOT);
		OtpEntry pending = tickets.get(pendingKey);
		// A pending new number takes precedence over the profile's number, so the code is checked
		// under the number it was sent to.
		String target = pending != null ? pending.target : phoneOf(secSignId, con);
		if (!checkOtpValue(orgId, "sms", target, otp)) {
			return false;
		}
		IdProfile profile = getIdProfile(secSignId, con);
		if (profile != null) {
			if (pending != null) {
				// The confirmed new number replaces the profile's number, and the pending entry is
				// dropped only after the code matched.
				profile.setMobilPhoneNr(pending.target);
				tickets.remove(pendingKey);
			}
			profile.setMobilPhoneNrVerifd(Boolean.TRUE);
			// Writing through updateSecSignId also rewrites the account row; an account without a
			// profile still returns true without any change.
			updateSecSignId(secSignId, null, null, null, null, "sms otp", profile, false, false, null, con);
		}
		return true;
	}

	// ---------------------------------------------------------------- e-mail confirmation

	/** Sends a confirmation ticket to the e-mail address of the SecSign ID. */
	public boolean sendConfirmMail(String userName, Long orgId, String address, Connection con) throws StatusException {
		// The address is checked by pattern only; an invalid one returns false without making a
		// ticket.
		if (!isValidEmail(address, false, false)) {
			return false;
		}
		String ticket = generateId(null, 32);
		// One confirmation ticket per organisation and lower-cased name, valid 24 hours; a new
		// mail replaces the earlier ticket.
		tickets.put(orgId + "/mail/" + userName.toLowerCase(Locale.ROOT), new OtpEntry(ticket, System.currentTimeMillis() + TICKET_VALIDITY_MS, address));
		// Mailed with pattern type 5; the result of sending is returned.
		return sendPatternMail(address, 5, Map.of("ticket", ticket, "secsignid", userName), orgId, con);
	}

	public boolean sendConfirmationMail(String userName, Long orgId, String locale, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		String address = mailAddressOf(id, con);
		// An account without an address returns false without sending anything.
		return address != null && sendConfirmMail(userName, orgId, address, con);
	}

	public boolean resendConfirmEmail(String userName, Long orgId, String locale, Connection con) throws StatusException {
		return sendConfirmationMail(userName, orgId, locale, con);
	}

	/**
	 * Checks a confirmation ticket of any SecSign ID of the organisation and marks its e-mail
	 * address confirmed.
	 *
	 * @return the SecSign ID the ticket belonged to, or null
	 */
	public SecSignID verifyEmailConfirmation(String ticket, Long orgId, Locale locale, String requester, InetAddress address, Connection con)
			throws StatusException {
		String prefix = orgId + "/mail/";
		// Searches all tickets of all purposes and organisations for a confirmation ticket of this
		// organisation; the time grows with the number of stored tickets.
		for (Iterator<Map.Entry<String, OtpEntry>> it = tickets.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, OtpEntry> e = it.next();
			if (e.getKey().startsWith(prefix) && e.getValue().matches(ticket)) {
				// The ticket is removed before the account lookup, so it works once even if the
				// lookup fails.
				it.remove();
				// The name taken from the key is the lower-cased form stored there.
				SecSignID id = findSecSignId(e.getKey().substring(prefix.length()), orgId, true, con);
				setEmailAddressConfirmed(id, true, address, requester, null, con);
				return id;
			}
		}
		return null;
	}

	public void setEmailAddressConfirmed(SecSignID secSignId, boolean confirmed, InetAddress clientAddress, String userAgent, InetAddress forwardedFor,
			Connection con) throws StatusException {
		IdProfile profile = getIdProfile(secSignId, con);
		// An account without a profile is left unchanged.
		if (profile != null) {
			profile.setEmailAddressVerifd(Boolean.valueOf(confirmed));
			updateSecSignId(secSignId, clientAddress, null, null, forwardedFor, "email confirmation", profile, false, false, null, con);
		}
	}

	/** Fills the hashes and validity ends of the unconfirmed e-mail addresses of the account. */
	public void getUnconfirmedEmails(String userName, Long orgId, long deviceIndex, List<String> hashes, List<String> validity, Connection con)
			throws StatusException {
		// Only the latest confirmation ticket of the account is known, so at most one hash is
		// added.
		OtpEntry entry = tickets.get(orgId + "/mail/" + userName.toLowerCase(Locale.ROOT));
		if (entry != null && System.currentTimeMillis() <= entry.expires) {
			// Hashing a one-element list gives the full 64-hex SHA-256 of the address's UTF-8
			// bytes followed by a zero byte.
			hashes.add(computeHash(List.of(entry.target), 64));
			// The validity end is given in epoch milliseconds as a string.
			validity.add(String.valueOf(entry.expires));
		}
	}

	/** The e-mail address of the account when it matches the authorised one, else null. */
	public String lookupEmailAddress(String userName, Long orgId, String authorizedAddress, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, false, con);
		if (id == null) {
			return null;
		}
		String address = mailAddressOf(id, con);
		// A given authorised address must match the profile's address ignoring case; with none
		// given the profile's address is returned as it is.
		if (authorizedAddress != null && address != null && !authorizedAddress.equalsIgnoreCase(address)) {
			return null;
		}
		return address;
	}

	// ---------------------------------------------------------------- restore codes

	/**
	 * Creates a new restore code for the SecSign ID and, unless told not to, mails it.
	 *
	 * @return the restore code, or null when restoration is switched off
	 */
	private String generateRestoreCodeS(String userName, Long orgId, boolean enable, boolean ephemeral, boolean dontSendMail, String actionId,
			InetAddress address, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		// Disabling clears both codes and the expiry; the restore start date and action id stay.
		if (!enable) {
			id.setRestoreCode(null);
			id.setEphemrlRestoreCode(null);
			id.setRestoreExpireDate(null);
			updateAccount(id, con);
			return null;
		}
		// Sixteen characters from the digits and the upper-case alphabet.
		String code = randomString(DIGITS + UPPER, 16);
		// Only one kind of code is replaced: making an ephemeral code leaves a permanent one
		// valid, and the other way round.
		if (ephemeral) {
			id.setEphemrlRestoreCode(code);
		} else {
			id.setRestoreCode(code);
		}
		id.setRestoreTransactId(actionId);
		id.setRestoreStartDate(new Date());
		// Both kinds of code share one expiry, 24 hours from now.
		id.setRestoreExpireDate(new Date(System.currentTimeMillis() + TICKET_VALIDITY_MS));
		updateAccount(id, con);
		// Without an address in the profile the code is only returned; pattern type 6 carries
		// restorecode and secsignid.
		if (!dontSendMail) {
			String mail = mailAddressOf(id, con);
			if (mail != null) {
				sendPatternMail(mail, 6, Map.of("restorecode", code, "secsignid", userName), orgId, con);
			}
		}
		return code;
	}

	public String enableRestoration(String userName, Long orgId, boolean enable, boolean ephemeral, boolean dontSendMail, String actionId,
			InetAddress address, Connection con) throws StatusException {
		return generateRestoreCodeS(userName, orgId, enable, ephemeral, dontSendMail, actionId, address, con);
	}

	public String setRestorationOptions(String userName, Long orgId, boolean enable, boolean ephemeral, boolean dontSendMail, String actionId,
			InetAddress address, Connection con) throws StatusException {
		return enableRestoration(userName, orgId, enable, ephemeral, dontSendMail, actionId, address, con);
	}

	/**
	 * Checks a restore code; a valid ephemeral one is used up.
	 *
	 * @return the answer for the device (result 0)
	 * @throws StatusException status 2 when the SecSign ID does not exist, 29 when the code is
	 *             wrong, 31 when it expired, 36 when the authorised e-mail address does not match
	 */
	public ResultResponse validateRestorationCode(String userName, Long orgId, String code, String authorizedAddress, InetAddress address,
			Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, false, con);
		if (id == null) {
			throw new StatusException(2, "The SecSign ID " + userName + " does not exist.");
		}
		// Either the permanent or the ephemeral code is accepted; comparison is exact, so case
		// matters.
		if (code == null || !(code.equals(id.getRestoreCode()) || code.equals(id.getEphemrlRestoreCode()))) {
			throw new StatusException(29, "The restore code for " + userName + " is wrong.");
		}
		// Expiry is checked after the code, so a wrong code reports 29 even after expiry; a null
		// expiry date means no limit.
		if (id.getRestoreExpireDate() != null && id.getRestoreExpireDate().before(new Date())) {
			throw new StatusException(31, "The restore code for " + userName + " has expired.");
		}
		if (authorizedAddress != null) {
			String mail = mailAddressOf(id, con);
			// Compared ignoring case; an account without an address never passes this check.
			if (mail == null || !authorizedAddress.equalsIgnoreCase(mail)) {
				throw new StatusException(36, "The e-mail address does not belong to " + userName + ".");
			}
		}
		// An accepted ephemeral code is cleared so it works once; the permanent code stays valid
		// until it expires or is replaced.
		if (code.equals(id.getEphemrlRestoreCode())) {
			id.setEphemrlRestoreCode(null);
			updateAccount(id, con);
		}
		Logger.logInfo("Restore code of " + userName + " accepted" + (address != null ? " (" + address.getHostAddress() + ")" : ""));
		// Result 0 tells the device that the code was accepted.
		return new ResultResponse(0);
	}

	private boolean isRestoredOnDeviceS(SecSignID secSignId, Connection con) throws StatusException {
		// Restored means a restore was started, no permanent code is left, and the account has at
		// least one device.
		return secSignId.getRestoreStartDate() != null && secSignId.getRestoreCode() == null && hasMobileDevices(secSignId, con);
	}

	// ---------------------------------------------------------------- mobile devices

	private MobileDevice[] getMobileDevicesS(SecSignID secSignId, Long deviceIndex, Connection con) throws StatusException {
		try {
			List<MobileDevice> list = devices().findByOwner(secSignId.getSecSignIdId(), con);
			List<MobileDevice> out = new ArrayList<>();
			for (MobileDevice d : list) {
				// Filtering happens in memory; Long.equals compares the index by value, and a
				// device without an index never matches a given one.
				if (deviceIndex == null || deviceIndex.equals(d.getDeviceIndex())) {
					out.add(d);
				}
			}
			return out.toArray(new MobileDevice[0]);
		} catch (SQLException e) {
			throw failure("Could not read the devices of " + secSignId.getUserName(), e);
		}
	}

	public MobileDevice[] getDevices(SecSignID secSignId, Long deviceIndex, Connection con) throws StatusException {
		return getMobileDevicesS(secSignId, deviceIndex, con);
	}

	public MobileDevice[] listDevices(SecSignID secSignId, Long deviceIndex, Connection con) throws StatusException {
		return getMobileDevicesS(secSignId, deviceIndex, con);
	}

	public MobileDevice[] findMobileDevices(SecSignID secSignId, Long deviceIndex, Connection con) throws StatusException {
		return getMobileDevicesS(secSignId, deviceIndex, con);
	}

	public MobileDevice getMobileDevice(SecSignID secSignId, long deviceIndex, Connection con) throws StatusException {
		MobileDevice[] list = getMobileDevicesS(secSignId, Long.valueOf(deviceIndex), con);
		// The first device with that index, or null.
		return list.length == 0 ? null : list[0];
	}

	public MobileDevice findDevice(SecSignID secSignId, long deviceIndex, Connection con) throws StatusException {
		return getMobileDevice(secSignId, deviceIndex, con);
	}

	public boolean hasMobileDevices(SecSignID secSignId, Connection con) throws StatusException {
		try {
			return devices().countByOwner(secSignId.getSecSignIdId(), con) > 0;
		} catch (SQLException e) {
			throw failure("Could not count the devices of " + secSignId.getUserName(), e);
		}
	}

	/** Whether the account has a device that is not blocked. */
	public boolean hasTrustedDevice(SecSignID secSignId, Connection con) throws StatusException {
		for (MobileDevice d : getMobileDevicesS(secSignId, null, con)) {
			// A device whose blocked flag is unset counts as not blocked.
			if (!boolOr(d.getBlocked(), false)) {
				return true;
			}
		}
		return false;
	}

	public void removeDevice(String userName, long deviceIndex, Long orgId, InetAddress address, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		try {
			// Removes the device with that index from this account only; the log line follows the
			// removal.
			devices().removeByOwnerAndIndex(id.getSecSignIdId(), deviceIndex, con);
		} catch (SQLException e) {
			throw failure("Could not remove the device " + deviceIndex + " of " + userName, e);
		}
		Logger.logInfo("Removed device " + deviceIndex + " of " + userName + (address != null ? " (" + address.getHostAddress() + ")" : ""));
	}

	public void deleteMobileDevice(String userName, long deviceIndex, Long orgId, InetAddress address, Connection con) throws StatusException {
		removeDevice(userName, deviceIndex, orgId, address, con);
	}

	/** Stores the token with which the device authenticates from now on. */
	public void setDeviceKey(MobileDevice device, byte[] authToken, Connection con) throws StatusException {
		// Stored Base64 encoded, the form the byte[] overload of isAuthTokenValid decodes.
		device.setDeviceKey(Base64Codec.encodeToString(authToken));
		updateDevice(device, con);
	}

	private void updateDevice(MobileDevice device, Connection con) throws StatusException {
		// The update matches the device row by its mobile device id alone.
		MobileDevice where = new MobileDevice();
		where.setMobileDeviceId(device.getMobileDeviceId());
		try {
			devices().update(device, where, con);
		} catch (SQLException | BoException e) {
			throw failure("Could not update the mobile device", e);
		}
	}

	/** Stores a new key pair and the push data of the device. */
	public void storeDeviceKeys(MobileDevice device, InetAddress address, byte[] modulus, byte[] publicExponent, byte[] publicKey, int publicKeyType,
			int keyId, byte[] deviceIdHash, byte[] pushToken, String deviceModel, String osVersion, String registrationInfo, Connection con)
			throws StatusException {
		device.setModulus(modulus);
		device.setPublicExponent(publicExponent);
		device.setEcPublicKey(publicKey);
		device.setPublicKeyTypeId(Long.valueOf(publicKeyType));
		device.setKeyId(Long.valueOf(keyId));
		// The priority code mirrors the key id, as in createAccount.
		device.setPriorityCode(Long.valueOf(keyId));
		if (deviceIdHash != null) {
			device.setDeviceHash(new BinaryData(deviceIdHash));
		}
		if (pushToken != null) {
			device.setPushToken(new BinaryData(pushToken));
			device.setLastPushTokenUpdate(new Date());
		}
		device.setDeviceModel(deviceModel);
		device.setOsVersion(osVersion);
		device.setDeviceInfo(registrationInfo);
		// A successful key change clears the key-change failure counter; the other counters stay.
		device.setKeyChngAuthFails(Long.valueOf(0));
		updateDevice(device, con);
	}

	public void updateDeviceToken(Long orgId, long deviceType, byte[] deviceIdHash, byte[] newToken, InetAddress address, Connection con)
			throws StatusException {
		try {
			MobileDeviceDao dao = devices();
			// Every account of the organisation that has a device with this hash gets the new push
			// token.
			for (long secSignIdId : dao.findSecSignIdsByDeviceHash(deviceIdHash, orgId, con)) {
				dao.updatePushToken((int) secSignIdId, deviceIdHash, newToken, con);
			}
		} catch (DatabaseException e) {
			throw failure("Could not update the push token", e);
		}
	}

	/** Replaces the device hash of the device after the app changed it. */
	public void updateDeviceHash(String userName, Long orgId, long deviceIndex, byte[] oldHash, byte[] newHash, Connection con) throws StatusException {
		SecSignID id = findSecSignId(userName, orgId, true, con);
		MobileDevice device = getMobileDevice(id, deviceIndex, con);
		if (device == null) {
			throw new StatusException("No device " + deviceIndex + " for " + userName, 404);
		}
		// The old hash is compared only when both the given and the stored hash exist; a mismatch
		// fails with 403.
		if (oldHash != null && device.getDeviceHash() != null && !Arrays.equals(oldHash, device.getDeviceHash().getBytes())) {
			throw new StatusException("The device hash does not match.", 403);
		}
		device.setDeviceHash(new BinaryData(newHash));
		updateDevice(device, con);
	}

	public void recordFailedAuth(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws StatusException {
		// A missing counter counts as 0.
		long fails = device.getConsecAuthFails() == null ? 0 : device.getConsecAuthFails().longValue();
		device.setConsecAuthFails(Long.valueOf(fails + 1));
		device.setOverallAuthFails(Long.valueOf((device.getOverallAuthFails() == null ? 0 : device.getOverallAuthFails().longValue()) + 1));
		updateDevice(device, con);
		// The tenth consecutive failure locks the account; the counters are not reset by the lock.
		if (fails + 1 >= MAX_FAILED_AUTHS) {
			lockAccount(secSignId, null, secSignId.getOrgId(), address, "too many failed device authentications", con);
		}
	}

	public void recordFailedKeyExchange(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws StatusException {
		// Failed key changes are only counted; they never lock the account.
		device.setKeyChngAuthFails(Long.valueOf((device.getKeyChngAuthFails() == null ? 0 : device.getKeyChngAuthFails().longValue()) + 1));
		updateDevice(device, con);
	}

	public void resetAuthCounters(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws StatusException {
		// The consecutive and key-change counters are cleared, while the overall failure count is
		// kept.
		device.setConsecAuthFails(Long.valueOf(0));
		device.setKeyChngAuthFails(Long.valueOf(0));
		updateDevice(device, con);
	}

	public void resetAllAuthCounters(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws StatusException {
		// The overall counter is cleared as well before the other two.
		device.setOverallAuthFails(Long.valueOf(0));
		resetAuthCounters(secSignId, device, address, con);
	}

	// ---------------------------------------------------------------- server data for the app

	public String getServerName(Long orgId, Connection con) throws StatusException {
		String shortName = OrgDao.getShortName(orgId, con);
		// The organisation's short name, else the server name of the context.
		return shortName != null ? shortName : context.getServerName();
	}

	public String getServerName(Long orgId, String language, Connection con) throws StatusException {
		return getServerName(orgId, con);
	}

	/** The logo the app shows for the server; empty when none is configured. */
	public byte[] getServerLogo(Long orgId, Connection con) {
		// No logo is returned: the array is always empty.
		return new byte[0];
	}

	/** The client of the external OAuth server; null when the settings name no token endpoint. */
	public OAuthClient getOAuthClient() {
		// Uses the same monitor as the synchronized push queue getters. When no token endpoint is
		// configured the client stays null and the check runs again on the next call.
		synchronized (this) {
			if (oAuthClient == null && context.getServerOptions().getOauthTokenEndpointUrl() != null) {
				oAuthClient = new OAuthClient(context);
			}
			return oAuthClient;
		}
	}

	/** The URL of the service of the organisation in the given language. */
	public String buildServiceUrl(Long orgId, String language, Connection con) throws StatusException {
		String base = OrgConfigDao.getBaseUrl(orgId);
		if (base == null) {
			base = context.getServerOptions().getSecSignIdBaseUrl();
		}
		if (base == null) {
			base = "";
		}
		StringBuilder url = new StringBuilder(base);
		// "&" when the base already has a query, else "?": base "svc" with org 7 and language "de"
		// gives "svc?org=7&lang=de". The language is appended unencoded, and an empty base yields
		// "?org=7".
		url.append(base.contains("?") ? '&' : '?').append("org=").append(orgId);
		if (language != null) {
			url.append("&lang=").append(language);
		}
		return url.toString();
	}

	// ---------------------------------------------------------------- push

	public synchronized ApsQueue getIosPushQueue() {
		// Each queue is created and started once, on first use, under this object's monitor.
		if (iosPushQueue == null) {
			iosPushQueue = new ApsQueue(this, context, false);
			iosPushQueue.start();
		}
		return iosPushQueue;
	}

	public synchronized ApsQueue getOsxPushQueue() {
		if (osxPushQueue == null) {
			osxPushQueue = new ApsQueue(this, context, true);
			osxPushQueue.start();
		}
		return osxPushQueue;
	}

	public synchronized GcmPushQueue getGcmPushQueue() {
		if (gcmPushQueue == null) {
			gcmPushQueue = new GcmPushQueue(this, context);
			gcmPushQueue.start();
		}
		return gcmPushQueue;
	}

	/**
	 * Queues a push request for each of the devices that has a push token, with the push service of
	 * its type (1 iOS, 2 Android, 3 Mac).
	 */
	private void push(MobileDevice[] devices, Function<MobileDevice, PushRequest> request) {
		for (MobileDevice device : devices) {
			// Devices without a push token or device index are skipped.
			if (device.getPushToken() == null || device.getDeviceIndex() == null) {
				continue;
			}
			// The request is built only for a device that is queued; any other type gets nothing.
			switch (device.getType()) {
				case 1:
					getIosPushQueue().enqueue(request.apply(device));
					break;
				case 2:
					getGcmPushQueue().enqueue(request.apply(device));
					break;
				case 3:
					getOsxPushQueue().enqueue(request.apply(device));
					break;
				default:
					break;
			}
		}
	}

	public ApsQueue getIosPushService() {
		return getIosPushQueue();
	}

	public ApsQueue getMacPushService() {
		return getOsxPushQueue();
	}

	public GcmPushQueue getAndroidPushService() {
		return getGcmPushQueue();
	}

	// ---------------------------------------------------------------- authentication sessions

	/**
	 * Starts an authentication session for the SecSign ID: the user's devices are told by push and
	 * the session stays pending until one of them answers.
	 */
	public AuthSessionResult createAuthSession(String userName, Long orgId, String userAgent, InetAddress clientAddress, String serviceName,
			String serviceAddress, InetAddress remoteAddress, String clientName, String clientVersion, boolean showAccessPass, boolean requestConfirmation,
			boolean wantToEnroll, LocalizedStrings localized, int anonymous, List<String> infoTags, List<? extends AuthSessionAction> actions, Connection con) {
		try {
			// Errors come back as results with a code instead of exceptions: 404 for an unknown
			// name, 423 for a locked account, 409 for no device, 500 for anything else.
			SecSignID id = findSecSignId(userName, orgId, false, con);
			if (id == null) {
				return AuthSessionResult.error(404, "The SecSign ID " + userName + " does not exist.");
			}
			if (isBlocked(id, con)) {
				return AuthSessionResult.error(423, "The SecSign ID " + userName + " is locked.");
			}
			MobileDevice[] devs = getMobileDevicesS(id, null, con);
			// A session without devices is only opened for enrolment.
			if (devs.length == 0 && !wantToEnroll) {
				return AuthSessionResult.error(409, "The SecSign ID " + userName + " has no mobile device.");
			}
			long sessionId = nextAuthSessionId.incrementAndGet();
			AuthSession2 session = new AuthSession2(sessionId, id.getUserName(), orgId);
			session.setServiceName(serviceName);
			session.setServiceAddress(serviceAddress);
			// The session expires five minutes from now; session() turns it EXPIRED on the first
			// read after that.
			session.setExpiryTime(new Date(System.currentTimeMillis() + AUTH_SESSION_LIFETIME_MS));
			session.setLocalized(localized);
			session.setInfoTags(infoTags);
			session.setActions(actions);
			session.setPending(true);
			session.setState(SESSION_STATE_PENDING);
			if (showAccessPass) {
				// the access pass: one of the pass icons, whose index the app's other icons follow
				int icon = RANDOM.nextInt(AuthSession2.getIconCount());
				session.setStateNum(icon);
				try {
					session.setPassIcons(AuthSession2.getIcon(icon));
				} catch (java.io.IOException e) {
					// When the icon cannot be loaded, nothing has been stored yet, so no session
					// is left behind.
					return AuthSessionResult.error(500, e.getMessage());
				}
			}
			// The session and its owner are stored before the push, so a device that answers at
			// once finds them.
			authSessions.put(Long.valueOf(sessionId), session);
			authSessionOwners.put(Long.valueOf(sessionId), orgId + "/" + id.getUserName().toLowerCase(Locale.ROOT));
			// Every device of the account gets a login request carrying the session's expiry time.
			push(devs, d -> new LoginRequest2(id, d.getDeviceIndex().longValue(), serviceName, session.getExpiryTime()));
			Logger.logInfo("Auth session " + sessionId + " for " + userName + " started by " + clientName
					+ (clientAddress != null ? " (" + clientAddress.getHostAddress() + ")" : ""));
			return new AuthSessionResult(session);
		} catch (StatusException e) {
			return AuthSessionResult.error(500, e.getMessage());
		}
	}

	private AuthSession2 session(long authSessionId) {
		AuthSession2 session = authSessions.get(Long.valueOf(authSessionId));
		// Expiry is applied when a session is read: a PENDING or FETCHED session past its expiry
		// turns EXPIRED and stops pending.
		if (session != null && session.isStateIn(SESSION_STATE_PENDING, SESSION_STATE_FETCHED) && session.getExpiryTime() != null
				&& session.getExpiryTime().before(new Date())) {
			session.setState(SESSION_STATE_EXPIRED);
			session.setPending(false);
		}
		return session;
	}

	private int stateOf(long authSessionId, Long orgId) {
		AuthSession2 session = session(authSessionId);
		// A null organisation on either side skips the check; otherwise a session of another
		// organisation counts as invalid.
		if (session == null || (orgId != null && session.getOrgId() != null && !orgId.equals(session.getOrgId()))) {
			return SESSION_STATE_INVALID;
		}
		return session.getState();
	}

	public AuthSession2 getAuthSession(long authSessionId, Long orgId) {
		AuthSession2 session = session(authSessionId);
		// Same organisation rule as stateOf, returning null instead of INVALID.
		if (session == null || (orgId != null && session.getOrgId() != null && !orgId.equals(session.getOrgId()))) {
			return null;
		}
		return session;
	}

	public AuthSession2 getSession(long authSessionId, Long orgId) {
		return getAuthSession(authSessionId, orgId);
	}

	/** The authentication sessions of the organisation (all sessions for a null org id). */
	public Iterator<AuthSession2> listSessions(Long orgId) {
		List<AuthSession2> list = new ArrayList<>();
		// Each session goes through getAuthSession, so expiry is applied and other organisations
		// are skipped; the list is a snapshot.
		for (Long id : authSessions.keySet()) {
			AuthSession2 session = getAuthSession(id.longValue(), orgId);
			if (session != null) {
				list.add(session);
			}
		}
		return list.iterator();
	}

	/** The state of the session and the name of its SecSign ID. */
	public SessionStateResponse getSessionState(long authSessionId, Long orgId) {
		int state = stateOf(authSessionId, orgId);
		AuthSession2 session = session(authSessionId);
		return new SessionStateResponse(state, session == null ? null : session.getUserName());
	}

	public SecSignIdStateResponse getSessionState(long authSessionId, Object sessionContext) {
		// Only a Long context is used, as organisation id; anything else means no organisation
		// check.
		return getAuthSessionState(authSessionId, sessionContext instanceof Long ? (Long) sessionContext : null);
	}

	public SessionStateResponse getSessionStatus(long authSessionId, Long orgId) {
		return getSessionState(authSessionId, orgId);
	}

	public SecSignIdStateResponse getAuthSessionState(long authSessionId, Long orgId) {
		int state = stateOf(authSessionId, orgId);
		SecSignIdStateResponse resp = new SecSignIdStateResponse();
		resp.setState(state);
		// The state name comes from MessageNames for the same number.
		resp.setStateName(MessageNames.getSessionStateName(state));
		AuthSession2 session = getAuthSession(authSessionId, orgId);
		resp.setUserName(session == null ? null : session.getUserName());
		return resp;
	}

	/** The state of a session that belongs to the given server session (joint logins). */
	public SecSignIdStateResponse getAuthSessionStateForSession(long authSessionId, String serverSessionId, Long orgId) {
		AuthSession2 session = session(authSessionId);
		// The first caller with a server session id binds it to the session.
		if (session != null && session.getServerSessionId() == null && serverSessionId != null) {
			session.setServerSessionId(serverSessionId);
		}
		if (session != null && serverSessionId != null && !serverSessionId.equals(session.getServerSessionId())) {
			// A call with a different server session id is answered as for session -1, which never
			// exists, so the state is INVALID.
			return getAuthSessionState(-1L, orgId);
		}
		return getAuthSessionState(authSessionId, orgId);
	}

	public SecSignIdStateResponse getAuthSessionState(long authSessionId, String serverSessionId, long creationTime) {
		// No organisation check, and the creation time is not used.
		return getAuthSessionStateForSession(authSessionId, serverSessionId, null);
	}

	/** The pending session of the SecSign ID, or null. */
	public AuthSession2 findAuthSession(String userName, Long orgId) {
		// Sessions are found through the owner map by organisation and lower-cased name.
		String owner = orgId + "/" + userName.toLowerCase(Locale.ROOT);
		AuthSession2 found = null;
		for (Map.Entry<Long, String> e : authSessionOwners.entrySet()) {
			if (owner.equals(e.getValue())) {
				AuthSession2 s = session(e.getKey().longValue());
				// Of several open sessions the newest, the one with the highest id, wins; expired
				// and answered ones are ignored.
				if (s != null && s.isStateIn(SESSION_STATE_PENDING, SESSION_STATE_FETCHED)
						&& (found == null || s.getAuthSessionId() > found.getAuthSessionId())) {
					found = s;
				}
			}
		}
		return found;
	}

	public AuthSessionResult findAuthSession(String userName, Long orgId, Connection con) {
		AuthSession2 s = findAuthSession(userName, orgId);
		// Unlike getSessionForSecSignId, having no open session is reported as 404.
		return s == null ? AuthSessionResult.error(404, "No pending session for " + userName) : new AuthSessionResult(s);
	}

	public AuthSessionResult findAuthSessionResult(String userName, Long orgId, Connection con) {
		return findAuthSession(userName, orgId, con);
	}

	public AuthSessionResult getSessionForSecSignId(String userName, Long orgId, Connection con) {
		AuthSession2 s = findAuthSession(userName, orgId);
		// Fetching marks a pending session FETCHED; it can still be answered and still expires.
		if (s != null && s.getState() == SESSION_STATE_PENDING) {
			s.setState(SESSION_STATE_FETCHED);
		}
		// no session is no error: the app is told that none is pending
		return new AuthSessionResult(s);
	}

	/** The id of the pending session of the device's SecSign ID, null when there is none. */
	public String getPendingSession(String userName, long deviceIndex, Long orgId, Connection con) {
		AuthSession2 s = findAuthSession(userName, orgId);
		return s == null ? null : String.valueOf(s.getAuthSessionId());
	}

	private boolean answer(long authSessionId, Long orgId, SecSignID secSignId, int newState) {
		AuthSession2 session = getAuthSession(authSessionId, orgId);
		// Only PENDING and FETCHED sessions can be answered, so a second answer returns false.
		if (session == null || !session.isStateIn(SESSION_STATE_PENDING, SESSION_STATE_FETCHED)) {
			return false;
		}
		// The account must be the session's one, compared ignoring case; a null account skips the
		// check.
		if (secSignId != null && !secSignId.getUserName().equalsIgnoreCase(session.getUserName())) {
			return false;
		}
		session.setState(newState);
		session.setPending(false);
		return true;
	}

	/** The device confirms the session; true when it was pending for this SecSign ID. */
	public boolean authenticateSession(long authSessionId, InetAddress address, SecSignID secSignId, MobileDevice device, Connection con)
			throws StatusException {
		// The organisation of the answering account is the one the session must belong to.
		boolean ok = answer(authSessionId, secSignId == null ? null : secSignId.getOrgId(), secSignId, SESSION_STATE_AUTHENTICATED);
		if (ok && device != null) {
			// A confirmation clears the device's consecutive and key-change failure counters.
			resetAuthCounters(secSignId, device, address, con);
		}
		if (ok && secSignId != null) {
			// the actions of the session run once the user has confirmed it
			for (AuthSessionAction action : session(authSessionId).getActions()) {
				try {
					action.execute(secSignId, context, this, con);
				} catch (CodedAuthException e) {
					Logger.logException(e, "The action '" + action.getActionName() + "' of auth session " + authSessionId + " failed.");
				}
			}
		}
		return ok;
	}

	public boolean denySession(long authSessionId, SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) {
		return answer(authSessionId, secSignId == null ? null : secSignId.getOrgId(), secSignId, SESSION_STATE_DENIED);
	}

	/** Confirms the session on behalf of the server (second step of a two-step login). */
	public boolean confirmAuthSession(long authSessionId, Object settings) {
		// Confirms without any organisation or account check.
		return answer(authSessionId, null, null, SESSION_STATE_AUTHENTICATED);
	}

	public boolean cancelAuthSession(long authSessionId, InetAddress address, String clientName, Long orgId, Connection con) {
		boolean ok = answer(authSessionId, orgId, null, SESSION_STATE_CANCELED);
		if (ok) {
			Logger.logInfo("Auth session " + authSessionId + " canceled by " + clientName);
		}
		return ok;
	}

	public boolean cancelAuthSession(long authSessionId, InetAddress address, String clientName, long creationTime, Connection con) {
		// The creation time is not used, and no organisation check is made.
		return cancelAuthSession(authSessionId, address, clientName, (Long) null, con);
	}

	/**
	 * The state of the session of the organisation.
	 *
	 * @throws CodedAuthException (404) when the organisation has no such session
	 */
	public SecSignIdStateResponse getAuthSessionStatus(long authSessionId, Long orgId) throws CodedAuthException {
		// The 404 covers both unknown sessions and sessions of another organisation.
		if (getAuthSession(authSessionId, orgId) == null) {
			throw new CodedAuthException("The authentication session " + authSessionId + " does not exist.", 404);
		}
		return getAuthSessionState(authSessionId, orgId);
	}

	/** The service that started the session withdraws it (it is canceled when still open). */
	public boolean notifyAuthSession(long authSessionId, InetAddress address, String clientName, Long orgId, Connection con) {
		return cancelAuthSession(authSessionId, address, clientName, orgId, con);
	}

	public boolean suspendAuthSession(long authSessionId, InetAddress address, String clientName, Long orgId, Connection con) {
		// Marks a PENDING or FETCHED session SUSPENDED, with no organisation or account check.
		return answer(authSessionId, null, null, SESSION_STATE_SUSPENDED);
	}

	/** Drops sessions that ended more than their lifetime ago. */
	public void removeOldSessions() {
		// A session is dropped once its expiry lies more than twice the lifetime (ten minutes) in
		// the past, so a five-minute session is removed at the first run at least fifteen minutes
		// after it started. Sessions without an expiry time stay.
		long limit = System.currentTimeMillis() - 2 * AUTH_SESSION_LIFETIME_MS;
		for (Iterator<Map.Entry<Long, AuthSession2>> it = authSessions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, AuthSession2> e = it.next();
			if (e.getValue().getExpiryTime() != null && e.getValue().getExpiryTime().getTime() < limit) {
				it.remove();
				// The owner entry goes together with the session, so findAuthSession never sees
				// stale ids.
				authSessionOwners.remove(e.getKey());
			}
		}
	}

	// ---------------------------------------------------------------- soft keys

	/**
	 * Stores a soft key (PKCS#12 with its certificate) as a soft sign unit. When only the PKCS#12 is
	 * given, the certificate is taken from the PKCS#12; with generateUserId the unit is then opened,
	 * which makes the UserID of its certificate where its owner is none.
	 */
	private SoftSignUnit storeSoftSignUnit(Long certProfileId, byte[] pkcs12, String pkcs12Password, String password, byte[] certificate, Long orgId,
			Long ownerUserId, Boolean active, int unitType, String ownerEmail, String commonName, String procedureName, String description,
			boolean generateUserId, Connection con) throws StatusException {
		SoftSignUnit unit = new SoftSignUnit();
		unit.setCertProfileId(certProfileId);
		unit.setPkcs12(pkcs12);
		unit.setCertificate(certificate);
		// The PKCS#12 opens with its own password when given, else with the unit password.
		String keyPassword = pkcs12Password != null ? pkcs12Password : password;
		if (keyPassword != null) {
			unit.setKeyPassword(keyPassword);
		}
		if (password != null) {
			unit.setPassword(password);
		}
		unit.setOrgId(orgId);
		unit.setUserIdId(ownerUserId);
		unit.setOwnerId(ownerUserId);
		// A null active flag means active.
		unit.setActive(active == null ? Boolean.TRUE : active);
		unit.setUnitType(Long.valueOf(unitType));
		unit.setOwnerEmail(ownerEmail);
		unit.setCommonName(commonName);
		unit.setProcedureName(procedureName);
		// Without a description the unit is listed under its common name.
		unit.setDisplayName(description != null ? description : commonName);
		unit.setCreationTime(new Date());
		try {
			// The certificate is read out of the PKCS#12 only when none was passed in.
			if (pkcs12 != null && certificate == null) {
				// the certificate of the key: its signature certificate, else the other one (a CA's)
				Pkcs12Store store = new Pkcs12Store(new java.io.ByteArrayInputStream(pkcs12), keyPassword);
				unit.setCertificate((store.getSigCerts() != null ? store.getSigCerts() : store.getAuthCerts())[0].getEncoded());
			}
			// the certificate is its owner's, whose logins keep the unit active; opened, the unit finds him as its UserID
			if (unit.getCertificate() != null && ownerUserId != null) {
				UserCertificate certificateOfOwner = new UserCertificate();
				certificateOfOwner.setCertificate(unit.getCertificate());
				certificateOfOwner.setCertificateTypeId(1L);
				certificateOfOwner.setUserIdId(ownerUserId);
				UserCrtBelongsTo owned = new UserCrtBelongsTo();
				owned.setHashCertificate(CertificateHashUtil.hash(certificateOfOwner));
				owned.setUserIdId(ownerUserId);
				owned.setOrgId(orgId);
				// The certificate is linked to its owner only when no such link exists for this
				// user and organisation, so storing again does not add a second certificate row.
				if (new UserCrtBelongsToDao(context, null).countRows(owned, con) < 1) {
					new UserCertificateManager(context, null).insertUserCertificate(certificateOfOwner, false, con);
				}
			}
			// The sign unit manager opens the unit only when its certificate came from the PKCS#12
			// and generateUserId is set.
			if (pkcs12 != null && certificate == null && generateUserId) {
				context.getSoftSignManager().createSignUnit(unit, false, con);
			}
			if (unit.getCertificate() != null) {
				// the subject, holder and validity that the list of soft sign units shows
				X509CertImpl cert = new X509CertImpl(unit.getCertificate());
				// Subject, holder and validity are read from the certificate that the unit ends up
				// with, whichever path supplied it.
				unit.setSubjectName(cert.getSubject().getName());
				unit.setHolderName(cert.getSubject().getCommonName());
				unit.setValidFrom(cert.getNotBefore());
				unit.setValidTo(cert.getNotAfter());
			}
			// The unit row is inserted last, after the owner's certificate and the optional
			// opening.
			new SoftSignUnitManager(context, null).insert(unit, con);
		} catch (SQLException | BoException | SignException | CryptoException | java.text.ParseException | java.io.IOException e) {
			throw failure("Could not store the soft key " + (description != null ? description : ""), e);
		}
		Logger.logInfo("Stored soft sign unit " + unit.getId() + (description != null ? " (" + description + ")" : "") + " for organisation " + orgId);
		return unit;
	}

	public SignUnitCreateResponse createSoftSignUnit(Long certProfileId, byte[] pkcs12, String pkcs12Password, String password, Object reserved,
			byte[] certificate, Long orgId, Long ownerUserId, boolean generateUserId, Boolean active, int unitType, List<String> extAccountNames,
			String extCustomerId, String ownerEmail, String submitterEmail, String commonName, String ownerFirstName, String description,
			Connection con) throws StatusException {
		// Passes the caller's generateUserId through, while createSignUnit below always passes
		// true.
		return new SignUnitCreateResponse(storeSoftSignUnit(certProfileId, pkcs12, pkcs12Password, password, certificate, orgId, ownerUserId, active,
				unitType, ownerEmail, commonName, null, description, generateUserId, con));
	}

	public SignUnitCreateResponse createSignUnit(Long certProfileId, byte[] pkcs12, String pkcs12Password, String password, Object reserved,
			byte[] certificate, Long orgId, Long ownerUserId, boolean generateUserId, Boolean active, int unitType, List<String> extAccountNames,
			String extCustomerId, String ownerEmail, String submitterEmail, String commonName, String ownerFirstName, String description,
			Connection con) throws StatusException {
		return new SignUnitCreateResponse(storeSoftSignUnit(certProfileId, pkcs12, pkcs12Password, password, certificate, orgId, ownerUserId, active, unitType, ownerEmail,
				commonName, null, description, true, con));
	}

	/** Stores an uploaded soft key of a user. */
	public SoftSignUnit storeSoftKey(Long certProfileId, byte[] pkcs12, String pkcs12Password, String password, Object reserved,
			byte[] certificate, Long orgId, Long ownerUserId, boolean generateUserId, Boolean active, int unitType, List<String> extAccountNames,
			String extCustomerId, String ownerEmail, String submitterEmail, String commonName, String ownerFirstName, String description,
			Connection con) throws StatusException {
		return storeSoftSignUnit(certProfileId, pkcs12, pkcs12Password, password, certificate, orgId, ownerUserId, active, unitType, ownerEmail,
				commonName, null, description, true, con);
	}

	/** Registers the certificate of a key held elsewhere (e.g. on a card) under the key name. */
	public SoftSignUnit registerSoftkeyCertificate(Long certProfileId, byte[] pkcs12, String pkcs12Password, String password, Object reserved,
			byte[] certificate, Long orgId, Long ownerUserId, boolean generateUserId, Boolean active, int unitType, List<String> extAccountNames,
			String extCustomerId, String ownerEmail, String keyName, String commonName, String ownerFirstName, String description,
			Connection con) throws StatusException {
		// The key name stands in for a missing common name and description.
		SoftSignUnit unit = storeSoftSignUnit(certProfileId, pkcs12, pkcs12Password, password, certificate, orgId, ownerUserId, active, unitType,
				ownerEmail, commonName != null ? commonName : keyName, null, description != null ? description : keyName, true, con);
		return unit;
	}

	/**
	 * Stores a generated soft key and prepares the notice of its initial password for its owner.
	 */
	public KeyValuePair<SoftSignUnit, InitialPasswordNotice> createSoftSignUnitRecord(Long certProfileId, byte[] pkcs12, String pkcs12Password,
			String initialPassword, Object reserved, byte[] certificate, Long orgId, Long ownerUserId, boolean generateUserId, Boolean active,
			int unitType, List<String> extAccountNames, String extCustomerId, String ownerEmail, String submitterEmail, String ownerName,
			String ownerFirstName, String procedureName, Connection con) throws StatusException {
		// The initial password becomes the unit's password, the owner's name its common name, and
		// the common name its display name.
		SoftSignUnit unit = storeSoftSignUnit(certProfileId, pkcs12, pkcs12Password, initialPassword, certificate, orgId, ownerUserId, active,
				unitType, ownerEmail, ownerName, procedureName, null, true, con);
		String profileName = null;
		// The profile name is looked up only for the notice; a missing profile leaves it null.
		if (certProfileId != null) {
			try {
				CertProfile profile = new BusinessLogic<CertProfile>(context, null) {
					@Override
					protected CertProfile newBo() {
						return new CertProfile();
					}
				}.findById(certProfileId, con);
				profileName = profile == null ? null : profile.getCertProfileName();
			} catch (SQLException e) {
				throw failure("Could not read the certificate profile " + certProfileId, e);
			}
		}
		// The initial password goes to the owner (else the submitter); without an address or a
		// password there is nobody to tell.
		String mail = ownerEmail != null ? ownerEmail : submitterEmail;
		// Without an address or a password no notice is made, and the pair carries null.
		InitialPasswordNotice notice = null == mail || null == initialPassword ? null
				: new InitialPasswordNotice(mail, initialPassword, ownerName, ownerFirstName, profileName, procedureName, orgId);
		return new KeyValuePair<>(unit, notice);
	}

	// ---------------------------------------------------------------- certificates of the server's CA

	/**
	 * Issues a certificate under the certificate profile with the server's CA (see
	 * {@link CertificateIssuer}): for the key of the request (CSR), else for a new RSA key of the
	 * profile's length, which is returned with its certificate chain as PKCS#12 protected by the
	 * password (a new one when none is given).
	 *
	 * @param caPkcs12 (may be null) the CA key to issue with, else the organization's root sign unit
	 * @param bypassProfileLimits whether a key that falls short of the profile is still certified
	 * @throws SoftRejectException when the key falls short of the profile
	 */
	public CertCreationResult createCertificate(long certProfileId, String serialNumber, byte[] csr, boolean forTsp,
			String commonName, String givenName, String surname, String title, String organization, String orgUnit,
			String email, String country, String state, String locality, String postalCode, String street, String upn,
			String[] dnsNames, byte[][] extensions, Date validNotBefore, String ocspUrl, String crlDistPoint,
			String restriction, String password, byte[] caPkcs12, String caPassword, boolean bypassProfileLimits,
			Long orgId, Connection con) throws StatusException, SQLException, SoftRejectException {
		// An unknown profile fails with a StatusException carrying no particular status.
		CertProfile profile = new CertProfileQuery(context, null).findById(Long.valueOf(certProfileId), con);
		if (null == profile) {
			throw new StatusException("The certificate profile " + certProfileId + " does not exist.");
		}
		CertificateIssuer issuer = CertificateIssuer.forOrg(caPkcs12, caPassword, orgId, context, con);
		String[] emails = null == email ? null : new String[] { email };
		// The validity comes from the profile and the requested start date, with no upper bound.
		Date[] validity = issuer.validity(profile, validNotBefore, null);
		try {
			// With a CSR the subject, key and signature come from the request; the name fields and
			// password are not used, and no key store is returned.
			if (null != csr) {
				CertificationRequest request = new CertificationRequest(csr);
				return new CertCreationResult(certifyRequest(issuer, profile, request, validity, emails, dnsNames, ocspUrl,
						crlDistPoint, bypassProfileLimits).getEncoded(), null, null);
			}
			DistinguishedName subject = new DistinguishedName();
			subject.setCommonName(commonName);
			subject.setGivenName(givenName);
			subject.setSurname(surname);
			subject.setTitle(title);
			subject.setOrganization(organization);
			subject.addOrganizationalUnit(orgUnit);
			subject.setCountry(country);
			subject.setState(state);
			subject.setLocality(locality);
			subject.setStreet(street);
			// The key size is the profile's RSA key bits, else its RSA key length, else 3072.
			Long bits = null != profile.getRsaKeyBits() ? profile.getRsaKeyBits() : profile.getRsaKeyLength();
			RsaKeyPair keyPair = new RsaKeyGenerator(null == bits ? 3072 : bits.intValue(), AppContext.getRandom()).generateKeyPair();
			X509CertImpl cert = issuer.issue(profile, subject, keyPair.getPublicKey().getModulus().toByteArray(),
					keyPair.getPublicKey().getPublicExponent().toByteArray(), null, validity, emails, dnsNames, ocspUrl,
					crlDistPoint);
			// Without a caller password the key store is protected by a PIN from the
			// organisation's initial-password policy.
			String keyPassword = null != password ? password : generatePin(null, POLICY_INIT_PASSWORD, orgId, con);
			// The key store holds the new certificate, the issuer's chain and the private key,
			// under the common name or "key" as alias.
			byte[] pkcs12 = new Pkcs12Store(new X509CertImpl[] { cert }, issuer.getChain(), null, keyPair.getPrivateKey(), null,
					null == commonName ? "key" : commonName).encode(keyPassword);
			Logger.logInfo("Issued the certificate SN=" + cert.getSerialNumber() + " for '" + commonName + "' with a new key under the certificate profile " + certProfileId + ".");
			// The key password is returned with the key store so it can be handed to the key's
			// holder.
			return new CertCreationResult(cert.getEncoded(), pkcs12, keyPassword);
		} catch (java.io.IOException | java.text.ParseException | CryptoException | CertException | java.security.cert.CertificateException e) {
			throw failure("Could not create the certificate under the certificate profile " + certProfileId, e);
		}
	}

	/**
	 * Issues the certificate of a certificate signing request under the certificate profile with
	 * the organization's CA, valid no longer than notGreaterThan. The key of the request stays
	 * with its owner, so the result holds no key store; the password is the initial password.
	 *
	 * @throws SoftRejectException when the key of the request falls short of the profile
	 */
	public IssuedCertResult issueCertificate(long certProfileId, Long userDbId, byte[] csr, boolean forTsp,
			String verifySubjectName, byte[] reqSigCert, byte[] keyAttestData, Boolean eduCard, Boolean underAgeOfConsent,
			String mobileCountryCode, String existingSoftKeyId, Long certStatusVerifTemplateId, String certStatusVerifLogin,
			Long createReqVerifiedBy, Date createReqTimestamp, Long reqCreatorVerifMethod, Date disabledSinceWhen,
			String lastDisableReason, byte[][] registAuthCerts, Date notGreaterThan, Long lastAlarmType, String caName,
			Long caType, String initPassword, String resetPassword, String simCardId, boolean createSoftKeyfile, Long orgId,
			Connection con) throws StatusException, SQLException, SoftRejectException {
		if (null == csr) {
			throw new StatusException("No certificate signing request to issue a certificate for.");
		}
		CertProfile profile = new CertProfileQuery(context, null).findById(Long.valueOf(certProfileId), con);
		if (null == profile) {
			throw new StatusException("The certificate profile " + certProfileId + " does not exist.");
		}
		CertificateIssuer issuer = CertificateIssuer.forOrg(null, null, orgId, context, con);
		try {
			// notGreaterThan caps the validity; no e-mail, DNS names or revocation URLs are added,
			// and the profile limits are always enforced.
			X509CertImpl cert = certifyRequest(issuer, profile, new CertificationRequest(csr),
					issuer.validity(profile, null, notGreaterThan), null, null, null, null, false);
			Logger.logInfo("Issued the certificate SN=" + cert.getSerialNumber() + " for the request of '" + cert.getSubjectCommonName() + "' under the certificate profile " + certProfileId + ".");
			// The initial password is passed through unchanged.
			return new IssuedCertResult(cert.getEncoded(), null, initPassword);
		} catch (java.io.IOException | java.text.ParseException | CertException | java.security.cert.CertificateException e) {
			throw failure("Could not issue the certificate for the request under the certificate profile " + certProfileId, e);
		}
	}

	/** Checks the request's signature and key and certifies its key for its subject. */
	private static X509CertImpl certifyRequest(CertificateIssuer issuer, CertProfile profile, CertificationRequest request,
			Date[] validity, String[] emails, String[] dnsNames, String ocspUrl, String crlDistPoint, boolean bypassProfileLimits)
			throws StatusException, SoftRejectException, java.io.IOException, java.text.ParseException, CertException,
			java.security.cert.CertificateException {
		// The request's signature is checked before anything else about it.
		if (!request.verify()) {
			throw new StatusException("The signature of the certificate signing request is invalid.");
		}
		// Only the size of an RSA key is checked against the profile; an EC key passes 0 as its
		// size.
		List<String> reasons = CertificateIssuer.checkKey(profile, null == request.getEcPublicKey() ? request.getKeySize() : 0);
		// A key that falls short is refused with the reasons, unless the caller bypasses the
		// profile limits.
		if (!reasons.isEmpty() && !bypassProfileLimits) {
			throw new SoftRejectException("The certificate signing request does not meet its certificate profile.", reasons, true, null);
		}
		return issuer.issue(profile, request.getSubject(), request.getModulus(), request.getPublicExponent(),
				request.getEcPublicKey(), validity, emails, dnsNames, ocspUrl, crlDistPoint);
	}

	/**
	 * Creates a key and its certificate (see createCertificate) and keeps them as a soft sign unit
	 * of the organization under the sign unit name, not active until it is given to its owner (see
	 * addSoftSignUnit).
	 */
	public GeneratedKey createSoftKey(Long certProfileId, String serialNumber, byte[] csr, boolean pinRequired,
			String commonName, String givenName, String surname, String title, String organization, String orgUnit,
			String email, String country, String state, String locality, String postalCode, String street, String upn,
			String[] dnsNames, byte[][] extensions, Date validNotBefore, String ocspUrl, String crlDistPoint,
			String restriction, String signUnitName, byte[] caPkcs12, String caPassword, boolean signCrl, Long orgId,
			Connection con) throws StatusException, SQLException, SoftRejectException, java.text.ParseException,
			WrongPasswordException {
		// No password is given, so createCertificate generates one, and the profile limits are
		// enforced.
		CertCreationResult created = createCertificate(certProfileId.longValue(), serialNumber, csr, false, commonName, givenName,
				surname, title, organization, orgUnit, email, country, state, locality, postalCode, street, upn, dnsNames,
				extensions, validNotBefore, ocspUrl, crlDistPoint, restriction, null, caPkcs12, caPassword, false, orgId, con);
		// Kept inactive and without an owner, under the sign unit name as display name; the unit
		// password is set only when a PIN is required.
		storeSoftSignUnit(certProfileId, created.getPkcs12(), created.getPassword(), pinRequired ? created.getPassword() : null,
				created.getCertificate(), orgId, null, Boolean.FALSE, 3, email, commonName, null, signUnitName, true, con);
		return new GeneratedKey(signUnitName, created.getCertificate());
	}

	/**
	 * Gives the soft sign unit of a generated key (kept under its sign unit name by createSoftKey)
	 * to its owner and activates it.
	 */
	public void addSoftSignUnit(Long certProfileId, GeneratedKey key, Long orgId, Long userId, boolean sealOnly, String label,
			String description, String ownerEmail, String procedureName, Connection con)
			throws StatusException, java.io.IOException, java.text.ParseException, WrongPasswordException {
		SoftSignUnit example = new SoftSignUnit();
		example.setDisplayName(key.getSignUnitName());
		example.setOrgId(orgId);
		try {
			SoftSignUnitManager units = new SoftSignUnitManager(context, null);
			// The unit is found by its display name within the organisation.
			List<SoftSignUnit> found = units.findUnits(example, con);
			if (found.isEmpty()) {
				// Without a stored unit, a new active unit is made from the certificate alone,
				// with the user as owner.
				storeSoftSignUnit(certProfileId, null, null, null, key.getCertificate(), orgId, userId, Boolean.TRUE, 3, ownerEmail,
						null, procedureName, key.getSignUnitName(), true, con);
				return;
			}
			SoftSignUnit values = new SoftSignUnit();
			values.setUserIdId(userId);
			values.setOwnerId(userId);
			values.setOwnerEmail(ownerEmail);
			values.setSealOnly(sealOnly);
			values.setActive(Boolean.TRUE);
			SoftSignUnit where = new SoftSignUnit();
			where.setId(found.get(0).getId());
			units.replaceBo(values, where, con);
		} catch (SQLException | BoException e) {
			throw failure("Could not give the soft sign unit " + key.getSignUnitName() + " to its owner", e);
		}
	}

	/**
	 * A name for a new sign unit of the user that no soft sign unit of the organization has: the
	 * user name, the sign unit type and a counter.
	 */
	public String generateSignUnitName(String userName, int unitType, Long orgId, Connection con) throws StatusException {
		SoftSignUnitManager units = new SoftSignUnitManager(context, null);
		for (int i = 1; ; i++) {
			// Names count up from 1: when "u1-3-1" is taken, "u1-3-2" is tried next, one lookup
			// per name. The name is free only at the time of the check.
			String name = userName + "-" + unitType + "-" + i;
			SoftSignUnit example = new SoftSignUnit();
			example.setDisplayName(name);
			example.setOrgId(orgId);
			try {
				if (units.findUnits(example, con).isEmpty()) {
					return name;
				}
			} catch (SQLException e) {
				throw failure("Could not look up the sign unit name " + name, e);
			}
		}
	}

	/**
	 * Keeps the soft key (PKCS#12) of a certificate issued for a certificate signing request as the
	 * soft sign unit of its user, protected by the initial password of the PIN letter; a certificate
	 * without a soft key (the requester holds the key) is only logged.
	 */
	public void insertLetterPattern(Long certProfileId, byte[] softKeyToken, String softKeyAlias, String initPassword,
			String registeredMobileNumber, byte[] issuedCert, Long orgId, Long userDbId, boolean singleKeyReq,
			Long mobileLoginModeId, int validityDays, ArrayList<Object> inboxMsgs, Long issuerCaId, String existingSoftKeyId,
			String alternativeMailAddr, String softKeyId, String softKeyPass, String softKeyOptions, Connection con)
			throws StatusException {
		// Without a soft key token nothing is stored; the event is only logged.
		if (null == softKeyToken) {
			Logger.logInfo("Certificate issued under the certificate profile " + certProfileId + " for the key of its requester "
					+ (null == alternativeMailAddr ? "" : alternativeMailAddr) + "; no soft key to keep.");
			return;
		}
		// The soft key password opens the PKCS#12, the initial password becomes the unit password,
		// and the unit is listed under the existing soft key id, else the new one.
		storeSoftSignUnit(certProfileId, softKeyToken, softKeyPass, initPassword, issuedCert, orgId, userDbId, Boolean.TRUE, 3,
				alternativeMailAddr, softKeyAlias, null, null == existingSoftKeyId ? softKeyId : existingSoftKeyId, true, con);
	}

	/**
	 * Revokes a certificate at the Windows CA of the configuration name. The server has no
	 * connection to a Windows CA, so the revocation is refused.
	 */
	public static void revokeCertificate(java.math.BigInteger serialNumber, String windowsCaConfigName, int reason) {
		// Always throws; StatusException is unchecked, so no throws clause is needed.
		throw new StatusException("The certificate with SN=" + serialNumber + " cannot be revoked (reason " + reason
				+ ") at the Windows CA '" + windowsCaConfigName + "': the server has no connection to a Windows CA.");
	}

	// ---------------------------------------------------------------- certificate service managers

	public CertServiceMgr getById(Long id, Connection con) throws SQLException, StatusException {
		return certServiceMgrs().getById(id, con);
	}

	public ArrayList<CertServiceMgr> listByOrg(Long orgId, Boolean activeOnly, Connection con) throws SQLException {
		return certServiceMgrs().listByOrg(orgId, activeOnly, con);
	}

	public void insert(CertServiceMgr manager, Connection con) throws StatusException, SQLException, LookupException {
		certServiceMgrs().insert(manager, con);
	}

	public long update(CertServiceMgr values, CertServiceMgr where, Connection con) throws StatusException, SQLException, BoException {
		return certServiceMgrs().update(values, where, con);
	}

	public long delete(CertServiceMgr filter, Connection con) throws StatusException, SQLException {
		return certServiceMgrs().delete(filter, con);
	}

	/** The id of the e-mail pattern of the given type for the organisation of the user. */
	public String getMessagePatternId(Long emailGroupId, int patternType, Long userIdId, Connection con) throws CodedAuthException {
		// The pattern of the type and e-mail group; its id is returned as a string, or null when
		// there is none.
		EMailPattern pattern = EmailPatterns.findEmailPattern(patternType, emailGroupId, 0, null, context, con);
		return pattern == null || pattern.getId() == null ? null : String.valueOf(pattern.getId());
	}

	private static CodedAuthException coded(StatusException e) {
		// A status of 0 becomes 500, so every CodedAuthException carries a code.
		return new CodedAuthException(e.getMessage(), e.getStatus() != 0 ? e.getStatus() : 500, e);
	}

	public IdProfile getProfile(SecSignID secSignId, Connection con) throws CodedAuthException {
		try {
			// Each of these public wrappers calls its S method and turns a StatusException into a
			// CodedAuthException with the same message and status.
			return getProfileS(secSignId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public MobileDevice[] getMobileDevices(SecSignID secSignId, Long deviceIndex, Connection con) throws CodedAuthException {
		try {
			return getMobileDevicesS(secSignId, deviceIndex, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public int getUserStatus(SecSignID secSignId, Connection con) throws CodedAuthException {
		try {
			return getUserStatusS(secSignId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public String sendSmsOtp(String phone, String message, String otpPattern, Long userIdId, String externalEmail, Object portfolio, Object step,
			Long orgId, Connection con) throws CodedAuthException {
		try {
			return sendSmsOtpS(phone, message, otpPattern, userIdId, externalEmail, portfolio, step, orgId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public String sendSmsOtp(SecSignID secSignId, boolean newNumber, String phone, String clientAddress, String requester, Long orgId, int patternType,
			Connection con) throws CodedAuthException {
		try {
			return sendSmsOtpS(secSignId, newNumber, phone, clientAddress, requester, orgId, patternType, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public boolean verifySmsOtp(SecSignID secSignId, String otp, String clientAddress, String requester, Long orgId, Connection con) throws CodedAuthException {
		try {
			return verifySmsOtpS(secSignId, otp, clientAddress, requester, orgId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public SecSignID findSecSignIdForToken(String userName, Long orgId, boolean mustExist, Connection con) throws CodedAuthException {
		try {
			return findSecSignIdForTokenS(userName, orgId, mustExist, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public void validateUsername(String userName, Long orgId, Connection con) throws CodedAuthException {
		try {
			validateUsernameS(userName, orgId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public String generateRestoreCode(String userName, Long orgId, boolean enable, boolean ephemeral, boolean dontSendMail, String actionId,
			InetAddress address, Connection con) throws CodedAuthException {
		try {
			return generateRestoreCodeS(userName, orgId, enable, ephemeral, dontSendMail, actionId, address, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}

	public boolean isRestoredOnDevice(SecSignID secSignId, Connection con) throws CodedAuthException {
		try {
			return isRestoredOnDeviceS(secSignId, con);
		} catch (StatusException e) {
			throw coded(e);
		}
	}
}
