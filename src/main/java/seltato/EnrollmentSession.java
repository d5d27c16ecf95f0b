package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Collects an ordered queue of login and onboarding steps for one user, runs them one per request,
 * and then hands the user over to a new session of type 14 built on the parent session.
 */
public class EnrollmentSession extends AuthSession
{

	/** The session that continues once all steps of this session are done */
	private AuthSession parentSession;

	/** Set when none of the allowed login methods can be set up during onboarding */
	private boolean needsSetup;

	/** Keeps track of the current step of this session */
	private AuthSession.SessionStep currentStep;

	/** Contains the list of the steps of this session */
	private StepQueue steps = new StepQueue();

	/**
	 * True only when the SecSign ID's reset flag is Boolean.TRUE; a null flag counts as false.
	 */
	private boolean alreadyEnrolled;

	public EnrollmentSession(String nativeSessionId, String sessionId, InetAddress remoteAddr, String userAgent, Long onBoardingTimeOut)
	{
		super(nativeSessionId, sessionId, remoteAddr, userAgent, onBoardingTimeOut);
	}


	/**
	 * Builds the step queue. The first entry is always a LOGIN step, so the queue is never empty
	 * once this returns.
	 */
	@Override
	public boolean setUp(SecSignID secSignId, SecSignIdWebServer webServer, AppContext authCtx, Connection conn) throws ErrorCodeException
	{
		super.setUp(secSignId, webServer, authCtx, conn);

		Logger.logVerbose("Login/Enrollment: Setting up an enrollment session for " + getLoginUserName());

		Boolean resetPw = secSignId.getResetPassword();
		alreadyEnrolled = Boolean.TRUE.equals(resetPw);
		boolean userHasPw = StringUtils.isNotEmpty(secSignId.getPassword());
		SecSignIdBL su = new SecSignIdBL(authCtx, null);
		boolean userHasEmail = false;

		try
		{
			// If the lookup fails, the error is logged and the user is treated as having no email
			// address, so the password step is chosen.
			String emailAddr = su.getEmailAddress(secSignId, conn);

			userHasEmail = StringUtils.isNotEmpty(emailAddr);
		}
		catch (SQLException | StatusException e)
		{
			Logger.logException(e, "Enrollment: Failed to check whether the user '" + getLoginUserName() + "' has an email address.");
		}

		// first check if user has password
		if (userHasPw)
		{
			addStep(SessionState.LOGIN, LoginMethod.PASSWORD);
		}
		// if the user didn't set their password, check if they have an email address
		else if (userHasEmail)
		{
			addStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
		}
		else
		{
			Logger.logError("The user '" + getLoginUserName()
					+ "' can't log in as they have currently neither password or email setup to confirm their identity. Please either use the onboarding link or add a password or email address to the profile!");
			addStep(SessionState.LOGIN, LoginMethod.PASSWORD);
		}

		Set<LoginMethod> allowedMethodsOfLogin = getAllowedLoginMethods();
		Set<LoginMethod> setupLoginMethods = getSetupLoginMethods();

		// ldapUser is inherited. Only non-LDAP users with the reset flag get an extra step to set
		// a new password.
		if (alreadyEnrolled && !ldapUser)
		{
			// then we still need to set a new password!
			addStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
		}

		if (allowedMethodsOfLogin.size() > 1)
		{
			// several methods are allowed, so the user has to select one
			shouldRequirePassword();
		}
		else if (allowedMethodsOfLogin.size() == 1)
		{
			if (alreadyEnrolled && allowedMethodsOfLogin.contains(LoginMethod.PASSWORD))
			{
				// then no need to provide another step, the password is set in the onboarding step above
			}
			else
			{
				// The size is exactly one in this branch, so get() cannot fail.
				LoginMethod allowedLoginMethod = allowedMethodsOfLogin.stream().findFirst().get(); // there is exactly one value anyway
				// The set-up method equal to the allowed one is looked up. It is null when that method
				// is not set up, and then the allowed method is queued for onboarding.
				LoginMethod setupMethod = setupLoginMethods.stream().filter(m -> m == allowedLoginMethod).findFirst().orElse(null);

				// the only allowed method has to be set up unless the user already did so
				if (setupLoginMethods.isEmpty()
						|| allowedLoginMethod != setupMethod)
				{
					addStep(SessionState.ONBOARDING, allowedLoginMethod);
				}
			}
		}
		else
		{
			// With no allowed method at all, setup aborts and no step is made current.
			throw new ErrorCodeException("Invalid state. The current user can't log in. Please contact your admin!");
		}

		// finishOnboarding() reads this flag. It is set when no allowed method permits onboarding.
		if (allowedMethodsOfLogin.stream().noneMatch(loginMethod -> loginMethod.isOnboardingAllowed()))
		{
			needsSetup = true;
		}

		// getFirstStep() does not advance the queue, so the first proceed() returns this same step
		// again.
		currentStep = steps.getFirstStep();
		Logger.logVerbose("Login/Enrollment: The next steps for '" + getLoginUserName() + "' are as of now: " + steps.toString());

		return true;
	}

