package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Country;

/**
 * A sign-me API session.
 *
 */
final class SignMeApiSession
{
	/**
	 * Replaced by refreshSession(), authorizeProcess() and authorizeProcessStep2(). Every request
	 * reads it through buildSecurityHeader().
	 */
	private                   String       accessToken        ;
	/**
	 * Start of the ten-minute window checked in refreshSession().
	 */
	private                   Date         lastRefreshTime    ;
	private final             Date         createdTime        ;
	private final             Long         accountId          ;

	/**
	 * Always the fixed address set in login(). It is sent in every security header of the session.
	 */
	private final             String       clientIpAddress    ;
	private final             String       apiEndpoint        ;
	private final             String       username           ;
	/**
	 * The basic auth password. Null means requests carry no Authorization header.
	 */
	private final             String       pin                ;

	/**
	 * Constructor. The caller must already have executed the first two logins with sign-me.
	 * 
	 * @param accessToken The access token returned by sign-me at the end of the second login request.
	 * @param clientIpAddress The signer's client IP address.
	 * @param apiEndpoint The sign-me API end point.
	 * @param username The user name for HTTP basic authorization.
	 * @param pin The password for HTTP basic authorization. May be null.
	 * @param accountId The account ID of this session.
	 */
	private SignMeApiSession(String accessToken, String clientIpAddress, String apiEndpoint, String username, String pin, Long accountId)
	{
		Logger.logVerbose("Create new SignMeApiSession for api end point '" + apiEndpoint + "'.");
		// Only login() calls this constructor, and only after both login steps have succeeded.
		this.accessToken = accessToken;
		this.clientIpAddress = clientIpAddress;
		this.apiEndpoint = apiEndpoint;
		this.username = username;
		this.pin = pin;
		this.accountId = accountId;
		// Both times start at the same moment. createdTime never changes, while lastRefreshTime is
		// replaced by later calls.
		createdTime = lastRefreshTime = new Date();
	}

	/**
	 * Sends the first and second login requests to sign-me and creates a new session instance upon success.
	 * 
	 * @param apiEndpoint The sign-me API end point.
	 * @param basicAuthUser The user name used for HTTP basic authorization to login the client.
	 * @param basicAuthPassword The password for the basic auth user.
	 * @param username The username at sign-me.
	 * @param password The password of the user at sign-me.
	 * @param rolename Name of the role as of the sign-me API.
	 * @param accountId The account ID to use.
	 * @return The new SignMeApiSession instance created upon successful login with sign-me.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	static synchronized SignMeApiSession login(String apiEndpoint, String basicAuthUser, String basicAuthPassword, String username, String password, String rolename, Long accountId) throws ErrorCodeException, SignMeException
	{
		// This method is static synchronized, so concurrent logins run one after another. It locks
		// the class, not a session.
		Logger.logInfo("Create signme client for '" + apiEndpoint + "' using http basic auth account '" + basicAuthUser + "'.");
		// The same fixed client address goes into the Login request and is stored for all security
		// headers of the session.
		String clientIpAddress = "127.0.0.1";
		String tokenType = "UIDPW"; // NOSONAR

		// Step 1: Begin challenge protocol with role-based sign-me function authorization
		XmlElement loginRequest = new XmlElement("signme", "Login");

		XmlElement clientIpAddressNode = new XmlElement(null, "clientIpAddress");
		clientIpAddressNode.addText(new XmlText(clientIpAddress));
		loginRequest.addChild(clientIpAddressNode);

		XmlElement rolenameNode = new XmlElement(null, "roleName");
		rolenameNode.addText(new XmlText(rolename));
		loginRequest.addChild(rolenameNode);

		XmlElement authenticationTokenSelectorNode = new XmlElement(null, "authenticationTokenSelector");
		loginRequest.addChild(authenticationTokenSelectorNode);

		XmlElement authenticationTokenTypeNode = new XmlElement("signme-types", "authenticationTokenType");
		authenticationTokenTypeNode.addText(new XmlText(tokenType));
		authenticationTokenSelectorNode.addChild(authenticationTokenTypeNode);

		XmlElement usernameNode = new XmlElement("signme-types", "username");
		usernameNode.addText(new XmlText(username, true));
		authenticationTokenSelectorNode.addChild(usernameNode);

		// API revision required by this client
		String apiRevision = "9310";
		XmlElement apiRevisionNode = new XmlElement(null, "requiredIfRevision");
		apiRevisionNode.addText(new XmlText(apiRevision));
		loginRequest.addChild(apiRevisionNode);

		XmlElement loginResponseEnvelope = sendSoapRequest(loginRequest, apiEndpoint, basicAuthUser, basicAuthPassword);

		// Step 2: Extract the sign-me access token returned by the sign-me API
		XmlElement loginResponse;
		try {
			// The envelope variable holds the SOAP body returned by sendSoapRequest().
			loginResponse = loginResponseEnvelope.getChild("LoginResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the LoginResponse node in sign-me's LoginResponse '" + loginResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == loginResponse)
			throw new ErrorCodeException("LoginResponse node not found in the sign-me's LoginResponse '" + loginResponseEnvelope + "'.");

		XmlElement accessTokenGrantElement;
		try {
			accessTokenGrantElement = loginResponse.getChild("accessTokenGrant");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the accessTokenGrant node in sign-me's LoginResponse '" + loginResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == accessTokenGrantElement)
			throw new ErrorCodeException("accessTokenGrant node not found in the sign-me's LoginResponse '" + loginResponseEnvelope + "'.");

		SignMeAccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new SignMeAccessTokenGrant(accessTokenGrantElement);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the accessTokenGrant node in sign-me's LoginResponse '" + loginResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}

		String accessToken = accessTokenGrant.getAccessToken();
		long grantedAtLong = accessTokenGrant.getTokenGrantedAt();
		long validityDurationLong = accessTokenGrant.getValidityDuration();
		Logger.logVerbose("Sign-me login returned an access token for step 2 which was granted " +
		                  (grantedAtLong - System.currentTimeMillis()) + " ms ago and is valid for " + validityDurationLong + " ms.");
		// In the first grant, authenticationData is the password salt. A null decode result is
		// treated as a missing node.
		byte[] passwordSaltBytes = Base64Codec.decode(accessTokenGrant.getAuthenticationData());
		if (null == passwordSaltBytes)
			throw new ErrorCodeException("authenticationData node (password node) not found in the sign-me's accessTokenGrant '" + accessTokenGrantElement + "'.");
		Logger.logVerbose("Password salt for sign-me LoginStep2: " + HexUtil.toHex(passwordSaltBytes));

		// Step 3: Build the LoginStep2 request. It contains the security header with the access token we acquired above.
		XmlElement loginStep2Request = new XmlElement("signme", "LoginStep2");

		// LoginStep2 is authorized with the token from the first response. That token is used only
		// for this request; the session keeps the token from the second response.
		loginStep2Request.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		// Hash of the salt followed by the password
		Sha512Digest digest = new Sha512Digest();
		// The salt has to go into the digest before the password. The value sent is
		// Base64(SHA-384(salt followed by the UTF-8 bytes of the password)). Swapping the two
		// updates or using another charset produces a different hash.
		digest.update(passwordSaltBytes);
		digest.update(password.getBytes(StandardCharsets.UTF_8));
		// A SHA-384 digest is 48 bytes, which Base64 encodes to exactly 64 characters with no
		// padding.
		String passwordHash = Base64Codec.encode(digest.digest());

		XmlElement authenticationDataNode = new XmlElement(null, "authenticationData");
		authenticationDataNode.addText(new XmlText(passwordHash));
		loginStep2Request.addChild(authenticationDataNode);

		// Step 4: Send the LoginStep2 request to sign-me
		XmlElement loginStep2Envelope = sendSoapRequest(loginStep2Request, apiEndpoint, basicAuthUser, basicAuthPassword);

		XmlElement loginStep2Response;
		try {
			loginStep2Response = loginStep2Envelope.getChild("LoginStep2Response");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the LoginResponse node in sign-me's LoginStep2Response '" + loginStep2Envelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == loginStep2Response)
			throw new ErrorCodeException("LoginResponse node not found in the sign-me's LoginStep2Response '" + loginStep2Envelope + "'.");

		XmlElement accessTokenGrantElementStep2;
		try {
			accessTokenGrantElementStep2 = loginStep2Response.getChild("accessTokenGrant");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the accessTokenGrant node in sign-me's LoginStep2Response '" + loginStep2Envelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == accessTokenGrantElementStep2)
			throw new ErrorCodeException("accessTokenGrant node not found in the sign-me's LoginStep2Response '" + loginStep2Envelope + "'.");

		SignMeAccessTokenGrant accessTokenGrantStep2;
		try {
			accessTokenGrantStep2 = new SignMeAccessTokenGrant(accessTokenGrantElementStep2);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the accessTokenGrant node in sign-me's LoginStep2Response '" + loginStep2Envelope + "': " + pEx.getMessage(), pEx);
		}

		// This second token is the one the new session starts with.
		String accessTokenStep2 = accessTokenGrantStep2.getAccessToken();
		grantedAtLong = accessTokenGrantStep2.getTokenGrantedAt();
		validityDurationLong = accessTokenGrantStep2.getValidityDuration();
		Logger.logVerbose("Sign-me login returned an access token which was granted " +
		                  (grantedAtLong - System.currentTimeMillis()) + " ms ago and is valid for " + validityDurationLong + " ms.");

		// The basic auth user and password are stored as this session's username and pin, so every
		// later request through sendRequest() sends the same basic authorization. A null password
		// here means no later request carries an Authorization header.
		return new SignMeApiSession(accessTokenStep2, clientIpAddress, apiEndpoint, basicAuthUser, basicAuthPassword, accountId);
	}

	/**
	 * Build the security header for most of the requests to the sign-me API.
	 * 
	 * @param accessToken The access token returned by the sign-me API upon a successful login.
	 * @param clientIpAddress The signer's client IP address.
	 * @return The security header node.
	 */
	private static XmlElement buildSecurityHeader(String accessToken, String clientIpAddress)
	{
		Logger.logVerbose("Create security header.");
		// The token placed here is whatever the session holds at call time. Callers build the
		// header inside their synchronized method so it matches the token in use.
		XmlElement securityHeader = new XmlElement(null, "securityHeader");
		XmlElement accessTokenNode = new XmlElement("signme-types", "accessToken");
		accessTokenNode.addText(new XmlText(accessToken));
		securityHeader.addChild(accessTokenNode);
		XmlElement clientIpAddressNode = new XmlElement("signme-types", "clientIpAddress");
		clientIpAddressNode.addText(new XmlText(clientIpAddress));
		securityHeader.addChild(clientIpAddressNode);
		return securityHeader;
	}

