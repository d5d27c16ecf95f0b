package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Random;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Business logic for PIN accounts: lookup, creation with salted PIN hashes, authentication with
 * failure counting and automatic lockout, and PIN change. Request errors are reported as status
 * codes in the response, while inconsistent data raises StatusException.
 */
public class PinAccountManager extends BusinessLogic<Pin> {

	public PinAccountManager(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected Pin newBo() {
		return new Pin();
	}

	/**
	 * Returns the PIN account with the given external account name in the given organization.
	 * 
	 * @param con
	 *            JDBC connection
	 * @param orgId
	 *            organization ID; or null, if it is to be looked up in the database.
	 * @param extAccountName
	 *            external name of the PIN account
	 * @return the PIN account, or null if none was found
	 * @throws StatusException
	 *             if the account name is null, no org ID can be found or more than one PIN account
	 *             matches.
	 * @throws SQLException
	 *             exception from the database
	 * 
	 */
	public Pin findPinAccount(Connection con, Long orgId, String extAccountName) throws StatusException,
	        SQLException {
		Pin pin;

		if (null == extAccountName)
			throw new StatusException("readPinAccount was called with extAccountName = null");

		// A null orgId is resolved from the session and connection via OrgDao.
		Long _orgId = null == orgId ? OrgDao.resolveOrgId(context, session, con) : orgId;

		if (null == _orgId)
			throw new StatusException("readPinAccount cannot be executed sind no orgId can be found.");

		pin = new Pin();
		pin.setOrgId(_orgId);
		pin.setAccountName(extAccountName);

		List<Pin> pinList = findByExample(pin, con);
		// One account is expected per org and name. Several matches are treated as inconsistent
		// data and raise StatusException.
		if (pinList.isEmpty()) {
			Logger.logVerbose("readPinAccount found no PIN account with orgID=" + _orgId + ", extAccountName="
			        + extAccountName);
			return (null);
		} else if (pinList.size() == 1)
			return (pinList.get(0));
		else {
			throw new StatusException("readPinAccount found " + pinList.size() + " PIN accounts with orgID="
			        + _orgId + ", extAccountName=" + extAccountName);
		}
	}

	/**
	 * Checks whether a PIN account with the given name exists in the given organization.
	 * 
	 * @param con
	 *            JDBC connection
	 * @param orgId
	 *            organization ID
	 * @param extAccountName
	 *            name of the referenced pinaccount
	 */
	public boolean existsPinAccount(Connection con, Long orgId, String extAccountName) throws SQLException {
		// A null account name yields false without a database query.
		if (null != extAccountName) {
			Pin pinReq = new Pin();
			pinReq.setAccountName(extAccountName);
			pinReq.setOrgId(orgId);
			return (countRows(pinReq, con) > 0);
		} else
			return (false);
	}

	/**
	 * Finds a PIN account whose user ID is associated with the given user ID ID.
	 * 
	 * @param con
	 *            A JDBC connection to search in.
	 * @param userIdId
	 *            The referenced user ID ID of this PIN account.
	 * @return The first PIN account with status 1 that matches the given user ID ID.
	 * @throw SQLException if the SQL query execution to search for this PIN account fails.
	 */
	public Pin findPinByUserIdId(Connection con, Long userIdId) throws SQLException {
		if (null != userIdId) {
			Pin pinReq = new Pin();
			
			// Search in all organizations.
			pinReq.setOrgId((Long) null);
			pinReq.setUserIdId(userIdId);
			// Only search for PIN accounts with status 1.
			pinReq.setStatus(1l);
			
			List<Pin> pinAccounts = findByExample(pinReq, con);
			if (pinAccounts.isEmpty()) {
				return null;
			} else {
				// If several active accounts share the user ID, the first one returned by
				// findByExample is used.
				return pinAccounts.get(0);
			}
		} else
			return (null);
	}

	/**
	 * Returns a PIN account and its user ID object associated with the given PIN account ID.
	 * 
	 * @param pinId
	 *            The PIN account's ID.
	 * @param con
	 *            A JDBC connection to search for entries in.
	 * @return The PIN account (BO) and its corresponding user ID object (BO) in a key-value-pair if both
	 *         objects could be found by the given PIN account ID; null otherwise.
	 * @throws StatusException
	 *             Thrown if more than one PIN account / user ID entry is found.
	 * @throws SQLException
	 */
	public KeyValuePair<Pin, UserId> getUserIdForPin(Long pinId, Connection con) throws StatusException,
	        SQLException {
		UserId userId;
		int size;
		Pin pinAccount;
		UserIdService2 userIdService;
		List<Pin> pinAccounts;
		List<UserId> userIds;
		UserId userIdRequest;

		// Get the PIN account.
		pinAccount = new Pin();
		pinAccount.setId(pinId);
		pinAccounts = findByExample(pinAccount, con);
		if (pinAccounts.isEmpty()) {
			Logger.logVerbose("getUserIdForPin found no PIN account with ID=" + pinId);
			return null;
		} else {
			size = pinAccounts.size();
			if (size == 1) {
				pinAccount = pinAccounts.get(0);

				// Get the user ID entry of the PIN account.
				userIdService = new UserIdService2(context, session);
				userIdRequest = new UserId();
				userIdRequest.setId(pinAccount.getUserIdId());
				// Only user IDs of type 4 count, which is the type insertPinAccount creates for
				// PIN accounts.
				userIdRequest.setUserIdTypeId(4l);
				userIds = userIdService.findByExample(userIdRequest, con);
				if (userIds.isEmpty()) {
					Logger
					        .logVerbose("getUserIdForPin found no UserId entry for PIN account with ID=" + pinId);
					return null;
				} else {
					if (userIds.size() > 1) {
						throw new StatusException("getUserIdForPin found " + userIds.size()
						        + " UserId entries for PIN accounts with ID=" + pinId);
					} else {
						userId = userIds.get(0);

						return KeyValuePair.of(pinAccount, userId);
					}
				}
			} else {
				throw new StatusException("getUserIdForPin found " + size + " PIN accounts with ID=" + pinId);
			}
		}
	}

	/**
	 * Returns the PIN account entry that matches the given user ID ID and org ID; if none is found null
	 * will be returned.
	 * 
	 * @param userIdId
	 *            The referenced user ID ID.
	 * @param orgId
	 *            The referenced org ID.
	 * @param con
	 *            The current JDBC connection to the database to search for the PIN account.
	 * @return The PIN account in the database that matches the given user ID ID and org ID, or null
	 *         if none is found.
	 * @throws StatusException
	 *             If userIdId or orgId is null.
	 * @throws SQLException
	 *             In case of a read access to the supplied SQL database.
	 */
	public Pin findPinByUserIdAndOrg(Long userIdId, Long orgId, Connection con) throws StatusException,
	        SQLException {
		Pin pin;
		List<Pin> pinAccounts;

		if (userIdId == null)
			throw new StatusException("Cannot get pin for userIdId. UserIdId is null.");
		else if (orgId == null)
			throw new StatusException("Cannot get pin for userIdId. OrgId is null.");

		pin = new Pin();
		pin.setUserIdId(userIdId);
		pin.setOrgId(orgId);
		// Only search for PIN accounts with status 1.
		pin.setStatus(1l);
		pinAccounts = findByExample(pin, con);
		if (! pinAccounts.isEmpty())
			return pinAccounts.get(0);
		else
			return null;
	}

	/**
	 * Handles the PIN-Service request for creating a new PIN account.
	 * 
	 * @param con
	 *            A current JDBC communication handler to the database.
	 * @param userId
	 *            The user ID of the requesting user.
	 * @param orgId
	 *            The organization ID.
	 * @param req
	 *            The create PIN account request.
	 * @returns The response as an PinResponse object, that contains the new Pin BO without PIN hash
	 *          data.
	 * @throws StatusException
	 *             Thrown if the PIN account creation has failed.
	 * @throws BoException
	 *             Thrown if some BO operation yielded an error.
	 * @throws SQLException
	 *             An save of the newly created PIN account into the database
	 *             has failed.
	 */
	public PinResponse createPinAccount(Connection con, UserId userId, Long orgId, CreateAccountRequest req)
	        throws StatusException, BoException, SQLException {
		Pin acc;
		String pin;
		String accNr;
		Boolean active;
		PinResponse response;
		PinTanAdmin pinPolicy;
		PinTanAdminDao pinPolicyDao;

		int pinLen;
		int accNrLen;

		response = new PinResponse();
		if (null == req) {
			response.setStatusCode(105);
			response.setStatusMsg("missing object welroren.pintan.bo.ReqCreateAccount in request");
			return (response);
		}

		accNr = req.getAccount();
		if (null == accNr) {
			response.setStatusCode(1010);
			response.setStatusMsg("missing request data: account number missing");
			return (response);
		}

		// Rejected here before any policy lookup. insertPinAccount repeats the check and returns
		// null for an existing account.
		if (existsPinAccount(con, orgId, accNr)) {
			response.setStatusCode(1011);
			response.setStatusMsg("Account '" + accNr + "' already exist in database");
			getConnectionPool().logEvent(con, 1007,
			        "Neuanlage PIN-Zugang '" + req.getAccount() + "' verweigert, da bereits vorhanden.",
			        userId == null ? null : userId.getId(), "userid", orgId);
			return (response);
		}

		pin = req.getPIN();
		if (null == pin) {
			response.setStatusCode(105);
			response.setStatusMsg("Missing PIN for account '" + accNr + "' in request");
			return (response);
		}

		pinPolicyDao = new PinTanAdminDao(this.context, session);
		// Creation always uses policy type 1. If the org has no stored policy, the defaults apply,
		// which allow 6 to 255 characters for both account name and PIN. findPolicy throws if
		// orgId is null.
		pinPolicy = pinPolicyDao.findPolicy(con, 1, orgId);

		accNrLen = accNr.length();
		if (accNrLen < pinPolicy.getMinAccountLength()) {
			response.setStatusCode(114);
			response.setStatusMsg("Account name length must be " + pinPolicy.getMinAccountLength()
			        + " characters or more.");
			return (response);
		} else if (accNrLen > pinPolicy.getMaxAccountLength()) {
			// Code 1035 is shared by an overlong account name and an overlong PIN.
			response.setStatusCode(1035);
			response.setStatusMsg("Account name length cannot be more than " + pinPolicy.getMaxAccountLength()
			        + " characters .");
			return (response);
		}

		pinLen = pin.length();
		if (pinLen < pinPolicy.getMinPinLength()) {
			response.setStatusCode(1034);
			response.setStatusMsg("PIN length must be " + pinPolicy.getMinPinLength() + " characters or more.");
			return (response);
		} else if (pinLen > pinPolicy.getMaxPinLength()) {
			response.setStatusCode(1035);
			response.setStatusMsg("PIN length cannot be more than " + pinPolicy.getMaxPinLength()
			        + " characters.");
			return (response);
		}

		active = pinPolicy.getActivationRequired();

		// If activation is not required (null or false), the account gets user status type 1,
		// which authenticatePinForOrg accepts. If activation is required, it gets type 0, which
		// login rejects with 1018 until the status changes.
		acc = insertPinAccount(con, req.getPIN(), req.getAccount(), userId, null == active || !active, orgId);

		// Do not return the PIN hash data to the client.
		acc.setEncryptedPin((String) null);
		acc.setPinSalt((String) null);
		acc.setPinHash((String) null);
		response.setPin(acc);
		response.setStatusCode(0);
		response.setStatusMsg("OK");
		return (response);
	}

	/**
	 * Creates a PIN account with its user ID and user status.
	 * 
	 * @param con
	 *            A current JDBC communication handler to the database.
	 * @param pinStr
	 *            The PIN as clear text string
	 * @param accountName
	 *            The PIN account as string
	 * @param currentUser
	 *            The current user ID
	 * @param inactive
	 *            if true, the user status is created with type 1, otherwise with type 0
	 * @param orgId
	 *            The organization ID
	 * @return The freshly created PIN object/account (and user ID), or null if the account already
	 *         exists
	 * @throws BoException
	 *             In error case during PIN creation.
	 * @throws StatusException
	 *             In error case during PIN creation.
	 * @throws SQLException
	 */
	private final Pin insertPinAccount(Connection con, String pinStr, String accountName, UserId currentUser,
	        boolean inactive, Long orgId) throws StatusException, BoException, SQLException {
		UserId user;
		Pin pinAcc;
		byte[] salt;
		byte[] hash;
		UserIdService2 userIdService;
		UserStatusService userStatusService;
		long userStatsTypeId;

		if (!existsPinAccount(con, orgId, accountName)) {
			pinAcc = new Pin();
			pinAcc.setAccountName(accountName);
			pinAcc.setOrgId(orgId);
			// 1 for an active account, the state that the look-ups of an account by its user id ask for
			pinAcc.setStatus(1L);

			// For a null or empty PIN no salt or hash is computed here.
			if (pinStr != null && !pinStr.isEmpty()) {
				Random r = AppContext.getRandom();
				// A fresh 16-byte salt per account gives equal PINs different hashes. The salt is
				// stored Base64-encoded next to the hash so verifyPin can repeat the derivation.
				salt = new byte[16];
				r.nextBytes(salt);

				hash = deriveHash(pinStr.getBytes(StandardCharsets.UTF_8), salt);

				pinAcc.setPinSalt(new String(Base64Codec.encode(salt, false, false), StandardCharsets.UTF_8));
				pinAcc.setPinHash(new String(Base64Codec.encode(hash, false, false), StandardCharsets.UTF_8));
				// Clear the legacy encrypted PIN.
				pinAcc.setEncryptedPin((String) null);
			}

			// Create the user ID of type 4 for the PIN account.
			userIdService = new UserIdService2(context, session);
			user = new UserId();
			user.setUserIdTypeId(4L);
			user.setOrgId(orgId);
			userIdService.attachPin(con, user, pinAcc);

			// Persist the user status of the PIN account.
			userStatsTypeId = 0L;
			if (inactive) {
				userStatsTypeId = 1L;
			}
			userStatusService = new UserStatusService(context, session);
			// Runs after attachPin because the status entry refers to the user ID attached there.
			userStatusService.createUserStatus(user.getId(), userStatsTypeId, "Neuanlage PIN-Zugang '"
			        + pinAcc.getAccountName() + "'", currentUser, con);

			pinAcc.setUserId(user);
			getConnectionPool().logEvent(con, 1000,
			        "Neuanlage PIN-Zugang '" + pinAcc.getAccountName() + "'", user.getId(), "userid",
			        pinAcc.getOrgId());
		} else {
			pinAcc = null;

			getConnectionPool().logEvent(con, 1007,
			        "Neuanlage PIN-Zugang '" + accountName + "' verweigert, da bereits vorhanden.",
			        currentUser == null ? null : currentUser.getId(), "userid", orgId);
		}

		return (pinAcc);
	}

	/**
	 * Authenticates a PIN account with policy type 1.
	 *
	 * @param con
	 * @param acountId
	 * @param pin
	 * @param orgShortName
	 * @return
	 * @throws SQLException
	 * @throws StatusException
	 */
	public PinTanFlagsResponse authenticatePin(Connection con, String acountId, String pin, String orgShortName)
	        throws StatusException, SQLException, BoException {
		// No org ID is passed, so the org comes from the short name or, without one, from the
		// first org in the database.
		return authenticatePinForOrg(con, acountId, pin, orgShortName, null, 1);
	}

	public PinTanFlagsResponse authenticatePinForOrg(Connection con, String acountId, String pin,
	        String orgShortName, Long orgId, int typeId) throws StatusException, SQLException, BoException {
		PinTanFlagsResponse resp;

		Long _OrgId;
		Pin acc;

		resp = new PinTanFlagsResponse();

		// Initialize.
		resp.setFlag(Boolean.FALSE);

		// Validate PIN request parameters.
		if (null == acountId) {
			resp.setStatusCode(1010);
			resp.setStatusMsg("missing application authentification: account number missing");
			return (resp);
		}

		if (null == pin) {
			resp.setStatusCode(1032);
			resp.setStatusMsg("missing application authentification: no pin");
			return (resp);
		}

		if (pin.isEmpty()) {
			resp.setStatusCode(1032);
			resp.setStatusMsg("missing application authentification: no pin");
			return (resp);
		}

		// Search first org if neither short name nor org ID is given.
		if (null == orgShortName && null == orgId) {
			_OrgId = context.getFirstOrgId(con);
			Logger.logVerbose("No org short name or OrgId  given in request. Using first org from data base.");
		} else if (null == orgShortName && null != orgId) {
			_OrgId = orgId;
		} else {
			// A given short name takes precedence over a given org ID.
			_OrgId = context.findIdByShortName(orgShortName, con);
		}

		if (null == _OrgId) {
			resp.setStatusCode(1201);
			resp.setStatusMsg("PIN authentication of the request failed, because no org "
			        + (null == orgShortName ? "" : "'" + orgShortName + "'")
			        + " could be found in the data base. Please use an existing organization short name.");
			return (resp);
		}

		// Find the referenced PIN account.
		acc = findPinAccount(con, _OrgId, acountId);

		if (null == acc) {
			resp.setStatusMsg("account '" + acountId + "' not found.");
			resp.setStatusCode(1013);
			getConnectionPool().logEvent(con, 1600L,
			        "PIN-Zugang nicht gefunden: '" + acountId + "'", _OrgId);
		} else {
			UserStatus status;
			UserStatusService statusService;
			UserId user;
			UserIdService2 userIdService;
			Long userIdTypeId;

			// Found an PIN account.
			userIdService = new UserIdService2(context, session);
			user = userIdService.loadUserIdWithGroupLog(con, acc.getUserIdId(), false);
			userIdTypeId = (long) typeId;
			statusService = new UserStatusService(context, session);
			status = statusService.getLastUserStatus(con, user.getId());
			// User status type 2 means locked and type 0 means not active. Any other type proceeds
			// to the PIN check.
			if (2 == status.getUserStatusTypeId().intValue()) {
				resp.setStatusCode(1014);
				resp.setStatusMsg("account " + acountId + " locked");
				getConnectionPool()
				        .logEvent(
				                con,
				                1050,
				                "Login fuer PIN-Zugang '" + acc.getAccountName() + "'"
				                        + "verweigert: Zugang gesperrt, Grund: " + status.getStatusDescription(),
				                acc.getUserIdId(), "userid", _OrgId);
			} else if (0 == status.getUserStatusTypeId().intValue()) {
				resp.setStatusCode(1018);
				resp.setStatusMsg("account " + acountId + " not active");
				getConnectionPool().logEvent(con, 1051,
				        "Login fuer PIN-Zugang '" + acc.getAccountName() + "' verweigert: Zugang nicht aktiv.",
				        acc.getUserIdId(), "userid", _OrgId);
			} else {
				// Verify form at PIN account and verify the requested PIN.
				if ((null == acc.getEncryptedPin()) && ((null == acc.getPinHash()) || (null == acc.getPinSalt()))) {
					// Password Hash ist not properly set in db; do proper
					// error handling
					resp.setStatusCode(1016);
					resp.setStatusMsg("authentication error account: '" + acountId + "'");
					recordPinFailure(con, user, status, userIdTypeId, acc, acc.getEncryptedPin());
				} else {
					// Try to verify the submitted PIN.
					if (!verifyPin(pin, acc.getEncryptedPin(), acc.getPinHash(), acc.getPinSalt())) {
						// PIN is invalid. Do proper error handling for this
						// invalid PIN.
						resp.setStatusCode(1016);
						resp.setStatusMsg("authentication error account: '" + acountId + "'");
						recordPinFailure(con, user, status, userIdTypeId, acc, pin);
					} else {
						// Without a session the result is still returned, but nothing is stored as
						// the second factor.
						if (null != session) {
							// The PIN is valid and the referenced PIN account
							// is active. So we can save in the session the PIN
							// account user ID as user ID of the second factor.
							session.setUserId(user);
						}

						// Reset the PIN account's PIN error counter.
						if (status.getPinErrorCount() > 0) {
							String comment;
							comment = "Reset des PIN-Fehler-Zaehlers fuer PIN-Zugang '" + acc.getAccountName()
							        + "' wegen korrektem Login.";
							statusService.recordUserStatus(con, status, comment, user.getId(), true);
							getConnectionPool().logEvent(con, 1006, comment, acc.getUserIdId(),
							        "userid", _OrgId);
						}

						resp.setStatusCode(0);
						resp.setStatusMsg("OK");
						resp.setFlag(Boolean.TRUE);
						resp.setTimestamp(user.getId());

						getConnectionPool().logEvent(con, 1610,
						        "Login PIN-Zugang '" + acc.getAccountName() + "'", acc.getUserIdId(), "userid",
						        _OrgId);
					}
				}
			}
		}

		return (resp);
	}

	/**
	 * Takes the legacy path when the salt or the hash is missing. The second argument is then
	 * compared with the encrypted form of the entered PIN and must not be null. Callers check
	 * beforehand that either that value or both hash and salt are present.
	 */
	public static boolean verifyPin(String pin, String plaintextPin, String pinHash, String pinSalt) {
		byte[] currHash, encrHash, pinSaltAscii;

		if (pinSalt == null || pinHash == null) {
			// Do the legacy PIN handling.
			PinEncryptor enc = new PinEncryptor();
			return plaintextPin.equals(enc.encryptPin(pin));
		} else {

			// Do the salted hash based PIN handling.
			encrHash = Base64Codec.decode(pinHash);
			pinSaltAscii = Base64Codec.decode(pinSalt);
			currHash = deriveHash(pin.getBytes(StandardCharsets.UTF_8), pinSaltAscii);

			return ByteUtils.isEqual(currHash, encrHash);
		}
	}

	/**
	 * Creating and checking a salted hash both go through this method, so the digest, the 2048 and
	 * the 32 must stay unchanged. Altering any of them makes every stored PIN hash fail
	 * verification.
	 */
	private static byte[] deriveHash(byte[] msg, byte[] salt) {
		return KeyDerivation.deriveKey(new Hmac(new Sha256Digest()), msg, salt, 2048, 32);
	}

	/**
	 * Search PIN by PIN ID
	 * 
	 * @param pinId
	 *            PIN account ID
	 * @param orgId
	 *            organization ID (not used)
	 * @param con
	 *            JDBC connection
	 * @return Pin instance
	 * @throws SQLException
	 *             database access failed
	 * @throws StatusException
	 *             pin was not found
	 */
	public Pin findPinById(Long pinId, Long orgId, Connection con) throws SQLException, StatusException {
		// The orgId parameter is not used. No match and several matches both throw.
		Pin req;
		List<Pin> objList;

		req = new Pin();
		req.setId(pinId);

		objList = findByExample(req, con);

		if (objList.size() == 1) {
			return (objList.get(0));
		} else {
			throw new StatusException("PIN account could not be found");
		}
	}

	private final void recordPinFailure(Connection con, UserId user, UserStatus status,
	        Long userIdTypeId, Pin acc, String pin) throws StatusException, SQLException, BoException {
		PinErrorDao pinDao;
		UserStatusService statusService;

		pinDao = new PinErrorDao(this.context, session);
		// PinErrorDao does not store the PIN, but a null argument is replaced with an empty string
		// so no null is handed on.
		if (null == pin) {
			pin = "";
		}
		pinDao.recordPinError(con, acc.getId(), pin);

		// Update the PIN account's PIN error counter.
		int pinErrorCount = status.getPinErrorCount() + 1;
		statusService = new UserStatusService(context, session);
		statusService.recordUserStatus(con, status, "Erhoehung des PIN-Fehlerzaehlers wegen PIN-Fehler.", null,
		        false);
		int style = 1601;

		getConnectionPool().logEvent(con, style, "PIN-Falscheingabe: Zugang '" + acc.getAccountName() + "'",
		        user.getId(), "userid", user.getOrgId());

		PinTanAdminDao adminPolicyDao = new PinTanAdminDao(this.context, session);

		// Load the PIN policy of the PIN account's organization.
		PinTanAdmin adminPolicy = adminPolicyDao.findPolicy(con, userIdTypeId.intValue(), acc.getOrgId());

		// Lock the PIN account once the maximum number of PIN failures is reached.
		if (null != adminPolicy.getMaxFailures() && pinErrorCount >= adminPolicy.getMaxFailures()) {
			// Reloads the latest status instead of reusing the passed-in one, so the lock builds
			// on the status just recorded.
			statusService.changeUserStatus(con, statusService.getLastUserStatus(con, user.getId()),
			        2L,
			        "Automatische Sperrung wegen " + pinErrorCount + " falscher PIN-Eingaben.", null, null);
			getConnectionPool().logEvent(
			        con,
			        1003,
			        "Automatische Sperrung des PIN-Zugangs '" + acc.getAccountName() + "' wegen " + pinErrorCount
			                + " falscher PIN-Eingaben.", user.getId(), "userid", user.getOrgId());
		}
	}

	// ----------------------------------------------------------------------------

	/**
	 * Handles the PIN-Service request for changing the PIN of the given user.
	 * 
	 * @param con
	 *            A current JDBC communication handler to the database.
	 * @param userId
	 *            The user ID of the PIN account.
	 * @param req
	 *            The change PIN request.
	 * @param oldPinNeeded
	 *            Whether the old PIN of the request has to be verified.
	 * @returns The response as an WritePinTanAdminResponse object.
	 * @throws StatusException
	 *             Thrown if the PIN change has failed.
	 * @throws SQLException
	 *             An update of the PIN account in the database has failed.
	 * @throws BoException 
	 *             Thrown if some BO operation yielded an error.
	 */
	public WritePinTanAdminResponse changePin(Connection con, UserId userId, ChangePinRequest req,
	        boolean oldPinNeeded) throws StatusException, BoException, SQLException {
		WritePinTanAdminResponse resp;

		resp = new WritePinTanAdminResponse();

		// A null request skips to the final return with code 105.
		if (null == req) {
			resp.setStatusCode(105);
			resp.setStatusMsg("missing object welroren.pintan.bo.ReqChangePin in request");
		} else {
			if (null == req.getNewPin()) {
				resp.setStatusCode(1032);
				resp.setStatusMsg("missing application authentification: no new pin");
				return (resp);
			}

			int pinLen;
			UserStatus status;
			UserStatusService statusService;
			PinTanAdmin pinPolicy;
			Long policyType;
			PinTanAdminDao pinPolicyDao;
			Long orgId;
			Pin pinAccount;
			Random r;
			byte[] salt, hash;

			// The session org is used for the policy and for logging only. The account itself is
			// searched in all organizations by user ID.
			orgId = OrgDao.resolveOrgId(this.context, session, con);

			// userId must not be null, since its ID is dereferenced here and below.
			pinAccount = findPinByUserIdId(con, userId.getId());
			if (null != pinAccount) {
				statusService = new UserStatusService(this.context, session);
				status = statusService.getLastUserStatus(con, userId.getId());
				// Fetch the policy type, defaulting to policy type 1 if none was supplied.
				policyType = req.getPolicyType();
				if (null == policyType)
					policyType = 1L;
				if (2 == status.getUserStatusTypeId().intValue()) {
					resp.setStatusCode(1014);
					resp.setStatusMsg("UserId " + userId.getId() + " is locked.");
				} else if (0 == status.getUserStatusTypeId().intValue()) {
					resp.setStatusCode(1018);
					resp.setStatusMsg("UserId " + userId.getId() + " is not active.");
				} else {
					// Verify form at PIN account and verify PIN if needed.
					if ((null == pinAccount.getEncryptedPin())
					        && ((null == pinAccount.getPinHash()) || (null == pinAccount.getPinSalt()))) {
						// Password Hash ist not properly set in db; do proper
						// error handling
						resp.setStatusCode(1016);
						resp.setStatusMsg("PIN authentication error userId: " + userId.getId());
						recordPinFailure(con, userId, status, policyType, pinAccount, req.getPIN());
					} else {
						// With oldPinNeeded false the old PIN is not checked, but the user status
						// and the stored PIN data still are.
						if (oldPinNeeded && !verifyPin(req.getPIN(), pinAccount.getEncryptedPin(),
						        pinAccount.getPinHash(), pinAccount.getPinSalt())) {
							// PIN is invalid. Do proper error handling for this
							// invalid PIN.
							resp.setStatusCode(1016);
							resp.setStatusMsg("PIN authentication error userID: " + userId.getId());
							recordPinFailure(con, userId, status, policyType, pinAccount, req.getPIN());
						} else {
							// Length checks come after the old-PIN check, so a wrong old PIN is
							// counted as a failure even if the new PIN would be rejected.
							pinLen = req.getNewPin().length();
							pinPolicyDao = new PinTanAdminDao(this.context, session);
							pinPolicy = pinPolicyDao.findPolicy(con, policyType.intValue(), orgId);
							if (pinLen < pinPolicy.getMinPinLength()) {
								resp.setStatusCode(1034);
								resp.setStatusMsg("pin length must be " + pinPolicy.getMinPinLength()
								        + " characters in minimum.");
								return (resp);
							}
							if (pinLen > pinPolicy.getMaxPinLength()) {
								resp.setStatusCode(1035);
								resp.setStatusMsg("pin length must be " + pinPolicy.getMaxPinLength()
								        + " characters in maximum.");
								return (resp);
							}

							/*
							 * The actual PIN change logic: update the account.
							 */
							// Hash the new PIN with a new random salt.
							r = AppContext.getRandom();
							salt = new byte[16];
							r.nextBytes(salt);
							hash = deriveHash(req.getNewPin().getBytes(StandardCharsets.UTF_8), salt);

							pinAccount.setPinSalt(new String(Base64Codec.encode(salt, false, false),
							        StandardCharsets.UTF_8));
							pinAccount.setPinHash(new String(Base64Codec.encode(hash, false, false),
							        StandardCharsets.UTF_8));
							// Clear the legacy encrypted PIN.
							pinAccount.setEncryptedPin((String) null);
							insertBo(pinAccount, con);
							getConnectionPool().logEvent(con, 1005,
							        "PIN-Aenderung Zugang '" + pinAccount.getAccountName() + "'.", userId.getId(),
							        "userid", orgId);

							/*
							 * Remove all cached authentications for this
							 * account id.
							 */
							AuthenticationCache.removeAuthentication(pinAccount.getAccountName());

							resp.setStatusCode(0);
							resp.setStatusMsg("OK");
						}
					}
				}
			} else {
				resp.setStatusCode(1013);
				resp.setStatusMsg("Found no account for userId " + userId.getId() + " in database");
				getConnectionPool().logEvent(con, 1008L,
				        "Fehler PIN-Aenderung, PIN-Zugang fuer UserId " + userId.getId() + " nicht gefunden.",
				        orgId);
			}
		}

		return (resp);
	}
}
