/*
 * Handles the mail OTP step of a login. GET sends a one-time password to the user's email address.
 * POST with one path parameter, "Verify" or the deprecated "valid", checks an entered OTP and on
 * success advances the login session. Both require that the session may run the LOGIN state with
 * MAIL_OTP_WITH_PW, or they forward to that step instead, and both answer 503 when the licence
 * lacks mail OTP. The session comes from the inherited loginSession, and results go to resultMap.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;

public class MailOtpHandler
	extends RestRequestHandler implements Marker4
{
	//========================================================= properties

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedGetPost;
	}

	//=============================================================> Get

	@Override
	protected void executeGet(AppContext context, Connection conn)
		throws SQLException, StatusException, ErrorCodeException
	{
		AbstractServerSession secpkiSession = getCurrentServerSession();
		// By operator precedence this reads (active server session) or (no login session) or
		// (completed session), and any of these ends in a redirect to "/".
		if ((null != secpkiSession) && (secpkiSession.isActive())
			|| (this.loginSession == null)
			|| (((AuthSession)this.loginSession).isComplete()))
		{
			resultMap.clear();
			resultMap.put("sendredirect", "/");
			return;
		}

		AuthSession authSession = ((AuthSession)this.loginSession);

		if (!AuthSession.isRequestAllowed(this.loginSession, AuthSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW))
		{
			resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
			return;
		}
		if (!context.getLicence().isMailOtpEnabled())
		{
			Logger.logError("E-mail OTP is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
			throw new ErrorCodeException("Mail OTP not enabled on the server.", 503);
		}

		// GET takes no path parameters; any path parameter raises a wrong-parameter-count error.
		int parameterCount = getParamCount();

		if (parameterCount == 0)
		{
	        SecSignID secsignId = authSession.getLoginSecSignId();
			if (secsignId == null)
				throw new ErrorCodeException("Empty SecSign ID user name for OTP to send via e-mail.", 400);

			//get the e-mail address
			String emailAddress = null;

			//a) entered in the session
			if (StringUtils.isNotEmpty(authSession.getEmailAddress()))
				emailAddress = authSession.getEmailAddress();

			//b) from the user's profile
			if (emailAddress == null)
				emailAddress = new SecSignIdBL(context, getAuthContext()).getEmailAddress(secsignId, conn);

			// A missing address is reported in the result instead of thrown, and no mail is sent.
			if (StringUtils.isEmpty(emailAddress))
			{
				Logger.logError("No email address provided to send the OTP to for user '" + secsignId + "'");
				resultMap.clear();
				resultMap.put("errormsg", "Failed to send OTP because there is no email address set!");
				return;
			}

			Logger.logFine("Login: sending OTP by email.");
			sendMailOtp(secsignId, emailAddress, context, conn);
		}
		else
			throw wrongParameterCountError();
	}

	//=============================================================> Post

	@Override
	protected void executePost(AppContext context, Connection conn)
		throws SQLException, StatusException, ErrorCodeException
	{
		AuthSession authSession = ((AuthSession)this.loginSession);

		if (!AuthSession.isRequestAllowed(this.loginSession, AuthSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW))
		{
			// When no session exists there is nothing to forward, so the request is rejected.
			if (null == authSession)
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-D1");
			resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
			return;
		}
		if (!context.getLicence().isMailOtpEnabled())
		{
			Logger.logError("E-mail OTP is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
			throw new ErrorCodeException("Mail OTP not enabled on the server.", 503);
		}

		int parameterCount = getParamCount();

		if (parameterCount == 1)
		{
			// Verify/valid
			if (!"Verify".equalsIgnoreCase(getParam(0)))
				if (!"valid".equalsIgnoreCase(getParam(0)))
					throw unknownParameterError();
			// valid
			if ("valid".equalsIgnoreCase(getParam(0)))
				Logger.logWarning("Deprecated url '" + getFullPath() + "' called. " +
						"Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");

			// The OTP is read from the request body; the path parameter only selects the action.
			String otp = getStringValue("otp");
			if ((otp == null) || otp.isEmpty())
					throw new ErrorCodeException("Empty OTP received to validate.", 400);

	        SecSignID secsignId = authSession.getLoginSecSignId();
			if (secsignId == null)
				throw new ErrorCodeException("Empty SecSign ID user name for OTP to validate.", 400);

			Logger.logFine("Login: check validity of entered otp");
			verifyMailOtp(secsignId, otp, context, conn);
		}
		else
			throw wrongParameterCountError();
	}

	//=============================================================> Put

	@Override
	protected void executePut(AppContext context, Connection conn)
		throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	//=========================================================== methods

	private final void verifyMailOtp(SecSignID secsignId, String otp, AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		AccountService accountService = getAccountService();
		AuthSession authSession = ((AuthSession)this.loginSession);

		// call account service to validate OTP
		InetAddress address = getClientInetAddress();
		String hostAddress = null;

		if (null != address)
			hostAddress = address.getHostAddress();

		String userAgent = getRequestContext().getUserAgent();

		boolean setupStatus = false;
		boolean valid = false;

		try {
			// A CodedAuthException from either call is only logged, and any flag not yet set stays
			// false, so the OTP counts as invalid.
			setupStatus = accountService.checkMailOtpSetup(secsignId, secsignId.getUserIdId(), authSession.getOrgId(), conn);
			valid = accountService.verifyOtpCode(secsignId, otp, hostAddress, userAgent, secsignId.getUserIdId(), authSession.getOrgId(), conn);
		}
		catch (CodedAuthException e)
		{
			Logger.logException(e);
		}

		// The result map is replaced, so an invalid OTP or one without mail OTP set up returns an
		// empty result with no error message.
		resultMap = new HashMap<String, Object>();

		if (setupStatus && valid)
		{
			//update the user's profile e-mail address if it was entered in the session
	    	if (StringUtils.isNotEmpty(authSession.getEmailAddress()))
			{
				String emailAddress = authSession.getEmailAddress();
				SecSignIdBL secSignIdBl = new SecSignIdBL(context, getAuthContext());
				try
				{
					// A failure to save the address adds an "error" entry, but the login still
					// proceeds to the next step.
					secSignIdBl.updateEmailAddress(secsignId, emailAddress, conn);
				}
				catch (StatusException | SQLException | BoException e)
				{
					Logger.logException(e, "Failed to write email address following mailOTP setup to the users profile after a successful mailOTP login");
					resultMap.put("error", "Failed to save email to the users profile!");
				}
	    	}

            String linkToLoginId = loadIdProfile(authSession.getLoginSecSignId(), true, context, conn);
            // The login continues from the LOGIN state with MAIL_OTP_WITH_PW, linked to the loaded
            // ID profile.
            resultMap.putAll(authSession.runSteps(AuthSession.SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW, linkToLoginId, this, context, conn));

			Logger.logFine("Login: Mail otp was valid.");
		}
	}

	//send an OTP to the given e-mail address
	private final void sendMailOtp(SecSignID secsignId, String emailAddress, AppContext context, Connection conn) throws ErrorCodeException
	{
		AccountService accountService = getAccountService();

		// call account service to create and send a valid mailOTP using the user's email address
		InetAddress address = getClientInetAddress();
		String hostAddress = null;

		if (null != address)
			hostAddress = address.getHostAddress();

		String userAgent = getRequestContext().getUserAgent();

		// return an error if the SMTP host is not set in the config
		SmtpHostPort smtpPortHost = context.getConfig().getMailConfig().getSmtpHostPort();

		// Without a configured SMTP host name the send is skipped and only an errormsg is
		// returned.
		if ( (smtpPortHost == null) || StringUtils.isEmpty(smtpPortHost.getHostName()) )
		{
			resultMap.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
			return;
		}

		try {
			// Unlike verification, the org passed here comes from the SecSign ID rather than from
			// the session.
			accountService.sendOtpMail(secsignId, emailAddress, null, hostAddress, userAgent, secsignId.getUserIdId(),secsignId.getOrgId(), conn);
		}
		catch (Exception e)
		{
			Logger.logException(e, "Can't send e-mail with OTP");
			resultMap.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
			return;
		}
		// A successful send answers with an empty result.
		resultMap = new HashMap<String, Object>();
		return;
	}
}