	/**
	 * Adds an onboarding step for the given method
	 *
	 * @param method The method chosen now
	 */
	public void selectOnboarding(LoginMethod method)
	{
		logUserAction("the user selected onboarding for the method: " + method);

		addStep(SessionState.ONBOARDING, method);
	}

	private final void addStep(SessionState state, LoginMethod method)
	{
		steps.addStep(new AuthSession.SessionStep(state, method));
	}

	/** Adds a step in which the user selects the authentication method */
	public void shouldRequirePassword()
	{
		steps.addStep(new AuthSession.SessionStep(SessionState.AUTH_METHOD, null));
	}

	/** Discards all steps of this session */
	public void forwardToLoginMethod()
	{
		// The queue is replaced rather than cleared, so the next runSteps() finds no step and
		// hands over to the parent session. currentStep keeps its old value.
		steps = new StepQueue();
	}

	/**
	 * Adds a login step for the method the user selected
	 * @param method
	 */
	public void selectMethod(LoginMethod method)
	{
		logUserAction("the user selected the method:" + method);

		// Appended after the steps already queued, so it runs only once those are consumed.
		addStep(SessionState.LOGIN, method);
	}

	/**
	 * Runs the next of the prepared steps or, once all steps are done, continues with the parent session.
	 * @param webServer
	 * @param context
	 * @param conn
	 * @return the result of the step
	 * @throws ErrorCodeException
	 */
	public Map<String, Object> proceed(SecSignIdWebServer webServer,
																		 AppContext context, Connection conn) throws ErrorCodeException
	{
		// runSteps() here ignores state, method and errMsg, so nulls are passed.
		return runSteps(null, null, null, webServer, context, conn);
	}

	@Override
	public Map<String, Object> runSteps(SessionState state, LoginMethod method, String errMsg, SecSignIdWebServer webServer,
			AppContext context, Connection conn) throws ErrorCodeException
	{
		// Each call consumes exactly one queued step and redirects to its page.
		if (steps.hasNext())
		{
			currentStep = steps.next();
			return forwardTo(buildStepUrl(currentStep));
		}
		else
		{
			Logger.logVerbose("Login/Enrollment: The enrollment for '" + getLoginUserName()
					+ "' was finished and now they can resume with the normal login process.");

			// The local variable hides the field. The field is only passed as the base for a new
			// session of type 14.
			AuthSession parentSession = (AuthSession) webServer.openSession(this.parentSession, getLoginUserName(), 14, true);

			SecSignID sid;
			try
			{
				// Reloaded from the database so that the parent's setUp sees the stored user as
				// left by the steps just run.
				sid = loadSecSignId(getLoginSecSignId().getUserName(), getOrgId(), context, conn);
			}
			catch (SQLException | StatusException e)
			{
				throw new ErrorCodeException("Failed to refresh the user from the db!", e);
			}

			parentSession.setUp(sid, webServer, context, conn);
			parentSession.setPersistent(true);
			parentSession.setSsoRedirectUrl(getSsoRedirectUrl());
			// This session is ended before the parent is completed and returned.
			end();

			// currentStep is the last step consumed. An AUTH_METHOD step carries a null method, so
			// it is not passed on.
			LoginMethod methodChosen = currentStep.method;
			if (currentStep.state != SessionState.AUTH_METHOD)
			{
				parentSession.setActiveLoginMethod(methodChosen);
			}

			// Completion is left to the parent, which decides whether it has all it needs.
			if (parentSession.canComplete())
			{
				parentSession.complete(context, conn);
				parentSession.setComplete(true);
			}

			webServer.addHeader(parentSession.createCookie());
			// Persistence was forced to true while the cookie above was built; it now takes this
			// session's own flag.
			parentSession.setPersistent(isPersistent());
			if (isExtendedTimeout())
			{
				parentSession.extendTimeout();
			}

			try
			{
				// If deleting the stored OTPs fails, the error is logged and the handover still
				// goes ahead.
				UserIdOtpDao oDao = new UserIdOtpDao(context, webServer.getAuthContext());
				oDao.deleteByUserIdId(sid.getUserIdId(), conn);
			}
			catch (SQLException | StatusException e)
			{
				Logger.logException(e, "Failed to delete the saved OTPs for user:" + getLoginUserName());
			}

			// resets the enrollment cookie
			webServer.addHeader(createEnrollmentCookie());

			// The caller receives the parent's first step rather than a result of this session.
			return parentSession.runSteps(null, null, null, webServer, context, conn);
		}
	}

