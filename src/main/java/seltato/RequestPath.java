/*
 * Holds a request's path and query for routing decisions. The constructor stores the path
 * normalized and without a leading slash, then builds a map from each slash-separated segment to
 * the segment after it, so callers can read the value that follows a fixed keyword. The is-methods
 * test that normalized path by exact match, prefix or substring, and some combine into endpoint
 * groups such as OpenID, SAML, broker and eID. The query is kept as given and is read only by the
 * redirect test and the string form.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the path of a HTTP request and can be queried for specific parts of the path.
 * <p>
 * The path segments divided along the {@literal '/'} character are stored as parameters,
 * each segment mapped to the segment that follows it.
 *
 */
public class RequestPath {
	/**
	 * Plus and space characters.
	 */
	public static final char[] plusSpaceChars = new char[] {'+', ' '};
	/**
	 * Same as plusSpaceChars, with the comma added as a third separator.
	 */
	public static final char[] plusSpaceCommaChars = new char[] {'+', ' ', ','};
	
	private final String path;
	private final String query;
	/**
	 * Set to a HashMap by parseParameters during construction.
	 */
	private Map<String, String> parameters;
	
	protected RequestPath(String path, String query) {
		// All path checks below work on the normalized path, not on the raw request path: trimmed
		// and without its leading "/".
		this.path = StringUtils.removePrefix(StringUtils.normalize(path), "/");
		this.query = query;
		// The segment map is built from the normalized path, so this call must come after the path
		// is assigned.
		parseParameters();
	}

	public RequestPath(HttpRequest3 request) {
		this(request.getRequestPath(), request.getQuery());
	}


	public String getPath() {
		return path;
	}

	public String getQuery() {
		return query;
	}

	protected void parseParameters() {
		// The guard makes the parse run only once, so later calls keep the map built from the
		// construction-time path.
		if (parameters != null) {
			return;
		}
		parameters = new HashMap<>();
		// Example: "rest/login/v1" gives rest mapped to login, login mapped to v1, and v1 mapped
		// to null. A repeated segment keeps the value from its last occurrence, since put
		// overwrites the earlier entry. If split returns null, the map stays empty.
		String[] keyValues = StringUtils.split(path,'/');
		if(keyValues == null) {
			return;
		}
		final int size = keyValues.length;
		for(int i=0; i<size; i++) {
			final String key = keyValues[i];
			// The final segment has no following segment and maps to null.
			final String value = i + 1 < size ? keyValues[i+1] : null;
			parameters.put(key,value);
		}
	}
	
	public String getParameter(String name) {
		// Null comes back both for a segment that is absent and for the last segment, and the two
		// cases cannot be told apart here.
		return parameters.get(name);
	}

	/** Same as {@link #getParameter(String)}. */
	public String getValue(String name) {
		return getParameter(name);
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(path);
	}

	public boolean isRoot() {
		return isEmpty() || "/".equals(path);
	}

	/**
	 * @return true when this is the path to a resource file,
	 * false otherwise
	 */
	public boolean isResourceFile() {
		return PathUtils.hasExtension(path);
	}

	public boolean isRestPath() {
		return path.startsWith("rest/");
	}
	
	public boolean hasRestSegment(String segment) {
		// The segment is found by substring after any slash, so "v1" matches "rest/login/v1", and
		// so does any longer segment that starts with the given text.
		return isRestPath() && path.contains("/" + segment);
	}
	
	public boolean isOpenIdEndpoint() {
		return isOpenIdAuthorize() ||
			   isOpenIdAuthorizeDone() ||
			   isOpenIdToken() ||
			   isOpenIdUserInfo() ||
			   isOpenIdAuthorizeCancel() ||
			   isOpenIdTokenConfiguration() ||
			   isOpenIdJwks() ||
			   isOpenIdTokenIntrospection() ||
			   isOpenIdEndSession();
			   
	}
	
	public boolean isOpenIdAuthorize() {
		return path.equals("OpenID_Authorize");
	}
	
	public boolean isOpenIdAuthorizeDone() {
		return path.equals("OpenID_AuthorizeDone");
	}
	
	public boolean isOpenIdAuthorizeCancel() {
		return path.equals("OpenID_AuthorizeCancel");
	}
	
	
	public boolean isOpenIdToken() {
		return path.equals("OpenID_Token");
	}
	
	public boolean isOpenIdTokenConfiguration() {
		// This is an exact match on the discovery path below the token endpoint, so
		// isOpenIdToken's exact match does not cover it.
		return path.equals("OpenID_Token/.well-known/openid-configuration");
	}
	
	
	public boolean isOpenIdUserInfo() {
		// Unlike the other OpenID tests, this is a prefix match, so "OpenID_UserInfo" followed by
		// any suffix also counts.
		return path.startsWith("OpenID_UserInfo");
	}
	
	public boolean isOpenIdJwks() {
		return path.equals("OpenID_JWKS_JSON");
	}
	
	public boolean isOpenIdTokenIntrospection() {
		return path.equals("OpenID_TokenIntrospection");
	}
	
