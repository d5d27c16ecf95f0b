/*
 * Starts a dashboard login from a posted username. It resolves the SecSign ID, moving to a tenant
 * org when the ID belongs to a tenant of the login org. It short-circuits when a server session
 * already has a user, and lists the user directories usable for this login. It then decides
 * whether the login fails, becomes a directory (LDAP) login, runs locally or must switch to an
 * enrollment session. The inherited loginSession field can be replaced several times within one
 * POST, and every outcome is written to the inherited resultMap. PUT ends the current login
 * session when it belongs to the request org or to a tenant of it.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserConfig;

public class LoginStartHandler
	extends RestRequestHandler implements Marker4
{
	//========================================================= properties

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		// Only POST and PUT reach this handler, so executeGet just throws a method-not-allowed
		// error.
		return allowedPostPut;
	}

	//=========================================================== methods

	@Override
	protected void executeGet(AppContext context, Connection conn)
		throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePost(AppContext context, Connection conn)
		throws SQLException, StatusException, ErrorCodeException
	{
		// The username is kept as typed for directory lookups and the session comparison further
		// down; only the SecSign ID lookup lowercases and trims it.
		String username = getStringValue("username");

		Logger.logVerbose("Login: Start login for: " + username);

		// login_failed collects every failure path below. fakePwLogin defaults to true, so if the
		// org settings can't be loaded a failed login still takes the fake password path in step
		// 8.
		boolean login_failed = false;
		boolean fakePwLogin = true;
		// With the default false, users only see the generic "An error occured!" text unless the
		// org settings enable clearer errors.
		boolean showClearerErrors = false;
		boolean gotLdapUser = false;
		String sessionUsername = null; //needed later to compare old and new session

		Long loginOrgId = getCurrentOrgId();
		SecSignID secsignId = findSecSignIdWithFlag(username.toLowerCase().trim(), loginOrgId, false, true, context, conn);

		// if the SecSign ID belongs to a tenant of the login org, continue with the tenant's org id
		if ((secsignId != null) && !loginOrgId.equals(secsignId.getOrgId()))
		{
			// For example, with login org 5 and an ID stored in org 7, where 7 is a tenant whose
			// parent is 5, loginOrgId becomes 7. Org 7's settings and directories are then used
			// below. If 7 is not a tenant of 5, the login org stays 5.
			Long child = secsignId.getOrgId();
			if (OrgDao.isTenant(child, conn) && loginOrgId.equals(OrgDao.getParentOrgId(child, conn)))
			{
				loginOrgId = child;
			}
		}

		//read session information, if they exist yet
        String redirectUrl = getRedirectTarget();
        // A redirect stored in an existing AuthSession (its SSO redirect URL) overrides the one
        // taken from the request.
        AuthSession authSession = null;
        if (this.loginSession instanceof AuthSession)
        {
	        authSession = (AuthSession)this.loginSession;
	        String sessionRedirectUrl = authSession.getSsoRedirectUrl();
	        if (StringUtils.isNotEmpty(sessionRedirectUrl))
	        	redirectUrl = sessionRedirectUrl;
        }
        if (StringUtils.isNotEmpty(redirectUrl))
        	Logger.logVerbose("Login: Redirect is: " + redirectUrl);

        AbstractServerSession serverSession = getCurrentServerSession();
        // For an already logged-in user no new login is started. With an AuthSession present and
        // SSO allowed, the SSO login result is returned. Otherwise the result is cleared down to a
        // single redirect, to the stored target or to the dashboard login path.
        if (serverSession != null && serverSession.hasUser())
        {
          	//the user is logged in already
	        if ((authSession != null) && (AuthSession.isSsoAllowed()))
	        {
	        	String linkToLoginId = loadIdProfile(serverSession.getSecSignIdBo(), true, context, conn);
	    		resultMap.putAll(authSession.loginWithSso(linkToLoginId, this, conn));
	        	return;
	        }
	        resultMap.clear();
	        if (StringUtils.isNotEmpty(redirectUrl))
	        {
	        	resultMap.put("sendredirect", redirectUrl);
	        }
	        else
	        {
	        	resultMap.put("sendredirect", DashboardLoginRouter.loginPath());
	        }
	        return;
        }

		// load the login settings of the org
		try
		{
			// A failure to load the org settings is only logged, and the defaults set above stay
			// in effect.
			UserConfig userConfig = loadUserConfig(loginOrgId, context);
			fakePwLogin = userConfig.getFakePwLoginActive();
			showClearerErrors = userConfig.getShowClearerErrors();
        }
        catch (StatusException | SQLException e)
        {
        	Logger.logException(e, "Login: Failed to load the setting for active trusted devices from the database!");
        }
		// user directories active for dashboard logins
		List<LdapConnector> list = new LdapDirService(context, getAuthContext()).getConnectorsForUseCase(3, loginOrgId, conn);

		if ((null != list) && (list.isEmpty() == false))
		{

		    resultMap.put("adPresent", Boolean.TRUE);

		    // adList is keyed by the directory id as a string. Each entry holds the id and a
		    // display name, which falls back to the LDAP URL when the directory has no name.
		    Map<String, Map<String, Object>> entryMap = new HashMap<String, Map<String, Object>>();

		    for (LdapConnector conn2 : list) {
		        Map<String, Object> nodeMap = new HashMap<String, Object>();
		        nodeMap.put("id", conn2.getExtLdapDirId());
		        String name = conn2.getExtLdapDir().getName();
		        if (StringUtils.isEmpty(name)) {
		            name = conn2.getLdapUrl();
		        }
		        nodeMap.put("name", name);
		        entryMap.put(conn2.getExtLdapDirId().toString(), nodeMap);
		    }
		    resultMap.put("adList", entryMap);
		}

		String failMessage = null;

		try
		{
			// find the first user directory that knows the user
			LdapConnector ldapConnector = null;
			if ((list != null) && !list.isEmpty())
			{
				// The first directory that reports the user wins, and the search stops there. An
				// exception from any directory is caught below and fails the login.
				for (LdapConnector connector : list)
				{
					gotLdapUser = connector.userExists(username);
					if (gotLdapUser)
					{
						ldapConnector = connector;
						Logger.logVerbose("Login: The user '" + username + "'"
								+ "was found in at least one of the active user directories. This login could be an ldap login.");
						break;
					}
				}
			}

			if (secsignId != null)
			{
				// the user is blocked
				int lockingState = getAccountService().getLockState(secsignId, conn);
				// Lock state 2 gives the "locked" message and lock state 3 the "irrecoverably
				// locked" one. Any other state leaves failMessage null, so the login goes on.
				if (lockingState == 2)
					failMessage = "SecSign ID is locked!";
				else if (lockingState == 3)
					failMessage = "SecSign ID is irrecoverably locked!";

				if (StringUtils.isNotEmpty(failMessage))
				{
					Logger.logVerbose("Login: The user '" + username + "' is locked and thus won't be able to log in.");
				}
			}
			else
				{
				Logger.logVerbose("User '" + username + "' does not exist locally in the SecSign ID Server.");

	            if ((list != null) && !list.isEmpty())
	            {
	            	if (gotLdapUser)
	            	{
	            		// With no local ID, the username is replaced by the account name from the
	            		// matching directory. That name is then used in the session comparison and
	            		// in the fake password session.
	            		username = ldapConnector.getUserAccountName(username);
	            	}
	            	else
	            	{
	            		Logger.logVerbose("User doesn't exist locally or in any active LDAPs for dashboard logins. Username: " + username);
	            		failMessage = "User doesn't exist.";
	            		// Clearing drops the adPresent and adList entries, so the response for an
	            		// unknown user does not list the directories.
	            		resultMap.clear();
	            	}
	            }
	            else
				{
	                Logger.logVerbose("User doesn't exist locally and there is no active LDAP for dashboard logins. Username: " + username);
	                failMessage = "User doesn't exist.";
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
			// An exception whose message is null or empty leaves login_failed true but adds no
			// errormsg below.
			failMessage = e.getMessage();

			Logger.logVerbose("Login: Won't be able to login '" + username + "' as an error occured: " + failMessage);

			//do not login
			login_failed = true;
		}

		if (StringUtils.isNotEmpty(failMessage))
		{
			// The detailed reason is only shown when an AuthSession already exists and the org
			// enables clearer errors; otherwise the generic text hides it.
			if ( ( null != authSession) && showClearerErrors )
				resultMap.put("errormsg", failMessage);
			else
				resultMap.put("errormsg", "An error occured!");
			login_failed = true;
		}

        if (authSession != null)
            sessionUsername = authSession.getLoginUserName();

	    if (sessionUsername != null)
	    {
	    	// logout before starting new login session
	    	if (!username.equals(sessionUsername))
	    	{
	    		// A session started for a different username is ended before a new one is created.
	    		// An enrollment session falls back to its parent when it has one. A session that
	    		// is no longer active is dropped, so the code below builds a fresh one.
	    		Logger.logVerbose("Login: Found an old login session that belongs to a different username ' " + sessionUsername + "'. The old session will be ended and a new will be started for " + username);
	    		authSession.end();
	    		if (authSession instanceof EnrollmentSession)
	    		{
	    			//back to parent session if there is one
	    			AuthSession parentSession = ((EnrollmentSession)authSession).forwardToSetup();
	    			if (parentSession != null)
	    				authSession = parentSession;
	    		}

	    		if (!authSession.isActive())
	    		{
	    			authSession = null;
	    		}
	    	}
	    	else
	    	{
	    		if (authSession.isSessionReady())
	    		{
	    			// For the same user with a ready session that was already forwarded, the
	    			// earlier forward URL is sent again and nothing else runs.
	    			if (StringUtils.isNotEmpty(authSession.getLastForwardUrl()))
	    			{
	    				authSession.addStep("Login: User entered their username in a 2nd tab while the login session was already in progress. Will forward again: " + authSession.getLastForwardUrl());
	    				resultMap.put("sendredirect", authSession.getLastForwardUrl());
	    				return;
	    			}
	    		}
	    	}
	    }

		if (secsignId != null)
		{
            // the user exists on this server
            // create a login session
        	this.loginSession = createSession(authSession, secsignId.getUserName(), 14, false);
    		// A local user always gets a new session of kind 14 built from the current one. setUp
    		// reports whether any login method is set up for the ID.
    		authSession = ((AuthSession)this.loginSession);

            // check if the client has any items set up
    		boolean methodsSetup = authSession.setUp(secsignId, this, context, conn);
    		// With no login methods and no directory entry, the login continues in an enrollment
    		// session of kind 16.
    		if (!methodsSetup && !gotLdapUser)
    		{
        		Logger.logVerbose("Login: The user '" + secsignId.getUserName() + "' has no login methods set up. Determining further steps.");

        		// continue in an enrollment session
            	this.loginSession = createSession(null, secsignId.getUserName(), 16, false);
        		EnrollmentSession enrollSession = (EnrollmentSession)this.loginSession;
        		enrollSession.setUp(secsignId, this, context, conn);

        		// A plain AuthSession or an EnrollmentSession is ended. Any other AuthSession
        		// subclass becomes the enrollment's parent, and the onboarding cookie is added to
        		// the response.
        		if ((authSession.getClass().equals(AuthSession.class)) || (authSession instanceof EnrollmentSession))
        		{
	        		authSession.end();
        		}
        		else
        		{
	                enrollSession.setParentSession(authSession);
	                addHeader(AuthSession.createOnboardingCookie());
        		}

                authSession = (AuthSession)this.loginSession;
        		//not eligible for onboarding? then fail the login and notify the admin
                if (!setupLoginMethod(enrollSession, secsignId, context, conn))
                {
            		enrollSession.end();

            		try
            		{
            			sendPasswordResetMail(secsignId, loginOrgId, context, conn);
            		}
            		catch (ErrorCodeException | StatusException | CodedAuthException e)
            		{
            			Logger.logException(e,"Login: An error occured when trying to notify the admin, that the user '" + secsignId.getUserName() + "' cannot login due to the current set up of permissions.");
            		}
            		finally
            		{
        				resultMap.put("errormsg", "An error occured. Please try again later or contact your admin.");
            		}
                }

                //also inform the frontend that it shall start in Enrollment state
				resultMap.put("enrollment", Boolean.valueOf(true));
    		}
    		else if (!methodsSetup && gotLdapUser)
    		{
    			Logger.logVerbose("Login: The user's '" + username + "' session isn't fully functional in that none of the allowed login methods are set up. But they also exist in a connected LDAP. "
    						+ "This is likely a password-only login as in that case the password will be stored in the LDAP and not locally.");
    		}

        }
        else
        {
        	if (authSession == null)
        	{
        		//no user name is bound to the session of a failed login
        		String sessionUser = username;
				if (login_failed)
					sessionUser = null;
        		// A failed login gets a session with no username bound to it, so the entered name
        		// is not stored in the session.
        		this.loginSession = createSession(null, sessionUser, 14, true);
        		authSession = ((AuthSession)this.loginSession);
        	}
        }

        //1) known user
        authSession.setSecSignIdKnown(secsignId != null);

        //2) state
        setState(authSession.getStateKey());

		//3) report status
		authSession.setLoginError(login_failed);

		//4) Redirect
		if (StringUtils.isNotEmpty(redirectUrl))
	        authSession.setRedirectTarget(redirectUrl);

		//5) setup present
		if (authSession.hasActiveLoginMethodWithPassword())
			resultMap.put("localpw", true);

		//6) fixation on sole eligible method
		if (authSession.isSessionReady())
		{
			// When only one method is allowed, nomethodchange tells the client to hide the method
			// choice.
			if (!authSession.hasMultipleAllowedMethods())
			{
				//suppress choice button
				resultMap.put("nomethodchange", true);
			}
		}

        //7) local login
        boolean force_local_login = false;
        // A local login is forced by the localLogin flag, by having no directories, or by a
        // session that needs onboarding.
        if (isFlagSet("localLogin")
        	|| (list == null)
        	|| list.isEmpty()
        	|| (authSession.needsOnboarding()))
        {
        	force_local_login = true;
        }

        // Steps run here only for logins that have not failed; failed logins are handled by step 8
        // instead.
        if ((force_local_login) && (login_failed == false))
		{
        	if ((list != null) && !list.isEmpty() && authSession.isLocalLoginForced())
        		Logger.logVerbose("Login: Force a local login, i.e. username and password will be checked by the SecPKI Server itself, not by an LDAP server.");
		    resultMap.putAll(authSession.runSteps(null, null, null, this, context, conn));
		}

		//8) failed logins continue with the fake password login if it is active
        if (login_failed && fakePwLogin)
        {
            // Failed logins with the fake password setting on replace the session with one of kind
            // 18 for the entered username. That session is finished and its steps run, so the
            // response carries step results rather than stopping at the error.
            this.loginSession = createSession(this.loginSession, username, 18, true);

			authSession = ((AuthSession)this.loginSession);
        	authSession.finishLogin(context, conn);
            resultMap.putAll(authSession.runSteps(null, null, null, this, context, conn));
        }
	}

	/*
	 * return false if the user does not have any login method, true otherwise.
	 */
	private static boolean setupLoginMethod(EnrollmentSession enrollSession, SecSignID secsignId, AppContext context, Connection conn) throws ErrorCodeException, SQLException
	{
		// The checks run in order and the first match wins. A user flagged for password reset
		// whose active method is already PASSWORD needs no change, so this returns true without
		// forwarding.
		if ((SoapRequestUtils.isExactlyTrue(secsignId.getResetPassword())) && (enrollSession.getActiveLoginMethod() == LoginMethod.PASSWORD))
			return true;

		// When the session allows onboarding without prior authentication, it is forwarded to
		// method selection and a password is required.
		if (enrollSession.isAlwOnbrdWithtAuth())
		{
			enrollSession.forwardToLoginMethod();
			enrollSession.shouldRequirePassword();
			return true;
		}

		//use the configured onboarding method if it is valid for the user
		Long methodId = enrollSession.getOnboardingMethodId(context, conn);
		// The configured onboarding method is only used when the account service accepts that
		// login type for this ID; otherwise the code falls through to mail OTP.
		if ((null != methodId) && (context.getAccountService().isLoginTypeValid(secsignId, methodId.intValue(), conn)))
		{
			enrollSession.forwardToLoginMethod();
			enrollSession.selectMethod(LoginMethod.fromLongCode(methodId));
			enrollSession.shouldRequirePassword();
			return true;
		}

		//else fall back to mail OTP
		boolean mailOtpAllowed = AccountService.isMailOtpAllowed(secsignId);
		boolean mailOtpActive = context.getAccountService().hasActiveMailOtp(secsignId, conn);
		// Mail OTP must be both allowed for the ID and already active; if either is missing, the
		// result is false.
		if (mailOtpAllowed && mailOtpActive)
		{
			enrollSession.forwardToLoginMethod();
			enrollSession.selectMethod(LoginMethod.MAIL_OTP_WITH_PW);
			enrollSession.shouldRequirePassword();
			return true;
		}

		return false;
	}

	/**
	 * Mails the admin template for the request org to the administrator of the mail settings. A false send result throws error code 500,
	 * which the caller only logs.
	 */
	private final void sendPasswordResetMail(SecSignID secsignId, Long requestOrgId, AppContext context, Connection conn) throws ErrorCodeException, StatusException, CodedAuthException
	{
		String userName = secsignId.getUserName();
		String language = context.getConfig().getMailConfig().getLanguage();

		// Both the recipient (the admin address) and the language come from the server mail
		// config, not from the user. Both placeholders receive the SecSign ID user name.
		boolean sendSuccessful = EmailPatterns
										.createPattern(60, requestOrgId)
										.addRecipient(ContactTO.forEmailAddress(context.getConfig().getMailConfig().getAdminEmail()))
										.withPlaceholder("SECSIGNID", userName)
										.withPlaceholder("USER_NAME", userName)
										.setLanguage(language)
										.send(conn);

		if (!sendSuccessful)
			throw new ErrorCodeException("Can't reset password because the email can't be sent", 500);
	}

	@Override
	protected void executePut(AppContext context, Connection conn)
		throws StatusException
	{
		// Without a login session the PUT does nothing.
		if (this.loginSession != null)
		{
			Long reqOrgId = getRequestOrgId();
			Long sessOrgId = this.loginSession.getOrgId();

			// An AuthSession with no org is always cancelled and ended. Otherwise the request org
			// must equal the session org or be the parent of a tenant session org. For example,
			// with session org 7 a tenant of 5, a request from org 5 ends the session, while a
			// request from org 9 leaves it alone.
			if ((null == sessOrgId) && (this.loginSession instanceof AuthSession))
			{
				this.loginSession.cancelAuthSession(context, conn);
				this.loginSession.end();
			}
			else if (SoapRequestUtils.equalsNullSafe(reqOrgId, sessOrgId)
				|| (OrgDao.isTenant(sessOrgId, conn) && SoapRequestUtils.equalsNullSafe(reqOrgId, OrgDao.getParentOrgId(sessOrgId, conn))))
			{
				// allow the logout of a session of the own org or of a child org
				this.loginSession.cancelAuthSession(context, conn);
				this.loginSession.end();
			}
		}
	}
}