	/**
	 * Send any request to the sign-me API using the end point and credentials of this session.
	 * 
	 * @param request The SOAP request to send. It must be already finished.
	 * @return The SOAP body of the response, which contains exactly one child.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	private final XmlElement sendRequest(XmlElement request) throws ErrorCodeException, SignMeException
	{
		// Uses the credentials stored at login, so every operation after login sends the same
		// basic authorization.
		return sendSoapRequest(request, apiEndpoint, username, pin);
	}

	/**
	 * Send any request to the sign-me API.
	 * 
	 * @param request The SOAP request to send. It must be already finished.
	 * @param apiEndpoint The sign-me API end point.
	 * @param httpBasicAuthUsername The user name used for HTTP basic authorization to login the client.
	 * @param httpBasicAuthPassword The password for the basic auth user. If null, no basic authorization is sent.
	 * @return The SOAP body of the response, which contains exactly one child.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	private static XmlElement sendSoapRequest(XmlElement request, String apiEndpoint, String httpBasicAuthUsername, String httpBasicAuthPassword) throws ErrorCodeException, SignMeException
	{
		XmlElement soapRequestEnvelope = new XmlElement("soapenv", "Envelope");
		soapRequestEnvelope.addNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		// Every prefix used when building requests (soapenv, signme, signme-types) must be
		// declared on this envelope. Elements created with a null prefix are written without one.
		soapRequestEnvelope.addNamespace("signme", "https://www.sign-me.de/api/v2");
		soapRequestEnvelope.addNamespace("signme-types", "https://www.sign-me.de/api/v2/types");

		XmlElement body = new XmlElement("soapenv", "Body");
		soapRequestEnvelope.addChild(body);

		body.addChild(request);

		StringBuilder soapEnvelopeBuilder = new StringBuilder();
		// The XML declaration is prepended by hand and says UTF-8. The envelope is encoded as
		// UTF-8 below and sent with a matching content type.
		soapEnvelopeBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		try {
			soapEnvelopeBuilder.append(soapRequestEnvelope.serialize());
		}
		catch (Exception eIo) {
			throw new ErrorCodeException("Could not encode the SOAP envelope for sign-me: " + eIo.getMessage(), 0, eIo);
		}
		String soapEnvelope = soapEnvelopeBuilder.toString();

		Map<String, String> headerMap = new HashMap<>();
		// Without a password no Authorization header is sent, and the user name is not used.
		if (null != httpBasicAuthPassword)
		{
			String authString = "Adding PIN auth to a SOAP request to sign-me.";
			Logger.logInfo(authString);
			String rawAuth = httpBasicAuthUsername + ":" + httpBasicAuthPassword;
			// Example: user "user" with password "pw" gives the header value "Basic dXNlcjpwdw==".
			String b64Auth = new String(Base64Codec.encode(rawAuth.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8);
			headerMap.put("Authorization", "Basic " + b64Auth);
		}
		headerMap.put("Accept", "text/xml, multipart/related");
		// Empty SOAPAction header
		headerMap.put("SOAPAction", "\"\"");

		String httpMethod = "POST";
		byte[] body1 = soapEnvelope.getBytes(StandardCharsets.UTF_8);
		Logger.logFine("Sending a SOAP request to sign-me at '" + apiEndpoint + "':\n" + soapEnvelope);
		AppContext appContext = AppContext.getInstance();
		HttpResponse response;
		try {
			String contentType = "text/xml; charset=utf-8";
			boolean useJdkUrlConn = appContext.getServerOptions().isUseJdkUrlConnection();
			// Proxy, timeouts and the connection choice are read from the application context on
			// every call, so configuration changes apply from the next request on.
			response = HttpRequest.httpRequest(apiEndpoint, httpMethod, headerMap, body1, contentType, false, useJdkUrlConn,
			                                   appContext.getProxy(), appContext.getConnectTimeout(), appContext.getReadTimeout(), null, false);
		}
		catch (Exception ex) {
			// Every failure while sending is wrapped into an ErrorCodeException, including
			// unchecked exceptions.
			throw new ErrorCodeException("Could not send a SOAP request to sign-me at '" + apiEndpoint + "': " + ex.getMessage(), ex);
		}
		XmlElement soapResponseEnvelope;
		try {
			soapResponseEnvelope = XmlParser.parse(response.getBody(), response.getContentType(), true);
		}
		catch (Exception eParse) {
			throw new ErrorCodeException("Could not parse the SOAP response envelope from sign-me at '" + apiEndpoint + "': " + eParse.getMessage(), eParse);
		}
		Logger.logFine("sign-me's SOAP response:\n" + soapResponseEnvelope);

		try {
			XmlElement soapBody = soapResponseEnvelope.getChild("Body");
			if (null == soapBody)
				throw new ParseException("Did not find the body node in the SOAP response envelope from sign-me at '" + apiEndpoint + "'.", 0);

			XmlElement soapFault = soapBody.getChild("Fault");
			if (null != soapFault) {
				StringBuilder faultInfo = new StringBuilder();
				XmlElement faultcode = soapFault.getChild("faultcode");
				if (null != faultcode) {
					faultInfo.append("faultcode: ").append(faultcode.getText());
					faultcode.getText();
				}
				XmlElement faultstring = soapFault.getChild("faultstring");
				String description = null;
				if (null != faultstring) {
					faultInfo.append(", faultstring: ").append(faultstring.getText());
					description = faultstring.getText();
				}
				XmlElement detailNode = soapFault.getChild("detail");
				String detailedErrorId = null;
				String filteredDescription = null;
				if (null != detailNode) {
					faultInfo.append(", detail: ").append(detailNode);
					XmlElement signMeExceptionNode = detailNode.getChild("SignMeException");
					if (null != signMeExceptionNode) {
						XmlElement detailedErrorIdNode = signMeExceptionNode.getChild("detailedErrorId");
						if (null != detailedErrorIdNode)
							detailedErrorId = detailedErrorIdNode.getText();
						XmlElement errorMessageNode = signMeExceptionNode.getChild("errorMessage");
						if (null != errorMessageNode)
							filteredDescription = errorMessageNode.getText();
					}
				}
				if (null != detailedErrorId) {
					Logger.logError("Received a SOAP fault with detailedErrorId " + detailedErrorId + " from sign-me at '" + apiEndpoint + "': " + faultInfo);
					// Only a fault whose detail carries a detailedErrorId becomes a
					// SignMeException. The detail's errorMessage is preferred over the faultstring
					// as its text. This exception is not a ParseException, so it passes the catch
					// below unchanged.
					throw new SignMeException(filteredDescription != null ? filteredDescription : description, detailedErrorId);
				}
				// A fault without a detailedErrorId is treated as a parse error and reaches the
				// caller as an ErrorCodeException through the catch below.
				throw new ParseException("Received a SOAP fault from sign-me at '" + apiEndpoint + "': " + faultInfo, 0);
			}

			// Anything other than exactly one child is rejected, including an empty body.
			if (1 != soapBody.getChildren().size())
				throw new ParseException("The SOAP body from sign-me does not contain exactly ony child: " + soapBody, 0);

			// The Body element is returned, not the envelope. Callers look up their operation's
			// response element as its single child.
			return soapBody;
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the SOAP response body from sign-me at '" + apiEndpoint + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Checks whether the session at hand can still be used and optionally refreshes its token.
	 * 
	 * @param doRefresh Set this to true to refresh the token. Leave it false to avoid a refresh.
	 * @return True, if this session instance has an access token that can still be used.
	 *         Otherwise the caller must stop using this session instance.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	final synchronized boolean refreshSession(boolean doRefresh) throws ErrorCodeException, SignMeException
	{
		// A session is only used for ten minutes after its last refresh.
		final long maximumSessionLifeTime = 10 * 60 * 1000;

		// Step 1: Is there a token at all?
		if (null == lastRefreshTime || null == accessToken)
			return false;

		// Step 2: Check the session's age.
		if (lastRefreshTime.getTime() + maximumSessionLifeTime < System.currentTimeMillis()) {
			// The age check is strict. A session last refreshed at time t is still usable at
			// exactly t + 600000 ms and is rejected one millisecond later.
			Logger.logVerbose("Sign-me API session is older than ten minutes and cannot be used any more. (last refresh time=" + lastRefreshTime + ")");
			return false;
		}

		// A check without refresh does not extend the window. Only a successful RefreshLogin,
		// AuthorizeProcess or AuthorizeProcessStep2 resets lastRefreshTime.
		if (!doRefresh) {
			Logger.logVerbose("Sign-me API session is not older than ten minutes and can still be used. (last refresh time=" + lastRefreshTime + ")");
			return true;
		}

		// Step 3: Refresh the session.
		Logger.logVerbose("Sign-me API session is not older than ten minutes and can be refreshed. (last refresh time=" + lastRefreshTime + ")");

		// Step 3.1: Build the RefreshLogin request
		XmlElement refreshRequest = new XmlElement("signme", "RefreshLogin");
		// The current token authorizes the refresh. It is replaced only after the response has
		// been parsed, so a failed refresh leaves token and refresh time unchanged.
		refreshRequest.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		// Step 3.2: Send the RefreshLogin request to sign-me and wait for the response.
		XmlElement refreshResponseEnvelope = sendRequest(refreshRequest);

		// Step 3.3: Extract the sign-me access token returned by the sign-me API
		XmlElement loginResponse;
		try {
			loginResponse = refreshResponseEnvelope.getChild("RefreshLoginResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the RefreshLoginResponse node in sign-me's RefreshLoginResponse '" + refreshResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == loginResponse)
			throw new ErrorCodeException("RefreshLoginResponse node not found in the sign-me's RefreshLoginResponse '" + refreshResponseEnvelope + "'.");

		XmlElement accessTokenGrantElement;
		try {
			accessTokenGrantElement = loginResponse.getChild("accessTokenGrant");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the accessTokenGrant node in sign-me's RefreshLoginResponse '" + refreshResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == accessTokenGrantElement)
			throw new ErrorCodeException("accessTokenGrant node not found in the sign-me's RefreshLoginResponse '" + refreshResponseEnvelope + "'.");

		SignMeAccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new SignMeAccessTokenGrant(accessTokenGrantElement);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the accessTokenGrant node in sign-me's RefreshLoginResponse '" + refreshResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}

		accessToken = accessTokenGrant.getAccessToken();
		long grantedAtLong = accessTokenGrant.getTokenGrantedAt();
		long validityDurationLong = accessTokenGrant.getValidityDuration();
		// The refresh time is taken from the local clock when the response has been handled, not
		// from the granted-at time in the grant. The ten-minute window therefore runs on the
		// client's clock.
		lastRefreshTime = new Date();
		Logger.logVerbose("Sign-me refresh-login returned a new access token which was granted " +
		                  (grantedAtLong - System.currentTimeMillis()) + " ms ago and is valid for " + validityDurationLong + " ms.");
		return true;
	}

	/**
	 * @return The account ID of this sign-me session. May be null.
	 */
	final Long getAccountId()
	{
		return accountId;
	}

