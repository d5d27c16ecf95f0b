/*
 * Holds a maxCount for each pair of tenant org and contingent user type, as an Integer. The two
 * ids together form the key. The hooks report rows as writable but not deletable.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * Tenant-specific user restrictions.
 */
public class TenantUserRestri extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20250715001L;
	
	//
	private Long tenantOrgId;
	private Long cntngntUserTypeId;
	/**
	 * Integer, so null stays distinct from a limit of zero.
	 */
	private Integer maxCount;
	
	// Attributes
	private static final String [] attributeNames = {
			"cntngntUserTypeId",
			"tenantOrgId",
			"maxCount"
			};
	
	/**
	 * Key names.
	 */
	@Override
	public String getKeyNames() { 
		// A two-column key, comma separated, with the user type first as in attributeNames. A row
		// is identified only by both ids together.
		return "cntngntUserTypeId,tenantOrgId"; 
	}
	
	@Override
	public String [] defAttributes() {
		return attributeNames;
	}	
	
	// Special BO hooks
	@Override
	public boolean isReadOnly() { return false; }
	@Override
	public boolean isDeletable() { return false; }


	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public void setTenantOrgId(Long tenantOrgId) {
		this.tenantOrgId = tenantOrgId;
	}

	public Long getTenantOrgId() {
		return tenantOrgId;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}
	

	

}
