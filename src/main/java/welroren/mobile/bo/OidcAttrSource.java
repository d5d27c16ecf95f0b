/*
 * Associates an OIDC provider with an external LDAP directory within an organisation. It opts out
 * of the standard attributes and declares the three ids as both its attributes and its combined
 * unique key.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class OidcAttrSource extends Entity {
	private static final long serialVersionUID = 20250225001L;

	private static final String attributeNames[] = { "oidcProviderID", "extLDAPDirID", "orgID" };

	private Long oidcProviderId;
	private Long extLDAPDirId;
	private Long orgId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean usesStandardAttributes() {
		return false;
	}
	
	
	@Override
	public String getUniqueKey() {
		// Lists the same three names as attributeNames, in the same order and spelling, so no
		// other attribute takes part in identifying a row.
		return "oidcProviderID,extLDAPDirID,orgID";
	}

	public void setOidcProviderId(Long oidcProviderId) {
		this.oidcProviderId = oidcProviderId;
	}

	public Long getOidcProviderId() {
		return oidcProviderId;
	}

	public Long getExtLDAPDirId() {
		return extLDAPDirId;
	}
	
	public void setExtLDAPDirId(Long extLDAPDirId) {
		this.extLDAPDirId = extLDAPDirId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}
	
}