	/**
	 * Sends the CreateSignatureProcess request to sign-me and processes the response.
	 * 
	 * @param signerUsername The username at sign-me. Can be null.
	 * @param signerIdentityId The identity ID at sign-me. Can be null.
	 * @param authenticationTokenSelector The ID of the token at sign-me. Can be null.
	 * @param docs List of the documents to be signed. Must not be null.
	 * @param requestInfo Redirect URLs for the process. Maybe null.
	 * @return The new SignatureProcess instance created for the sign-me document to sign.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	final synchronized SignatureProcess createSignatureProcess(
		String signerUsername, String signerIdentityId, String authenticationTokenSelector, List<SignProcessDocument> docs, SigProcessNames requestInfo)
		throws ErrorCodeException, SignMeException
	{
		// Step 1: Prepare the data for the sign process
		LinkedList<XmlElement> itemNodes = buildItemsToBeProcessed(docs);

		// Take the signature type from the first document that has one, else null.
		String signatureType = docs.stream()                 //
		                           .map(d -> d.getNote())    //
		                           .filter(StringUtils::isNotEmpty) //
		                           .findFirst()              //
		                           .orElse(null);

		// Step 2: Create the request for the sign-me API
		XmlElement createSignatureProcess = new XmlElement("signme", "CreateSignatureProcess");

		createSignatureProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement signatureTypeNode = new XmlElement(null, "signatureType");
		signatureTypeNode.addText(new XmlText(signatureType));
		createSignatureProcess.addChild(signatureTypeNode);

		// Add the sign-me user name
		if (null != signerUsername) {
			XmlElement signerUsernameNode = new XmlElement(null, "signerUsername");
			signerUsernameNode.addText(new XmlText(signerUsername, true));
			createSignatureProcess.addChild(signerUsernameNode);
		}
		if (null != signerIdentityId) {
			XmlElement signerIdentityNode = new XmlElement(null, "signerIdentityId");
			signerIdentityNode.addText(new XmlText(signerIdentityId));
			createSignatureProcess.addChild(signerIdentityNode);
		}
		if (null != authenticationTokenSelector) {
			XmlElement authenticationTokenSelectorNode = new XmlElement(null, "tokenId");
			authenticationTokenSelectorNode.addText(new XmlText(authenticationTokenSelector));
			createSignatureProcess.addChild(authenticationTokenSelectorNode);
		}

		// Items are added after the signer selectors and before the redirect URLs, in document
		// order.
		for (XmlElement itemNode : itemNodes) {
			createSignatureProcess.addChild(itemNode);
		}

		XmlElement redirectURLListNode = buildRedirectUrls(requestInfo, getAccountId());
		createSignatureProcess.addChild(redirectURLListNode);

		// The final dialog is always suppressed.
		Boolean suppressFinalDialog = Boolean.TRUE;
		XmlElement suppressFinalDialogNode = new XmlElement(null, "suppressFinalDialog");
		suppressFinalDialogNode.addText(new XmlText(suppressFinalDialog.toString()));
		createSignatureProcess.addChild(suppressFinalDialogNode);

		// Step 3: Send the CreateSignatureProcess request to sign-me
		XmlElement createSignatureProcessResponseEnvelope = sendRequest(createSignatureProcess);

		// Step 4: Extract the SignatureProcess from the sign-me CreateSignatureProcessResponse response
		XmlElement signatureProcessResponse;
		try {
			signatureProcessResponse = createSignatureProcessResponseEnvelope.getChild("CreateSignatureProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the CreateSignatureProcessResponse node in sign-me's CreateSignatureProcessResponse '" + createSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessResponse)
			throw new ErrorCodeException("GetSignerStatusResponse node not found in the sign-me's CreateSignatureProcessResponse '" + createSignatureProcessResponseEnvelope + "'.");

		XmlElement signatureProcessElement;
		try {
			signatureProcessElement = signatureProcessResponse.getChild("signatureProcess");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the signatureProcess node in sign-me's CreateSignatureProcessResponse '" + createSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessElement)
			throw new ErrorCodeException("signatureProcess node not found in the sign-me's CreateSignatureProcessResponse '" + createSignatureProcessResponseEnvelope + "'.");

		try {
			// The process is labelled with the signer username, or with the identity ID when no
			// username was given.
			return new SignatureProcess(signatureProcessElement, signerUsername != null ? signerUsername : signerIdentityId);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the signatureProcess node in sign-me's CreateSignatureProcessResponse '" + createSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Builds the document list to be signed.
	 * 
	 * @param docs See above at createSignatureProcess().
	 * @return An XML node list with the <itemsToBeProcessed> nodes.
	 */
	private static LinkedList<XmlElement> buildItemsToBeProcessed(List<SignProcessDocument> docs)
	{
		// Items follow the order of docs. An empty list yields no item nodes.
		LinkedList<XmlElement> xmlItemsToBeProcessed = new LinkedList<>();

		for (SignProcessDocument doc : docs)
		{
			String refId         = doc.getMimeType();
			byte[] docBytes      = doc.getSignatureBytes();

			if (StringUtils.isEmpty(refId)) {
				// An empty name is replaced by the fixed name "document.ext".
				refId = "document.ext";
			}
			else {
				// Each of the characters ! ? = : + , ; & % $ becomes an underscore. For example,
				// "a&b=c.pdf" becomes "a_b_c.pdf".
				refId = PathUtils.getFileName(refId).replaceAll("([!?=:+,;&%$])", "_");
			}
			// Shorten long names to 79 characters, keeping the suffix
			if (refId.length() > 80) {
				// Names of up to 80 characters are kept. Longer ones are cut to 79: with a
				// 4-character suffix, the base keeps its first 75 characters.
				String suffix = StringUtils.nullToEmpty(PathUtils.getExtension(refId));
				String shortenedBaseName = PathUtils.stripFileName(refId).substring(0, 79 - suffix.length());
				refId = shortenedBaseName + suffix;
			}

			XmlElement itemToBeProcessed = new XmlElement(null, "itemsToBeProcessed");
			// Each document is sent inline as Base64, which is 4/3 of its size. For example, 3 MB
			// of content becomes 4 MB of text in the request body.
			String base64EncodedContent  = Base64Codec.encode(docBytes);
			XmlElement referenceId      = new XmlElement("signme-types", "name"   ); referenceId.addText(new XmlText(refId, true)); itemToBeProcessed.addChild(referenceId);
			XmlElement content       = new XmlElement("signme-types", "content"); content.addText(new XmlText(base64EncodedContent)); itemToBeProcessed.addChild(content);
			xmlItemsToBeProcessed.add(itemToBeProcessed);
		}

		return xmlItemsToBeProcessed;
	}

