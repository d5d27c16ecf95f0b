/*
 * Drives the FIDO step of an onboarding. A GET gives the browser the options for creating a
 * credential. A POST takes the browser's create() response, stores the credential and lets the
 * AuthSession run its next onboarding steps. Both methods first check through
 * AuthSession.isRequestAllowed that the session is in the ONBOARDING state for LoginMethod.FIDO,
 * and otherwise return the forward data from forwardToStep. Request values and the inherited
 * resultMap carry data in and out.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * REST API endpoint handler used for an onboarding
 * that registers a FIDO authenticator of the user.
 */
public class FidoOnboardingHandler extends RestRequestHandler
implements Marker4
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return allowedMethodsGetPost;
	}
	
	/**
	 * Method called to get the fido options to register an authenticator
	 */
	@Override
	protected void executeGet(AppContext session, Connection connection)
			throws ErrorCodeException
	{
		AbstractServerSession serverSession = getCurrentServerSession();
		
		// The local serverSession shadows the field, and && binds tighter than ||. So the redirect
		// to "/" happens when the current session is already active, when there is no auth
		// session, or when it is anonymous.
		if (serverSession != null && serverSession.isActive() ||
				this.serverSession == null || ((AuthSession)this.serverSession).isAnonymous())
		{
			resultMap.clear();
			resultMap.put("sendredirect", "/");
			return;
		}
		AuthSession authSession = (AuthSession) this.serverSession;
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.ONBOARDING, LoginMethod.FIDO))
		{
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.ONBOARDING, LoginMethod.FIDO));
			return;
		}
		this.serverSession.markActive();
		
		startFidoRegistration(authSession.getLoginSecSignId(), connection);
	}
	
	/**
	 * Verify the FIDO registration challenge
	 */
	@Override
	protected void executePost(AppContext session, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		AuthSession authSession = (AuthSession) this.serverSession;

		
		if (!AuthSession.isRequestAllowed(this.serverSession,
				AuthSession.SessionState.ONBOARDING, LoginMethod.FIDO))
		{
			// Only a refused request without a session throws; with a session, the forward data is
			// returned instead.
			if (authSession == null)
				throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-N1");
			
			resultMap.putAll(authSession.forwardToStep(
					AuthSession.SessionState.ONBOARDING, LoginMethod.FIDO));
			return;
		}
		
		// When the registration is not completed, because the type is wrong or a field is missing,
		// the result map gets no step data.
		if (completeFidoRegistration(authSession.getLoginSecSignId(), session, connection))
		{
			String idProfile = buildIdProfile(authSession.getLoginSecSignId(), true, session, connection);
			resultMap.putAll(authSession.runSteps(
					AuthSession.SessionState.ONBOARDING, LoginMethod.FIDO,
					idProfile, this, session, connection));
		}
	}
	
	/**
	 * Puts the options to register an authenticator into the result map
	 * if the SecSignID has no FIDO credential for the relying party yet.
	 */
	private final void startFidoRegistration(SecSignID secSignId, Connection connection) throws ErrorCodeException
	{
		try
		{
			AppContext dbSession = AppContext.current();
			FidoCredentialDao dao = new FidoCredentialDao(dbSession, getAuthContext());
	
			String relyingPartyId = getServerConfig().getRpId();
			// Options are built only when no credential exists for this SecSignID's ID and the
			// configured RP ID. Otherwise the map holds just success=true, with no type or
			// requestOptions.
			if(dao.findByOrgAndRpId(secSignId.getId(), relyingPartyId, connection).isEmpty())
			{
				String name = getStringValue("displayName");
				// An empty displayName falls back to the user name, so user "alice" gives "alice
				// Fido Login". The same name is passed twice to the options.
				if(StringUtils.isEmpty(name))
					name = secSignId.getUserName() + " Fido Login";
		
				PublicKeyCredentialCreationOptions request = FidoProtocol
						.createRegistrationOptions(relyingPartyId, relyingPartyId, secSignId,
							secSignId.getUserName(), name, name, null,
							getServerConfig().getOrigin(),
							dao, connection);
				resultMap.put("type", "register");
				resultMap.put("requestOptions", request.toMap());
			}
			resultMap.put("success", Boolean.TRUE);
		}
		catch (Exception ex)
		{
			// Every failure in the block, including an ErrorCodeException from the calls above, is
			// logged and rethrown as an internal error.
			Logger.logError("An error occured when preparing a Fido Login for user:'" + secSignId.getUserName() + "'");
			throw createInternalError("An error occured when preparing the Fido login", ex);
		}
	}
	
	/**
	 * Handle response from the client <code>navigator.credentials.create()</code>
	 *
	 * @return true if the credential was registered
	 */
	public boolean completeFidoRegistration(SecSignID secSignId, AppContext session, Connection connection)
			throws ErrorCodeException
	{
		String type = getStringValue("type");
		if(!"register".equalsIgnoreCase(type))
			return false;
		String credentialId = getStringValue("credentialId");
		String clientData = getStringValue("clientDataJSON");
		String response = getStringValue("attestationObjectBase64");
		// All three values must be present; a missing one returns false instead of throwing.
		if(credentialId == null || clientData == null || response == null)
			return false;
		
		try
		{
			FidoCredentialDao dao = new FidoCredentialDao(session, getAuthContext());
			FidoProtocol.registerCredential(secSignId, credentialId, clientData, response, dao, connection);
			return true;
		}
		catch (Exception ex)
		{
			// A failed registration becomes an ErrorCodeException with the cause attached.
			throw new ErrorCodeException("Could not complete FIDO registration.", ex);
		}
	}


	/**
	 * HTTP PUT method is not supported.
	 */
	@Override
	protected void executePut(AppContext session, Connection connection)
			throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
