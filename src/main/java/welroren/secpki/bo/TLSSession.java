/*
 * Persistent entity that records only the ID of the organization a TLS session belongs to; orgId
 * is its sole declared attribute, and its validate method checks nothing.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A TLS session of an organization.
 */
public class TLSSession extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long orgId;

	private static final String[] attributeNames = {
		"orgId"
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
}
