/*
 * Holds per-organization certificate settings, keyed by OrgId with no id of its own. Besides the
 * org id it stores one short-name string. The attribute list also names dateChanged and
 * modifiedBy, although hasStandardAttributes reports false.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class CertificateConf extends Entity {

	private static final long serialVersionUID = 20230207001L;

	private Long orgId;
	private String orgShortNameLTA;

	/**
	 * dateChanged and modifiedBy have no fields in this class.
	 */
	private static final String[] attributeNames = {
		"orgId", "dateChanged", "modifiedBy",
		"orgShortNameLTA"
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getKeyAttributes() { 
		return "OrgId"; 
	}

	@Override
	public boolean hasIdAttribute() { 
		return false; 
	}

	@Override
	public boolean hasStandardAttributes() { 
		return false; 
	}

	/**
	 * Only OrgId is required; orgShortNameLTA may be null and has no length limit here.
	 */
	@Override
	public void validate() throws LookupException {
		if (this.getOrgId() == null) {
			throw new LookupException( this, "OrgId", BoErrorType.MISSING_VALUE);
		}
	}
	
	public Long getOrgId() { 
		return orgId; 
	}

	public void setOrgId(Long orgId) { 
		this.orgId = orgId; 
	}

	public String getOrgShortNameLTA() {
		return orgShortNameLTA;
	}

	public void setOrgShortNameLTA(String orgShortNameLTA) {
		this.orgShortNameLTA = orgShortNameLTA;
	}
}