	@Override
	protected String buildStepUrl(SessionStep sessionStep)
	{
		// A method-selection step has no method of its own, so it gets a fixed path.
		if (sessionStep.state == SessionState.AUTH_METHOD)
		{
			return AuthMethodHandler.authMethodPath;
		}
		else
		{
			// otherwise we get the path as we normally do
			return super.buildStepUrl(sessionStep);
		}
	}

	public static Cookie createEnrollmentCookie()
	{
		return new Cookie("secsign-server-enrollment", null, null, true, false, true);
	}

	@Override
	protected boolean isStepAllowed(SessionState state, LoginMethod method, boolean logFailure)
	{
		// Before setUp has run, no request is allowed.
		if (currentStep == null)
		{
			Logger.logVerbose("Login - Enrollment: failed to check if the current step is allowed because the current step in Session is null.");
			return false;
		}

		SessionState currentState = currentStep.state;
		LoginMethod currentMethod = currentStep.method;

		// A request must match both the state and the method of the current step; the method check
		// is left to isMethodMatching().
		boolean stepAllowed = currentState == state
				&& isMethodMatching(method, currentMethod);

		// This is logged whenever logFailure is set, even when the step is allowed.
		if (logFailure)
		{
			Logger.logVerbose("Login - Enrollment: The user requested the state '" + state + "' and method '" + method + "' while the session is of state '" + currentState + "' and the method '" + currentMethod);
		}

		return stepAllowed;
	}

	/**
	 * A requested method matches the method of a step when it is the same method or of the same
	 * login family.
	 */
	private static boolean isMethodMatching(LoginMethod requested, LoginMethod expected)
	{
		return requested == expected || isSameLoginFamily(requested, expected);
	}

	/**
	 * Logs a choice the user made in this enrollment session.
	 */
	private void logUserAction(String action)
	{
		Logger.logVerbose("Login - Enrollment: session " + getSessionId() + ": " + action);
	}

	@Override
	protected void logCurrentStep()
	{
		Logger.logVerbose("Login - SessionDump: The currently expected step is: " + currentStep);
	}

	@Override
	protected String getSessionName()
	{
		return "secsign-server-enrollment";
	}

	@Override
	public int getType()
	{
		// Type 16 is the value passed to openSession() when an EnrollmentSession is wanted.
		return 16;
	}

	@Override
	public SessionState getState()
	{
		// setUp() must have run first, since currentStep is dereferenced without a check.
		return currentStep.state;
	}

	@Override
	public LoginMethod getActiveLoginMethod()
	{
		return currentStep.method;
	}

	/**
	 * The login method stored for the user, which the enrollment sets up; null when none is stored.
	 */
	public Long getOnboardingMethodId(AppContext context, Connection conn) throws SQLException
	{
		return loadActiveLoginMethodId(context, conn);
	}

	public void setParentSession(AuthSession parentSession)
	{
		this.parentSession = parentSession;
	}

	public AuthSession forwardToSetup()
	{
		return this.parentSession;
	}

	@Override
	public boolean isComplete()
	{
		// Counts as complete when the session is not ready, when the current step maps to no path,
		// or when the last forward went to "/".
		return !isSessionReady() || StringUtils.isEmpty(buildStepUrl(currentStep)) || getLastForwardUrl().equals("/");
	}

	public boolean finishOnboarding()
	{
		return needsSetup;
	}


	/**
	 * An append-only list with a read index. Steps are never removed, next() beyond the end throws
	 * IndexOutOfBoundsException, and new steps run after all earlier ones.
	 */
	private class StepQueue implements Iterator<AuthSession.SessionStep>
	{

		private ArrayList<AuthSession.SessionStep> steps = new ArrayList<>();

		private int index = 0;

		public boolean addStep(AuthSession.SessionStep step)
		{
			return steps.add(step);
		}

		@Override
		public boolean hasNext()
		{
			return index < steps.size();
		}

		@Override
		public AuthSession.SessionStep next()
		{
			AuthSession.SessionStep step = steps.get(index);
			index++;
			return step;
		}

		public AuthSession.SessionStep getFirstStep()
		{
			if (!steps.isEmpty())
			{
				return steps.get(0);
			}

			return null;
		}

		@Override
		public String toString()
		{
			// Requires index < size(). It holds whenever the queue has a step left to run.
			return "Steps: " + Arrays.toString(steps.toArray()) + " Current step: " + steps.get(index);
		}
	}
}