	/**
	 * Loads a signature creation process from the sign-me service.
	 * 
	 * @param sigProcessId ID of signature process to be returned.
	 * @param getContent Whether to request the content or signed content.
	 * @param getReport Whether to request the verification report.
	 * @param getSigner Whether to request the signer identity.
	 * @return The new instance of the SignatureProcess.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	final synchronized SignatureProcess getSignatureProcess(String sigProcessId, boolean getContent, boolean getReport, boolean getSigner)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Get signature creation process '" + sigProcessId + "' with content=" + getContent + ", verificationprocess=" + getReport + ", signeridentity=" + getSigner + ".");

		// Step 1: Create the request for the sign-me API
		XmlElement getSignatureProcess = new XmlElement("signme", "GetSignatureProcess");

		getSignatureProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement signatureProcessId = new XmlElement(null, "signatureProcessId");
		signatureProcessId.addText(new XmlText(sigProcessId));
		getSignatureProcess.addChild(signatureProcessId);

		XmlElement getContentOrSignedContentNode = new XmlElement(null, "getContentOrSignedContent");
		// The booleans are sent as "true" or "false".
		getContentOrSignedContentNode.addText(new XmlText(String.valueOf(getContent)));
		getSignatureProcess.addChild(getContentOrSignedContentNode);

		XmlElement getVerificationReportNode = new XmlElement(null, "getVerificationReport");
		getVerificationReportNode.addText(new XmlText(String.valueOf(getReport)));
		getSignatureProcess.addChild(getVerificationReportNode);

		XmlElement getSignerIdentityNode = new XmlElement(null, "getSignerIdentity");
		getSignerIdentityNode.addText(new XmlText(String.valueOf(getSigner)));
		getSignatureProcess.addChild(getSignerIdentityNode);

		// Step 2: Send the GetSignatureProcess request to sign-me
		XmlElement getSignatureProcessResponseEnvelope = sendRequest(getSignatureProcess);

		// Step 3: Extract the SignatureProcess from the sign-me GetSignatureProcess response
		XmlElement signatureProcessResponse;
		try {
			signatureProcessResponse = getSignatureProcessResponseEnvelope.getChild("GetSignatureProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the GetSignatureProcessResponse node in sign-me's GetSignatureProcessResponse '" + getSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessResponse)
			throw new ErrorCodeException("GetSignerStatusResponse node not found in the sign-me's GetSignatureProcessResponse '" + getSignatureProcessResponseEnvelope + "'.");

		XmlElement signatureProcessElement;
		try {
			signatureProcessElement = signatureProcessResponse.getChild("signatureProcess");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the signatureProcess node in sign-me's GetSignatureProcessResponse '" + getSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessElement)
			throw new ErrorCodeException("signatureProcess node not found in the sign-me's GetSignatureProcessResponse '" + getSignatureProcessResponseEnvelope + "'.");

		try {
			// A fetched process carries no signer label, unlike one returned by
			// createSignatureProcess().
			return new SignatureProcess(signatureProcessElement, null);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the signatureProcess node in sign-me's GetSignatureProcessResponse '" + getSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Cancels a running signature creation process.
	 * 
	 * @param sigProcessId With this Id we identify the sign process to cancel.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	final synchronized void cancelSignatureProcess(String sigProcessId)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Cancel signature creation process '" + sigProcessId + "'.");

		// Step 1: Create the request for the sign-me API
		XmlElement cancelSignatureProcess = new XmlElement("signme", "CancelSignatureProcess");

		cancelSignatureProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement signatureProcessId = new XmlElement(null, "signatureProcessId");
		signatureProcessId.addText(new XmlText(sigProcessId));
		cancelSignatureProcess.addChild(signatureProcessId);

		// Step 2: Send the CancelSignatureProcess request to sign-me and wait for the HTTP response.
		XmlElement cancelSignatureProcessResponseEnvelope = sendRequest(cancelSignatureProcess);

		// Step 3: Extract the CancelSignatureProcess response.
		XmlElement cancelSignatureProcessResponse;
		try {
			cancelSignatureProcessResponse = cancelSignatureProcessResponseEnvelope.getChild("CancelSignatureProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the CancelSignatureProcessResponse node in sign-me's CancelSignatureProcessResponse '" + cancelSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		// Only the presence of the response element is checked; its content is not read.
		if (null == cancelSignatureProcessResponse)
			throw new ErrorCodeException("CancelSignatureProcessResponse node not found in the sign-me's CancelSignatureProcessResponse '" + cancelSignatureProcessResponseEnvelope + "'.");
	}

	/**
	 * Sends the AuthorizeProcess request to sign-me and processes the response.
	 * 
	 * @param signerUsername The username at sign-me.
	 * @param rolename Name of the role as of the sign-me API.
	 * @param sigProcessId The sigProcessId of the signature process to be authorized.
	 * @return The challenge for the AuthorizeProcessStep2 request.
	 */
	final synchronized byte[] authorizeProcess(String signerUsername, String rolename, String sigProcessId)
		throws ErrorCodeException, SignMeException
	{
		// Step 1: Create the request for the sign-me API
		XmlElement authorizeSignatureProcess = new XmlElement("signme", "AuthorizeProcess");

		authorizeSignatureProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement rolenameNode = new XmlElement(null, "roleName");
		rolenameNode.addText(new XmlText(rolename));
		authorizeSignatureProcess.addChild(rolenameNode);

		XmlElement authenticationTokenSelectorNode = new XmlElement(null, "authenticationTokenSelector");
		authorizeSignatureProcess.addChild(authenticationTokenSelectorNode);

		String tokenType = "SIDTK"; // NOSONAR
		XmlElement authenticationTokenTypeNode = new XmlElement("signme-types", "authenticationTokenType");
		authenticationTokenTypeNode.addText(new XmlText(tokenType));
		authenticationTokenSelectorNode.addChild(authenticationTokenTypeNode);

		XmlElement usernameNode = new XmlElement("signme-types", "username");
		usernameNode.addText(new XmlText(signerUsername));
		authenticationTokenSelectorNode.addChild(usernameNode);

		XmlElement processIdNode = new XmlElement(null, "processId");
		processIdNode.addText(new XmlText(sigProcessId));
		authorizeSignatureProcess.addChild(processIdNode);

		// Step 2: Send the AuthorizeProcess request to sign-me and wait for the HTTP response.
		XmlElement authorizeSignatureProcessResponseEnvelope = sendRequest(authorizeSignatureProcess);

		// Step 3: Extract the AuthorizeProcess response. Inside an accessTokenGrant node
		//         there is the challenge needed for the second step of the authorization.
		XmlElement signatureProcessResponse;
		try {
			signatureProcessResponse = authorizeSignatureProcessResponseEnvelope.getChild("AuthorizeProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the AuthorizeProcessResponse node in sign-me's AuthorizeProcessResponse '" + authorizeSignatureProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessResponse)
			throw new ErrorCodeException("AuthorizeProcessResponse node not found in the sign-me's AuthorizeProcessResponse '" + authorizeSignatureProcessResponseEnvelope + "'.");

		XmlElement accessTokenGrantElement;
		try {
			accessTokenGrantElement = signatureProcessResponse.getChild("accessTokenGrant");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessResponse '" + signatureProcessResponse + "': " + pEx.getMessage(), pEx);
		}
		if (null == accessTokenGrantElement)
			throw new ErrorCodeException("accessTokenGrant node not found in the sign-me's AuthorizeProcessResponse '" + signatureProcessResponse + "'.");

		SignMeAccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new SignMeAccessTokenGrant(accessTokenGrantElement);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessResponse '" + signatureProcessResponse + "': " + pEx.getMessage(), pEx);
		}

		// The grant's token replaces the session token and the refresh time restarts.
		// authorizeProcessStep2() therefore has to run on this same session, which sends the new
		// token.
		accessToken = accessTokenGrant.getAccessToken();
		long grantedAtLong = accessTokenGrant.getTokenGrantedAt();
		long validityDurationLong = accessTokenGrant.getValidityDuration();
		lastRefreshTime = new Date();
		Logger.logVerbose("Sign-me AuthorizeProcess returned a new access token which was granted " +
		                  (grantedAtLong - System.currentTimeMillis()) + " ms ago and is valid for " + validityDurationLong + " ms.");
		// Here authenticationData is the challenge for step 2. A null decode result is treated as
		// a missing node.
		byte[] challengeData = Base64Codec.decode(accessTokenGrant.getAuthenticationData());
		if (null == challengeData)
			throw new ErrorCodeException("authenticationData node (challenge) not found in the sign-me's accessTokenGrant '" + accessTokenGrantElement + "'.");
		Logger.logVerbose("Challenge for sign-me AuthorizeProcessStep2: " + HexUtil.toHex(challengeData));
		return challengeData;
	}

