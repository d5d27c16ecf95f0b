/*
 * Answers GET requests for the login page. With "tenantredirect", it continues a login started at
 * the parent org by finding that org's session. A caller who is already logged in is redirected,
 * or logged in via SSO when SSO is allowed. Otherwise the "info" path returns page settings from
 * addLoginPageSettings. Any other request may start a login from a one-time password and attach
 * the redirect target to a login session, opening one if needed. It also lists active OIDC and
 * SAML brokers and flags when no users exist.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserIdOtp;

public class LoginPageHandler extends RestRequestHandler implements ProtectedPageHandler {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return GET_METHODS;
	}

	@Override
	protected void executeGet(AppContext session, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		if (hasParameter("tenantredirect")) {
			// The "id" parameter is a session id, looked up in the parent org's session store.
			final String id = getParameter("id");
			if (!OrgDao.isTenant(getOriginId(), conn))
				throw new ErrorCodeException("Login: Failed to redirect the login to the tenant. The hostname belongs to an org and not a tenant.", 400);

			Long parentOrgId = OrgDao.getParentOrgId(getOriginId(), conn);
			AbstractServerSession conWrapper = session.getSessionStore().findSession(id, parentOrgId);
			// The session must exist, be of type 14 (the type openSession uses below) and belong
			// to the parent org; otherwise the response is 400.
			if (conWrapper == null || conWrapper.getType() != 14 || !conWrapper.getOrgId().equals(parentOrgId))
				throw new ErrorCodeException("Login: Failed to redirect the login to the tenant.", 400);

			AuthSession authSession = (AuthSession)conWrapper;
			String savedIdentity = loadIdProfile(authSession.getLoginSecSignId(), true, session, conn);
			resultMap.putAll(authSession.loginTenantUser(savedIdentity, this, session, conn));
			return;
		}
		String redirectTarget = getRedirectTarget();
		AbstractServerSession currentSession = getCurrentServerSession();
		// A logged-in caller without an AuthSession is sent to the redirect target or to "/". If
		// the caller has an AuthSession but SSO is not allowed, processing falls through to the
		// normal page.
		if (currentSession != null && currentSession.isLoggedIn()) {
			if (serverSession == null || !(serverSession instanceof AuthSession)) {
				resultMap.clear();
				if (StringUtils.hasText(redirectTarget))
					resultMap.put("sendredirect", redirectTarget);
				else
					resultMap.put("sendredirect", "/");
				return;
			}
			AuthSession authSession = (AuthSession)serverSession;
			if (AuthSession.isSsoAllowed()) {
				String savedIdentity = loadIdProfile(currentSession.getSecSignIdBo(), true, session, conn);
				resultMap.putAll(authSession.loginWithSso(savedIdentity, this, conn));
				return;
			}
		}
		// The hasPathParams check guards getParam(0).
		if (hasPathParams() && getParam(0).equalsIgnoreCase("info")) {
			addLoginPageSettings(session, conn);
		}else {
			final Long orgId = getEffectiveOrgId();

			if (hasParameter("otp")) {
				String otpParam = getParameter("otp");
				final UserIdOtpDao otpDao = new UserIdOtpDao(session, getAuthContext());
				List<UserIdOtp> otps = otpDao.findByOtp(otpParam, conn);
				// A login starts only when exactly one entry matches the one-time password. Zero
				// or several matches are ignored, and the page is built as usual.
				if (otps.size() == 1) {
					AuthSession authSession = (AuthSession) SessionFactory.createFromOtp(otps.get(0), this, session, conn);
					// The new session's id becomes the request's session token before its steps
					// run.
					setSessionToken(authSession.getSessionId());
					resultMap.putAll(authSession.runSteps(null, null, null, this, session, conn));
				}
			}
			if (StringUtils.hasText(redirectTarget)) {
				// A type-14 session is opened only when a redirect target exists and no session is
				// bound yet.
				if (serverSession == null) {
					serverSession =  openSession(null, null, 14, true);
					setSessionToken(serverSession.getSessionId());
				}

				// The stored redirect URL is written only when it differs from the target.
				if (serverSession instanceof AuthSession && !StringUtils.safeEquals(((AuthSession)serverSession).getSsoRedirectUrl(), redirectTarget)) {
					((AuthSession)serverSession).setSsoRedirectUrl(redirectTarget);
				}
			}

			if (orgId != null) {
				String baseUrl = OrgConfigDao.getBaseUrl(orgId);
				// Without a base URL, "/" is used so the broker URLs below are still built.
				if (StringUtils.isEmpty(baseUrl)) {
					Logger.logWarning("No base url configured for org '"+orgId+"'. Check org config or properties.");
					baseUrl = "/";
				}

				final List<OidcIdentityProv> oidcProviders = loadOidcProviders(orgId, session, conn);
				if (!oidcProviders.isEmpty()) {
					List<String> providerNames = new ArrayList<String>();
					for (OidcIdentityProv prov : oidcProviders) {
						providerNames.add(prov.getName());
					}
					resultMap.put("oidcauthurl", LoginUrlBuilder.joinPath(baseUrl, new String[] { "OpenIDIdentityBrokerAuthorization/" }));
					// Provider names are joined with commas. For example, providers "A" and "B"
					// give "A,B".
					resultMap.put("activeoidcprovider", StringUtils.join(providerNames, ","));
				}
				final List<SamlIdentityProv> samlProviders = loadSamlProviders(orgId, session, conn);
				if (!samlProviders.isEmpty()) {
					List<String> providerNames = new ArrayList<String>();
					for (SamlIdentityProv prov : samlProviders) {
						providerNames.add(prov.getName());
					}
					resultMap.put("samlauthurl", LoginUrlBuilder.joinPath(baseUrl, new String[] { "SamlIdentityBrokerAuthorization/" }));
					resultMap.put("activesamlprovider", StringUtils.join(providerNames, ","));
				}
			}
			final long certificateUsers = countCertificateUsers(conn);
			final long secSignIds = countSecSignIds(conn);
			// The flag is set only when both counts are zero. If either count is 1 or more, the
			// key is left out.
			final boolean createSuperadmin = certificateUsers < 1 && secSignIds < 1;
			if (createSuperadmin)
				resultMap.put("createsuperadim", true);
		}
	}

	/**
	 * Adds the sign-up and signature-validator switches, the theme and the method-change setting.
	 * When the bound session is an AuthSession, it also adds that session's title, description,
	 * user name and Base64 logo.
	 */
	private final void addLoginPageSettings(AppContext session, Connection conn) throws SQLException, StatusException, ErrorCodeException {
		final Long orgId = getEffectiveOrgId();
		final SignUpConf signUpConf = SecPkiSessionRegistry.getInstance().getSignUpConfDao().findByOrgId(orgId);
		boolean pubSignUp = false;
		if (signUpConf != null)
			pubSignUp = signUpConf.getPubSignUpPath() != 0;
		resultMap.put("pubSignUpPage", pubSignUp);

		boolean pubSignatureValidator = session.getLicense().isPublicSignatureValidatorEnabled();
		resultMap.put("pubSigVerificationPage", pubSignatureValidator);
		if (pubSignatureValidator)
			resultMap.put("pubSigVerificationPageUrl", "/rest/signatureportal/v1/ui/SignatureValidatorPublic");
		else
			resultMap.put("pubSigVerificationPageUrl", null);

		final CustomLayout custLayout = session.getOrgSettings(orgId).getCustomLayout();
		if (custLayout != null)
			resultMap.put("custlayout", custLayout.getThemeName());

		try {
			// If loading fails, the error is logged and "globalmethodchange" is left out of the
			// response.
			final boolean useDevice = loadUserConfig(orgId, session).getTrustDvcNeedForLgn();
			resultMap.put("globalmethodchange", !useDevice);
		}catch(StatusException | SQLException e) {
			Logger.logException(e, "Failed to load the setting for active trusted devices from the database!");
		}

		if (serverSession instanceof AuthSession) {
			final AuthSession authSession = (AuthSession)serverSession;
			resultMap.put("logintitle", authSession.getLoginTitle());
			resultMap.put("logindescription", authSession.getLoginDescription());
			resultMap.put("username", authSession.getLoginUserName());
			byte[] logo = authSession.getLoginLogo();
			if (logo != null && logo.length > 0) {
				resultMap.put("loginlogo", Base64Codec.encode(logo));
			}
			// "nomethodchange" is set only when the session is ready and does not have multiple
			// allowed methods.
			if (authSession.isSessionReady()) {
				if (!authSession.hasMultipleAllowedMethods())
					resultMap.put("nomethodchange", Boolean.TRUE);
			}
		}
	}

	@Override
	protected void executePost(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext session, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * Returns an empty list when the license disables the OIDC broker or the lookup fails; it
	 * never returns null. Lookup exceptions are logged and not rethrown.
	 */
	private static List<OidcIdentityProv> loadOidcProviders(Long originId, AppContext session, Connection conn) {
		if (session.getLicense().isOidcBrokerEnabled()) {
			final OidcIdentityProvDao dao = new OidcIdentityProvDao(session, null);
			List<OidcIdentityProv> provList = null;
			try {
				provList = dao.listProvidersByState(true, originId, conn);
			} catch (Exception e) {
				Logger.logException(e);
			}
			if (provList == null) {
				provList = Collections.emptyList();
			}
			return provList;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Same contract as loadOidcProviders, but for SAML brokers gated by the SAML broker license
	 * flag.
	 */
	private static List<SamlIdentityProv> loadSamlProviders(Long originId, AppContext session, Connection conn) {
		if (session.getLicense().isSamlBrokerEnabled()) {
			final SamlIdentityProvDao dao = new SamlIdentityProvDao(session, null);
			List<SamlIdentityProv> provList = null;
			try {
				provList = dao.findByCriteria(null, true, originId, conn);
			} catch (Exception e) {
				Logger.logException(e);
			}
			if (provList == null) {
				provList = Collections.emptyList();
			}
			return provList;
		}
		return Collections.emptyList();
	}

}
