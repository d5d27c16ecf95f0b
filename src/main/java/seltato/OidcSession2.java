package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

/**
 * An OIDC login session. After authentication it ends and returns a redirect to the client
 * carrying a new authorization code.
 */
public class OidcSession2 extends AuthSession
{

	/** The external GUID of the user for which this object is used. */
	private String externalGuid;

	/** The domain of the user for which this object is used.*/
	private String authDomain;

	/** The SecSign ID realm name of the user for which this object is used. */
	private String authRealm;

	/** The OpenID Connect Client for which a login is requested. */
	private OidcClient oidcClient;

	/** The OpenID Connect "state" parameter, appended to the redirect URL if set. */
	private String oidcState;

	public OidcSession2(String nativeSessionId, String sessionId, InetAddress remoteAddr, String userAgent,
			Long onBoardingTimeOut)
	{
		super(nativeSessionId, sessionId, remoteAddr, userAgent, onBoardingTimeOut);
	}

	@Override
	protected Map<String, Object> completeAuthentication(String referer, SecSignIdWebServer webServer, AppContext context,
			Connection conn) throws ErrorCodeException
	{
		super.completeAuthentication(referer, webServer, context, conn);

		// The session is ended before the redirect is built, so a failure in the permission check
		// comes after the end.
		end();
		return updateStepSigners(referer, conn);
	}



	/**
	 * action is used only in the log message. The single map key "sendredirect" holds the client
	 * URL.
	 */
	@Override
	protected Map<String, Object> updateStepSigners(String action, Connection conn) throws ErrorCodeException
	{
		try
		{
			Map<String, Object> valMap = new HashMap<>();
			valMap.put("sendredirect", createAuthorizationRedirect(conn));
			return valMap;
		}
		catch (OAuthException ex)
		{
			Logger.logError("OAuthException on getOAuthTokenRedirectUri for User to the connected service '" + action + "'");
			throw new ErrorCodeException(ex.getMessage(), ex);
		}
	}

	/**
	 * The permission check runs before any OAuth session is created. A refused or failed check
	 * throws an OAuthException with code 3 and no code is issued.
	 */
	public String createAuthorizationRedirect(Connection conn) throws OAuthException
	{
		String secSignId = getSecSignId();

		// Then check whether the SecSign ID has permission for this OIDC client.
		Logger.logVerbose("Check permissions of SecSignID '" + secSignId
				+ "' to generate an OAuth authorization code.");

		OidcClientUsrGroupDao clientUsrGroupDao = new OidcClientUsrGroupDao(AppContext.getInstance(), null);
		try
		{
			// configure() must have set oidcClient before this point.
			if (!clientUsrGroupDao.isSecSignIdAllowed(oidcClient.getId().longValue(), secSignId, getOrgId(), conn))
			{
				throw new OAuthException("The SecSign ID '" + secSignId
						+ "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
						+ oidcClient.getId() + ".", 3);
			}
		}
		catch (StatusException e)
		{
			throw new OAuthException("Could not check in the database if the SecSign ID '" + secSignId
					+ "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
					+ oidcClient.getId() + ".", 3, e);
		}

		AuthSession2 jws2Session = getAuthSession();
		// isLocalUser stays null when no AuthSession2 is attached.
		Boolean isLocalUser = jws2Session == null ? null : jws2Session.isLocalUser();

		// Create the OAuth session object.
		OAuthSession oauthSession = OAuthSessionManager.getInstance().createSession(
				secSignId,
				externalGuid,
				authDomain,
				authRealm,
				oidcClient,
				isLocalUser,
				getLdapDirId()
		);

		// Create the redirect URL.
		String redirectUriWithParams = oidcClient.getRedirectUri();
		// A URI that already has a query gets "&code=…", otherwise "?code=…". A '?' at index 0
		// counts as absent.
		if (redirectUriWithParams.indexOf('?') > 0)
		{
			redirectUriWithParams += '&';
		}
		else
		{
			redirectUriWithParams += '?';
		}

		redirectUriWithParams += "code=" + oauthSession.getAuthCode().getValue();

		// Add the "state" OIDC parameter to the URL, if one was sent with the request by the OIDC client.
		if (null != oidcState)
		{
			// oidcState is appended exactly as received, with no encoding.
			redirectUriWithParams += "&state=" + oidcState;
		}

		Logger.logInfo("SecSign ID with the external GUID " + externalGuid
				+ " has authenticated. Redirecting the browser to '" + redirectUriWithParams
				+ "' as specified in the OpenID Connect Authorize request.");

		return redirectUriWithParams;
	}

	@Override
	public boolean setUp(SecSignID secSignID, SecSignIdWebServer webServer, AppContext authCtx, Connection conn) throws ErrorCodeException
	{
		super.setUp(secSignID, webServer, authCtx, conn);

		return true;
	}

	@Override
	public void setLoginName(String sessionName)
	{
		super.setLoginName(sessionName);
	}

	/**
	 * Overwrites all fields. A null oidcState leaves the state parameter out of the redirect.
	 */
	public void configure(String externalGuid, String authDomain, String authRealm, OidcClient client, String oidcState)
	{
		this.externalGuid = externalGuid;
		this.authDomain = authDomain;
		this.authRealm = authRealm;
		this.oidcClient = client;
		this.oidcState = oidcState;
	}

	@Override
	public String getClientId()
	{
		// Null until configure() has supplied a client.
		return oidcClient != null ? oidcClient.getClientId() : null;
	}

	@Override
	public String getClientSecret()
	{
		return oidcClient != null ? oidcClient.getSecret() : null;
	}

	@Override
	public byte[] getClientKey()
	{
		return oidcClient != null ? oidcClient.getClientKey() : null;
	}

	@Override
	public String getLoginDescription()
	{
		return oidcClient != null ? oidcClient.getLoginDescription() : null;
	}

	@Override
	public byte[] getLoginLogo()
	{
		return oidcClient != null ? oidcClient.getLoginLogo() : null;
	}
}
