/*
 * Links SAML logins to local user accounts. Each instance is bound to one user id and to the
 * identity provider found by name when it is built. It uses these to find a local ID by SAML
 * username, to create one when none exists, and to copy a SAML response's profile attributes onto
 * it. Static thread-safe maps, shared by all instances, hold sent authentication requests keyed by
 * request id and SAML responses parked under a numeric relay state. Each map is read by removing
 * the entry, so an id or relay state can be consumed only once.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class SamlIdentityBroker
{
	/**
	 * Shared by every instance and thread; it grows with each stored request and is pruned only
	 * inside storeSentSamlRequest.
	 */
	private static Map<String, SentSamlRequest> sentRequests = new ConcurrentHashMap<String, SentSamlRequest>();

	/**
	 * Entries leave this map only through removeRelayState; no expiry runs on it in this class.
	 */
	private static Map<Long, SamlResponse> relayStates = new ConcurrentHashMap<Long, SamlResponse>();

	/**
	 * Null when fetchIdentityProvider found no match or its lookup failed.
	 */
	private SamlIdentityProv identityProvider;
	/**
	 * Scopes every provider and account lookup this broker makes.
	 */
	private Long userId;

	public SamlIdentityBroker(Long userId, Connection connection, String identityProviderName)
	{
		// Must be assigned before the provider lookup on the next line, because
		// fetchIdentityProvider reads this field as a search criterion.
		this.userId = userId;
		this.identityProvider = fetchIdentityProvider(identityProviderName, connection);
	}

	/**
	 * Returns the first provider the DAO finds for the name within this user id's scope, or null
	 * when the list is empty. Any exception is logged and also yields null, so a failed lookup
	 * does not make the constructor throw.
	 */
	private final SamlIdentityProv fetchIdentityProvider(String identityProviderName, Connection connection)
	{
		try
		{
			SamlIdentityProvDao samlIdentityProvDao = new SamlIdentityProvDao(AppContext.getCurrent(), null);
			List<SamlIdentityProv> identityProviders = samlIdentityProvDao.findByCriteria(identityProviderName, null,
					userId, connection);

			return identityProviders.isEmpty() ? null : identityProviders.get(0);
		}
		catch (Exception e)
		{
			Logger.logException(e, "Cannot retrieve an Identity Provider during an Identity Broker request");
			return null;
		}
	}

	/**
	 * Looks up the local ID by username, with the email-address flag set to false, scoped by this
	 * broker's user id. SQL and status errors are logged and rethrown as a SamlException with code
	 * 6; createUserFromSaml treats a null result as not found.
	 */
	public SecSignID getLocalSecSignId(String samlUsername, Connection connection) throws SamlException
	{
		SecSignIdBL secSignIdDao = new SecSignIdBL(AppContext.getCurrent(), null);
		try
		{
			final boolean isEmailAddress = false;
			return secSignIdDao.findByUsername(samlUsername, userId, isEmailAddress, connection);
		}
		catch (SQLException | StatusException e)
		{
			Logger.logException(e);
			throw new SamlException(
					"There was an error when checking whether the user of a SAML response locally exists.",
					6);
		}
	}

	/**
	 * Creates the account with an empty profile and a SAML login-method label built from the
	 * provider, then reads it back through getLocalSecSignId so the caller gets the stored record.
	 * Only DatabaseException is wrapped here; a SamlException from the read-back passes through
	 * unchanged.
	 */
	public SecSignID createUserFromSaml(String samlUsername, Connection connection) throws SamlException
	{
		IdProfile idProfile = new IdProfile();

		try
		{
			Logger.logVerbose("Creates a new user for SAML-Response. Username: " + samlUsername);
			AccountService mailOtpService = AppContext.getCurrent().getAccountService();

			Long loginToken = null;
			byte[] secSignIdImage = null;
			// The label is the provider name followed by its entity id in parentheses, e.g. name
			// Corp and entity id urn:corp give "Corp (urn:corp)".
			LoginMethodRef loginMethodRef = new LoginMethodRef(LoginMethod2.SAML,
					identityProvider.getName() + " (" + identityProvider.getEntityId() + ")");

			mailOtpService.createUser(samlUsername, null, userId, idProfile, true, secSignIdImage, false, null,
					loginToken, loginMethodRef, connection);

			SecSignID secSignID = getLocalSecSignId(samlUsername, connection);
			// A create that succeeds but cannot be read back is reported as a failure instead of
			// returning null.
			if (secSignID == null)
			{
				throw new SamlException("Could not get the newly created SecSign ID " + samlUsername,
						6);
			}

			return secSignID;
		}
		catch (DatabaseException e)
		{
			Logger.logException(e,
					"Could not create a new user during an identity broker onboarding attempt. conflicted identity broker: '"
							+ identityProvider.getName() + "' with the configured Service Url "
							+ identityProvider.getSsoServiceUrl() + "'. Errormessage: " + e.getMessage());
			throw new SamlException("Could not create SecSign ID " + samlUsername, 6);
		}
	}

	/************************************************************************************************
	 * method`s name : updateUserFromSamlAssertion
	 *
	 * method`s description : This method will update user data from SAML assertion
	 ************************************************************************************************/
	public void updateUserFromSamlAssertion(SecSignID secSignId, SamlResponse samlResponse, Connection connection)
			throws SamlException
	{
		// Each field uses the claim name configured on the provider when one is set, otherwise a
		// fixed default claim URI. A configured name that is absent from the response does not
		// fall back to the default; getClaim is asked only for the configured name.
		String samlUserLastName = identityProvider.getAttrForLastName() != null ? samlResponse
				.getClaim(identityProvider.getAttrForLastName()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname");

		String samlUserFirstName = identityProvider.getAttrForFirstName() != null ? samlResponse
				.getClaim(identityProvider.getAttrForFirstName()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname");

		String samlUserEmailAddress = identityProvider.getAttrForEmail() != null ? samlResponse
				.getClaim(identityProvider.getAttrForEmail()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress");

		String samlUserCountry = identityProvider.getAttrForCountry() != null ? samlResponse
				.getClaim(identityProvider.getAttrForCountry()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/country");

		String samlUserState = identityProvider.getAttrForState() != null ? samlResponse
				.getClaim(identityProvider.getAttrForState()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/stateorprovince");

		String samlUserCity = identityProvider.getAttrForLocation() != null ? samlResponse
				.getClaim(identityProvider.getAttrForLocation()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/location");

		String samlUserDepartment = identityProvider.getAttrForDepartmnt() != null ? samlResponse
				.getClaim(identityProvider.getAttrForDepartmnt())
				: samlResponse.getClaim("http://schemas.templafy.com/2016/06/identity/claims/department");

		String samlUserCompanyName = identityProvider.getAttrForCompany() != null ? samlResponse
				.getClaim(identityProvider.getAttrForCompany())
				: samlResponse.getClaim("http://schemas.templafy.com/2016/06/identity/claims/companyname");

		String samlUserPosition = identityProvider.getAttrForPosition() != null ? samlResponse
				.getClaim(identityProvider.getAttrForPosition()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role");

		String samlUpn = identityProvider.getAttrForUpn() != null ? samlResponse
				.getClaim(identityProvider.getAttrForUpn()) : samlResponse.getClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");

		String samlAdObjectGUID = identityProvider.getAttrForAdGuid() != null ? samlResponse
				.getClaim(identityProvider.getAttrForAdGuid()) : samlResponse.getClaim("http://schemas.microsoft.com/identity/claims/objectidentifier");

		String samlAdObjectSid = identityProvider.getAttrForAdSid() != null ? samlResponse
				.getClaim(identityProvider.getAttrForAdSid()) : samlResponse.getClaim("http://schemas.microsoft.com/ws/2008/06/identity/claims/primarysid");

		IdProfileDao idProfileDao = new IdProfileDao(AppContext.getCurrent(), null);
		Logger.logVerbose("update user '" + secSignId.getUserName() + "'.");
		// Only the values collected above go into the new profile; the account to change is
		// identified by a separate profile object below.
		IdProfile newIdProfile = new IdProfile();
		newIdProfile.setFirstName(samlUserFirstName);
		newIdProfile.setLastName(samlUserLastName);
		newIdProfile.setEmailAddress(samlUserEmailAddress);
		newIdProfile.setCountry(samlUserCountry);
		newIdProfile.setState(samlUserState);
		newIdProfile.setCity(samlUserCity);
		newIdProfile.setDepartment(samlUserDepartment);
		newIdProfile.setCompanyName(samlUserCompanyName);
		newIdProfile.setPosition(samlUserPosition);
		// The email address is marked verified every time this method runs, whatever the response
		// contained.
		newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
		newIdProfile.setUserPrincipalName(samlUpn);
		newIdProfile.setAdObjectGUID(samlAdObjectGUID);
		newIdProfile.setAdObjectSid(samlAdObjectSid);

		// This second profile carries only the id of the row to update, taken from the given ID
		// record.
		IdProfile idProfile = new IdProfile();
		idProfile.setId(secSignId.getUserIdId());

		try
		{
			// Database and status exceptions are logged with the provider name and SSO URL, then
			// rethrown as a SamlException with code 6.
			idProfileDao.updateProfile(newIdProfile, idProfile, connection);
		}
		catch (DatabaseException2 | StatusException | SQLException e)
		{
			Logger.logException(e, "Could not update a user '" + secSignId.getUserName()
					+ "' during an SAML identity broker update attempt. conflicted identity broker: '"
					+ identityProvider.getName() + "' with the configured Service Url "
					+ identityProvider.getSsoServiceUrl() + "'. Errormessage: " + e.getMessage());
			throw new SamlException("Can't update user data for SecSign ID " + secSignId.getUserName(),
					6);
		}
	}

	public SamlIdentityProv getIdentityProvider()
	{
		return identityProvider;
	}

	/**
	 * Logs an error and returns null for a missing provider name; otherwise LoginUrlBuilder builds
	 * the URL from the org, the fixed path segment and the provider name.
	 */
	public static String getAssertionConsumerUrl(Long selectedOrg, String identityProviderName)
	{
		if (identityProviderName == null)
		{
			Logger.logError(
					"Can't get Assertion Consumer Service URL because the identity provider name is null");
			return null;
		}

		return LoginUrlBuilder.buildUrl(selectedOrg, "SamlIdentityBrokerLogin/",
				identityProviderName);
	}

	public static void storeSentSamlRequest(String requestId, String idpName, Long userId, boolean forceAuthn)
	{
		// Cleanup is lazy: it runs only when more than 50 requests are stored and removes only
		// those sent more than ten minutes ago. So with 60 recent entries the map keeps all 60 and
		// grows to 61.
		if (sentRequests.size() > 50)
		{
			Logger.logVerbose("Doing a cleanup of the Sent SAML Requests because the size of "
					+ sentRequests.size() + " exceeds the threshold of " + 50);

			Date firstDateToBeKept = getRequestExpiryThreshold();

			// ConcurrentHashMap allows entries to be removed while forEach iterates it, without a
			// ConcurrentModificationException.
			sentRequests.forEach((s, samlRequest) -> {
				if (samlRequest.sentDate.before(firstDateToBeKept))
				{
					Logger.logVerbose("Removing sent SAML request with ID " + samlRequest.requestId
							+ " then was sent on " + samlRequest.sentDate + " for idp "
							+ samlRequest.identityProviderName);
					sentRequests.remove(s);
				}
			});
			Logger.logVerbose(sentRequests.size() + " remaining sent SAML requests");
		}

		// The send time stamped here is what the cleanup compares against; storing the same
		// request id twice keeps only the newer entry.
		SentSamlRequest request = new SentSamlRequest();
		request.requestId = requestId;
		request.identityProviderName = idpName;
		request.userId = userId;
		request.sentDate = new Date();
		request.forceAuthn = forceAuthn;
		sentRequests.put(requestId, request);
	}

	/**
	 * Removes and returns the stored request, so each id can be matched to a response once; a
	 * second call or an unknown id returns null.
	 */
	public static SentSamlRequest removeSentSamlRequest(String requestId)
	{
		return sentRequests.remove(requestId);
	}

	/**
	 * As with sent requests, reading a relay state consumes it.
	 */
	public static SamlResponse removeRelayState(Long relayState)
	{
		return relayStates.remove(relayState);
	}

	/**
	 * A response already stored under the same relay state is replaced.
	 */
	public static void putRelayState(Long relayState, SamlResponse samlResponse)
	{
		relayStates.put(relayState, samlResponse);
	}

	/**
	 * Ten minutes before the current time; requests sent earlier than this are the ones the
	 * cleanup drops.
	 */
	private static Date getRequestExpiryThreshold()
	{
		return DateUtils.secondsFromNow(-600);
	}

	/**
	 * Mutable record of one sent request. storeSentSamlRequest fills all five fields, and sentDate
	 * must never be null because the cleanup calls before on it.
	 */
	public static class SentSamlRequest
	{
		public String requestId;

		public Date sentDate;

		public String identityProviderName;

		public Long userId;

		public boolean forceAuthn;
	}
}
