package seltato;

/**
 * The result of an OAuth 2.0 authorization code grant: the access token and the refresh token
 * the token endpoint issued, the redirect URI the code was issued for and the credential ID some
 * endpoints return with the tokens. A client can be created with it to go on with these tokens.
 */
public class AuthOptions {

	private final String accessToken;
	private final String refreshToken;
	private final String redirectUri;
	private final String credentialId;

	/**
	 * @param accessToken the access token
	 * @param refreshToken the refresh token, or null
	 * @param redirectUri the redirect URI of the grant
	 * @param credentialId the credential ID the token endpoint returned, or null
	 */
	public AuthOptions(String accessToken, String refreshToken, String redirectUri, String credentialId) {
		// Stored as given, without checks: a null access token or redirect URI is kept and later
		// returned by the getters.
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.redirectUri = redirectUri;
		this.credentialId = credentialId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Null when the token endpoint issued no refresh token.
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * Gets the credential ID the token endpoint returned with the tokens, or null.
	 */
	public String getCredentialId() {
		return credentialId;
	}
}
