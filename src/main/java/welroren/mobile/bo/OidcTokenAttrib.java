/*
 * Holds a named token attribute definition for an organisation. It records the source attribute
 * name, a fixed value, and flags for internal, external and mapped groups. validate requires the
 * inherited name and caps the name, source attribute name and fixed value at 255 characters each.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class OidcTokenAttrib extends Entity {
	private static final long serialVersionUID = 20210504001L;
	private Long orgId;
	private String sourceAttrName;
	/**
	 * The three group flags are Boolean objects, so each can be null as well as true or false.
	 * validate checks none of them, and it does not check orgId either.
	 */
	private Boolean useInternalGroups;
	private Boolean useExternalGroups;
	private Boolean useMappedGroups;
	private String fixedAttrValue;

	/**
	 * Name has no field in this class; getName and the stored name come from the base entity.
	 */
	private static final String attributeNames[] = { "orgId", "Name",
		      "SourceAttrName", "UseInternalGroups", "UseExternalGroups", "UseMappedGroups", "FixedAttrValue"};

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LookupException {
		//name is also included in the super classes
		String name = getName();
		// A null name fails with VALUE_REQUIRED before the length check, so exactly one error is
		// reported even for an otherwise empty object.
		if (name == null) {
			throw new LookupException(this, "Name", BoErrorType.VALUE_REQUIRED);
		} else if (name.length() > 255) {
			throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG);
		}
		
		// Both optional text fields accept null. A non-null value passes up to 255 characters, so
		// a 256-character fixed value fails with VALUE_TOO_LONG.
		String sourceAttrName = getSourceAttrName();
		if (sourceAttrName != null) {
			if (sourceAttrName.length() > 255){
				throw new LookupException(this, "SourceAttrName", BoErrorType.VALUE_TOO_LONG);
			}
		}
		
		String fixedAttrValue = getFixedAttrValue(); 
		if (fixedAttrValue != null) {
			if (fixedAttrValue.length() > 255){
				throw new LookupException(this, "FixedAttrValue", BoErrorType.VALUE_TOO_LONG);
			}
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSourceAttrName() {
		return sourceAttrName;
	}

	public void setSourceAttrName(String sourceAttrName) {
		this.sourceAttrName = sourceAttrName;
	}
	
	public Boolean getUseInternalGroups() {
		return useInternalGroups;
	}

	public void setUseInternalGroups(Boolean useInternalGroups) {
		this.useInternalGroups = useInternalGroups;
	}
		
	public Boolean getUseExternalGroups() {
		return useExternalGroups;
	}

	public void setUseExternalGroups(Boolean useExternalGroups) {
		this.useExternalGroups = useExternalGroups;
	}	
	
	public Boolean getUseMappedGroups() {
		return useMappedGroups;
	}

	public void setUseMappedGroups(Boolean useMappedGroups) {
		this.useMappedGroups = useMappedGroups;
	}
	
	public String getFixedAttrValue() {
		return fixedAttrValue;
	}

	public void setFixedAttrValue(String fixedAttrValue) {
		this.fixedAttrValue = fixedAttrValue;
	}

}
