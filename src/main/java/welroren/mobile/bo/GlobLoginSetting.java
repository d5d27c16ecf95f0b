/*
 * Holds one row of settings for an organization as seven nullable Long references, each with a
 * plain getter and setter and no logic between them. The attribute list names every field, and
 * validate checks nothing, so a row with any or all of these references null still passes
 * validation.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The global login settings of an organization (the identity providers used to log in).
 */
public class GlobLoginSetting extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long autoRedirSamlPrvId;
	private Long oidcIdentityProvId;
	private Long oidcProviderId;
	/**
	 * The organization the settings belong to; validate does not require it.
	 */
	private Long orgId;
	private Long samlIdentityProvId;
	private Long samlProviderId;
	private Long secSignOrgId;

	/**
	 * Lists the seven fields by their exact names; this class adds no attribute beyond them.
	 */
	private static final String[] attributeNames = {
		"autoRedirSamlPrvId",
		"oidcIdentityProvId",
		"oidcProviderId",
		"orgId",
		"samlIdentityProvId",
		"samlProviderId",
		"secSignOrgId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Applies no checks, so orgId and every provider id may stay null.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getAutoRedirSamlPrvId() {
		return autoRedirSamlPrvId;
	}

	public void setAutoRedirSamlPrvId(Long autoRedirSamlPrvId) {
		this.autoRedirSamlPrvId = autoRedirSamlPrvId;
	}

	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	public Long getOidcProviderId() {
		return oidcProviderId;
	}

	public void setOidcProviderId(Long oidcProviderId) {
		this.oidcProviderId = oidcProviderId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSamlIdentityProvId() {
		return samlIdentityProvId;
	}

	public void setSamlIdentityProvId(Long samlIdentityProvId) {
		this.samlIdentityProvId = samlIdentityProvId;
	}

	public Long getSamlProviderId() {
		return samlProviderId;
	}

	public void setSamlProviderId(Long samlProviderId) {
		this.samlProviderId = samlProviderId;
	}

	public Long getSecSignOrgId() {
		return secSignOrgId;
	}

	public void setSecSignOrgId(Long secSignOrgId) {
		this.secSignOrgId = secSignOrgId;
	}
}
