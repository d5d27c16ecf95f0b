package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * REST API endpoint handler used for onboarding
 */
public class OnboardingStatusHandler extends RestRequestHandler
	implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethodsGet;
	}
	
	@Override
	protected void executeGet(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		AbstractServerSession serverSession = getCurrentServerSession();
		// An already active session, a missing session or an anonymous one sends the client back
		// to the start page.
		if (serverSession != null && serverSession.isActive() ||
				this.serverSession == null ||  ((AuthSession)this.serverSession).isAnonymous())
		{
			resultMap.clear();
			resultMap.put("sendredirect", "/");
			return;
		}
		
		AuthSession authSession = (AuthSession) this.serverSession;
		// Outside the ONBOARDING state for TWO_FACTOR, the client gets the result for that step
		// instead.
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.ONBOARDING, LoginMethod.TWO_FACTOR))
		{
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.ONBOARDING, LoginMethod.TWO_FACTOR));
			return;
		}

		SecSignID secSignId2 = authSession.getLoginSecSignId();
		// No parameter prepares the device restore, "status" checks for a trusted device, and more
		// parameters are rejected.
		if (getParamCount() < 1)
		{
			// Check if the user needs to provide an email address
			// Default is -1 so if there is an exception we do not block the user.
			String email = new SecSignIdBL(session, getAuthContext()).getEmailAddress(secSignId2, connection);
			// Only the value 1 can block the user; -1 stands for a setting that is missing or
			// failed to load.
			int rstrMailSendSett = -1; 
			try
			{
				Long rstrMailSendSettId = this.loadUserConfig(secSignId2.getOrgId(), session).getRstrMailSendSettId();
				if (rstrMailSendSettId != null)
					rstrMailSendSett = rstrMailSendSettId.intValue();
			}
			catch (StatusException | SQLException e)
			{
				// A failed load is logged and keeps -1, so the onboarding goes on.
				Logger.logException(e, "Failed to load the setting for active trusted devices from the database!");
			}
			
			
			if(StringUtils.isEmpty(email) && rstrMailSendSett == 1)
			{
				Logger.logError("AccessPass Onboarding - User '" + secSignId2 + "' needs to set an email address for Device restoration to function!");
				resultMap.put("errormsg", "No email address set. Please set an email address before continuing!");
				// The onboarding stops here with an error message and no restore code is
				// generated.
				return;
			}
			else
			{			
				prepareDeviceRestore(secSignId2, session, connection);
			}
		}
		else if (getParamCount() == 1)
		{
			String param = getParam(0);
			if (!"status".equalsIgnoreCase(param))
				throw unknownParameterError();
			
			// Check if device already exists
			String userName = secSignId2.getUserName();
			sendDeviceStatus(userName, session, connection);
		}
		else
			throw wrongParameterCountError();
	}
	
	/**
	 * Generates a restore code for the SecSignID if it has none and puts the
	 * restoration info into the result map.
	 * 
	 * @throws ErrorCodeException indicating an error in the REST protocol
	 */
	private final void prepareDeviceRestore(SecSignID secSignId2, AppContext session, Connection connection)
		throws ErrorCodeException
	{
		// A null SecSignID leaves the result map unchanged.
		if (secSignId2 == null)
			return;
		
		// Generate a restore code if there is none
		if (null == secSignId2.getRestoreCode())
		{
			try
			{
				boolean needsMail = true;
				boolean password = true;
				
				// Let the server generate a new restore code and set that the device is a trusted device
				String resCode = getIdServerClient().generateRestoreCode(
					secSignId2.getUserName(), secSignId2.getOrgId(),
					password, false, needsMail, null, null, connection);
				// A new code is stored on the SecSignID and the account is marked temporary; an
				// existing restore code is kept as it is.
				secSignId2.setRestoreCode(resCode);
				secSignId2.setIsTempAccount(Boolean.TRUE);
				resultMap.put("restorecode", resCode);

			}
			catch (CodedAuthException authcode)
			{
				Logger.logException(authcode);
				int errorCode = 9000000;
				String[] errorParams = null;
				// Code 17 is reported as 6500000 with the user name as parameter; every other code
				// as 9000000.
				if (authcode.getCode() == 17) 
				{
					errorCode = 6500000;
					errorParams = new String[]{secSignId2.getUserName()};
				}
				throw new ErrorCodeException(authcode.getMessage(), errorCode, errorParams, authcode);
			}
		}
		
			
		// Get the restoration info
		resultMap = getRestorationInfo(secSignId2, session, connection);
	}

		
	/**
	 * Check if the TrustedDevice exists for the current SecSignID and puts the status into the result map.
	 * @param userName the username of the SecSignID used for the trusted device
	 * @throws ErrorCodeException indicating an error in the REST protocol
	 */
	private final void sendDeviceStatus(String userName, AppContext session, Connection connection)
		throws ErrorCodeException, SQLException, StatusException
	{
		AuthSession authSession = (AuthSession) this.serverSession;
		SecSignID secSignId2 = authSession.getLoginSecSignId();
		boolean hasDevice = getIdServerClient().hasTrustedDevice(secSignId2, connection);
		
		// success is true whenever the check ran; the next step result is added only once a
		// trusted device exists.
		resultMap.put("success", Boolean.TRUE);
		resultMap.put("hasDevice", hasDevice);
		if(hasDevice)
		{
			String idProfile = buildIdProfile(authSession.getLoginSecSignId(), true, session, connection);
			resultMap.putAll(
				authSession.runSteps(AuthSession.SessionState.ONBOARDING, LoginMethod.TWO_FACTOR, idProfile, this, session, connection)
			);
		}
	}
	
	/**
	 * The HTTP POST method is not supported.
	 */
	@Override
	protected void executePost(AppContext session, Connection connection)
		throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	/**
	 * The HTTP PUT method is not supported through this controller
	 */
	@Override
	protected void executePut(AppContext session, Connection connection)
		throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
