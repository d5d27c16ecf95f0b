package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;

/**
 * This class contains the logic necessary for proceeding on the sign-up the user as long as they are still fetching their user settings,
 * hence the method {@link #runSteps(SessionState, LoginMethod, String, SecSignIdWebServer, AppContext, Connection)} is disabled and
 * its functionality is partially duplicated in {@link #completeSignUp(SecSignID, SecSignIdWebServer, AppContext, Connection)}
 *
 */
public class SignUpSession extends AuthSession
{

	private String userName;

	private String email;

	private String language;
	
	private EidAttributes inviteInfo;
	
	private boolean ready;

	private Long orgId2;

	private Long userTypeId;

	private SignUpConf signUpConf;

	private Long inviteId;

	public SignUpSession(String id, String origin, InetAddress ip, String userAgent, Long timeout)
	{
		super(id, origin, ip, userAgent, timeout);
	}

	/**
	 * Marks the session active, with the organisation and the contingent user type of the sign-up.
	 */
	public void initialize(String username, String email, String language, Long orgId, Long userTypeId)
	{
		this.userName = username;
		this.email = email;
		this.language = language;
		this.orgId2 = orgId;
		this.userTypeId = userTypeId;

		setActive(true);
	}

	/**
	 * This method is disabled since this has a specific behavior. Use {@link #completeSignUp(SecSignID, SecSignIdWebServer, AppContext, Connection)}
	 */
	@Deprecated
	@Override
	public Map<String, Object> runSteps(SessionState sessionState, LoginMethod authMethod,
			String authorizationCode, SecSignIdWebServer webServer, AppContext context, Connection connection) throws ErrorCodeException
	{
		throw new ErrorCodeException("This method is not supported for a SignUp session!");
	}
	
	/**
	 * Ends this session and continues with a new enrollment session for the given SecSign ID
	 * @param secSignID
	 * @param webServer
	 * @param context
	 * @param connection
	 * @return the result of the enrollment session, or null if no SecSign ID is given
	 * @throws ErrorCodeException 
	 */
	public Map<String, Object> completeSignUp(SecSignID secSignID, SecSignIdWebServer webServer, AppContext context,
			Connection connection) throws ErrorCodeException
	{		
		// Without a SecSign ID, nothing happens and this session stays open.
		if (secSignID != null)
		{
			// we create an enrollment session from this flow
			EnrollmentSession enrolmentSession = (EnrollmentSession) webServer.openSession(null,
					secSignID.getUserName(), 16, true);
			enrolmentSession.setUp(secSignID, webServer, context, connection);
			
			// Extended timeout and persistence carry over only when this session's timeout was
			// extended.
			if (isExtendedTimeout())
			{
				enrolmentSession.extendTimeout();
				enrolmentSession.setPersistent(isPersistent());
			}

			// Consumes the first queued step, the LOGIN step.
			enrolmentSession.proceed(webServer, context, connection);

			if (enrolmentSession.finishOnboarding() && enrolmentSession.getState() == SessionState.ONBOARDING
					&& enrolmentSession.getActiveLoginMethod() == LoginMethod.PASSWORD)
			{
				enrolmentSession.proceed(webServer, context, connection);
			}
			
			// Ended only after the enrollment session exists, so the user is never left without a
			// session.
			end(); // we close this session as we don't have any other steps to complete

			// Returns the redirect for the next queued step, or the parent handover once the queue
			// is empty.
			return enrolmentSession.proceed(webServer, context, connection);
		}
		
		return null;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public Long getUserTypeId()
	{
		return userTypeId;
	}
	
	public void setUserTypeId(Long userTypeId)
	{
		this.userTypeId = userTypeId;
	}

	/**
	 * @return the attributes of the sign-up invite
	 */
	public EidAttributes getInviteInfo()
	{
		return inviteInfo;
	}
	
	public void setInviteInfo(EidAttributes inviteInfo)
	{
		this.inviteInfo = inviteInfo;
	}

	public Long getSignUpOrgId()
	{
		return orgId2;
	}

	@Override
	protected String getSessionName()
	{
		return "secsign-server-signup";
	}

	/**
	 * A sign-up never offers a choice of methods.
	 */
	@Override
	public boolean hasMultipleAllowedMethods()
	{
		return false;
	}

	@Override
	public boolean isComplete()
	{
		// Depends only on readiness; the ready flag is reported separately by isLoginComplete().
		return !isSessionReady();
	}

	public boolean isLoginComplete()
	{
		return ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	/**
	 * The e-mail address the sign-up was started for (the invited address, which is the user name
	 * of the sign-up), null when none.
	 */
	public String shouldRequirePassword()
	{
		return userName;
	}

	/**
	 * The identity data of the invite or of the eID identification the sign-up started with.
	 */
	public EidAttributes forwardToSetup()
	{
		return inviteInfo;
	}

	/**
	 * The id of the invite the sign-up was started with, null when none.
	 */
	public Long forwardToLoginMethod()
	{
		return inviteId;
	}

	public void setInviteId(Long inviteId)
	{
		this.inviteId = inviteId;
	}

	/**
	 * The user type of the contingent the new user gets, null for none.
	 */
	public Long finishOnboarding()
	{
		return userTypeId;
	}

	public SignUpConf getSignUpConf()
	{
		return signUpConf;
	}

	public void setSignUpConf(SignUpConf signUpConf)
	{
		this.signUpConf = signUpConf;
	}
}
