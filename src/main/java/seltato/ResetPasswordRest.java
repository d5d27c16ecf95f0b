/*
 * Runs an email-based password reset in two POST steps, "Start" and "Confirm", for the SecSign ID
 * found by email. Start creates a one-time password, or reuses an unexpired one, and stores it
 * with a timestamp and a try counter in a static map keyed by email. It mails the password and a
 * link, records the mailing as a use entry, and prunes expired map entries once the map grows past
 * a threshold. Confirm requires an unexpired entry with tries left and a matching TAN. It then
 * removes the entry and creates an authentication session carrying a password-change action for
 * the new password, returning the session fields. Expiry, OTP generation, OTP reuse and the try
 * limit all come from the PinTanAdmin settings.
 */
package seltato;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Rest api that enables external providers to reset the password of a SecSign ID through an email workflow.
 * Actions:
 * POST /rest/boss/v1/ResetPassword/Start with the parameters email and language
 * POST /rest/boss/v1/ResetPassword/Confirm with the parameters email, tan and password
 */
public class ResetPasswordRest extends RestRequestHandler
{
	/**
	 * Soft threshold only: new attempts are still stored past it, and exceeding it merely triggers
	 * pruning of expired entries.
	 */
	private static final int MAX_CURRENT_TRIES = 500;
	/**
	 * Static, so it is shared by every request to this handler in the JVM and lost on restart.
	 * Keys are the email as received, while the account lookup uses the lowercased form.
	 */
	private static Map<String, ResetAttempt> pendingResets = new ConcurrentHashMap<>();
	
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return METHODS_POST;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		// check rights
		if (!accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.ResetPassword", (ProviderSupplier) appContext, con))
			throw new ErrorCodeException("User '"+accessChecker.getUserName()+"' is not allowed to call REST request /rest/boss/v1/"+getSimpleClassName(), 401);
		
		// Exactly one path segment is expected, naming the action, "Start" or "Confirm", in any
		// letter case.
		if (getParamCount() != 1) throw new ErrorCodeException("Parameters unknown", 400);
		
		// get input parameters
		String email = getParameter(new String[]{"email"});
		String tan = getParameter(new String[]{"tan"});
		String password = getParameter(new String[]{"password"});
		String lang = getParameter(new String[]{"language"});
		
		// The language defaults to "en". Confirm builds its prompt text only for "en" and "de".
		if (lang == null) lang = "en";
		if (email == null) throw new ErrorCodeException("Email not given", 400);
		
		SecSignID secSignID = findSecSignId(email.toLowerCase(), false, appContext, con);
		if (secSignID == null) throw new ErrorCodeException("Email not found", 404);
		
		if (getParam(0).equalsIgnoreCase("Start"))// start the password reset
		{
			try
			{
				PinTanAdmin pinTanAdmin = getAccountService().getPinTanAdmin((Long)null, 6, con);
				// A null or true setting makes every Start issue a fresh OTP. Only an explicit
				// false lets an unexpired OTP be reused.
				boolean otpMustBeDistinct = BooleanUtils.isNullOrTrue(pinTanAdmin.getAllowKeyProtChange());
				
				ResetAttempt resetAttempt = null, oldResetAttempt = pendingResets.get(email);
				if(oldResetAttempt != null)
				{
					Date expirationDate = getExpiryDate(pinTanAdmin);
					// The cutoff is now minus the OTP validity. With 600 seconds at 12:10:00 the
					// cutoff is 12:00:00, so an attempt created at 11:59:00 counts as outdated and
					// is replaced.
					if(oldResetAttempt.createdAt.before(expirationDate))
						Logger.logVerbose("There is a previous password reset attempt for the email " + email + " but it's outdated (" + oldResetAttempt.createdAt + ") so we replace it.");
					else
					{
						Logger.logVerbose("There is a previous password reset attempt for the email " + email + " and it's still valid (" + oldResetAttempt.createdAt + ")");
						if(otpMustBeDistinct)
							Logger.logVerbose("We will create a new OTP for the user");
						else
						{
							Logger.logVerbose("We will keep the old OTP for the user");
							// Reusing keeps the old OTP and its try counter, but the timestamp set
							// below restarts the validity window.
							resetAttempt = oldResetAttempt;
						}
					}
				}
				
				if(resetAttempt == null)
				{
					resetAttempt = new ResetAttempt();
					resetAttempt.otp = AccountService.generateOtp(pinTanAdmin);
					resetAttempt.tries = 0;
				}
				resetAttempt.createdAt = new Date();
				// This replaces any previous entry for the same email, whether it was reused or
				// newly created.
				pendingResets.put(email, resetAttempt);
				Logger.logVerbose("Started new password reset for email " + email);
				
				// build the OTP link and send it by e-mail
				Map replacePatterns = new HashMap();
				replacePatterns.put("OTP", resetAttempt.otp);
				replacePatterns.put("EMAIL_ADDRESS", email);
				replacePatterns.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));
				replacePatterns.put("OTP_LINK", UrlBuilder.create(getOriginId()).addParameter("otp", resetAttempt.otp).addParameter("email", email).build());
				
				EmailBuilder emailPatterns = EmailPatterns.createPatternWithText(43, lang, getOriginId());
				
				// A false result throws here. Like every other failure in this block, the outer
				// catch turns it into the generic 500 "Can't reset password" with this error as
				// its cause.
				boolean emailSendWorked = emailPatterns.addSecSignIdRecipient(secSignID).withPlaceholders(replacePatterns).send(con);
				if (!emailSendWorked)
					throw new ErrorCodeException("Can't reset password because the email can't be sent", 500);
			
				// log that Email was send
				SecSignIdUseBl secSignIdUseBl = new SecSignIdUseBl(appContext, null);
				InetAddress address = getClientAddress();
				String ipAddress = (address != null ? address.getHostAddress() : null);
				String userAgent = getRequest().getUserAgent();
				
				// save data
				SecSignIDUse id = new SecSignIDUse();
				id.setSecSignIdId(secSignID.getId());
				// set the action
				id.setSecSignIdUseTypeId(19L);
				// set the IP address and the user agent
				id.setIpAddress(ipAddress);
				id.setRequestPath("/rest/boss/v1/ResetPassword");
				id.setUserAgent(userAgent);
				try
				{
					secSignIdUseBl.insert(id, con);
				}
				catch (Exception e)
				{
					throw new ErrorCodeException("Could not log the sending of an e-mail in the database", 500, e);
				}
				
				// Pruning runs only after a Start that succeeded up to this point. It removes
				// every entry, for any email, older than the validity window.
				if(pendingResets.size() > MAX_CURRENT_TRIES)
				{
					Logger.logVerbose("Doing a cleanup of the password reset attempts in /rest/boss/v1/ResetPassword because the size of " + pendingResets.size() + " exceeds the threshold of " + MAX_CURRENT_TRIES);
					Date expiryDate = getExpiryDate(pinTanAdmin);
					pendingResets.values().removeIf(r -> r.createdAt.before(expiryDate));
					Logger.logVerbose(pendingResets.size() + " remaining password reset attempts in /rest/boss/v1/ResetPassword");
				}
			}
			catch(Exception ex) { throw new ErrorCodeException("Can't reset password", 500, ex); }
		}
		else if (getParam(0).equalsIgnoreCase("Confirm")) // confirm new password with tan
		{
			// TAN and password are required only for Confirm; Start ignores them.
			if (tan == null) throw new ErrorCodeException("TAN not given", 400);
			if (password == null) throw new ErrorCodeException("Password not given", 400);
			
			try
			{
				PinTanAdmin pinTanAdmin = getAccountService().getPinTanAdmin((Long)null, 6, con);
				
				ResetAttempt resetAttempt = pendingResets.get(email);
				if(resetAttempt == null)
					throw new ErrorCodeException("There is no started password reset attempt for the email " + email, 403);
				
				Date expirationDate = getExpiryDate(pinTanAdmin);
				// An outdated attempt is deleted, so the user must call Start again.
				if(resetAttempt.createdAt.before(expirationDate))
				{
					pendingResets.remove(email);
					throw new ErrorCodeException("There is a previous password reset attempt for the email " + email + " but it's outdated (" + resetAttempt.createdAt + "). Will remove the password reset attempt.", 403);
				}
				
				// Without a configured PIN lock limit, five tries are allowed.
				int maxTries = (pinTanAdmin.getPinLockLimit() == null ? 5 : pinTanAdmin.getPinLockLimit());
				// Locking the attempt makes concurrent Confirms for the same email count tries and
				// remove the entry one at a time.
				synchronized(resetAttempt)
				{
				// With a limit of 5, five mismatches leave tries at 5. The next Confirm then
				// removes the entry and fails, even with the right TAN.
				if(resetAttempt.tries >= maxTries)
				{
					pendingResets.remove(email);
					throw new ErrorCodeException("The number of tries '" + resetAttempt.tries + "' exceeds the maximum tries of '" + maxTries + "' for the email " + email + ". Will remove the password reset attempt.", 403);
				}
				
				if(!resetAttempt.otp.equals(tan))
				{
					// A mismatch only increments the counter; the entry stays for further tries.
					resetAttempt.tries++;
					throw new ErrorCodeException("The supplied tan '" + tan + "' does not match the expected tan for the email " + email + " (try " + resetAttempt.tries + ")", 403);
				}
				else
					pendingResets.remove(email);
				}
				
				Logger.logVerbose("Email OTP for password reset for email " + email + " is valid.");
				
				String servicename = "SecSign ID Server";
				String serviceaddress = OrgConfigDao.getBaseUrl(getOriginId());
				
				Map<String, Object> replPatterns = new HashMap<>();
				replPatterns.put("secsignid", secSignID.getUsername());
				replPatterns.put("servicename", servicename);
				replPatterns.put("serviceaddress", serviceaddress);
				
				LocalizedStrings msgAccSec = null;
				// For any other language msgAccSec stays null and is passed on as null.
				if(lang.equals("en"))
					msgAccSec = new LocalizedStrings("Please confirm password reset.", "Please confirm the password reset for " + email + ".", null);
				else if(lang.equals("de"))
					msgAccSec = new LocalizedStrings("Bitte bestätigen Sie die Passwortzurücksetzung.", "Bitte bestätigen Sie die Zurücksetzung vom Passwort für " + email + ".", null);
				
				List bossActions = new ArrayList<>(1);
				// The new password travels as an action attached to the authentication session,
				// rather than being set directly here.
				bossActions.add(new ChangePasswordAction(password));
				
				int accountSecurityType = 0;
				try
				{
					addSessionFields(replPatterns, createAuthSession(secSignID.getUsername(), servicename, serviceaddress, "SecSign ID REST", servicename, false, true, false, msgAccSec, accountSecurityType, null, bossActions, con));
				}
				catch (ErrorCodeException ecex)
				{
					// One specific error code is returned in the result under "exception" instead
					// of failing the request; any other error code is rethrown.
					if(ecex.getErrorCode() == 2000006)
						replPatterns.put("exception", ecex);
					else
						throw ecex;
				}
				
				resultMap = replPatterns;
			} 
			catch (ErrorCodeException ecex) { throw ecex; }
			catch (Exception ex) { throw new ErrorCodeException("Can't confirm password reset", 500, ex); }
		}
		else throw new ErrorCodeException("Parameters unknown", 400);
	}
	
	/**
	 * Returns the cutoff instant as now minus the OTP validity in seconds, 600 when unset.
	 * Attempts created before it are expired.
	 */
	private static Date getExpiryDate(PinTanAdmin pinTanAdmin)
	{
		int expiryTimeInSeconds = 600;
		if (pinTanAdmin.getOtpValiditySeconds() != null)
			expiryTimeInSeconds = pinTanAdmin.getOtpValiditySeconds();
		return DateUtils.secondsFromNow(-expiryTimeInSeconds);
	}
	
	/**
	 * One pending reset: the OTP sent by mail, when it was last started, and how many wrong TANs
	 * were entered.
	 */
	private class ResetAttempt
	{
		public String otp;
		public Date createdAt;
		public int tries;
	}
	
	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
