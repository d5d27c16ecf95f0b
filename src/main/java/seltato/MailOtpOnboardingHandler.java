/*
 * Handles the mail OTP onboarding step for LoginMethod.MAIL_OTP_WITH_PW. A GET only redirects to
 * "/" when there is no usable onboarding session. A POST stores the submitted e-mail address on
 * the AuthSession and lets it run the next ONBOARDING steps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * REST API endpoint handler used for the mail OTP step of an onboarding,
 * in which the user provides an e-mail address.
 */
public class MailOtpOnboardingHandler extends RestRequestHandler
implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethodsGetPost;
	}
	
	/**
	 * Redirects to the start page if there is no onboarding session to continue.
	 */
	@Override
	protected void executeGet(AppContext session, Connection connection)
	{
		AbstractServerSession serverSession = getCurrentServerSession();
		
		// && binds tighter than ||, so the redirect fires when the current session is already
		// active, or when the auth session is missing or anonymous. Otherwise the GET leaves the
		// result map untouched.
		if (serverSession != null && serverSession.isActive() ||
				this.serverSession == null || ((AuthSession)this.serverSession).isAnonymous())
		{
			resultMap.clear();
			resultMap.put("sendredirect", "/");
		}
	}
	
	@Override
	protected void executePost(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		AuthSession authSession = (AuthSession) this.serverSession;
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW))
		{
			if (authSession == null)
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-O1");
			
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW));
			return;
		}
		
		// Without an email parameter, the POST ends with no step data in the result map.
		if (hasParameter("email"))
		{
			authSession.setEmail(getStringValue("email"));
			String idProfile = buildIdProfile(authSession.getLoginSecSignId(), true, session, connection);
			resultMap.putAll(authSession.runSteps(
					AuthSession.SessionState.ONBOARDING, LoginMethod.MAIL_OTP_WITH_PW,
					idProfile, this, session, connection));			
		}
	}
	
	@Override
	protected void executePut(AppContext session, Connection connection)
			throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