	public boolean isOpenIdEndSession() {
		return path.equals("OpenID_EndSession");
	}
	
	public boolean isSamlEndpoint() {
		return isSamlLogin() || isSamlLoginCancel() || isSamlMetadata();
	}
	
	public boolean isSamlLoginRequest() {
		// These are substring tests, so the login path matches wherever it appears in the path,
		// not only at its start.
		return path.contains("rest/login/v1/SAML/login") || path.contains("rest/v1/IdPInitiatedSAML");
	}
	
	public boolean isSamlLogin() {
		// A prefix match; "SAML_LoginCancel" is the cancel, not a login.
		return path.startsWith("SAML_Login") && !isSamlLoginCancel();
	}
	
	public boolean isSamlLoginCancel() {
		return path.equals("SAML_LoginCancel");
	}
	
	public boolean isSamlMetadata() {
		return path.startsWith("SAML_MetaData/");
	}
	
	public boolean isWebSmsCallback() {
		return path.equals("websms-at-notification-callback");
	}
	
	
	public boolean isBrokerEndpoint() {
		// The SAML broker endpoints are grouped separately in isSamlBrokerEndpoint and are not
		// part of this test.
		return isIdentityBrokerEndpoint() || isOpenIdBrokerOnBoardingDone();
	}
	
	public boolean isIdentityBrokerEndpoint() {
		// The OpenID broker tests require a slash after the name, while the enrollment and
		// authorize-done tests match any path that starts with the name.
		return isOpenIdBrokerLogin() || isOpenIdBrokerAuthorization() || isIdentityBrokerEnrollment() || 
			   isOpenIdBrokerLogout() || isIdentityBrokerAuthorizeDone();
	}
	
	public boolean isOpenIdBrokerAuthorization() {
		return path.startsWith("OpenIDIdentityBrokerAuthorization/");
	}
	
	public boolean isOpenIdBrokerLogin() {
		return path.startsWith("OpenIDIdentityBrokerLogin/");
	}
	
	public boolean isOpenIdBrokerLogout() {
		return path.startsWith("OpenIDIdentityBrokerLogout/");
	}
	
	public boolean isOpenIdBrokerOnBoardingDone() {
		return path.startsWith("OpenIDIdentityBrokerOnBoardingDone");
	}
	
	public boolean isIdentityBrokerEnrollment() {
		return path.startsWith("IdentityBrokerEnrollment");
	}
	
	public boolean isIdentityBrokerAuthorizeDone() {
		return path.startsWith("IdentityBrokerAuthorizeDone");
	}
	
	public boolean isSamlBrokerEndpoint() {
		return isSamlBrokerAuthorization() || isSamlBrokerLogout() || isSamlBrokerLogin();
	}
	
	public boolean isSamlServiceProviderMeta() {
		return path.startsWith("SamlServiceProviderMeta/");
	}
	
	public boolean isSamlBrokerAuthorization() {
		return path.startsWith("SamlIdentityBrokerAuthorization/");
	}
	
	public boolean isSamlBrokerLogin() {
		return path.startsWith("SamlIdentityBrokerLogin/");
	}
	
	public boolean isSamlBrokerLogout() {
		return path.startsWith("SamlIdentityBrokerLogout/");
	}
	
	public boolean isEidEndpoint() {
		return isEidSamlRequest() || isEidSamlResponse() || isEidOidcResponse();
	}
	
	public boolean isEidSamlRequest() {
		return path.startsWith("eIdSamlRequest");
	}
	
	public boolean isEidSamlResponse() {
		return path.startsWith("eIdSamlResponse");
	}
	
	public boolean isEidOidcResponse() {
		return path.startsWith("eIdOidcResponse");
	}

	public boolean isSecSignAppApi() {
		return path.equals("SecSignAppApi");
	}
	
	public boolean isSecPkiApi() {
		return path.equals("SecPkiApi");
	}
	
	public boolean isMetrics() {
		return path.equals("metrics");
	}
	
	public boolean isSoap() {
		return path.equals("SOAP");
	}

	public boolean isSignaturePortal() {
		return path.startsWith("rest/signatureportal/");
	}
	
	public boolean isPortal() {
		return path.startsWith("rest/portal/");
	}
	
	public boolean isLoginOrOnboarding() {
		return isLoginApi() || isOnboardingApi();
	}
	
	public boolean isLoginApi() {
		return path.startsWith("rest/login/v1");
	}
	
	public boolean isOnboardingApi() {
		return path.startsWith("rest/onboarding/v1");
	}

	/**
	 * Whether the query asks for a redirect (a "redirect" parameter); the REST handler then sends
	 * the session back to where it came from.
	 */
	public boolean isRedirectRequested() {
		return CrlUrl.parseQuery(query).containsKey("redirect");
	}
	
	
	
	
	@Override
	public String toString() {
		if (StringUtils.isEmpty(query)) {
			// The path is printed without the leading slash the constructor removed, for example
			// "rest/portal/x?redirect=1".
			return path;
		} else {
			return path + "?" + query;
		}
	}
}
