/*
 * Turns a sign-up invite or a one-time password record into a server session. An invite that
 * carries a user id, and an OTP whose use case is 1, lead to an enrollment session that is opened,
 * set up and advanced. An active invite without a user id leads to a sign-up session set up from
 * the inviter's sign-up configuration. All other cases return null.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserIdOtp;

public class SessionFactory
{

	public static AbstractServerSession createFromInvite(SignUpInvite signUp, SecSignIdWebServer webServer, AppContext context, Connection conn) throws ErrorCodeException, SQLException, StatusException
	{
		Long userIdId = signUp.getUserIdId();
		Long orgId = signUp.getOrgId();
		String email = signUp.getEmailAddress();

		// The user id is checked before the invite's active state, so an invite with a user id
		// never reaches the activity check.
		if (userIdId != null)
		{
			SecSignIdBL secSignBL = new SecSignIdBL(context, null);
			SecSignID sid = secSignBL.findSecSignIdById(userIdId, conn);

			return loadLoginSession(sid, webServer, context, conn);
		}
		else if (SignUpInviteDao.isActive(signUp))
		{
			SecPkiSessionRegistry sPKIReg = SecPkiSessionRegistry.getInstance();
			SignUpConfDao scDao = sPKIReg.getSignUpConfDao();
			// The sign-up configuration is looked up by the invite's creator and organisation, and
			// its contingent user type becomes the sign-up session's user type.
			SignUpConf sc = scDao.findSignUpConf(signUp.getCreatedBy(), orgId);

			SignUpSession signUpSession = loadSignUpSession(email, orgId, sc.getCntngntUserTypeId(), webServer);
			signUpSession.setSignUpConf(sc);
			signUpSession.setInviteInfo(new EidAttributes(signUp));

			return signUpSession;
		}

		// Reached only when the invite has no user id and is not active.
		Logger.logVerbose("The signup invite for the otp '" + signUp.getOtp() + "' is expired.");

		return null;
	}

	public static AbstractServerSession createFromOtp(UserIdOtp otp, SecSignIdWebServer webServer, AppContext context, Connection conn) throws ErrorCodeException, SQLException
	{
		Long useCase = otp.getUsecase();
		Long userIdId = otp.getUserIdId();

		// A null use case and any value other than 1 both return null.
		if (useCase == null)
		{
			// only OTPs with a use case lead to a session
			return null;
		}
		else if (useCase.longValue() == 1L)
		{
			SecSignIdBL secSignBL = new SecSignIdBL(context, null);
			SecSignID sid = secSignBL.findSecSignIdById(userIdId, conn);

			return loadLoginSession(sid, webServer, context, conn);
		}

		return null;
	}

	private static EnrollmentSession loadLoginSession(SecSignID sid, SecSignIdWebServer webServer, AppContext context, Connection conn) throws ErrorCodeException
	{
		// The cast depends on openSession returning an EnrollmentSession for type 16, the type
		// that EnrollmentSession.getType reports.
		EnrollmentSession enrolmentSession = (EnrollmentSession) webServer.openSession(null,
				sid.getUserName(), 16, false);
		enrolmentSession.setUp(sid, webServer, context, conn);

		// setUp has already pointed the current step at the first queued step; the queue index
		// still starts at 0, so this proceed takes that same first step from the queue and
		// forwards to it.
		enrolmentSession.proceed(webServer, context, conn);

		// finishOnboarding is true when none of the allowed methods permits onboarding; in that
		// case, if the step now current is password onboarding, one more proceed moves past it.
		if (enrolmentSession.finishOnboarding() && enrolmentSession.getState() == AuthSession.SessionState.ONBOARDING
				&& enrolmentSession.getActiveLoginMethod() == LoginMethod.PASSWORD)
		{
			// the password onboarding step is followed by one more step
			enrolmentSession.proceed(webServer, context, conn);
		}

		return enrolmentSession;
	}

	private static SignUpSession loadSignUpSession(String email, Long orgId, Long sigCntnUserTypeId, SecSignIdWebServer webServer) throws ErrorCodeException
	{
		// The cast depends on openSession returning a SignUpSession for type 11. The email becomes
		// both the login name and the sign-up user name, while the sign-up's email and language
		// stay null.
		SignUpSession session = (SignUpSession) webServer.openSession(null,
				email, 11, false);
		session.initialize(email, null, null, orgId, sigCntnUserTypeId);

		return session;
	}
}
