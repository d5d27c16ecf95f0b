/*
 * Serves the access-pass step of a two-factor login through GET and PUT. A GET with no path
 * parameter reuses the auth session already stored on the server session if it is still pending
 * and not expired. Otherwise it creates a new one through buildOnboardingResponse and
 * buildAuthSessionResponse, which keep it in the authSession field and on the server session. A
 * GET with one parameter polls that auth session's state through buildStateResponse and
 * fetchSessionState, and continues the login steps when the state is 3. A PUT cancels the auth
 * session whose id matches the one held by the server session.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessPassLoginHandler extends RestRequestHandler implements ProtectedPageHandler {

	/**
	 * Auth session created by the latest buildAuthSessionResponse call; the same object is also
	 * stored on serverSession.
	 */
	protected AuthSession2 authSession;
	/**
	 * State number set by fetchSessionState. buildStateResponse reads it right after that call, so
	 * fetchSessionState must run first.
	 */
	protected int authSessionState;
	/**
	 * Passed unchanged into createAuthSession. Nothing in this class assigns it, so here it keeps
	 * its default false.
	 */
	protected boolean requireSetup;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_PUT_METHODS;
	}

	@Override
	protected void executeGet(AppContext session, Connection conn) throws ErrorCodeException {
		final AbstractServerSession currentSession = getCurrentServerSession();
		// Redirects to "/" in three cases: the caller already has an active session, there is no
		// login session, or the login is complete. When serverSession is non-null, the cast
		// assumes it is an AuthSession.
		if ((currentSession != null && currentSession.isActive())||serverSession== null || ((AuthSession)serverSession).isComplete()) {
			resultMap.clear();
			resultMap.put("sendredirect", "/");
		}else {

			final AuthSession authSession = ((AuthSession)serverSession);
			// If the login is not at the LOGIN step with the TWO_FACTOR method, the map from
			// forwardToStep is merged in instead of serving the access pass.
			if (! AuthSession.isRequestAllowed(serverSession, AuthSession.SessionState.LOGIN, LoginMethod.TWO_FACTOR) ) {
				resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.TWO_FACTOR));
			}else if ( getParamCount() < 1 ) {
				boolean prepareAccessPass = true;
				final AuthSession2 ss = serverSession.getAuthSession();
				// An existing auth session is reused only if its state is 1, 7 or 3 and its expiry
				// is later than now. For example, a state-1 session that expired a minute ago
				// leaves prepareAccessPass true, so a new session is built.
				if (ss != null && 
						(ss.getState() == 1 
						|| ss.getState() == 7 
						|| ss.getState() == 3)
						&& ss.getExpiryDate().after(new Date()) ) {
					addAuthSessionFields(resultMap, ss);
					String idsaddress;
					try {
						idsaddress = session.getConfig().getIdServerUrl(authSession.getOrgId()).toString();
					} catch (MalformedURLException e) {
						Logger.logException(e, "Can't get idserverurl");
						idsaddress = getServerBaseUrl().substring("https://".length());
					}
					resultMap.put("idserverurl", idsaddress);
					resultMap.put("appid", session.getConfig().getAppId() );
					prepareAccessPass = false;
				}
				if ( prepareAccessPass ) {
					// This replaces resultMap entirely. No fields were put on this path, because
					// addAuthSessionFields runs only when a session is reused.
					resultMap = buildOnboardingResponse(authSession.getLoginUserName(), authSession, session, conn);
				}
			}else if ( getParamCount() == 1 ) {
				// A non-numeric parameter makes parseLong throw NumberFormatException.
				resultMap = buildStateResponse(Long.parseLong(getParam(0)), session, conn);
			}else
				throw wrongParameterCountError();
		}
	}

	/**
	 * When onboarding is pending, builds a message title, a body and a one-line list naming the
	 * method to set up, and requests no second factor. Otherwise all three message parts stay null
	 * and request2Factor is true. In both cases it passes onboarding true, signature pattern 0 and
	 * no picture codes.
	 */
	protected Map<String, Object> buildOnboardingResponse(String requestedSecSignId, AuthSession authSession,
			AppContext session, Connection conn) throws ErrorCodeException {
		final String address = OrgConfigDao.getBaseUrl(authSession.getOrgId());
		final String service = "SecSign ID Server";
		boolean onboarding = authSession.isOnboardingPending();
		boolean request2Factor = ! onboarding;
		String pubMsgTitle = null;
		String pubMsgBodyTitle = null;
		List<String[]> pubMsgMsgList = null;
		if (onboarding) { // onboard new login method
			pubMsgTitle = "Confirm User to Onboard new Login Method";
			pubMsgBodyTitle = "Please allow "+address+" to onboard a new login method on the SecSign ID server for your user \""+requestedSecSignId + "\":";
			pubMsgMsgList = new ArrayList<String[]>();
			pubMsgMsgList.add(new String[] {
					"", "Allow setup of : " + authSession.getOnboardingLoginMethod().getLoginTypeName() });
		}
		final LocalizedStrings pubMsg = new LocalizedStrings(pubMsgTitle, pubMsgBodyTitle, pubMsgMsgList);
		final Map<String, Object> outerMap = buildAuthSessionResponse(
				requestedSecSignId,
				service,
				address,
				request2Factor, true,
				pubMsg,
				0, null, session, conn);
		return outerMap;
	}

	/**
	 * Fills a map with the ID, service name, address, ID server URL and app id. It then creates
	 * the auth session and adds its fields to the map. The authSession field and serverSession are
	 * both updated as side effects.
	 */
	protected Map<String, Object> buildAuthSessionResponse(
			String requestedSecSignId,
			String service, String address,
			boolean request2Factor, boolean onboarding, LocalizedStrings pubMsg, int signaturePattern, List<String> pictureCodes,
			AppContext session, Connection conn) throws ErrorCodeException {
		final Map<String, Object> innerMap = new HashMap<String, Object>();
		innerMap.put("secsignid", requestedSecSignId );
		innerMap.put("servicename", service );
		innerMap.put("serviceaddress", address );
		String idsaddress;
		try {
			idsaddress = session.getConfig().getIdServerUrl(getEffectiveOrgId()).toString();
		} catch (MalformedURLException e) {
			Logger.logException(e, "Can't get idserverurl");
			idsaddress = StringUtils.stripPrefix(getServerBaseUrl(), "https://");
		}
		innerMap.put("idserverurl", idsaddress );
		innerMap.put("appid", session.getConfig().getAppId() );
		try {
			authSession = createAuthSession(
					requestedSecSignId, service, address, "SecSign ID REST", "SecSign ID Server",
					request2Factor, onboarding, requireSetup, pubMsg, signaturePattern, pictureCodes, null,
					conn);
			addAuthSessionFields(innerMap, authSession);
			// Once stored here, a later GET without parameters can find and reuse the session, and
			// a PUT can match its id.
			serverSession.setAuthSession(authSession);
		} catch (ErrorCodeException e) {
			// Error code 2000006 is not rethrown. The exception is returned in the map under
			// "exception", without auth session fields. Any other code propagates to the caller.
			if (e.getErrorCode() == 2000006)
				innerMap.put("exception", e);
			else
				throw e;
		}
		return innerMap;
	}

	/**
	 * Polls the state first. Only when the state is 3 does it load the ID profile and run the
	 * LOGIN/TWO_FACTOR steps, merging their output into the state map. SQL or status failures
	 * become error 500.
	 */
	private final Map<String, Object> buildStateResponse(long authSessionId, AppContext session, Connection conn) throws ErrorCodeException {
		final Map<String, Object> map = fetchSessionState(authSessionId, serverSession, session, conn);
		if (authSessionState == 3
			) {
			final AuthSession authSession = (AuthSession)serverSession;
			try {
				String savedIdentity = loadIdProfile(authSession.getLoginSecSignId(), true, session, conn);
				final Map<String, ?> resp = authSession.runSteps(AuthSession.SessionState.LOGIN, LoginMethod.TWO_FACTOR, savedIdentity, this, session, conn);
				map.putAll(resp);
			}catch (SQLException | StatusException e) {
				throw new ErrorCodeException("Cannot get redirect url as the authentication session has state " + authSessionState, 500, e);
			}
		}
		return map;
	}

	/**
	 * Uses the session-bound query when a server session is given, and the plain query otherwise.
	 * Any failure becomes a 404 that includes the id. The returned map holds only the state and
	 * the user name.
	 */
	protected Map<String, Object> fetchSessionState(long authSessionId, AbstractServerSession savedIdentity,
			AppContext session, Connection conn)
			throws ErrorCodeException {
		// Get status of auth session
		final AccountService idServerClient = getIdServerClient();
		SecSignIdStateResponse secSignIdStateResponse;
		try {
			if (savedIdentity == null)
				secSignIdStateResponse = idServerClient.getAuthSessionState(authSessionId,
						getSessionOrgId());
			else
				secSignIdStateResponse = idServerClient.getAuthSessionStateForSession(authSessionId, savedIdentity.getSessionId(),
						getSessionOrgId());
		} catch (Exception e) {
			throw new ErrorCodeException("Cannot get state of authentication session '" + authSessionId
					+ "': " + e.getMessage(), 404, e);
		}
		authSessionState = secSignIdStateResponse.getState();
		final String secSignId = secSignIdStateResponse.getUserName();
		Logger.logInfo("Got auth session state " + SecSignIdStateResponse.describeState(authSessionState) + " '"
				+ authSessionState + "' of auth session '" + authSessionId + "' for SecSign ID user '"+secSignId+"'.");

		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("authsessionstate", authSessionState);
		map.put("secsignidusername", secSignId);
		return map;
	}

	@Override
	protected void executePost(AppContext session, Connection conn) throws ErrorCodeException {
		// POST is always rejected.
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext session, Connection conn) throws ErrorCodeException {
		// A PUT needs a login session and exactly one non-blank path parameter.
		if ( serverSession == null ) {
			Logger.logVerbose("Login - AccessPass: Can't cancel the authSession as there is no login session.");
			throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-A1");
		}
		if ( getParamCount() != 1 )
			throw wrongParameterCountError();

		final String authSessionIdString = getParam(0);
		if ( ! StringUtils.hasText(authSessionIdString) )
			throw wrongParameterCountError();
		// A non-numeric id makes valueOf throw NumberFormatException.
		final Long authSessionId = Long.valueOf(authSessionIdString);
		
		final AuthSession2 ss = serverSession.getAuthSession();
		// Only the auth session bound to the server session can be cancelled. For example, if id
		// 42 is stored, a PUT with 43 gets a 400.
		if (ss == null || !authSessionId.equals(ss.getId())) {
			throw new ErrorCodeException("The AuthSession requested to be deleted does not exist", 400);
		}else {
			Logger.logVerbose("Login: Cancelling the authentication session with the ID: "+
					ss.getId());
			resultMap = cancelSession(authSessionId.longValue(), serverSession, session, conn);
		}
	}

	/**
	 * If the server session's getAuthSessionId equals the id, the session cancels itself.
	 * Otherwise the ID server is asked directly, and any failure becomes a 404. Both branches
	 * report the fixed state 6.
	 */
	protected Map<String, Object> cancelSession(long authSessionId, AbstractServerSession savedIdentity, AppContext session, Connection conn) throws ErrorCodeException {
		final Map<String, Object> map;
		if (savedIdentity != null && savedIdentity.getAuthSessionId() == authSessionId) {
			savedIdentity.cancelAuthSession(session, conn);
			// singletonMap is immutable, so once it becomes resultMap, later put calls on it throw
			// UnsupportedOperationException.
			map = Collections.singletonMap("authsessionstate", 6);
		}else {
			try {
				getIdServerClient().cancelAuthSession(authSessionId, null, "SecSign ID REST", getSessionOrgId(), conn);
				map = Collections.singletonMap("authsessionstate", 6);
			}catch (Exception e){
				throw new ErrorCodeException("AuthSession does not exist", 404, e);
			}
		}
		Logger.logFine("Login: canceled the AccessPass AuthSession.");
		return map;
	}
}
