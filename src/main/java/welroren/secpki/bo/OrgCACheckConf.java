/*
 * Holds one organization's setting for checking the certificates of one trusted certification
 * authority. The organization and the authority are given by orgId and trustedCaId, and the mode
 * and the type are numeric codes. validate adds no checks, so any of the four may be null.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * How an organization checks the certificates of a trusted certification authority.
 */
public class OrgCACheckConf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long checkMode;
	private Long checkType;
	private Long orgId;
	private Long trustedCaId;

	/**
	 * dateCreated is listed as an attribute but has no field in this class.
	 */
	private static final String[] attributeNames = {
		"checkMode",
		"checkType",
		"orgId",
		"trustedCaId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getCheckMode() {
		return checkMode;
	}

	public void setCheckMode(Long checkMode) {
		this.checkMode = checkMode;
	}

	public Long getCheckType() {
		return checkType;
	}

	public void setCheckType(Long checkType) {
		this.checkType = checkType;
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
}
