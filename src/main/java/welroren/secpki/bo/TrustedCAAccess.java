/*
 * Entity linking an organization to a trusted certification authority by their two IDs, both of
 * them declared attributes; validate checks nothing.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The access of an organization to a trusted certification authority.
 */
public class TrustedCAAccess extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long orgId;
	private Long trustedCaId;

	private static final String[] attributeNames = {
		"orgId",
		"trustedCaId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	/**
	 * The same attribute as trustedCaId.
	 */
	public Long getTrustedCAId() {
		return trustedCaId;
	}

	/**
	 * Writes the same field as setTrustedCaId, so whichever of the two spellings runs last decides
	 * the stored ID; only trustedCaId is in attributeNames.
	 */
	public void setTrustedCAId(Long trustedCAId) {
		this.trustedCaId = trustedCAId;
	}
}
