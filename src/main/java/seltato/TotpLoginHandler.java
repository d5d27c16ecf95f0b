/*
 * Checks a TOTP as the login step LoginMethod.TOTP_WITH_PW. A GET only verifies that the session
 * may be at this step, and redirects or forwards it otherwise. A POST sends the entered passcode,
 * the client address, the user agent and the origin to the ID server. If the passcode is accepted,
 * the AuthSession runs its next LOGIN steps. Unlike the onboarding handlers, the GET redirects
 * when the auth session is already complete rather than when it is anonymous.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * REST API endpoint handler used for a login that verifies
 * a TOTP provided by the user.
 */
public class TotpLoginHandler extends RestRequestHandler
implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethodsGetPost;
	}
	
	/**
	 * Method for retrieving necessary information for a login or onboarding that uses TOTP as factor
	 */
	@Override
	protected void executeGet(AppContext session, Connection connection)
			throws ErrorCodeException
	{
		AbstractServerSession serverSession = getCurrentServerSession();
		
		// This redirects to "/" when the current session is active, or when the auth session is
		// missing or already complete.
		if (serverSession != null && serverSession.isActive() ||
				this.serverSession == null || ((AuthSession)this.serverSession).isComplete())
		{
			resultMap.clear();
			resultMap.put("sendredirect", "/");
			return;
		}
		AuthSession authSession = (AuthSession) this.serverSession;
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW))
		{
			// A refused request without an auth session throws; with one, the forward data is
			// returned.
			if (authSession == null)
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-G1");
			
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
		}
	}
	
	@Override
	protected void executePost(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		AuthSession authSession = (AuthSession) this.serverSession;
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW))
		{
			if (authSession == null)
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-G2");
			
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW));
			return;
		}
		
		String passcode = getStringValue("otp");
		// A null or empty otp value ends the request with the catalog message 50004031 and status
		// 500.
		if (StringUtils.isEmpty(passcode))
			throw new ErrorCodeException(MessageCatalog.getMessage(getLanguage(), 50004031),
					500);
		
		boolean passcodeOK = false;
		try
		{
			// Now let's check if the passcode the user entered is valid or not:
			String userAgent = getUserAgent();
			// The user agent is cut to its first 255 characters, so a 300-character value keeps
			// 255.
			if (userAgent.length() > 255)
				userAgent = userAgent.substring(0, 255);
			InetAddress client = getClientAddress();
			String clientIp = client == null ? null : client.getHostAddress();
	
			String origin = getServerConfig().getOrigin();
			passcodeOK = getIdServerClient().verifyTotp(authSession.getLoginSecSignId(), passcode,
					clientIp, userAgent, origin, authSession.getOrgId(), connection);
		}
		catch(Exception ex)
		{
			// Any failure while verifying becomes an ErrorCodeException with status 500 and the cause
			// attached.
			Logger.logError("Cannot validate TOTP");
			throw new ErrorCodeException(ex.getMessage(), 500,
					ex);
		}
		
		// A rejected passcode adds nothing to the result map and raises no error.
		if (passcodeOK)
		{
			String idProfile = buildIdProfile(authSession.getLoginSecSignId(), true, session, connection);
			resultMap.putAll(authSession.runSteps(
					AuthSession.SessionState.LOGIN, LoginMethod.TOTP_WITH_PW, idProfile, 
					this, session, connection));
		}
	}
	
	@Override
	protected void executePut(AppContext session, Connection connection)
			throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
