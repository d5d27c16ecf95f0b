/*
 * Associates an OIDC provider with a generic user group within an organisation. It drops the
 * standard attributes, so the three ids are the only declared attributes, and together they form
 * the unique key.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class OidcAutoGroup extends Entity {
	private static final long serialVersionUID = 20250627001L;

	private static final String attributeNames[] = { "oidcProviderID", "genericUserGroupID", "orgID" };

	private Long oidcProviderId;
	private Long genericUserGroupId;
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
		// Matches attributeNames name for name and in the same order. Two rows that differ only in
		// organisation therefore have different keys.
		return "oidcProviderID,genericUserGroupID,orgID";
	}

	public void setOidcProviderId(Long oidcProviderId) {
		this.oidcProviderId = oidcProviderId;
	}

	public Long getOidcProviderId() {
		return oidcProviderId;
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
