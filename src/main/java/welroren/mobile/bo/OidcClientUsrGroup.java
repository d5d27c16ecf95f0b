/*
 * Grants a user group access to an OIDC client by pairing their ids. validate requires both ids,
 * and together they form the unique key. It extends AccessAssociation, and both of its accessed
 * and accessing entity hooks return null, so only the two ids describe the link.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;

public class OidcClientUsrGroup extends AccessAssociation {

	private Long userGroupId;
	private Long oidcClientId;
	private static final String attributeNames[] = { "UserGroupId", "OidcClientId" };
	private static final long serialVersionUID = 20200928001L;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LookupException {
				
		// The group id is checked first, so a row missing both ids reports UserGroupId.
		if (getUserGroupId() == null) {
			throw new LookupException(this, "UserGroupId", BoErrorType.VALUE_REQUIRED);
		}
		if (getOidcClientId() == null) {
			throw new LookupException(this, "OidcClientId", BoErrorType.VALUE_REQUIRED);
		}
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
	public Long getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId) {
		this.oidcClientId = oidcClientId;
	}
		
	@Override
	public String getUniqueKey() {
		// The key lists the group before the client. The ids are only checked for null, not for
		// range.
		return "userGroupId,oidcClientId";
	}

	@Override
	public Entity getAccessedEntity() {
		return null;
	}

	@Override
	public Entity getAccessingEntity() {
		return null;
	}	
}
