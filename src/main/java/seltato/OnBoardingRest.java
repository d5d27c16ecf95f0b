/*
 * Reports and advances the onboarding state of an account. GET, with the account name as the only
 * path parameter, returns the state. POST first checks the account's password. In redirect mode it
 * also requires that the initial password is still pending reset and collects user details, then
 * returns the same state. The state comes from buildOnBoardingStatus, which combines the account's
 * reset-password flag with whether the account has been restored on a device.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.SecSignID;

public class OnBoardingRest extends RestRequestHandler implements Marker4 {

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executeGet(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
		if (getParamCount() == 1) {
			// resultMap is replaced by the state map, not merged with it.
			resultMap = getOnBoardingState(getParam(0), appContext, connection);
		} else {
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException {
		// Only the start permission is checked here; getOnBoardingState at the end checks its own
		// two permissions too.
		if (!accessControl
				.checkPermission(
						"welroren.secsignid.rest.v2.OnBoarding.startOnBoarding",
						appContext, connection)) {
			throw new ErrorCodeException("User '"
					+ accessControl.getUserName()
					+ "' is not allowed to trigger onboarding process of a secsign id.",
					HttpServletResponse.SC_FORBIDDEN);
		}
		String userName;
		String password;
		// In redirect mode the name comes from the path and the password from the oldpwd form
		// field; otherwise both come from the secsignid and password request parameters.
		if (isRedirectEnabled()) {
			userName = getParam(0);
			password = getParameter("oldpwd");
		} else {
			userName = getParameter("secsignid");
			password = getParameter("password");
		}
		// check secsignid and password
		SecSignID secSignIdBo = findSecSignId(userName, false, appContext, connection);
		// An unknown account gets the same 401 and message as a wrong password, so the reply does
		// not reveal whether the name exists.
		if (secSignIdBo == null) {
			throw new ErrorCodeException("Password is not correct for SecSign ID '" + userName
					+ "'.", HttpServletResponse.SC_UNAUTHORIZED);
		}
		boolean passwordOk = false;
		try {
			passwordOk = getAccountService().checkPassword(secSignIdBo, password, 
					getClientAddress(), getUserSession().getUserName(),
					false, false, false, false, HttpServletResponse.SC_UNAUTHORIZED, connection);
		} catch (ErrorCodeException e) {
			// ErrorCodeException is passed on unchanged so its own status survives; any other
			// failure becomes 401.
			throw e;
		} catch (Exception e) {
			throw new ErrorCodeException("Password is not correct for SecSign ID '" + userName
					+ "'.", HttpServletResponse.SC_UNAUTHORIZED, e);
		}
		if (!passwordOk) {
			throw new ErrorCodeException("Password is not correct for SecSign ID '" + userName
					+ "'.", HttpServletResponse.SC_UNAUTHORIZED);
		}
		if (isRedirectEnabled()) {
			// Only an explicit false blocks with 403; null or true means the initial password is
			// still to be reset.
			if (Boolean.FALSE.equals(secSignIdBo.getResetPassword())) {
				throw new ErrorCodeException("Cannot reset inital password. Because it was already reset for SecSign ID '" + userName
							+ "'.", HttpServletResponse.SC_FORBIDDEN);
			}
			try {
				// An account already restored on a device only logs a warning; it does not stop
				// the flow.
				if (getAccountService().isRestoredOnDevice(secSignIdBo, connection)) {
					Logger.logWarning("Change password in onboarding process for SecSign ID '" + userName
							+ "' even the user is already onboarded and has restored the ID on a device.");
				}
			} catch (CodedAuthException e) {
				throw new ErrorCodeException("Cannot start onboarding process for SecSign ID '" + userName
						+ "': " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}

			// get form data
			String oldPassword = getParameter("oldpwd");
			String newPassword = getParameter("newpwd");

			// Both fields must be present; missing either gives 400 before any user details are
			// collected.
			if (oldPassword == null || newPassword == null) {
				throw new ErrorCodeException(
						"Cannot reset inital password. Unknown data was posted.",
						HttpServletResponse.SC_BAD_REQUEST);
			}

			// collect user details
			SecSignIdService accountService = createRequest(SecSignIdService.class, this);
			accountService.collectUserDetails(secSignIdBo, appContext, connection);
		}

		// The counter update task runs synchronously in this request before the state is read.
		SecPkiSessionRegistry.getInstance().getCounterUpdateTask().run();
		resultMap = getOnBoardingState(userName, appContext, connection);
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executePut(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	protected Map<String, Object> getOnBoardingState(String userName, AppContext appContext, Connection connection) throws ErrorCodeException {
		if (!accessControl
				.checkPermission(
						"welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState",
						appContext, connection)) {
			throw new ErrorCodeException("User '"
					+ accessControl.getUserName()
					+ "' is not allowed to get state of onboarding process of a secsign id.",
					HttpServletResponse.SC_FORBIDDEN);
		}
		// additional permission to get qr code
		if (!accessControl
				.checkPermission(
						"welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode",
						appContext, connection)) {
			throw new ErrorCodeException("User '"
					+ accessControl.getUserName()
					+ "' is not allowed to get state of onboarding process of a secsign id.",
					HttpServletResponse.SC_FORBIDDEN);
		}

		// Both permissions above are required; lacking either gives 403 before the account is
		// looked up.
		return buildOnBoardingStatus(userName, false, appContext, connection);
	}

	protected Map<String, Object> buildOnBoardingStatus(String userName, boolean getDetails, AppContext appContext, Connection connection) throws ErrorCodeException {
		// get secsignid bo
		SecSignID secSignIdBo = findSecSignId(userName, false, appContext, connection);
		if (secSignIdBo == null) {
			throw new ErrorCodeException("Password is not correct for SecSign ID '" + userName
					+ "'.", HttpServletResponse.SC_UNAUTHORIZED);
		}

		String status;
		// the initial password still has to be reset unless the flag is explicitly false
		boolean initialPWResetPending = secSignIdBo.getResetPassword() == null || secSignIdBo.getResetPassword() ? true : false;

		boolean isIdRestoredOnDevice = false;
		try {
			isIdRestoredOnDevice = getAccountService().isRestoredOnDevice(secSignIdBo, connection);
			// Example: a flag of null or true gives ONBOARDING_NOT_INITED whatever the device
			// state. false and not restored gives ONBOARDING_PENDING. false and restored gives
			// ONBOARDING_FINISHED.
			if (initialPWResetPending) {
				status = "ONBOARDING_NOT_INITED";
			} else if (!isIdRestoredOnDevice) {
				status = "ONBOARDING_PENDING";
			} else {
				status = "ONBOARDING_FINISHED";
			}
		} catch (CodedAuthException e) {
			throw new ErrorCodeException("Cannot get state of onboarding process for SecSign ID '" + userName
					+ "': " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}

		Map<String, Object> responseList = new HashMap<String, Object>();
		responseList.put("status", status);
		// resetpwd carries the raw flag, which may be null.
		responseList.put("resetpwd", secSignIdBo.getResetPassword());
		responseList.put("hasdevice", isIdRestoredOnDevice);

		// Restoration details are added for a pending state, or in every case when getDetails is
		// true. getOnBoardingState passes false.
		if (getDetails || status.equals("ONBOARDING_PENDING")) {
			responseList.putAll(getRestorationInfo(secSignIdBo, appContext, connection));
		}

		return responseList;
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}
}
