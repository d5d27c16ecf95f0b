/*
 * Answers GET /UserStatus/{email} with a signed JWT describing the SecSign ID found by the
 * lowercased email. executeGet loads the ID's mobile devices and identity profile, and createJwt
 * builds the claims and signs them with the OAuth session manager's key. getUserStatus derives the
 * status from devices and the identity-verified flag.
 */
package seltato;

import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Rest api that returns the status of a user of my organization
 * GET /rest/boss/v1/UserStatus/{email}
 * and returns a signed JSON web token whose "user" claim holds
 * email, userId, firstName, LastName and status.
 *
 * status:
 * registered = the user has no mobile device and is not identified.
 * 2fa-onboarded = the user has at least one mobile device.
 * identified = the identity of the user has been verified.
 */
public class UserStatusRest extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return METHODS_GET;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException
	{
		// check rights
		if (!accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.UserStatus", (ProviderSupplier) appContext, con))
			throw new ErrorCodeException("User '"+accessChecker.getUserName()+"' is not allowed to call REST request /rest/boss/v1/"+getSimpleClassName(), 401);
		// Exactly one path segment is expected, and it is taken as the email.
		if (getParamCount() != 1) throw new ErrorCodeException("Parameters unknown", 400);
		
		// get input parameters
		String email = getParam(0);
		
		// find the user's SecSignID account
		final SecSignID secSignID = findSecSignId(email.toLowerCase(), false, appContext, con);
		if (secSignID == null) throw new ErrorCodeException("Email "+email+" is not registered", 404);
		
		try
		{
			Logger.logVerbose("Getting user status for "+email);
			AccountService accountSevice = getAccountService();
			MobileDevice[] devices = accountSevice.getMobileDevices(secSignID, (Long)null, con);
			IdProfileDao dao = new IdProfileDao(appContext, getProviderSupplier());
			// The profile may be null; createJwt then emits null names and decides the status from
			// devices alone.
			IdProfile idProfile = dao.getBySecSignId(secSignID, con);
			resultMap.put("JWT", createJwt(secSignID, devices, idProfile));
		}
		catch(Exception ex) { throw new ErrorCodeException("Can't get userstatus", 500, ex); }
	}
	

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
	
	/**
	 * Times are in epoch seconds. With now = 1000 and an access-token lifetime of 3600, the
	 * expiration is 4600 and both issued-at and not-before are 1000.
	 */
	public static String createJwt(SecSignID secSignID, MobileDevice[] devices, IdProfile idProfile) throws ErrorCodeException
	{
		TokenPayload payload = new TokenPayload();
		payload.setIssuer("welroren.com");
		payload.setSubject("BOSS user authentication");
		
		long now = System.currentTimeMillis() / 1000;
		payload.setExpiration((now+OAuthSessionManager.getInstance().getAccessTokenExpiresIn()));
		payload.setIssuedAt(now);
		payload.setNotBefore(now);
		
		Map<String,Object> user = new HashMap<String, Object>();
		user.put("email", secSignID.getUsername());
		user.put("userId", secSignID.getId());
		user.put("firstName", idProfile != null ? idProfile.getFirstName() : null);
		// The key is spelled "LastName" with a capital L, unlike the other claim keys.
		user.put("LastName", idProfile != null ? idProfile.getLastName() : null);
		
		String status = getUserStatus(devices, idProfile);
		user.put("status", status);
		payload.setClaim("user", user);
		
		// The key id in the header comes from the same manager as the signing key, so a verifier
		// can pick the matching public key.
		JwsSigner signer = OAuthSessionManager.getInstance().getSigningKey();
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("alg", "RS256");
		headers.put("kid", OAuthSessionManager.getInstance().getKeyId());
		try
		{
			// A ParseException while signing is reported as a 500.
			return JoseUtil.createJws(headers, payload.toJson(), false, true, signer, null, false);
		}
		catch (ParseException e)
		{
			throw new ErrorCodeException("Could not sign the JWT: "+e.getMessage(), 500, e);
		}
	}
	
	/**
	 * A verified identity wins regardless of devices. With two devices and an unverified profile
	 * the result is "2fa-onboarded". With no devices and a verified profile it is "identified".
	 * With neither, or with a null array, it is "registered".
	 */
	public static String getUserStatus(MobileDevice[] devices, IdProfile idProfile)
	{
		String status = "registered";
		boolean mobileOnboarded = (devices != null && devices.length > 0);
		if(mobileOnboarded)
			status = "2fa-onboarded";
		
		boolean bossOnboarded = idProfile != null && Boolean.TRUE.equals(idProfile.getIdentityVerified());
		if (bossOnboarded)
			return "identified";
		
		return status;
	}
}
