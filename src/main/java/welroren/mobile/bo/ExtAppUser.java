/*
 * Links a userIdId to an external identity source (an LDAP directory id, an OIDC identity provider
 * id, or both) plus the external attribute value. validate enforces the required combinations, and
 * defKeys makes userIdId and extUserAttribute the key.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class ExtAppUser extends Entity {

	private static final String ATTR_NAMES[] = { "userIdId", "extLdapDirId", "oidcIdentityProvId", "extUserAttribute" };
	private static final long serialVersionUID = 20210210001L;

	private Long userIdId;
	private Long extLdapDirId;
	private Long oidcIdentityProvId;
	private String extUserAttribute;

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	public String getExtUserAttribute() {
		return extUserAttribute;
	}

	public void setExtUserAttribute(String extUserAttribute) {
		this.extUserAttribute = extUserAttribute;
	}

	/**
	 * Validate the attributes for this object.
	 */
	@Override
	public void validate() throws LookupException {
		// The checks run in order and stop at the first failure; super.validate is not called.
		if (getUserIdId() == null)
			throw new LookupException(this, "userIdId", BoErrorType.ah);
		Long ldapId = getExtLdapDirId();
		Long oidcId = getOidcIdentityProvId();
		// Either source id alone is enough, and both together also pass. It fails only when both
		// are null, reporting the combined name. Example: extLdapDirId 5 with oidcIdentityProvId
		// null passes.
		if (ldapId == null && oidcId == null)
			throw new LookupException(this, "extLdapDirId and oidcIdentityProvId", BoErrorType.ah);
		if (getExtUserAttribute() == null)
			throw new LookupException(this, "extUserAttribute", BoErrorType.ah);
	}

	@Override
	public String defKeys() {
		return "userIdId,extUserAttribute";
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}

}