	/**
	 * Finish an already started authorizeProcess() by doing the step 2 request
	 * 
	 * @param privateHash The authentication data answering the challenge returned by authorizeProcess().
	 */
	final synchronized void authorizeProcessStep2(byte[] privateHash)
		throws ErrorCodeException, SignMeException
	{
		// Step 1: Create the request for the sign-me API
		XmlElement authorizeProcessStep2 = new XmlElement("signme", "AuthorizeProcessStep2");

		authorizeProcessStep2.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement authenticationDataNode = new XmlElement(null, "authenticationData");
		authenticationDataNode.addText(new XmlText(Base64Codec.encode(privateHash)));
		authorizeProcessStep2.addChild(authenticationDataNode);

		// Step 2: Send the AuthorizeProcessStep2 request to sign-me and wait for the HTTP response.
		XmlElement authorizeProcessStep2ResponseEnvelope = sendRequest(authorizeProcessStep2);

		// Step 3: Extract the AuthorizeProcessStep2 response. Inside an accessTokenGrant node there is the new token.
		XmlElement signatureProcessResponse;
		try {
			signatureProcessResponse = authorizeProcessStep2ResponseEnvelope.getChild("AuthorizeProcessStep2Response");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the AuthorizeProcessStep2Response node in sign-me's AuthorizeProcessStep2Response '" + authorizeProcessStep2ResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signatureProcessResponse)
			throw new ErrorCodeException("AuthorizeProcessStep2Response node not found in the sign-me's AuthorizeProcessStep2Response '" + authorizeProcessStep2ResponseEnvelope + "'.");

		XmlElement accessTokenGrantElement;
		try {
			accessTokenGrantElement = signatureProcessResponse.getChild("accessTokenGrant");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '" + signatureProcessResponse + "': " + pEx.getMessage(), pEx);
		}
		if (null == accessTokenGrantElement)
			throw new ErrorCodeException("accessTokenGrant node not found in the sign-me's AuthorizeProcessStep2Response '" + signatureProcessResponse + "'.");

		SignMeAccessTokenGrant accessTokenGrant;
		try {
			accessTokenGrant = new SignMeAccessTokenGrant(accessTokenGrantElement);
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '" + signatureProcessResponse + "': " + pEx.getMessage(), pEx);
		}

		// The token from step 2 replaces the one from authorizeProcess() and is used by every
		// later request of this session.
		accessToken = accessTokenGrant.getAccessToken();
		long grantedAtLong = accessTokenGrant.getTokenGrantedAt();
		long validityDurationLong = accessTokenGrant.getValidityDuration();
		lastRefreshTime = new Date();
		Logger.logVerbose("Sign-me AuthorizeProcessStep2 returned a new access token which was granted " +
		                  (grantedAtLong - System.currentTimeMillis()) + " ms ago and is valid for " + validityDurationLong + " ms.");
	}

	/**
	 * Loads a signer identity from sign-me API.
	 * 
	 * @param username The username at sign-me. Can be null.
	 * @param identityId The identity ID at sign-me. Can be null.
	 * @return The details object for the identity or null if the response contains no person.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 * @throws SignMeException Upon any sign-me related error returned via a SOAP fault in the HTTP
	 *                         response from sign-me.
	 */
	final synchronized IdentityDetails getIdentity(String username, String identityId)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Get identity for user '" + username + "'.");

		// Step 1: Create the request for the sign-me API
		XmlElement getIdentity = new XmlElement("signme", "GetIdentity");

		getIdentity.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement identitySelector = new XmlElement(null, "identitySelector");
		getIdentity.addChild(identitySelector);

		// Both selectors may be sent together. With neither, the identitySelector element is sent
		// empty.
		if (null != username) {
			XmlElement usernameNode = new XmlElement("signme-types", "username");
			usernameNode.addText(new XmlText(username, true));
			identitySelector.addChild(usernameNode);
		}
		if (null != identityId) {
			XmlElement identityIdNode = new XmlElement("signme-types", "identityId");
			identityIdNode.addText(new XmlText(identityId));
			identitySelector.addChild(identityIdNode);
		}

		// Step 2: Send the GetIdentity request to sign-me
		XmlElement getIdentityResponseEnvelope = sendRequest(getIdentity);

		// Step 3: Extract the IdentityDetails from the sign-me GetIdentity response
		XmlElement getIdentityResponse;
		try {
			getIdentityResponse = getIdentityResponseEnvelope.getChild("GetIdentityResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the GetIdentityResponse node in sign-me's GetIdentityResponse '" + getIdentityResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == getIdentityResponse)
			throw new ErrorCodeException("GetIdentityResponse node not found in the sign-me's GetIdentityResponse '" + getIdentityResponseEnvelope + "'.");

		XmlElement identitElement;
		try {
			identitElement = getIdentityResponse.getChild("person");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the person node in sign-me's GetIdentityResponse '" + getIdentityResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		try {
			// A response without a person element returns null rather than throwing.
			return identitElement == null ? null : new IdentityDetails(identitElement);
		}
		catch (SignMeWrappedException pEx) {
			throw new ErrorCodeException("Could not parse the person node in sign-me's GetIdentityResponse '" + getIdentityResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Builds an XML node with the person data for a CreateIdentityVerificationProcess request.
	 * 
	 * @param username The username at sign-me. Can be null.
	 * @param password The password for the user at sign-me. Can be null.
	 * @param person The person data.
	 * @param conn Database connection for the country lookup.
	 * @return The new XML node with the person data.
	 * @throws ParseException Upon a parsing error while building the node.
	 * @throws ErrorCodeException If the phone numbers or the SMS PIN are missing or invalid.
	 */
	private static XmlElement buildPerson(String username, String password, SignMePersonData person, Connection conn)
		throws ParseException, ErrorCodeException
	{
		// Children are appended in this order, and the request carries them in the same order.
		XmlElement signerIdentity = new XmlElement(null, "person");

		if (null != username) {
			XmlElement usernameNode = new XmlElement("signme-types", "username");
			usernameNode.addText(new XmlText(username, true));
			signerIdentity.addChild(usernameNode);
		}

		if (null != password) {
			XmlElement passwordNode = new XmlElement("signme-types", "passwd");
			passwordNode.addText(new XmlText(password, true));
			signerIdentity.addChild(passwordNode);
		}

		XmlElement emailNode = new XmlElement("signme-types", "emailAddress");
		emailNode.addText(new XmlText(Objects.toString(person.getCity(), ""), true));
		signerIdentity.addChild(emailNode);

		// Without a password, as in createShadowAccountVerification(), two extra flags are sent,
		// both true.
		if (null == password) {
			Boolean allowExtendedEmailAddressUse = Boolean.TRUE;
			XmlElement allowExtendedEmailAddressUseNode = new XmlElement("signme-types", "allowExtendedEmailAddressUse");
			allowExtendedEmailAddressUseNode.addText(new XmlText(allowExtendedEmailAddressUse.toString()));
			signerIdentity.addChild(allowExtendedEmailAddressUseNode);
			Boolean publishRequest = Boolean.TRUE;
			XmlElement publishRequestNode = new XmlElement("signme-types", "publishRequest");
			publishRequestNode.addText(new XmlText(publishRequest.toString()));
			signerIdentity.addChild(publishRequestNode);
		}

		Boolean indoctrination = Boolean.TRUE;
		XmlElement indoctrinationNode = new XmlElement("signme-types", "indoctrination");
		indoctrinationNode.addText(new XmlText(indoctrination.toString()));
		signerIdentity.addChild(indoctrinationNode);

		String preferredLanguage = StringUtils.trim(Objects.toString(person.getFirstName(), ""));
		if (StringUtils.isNotEmpty(preferredLanguage)) {
			XmlElement preferredLanguageNode = new XmlElement("signme-types", "preferredLanguage");
			preferredLanguageNode.addText(new XmlText(preferredLanguage, true));
			signerIdentity.addChild(preferredLanguageNode);
		}

		XmlElement familyNamesNode = new XmlElement("signme-types", "familyNames");
		familyNamesNode.addText(new XmlText(Objects.toString(person.getAddress(), ""), true));
		signerIdentity.addChild(familyNamesNode);

		XmlElement givenNamesNode = new XmlElement("signme-types", "givenNames");
		givenNamesNode.addText(new XmlText(Objects.toString(person.getLastName(), ""), true));
		signerIdentity.addChild(givenNamesNode);

		Date birthDate = DateUtils.parseDate(Objects.toString(person.getPostalCode(), ""));
		if (null != birthDate) {
			// SimpleDateFormat uses the JVM's default time zone. The fifth of March 1980, for
			// example, becomes "19800305". If parsing yields null, no dateOfBirth element is sent
			// at all.
			String dateOfBirthString = new SimpleDateFormat("yyyyMMdd").format(birthDate);
			XmlElement dateOfBirthNode = new XmlElement("signme-types", "dateOfBirth");
			signerIdentity.addChild(dateOfBirthNode);
			XmlElement dateStringNode = new XmlElement("signme-types", "dateString");
			dateStringNode.addText(new XmlText(dateOfBirthString, true));
			dateOfBirthNode.addChild(dateStringNode);
		}

		XmlElement placeOfBirthNode = new XmlElement("signme-types", "placeOfBirth");
		signerIdentity.addChild(placeOfBirthNode);
		XmlElement freetextPlaceNode = new XmlElement("signme-types", "freetextPlace");
		freetextPlaceNode.addText(new XmlText(Objects.toString(person.getEmail(), ""), true));
		placeOfBirthNode.addChild(freetextPlaceNode);

		XmlElement placeOfResidenceNode = new XmlElement("signme-types", "placeOfResidence");
		signerIdentity.addChild(placeOfResidenceNode);
		XmlElement streetNode = new XmlElement("signme-types", "street");
		streetNode.addText(new XmlText(Objects.toString(person.getNationality(), ""), true));
		placeOfResidenceNode.addChild(streetNode);
		XmlElement cityNode = new XmlElement("signme-types", "city");
		cityNode.addText(new XmlText(Objects.toString(person.getGender(), ""), true));
		placeOfResidenceNode.addChild(cityNode);
		AppContext appContext = AppContext.getInstance();

		// The country element is always sent, even with empty text, after mapping through
		// toCountryCode().
		String countryCode = Objects.toString(person.getStateOrRegion(), "");
		countryCode = toCountryCode(countryCode, appContext, conn);
		XmlElement countryNode = new XmlElement("signme-types", "country");
		countryNode.addText(new XmlText(countryCode));
		placeOfResidenceNode.addChild(countryNode);
		XmlElement zipCodeNode = new XmlElement("signme-types", "zipCode");
		zipCodeNode.addText(new XmlText(Objects.toString(person.getDateOfBirth(), ""), true));
		placeOfResidenceNode.addChild(zipCodeNode);

		countryCode = Objects.toString(person.getTitle(), "");
		// Nationality is trimmed after mapping and is left out entirely when empty.
		countryCode = StringUtils.trim(toCountryCode(countryCode, appContext, conn));
		if (StringUtils.isNotEmpty(countryCode)) {
			XmlElement nationalityNode = new XmlElement("signme-types", "nationality");
			nationalityNode.addText(new XmlText(countryCode, true));
			signerIdentity.addChild(nationalityNode);
		}

		XmlElement mobilePhoneNumberNode = new XmlElement("signme-types", "mobilePhoneNumber");
		String mobileNumber = Objects.toString(person.getPhoneNumber(), null);
		String landlineNumber = Objects.toString(person.getCountry(), null);
		// Exactly one of the two numbers must be non-empty. Both empty and both set are rejected
		// before the phone element is added.
		if (StringUtils.isEmpty(mobileNumber) && StringUtils.isEmpty(landlineNumber))
			throw new ErrorCodeException("At least one phone number (mobile or landline) must be specified.");
		if (StringUtils.isNotEmpty(mobileNumber) && StringUtils.isNotEmpty(landlineNumber))
			throw new ErrorCodeException("Only one phone number (mobile or landline) must be specified.");
		ChangeLine cl = PhoneNumberFormatter.parse(StringUtils.isEmpty(mobileNumber)  ? landlineNumber : mobileNumber); // If no mobile number is given we try with the landline number.
		// If the number cannot be parsed, the mobilePhoneNumber element is still sent with empty
		// text.
		String phoneNumber = cl == null ? "" : cl.formatShort();
		mobilePhoneNumberNode.addText(new XmlText(phoneNumber, true));
		signerIdentity.addChild(mobilePhoneNumberNode);

		String pin = StringUtils.trim(Objects.toString(person.getBirthPlace(), null));
		if (StringUtils.isNotEmpty(pin)) {
			// After trimming, the PIN must have exactly 4 characters. For example " 1234 " is sent
			// as "1234" and "12345" is rejected. The characters themselves are not checked here.
			if (pin.length() != 4)
				throw new ErrorCodeException("The SMS PIN must be of length 4.");
			Logger.logVerbose("User set PIN (" + pin.length() + "digits/chars) for the telefon number " + mobileNumber + ".");
			XmlElement smsPinNode = new XmlElement("signme-types", "smsPin");
			smsPinNode.addText(new XmlText(pin, true));
			signerIdentity.addChild(smsPinNode);
		}
		else {
			// Without a PIN only a mobile number is accepted; a landline number alone is rejected.
			if (StringUtils.isEmpty(mobileNumber))
				throw new ErrorCodeException("A landline number was specified. But the SMS PIN is missing.");
		}

		return signerIdentity;
	}

	/**
	 * Maps a country code for sign-me: DE and DEU become D, other two-letter codes are looked up
	 * in the country table. Other values and codes not found are returned unchanged.
	 * 
	 * @param countryCode The country code to map.
	 * @param appContext The application context for the database lookup.
	 * @param conn The database connection.
	 * @return The mapped country code.
	 */
	private static String toCountryCode(String countryCode, AppContext appContext, Connection conn)
	{
		// Null and empty input is returned as given.
		if (StringUtils.isEmpty(countryCode))
			return countryCode;
		// Case is ignored, so "de", "De" and "deu" all become "D".
		if (countryCode.equalsIgnoreCase("DEU") || countryCode.equalsIgnoreCase("DE"))
		{
			countryCode = "D";
		}
		else if (countryCode.length() == 2) {
			// Only two-letter codes are looked up. Three-letter codes other than DEU, and longer
			// values, are returned unchanged.
			CountryBl countryBl = new CountryBl(appContext, null);
			Country exampleObject = new Country();
			exampleObject.setShortName(countryCode.toUpperCase());
			List<Country> result = null;
			try {
				result = countryBl.findByExample(exampleObject, conn);
			}
			catch (SQLException eSql) {
				// A database error is only logged. The code then continues as if nothing was found
				// and is returned unchanged.
				Logger.logException(eSql);
			}
			if (null == result || result.isEmpty()) {
				Logger.logError("Did not find country instance in database for '" + countryCode + "'.");
			} else {
				// With several matches the first one wins. A code that is not found is returned as
				// given, so "at" stays lower case.
				Country country = result.get(0);
				Logger.logVerbose("Found country '" + country.getName() + "' in database for '" + countryCode + "'.");
				countryCode = country.getShortName();
			}
		}
		return countryCode;
	}

	/**
	 * Starts a re-identification process for an existing sign-me user.
	 * 
	 * @param idSource The preferred identity verification type.
	 * @param username The user name at sign-me.
	 */
	final synchronized IdentityVerificationProcess createReidentificationProcess(String idSource, String username, SigProcessNames requestInfo, Connection conn)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Creating a sign-me re-identification verification process for '" + username + "'.");
		return createIdentityVerificationProcess(idSource, username, null, null, null, null, requestInfo, conn);
	}

	/**
	 * Starts a re-identification process for a shadow account.
	 * 
	 * @param idSource The preferred identity verification type.
	 * @param signerIdentityId The signer identity ID of the shadow account.
	 */
	final synchronized IdentityVerificationProcess createShadowReidentificationProcess(String idSource, String signerIdentityId, SigProcessNames requestInfo, Connection conn)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Creating a sign-me re-identification process for the shadow account with signer identity ID " + signerIdentityId + ".");
		return createIdentityVerificationProcess(idSource, null, signerIdentityId, null, null, null, requestInfo, conn);
	}

	/**
	 * Starts an identity verification process for a person with a new sign-me user name and password.
	 * 
	 * @param idSource The preferred identity verification type.
	 * @param personUsername The user name for the person at sign-me.
	 * @param personPassword The password for the person at sign-me.
	 * @param personData Data of the person.
	 */
	final synchronized IdentityVerificationProcess createIdentityVerificationForPerson(
		String idSource, String personUsername, String personPassword, SignMePersonData personData, SigProcessNames requestInfo, Connection conn)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Creating a sign-me identity verification process for person with user name '" + personUsername + "' and person values " + maskSecrets(personData.toValueMap()) + ".");
		return createIdentityVerificationProcess(idSource, null, null, personUsername, personPassword, personData, requestInfo, conn);
	}

	/**
	 * Starts a sign-me identity verification process for a new shadow account.
	 * 
	 * @param idSource The preferred identity verification type.
	 * @param person Data of the person.
	 * @throws SignMeException
	 * @throws ErrorCodeException
	 */
	final synchronized IdentityVerificationProcess createShadowAccountVerification(String idSource, SignMePersonData person, SigProcessNames requestInfo, Connection conn)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Creating a sign-me identity verification process for a new shadow account with person values " + maskSecrets(person.toValueMap()) + ".");
		return createIdentityVerificationProcess(idSource, null, null, null, null, person, requestInfo, conn);
	}

