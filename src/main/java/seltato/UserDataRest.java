/*
 * Writes profile data for a SecSign ID found by its lowercased email. Name, surname, mobile number
 * and IBAN from the POST go into the profile of that ID's user, and any non-empty signedtan also
 * marks the identity as verified. A denied right gives 401, an unknown email 404, and any failure
 * while updating 500.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Rest api that enables external providers to set the following userdata of my organization
 * POST /rest/boss/v1/UserData/email=...&name=...&surname=...&mobilenumber=...&iban=...&signedtan=...
 */
public class UserDataRest extends RestRequestHandler
{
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
		if (!accessChecker.isAllowed("welroren.secsignid.rest.boss.v1.UserData", (ProviderSupplier) appContext, con))
			throw new ErrorCodeException("User '"+accessChecker.getUserName()+"' is not allowed to call REST request /rest/boss/v1/"+getSimpleClassName(), 401);
		
		// get input parameters
		String email = getParameter(new String[]{"email"});
		String name = getParameter(new String[]{"name"});
		String surname = getParameter(new String[]{"surname"});
		String mobilenumber = getParameter(new String[]{"mobilenumber"});
		String iban = getParameter(new String[]{"iban"});
		String signedtan = getParameter(new String[]{"signedtan"});
		
		// find the user's SecSignID account
		final SecSignID secSignID = findSecSignId(email.toLowerCase(), false, appContext, con);
		if (secSignID == null) throw new ErrorCodeException("Email "+email+" is not registered", 404);
		
		try
		{
			Logger.logVerbose("Setting user data for "+email);
			IdProfileDao dao = new IdProfileDao(appContext, getProviderSupplier());
			IdProfile onIdProfile = new IdProfile();
			// onIdProfile selects which profile to update, by the ID's user id. The pattern object
			// carries the new values.
			onIdProfile.setUserIdId(secSignID.getUserIdId());
			
			IdProfile pattern = new IdProfile();
			pattern.setFirstName(name);
			pattern.setLastName(surname);
			pattern.setMobilPhoneNr(mobilenumber);
			pattern.setIban(iban);
			// a signed tan marks the identity as verified
			if(signedtan != null && !signedtan.isEmpty())
				pattern.setIdentityVerified(true);
			
			dao.updateProfile(pattern, onIdProfile, con);
		}
		catch(Exception ex) { throw new ErrorCodeException("Can't set user data", 500, ex); }	
	}
	

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
