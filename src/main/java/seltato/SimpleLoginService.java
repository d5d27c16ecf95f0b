/*
 * Checks a posted SecSign ID and password and reports the outcome in pwdcorrect. On success it
 * adds the onboarding status and an external person id. POST works only while isRedirectEnabled()
 * is false; GET does nothing and PUT is rejected. verifyPassword serves both callers: with
 * throwException false every failure returns the map with pwdcorrect false, and with true failures
 * become 401 errors.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

public class SimpleLoginService extends RestRequestHandler implements Marker4 {
	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void executeGet(final AppContext appContext, final Connection conn) {
		// nothing
	}

	@Override
	protected void executePost(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		if (!isRedirectEnabled()) {
			resultMap = checkLogin(appContext, conn);
		}
		else {
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void executePut(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	private final Map<String, Object> checkLogin(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.Login.login", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to check simple login for a secsign id.", 403/* FORBIDDEN */);
		}

		// throwException is false here, so the POST caller always gets a map rather than a 401 for
		// a wrong password.
		return verifyPassword(false, appContext, conn);
	}
	
	final Map<String, Object> verifyPassword(final boolean throwException, final AppContext appContext, final Connection conn) throws ErrorCodeException {
		final Map<String, Object> result = new HashMap<>();

		// default result if the password cannot be verified
		result.put("pwdcorrect", Boolean.FALSE);

		final String secSignName = getParameter("secsignid");
		final String pwd = getParameter("password");
		if (secSignName == null || pwd == null) {
			// password or secsignid is missing. So we cannot check anything
			Logger.logWarning("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
			if (throwException) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + secSignName + "'.", 401/* UNAUTHORIZED */);
			}
			return result;
		}
		Logger.logInfo("Verify posted data 'password' for SecSign ID '" + secSignName + "'.");

		// The lookup result may be null, and that case is handled right below.
		final SecSignID id = findSecSignId(secSignName, false, appContext, conn);

		if (id == null) {
			Logger.logWarning("No SecSignID with username '" + secSignName + "' to verify password for request " + getBasePath());
			if (throwException) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + secSignName + "'.", 401/* UNAUTHORIZED */);
			}
			return result;
		}
		boolean isPwdCorrect = false;
		try {
			// The 401 code is handed to checkPassword only when the caller wants exceptions;
			// otherwise null is passed.
			Integer authErrorCode = null;
			if (throwException) {
				authErrorCode = 401/* UNAUTHORIZED */;
			}

			isPwdCorrect = getIdServerClient().checkPassword(id, pwd, getClientAddress(), getCurrentSession().getLoginName(), true, true, true, true, authErrorCode, conn);
		}
		catch (final ErrorCodeException apiEx) {
			// ErrorCodeExceptions are rethrown even when throwException is false.
			throw apiEx;
		}
		catch (final Exception ex) {
			Logger.logException(ex);
			if (throwException) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + secSignName + "'.", 401/* UNAUTHORIZED */, ex);
			}
			isPwdCorrect = false;
		}
		// This overwrites the default FALSE with the real outcome.
		result.put("pwdcorrect", isPwdCorrect);
		if (!isPwdCorrect) {
			if (throwException) {
				throw new ErrorCodeException("Password is not correct for SecSign ID '" + secSignName + "'.", 401/* UNAUTHORIZED */);
			}
			return result;
		}

		try {
			// The onboarding status entries are merged into the result. Any exception there is
			// only logged, so a correct password still returns pwdcorrect true.
			result.putAll(createRequest(OnBoardingRest.class, this).buildOnBoardingStatus(id.getUserName(), false, appContext, conn));
		}
		catch (final Exception ex) {
			Logger.logException(ex);
		}
		final SecSignIdBL bl = new SecSignIdBL(appContext, getAuthContext());
		ExtPersonData extPersonData = null;
		try {
			final Long orgId = id.getOrgId();
			extPersonData = bl.getExtPersonDataForSecSignId(id.getUserName(), orgId, 14L, conn);
		}
		catch (final Exception e) {
			Logger.logException(e);
		}
		// On success extpersonid is always present, and it is null when no data or content was
		// found or when the lookup threw.
		if (extPersonData != null && extPersonData.getContent() != null) {
			result.put("extpersonid", extPersonData.getContent());
		}
		else {
			result.put("extpersonid", null);
		}

		return result;
	}
}