	/**
	 * Helper method for methods that start an ID verification process. Sends a CreateIdentityVerificationProcess
	 * request to sign-me and attaches the signer status to the returned process where a user is known.
	 * 
	 * @param idSource The preferred identity verification type.
	 * @param username The user's user name at sign-me. Can be null.
	 * @param signerIdentityId The signer identity ID at sign-me. Can be null.
	 * @param personUsername The user name for the person node. Can be null.
	 * @param personPassword The password for the person node. Can be null.
	 * @param person The person for which to start an ID verification process. Can be null.
	 * @throws SignMeException If the new identity verification process cannot be started with sign-me.
	 * @throws ErrorCodeException Upon any communication error with the sign-me API or any SOAP parsing
	 *                            error.
	 */
	private IdentityVerificationProcess createIdentityVerificationProcess(
		String idSource, String username, String signerIdentityId, String personUsername, String personPassword, SignMePersonData person, SigProcessNames requestInfo, Connection conn)
		throws ErrorCodeException, SignMeException
	{
		// Step 1: Create the request for the sign-me API
		XmlElement createIdResponse = new XmlElement("signme", "CreateIdentityVerificationProcess");

		// This method is not synchronized itself. It is called only from synchronized methods,
		// which keep the token read here from being replaced while the request and the follow-up
		// signer status call run.
		createIdResponse.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement preferredIdentityVerificationTypeNode = new XmlElement(null, "preferredIdentityVerificationType");
		preferredIdentityVerificationTypeNode.addText(new XmlText(idSource));
		createIdResponse.addChild(preferredIdentityVerificationTypeNode);

		if (null != username) {
			XmlElement usernameNode = new XmlElement(null, "username");
			usernameNode.addText(new XmlText(username, true));
			createIdResponse.addChild(usernameNode);
		}
		if (null != signerIdentityId) {
			XmlElement identityIdNode = new XmlElement(null, "identityId");
			identityIdNode.addText(new XmlText(signerIdentityId));
			createIdResponse.addChild(identityIdNode);
		}
		if (null != person) {
			try {
				// Any failure while building the person node is wrapped into a new
				// ErrorCodeException, and no request is sent. This includes the phone number and
				// PIN errors from buildPerson().
				XmlElement personNode = buildPerson(personUsername, personPassword, person, conn);
				createIdResponse.addChild(personNode);
			}
			catch (Exception eBpc) {
				throw new ErrorCodeException("Could not create the Person object for sign-me's CreateIdentityVerificationProcess: " + eBpc.getMessage(), eBpc);
			}
		}

		// The confirmation email is always suppressed.
		Boolean suppressConfirmationEmail = Boolean.TRUE;
		XmlElement suppressConfirmationEmailNode = new XmlElement(null, "suppressConfirmationEmail");
		suppressConfirmationEmailNode.addText(new XmlText(suppressConfirmationEmail.toString()));
		createIdResponse.addChild(suppressConfirmationEmailNode);

		XmlElement redirectURLListNode = buildRedirectUrls(requestInfo, getAccountId());
		createIdResponse.addChild(redirectURLListNode);

		// Step 2: Send the CreateIdentityVerificationProcess request to sign-me and wait for the HTTP response.
		XmlElement createIdResponseEnvelope = sendRequest(createIdResponse);

		// Step 3: Extract the CreateIdentityVerificationProcess response.
		XmlElement createIdentityVerificationProcessResponse;
		try {
			createIdentityVerificationProcessResponse = createIdResponseEnvelope.getChild("CreateIdentityVerificationProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the CreateIdentityVerificationProcessResponse node in sign-me's CreateIdentityVerificationProcessResponse '" + createIdResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == createIdentityVerificationProcessResponse)
			throw new ErrorCodeException("CreateIdentityVerificationProcessResponse node not found in the sign-me's CreateIdentityVerificationProcessResponse '" + createIdResponseEnvelope + "'.");

		XmlElement idVerificationProcessElement;
		try {
			idVerificationProcessElement = createIdentityVerificationProcessResponse.getChild("identityVerificationProcess");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '" + createIdResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == idVerificationProcessElement)
			throw new ErrorCodeException("identityVerificationProcess node not found in the sign-me's CreateSignatureProcessResponse '" + createIdResponseEnvelope + "'.");

		IdentityVerificationProcess idVerificationProcess;
		try {
			idVerificationProcess = new IdentityVerificationProcess(idVerificationProcessElement, idSource);
		}
		catch (SignMeWrappedException pEx) {
			throw new ErrorCodeException("Could not parse the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '" + createIdResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		// The signer status is fetched with a second request on this session while the caller's
		// lock is still held. The lookup uses the username first, then the given identity ID, then
		// the identity ID returned by the new process. If none of them is present, the process is
		// returned without a result.
		if (StringUtils.isNotEmpty(username))
			idVerificationProcess.setResult(getSignerStatus(username, null, null));
		else if (StringUtils.isNotEmpty(signerIdentityId))
			idVerificationProcess.setResult(getSignerStatus(null, signerIdentityId, null));
		else if (idVerificationProcess.getIdentityId() != null)
			idVerificationProcess.setResult(getSignerStatus(null, idVerificationProcess.getIdentityId(), null)); // Identity returned by the verification process
		return idVerificationProcess;
	}

	/**
	 * Returns an ID verification process from sign-me.
	 * 
	 * @param idVerificationProcessId ID of the identity verification process. Must not be null.
	 * @param idSource The identity verification type to store in the returned process.
	 */
	final synchronized IdentityVerificationProcess getIdentityVerificationProcess(@NotNull String idVerificationProcessId, String idSource)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Get identity verification process '" + idVerificationProcessId + "'.");
		// A null ID is logged as "null" first and then rejected with a NullPointerException before
		// any request is sent.
		Objects.requireNonNull(idVerificationProcessId, "idVerificationProcessId is null");

		// Step 1: Create the request for the sign-me API
		XmlElement getIdProcess = new XmlElement("signme", "GetIdentityVerificationProcess");

		getIdProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement identityVerificationProcessId = new XmlElement(null, "identityVerificationProcessId");
		identityVerificationProcessId.addText(new XmlText(idVerificationProcessId));
		getIdProcess.addChild(identityVerificationProcessId);

		// Step 2: Send the GetIdentityVerificationProcess request to sign-me and wait for the HTTP response.
		XmlElement getIdProcessResponseEnvelope = sendRequest(getIdProcess);

		// Step 3: Extract the GetIdentityVerificationProcess response
		XmlElement idProcessResponse;
		try {
			idProcessResponse = getIdProcessResponseEnvelope.getChild("GetIdentityVerificationProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the GetIdentityVerificationProcessResponse node in sign-me's GetIdentityVerificationProcessResponse '" + getIdProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == idProcessResponse)
			throw new ErrorCodeException("GetIdentityVerificationProcessResponse node not found in the sign-me's GetIdentityVerificationProcessResponse '" + getIdProcessResponseEnvelope + "'.");

		XmlElement idVerificationProcessElement;
		try {
			idVerificationProcessElement = idProcessResponse.getChild("identityVerificationProcess");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '" + getIdProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == idVerificationProcessElement)
			throw new ErrorCodeException("identityVerificationProcess node not found in the sign-me's GetIdentityVerificationProcessResponse '" + getIdProcessResponseEnvelope + "'.");

		try {
			return new IdentityVerificationProcess(idVerificationProcessElement, idSource);
		}
		catch (SignMeWrappedException pEx) {
			throw new ErrorCodeException("Could not parse the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '" + getIdProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Cancels a running identity verification process.
	 * 
	 * @param idVerificationProcessId Id of identity verification process to be cancelled.
	 */
	final synchronized void cancelIdentityVerificationProcess(String idVerificationProcessId)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Cancel identity verification process '" + idVerificationProcessId + "'.");

		// Step 1: Create the request for the sign-me API
		XmlElement cancelIdProcess = new XmlElement("signme", "CancelIdentityVerificationProcess");

		cancelIdProcess.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement signatureProcessId = new XmlElement(null, "identityVerificationProcessId");
		signatureProcessId.addText(new XmlText(idVerificationProcessId));
		cancelIdProcess.addChild(signatureProcessId);

		// Step 2: Send the CancelIdentityVerificationProcess request to sign-me and wait for the HTTP response.
		XmlElement cancelIdProcessResponseEnvelope = sendRequest(cancelIdProcess);

		// Step 3: Extract the CancelIdentityVerificationProcess response
		XmlElement cancelIdProcessResponse;
		try {
			cancelIdProcessResponse = cancelIdProcessResponseEnvelope.getChild("CancelIdentityVerificationProcessResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the CancelIdentityVerificationProcessResponse node in sign-me's CancelIdentityVerificationProcessResponse '" + cancelIdProcessResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == cancelIdProcessResponse)
			throw new ErrorCodeException("CancelIdentityVerificationProcessResponse node not found in the sign-me's CancelIdentityVerificationProcessResponse '" + cancelIdProcessResponseEnvelope + "'.");
	}

	/**
	 * Returns the status of a signer.
	 * 
	 * @param username The username at sign-me. Can be null.
	 * @param signerIdentityId The identity ID at sign-me. Can be null.
	 * @param signatureType The signature type. If null then S_QES_DIG_CADES4PADES_LT_1 is used.
	 * @return The SignerStatus instance.
	 * @throws ErrorCodeException
	 * @throws SignMeException
	 */
	final synchronized SignerStatus getSignerStatus(String username, String signerIdentityId, String signatureType)
		throws ErrorCodeException, SignMeException
	{
		Logger.logInfo("Get signer status for user '" + username + "', signer identity ID '" + signerIdentityId + "' and signature type '" + signatureType + "'.");

		// A null signature type falls back to this fixed type, so the request always carries one.
		if (null == signatureType)
			signatureType = "S_QES_DIG_CADES4PADES_LT_1";

		// Step 1: Create the request for the sign-me API
		XmlElement getSignerStatus = new XmlElement("signme", "GetSignerStatus");

		getSignerStatus.addChild(buildSecurityHeader(accessToken, clientIpAddress));

		XmlElement signatureTypeNode = new XmlElement(null, "signatureType");
		signatureTypeNode.addText(new XmlText(signatureType));
		getSignerStatus.addChild(signatureTypeNode);

		if (null != username) {
			XmlElement usernameNode = new XmlElement(null, "signerUsername");
			usernameNode.addText(new XmlText(username, true));
			getSignerStatus.addChild(usernameNode);
		}
		if (null != signerIdentityId) {
			XmlElement signerIdentityNode = new XmlElement(null, "signerIdentityId");
			signerIdentityNode.addText(new XmlText(signerIdentityId));
			getSignerStatus.addChild(signerIdentityNode);
		}

		// Step 2: Send the GetSignerStatus request to sign-me and wait for the HTTP response.
		XmlElement getSignerStatusResponseEnvelope = sendRequest(getSignerStatus);

		// Step 3: Extract the GetSignerStatus response
		XmlElement statusResponse;
		try {
			statusResponse = getSignerStatusResponseEnvelope.getChild("GetSignerStatusResponse");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not parse the GetSignerStatusResponse node in sign-me's GetSignerStatusResponse '" + getSignerStatusResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == statusResponse)
			throw new ErrorCodeException("GetSignerStatusResponse node not found in the sign-me's GetSignerStatusResponse '" + getSignerStatusResponseEnvelope + "'.");

		XmlElement signerStatusResponse;
		try {
			signerStatusResponse = statusResponse.getChild("signerStatus");
		}
		catch (ParseException pEx) {
			throw new ErrorCodeException("Could not read the signerStatus node in sign-me's GetSignerStatusResponse '" + getSignerStatusResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
		if (null == signerStatusResponse)
			throw new ErrorCodeException("signerStatus node not found in the sign-me's GetSignerStatusResponse '" + getSignerStatusResponseEnvelope + "'.");

		try {
			return new SignerStatus(signerStatusResponse);
		}
		catch (ParseException | SignMeWrappedException pEx) {
			throw new ErrorCodeException("Could not parse the signerStatus node in sign-me's GetSignerStatusResponse '" + getSignerStatusResponseEnvelope + "': " + pEx.getMessage(), pEx);
		}
	}

	/**
	 * Builds the redirect URLs node for sign-me requests. Missing URLs fall back to the OK URL,
	 * which itself falls back to the base URL of the account.
	 * 
	 * @param requestInfo The redirect URLs. Maybe null.
	 * @param accountId The account whose base URL is the default.
	 * @return XML node to be added to the call.
	 */
	private static XmlElement buildRedirectUrls(SigProcessNames requestInfo, Long accountId)
	{
		// The base URL is looked up even when all three URLs are supplied. accountId may be null
		// here.
		String defaultReturnUrl = OrgConfigDao.getBaseUrl(accountId);

		String nameUrl          = null;
		String cancelUrl        = null;
		String failUrl          = null;
		if (requestInfo != null) {
			nameUrl          = requestInfo.getName();
			cancelUrl        = requestInfo.getCancelProcess();
			failUrl          = requestInfo.getFailProcess();
		}
		// Empty strings count as missing. The OK URL falls back to the account base URL, and
		// cancel and fail fall back to the resulting OK URL. For example, with only a cancel URL
		// given, both the OK and the fail URL become the base URL.
		if (StringUtils.isEmpty(nameUrl)) {
			nameUrl = defaultReturnUrl;
		}
		if (StringUtils.isEmpty(cancelUrl)) {
			cancelUrl = nameUrl;
		}
		if (StringUtils.isEmpty(failUrl)) {
			failUrl = nameUrl;
		}
		XmlElement redirectURLList = new XmlElement(null, "redirectURLs");

		XmlElement redirectURLOnOk = new XmlElement("signme-types", "redirectURLOnOk");
		redirectURLOnOk.addText(new XmlText(nameUrl, true));
		redirectURLList.addChild(redirectURLOnOk);
		XmlElement redirectURLOnCancel = new XmlElement("signme-types", "redirectURLOnCancel");
		redirectURLOnCancel.addText(new XmlText(cancelUrl, true));
		redirectURLList.addChild(redirectURLOnCancel);
		XmlElement redirectURLOnFail = new XmlElement("signme-types", "redirectURLOnFail");
		redirectURLOnFail.addText(new XmlText(failUrl, true));
		redirectURLList.addChild(redirectURLOnFail);

		return redirectURLList;
	}

	/**
	 * Masks the values of sensitive parameters returned from SignMePersonData.toValueMap().
	 * 
	 * @param m Unmasked map.
	 * @return Map with masked values.
	 */
	static Map<String, Object> maskSecrets(Map<String, Object> m)
	{
		// The map is copied, so the caller's map keeps the real values. Only non-empty values are
		// masked, and absent keys are not added. The mask always has five asterisks, whatever the
		// value's length.
		m = new HashMap<String, Object>(m);
		if (StringUtils.isNotEmpty(Objects.toString(m.get("smspin"), "")))
			m.put("smspin", "*****");
		if (StringUtils.isNotEmpty(Objects.toString(m.get("smspin2"), "")))
			m.put("smspin2", "*****");
		if (StringUtils.isNotEmpty(Objects.toString(m.get("password"), "")))
			m.put("password", "*****");
		if (StringUtils.isNotEmpty(Objects.toString(m.get("password2"), "")))
			m.put("password2", "*****");
		return m;
	}
}
