package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;

/**
 * SecSign ID REST handler. GET with "requestrestorecode" in param 1 issues a restoration code for
 * the user named in param 0, POST "create" sets up an SBD user, and PUT is rejected.
 */
public class SecSignIdRestService extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return getAndPostMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		// When isRedirectEnabled is false, the caller receives the wrong-parameter-count error.
		if (isRedirectEnabled()) {
			// The constant is on the left and the match ignores case, so a null param 1 falls
			// through to the unknown-parameter error.
			if ("requestrestorecode".equalsIgnoreCase(getParam(1))) {
				resultMap =  createRestoreCode(getParam(0),appContext,con);
				return;
			} else {
				throw unknownParameterError();
			}
		} else {
			throw wrongParameterCountError();
		}

	}

	/**
	 * Requests a restoration code for a given username
	 * 
	 * @param username user for which the restorecode is to be created
	 * @return Map containing the info for the activated user
	 * @throws ErrorCodeException Insufficient rights, unable to load user
	 * @throws StatusException general status exception
	 * @throws SQLException general SQL exception
	 */
	@SuppressWarnings("java:S4347")
	private final Map<String, Object> createRestoreCode(@NotNull String username, AppContext appContext, Connection con) 
			throws ErrorCodeException, StatusException, SQLException {

		//Check permissions
		if(!accessChecker.checkPermission(
				"welroren.secsignid.rest.v1.SecSignId.createSecSignId", appContext, con)) {
			throw new ErrorCodeException("User '" + 
					accessChecker.getUserName() + "' is not allowed to request a restoration code.", 403);
		}


		// The permission check runs first, so an unauthorised caller gets 403 even when no
		// username was given.
		Objects.requireNonNull(username, "Can't create the restore code because the username is null");

		//Check configuration
		UserConfig config = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(getEffectiveOrgId());
		// Restoration codes are only issued when the org's user configuration has expiring
		// restoration enabled; otherwise the request fails with 500.
		if (!config.getExpireRestoration()) {
			throw new ErrorCodeException("Expiring restoration codes need to be enabled in "
					+ "the user configurations for this option to function.", 500);
		}

		String logWho = " because a restoration was requested for the user by: " + accessChecker.getUserName();

		Logger.logDebug("Activating Restoration and Updating ID Profile for " + username + logWho);
		// Get account and profile
		SecSignID account = loadSecSignId(username, appContext, con);
		IdProfile profile = this.loadIdProfileForId(account,appContext);
		// A null profile stops the request with 500 before any code is generated or stored.
		if (profile == null) {
			// Username not found, user-group/-level not set ...
			Logger.logError("Could not get account/profile information.");
			throw new ErrorCodeException("Could not get account/profile information for " + username, 500);
		}
		Logger.logDebug("Updating ID Profile for '" + username + "'");
		// Update ID profile
		boolean replace = true;
		boolean createNewSession = true;

		InetAddress lastIp = null;	
		String restoreCode;

		// updateIdProfile both generates and stores the code; replace and createNewSession are
		// true, and no last IP is passed.
		try {
			//Generate and save the new restore code to DB
			restoreCode = getAccountService().updateIdProfile(account.getUserName(), this.getEffectiveOrgId(), replace, createNewSession, true, null, lastIp, con);
		} catch (DatabaseException e) {
			int code = 9000000;
			String[] args = null;
			// Database error code 17 maps to a dedicated error code that carries the username as
			// an argument. Every other database error uses the generic code.
			if (e.getCode() == 17) {
				code = 6500000; args = new String[] {account.getUserName()};
			}
			throw new ErrorCodeException(e.getMessage(), code, args, e);
		}

		//Return data also to display
		account.setRestoreCode(restoreCode);
		// The restore code and the temp flag are set on the account before getRestorationInfo
		// reads it.
		account.setIsTempAccount(true);
		Map<String, Object> userInfo = getRestorationInfo(account,appContext,con);
		// The code is also returned to the caller, so a failed email below still leaves the code
		// usable.
		userInfo.put("restorecode", restoreCode);

		// Build email URL
		StringBuilder url = buildRestoreLink(username, restoreCode, appContext, con);

		//Send the restoration link as Email
		sendActivationEmail(account, url.toString(), con);

		return userInfo;
	}

	/** 
	 * Sends an email which contains the activation link for the new SecSign-ID 
	 * in the restoration process
	 * 
	 * @param account accountobject
	 * @param url restore link
	 * @throws ErrorCodeException exception during sending the email
	 */
	private final void sendActivationEmail(SecSignID account, 
			String url, Connection con) throws ErrorCodeException {
		// Any mail failure is logged and turned into a user message instead of failing the
		// request.
		Map<String,String> emailReplacements = new HashMap<>();
		emailReplacements.put("ACTIVATION_LINK", url);
		try {
			EmailPatterns.createPattern(74, this.getEffectiveOrgId())
			.addSecSignIdRecipient(account).withPlaceholders(emailReplacements).send(con);
		} catch (Exception e) {
			Logger.logException(e, "Cannot send email to SecSign ID '" + account.getUserName() + "'");
			addMessage("Cannot send email to SecSign ID '" + account.getUserName() +
					"'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");			
		}
	}

	/**
	 * Creates a restoration link for a given user and restorecode
	 * 
	 * @param username String, username
	 * @param restoreCode String, restorecode
	 * @param appContext Application Context
	 * @param con database connection
	 * @return String-Builder containing the restorelink
	 */
	private final StringBuilder buildRestoreLink(String username,String restoreCode, AppContext appContext, Connection con) {
		String idServerUrl = getIdServerUrl(getEffectiveOrgId(), appContext, con);
		String urlScheme = appContext.getSettings().getUrlScheme();
		StringBuilder url = new StringBuilder(urlScheme);
		url.append("://restore?");
		url.append("secsignid=").append(username);
		url.append("&restorecode=").append(restoreCode);
		url.append("&idserverurl=").append(idServerUrl);
		
		return url;
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		if (isRedirectEnabled()) {
			// Only the "create" action is supported, and it is matched ignoring case.
			if (getParam(0).equalsIgnoreCase("create")) {
				resultMap = createSbdUser(appContext, con);
				return;
			}
			else {
				throw unknownParameterError();
			}
		}
		else {
			throw wrongParameterCountError();
		}
	}

	/**
	 * Generates an username from the email address. A random number is appended
	 * until an available username is found.
	 * @param email the email address
	 * @return the username
	 * @throws ErrorCodeException if something went wrong during the username generation.
	 */
	private final String generateUsername(String email, AppContext appContext, Connection con) throws ErrorCodeException {
		// The base is the part before the first "@", so "jane.doe@host" gives "jane.doe". Without
		// an "@", the whole string is the base.
		String username = email.split("@")[0];
		String usernameSaveIfMoreThanOne = username;

		Random random = new Random();
		boolean available = false;
		try {
			// The loop retries until a name is both available and reserved, with no attempt limit.
			// reserveUsername returns true whenever it does not throw.
			do {
				// A suffix is always added, even on the first try: a dot and a random number from
				// 0 to 9999, as in "jane.doe.4711".
				username = usernameSaveIfMoreThanOne + "." + random.nextInt(10000);
				// make sure the username is available.
				available = OrgTenantUtils.isUsernameAvailable(username, getEffectiveOrgId(),false, con);
			} while(!available || !reserveUsername(username, appContext, con));
		} catch (ErrorCodeException | DatabaseException e){
			// Failures from either the availability check or the reservation become 500.
			throw new ErrorCodeException("Failed to check the username for availability.", 
					500, e);
		}
		return username;
	}

	/**
	 * Reserves the generated username
	 */
	private final boolean reserveUsername(String username, AppContext appContext, Connection con) throws DatabaseException, ErrorCodeException {
		// A failed reservation can only surface as an exception; a normal return always means
		// true.
		getAccountService().reserveUsername(username, getEffectiveOrgId(), con);
		return true;
	}

	/**
	 * Create an SBD-User for the user of the SBD service. The SBD-users are set to the user status 6.
	 * @return Map containing the generated SecSign ID
	 * @throws ErrorCodeException
	 */
	private final Map<String, Object> createSbdUser(AppContext appContext, Connection con) throws ErrorCodeException {
		// Check permissions
		if (!accessChecker.checkPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignId",
				appContext, con)) {
			throw new ErrorCodeException(
					"User '" + accessChecker.getUserName() + "' is not allowed to create secsignid.", 403);
		}

		// Read params out of the request
		String firstName = getStringValue("firstname");
		String lastName = getStringValue("lastname");
		String email = getStringValue("email");
		String department = getStringValue("department");
		String sdticketid = getStringValue("sdticketid");

		// set creation method to API and add extra info about who created the user
		LoginMethodRef loginMethod = new LoginMethodRef(LoginMethod2.API,
				"The user was created by: " + accessChecker.getUserName());
		try {
			// All five fields are required. Any blank one gives 400 before anything is written.
			if (StringUtils.isAnyBlank(email, lastName, firstName, department, sdticketid)) {
				throw new ErrorCodeException(
						"Cannot create a SBD user without an email address, firstname,"
								+ " lastname, department, and SD-Ticket-ID.",
						400);
			}

			// Generate a unique SecSign ID
			email = email.toLowerCase();
			// The username derives from the lowercased email, so mixed-case input still yields a
			// lowercase ID.
			String userName = email;
			if (StringUtils.isBlank(userName)) {
				throw new ErrorCodeException("Cannot create a SBD user without an email address.", 400);
			}
			userName = this.generateUsername(email, appContext, con);

			// Get org-ID from application
			Long orgId = this.getEffectiveOrgId();

			// Create ID profile
			Collection<String> groupIds = null;
			// The profile is built without group IDs; group membership is set later through the
			// member request.
			IdProfile idProfile = this.buildIdProfile(groupIds);
			IdProfileService idProfileService = new IdProfileService(appContext, getAuthContext());
			idProfileService.createIdProfile(idProfile, null, orgId, con);

			// The account uses the profile created just above, and loginMethod records API
			// creation together with the creating user.
			getAccountService().createAccount(userName,
					null, orgId, idProfile, true, null, false, null, getSessionUserId(), loginMethod, con);
			
			Logger.logInfo("Created SecSign ID with username '"+userName+"' in org '"+appContext.getOrgName(orgId,con)+"'.");

			Map<String, Object> values = new HashMap<>();
			values.put("sbd_kennung", userName);

			// Get user-ID by account
			SecSignID secSignID = getSecSignId(userName, orgId, true, appContext, con);

			//Update the idProfile
			IdProfileDao idprofileDao = new IdProfileDao(appContext, getAuthContext());
			// The profile is linked to the user ID, which only exists once createAccount has run.
			IdProfile newIdProfile = new IdProfile();
			newIdProfile.setUserIdId(secSignID.getUserIdId());

			idprofileDao.updateProfile(idProfile, newIdProfile, con);

			/*
			 * Create SD Ticket Id personDataType when missing
			 */
			PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(appContext, getAuthContext());

			// The "sd_ticket_id" type is created if absent. A null result aborts with an internal
			// error before the ticket value is stored.
			Long sdTicketIdTypeId = personDataTypeDao.findOrCreateTypeId(con, "sd_ticket_id", 
					orgId, true);
			if (sdTicketIdTypeId == null) {
				throw internalError("Failed to create a personDataType for the new custom value!");
			}

			/*
			 * Update the PersonDataType
			 */
			BusinessLogicRegistry.getInstanceIn(SecSignIdBL.class,getAuthContext()).updateExtPersonData(userName, this.getEffectiveOrgId(), sdTicketIdTypeId.intValue(), 
					new String[] {sdticketid}, con);

			/*
			 * Load the groups connected to the user
			 */

			Set<Long> groups = new HashSet<>();
			// Groups already attached to the user are kept, except those with no name or named
			// Anonymous (ignoring case), which are left out and so dropped.
			try {
				Collection<UserGroup> userGroupsConnectedToUser = BusinessLogicRegistry.getInstance(UserGroupDao2.class).
						findByUserIdWithOptions(secSignID.getUserIdId(), false, false, con);

				for (UserGroup userGroup2 : userGroupsConnectedToUser) {
					if (userGroup2.getName() == null || userGroup2.getName().equalsIgnoreCase("Anonymous")) {
						Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
						continue;
					}
					groups.add(userGroup2.getId());
				}
			} catch (StatusException e1) {
				Logger.logError("Cannot get usergroups of user with id '"+secSignID.getUserIdId()+"'");
				throw new ErrorCodeException("User groups of user cannot be read: " + e1.getMessage(), 
						500, e1);
			}

			//Add the groups assigned to login type 1
			List<UserGroup> externalGroups = UserGroupLookup
					.getUserGroupsForLoginType(getSessionOrgId(), con, 1L);

			// The groups for login type 1 of the session org are added; the set removes duplicates
			// with the kept groups.
			for (UserGroup group : externalGroups) {
				groups.add(group.getId());
			}

			/*
			 * Set RoleNames for the user
			 */

			Set<String> roles = new HashSet<String>();
			// Every SBD user receives these two fixed role names.
			roles.add("SignaturePortal Local Advanced Signature");
			roles.add("SignaturePortal Signature Verification");


			Long[] groupsArray = groups.toArray(new Long[] {});
			String[] roleArray = roles.toArray(new String[] {});

			//Create a SecSignIDMemberRequest
			SecSignIdMemberRequest request = new SecSignIdMemberRequest();
			request.setUserIdId(secSignID.getUserIdId());
			request.setUserGroupIds(groupsArray);
			request.setUserGroupNames(roleArray);
			request.setOrgId(this.getSessionOrgId());

			SignatureUnitResponse response;
			try {

				response = 
						BusinessLogicRegistry.getInstance(UserRoleDao2.class).
						updateUserRoles(con, request);

			} catch (Exception e) {
				throw new ErrorCodeException("User groups of user cannot be updated: " + e.getMessage(), 
						500, e);
			}

			// The PKI response is checked before the cache is cleared and the status is changed.
			checkPkiResponse(response);

			//clear cache
			this.clearCache();


			/*
			 * Set the user status to 6
			 */

			//Get the current UserStatus
			UserStatus userStatus = 
					BusinessLogicRegistry.getInstanceIn(UserStatusService.class,getAuthContext()).
					getLastUserStatus(con, secSignID.getUserIdId());

			//Set the new UserStatus when the current UserStatus is not 6
			if (userStatus.getUserStatusTypeId() != 6) {
				// The status changes to type 6 only when the latest status differs, so a user who
				// already has it is left alone.
				BusinessLogicRegistry.getInstanceIn(UserStatusService.class,getAuthContext()).
				changeUserStatus(con, userStatus, 6L, 
						"SBD-Nutzer Erstanlage", secSignID.getUserIdId(), null);	
			}

			// Send email
			if (StringUtils.isNotBlank(idProfile.getEmailAddress())) {
				// The creation email is sent only when the profile has an address. A mail failure
				// is logged and reported as a message, not as an error.
				Map<String,String> emailReplacements = new HashMap<String, String>();
				emailReplacements.put("SECSIGNID",userName);
				emailReplacements.put("USER_NAME",userName);
				try {
					EmailPatterns.createPattern(
							11, orgId)
					.addSecSignIdRecipient(secSignID).withPlaceholders(emailReplacements).send(con);
				} catch (Exception e) {
					Logger.logException(e, "Cannot send email to SecSign ID '" + userName + "'");
					addMessage("Cannot send email to SecSign ID '" + userName +
							"'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");			
				}
			}
			Logger.logInfo("Successfully created the SecSign ID '" + userName +
					"' in org '" + appContext.getOrgName(orgId, con) + "'.");
			return values;
		} catch (ErrorCodeException e) {
			// ErrorCodeExceptions are rethrown unchanged so their HTTP code survives.
			Logger.logException(e);
			throw e;
		} catch (Exception e) {
			Logger.logException(e);
			// Other failures become 500, except DatabaseException, which becomes 400.
			int errorCode = 500;
			if (e instanceof DatabaseException){
				errorCode = 400;
			}
			throw new ErrorCodeException("SecSign ID cannot be created: " + e.getMessage(), errorCode, e);
		}
	}
	@Override
	protected void executePut(AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
		throw methodNotAllowedError();
	}
}
