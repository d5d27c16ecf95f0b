/*
 * Reads and changes the mobile phone number stored in an account profile. GET, and POST with the
 * first path segment GetPhoneNumber, return the stored number. Changing it is a two-step POST.
 * Start stores the new number in a server session of type 17 and sends an SMS code to it. Confirm
 * then checks that code, starts an authentication session carrying a ChangeMobilePhoneAction for
 * the new number, links it to the change session and ends that session. Each read and change path
 * needs a base permission plus either a password token for the account or a wider all-users
 * permission.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class MobilePhoneOnBoarding extends RestRequestHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		// GET and POST are handled here; PUT is refused below.
		return allowedMethods;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection connection)
			throws ErrorCodeException {
		fetchPhoneNumber(appContext, connection);
	}

	/**
	 * Public so that executePost can reuse it for the GetPhoneNumber path; the result goes into
	 * resultMap under mobilephonenumber.
	 */
	public void fetchPhoneNumber(AppContext appContext, Connection connection)
			throws ErrorCodeException {

		if (!accessControl.checkPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber",
				appContext, connection)) {
			throw new ErrorCodeException("User '" + accessControl.getUserName()
					+ "' is not allowed to get the mobile phone number of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
		}

		String userName = getParameter("secsignid");
		SecSignID secSignIdBo = findSecSignId(userName, true, appContext, connection);

		String passwordToken = getParameter("passwordtoken");
		if (passwordToken == null ) {
			// without a password token the permission for all users is required
			if (!accessControl.checkPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers",
					appContext, connection)) {
				throw new ErrorCodeException("User '" + accessControl.getUserName()
						+ "' is not allowed to get the mobile phone number of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
			}
		} else {
			// With a token present, the token is checked against the looked-up account in place of
			// the all-users permission, so the account must be resolved first.
			MobileDeviceService.checkPasswordToken(passwordToken, secSignIdBo);
		}

		IdProfile idProfile;
		try {
			idProfile = getAccountService().getProfile(secSignIdBo, connection);
		} catch (CodedAuthException e) {
			throw new ErrorCodeException("Can't get profile for SecSign ID " + secSignIdBo.getUserName() + ": " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST, e);
		}

		// A missing profile and a profile without a number both yield an empty string, so the key
		// is present in the result either way.
		String mobilPhoneNr = idProfile != null ? idProfile.getMobilPhoneNr() : null;
		if (mobilPhoneNr == null) {
			mobilPhoneNr = "";
		}
		resultMap.put("mobilephonenumber", mobilPhoneNr);
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection)
			throws ErrorCodeException {

		// the phone number may also be requested via POST
		if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("GetPhoneNumber")) {
			// The lookup runs its own permission checks and returns here, skipping the
			// change-number checks below.
			fetchPhoneNumber(appContext, connection);
			return;
		}

		// All remaining POST paths change the number and share this permission and the token check
		// that follows.
		if (!accessControl.checkPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcess",
				appContext, connection)) {
			throw new ErrorCodeException("User '" + accessControl.getUserName()
					+ "' is not allowed to change the mobile phone number of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
		}

		String userName = getParameter("secsignid");
		SecSignID secSignIdBo = findSecSignId(userName, true, appContext, connection);

		String passwordToken = getParameter("passwordtoken");
		if (passwordToken == null ) {
			// without a password token the permission for all users is required
			if (!accessControl.checkPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcessForAllUsers",
					appContext, connection)) {
				throw new ErrorCodeException("User '" + accessControl.getUserName()
						+ "' is not allowed to change the mobile phone number of a secsign id.", HttpServletResponse.SC_FORBIDDEN);
			}
		} else {
			MobileDeviceService.checkPasswordToken(passwordToken, secSignIdBo);
		}

		String baseUrls = getServerBaseUrl();
		// The base URL is cut to its first 255 characters, so a 300-character value keeps
		// characters 0 to 254. On confirmation it is passed to createAuthSession.
		if (baseUrls.length() > 255) {
			baseUrls = baseUrls.substring(0, 255);
		}
		InetAddress clientAddress = getClientAddress();
		String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;
		String requesterId = getUserSession().getUserName();

		if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("Start")) {
			// Start a new change of mobile phone number process
			String newMobileNr = getParameter("mobilephonenumber");
			// Fewer than three characters counts as missing: "12" fails and "123" passes. No
			// further format check happens here.
			if (newMobileNr == null || newMobileNr.length() < 3)
				throw new ErrorCodeException("Mobile Phone Number not given", HttpServletResponse.SC_BAD_REQUEST);

			// Older change sessions of the same type for this account are ended first, so a
			// Confirm that follows finds only the new one.
			List<ConnectionSession> existingSessions = appContext.getSessionManager().findSessions(secSignIdBo.getUserName(), 17, getEffectiveOrgId(), ConnectionSession.class);
			if (existingSessions != null) {
				for (ConnectionSession session : existingSessions) {
					Logger.logWarning("Found a change mobile phone number session for username " + secSignIdBo.getUserName() + " and new phone number "
							+ AppContext.getInstance().getConfig().formatPhoneNumber(session.getToken()) + " created at " + new Date(session.getCreationTime())
							+ " with sessionId " + session.getSessionId() + " and status " + session.getStatusName() + ". Will end it to create a new session." );
					session.end();
				}
			}
			Logger.logVerbose("Creating a new change mobile phone number session for userName " + secSignIdBo.getUserName() + " and new phone number "
					+ AppContext.getInstance().getConfig().formatPhoneNumber(newMobileNr));
			try {
				// The new number is held only as the session token. Confirm reads it back from
				// there, not from its own request.
				ConnectionSession connectionSession = (ConnectionSession) openSession(null, secSignIdBo.getUserName(), 17, false);
				connectionSession.setToken(newMobileNr);
			} catch (ErrorCodeException e) {
				// If the session cannot be opened, the flow stops before any SMS is sent.
				throw new ErrorCodeException("Can't create server session", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}

			// send sms-otp for new mobile phone number
			try {
				// The SMS code is addressed to the new number from this request.
				getAccountService().sendSmsOtp(secSignIdBo, true, newMobileNr, clientIp, requesterId, getEffectiveOrgId(), 57, connection);
			} catch (CodedAuthException e) {
				throw new ErrorCodeException("Can't send SMS OTP", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}

		} else if (isRedirectEnabled() && getParam(0).equalsIgnoreCase("Confirm")) {
			// Confirm a new mobile phone number by sms-otp
			String smsOtp = getParameter("smsotp");

			// Only a missing code is rejected here; an empty string goes on to verification.
			if (smsOtp == null) {
				throw new ErrorCodeException("SMS OTP not given", HttpServletResponse.SC_BAD_REQUEST);
			}

			// check for an existing connection session
			List<ConnectionSession> sessions = appContext.getSessionManager().findSessions(secSignIdBo.getUserName(), 17, getEffectiveOrgId(),
					ConnectionSession.class);
			// Zero sessions means Start was not run or its session has already ended. More than
			// one session is refused with 400 as well.
			if (sessions == null || sessions.size() != 1) {
				throw new ErrorCodeException("No matching change mobile number server session found for SecSign ID " + secSignIdBo.getUserName(),
						HttpServletResponse.SC_BAD_REQUEST);
			}
			ConnectionSession connectionSession = sessions.get(0);
			Logger.logVerbose("Found a change mobile phone number session for username " + secSignIdBo.getUserName() + " and new phone number "
					+ AppContext.getInstance().getConfig().formatPhoneNumber(connectionSession.getToken()) + " created at " + new Date(connectionSession.getCreationTime())
					+ " with sessionId " + connectionSession.getSessionId() + " and status " + connectionSession.getStatusName() + ".");

			// verify the sms otp
			boolean otpVerified = false;
			try {
				// A wrong code is not an error. otpvalid is set to false, the change session stays
				// open, and nothing else happens.
				otpVerified = getAccountService().verifySmsOtp(secSignIdBo, smsOtp, clientIp, requesterId, getEffectiveOrgId(), connection);
				if (otpVerified) {
					resultMap.put("otpvalid", Boolean.TRUE);
				} else {
					resultMap.put("otpvalid", Boolean.FALSE);
				}
			} catch (CodedAuthException e) {
				throw new ErrorCodeException("Can't check SMS OTP", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}

			// Only a verified code starts the approval. The profile number is not changed here;
			// the new number is handed to the authentication session as an action.
			if (otpVerified) {
				Logger.logVerbose("Mobile phone number was successfully confirmed by SMS OTP. Will start AuthSession to authenticate the change to the new phone number");
				
				// start a auth session to authenticate the change of mobile phone number
				List parents = null;
				List actions = null;
				String newMobileNr = connectionSession.getToken();
				String loginSource = "SecSign ID REST";
				String serverName = "SecSign ID Server";
				LocalizedStrings apiData = null;

				// get user profile for language of the user
				IdProfile idProfile;
				try {
					idProfile = getAccountService().getProfile(secSignIdBo, connection);
				} catch (CodedAuthException e) {
					throw new ErrorCodeException("Can't get IdProfile", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
				}
				// German texts are used only when the profile language maps to the same id as
				// "de"; every other language, or a missing profile, gets English.
				if (idProfile != null && LanguageDao.codeToId(idProfile.getLanguage()) == LanguageDao.codeToId("de")) {
					apiData = new LocalizedStrings("Bitte bestätigen Sie die Änderung Ihrer Mobilnummer.", 
							"Bitte bestätigen Sie die Änderung Ihrer Mobilnummer zu " + newMobileNr + ".", null);
				} else {
					apiData = new LocalizedStrings("Please confirm new phone number.", 
							"Please confirm the change to the new mobile phone number " + newMobileNr + ".", null);
				}

				boolean logEntry = false;
				boolean waitForEnd = true;
				boolean createSecondAuthSessionForCreator = false;
				int waitForDeviceTimeoutSeconds = 0;
				actions = new ArrayList<>(1);
				ChangeMobilePhoneAction act = new ChangeMobilePhoneAction(newMobileNr);
				actions.add(act);
				// start a auth session to authenticate the change of mobile phone number
				AuthSession2 authSession = createAuthSession(secSignIdBo.getUserName(), serverName, baseUrls, loginSource, serverName,
						logEntry, waitForEnd, createSecondAuthSessionForCreator, apiData, waitForDeviceTimeoutSeconds, parents, actions, connection);
				// The client receives the authentication session id so it can follow the approval.
				resultMap.put("authsessionid", authSession.getSessionId());
				Logger.logVerbose("AuthSession started. Will end the change mobile phone number server session");

				// link the auth session to the change session
				connectionSession.setAuthSession(authSession);

				// The change session is ended only after the link is set. A later Confirm for the
				// same account then fails with 400 until Start is run again.
				connectionSession.end();
			}

		} else {
			// Any other first segment, or redirect mode being off, ends here with the
			// wrong-parameter-count error.
			throw wrongParameterCountError();
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection connection)
			throws ErrorCodeException {
		throw methodNotAllowedError();
	}

}
