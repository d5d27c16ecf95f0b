/*
 * Reports and changes the login method of a login in progress. GET returns the codes of the
 * allowed and already set-up methods, the active method's code, and a description for each allowed
 * code. It redirects to "/" under the same conditions as the access-pass handler. POST takes a
 * numeric code in either "newAuthMethod" or "authAuthMethod". Enrollment sessions validate the
 * code and proceed on their own; other sessions switch method and then run the remaining login
 * steps.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;

public class AuthMethodHandler extends RestRequestHandler implements ProtectedPageHandler {

	public static String authMethodPath = "rest/login/v1/AuthMethod";

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_POST_METHODS;
	}

	@Override
	protected void executeGet(AppContext session, Connection conn) {
		final AbstractServerSession currentSession = getCurrentServerSession();
		// Redirects to "/" when the caller is already active, there is no login session, or the
		// login is complete.
		if ((currentSession != null && currentSession.isActive())||serverSession== null || ((AuthSession)serverSession).isComplete()) {
			resultMap.clear();
			resultMap.put("sendredirect", "/");
		}else {
			final AuthSession authSession = ((AuthSession)serverSession);
			final Set<LoginMethod> allowedAuthMethods = authSession.getAllowedLoginMethods();
			final Set<LoginMethod> setupAuthMethods = authSession.getSetupLoginMethods();
			final LoginMethod activeAuthMethod = authSession.getActiveLoginMethod();
			// distinct drops repeated codes, and the order follows the set's iteration order.
			final Integer[] allowedCodes = allowedAuthMethods.stream().map(m -> m.getCode()).distinct().toArray(Integer[]::new);
			final Integer[] setupCodes = setupAuthMethods.stream().map(m -> m.getCode()).distinct().toArray(Integer[]::new);
			// This stays null when no method is active, so the key is present with a null value.
			final Integer activeCode = activeAuthMethod == null ? null : Integer.valueOf(activeAuthMethod.getCode());
			resultMap.put("activeAuthMethod", activeCode);
			resultMap.put("allowedAuthMethods", allowedCodes);
			resultMap.put("setupAuthMethods", setupCodes);
			final Map<String, Object> descriptions = new HashMap<>();
			// Descriptions are keyed by the code as a string. For example, code 3 is stored under
			// "3".
			for (Integer number : allowedCodes) {
				descriptions.put(number.toString(), LoginType.getDescription(number.intValue()));	
			}
			resultMap.put("AuthMethodDescriptions", descriptions);
		}
	}

	/**
	 * Changes the login method selected by the user ("newAuthMethod")
	 * or the method used for authentication ("authAuthMethod").
	 */
	@Override
	protected void executePost(AppContext session, Connection conn) throws ErrorCodeException {
		boolean onboarding = false;

		final AuthSession authSession = ((AuthSession)serverSession);
		// Casting null gives null, so this check catches a missing session.
		if (authSession == null) {
			Logger.logVerbose("Login - AuthMethod: Cannot change the login method as there is no session!");
			throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-B1");
		}
		if (hasParameter("newAuthMethod")) {
			final String jsonBodyAuthMethod = getParameter("newAuthMethod");
			// A non-numeric value makes valueOf throw NumberFormatException. If fromCode returns
			// null, nothing is selected and onboarding stays false, so the request ends in
			// internalError.
			final LoginMethod newLoginMethod = LoginMethod.fromCode(Integer.valueOf(jsonBodyAuthMethod));
			Logger.logVerbose("Login: The user '" + authSession.getLoginUserName() + "' selected "+ newLoginMethod + " as their login method.");
			if ( newLoginMethod != null ) {
				if (authSession instanceof EnrollmentSession) {
					final EnrollmentSession enrollment = (EnrollmentSession) authSession;
					final Set<LoginMethod> allowedAuthMethods = authSession.getAllowedLoginMethods();
					final Set<LoginMethod> setupAuthMethods = authSession.getSetupLoginMethods();
					// A method that is not allowed gives a parameter error. An allowed method that
					// is not set up gets onboarded, and one that is already set up is selected
					// directly.
					if (!allowedAuthMethods.contains(newLoginMethod)) {
						throw parseParameterError("newAuthMethod");
					}else if (!setupAuthMethods.contains(newLoginMethod)) {
						Logger.logVerbose("Enrollment: The user '" + authSession.getLoginUserName() + "'s selected method is not yet setup and will be onboarded now.");
						enrollment.selectOnboarding(newLoginMethod);
					}else {
						Logger.logVerbose("Enrollment: The user '" + authSession.getLoginUserName() + "'s selected method is already setup. Will now continue with the normal login.");
						enrollment.selectMethod(newLoginMethod);
						enrollment.proceed(this, session, conn);
					}
					// Every enrollment branch that does not throw ends here. The result of proceed
					// is returned and the runSteps path below is skipped.
					final Map<String, ? extends Object> redirectParams = enrollment.proceed(this, session, conn);
					resultMap.putAll(redirectParams);
					return;
				}else {
					// The boolean returned by selectLoginMethod decides below whether the steps
					// run or the request fails.
					onboarding = authSession.selectLoginMethod(newLoginMethod);
				}
			}
		}
		else if (hasParameter("authAuthMethod")) {
			// If neither parameter is present, onboarding stays false and the request fails with
			// internalError.
			onboarding = authSession.setAuthMethod(Integer.valueOf(getParameter("authAuthMethod")));
		}
		final boolean isAllowed = onboarding;

		if (isAllowed) {
			final Map<String, ? extends Object> redirectParams = authSession.runSteps(
					null, null, null, this, session, conn);
			resultMap.putAll(redirectParams);
		}else {
			throw internalError("New login/auth method is not allowed!");
		}
	}

	@Override
	protected void executePut(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

}
