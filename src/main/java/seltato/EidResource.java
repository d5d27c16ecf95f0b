package seltato;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

/**
 * This is the REST request processor for the <u>E</u>lectronic <u>ID</u> (<b>EID</b>) based identification.
 * <p>
 * With any new call to this class a session ID is provided by the client to uniquely identify the Eid.
 * </p>
 */
public class EidResource extends RestRequestHandler 
{
	/**
	 * Set by executeGet and passed to EidPage in createPageResponse. It stays null on the
	 * SwitchBackToDesktop, Status and Abort paths, which return before assigning it.
	 */
	public String redirectUrl;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

	@Override
	protected List<CspDirective> getCspPolicies() {
		CspBuilder builder = buildContentSecurityPolicy();
		// Allows the page's scripts to open connections to the eID client on the user's own
		// machine.
		builder.addSource("connect-src", "http://" + AppContext.getConfig().getEidClientAddress());
		return builder.getDirectives();
	}

	/** The identification is run by visitors without a log-in (a sign-up, a signer of the portal). */
	@Override
	protected boolean isLoginRequired(Connection conn) {
		return false;
	}

	@Override
	protected List<HttpHeaderField> getExtraHeaders() {
		// Any origin may read these responses.
		return Collections.singletonList(HttpHeaderField.create("Access-Control-Allow-Origin", "*"));
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws SQLException, StatusException, ErrorCodeException 
	{
		// Is eID enabled at all?
		if(!appContext.getLicence().isEidEnabled()) {
			Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
			throw new ErrorCodeException("eID not enabled on the server.", 503);
		}

		// Without SwitchBackToDesktop this is the wizard flow and requires a valid eID session.
		// With it, only the result codes from the query are echoed back.
		if(!hasAnyParam("SwitchBackToDesktop")) {
			// Normal start of the web flow

			// Check the session ID in the parameters
			String sessionId = getStringValue("eidSessionId");
			if(sessionId == null) {
				// no sessionId set throw an error
				throw new ErrorCodeException("Parameters " + "eidSessionId"
						+ " is not set", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			// get the session from the cache
			AbstractServerSession openSession = appContext.getSessionStore().findSession(sessionId, getEffectiveOrgId());
			// The lookup is scoped to the effective organisation, so a session id from another
			// organisation is reported as not existing.
			if(openSession == null) {
				throw new ErrorCodeException("Session " + sessionId + " does not exist.", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			if(!(openSession instanceof EidServerSession)) {
				throw new ErrorCodeException("Session " + sessionId + " is not of type EidServerSession but " + openSession.getClass(), HttpURLConnection.HTTP_BAD_REQUEST);			
			}
			EidServerSession eidServerSession = (EidServerSession)openSession;
			// The session's orgId field holds the eID config type set in
			// startIdentificationSession (1 for SAML, 2 for OpenID Connect), not an organisation
			// id.
			resultMap.put("activeeidconfigtype", eidServerSession.getOrgId());

			if(hasAnyParam("Status")) {
				// Status request of the wizard
				String status = eidServerSession.getState().toString();
				boolean switchedToMobile = eidServerSession.isCompleted();
				resultMap.put("status", status);
				resultMap.put("switchedtomobile", switchedToMobile);
				Logger.logVerbose("The Status of eID Session " + sessionId + " is " + status + (switchedToMobile ? ". User switched to mobile browser." : ". User didn't switch to mobile browser yet."));
				// The redirect URL is sent only once the session has reached a final state,
				// SUCCESSFUL or FAILED.
				if( eidServerSession.getState() == EidSessionState.SUCCESSFUL
				|| eidServerSession.getState() == EidSessionState.FAILED) {

					String redirectUrl = eidServerSession.getRedirectUrl();
					resultMap.put("redirect", redirectUrl);
					Logger.logVerbose("Also sending redirect URL " + redirectUrl);
				}
				return;
			} else if(hasAnyParam("Abort")) {
				// Because the session is marked FAILED, the next Status poll also returns the
				// redirect URL.
				Logger.logVerbose("The user clicked on the abort button in the eID wizard.");

				eidServerSession.setIdentityAttributes(null);
				eidServerSession.setState(EidSessionState.FAILED);
				eidServerSession.setFailureReason("The user aborted the eID process.");

				return;
			}


			// Load config for the current OrgID from database
			EidConfigService configService = new EidConfigService(appContext, null);
			EidConfig eidConfig = configService.getConfig(getEffectiveOrgId(), conn);

			// The state is set on every page load, before the config type is checked below.
			eidServerSession.setState(EidSessionState.USER_OPENED_STARTING_PAGE);

			// The QR code URL from createSwitchQrCode carries this parameter. Marking the session
			// completed lets the desktop's Status poll report switchedtomobile as true.
			boolean switchedFromDesktop = isParamTrue("switchedfromdesktop");
			if(switchedFromDesktop) {
				eidServerSession.markCompleted();
			}


			// Check whether the browser runs on a mobile device
			boolean isMobileDevice = getClientInfo().isMobileUserAgent();

			// If the web page comes from a QR code, we assume it's a smartphone,
			// too
			if(switchedFromDesktop) {
				isMobileDevice = true;
			}
			// Build the tcTokenUrl depending on the active config type
			String baseUrl;
			
			if (eidServerSession.getOrgId() == 1)
			{
				// this is the SAML case
				baseUrl = EidConfigService.getServiceUrl(eidConfig);

				String tcTokenUrl = EidRequestHandler.buildTcTokenUrl(isMobileDevice, baseUrl, eidServerSession.getSessionId(), switchedFromDesktop);
				resultMap.put("tctokenurl", tcTokenUrl);
			}
			else if (eidServerSession.getOrgId() == 2)
			{
				// this is the OpenID connect case

				baseUrl = EidConfigService.getBaseUrl(eidConfig);

				// The nonce records where the request came from. For session "s1" it is
				// "s1@switchedfromdesktop" when opened from the QR code and "s1@" otherwise.
				// buildTcTokenUrl uses the bare session id instead.
				String nonce = eidServerSession.getSessionId() + "@" + (switchedFromDesktop ? "switchedfromdesktop" : "");

				String tcTokenUrl = EidOidcClient.buildAuthRequestUrl(eidConfig, eidServerSession.getSamlRequest(),
						true, nonce, eidServerSession.getRequestId());

				resultMap.put("tctokenurl", tcTokenUrl);
			}
			else
			{
				// This is reached after the state has already been set to
				// USER_OPENED_STARTING_PAGE.
				throw new ErrorCodeException("Active eID Config Type " + eidServerSession.getOrgId().intValue() + " is unknown.", HttpURLConnection.HTTP_BAD_REQUEST);
			}
			
			
			resultMap.put("backurl", eidServerSession.getBaseUrl());
			resultMap.put("ismobile", isMobileDevice);

			resultMap.put("de", getLanguage().equals("de"));
			
			// Generate QR code to switch to a mobile device
			String switchToMobileQrCodeBase64 = createSwitchQrCode(baseUrl, eidServerSession.getSessionId());
			resultMap.put("qrcode", switchToMobileQrCodeBase64);

			// Without a redirect user name the redirect is empty. Otherwise it is built from the
			// organisation's settings in the request language.
			if(eidServerSession.getRedirectUserName() == null) {
				this.redirectUrl = "";
			} 
			else {
				AppContext myAppContext = AppContext.getInstance();

				// retrieve settings
				SettingsAccessor settingsaccessor = myAppContext.getOrgSettings(getEffectiveOrgId());

				// Build redirectURL
				this.redirectUrl = settingsaccessor.buildRedirectUrl(eidServerSession.getRedirectUserName(), getLanguage());
			}
		}
		else {
			String major = getStringValue("ResultMajor");
			// A missing ResultMajor is shown as "ok"; ResultMinor may be null.
			if(major == null) {
				major = "ok";
			}
			this.resultMap.put("resultmajor", major);
			this.resultMap.put("resultminor", getStringValue("ResultMinor"));
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	public StringBuilder getTemplateBuilder() 
	{
		// The branch order mirrors executeGet, where SwitchBackToDesktop is also checked before
		// Status.
		if(hasAnyParam("SwitchBackToDesktop")) {
			StringBuilder stringBuilder = getTemplateBuilderFor("pattern/pattern_eid_switch_back_to_desktop.html");
			StringUtils.replacePlaceholders(stringBuilder, toStringMap(this.resultMap));
			return stringBuilder;
		}
		else if(hasAnyParam("Status")) {
			return null; //this output can not be templated
		} else {
			StringBuilder stringBuilder = getTemplateBuilderFor("pattern/pattern_eid.html");

			// Build page start
			StringUtils.fillTemplate(stringBuilder, toStringMap(this.resultMap), false);
			return stringBuilder;
		}
	}

	@Override
	public HtmlTemplatePage createPageResponse(Connection connection) {
		return new EidPage(this, redirectUrl, connection);
	}

	/**
	 * This is a utility method to quickly start/configure a new {@link EidServerSession}.
	 * 
	 * @param pathLoginPage relative path starting with a slash
	 * @param fallbackSessionId session id stored in the new eID session
	 * @return the new eID server session
	 */
	public static @NotNull EidServerSession startIdentificationSession(@NotNull SecSignIdWebServer webServer, @Nullable String webServerSessionId, @NotNull AuthRequestParams authRequestData, @NotNull String pathLoginPage, @Nullable String fallbackSessionId, @NotNull Connection conn) throws ErrorCodeException {
		// Is eID enabled at all?
		if(!AppContext.getInstance().getLicence().isEidEnabled()) {
			Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
			throw new ErrorCodeException("eID not enabled on the server.", 503);
		}

		// 1. Create a session to identify the user
		// relative path starts with a slash
		if(pathLoginPage == null || !pathLoginPage.startsWith("/")) {
			throw new ErrorCodeException("RedirectPath must start with a slash", HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// Load config for the current OrgID from database
		EidConfigService configService = new EidConfigService(AppContext.getInstance(), null);
		EidConfig eidConfig;
		try 
		{
			eidConfig = configService.getConfig(webServer.getEffectiveOrgId(), conn);
		} 
		catch (StatusException | SQLException e) 
		{
			throw new ErrorCodeException("Can't get eID config", HttpURLConnection.HTTP_BAD_REQUEST, e);
		}

		// The config type is null when the organisation has no eID config.
		Long configType = EidConfigService.getConfigType(eidConfig);
		if(configType == null) {
			throw new ErrorCodeException("eID config is not set for orgid " + webServer.getEffectiveOrgId(), HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// Check licence before identify.
		try {
			LicenceCounters.getInstance().checkEIdIdentification(1);
		} catch(LicenceCounterException e) {
			throw new ErrorCodeException("Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits", HttpURLConnection.HTTP_BAD_REQUEST, e);
		}

		try {
			// A session of any other type ends in a ClassCastException, which the catch below does
			// not cover.
			EidServerSession webServerSession = (EidServerSession)webServer.openSession(null, webServerSessionId, 21, false);
			webServerSession.setSamlRequest(authRequestData);
			// The config type is stored in the orgId field, and executeGet and buildTcTokenUrl
			// branch on it.
			webServerSession.setOrgId(configType);
			// The fallback session id is kept in the user name field.
			webServerSession.setUserName(fallbackSessionId);

			// build the redirect path
			if (configType.intValue() == 1)
			{
				// this is the SAML case
				webServerSession.setBaseUrl(EidConfigService.getServiceUrl(eidConfig) + pathLoginPage);
			}
			else if (configType.intValue() == 2)
			{
				// this is the OpenID connect case
				webServerSession.setBaseUrl(EidConfigService.getBaseUrl(eidConfig) + pathLoginPage);
				// Only the OpenID Connect flow gets a random request id, which is later passed to
				// buildAuthRequestUrl. For any other type no base URL is set.
				webServerSession.setRequestId( EidOidcClient.generateRandomToken() );
			}

			Logger.logVerbose("Started eID server session for the identification flow (" + EidConfigTypeDao.getTypeName(configType.intValue()) + ") of user " + webServerSessionId + ". RequestAttributes: " + authRequestData + ". RedirectURL: " + webServerSession.getBaseUrl());
			return webServerSession;
		}
		catch(ErrorCodeException e) {
			throw new ErrorCodeException("Can't create eID server session", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * This is a utility method to quickly display the eID call button with the default authorize call.
	 * 
	 * @param eidServerSession the session needed for the wizard page
	 * @param configType the id used to load the config from the DB
	 * @param conn a connection
	 * @return TcTokenUrl for the current session
	 */
	public static String buildTcTokenUrl(@NotNull EidServerSession eidServerSession, @NotNull Long configType, @NotNull Connection conn) throws ErrorCodeException
	{
		// Load config from database
		EidConfigService configService = new EidConfigService(AppContext.getInstance(), null);
		EidConfig eidConfig;
		try {
			// The configType argument is the key for loading the config, while the branch below
			// uses the type stored in the session.
			eidConfig = configService.getConfig(configType, conn);
		} catch (StatusException | SQLException e) {
			throw new ErrorCodeException("Can't get tcTokenURL for eID flow.", HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
		if (eidServerSession.getOrgId() == 1)
		{
			// This is the SAML flow
			return EidRequestHandler.buildRequestUrl(EidConfigService.getServiceUrl(eidConfig), eidServerSession.getSessionId(), false);
		}
		else if (eidServerSession.getOrgId() == 2)
		{
			// This is the OpenID connect flow
			String nonce = eidServerSession.getSessionId();
			return EidOidcClient.buildAuthRequestUrl(eidConfig, eidServerSession.getSamlRequest(), false, nonce,
					eidServerSession.getRequestId());
		}
		else
			throw new ErrorCodeException("Active eID config type is not supported: " + eidServerSession.getOrgId(), HttpURLConnection.HTTP_UNAVAILABLE);
	}

	/**
	 * Generate a QR code that can be scanned to switch over to mobile
	 */
	private static String createSwitchQrCode(String baseUrl, String sessionId) throws ErrorCodeException {
		// For base "B" and session "s1" this gives
		// "B/rest/v2/Eid?eidSessionId=s1&switchedfromdesktop#intro". Opening it reaches executeGet
		// with switchedfromdesktop set.
		String switchToMobileUrl =
				baseUrl  +
				"/rest/v2/Eid" + "?" +
				"eidSessionId" + "=" + sessionId + "&" +
				"switchedfromdesktop" + "#intro";

		Logger.logVerbose("Generating eID switch to mobile device QR code for " + switchToMobileUrl);
		BufferedImage switchToMobileQrCode = ImageDownloader.createQrCode(switchToMobileUrl);
		try {
			// The image bytes are returned as Base64, which executeGet stores under "qrcode". Any
			// conversion failure becomes an ErrorCodeException.
			return Base64Encoder.encode(ImageUtils.toBytes(switchToMobileQrCode));
		} catch (Exception e) {
			Logger.logError("Could not convert QR code to base64.");
			throw new ErrorCodeException("Failed to create QR code", e);
		}
	}

}
