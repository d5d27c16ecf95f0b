/*
 * Runs a two-step password reset by email. POST checks the given address against the one stored
 * for the session's login user, reuses or creates a type-15 PasswordResetSession holding a token,
 * and mails a link back to resetRequest with the token and user name. GET with resetRequest, user
 * and otp looks up that session by user name, type 15 and effective org, compares the token, and
 * counts failed tries against the org's pin lock limit. On success it ends the reset session and
 * opens a new type-14 AuthSession that starts onboarding.
 */
package seltato;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

public class PasswordResetPage extends RestRequestHandler implements Marker4
{

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethods;
	}
	
	@Override
	protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		// Without the resetRequest parameter the GET returns nothing.
		if (!hasAnyParam("resetRequest"))
			return;
		
		String username = getStringValue("user");
		String otp = getStringValue("otp");
		
		if (username == null)
			throw new ErrorCodeException("Username not given", HttpURLConnection.HTTP_BAD_REQUEST);

		SecSignID secSignId = this.findSecSignId(username.toLowerCase(), false, appContext, connection);
		if (secSignId == null)
			throw new ErrorCodeException("SecSignID not found", HttpURLConnection.HTTP_NOT_FOUND);
		
		if (otp == null)
			throw new ErrorCodeException("TAN not given", HttpURLConnection.HTTP_BAD_REQUEST);
	
		try
		{
			// The org policy loaded with the value 6 supplies the limit of failed tries.
			PinTanAdmin policy = getAccountService().loadPinTanAdmin(getEffectiveOrgId(), 6, connection);
			Logger.logVerbose("Will check if there is any pending reset password session");

			PasswordResetSession session = null;
			List<PasswordResetSession> sessions = appContext.getSessionRepository().findSessions(username, 
					15, getEffectiveOrgId(), PasswordResetSession.class);
			if (sessions == null) {
				Logger.logError("Password Reset: The requested user '" + username + "' has no currently active password reset requests.");
				throw new ErrorCodeException("The supllied tan doesn't match the expected tan!", HttpURLConnection.HTTP_FORBIDDEN);
			}
			
			// Only the first matching reset session is checked.
			session = sessions.stream().findFirst().orElse(null);
			if (session == null)
			{
				throw new ErrorCodeException("There is no active password reset attempt for the user " + username, HttpURLConnection.HTTP_FORBIDDEN);
			}

			// Without a configured limit, 5 is used. Once attempts reach the limit, for example 5
			// of 5, the session is ended before the token is compared, so even the right token is
			// then refused.
			int maxTries = policy.getPinLockLimit() == null ? 5 : policy.getPinLockLimit();
			if (session.getAttempts() >= maxTries)
			{
				session.end();
				
				Logger.logError("Password Reset: The number of tries '" + session.getAttempts() + "' exceeds the maximum tries of '" + maxTries
						+ "' for the user " + username + ". Will remove the password reset attempt.");
				throw new ErrorCodeException("Exceeded allowed amount of tries. Reset request was ended!", HttpURLConnection.HTTP_FORBIDDEN);
			}
			if (!session.getResetToken().equals(otp))
			{
				// The failed try is counted on the session, so a later request sees the higher
				// count.
				session.setAttempts(session.getAttempts() + 1);
				Logger.logError("Password Reset: The supplied tan does not match the expected tan for the user " + username
						+ " (try " + session.getAttempts() + ")");
				throw new ErrorCodeException("The supllied tan doesn't match the expected tan!", HttpURLConnection.HTTP_FORBIDDEN);
			}
			Logger.logVerbose("Email OTP for password reset for user " + username + " is valid.");
			// Ending the reset session means the token cannot be used again; any session the
			// handler already had is ended too before the new AuthSession is opened.
			session.end();
			if (this.authSession != null)
			{
				this.authSession.end();
			}
			this.authSession = this.openSession(null, secSignId.getUserName(), 14, true);
			
			AuthSession authSession = (AuthSession) this.authSession;
			authSession.setUp(secSignId, this, appContext, connection);
			resultMap.putAll(authSession.startOnboarding());
			return;
		}
		catch (ErrorCodeException e)
		{
			// Rethrown unchanged so that the specific status codes above reach the client.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure in the try reaches the client as this generic 500.
			throw new ErrorCodeException("Failed to find the requested password reset request!", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
		AuthSession authSession = (AuthSession) this.authSession;

		// A request that may not run the LOGIN/PASSWORD step is forwarded back to that step when
		// the session has no login error, and refused otherwise.
		if (!AuthSession.isRequestAllowed(this.authSession, AuthSession.SessionState.LOGIN, LoginMethod.PASSWORD))
		{
			if (authSession != null && !authSession.isLoginError()) {
				resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.PASSWORD));
				return;
			}
			else
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-F1");
		}

		String username = authSession.getLoginUserName();


		SecSignID secSignId = this.findSecSignId(username, false, appContext, connection);
		SecSignIdBL secSignIdBl = new SecSignIdBL(appContext, this.getDatabaseAccess());
		// In case of fake PW
		if (secSignId == null) {
			Logger.logVerbose("Login: Passwort reset was called for a fake pw login. We will show it as a successful reset, but actually not do anythign.");
			return;
		}

		String dbEmailAddress = secSignIdBl.getEmailAddress(secSignId, connection);
		String emailAddressParameter = this.getStringValue("email");
		String uiLanguage = this.getStringValue("language");
		if (uiLanguage == null)
			uiLanguage = "en";
		
		if (StringUtils.isBlank(dbEmailAddress))
		{
			Logger.logVerbose("Can't send password reset mail as there is no email address set for the user '" + username + "'");
			resultMap.clear();
			resultMap.put("errormsg", "Can't send a reset password email as there is no email address set for this user.");
			return;
		}
		
		// The comparison ignores letter case, and a mismatch answers with an error message instead
		// of throwing.
		if (!StringUtils.isEqualIgnoreCase(dbEmailAddress, emailAddressParameter)) {
			Logger.logVerbose("The provided email address is not the same as the email address saved in the profile of the user: " + username);
			resultMap.clear();
			resultMap.put("errormsg", "This email address is not valid for the current user. If the problem persists, please contact your admin!");
			return;
		}
		
		try
		{
			AccountService accountService = this.getAccountService();
			PinTanAdmin policy = accountService.loadPinTanAdmin(getEffectiveOrgId(), 6, connection);
			// A missing or true renew flag ends every existing reset session so a new token is
			// made. Otherwise each one is kept in turn, and the last in the list is reused.
			boolean resetOnNew =  BooleanUtils.isNullOrTrue(policy.getOtpEmailRenewAlwys());
			
			// It can be that there are already previous requests
			PasswordResetSession session = null;
			
			List<PasswordResetSession> sessions = appContext.getSessionRepository().
					findSessions(username, 15, getEffectiveOrgId(), PasswordResetSession.class);
			if (sessions != null) {
				for (PasswordResetSession session2: sessions)
				{
					Logger.logVerbose("There is a previous password reset attempt for the username '" + username + "' and it's still valid (" + new Date(session2.getCreationTime()) + ")");

					if (resetOnNew) {
						Logger.logVerbose("We will create a new reset request for the user");
						session2.end();
					}
					else {
						Logger.logVerbose("We will keep the old reset request for the user");
						session = session2;
					}
				}
			}
			if (session == null) {
				// Create a new one
				session = (PasswordResetSession) this.openSession(null, username, 15, false);
				
				// Only a new session gets a token; a reused session keeps and resends its old one.
				session.generateToken(accountService, connection);
			}
			
			String emailAddressLowerCase = dbEmailAddress.toLowerCase();
			Logger.logVerbose("Started new password reset for email " + emailAddressLowerCase);
			
			Map<String, String> replacementVariables = new HashMap<String, String>();
			String otp = session.getResetToken();
			replacementVariables.put("OTP_URLENCODED", StringUtils.urlEncode(otp));
			replacementVariables.put("EMAIL_ADDRESS", emailAddressLowerCase);
			replacementVariables.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(emailAddressLowerCase, "UTF-8"));
			replacementVariables.put("ID_SERVER_URL", UrlBuilder.join(getServerBaseUrl(), getBasePath(), "resetRequest"));
			// The link carries otp and user, the two parameters that executeGet reads for this
			// path.
			final String otpPerLinkLocation = UrlBuilder.of(UrlBuilder.join(getServerBaseUrl(), getBasePath(), "resetRequest")).param("otp", otp).param("user", username).build();
			replacementVariables.put("OTP_LINK", otpPerLinkLocation);
			
			
			// Mail pattern 16 is sent to the account's address, and a false result becomes a 500
			// error.
			boolean result = EmailPatterns.createPatternWithText(16, uiLanguage, getOriginId()).addSecSignIdRecipient(secSignId).withPlaceholders(replacementVariables).send(connection);
			if (!result)
			{
				throw new ErrorCodeException("Can't reset password because the email can't be sent", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			SecSignIdUseBl logger = new SecSignIdUseBl(appContext, null);
			InetAddress clientAddress = this.getClientAddress();
			String clientAddressString = (clientAddress == null ? null : clientAddress.getHostAddress());
			String userAgent = this.getHttpRequest().getUserAgent();

			SecSignIDUse secSignIDUse = new SecSignIDUse();
			secSignIDUse.setSecSignIdId(secSignId.getId());
			// Sending the mail is recorded as usage type 19 for the account.
			secSignIDUse.setUseTypeId(Long.valueOf(19L));
			secSignIDUse.setClientAddress(clientAddressString);
			secSignIDUse.setServiceName(getBasePath() + "/" + "resetRequest");
			secSignIDUse.setUserAgent(userAgent);
			try
			{
				logger.insert(secSignIDUse, connection);
			}
			catch (Exception e)
			{
				throw new ErrorCodeException("Could not log the sending of an e-mail in the database", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
			}
		}
		catch (Exception e1)
		{
			// Every failure in the block, including the ErrorCodeExceptions thrown above, is
			// rewrapped as one 500 "Can't reset password" error with the earlier error as its
			// cause.
			throw new ErrorCodeException("Can't reset password", HttpURLConnection.HTTP_INTERNAL_ERROR, e1);
		}
	}

	@Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		throw this.methodNotAllowedError();
	}

}
