/*
 * Links an OIDC client to a token attribute by holding both of their ids. validate requires both
 * ids, and getUniqueKey names the pair as the entity's key.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class OidcAttrClient extends Entity {
	private static final long serialVersionUID = 20210504001L;
	private Long oidcClientId;
	private Long oidcTokenAttribId;

	private static final String attributeNames[] = { "OidcClientId", "OidcTokenAttribId"};

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LookupException {
		// The checks run in order, so an object missing both ids reports OidcClientId.
		if (getOidcClientId() == null) {
			throw new LookupException(this, "OidcClientId", BoErrorType.VALUE_REQUIRED);
		}

		if (getOidcTokenAttribId() == null) {
			throw new LookupException(this, "OidcTokenAttribId", BoErrorType.VALUE_REQUIRED);
		}
	}

	public Long getOidcClientId() {
		return oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId) {
		this.oidcClientId = oidcClientId;
	}

	public Long getOidcTokenAttribId() {
		return oidcTokenAttribId;
	}

	public void setOidcTokenAttribId(Long oidcTokenAttribId) {
		this.oidcTokenAttribId = oidcTokenAttribId;
	}
	
	@Override
	public String getUniqueKey() {
		// The key is the two field names joined by a comma with no spaces. The two ids are checked
		// by validate but are not range checked.
		return "oidcClientId,oidcTokenAttribId";
	}
}
