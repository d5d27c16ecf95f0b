package welroren.bo;

import seltato.Entity;

/**
 * Business object for org table 
 */
public class Org extends Entity { 
	private static final long serialVersionUID = 20250325001L;

	/**
	 * name and parentOrgId have no field in this class. Org does not override validate.
	 */
	private static final String[] attributeNames = { "shortName", "name", "ltaConnectionId", "parentOrgId" };

	private String  shortName;
	private Long    ltaConnectionId;
	private Long    parentOrgId;

	@Override
	public String[] defAttributes() { return attributeNames; }

	/**
	 * Constructor 
	 */
	public Org() {
		// This is the only constructor, so every Org passes these arguments to Entity.
		super(255, 10, 0);
	}

	/** The id of the organisation (column orgId). */
	public Long getOrgId() { return getId(); }
	public void setOrgId(Long orgId) { setId(orgId); }

	public void setShortName(String shortName) { 
		this.shortName = shortName; 
	}
	
	public String getShortName() { return shortName; }
	/** Same as {@link #getShortName()}. */
	public String getOrgShortName() { return shortName; }
	public Long getLtaConnectionId() { return ltaConnectionId; }	
	public void setLtaConnectionId(Long ltaConnectionId) { this.ltaConnectionId = ltaConnectionId; }
	/** The parent organisation of a tenant; null for an organisation that is no tenant. */
	public Long getParentOrgId() { return parentOrgId; }
	public void setParentOrgId(Long parentOrgId) { this.parentOrgId = parentOrgId; }

}
