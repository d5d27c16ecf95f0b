/*
 * Handles GET requests for one-time passwords sent by e-mail. A request either sends a code to an
 * address for a named account or verifies a code the user typed in. executeGet first requires the
 * licence to enable mail OTP, then picks the send or verify path from the number of path
 * parameters. Both paths check a caller permission, resolve the account through
 * findSecSignIdForOtp, take the client IP and the session user name as requester, and hand the
 * work to the account service. Only the verify path writes its outcome into resultMap.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mobile.bo.SecSignID;

public class EmailOtpRest extends RestRequestHandler implements Marker4 {

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#getAllowedMethods()
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		// Only GET is accepted; the POST and PUT overrides below throw method-not-allowed as well.
		return getOnlyMethods;
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executeGet(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
		// The licence check comes before any parameter parsing, so an unlicensed server answers
		// 503 even for malformed requests.
		if (!appContext.getLicence().isMailOtpEnabled()) {
			Logger.logError("E-mail OTP is not enabled in your licence file. Please call ExampleVendor for a licence upgrade.");
			throw new ErrorCodeException("Mail OTP not enabled on the server.", HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
		// Two path parameters mean verification, as in .../Verify/123456. The first segment is
		// matched case-insensitively, so "VERIFY" and "Valid" both pass.
		if (getParamCount() == 2) {
			if (! ("Verify".equalsIgnoreCase(getParam(0)) || "valid".equalsIgnoreCase(getParam(0))) ) {
				throw unknownParameterError();
			}
			
			if ("valid".equalsIgnoreCase(getParam(0))) {
				// The deprecated spelling still works; it only adds a warning to the log.
				Logger.logWarning("Deprecated url '" + getFullPath() + "' called. Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");
			}

			String otp = getParam(1);
			if (otp == null || otp.isEmpty()) {
				throw new ErrorCodeException("Empty OTP received to validate.", HttpServletResponse.SC_BAD_REQUEST);
			}
			// The account name comes from the secsignid query parameter, not from the path; null
			// and empty are both rejected with 400.
			String userName = getParameter("secsignid");
			if (userName == null || userName.isEmpty()) {
				throw new ErrorCodeException("Empty SecSign ID user name for OTP to validate.", HttpServletResponse.SC_BAD_REQUEST);
			}
			verifyEmailOtp(userName, otp, appContext, connection);
		} else if (getParamCount() == 0) {
			// No path parameters mean a send request. It needs secsignid and email, while url is
			// optional and may be passed on as null.
			String userName = getParameter("secsignid");
			if (userName == null || userName.isEmpty()) {
				throw new ErrorCodeException("Empty SecSign ID user name for OTP to send via e-mail.", HttpServletResponse.SC_BAD_REQUEST);
			}
			String email = getParameter("email");
			if (email == null || email.isEmpty()) {
				throw new ErrorCodeException("Empty e-mail address received to send an OTP to.", HttpServletResponse.SC_BAD_REQUEST);
			}
			sendEmailOtp(userName, email, getParameter("url"), appContext, connection);
		} else {
			// Exactly one parameter, or three or more, ends here.
			throw wrongParameterCountError();
		}
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executePost(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executePost(AppContext appContext, Connection connection) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/* (non-Javadoc)
	 * @see seltato.RestRequestHandler#executePut(seltato.AppContext, java.sql.Connection)
	 */
	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * Reports two flags. exists says whether a mail OTP is active for the account and is read
	 * before the code is checked; valid is the result of the check. A CodedAuthException from
	 * either call is logged and both flags become false instead of failing the request.
	 */
	private final void verifyEmailOtp(String userName, String otp, AppContext appContext, Connection connection) throws ErrorCodeException {
		if (!accessControl.checkPermission("welroren.secsignid.rest.v2.OTP.verifyOTP", appContext, connection)) {
			throw new ErrorCodeException("User '" + accessControl.getUserName()
					+ "' is not allowed to verify an OTP sent via e-mail.", HttpServletResponse.SC_FORBIDDEN);
		}

		AccountService service = getAccountService();
		SecSignID secSignID = findSecSignIdForOtp(userName, appContext, connection);
		InetAddress clientAddress = getClientAddress();
		// A missing client address passes a null IP on to the service instead of failing.
		String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;
		String requesterId = getUserSession().getUserName();
		boolean valid = false;
		boolean exists = false;
		try {
			exists = service.isMailOtpActive(secSignID, accessControl.getUserIdObject().getId(), getSessionOrgId(), connection);
			valid = service.verifyMailOtp(secSignID, otp, clientIp, requesterId, accessControl.getUserIdObject().getId(), getSessionOrgId(), connection);
		} catch (CodedAuthException e) {
			Logger.logException(e);
			valid = false;
			exists = false;
		}
		// Only a successful verification is counted against the licence. If counting fails, the
		// request becomes a 403 and no result flags are written, even though the code itself
		// matched.
		if (valid) {
			// count that a log-in via Mail OTP was successful
			try {
				LicenceCounters.getInstance().countMailOtpLogIn();
			} catch (LicenceCounterException e) {
				throw new ErrorCodeException("Could not approve the Mail log-in due to a license problem: " + e.getMessage(),
						HttpServletResponse.SC_FORBIDDEN, e);
			}
		}
		// return results
		resultMap.put("valid", valid);
		resultMap.put("exists", exists);
	}

	/**
	 * Sending with a url requires a second permission on top of the basic one; without a url only
	 * the first check applies.
	 */
	private final void sendEmailOtp(String userName, String email, String url, AppContext appContext, Connection connection) throws ErrorCodeException {
		if (!accessControl.checkPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmail", appContext, connection)) {
			throw new ErrorCodeException("User '" + accessControl.getUserName()
					+ "' is not allowed to send an OTP via mail.", HttpServletResponse.SC_FORBIDDEN);
		}
		if (url != null) {
			if (!accessControl.checkPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmailWithURL", appContext, connection)) {
				throw new ErrorCodeException("User '" + accessControl.getUserName()
						+ "' is not allowed to send an OTP via mail with URL.", HttpServletResponse.SC_FORBIDDEN);
			}
		}

		
		AccountService service = getAccountService();
		SecSignID secSignID = findSecSignIdForOtp(userName, appContext, connection);
		InetAddress clientAddress = getClientAddress();
		String clientIp = clientAddress != null ? clientAddress.getHostAddress() : null;
		String requesterId = getUserSession().getUserName();
		try {
			service.sendMailOtp(secSignID, email, url, clientIp, requesterId, accessControl.getUserIdObject().getId(), getSessionOrgId(), connection);
		} catch (Exception e) {
			throw new ErrorCodeException("Can't send e-mail with OTP.", HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	/**
	 * The SecSign ID the OTP is for; an unknown name is an error.
	 */
	private final SecSignID findSecSignIdForOtp(String userName, AppContext appContext, Connection connection) throws ErrorCodeException {
		return getSecSignIdForUser(userName, appContext, connection);
	}

}
