/*
 * Drives a password-plus-device login for a SecSign ID over REST. POST checks the password and, if
 * it is correct, starts an authentication session whose parameters are returned. When the user has
 * no mobile device or SecSign ID authentication is switched off, POST also confirms and
 * authenticates that session at once. GET with a session id returns the session state. When
 * authState is 3, GET also adds the external person id, issues tokens and returns a redirect URL.
 * PUT with a session id cancels the session. Each action first checks its own permission name and
 * answers 403 if it is denied.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 *
 *	/rest/boss/v1/TwoStepAuth
 *
 */
public class TwoStepAuthRest extends AuthSessionStateHandler {
	
	@Override
	protected Set<Integer> getAllowedMethods() {
		
		return METHODS_GET_POST_PUT;

	}
	
	/**
	 *
	 *	GET /rest/boss/v1/TwoStepAuth/{authsessionid}
	 */
	@Override
	protected void executeGet(AppContext context, Connection con) throws ErrorCodeException {
		
		if (getParamCount() == 1) {
			
			if (accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState", (ProviderSupplier) context, con)) {
				
				long authsessionId = Long.parseLong(getParam(0));
				
				resultMap = queryAuthSessionState(authsessionId, accessChecker, context, con);
				
				// Only state 3 triggers the extra steps below. For any other state the state map
				// is returned as is.
				if (authState == 3) {
					
					// The username comes from the state map just returned by
					// queryAuthSessionState.
					String secsignidUsername = (String) resultMap.get("secsignidusername");
					
					String extPersonId = fetchExtPersonId(secsignidUsername, context, con);
					
					resultMap.put("extpersonid", extPersonId);

					// issue authentication data
					issueTokens(context, con, secsignidUsername);
			
					try {
						final Object sendRedirectUrl = buildRedirectUrl(findSecSignId(secsignidUsername, context, con), true, context, con);

						resultMap.put("sendredirect", sendRedirectUrl);
					}
					catch (SQLException | StatusException ex) {
						throw new ErrorCodeException("Cannot get redirect url as the authentication session has state " + authState, 500, ex);
					}
				}
			}
			else {
				throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to check state of a " +
													"two step authentication for a SecSign ID.", 403);
			}
		}
		else {
			throw wrongParameterCountError();
		}
	}

	/**
	 *
	 * POST /rest/boss/v1/TwoStepAuth
	 */
	@Override
	protected void executePost(AppContext context, Connection con) throws ErrorCodeException {

    	// In redirect mode POST is refused with the wrong-parameter-count error.
    	if (isRedirectEnabled()) {
    		throw wrongParameterCountError();
    	}
    	else {

    		if (accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth", (ProviderSupplier) context, con)) {
    			
    			final String secsignidName = getParameter(new String[]{"secsignid"});
    			
    			Logger.logInfo("Start two step authentication for SecSign ID '" + secsignidName + "'.");

    			// Preset to false. Every path that leaves it false ends in an exception, so a
    			// successful response always carries true.
    			resultMap.put("pwdcorrect", false);

    			final String plainPassword = getParameter(new String[]{"password"});
    			if (secsignidName != null && plainPassword != null) {
    				
    				Logger.logInfo("Verify posted data '" + "password" + "' for SecSign ID '" + secsignidName + "'.");

    				// find the user's SecSignID account
    				final SecSignID secSignID = findSecSignId(secsignidName, false, context, con);
    				// An unknown username gets the same 401 message as a wrong password.
    				if (secSignID == null) {
    					Logger.logWarning("No SecSignID with username '" + secsignidName + "' to verify password for request " + getBasePath());
    					throw new ErrorCodeException("Password is not correct for SecSign ID '" + secsignidName + "'.", 401);
    				}
    				
    				final AccountService accService = getAccountService();
    				boolean isPwdCorrect;
    				try {
    					// check the password
    					isPwdCorrect = accService.checkPassword(secSignID, plainPassword, getClientAddress(), getRequest().getUserAgent(), true, true, true, true, 401, con);
    				}
    				catch(ErrorCodeException ex) {
    					throw ex;
    				}
    				catch(Exception ex) {
    					throw new ErrorCodeException("Password is not correct for SecSign ID '" + secsignidName + "'.", 401, ex);
    				}
    				resultMap.put("pwdcorrect", isPwdCorrect);

    				if (isPwdCorrect) {

    					// The session parameters are merged into the result, including
    					// "authsessionid", which the automatic authentication below reads back.
    					Map one = buildAuthParams(secSignID.getUsername(), context, con);
    					resultMap.putAll(one);

    					boolean hasDevices;
    					try {
    						hasDevices = accService.hasMobileDevices(secSignID, con);
    					}
    					catch (CodedAuthException eex) { throw new ErrorCodeException("Can't get devices for '"+secsignidName+"'.", 500, eex); }

    					if (!hasDevices) {
    						Logger.logWarning("Will skip the SecSign ID authentication because the user has no mobile device yet!");
    					}
    					else if (context.getConfiguration().isSecSignIdAuthSwitchedOff()) {
    						Logger.logWarning("Will skip the SecSign ID authentication because it is switched off in the properties file! Never do this on a production machine!");
    					}

    					// The session is authenticated on the server's side when the user has no
    					// device to confirm on, or when authentication is switched off in the
    					// configuration.
    					final boolean authenticateAutomatically = !hasDevices || context.getConfiguration().isSecSignIdAuthSwitchedOff();
    					if (authenticateAutomatically) {

    						final Long authSessionId = (Long) resultMap.get("authsessionid");
    						if (authSessionId == null) {
    							Logger.logError("Auth session ID to authenticate immediately not found.");
    						}
    						else {
    							// The session is confirmed first and then authenticated. A failure
    							// is only logged, and the response still reports a correct
    							// password.
    							try {
    								accService.confirmAuthSession(authSessionId, context.getServerOptions());
    								accService.authenticateSession(authSessionId, null, secSignID, null, con);
    							}
    							catch (Exception ex) {
    								Logger.logException(ex);
    								Logger.logError("Could not authenticate automatically the authentication session '" + authSessionId + "' of SecSign ID '" + secsignidName + "': " + ex.getMessage());
    							}
    						}
    					}

    				}
    				else {
    					throw new ErrorCodeException("Password is not correct for SecSign ID '" + secsignidName + "'.", 401);
    				}
    			}
    			else {
        			Logger.logWarning("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
    				throw new ErrorCodeException("Password is not correct for SecSign ID '" + secsignidName + "'.", 401);
    			}
    		}
    		else
    			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to start two step authentication for a SecSign ID.", 403);
    	}
	}

	/**
	 *
	 *	PUT /rest/boss/v1/TwoStepAuth/{authsessionid}
	 */
	@Override
	protected void executePut(AppContext context, Connection con) throws ErrorCodeException {

		if (getParamCount() == 1) {

			if (accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth", (ProviderSupplier) context, con)) {
	    			
				long authsessionId = Long.parseLong(getParam(0));
				
				// The cancel result replaces the whole result map.
				resultMap = cancelAuthSession(authsessionId, accessChecker, context, con);
			}
			else {
				throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to cancel " +
													"two step authentication for a SecSign ID.", 403);
			}
		}
		else {
			throw wrongParameterCountError();
		}
	}

}
