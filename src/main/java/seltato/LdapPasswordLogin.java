/*
 * Handles the dashboard password login over REST. GET only decides whether to put a redirect into
 * resultMap. POST checks a password either against a chosen LDAP/AD connector or against the local
 * account of a pending login session. In the LDAP path, authenticateAtLdap verifies the password
 * and the directory group membership, creates or updates the local account from directory data,
 * and opens the session that carries the login on; executePost then reads that method's
 * "pwdcorrect", "userexists" and "session" entries. Both paths meet in one block that either
 * writes an invalid-credentials response or hands the LOGIN/PASSWORD step to the session's
 * runSteps.
 */
package seltato;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

public class LdapPasswordLogin extends RestRequestHandler implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext p_base, Connection connection) {
		// A missing or inactive session is sent back to the login page.
		if (this.authSession == null || !this.authSession.isActive()) {
			resultMap.put("sendredirect", DashboardLoginRouter.loginPath());
		}
		else if (this.authSession.getType() == 14) {
			if (((AuthSession) this.authSession).hasActiveLoginMethods())
				resultMap.put("sendredirect", DashboardLoginRouter.loginPath());
		}
		else if (this.authSession.isActive() && this.authSession.hasUser()) {
			resultMap.put("sendredirect", "/");
		}
	}
	
	@Override
	protected void executePost(AppContext p_base, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		// An active server session means the user is already logged in, so no password is checked
		// and the client is redirected to the root.
		AbstractServerSession loginSession__ = getCurrentServerSession();
		if (loginSession__ != null && loginSession__.isActive()) {
			resultMap.put("sendredirect", "/");
			return;
		}
		// This cast requires the handler's session to be an AuthSession; any other session type
		// fails here with a ClassCastException.
		AuthSession loginSession = ( AuthSession ) this.authSession;
		if (loginSession == null) {
			Logger.logWarning("Login session is null. Will redirect to login page.");
			resultMap.put("sendredirect", DashboardLoginRouter.loginPath());
			return;
		}

		// The guard applies only when neither ldapId nor localpw is sent and the session may not
		// run the LOGIN/PASSWORD step; even then it throws only for an SSO-pending session, and
		// otherwise the request goes on.
		if (!hasParameter("ldapId") && !hasParameter("localpw") && !AuthSession.isRequestAllowed(this.authSession, AuthSession.SessionState.LOGIN, LoginMethod.PASSWORD)) {
			if (loginSession == null || loginSession.isSsoPending())
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-E1");
		}

		String password = getStringValue("password");
		// The presence of ldapId selects the path: with it the password goes to the LDAP
		// connector, without it to the local account of the session's login user.
		Long ldapConnectorId = getLongValue("ldapId");
		AccountService accServ = getAccountService();
		boolean userFound = false;
		String username = null;
		if (ldapConnectorId != null) {
			Long orgId = getEffectiveOrgId();
			Logger.logVerbose("The user has selected the LDAP server with ID " + ldapConnectorId + " to check their password.");
			UserGroupResolver dirHelper = UserGroupResolver.fromSession(this.authSession, orgId);
			// The resolver is narrowed to LDAP directories with the value 3, the same value that
			// hasPermission checks below, and the chosen connector must be among them.
			UserGroupResolver dirResult = dirHelper.selectByType(UserDirectoryType.LDAP, Integer.valueOf(3));
			LdapConnectorScope ldapScope = dirResult.findLdapService(ldapConnectorId);
			if (ldapScope == null) {
				throw this.internalError("The LDAP/AD connector for the ID '" + ldapConnectorId + "' does not exist.");
			}
			LdapConnector ldapConnector = ldapScope.getLdapConnector();
			if (!hasPermission(ldapConnectorId, 3, connection))
			{
				Logger.logError("The user has selected the LDAP server with ID " + ldapConnectorId
						+ " to check their password but this LDAP server is not configured for the use-case dashboard login. Hence, it will not be used.");
				throw this.internalError("The LDAP/AD connector is not suitbale for dashboard login usecase.");

			}
			String rawNameRaw = this.getStringValue("username");
			try
			{
				// The name the user typed is mapped to the directory's account name before
				// authenticating; both lookup failures are turned into internal errors.
				username = ldapConnector.getUserAccountName(rawNameRaw);
			}
			catch (StatusException e)
			{
				Logger.logError("SecCommunicationException on getting username for user with login " + rawNameRaw + " for LDAPServer "+ldapConnectorId+" : " + e.getMessage());
				throw this.createInternalError("The LDAP/AD connector for that ID does not exist.",e);
			}
			catch (ParseException e)
			{
				Logger.logError("ParseException on getting username for user with login " + rawNameRaw + " for LDAPServer "+ldapConnectorId);
				throw this.createInternalError("The LDAP/AD connector for that ID does not exist.",e);
			}
			Map<String, Object> values = authenticateAtLdap(username, password, orgId, this.getClientAddress(), p_base, connection, ldapConnector);
			Boolean pwdValid = (Boolean) values.get("pwdcorrect");
			Boolean userExists = (Boolean) values.get("userexists");
			// loginSession is replaced by the session opened in authenticateAtLdap; when the
			// password or the account status fails, no "session" entry exists and it becomes null,
			// which the failure block below checks for.
			loginSession = (AuthSession) values.get("session");
			// userFound is set only when the password is correct and the local account exists or
			// was created.
			if (Boolean.TRUE.equals(pwdValid)) {
				if (Boolean.TRUE.equals(userExists)) {
					Logger.logVerbose("The user " + username + " has successfully logged in using LDAP.");
					userFound = true;
					loginSession.setSessionReady(true);
					loginSession.setLoginError(false);
				}
			}
		}
		else {
			// The local path uses the user name stored in the session by an earlier step; a
			// session that is not SSO-pending leaves userFound false and ends in the failure
			// block.
			username = loginSession.getLoginUserName();
			if (!loginSession.isSsoPending()) {
				Logger.logError("Canceling the login since the user " + username + " was not found.");
			}
			else {
				SecSignID secSignId = null;
				// A local password is accepted only for sessions that require one.
				if (this.hasParameter("localpw") && !loginSession.isPasswordRequired()) {
					Logger.logVerbose("Login - Password: Cannot use a local password for a user that does not need a local password login.");
					throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-E2");
				}

				secSignId = this.findSecSignIdWithFlag(username, loginSession.getOrgId(), false, false, p_base, connection);
				UserStatusService userStatusService2 = new UserStatusService(p_base, this.getDatabaseAccess());

				UserStatus userStatus = userStatusService2.getLastUserStatus(connection, secSignId.getUserIdId());

				// Any status type other than 1 marks a login error, but authentication still runs
				// so that the shared failure block builds the response.
				if (userStatus.getUserStatusTypeId().longValue() != 1L)
				{
					Logger.logVerbose("The SecSignID '" + username + "' is not active. Server will deny the login!" );
					if (loginSession.isShowClearerErrors()) {
						resultMap.put("errormsg", "The user is not active!");
					}
					loginSession.setLoginError(true);
				}

				String userAgent = getHttpRequest().getUserAgent();
				try {
					// Any exception from authenticate is logged and leaves userFound false, so it
					// is reported as a wrong password.
					userFound = accServ.authenticate(secSignId, password, this.getClientAddress(), userAgent, true, true, false, true, null, connection);
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
		}

		String idProfile;
		// Success needs all three: the user was authenticated, the session has no login error, and
		// it is SSO-pending. Any other combination produces the invalid-credentials response.
		if (!userFound || loginSession.isLoginError() != false || loginSession.isSsoPending() != true) {
			// Clearing drops entries already added, such as "errormsg" from the inactive-user
			// check or "nomethodchange" from authenticateAtLdap, so only the failure fields reach
			// the client.
			resultMap.clear();
			resultMap.put("usrpwdinvalid", Boolean.TRUE);
			String message = "";
			String loggedUsername = username;
			if (loginSession != null) {
				loggedUsername = loginSession.getLoginUserName();
			}
			// The message chosen last wins. For example, a wrong password on a session that is not
			// SSO-pending keeps the wrong-password text in "errormsg", but with clearer errors
			// enabled it is overwritten by the 60001252 text.
			if (!userFound) {
				Logger.logVerbose("Login - Password: The password entered is incorrect for the user: " + loggedUsername);
				message = this.getTranslatedText("60001250");
				resultMap.put("errormsg", message);
			}
			if (loginSession != null) {
				if (loginSession.isLoginError()) {
					Logger.logVerbose("Login - Password: The user '" + loggedUsername + "' is locked and cannot login.");
					message = this.getTranslatedText("60001251");
				}
				if (loginSession.isSsoPending() != true) {
					Logger.logVerbose("Login - Password: This user '" + loggedUsername + "' is shown the fakePW-Login as the user doesn't exist.");
					message = this.getTranslatedText("60001252");
				}
				if (loginSession.isShowClearerErrors()) {
					resultMap.put("errormsg", message);
				}
			}
		} else {
			// The ID profile of the session's account is loaded and passed to runSteps, whose
			// returned entries become the response.
			idProfile = loadIdProfile(loginSession.getLoginSecSignId(), true, p_base, connection);
			resultMap.putAll(loginSession.runSteps(AuthSession.SessionState.LOGIN, LoginMethod.PASSWORD, idProfile, this, p_base, connection));
		}
	}

	/**
	 * Returns a map that always holds "pwdcorrect". It returns early with FALSE and an "error"
	 * message for a blank username or password, a rejected password, or missing membership in the
	 * filter groups. "userexists" is set once the local account has been found or created, and
	 * "session" only when that account's status is 1. Failures while looking up the account name
	 * or while creating or updating the account are thrown as ErrorCodeException with status 500.
	 */
	private final Map<String, Object> authenticateAtLdap(String username, String password, Long orgId, InetAddress address, AppContext p_base, Connection connection, LdapConnector ldapConnector)
			throws ErrorCodeException, StatusException {
		Map<String, Object> values = new HashMap<String, Object>();
		// Preset to FALSE so that every early return reports a failed check.
		values.put("pwdcorrect", Boolean.FALSE);
		// Check if parameters can be used
		if (StringUtils.isBlank(username)) {
			Logger.logWarning("Cannot login at LDAP/AD because username is null");
			values.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004020));
			return values;
		}
		if (StringUtils.isBlank(password)) {
			Logger.logWarning("Cannot login at LDAP/AD because password is null");
			values.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004020));
			return values;
		}

		// try to authenticate
		boolean pwdCorrect;
		String ldapUserDn = null;
		try {
			// Any exception from the connector counts as a wrong password; the DN it returns on
			// success is reused for both group membership checks.
			ldapUserDn = ldapConnector.authenticateUser(username, password);
			Logger.logVerbose("LDAP password of user '" + username + "' is correct.");
			pwdCorrect = true;
		} catch (Exception e) {
			Logger.logWarning("LDAP password of user '" + username + "' is not correct.");
			pwdCorrect = false;
			Logger.logException(e, "Validation of the user's LDAP password to create a SecSign ID failed");
		}

		values.put("pwdcorrect", pwdCorrect);
		if (!pwdCorrect) {
			values.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004020));
			Logger.logWarning("The ldap login was not successful for user '" + username + "'");
			return values;
		}

		// A valid password is not enough, the user should also be member of an allowed ldap user group
		String[] ldapFilterGroups = ldapConnector.getLdapFilterAttributes();
		// Filter groups are enforced only when at least one is configured, and an error during the
		// check counts as no membership.
		if (ldapFilterGroups != null && ldapFilterGroups.length > 0) {
			boolean isLdapUserMember = false;

			try {
				isLdapUserMember = ldapConnector.isUserInGroup(username, ldapUserDn, ldapFilterGroups);
			} catch (Exception e) {
				Logger.logException(e);
				isLdapUserMember = false;
			}

			if (!isLdapUserMember) {
				Logger.logWarning("The ldap login was successful" + ", but user is not a member if LDAP user groups " + Arrays.toString(ldapFilterGroups) + ". Therefore cannot login user '" + username + "'");
				values.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004020));
				// The password was correct, but missing membership must still read as a failed
				// login to the caller.
				values.put("pwdcorrect", Boolean.FALSE);
				return values;
			}
		}

		// Get accountName
		String accountName;
		try {
			accountName = ldapConnector.getUserAccountName(username);
		} catch (ParseException e1) {
			Logger.logError("ParseException at search for UserName for given Username, Mail or FullName: " + username);
			throw new ErrorCodeException("Cannot find username for user : " + username, HttpURLConnection.HTTP_INTERNAL_ERROR, e1);
		}

		// See if the user locally exists
		SecSignID secSignId = null;
		try {
			// A failed lookup is only logged and leaves secSignId null, which sends the code down
			// the account-creation branch.
			secSignId = this.findSecSignId(accountName, false, p_base, connection);
		} catch (Exception e) {
			Logger.logException(e);
		}

		// User validated via LDAP, now we have to :
		// create a SecSign ID for this user if necessary,
		// the ldap authentication was successful
		UserStatusService userStatusService = new UserStatusService(p_base, this.getDatabaseAccess());
		try {
			IdProfile attributes = null;
			// Directory profile data is read only when the directory holds the value 5 permission.
			// If required OU groups are set, membership in them also gates it, and a failed check
			// is thrown as a StatusException that the outer catch turns into "Could not validate
			// user".
			if (hasPermission(ldapConnector.getExtLdapDirId(), 5, connection)) {
				Logger.logInfo("Get IDProfile for new SecSign ID '" + accountName + "' with data from LDAP.");

				String[] requiredLdapUserGroups = ldapConnector.getLdapOuAttributes();

				boolean isLdapUserAllowedForProfile = true;
				// If required user groups are configured, the user has to be a member of them to get profile data
				if (requiredLdapUserGroups != null && requiredLdapUserGroups.length >= 1) {
					try {
						isLdapUserAllowedForProfile = ldapConnector.isUserInGroup(accountName, ldapUserDn, requiredLdapUserGroups);
					} catch (Exception e) {
						throw new StatusException("Could not check at the LDAP server whether '" + username + "' is member of the required user groups: " + e.getMessage(), e);
					}
				}

				if (isLdapUserAllowedForProfile) {
					ActiveDirectoryUserProfile profile = ldapConnector.getUserProfileByAttribute(ldapConnector.getUserNameAttribute(), accountName, connection);
					// Get the IdProfile
					if (profile != null) {
						attributes = profile.getIdProfile();
					}
				} else {
					Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapConnector.getLdapOuAttributes()));
				}
			}

			// An empty profile is used when no directory data was loaded, so the directory
			// reference can always be attached.
			if (attributes == null) {
				attributes = new IdProfile();
			}
			// reference user to ldap directory
			attributes.setExtLdapDirId(ldapConnector.getExtLdapDirId());

			if (secSignId == null) {
				// Create a new SecSign ID for this user
				Logger.logInfo("A SecSign ID '" + accountName + "' does not exists for username/ldap user '" + username + "'. Creating a new SecSign ID with that username.");

				// create
				Long parentId = null;
				byte[] publicKey = null;
				String extRefId = null;
				boolean resetPassword = true;
				LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.LDAP, ldapConnector.getLdapServerName() + " (" + ldapConnector.getLdapUrl() + ")");
				this.getAccountService().createAccount(accountName, null, orgId, attributes, resetPassword, publicKey, false, extRefId, parentId, loginMethodRef, connection);

				secSignId = loadSecSignId(accountName, p_base, connection);
				ExtLdapAutoGroupDao daoLdapAutoGroup = new ExtLdapAutoGroupDao(p_base, this.getDatabaseAccess());
				try {
					List<ExtLdapAutoGroup> autoGroups = daoLdapAutoGroup.findAutoGroups(ldapConnector.getExtLdapDirId(), orgId, connection);
					// The array is sized to the auto groups found. A group named Anonymous in any
					// letter case raises an error that is rewrapped and, at the outer catch, only
					// logged, so the new account keeps no auto groups but the login continues.
					String[] userGroupNames = new String[autoGroups.size()];
					int index = 0;
					for (Iterator<ExtLdapAutoGroup> iterator = autoGroups.iterator(); iterator.hasNext();) {
						ExtLdapAutoGroup extLdapAutoGroup = iterator.next();
						GenericUserGroupBo groupBO = new GenericUserGroupBo(p_base, this.getDatabaseAccess());
						GenericUserGroup group;
						try {
							group = groupBO.findById(extLdapAutoGroup.getGenericUserGroupId(), connection);
							if (group.getName().equalsIgnoreCase("Anonymous")) {
								// Cannot update the Anonymous group, so throw an error
								throw new ErrorCodeException(
										"Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",
										HttpURLConnection.HTTP_FORBIDDEN);
							}
							userGroupNames[index] = group.getName();
							index++;
						} catch (Exception e) {
							throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 
									HttpURLConnection.HTTP_INTERNAL_ERROR, e);
						}
					}

					SecSignIdBL secSignIdBl = new SecSignIdBL(p_base, this.getDatabaseAccess());
					UserRoleDao2 userRoleDao = new UserRoleDao2(p_base, this.getDatabaseAccess());
					try {
						long userIdIdToBeUpdated = secSignIdBl.getUserIdIdByUsername(secSignId.getUserName(), orgId, connection);
						List<Long> userIdIdsToBeUpdated = new ArrayList<Long>();
						userIdIdsToBeUpdated.add(userIdIdToBeUpdated);

						SecSignIdMemberRequest memberRequest = new SecSignIdMemberRequest();
						memberRequest.setUserIdId(userIdIdToBeUpdated);
						memberRequest.setUserGroupNames(userGroupNames);

						try {
							userRoleDao.updateUserRoles(connection, memberRequest);
						} catch (Exception e) {
							throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 
									HttpURLConnection.HTTP_INTERNAL_ERROR, e);
						}
					} catch (Exception e) {
						throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 
								HttpURLConnection.HTTP_INTERNAL_ERROR, e);
					}
				} catch (Exception e) {
					// Errors while assigning auto groups are logged only; account creation and
					// login go on.
					Logger.logException(e, "Error updating auto groups for external LDAP Directory " + ldapConnector.getExtLdapDirId());
				}

				try {
					// A newly created account whose last status is not 1 is moved to status 1, so
					// the status check after this block passes.
					UserStatus userStatus = userStatusService.getLastUserStatus(connection, secSignId.getUserIdId());
					if (userStatus.getUserStatusTypeId().intValue() != 1) {
						userStatusService.changeUserStatus(connection, userStatus, 1L, "SecSign ID Create/LDAP Login", secSignId.getUserIdId(), null);
					}
					userStatus.setUserStatusTypeId(1L);
				} catch (Exception e) {
					throw new ErrorCodeException("Cannot get userstatus of SecSignID '" + secSignId.getUserName() + "': " + e.getMessage(), 
							HttpURLConnection.HTTP_INTERNAL_ERROR, e);
				}

			} else {
				// update accounts profile
				this.getAccountService().updateAccount(secSignId, address, address, this.getHttpRequest().getUserAgent(), address, "SecSignID LDAP Login", attributes, true, false, null, connection);
			}

			// user has been found in ldap and exists as SecSign ID
			secSignId = loadSecSignId(accountName, p_base, connection);
			values.put("userexists", Boolean.TRUE);
		} catch (Exception e) {
			Logger.logError("Could not create new SecSign ID '" + accountName + "'.");
			throw new ErrorCodeException("Could not validate user.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}

		// We got a valid SecSignID, now we have to see if the user is active and able to proceed
		UserStatus userStatus;
		try {
			userStatus = userStatusService.getLastUserStatus(connection, secSignId.getUserIdId());
		} catch (Exception e) {
			throw new ErrorCodeException("Cannot get userstatus of SecSignID '" + secSignId.getUserName() + "': " + e.getMessage(), 
					HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}

		Logger.logInfo("User's status at SecSign ID Server: " + UserStatus.getUserStatusAsString(userStatus));
		Date now = new Date();

		// Only status 1 continues the login. A pending reset-password flag is cleared both on the
		// loaded object and in the database, matched by id, and a failed database update is only
		// logged.
		if (userStatus.getUserStatusTypeId().intValue() == 1) {
			if(Boolean.TRUE.equals(secSignId.getResetPassword())) {
				secSignId.setResetPassword(Boolean.FALSE);
				SecSignIdBL secSignIdBl = new SecSignIdBL(p_base, this.getDatabaseAccess());
				SecSignID whereParams = new SecSignID();
				whereParams.setId(secSignId.getId());
				SecSignID membersToBeUpdated = new SecSignID();
				membersToBeUpdated.setResetPassword(Boolean.FALSE);

				try
				{
					secSignIdBl.updateObjectWhere(membersToBeUpdated, whereParams, connection);
				}
				catch (BoException | StatusException | SQLException e)
				{
					Logger.logException(e, "Failed to set reset password to FALSE for the LDAP user using the SecSignID " + accountName);
				}
			}
			// A type-14 session is opened for the account and marked as an LDAP login with its
			// directory; setUp reports whether the account already has login methods.
			AuthSession session = (AuthSession) this.openSession(authSession, secSignId.getUserName(), 14, false);
			session.markLdapUser();
			session.setLdapDir(ldapConnector.getExtLdapDir());

			if (session.setUp(secSignId, this, p_base, connection)) {
				// Everything is set up properly, nothing else should be done
			} else {
				// Without login methods, a type-16 enrollment session replaces the login session
				// and is advanced with proceed.
				Logger.logVerbose("Login: The user '" + secSignId.getUserName() + "' has no login methods set up. We will start the enrollment process now.");
				EnrollmentSession session2 = (EnrollmentSession) this.openSession(null, secSignId.getUserName(), 16, false);
				if (authSession instanceof AuthSession || authSession instanceof EnrollmentSession) {
					authSession.end();
				} else {
					session2.setParentSession((AuthSession)authSession);
					this.setSessionToken(authSession.getSessionId());
				}
				session2.markLdapUser();
				session2.setUp(secSignId, this, p_base, connection);
				session2.proceed(this, p_base, connection);
				if(Boolean.TRUE.equals(secSignId.getResetPassword())) {
					session2.proceed(this, p_base, connection);
				}
				session = session2;
			}

			// Whichever session survives is marked partially authenticated, and its id becomes the
			// session token returned to the client.
			session.setPartiallyAuthenticated(true);
			session.showClearerErrors();
			this.setSessionToken(session.getSessionId());
			if (session.isSessionReady() && !session.hasMultipleAllowedMethods()) {
				// No need to load the methods
				resultMap.put("nomethodchange", Boolean.TRUE);
			}
			values.put("session", session);
		} else {
			Logger.logWarning("The LDAP login was successful, but the user is not active. Therefore cannot login the user '" + secSignId.getUserName() + "'");
			values.put("error", MessageCatalog.getMessage(this.getLanguage(), 50004020));
			values.put("pwdcorrect", Boolean.FALSE);
			// An inactive account is refused with the generic error and the attempt is recorded
			// with cause 29.
			logLoginAttempt(secSignId, now, 29, address, p_base, connection);
		}

		return values;
	}
	
	@Override
	protected void executePut(AppContext p_base, Connection connection) throws ErrorCodeException
	{
		throw this.methodNotAllowedError();
	}

	/**
	 * The address of this request, stored with the login attempt.
	 */
	private String getServiceAddress()
	{
		return this.getRequest().getRequestUrl();
	}

	/**
	 * Writes one usage row for the account with the given cause and time. Both the client address
	 * and the mobile address come from the same address argument. Every failure is rethrown as a
	 * 500 ErrorCodeException.
	 */
	protected void logLoginAttempt(SecSignID secSignId, Date date, int cause, InetAddress address, AppContext p_base, Connection connection)
			throws ErrorCodeException
	{
		SecSignIdUseBl secSignIdUseBl = new SecSignIdUseBl(p_base, this.getDatabaseAccess());
		String serviceAddress = this.getServiceAddress();
		// The request URL is cut to its first 255 characters; a 300-character URL, for example, is
		// stored as characters 0 to 254.
		if (serviceAddress.length() > 255) {
			serviceAddress = serviceAddress.substring(0, 255);
		}
		try
		{
			String userAgent = this.getHttpRequest().getUserAgent();
			InetAddress remoteAddress = address;

			SecSignIDUse secSignIDUse = new SecSignIDUse();
			secSignIDUse.setSecSignIdId(secSignId.getId());
			secSignIDUse.setUseTypeId(Long.valueOf(cause));
			secSignIDUse.setClientAddress(address == null ? null : address.getHostAddress());
			secSignIDUse.setServiceAddress(serviceAddress);
			secSignIDUse.setServiceName("SecSign ID REST");
			secSignIDUse.setServerName("SecSign ID Server");
			secSignIDUse.setMobileIpAddr(remoteAddress == null ? null : remoteAddress.getHostAddress());
			secSignIDUse.setUserAgent(userAgent);
			secSignIDUse.setUseDate(date);
			secSignIdUseBl.insert(secSignIDUse, connection);
		}
		catch (BoException mfe)
		{
			String msg = "Could not log the new authentication session / login attempt in the database: " + mfe.getMessage();
			Logger.logError("Could not log the new authentication session / login attempt in the database: " + mfe.describeErrorType());
			throw new ErrorCodeException(msg, HttpURLConnection.HTTP_INTERNAL_ERROR, mfe);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Could not log the new authentication session / login attempt in the database: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

}
