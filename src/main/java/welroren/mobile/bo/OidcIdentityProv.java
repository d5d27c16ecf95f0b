/*
 * Holds the settings for signing in through an external OpenID Connect provider for an
 * organisation: its endpoints, client credentials, scope and prompt, identity claim, onboarding
 * and group options. validate checks the fields in a fixed order and throws at the first failure.
 * Name, both URLs, client id, secret, active flag and redirect URI are required; scope, prompt,
 * identity claim and external user group are optional but capped at 255 characters. getDisplayName
 * and getIdentifier derive labels from the name, redirect URI and authorization URL.
 */
package welroren.mobile.bo;

import seltato.StringUtils;
import seltato.Entity;
import seltato.LookupException;
import seltato.NamedItem;

import welroren.bo.BoErrorType;

public class OidcIdentityProv extends Entity implements NamedItem {
	
	/**
	 * Attribute names given to the base entity. validate checks none of OnBoarding, urlAfterLogin
	 * and useGraphApi, so these may be left null.
	 */
	private static final String attributeNames[] = { "OrgId", "Name", "AuthorizationUrl", "TokenUrl",
			"ClientId", "ClientSecret", "Active", "RedirectUri", "AuthScope", "AuthPrompt",
			"ClaimIdentity", "OnBoarding", "extUserGroup", "urlAfterLogin", "useGraphApi"};

	private static final long serialVersionUID = 20230714001L;
	
	private Long orgId;
	private String name;		
	private String authorizationUrl;
	private String tokenUrl;
	private String clientId;		
	private String clientSecret;
	private Boolean active;
	private String redirectUri;
	private String authScope;
	private String authPrompt;
	private String claimIdentity;
	private Boolean onBoarding;
	private String extUserGroup;
	private String urlAfterLogin;
	private Boolean useGraphApi;
	
	@Override
	public void validate() throws LookupException {
		
		// Order matters here. A provider with a 300-character name and a null token URL fails on
		// Name with VALUE_TOO_LONG, because the name check runs first.
		String name = getName();
		if (name == null) {
			throw new LookupException(this, "Name", BoErrorType.VALUE_REQUIRED);
		} else if (name.length() > 255) {
			throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
		}

		String authorizationUrl = getAuthorizationUrl();
		if (authorizationUrl == null) {
			throw new LookupException(this, "AuthorizationUrl", BoErrorType.VALUE_REQUIRED);
		} else if (authorizationUrl.length() > 255) {
			throw new LookupException(this, "AuthorizationUrl", BoErrorType.VALUE_TOO_LONG);
		}
		
		String clientId = getClientId();
		if (clientId == null) {
			throw new LookupException(this, "ClientId", BoErrorType.VALUE_REQUIRED);
		} else if (clientId.length() > 255) {
			throw new LookupException(this, "ClientId", BoErrorType.VALUE_TOO_LONG);
		}
		
		String tokenUrl = getTokenUrl();
		if (tokenUrl == null) {
			throw new LookupException(this, "TokenUrl", BoErrorType.VALUE_REQUIRED);
		} else if (tokenUrl.length() > 255) {
			throw new LookupException(this, "TokenUrl", BoErrorType.VALUE_TOO_LONG);
		}
		
		String clientSecret = getClientSecret();
		if (clientSecret == null) {
			throw new LookupException(this, "ClientSecret", BoErrorType.VALUE_REQUIRED);
		} else if (clientSecret.length() > 255) {
			throw new LookupException(this, "ClientSecret", BoErrorType.VALUE_TOO_LONG);
		}
		
		// Only a null flag fails; false passes as a valid value.
		if (getActive() == null) {
			throw new LookupException(this, "active", BoErrorType.VALUE_REQUIRED);
		}	
		String redirectUri = getRedirectUri();
		if (redirectUri == null) {
			throw new LookupException(this, "RedirectUri", BoErrorType.VALUE_REQUIRED);
		} else if (redirectUri.length() > 255) {
			throw new LookupException(this, "RedirectUri", BoErrorType.VALUE_TOO_LONG);
		}
		
		// For these optional fields, null passes and only a value longer than 255 characters
		// fails, so exactly 255 is accepted.
		String authScope = getAuthScope();
		if (authScope != null) {
			if (authScope.length() > 255){
				throw new LookupException(this, "AuthScope", BoErrorType.VALUE_TOO_LONG);
			}
		}
		
		String authPrompt = getAuthPrompt();
		if (authPrompt != null) {
			if (authPrompt.length() > 255){
				throw new LookupException(this, "AuthPrompt", BoErrorType.VALUE_TOO_LONG);
			}
		}
		
		String claimIdentity = getClaimIdentity();
		if (claimIdentity != null) {
			if (claimIdentity.length() > 255){
				throw new LookupException(this, "ClaimIdentity", BoErrorType.VALUE_TOO_LONG);
			}
		}
		
		String extUserGroup = getExtUserGroup();
		if (extUserGroup != null) {
			if (extUserGroup.length() > 255){
				throw new LookupException(this, "ExtUserGroup", BoErrorType.VALUE_TOO_LONG);
			}
		}
	}

	/** The provider id, the id of this row. */
	public Long getProviderId() {
		// Reads the inherited id; no separate field holds the provider id.
		return getId();
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Boolean getActive() {
		return active;
	}
	
	public Boolean getOnBoarding() {
		return onBoarding;
	}
	
	public void setOnBoarding(Boolean onBoarding) {
		this.onBoarding = onBoarding;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getAuthScope() {
		return authScope;
	}

	public void setAuthScope(String authScope) {
		this.authScope = authScope;
	}

	public String getAuthPrompt() {
		return authPrompt;
	}

	public void setAuthPrompt(String authPrompt) {
		this.authPrompt = authPrompt;
	}

	public String getClaimIdentity() {
		return claimIdentity;
	}

	public void setClaimIdentity(String claimIdentity) {
		this.claimIdentity = claimIdentity;
	}
	
	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}
	
	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	// Falls back to the redirect URI when no name is set
	@Override
	public String getDisplayName() {
		// The redirect URI is returned as stored, with no check of its own, so it may itself be
		// null or empty.
		if (StringUtils.isEmpty(getName())){
			return getRedirectUri();
		} 
		return getName();
	}

	/**
	 * Gets the identifier of the identity provider: the host of its authorization URL, or its
	 * name if the URL has no host.
	 */
	public String getIdentifier() {
		if (getAuthorizationUrl() != null) {
			try {
				// java.net.URI reports a null host when the authority cannot be read as a server
				// name, for instance a host containing an underscore. That case also falls back to
				// the name.
				String host = new java.net.URI(getAuthorizationUrl()).getHost();
				if (!StringUtils.isEmpty(host)) {
					return host;
				}
			} catch (java.net.URISyntaxException e) {
				// no usable URL: the name identifies the provider
			}
		}
		return getName();
	}

	public void setUseGraphApi(Boolean useGraphApi) {
		this.useGraphApi = useGraphApi;
	}
	
	public Boolean getUseGraphApi() {
		return useGraphApi;
	}

	/** True when users of the provider's directory can be searched, which needs the Graph API. */
	public boolean supportsUserSearch() {
		// Boolean.TRUE.equals maps a null flag to false, so a provider whose flag was never set is
		// treated as not supporting search.
		return Boolean.TRUE.equals(useGraphApi);
	}

}
