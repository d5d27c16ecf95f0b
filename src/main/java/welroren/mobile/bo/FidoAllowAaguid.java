/*
 * Records one allowed authenticator AAGUID together with two organization ids, and these three
 * fields are the only names defAttributes returns.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An authenticator model (AAGUID) allowed for FIDO credentials of an organization.
 */
public class FidoAllowAaguid extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String aaguid;
	private Long orgId;
	private Long secSignOrgId;

	private static final String[] attributeNames = {
		"aaguid",
		"orgId",
		"secSignOrgId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * None of the three values is required here; only the AAGUID's length is bounded at 255, and
	 * orgId and secSignOrgId are not checked at all.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("aaguid", aaguid, 255);
	}

	public String getAaguid() {
		return aaguid;
	}

	public void setAaguid(String aaguid) {
		this.aaguid = aaguid;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSecSignOrgId() {
		return secSignOrgId;
	}

	public void setSecSignOrgId(Long secSignOrgId) {
		this.secSignOrgId = secSignOrgId;
	}
}
