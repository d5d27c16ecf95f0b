/*
 * Three-part link of an LDAP directory id, a generic user group id and an orgId. All three
 * together form the key and instances are marked not cacheable, while isIdGenerated is left to
 * Entity.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class ExtLdapAutoGroup extends Entity {

	private static final long serialVersionUID = 20250627001L;
	
	private static final String ATTR_NAMES[] = { "extLdapDirID", "genericUserGroupID", "orgID" };

	private Long extLdapDirId;
	private Long genericUserGroupId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}
	
	@Override
	public String defKeys() {
		// Each key name is spelled exactly as in ATTR_NAMES, including the upper-case ID endings.
		return "extLdapDirID,genericUserGroupID,orgID";
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

}
