/*
 * Holds an OIDC client registered for an organisation: its client id, redirect URI, secret, PKCE
 * flag, and login page text and logo. validate requires only the client id and redirect URI and
 * caps each at 255 characters. getClientKey derives key bytes from the secret.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class OidcClient extends Entity {
	private static final long serialVersionUID = 20250507001L;

	private static final String attributeNames[] = { "OrgId", "ClientId", "RedirectUri", "Secret", "LoginDescription", "LoginLogo", "MustUsePKCE"};
	
	private Long orgId;
	private String clientId;
	private String redirectUri;
	private String secret;
	private Boolean mustUsePKCE;
	/**
	 * Raw image bytes. The getter and setter pass the same array without copying, so a caller that
	 * changes the array changes this client's logo.
	 */
	private byte[] loginLogo;
	private String loginDescription;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LookupException {
		String clientId = getClientId();
		// The client id is checked before the redirect URI, so when both are missing the error
		// names ClientId. A 255-character id passes and one of 256 fails.
		if (clientId == null) {
			throw new LookupException(this, "ClientId", BoErrorType.VALUE_REQUIRED);
		} else if (clientId.length() > 255) {
			throw new LookupException(this, "ClientId", BoErrorType.VALUE_TOO_LONG);
		}

		String redirectUri = getRedirectUri();
		if (redirectUri == null) {
			throw new LookupException(this, "RedirectUri", BoErrorType.VALUE_REQUIRED);
		} else if (redirectUri.length() > 255) {
			throw new LookupException(this, "RedirectUri", BoErrorType.VALUE_TOO_LONG);
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public String getLoginDescription() {
		return loginDescription;
	}

	public void setLoginDescription(String loginDescription) {
		this.loginDescription = loginDescription;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	/**
	 * Gets the key for tokens signed or encrypted with the client's shared secret: the UTF-8
	 * octets of the secret, as OpenID Connect prescribes for symmetric algorithms.
	 * @return The key or {@code null} if the client has no secret.
	 */
	public byte[] getClientKey() {
		// String.getBytes builds a new array on each call. A secret of "abc" gives 3 bytes, while
		// a non-ASCII character such as é adds 2 bytes, so the key can be longer than the secret's
		// character count.
		return secret == null ? null : secret.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * A Boolean, so it may be null as well as true or false. validate does not check it.
	 */
	public Boolean getMustUsePKCE() {
		return mustUsePKCE;
	}
	
	public void setMustUsePKCE(Boolean mustUsePKCE) {
		this.mustUsePKCE = mustUsePKCE;
	}
	
	public byte[] getLoginLogo() {
		return loginLogo;
	}

	public void setLoginLogo(byte[] loginLogo) {
		this.loginLogo = loginLogo;
	}
}
