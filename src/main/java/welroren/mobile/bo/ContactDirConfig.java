/*
 * Per-organization setting holding one Boolean, allowOrgShare, keyed by orgId alone, with no
 * generated id and no caching. validate adds a check of allowOrgShare on top of the Entity checks.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

public class ContactDirConfig extends Entity {

	private static final long serialVersionUID = 20250613002L;

	private static final String ATTR_NAMES[] = { "orgId", "allowOrgShare" };
	
	private Long orgId;
	private Boolean allowOrgShare;

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}
	
	/**
	 * Validates the attributes of this object, throwing exceptions for bad data.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		// Runs after super.validate, so the base checks come first; orgId, the key, is not passed
		// to checkAttribute here.
		checkAttribute("allowOrgShare", getAllowOrgShare());
	}
	
	@Override
	public String defKeys() {
		return "orgId";
	}
	@Override
	public boolean isIdGenerated() {
		return false;
	}

	@Override
	public boolean isCacheable() {
		return false;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getAllowOrgShare() {
		return allowOrgShare;
	}

	public void setAllowOrgShare(Boolean allowOrgShare) {
		this.allowOrgShare = allowOrgShare;
	}

}
