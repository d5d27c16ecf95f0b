/*
 * Holds one row that links a soft-sign unit to a user group, with a flag marking the main group.
 * The entity framework reads the column names from defAttributes and calls validate, which rejects
 * a row missing any of the three values.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

@SuppressWarnings("serial")
public class SoftSignUserGrp extends Entity {

	private static final long serialVersionUID = 20241024001L;
	/**
	 * These are the column names in this order; validate reports its errors under the same
	 * strings.
	 */
	private static final String[] 	attributeNames = { "softSignUnitID", "userGroupID", "main" };

	private Long softSignUnitId;
	private Long userGroupId;
	private Boolean main;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The checks run in field order and stop at the first null, so a row missing both ids reports
	 * only softSignUnitID.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getSoftSignUnitId() == null )
			throw new LookupException(this, "softSignUnitID", BoErrorType.MISSING);
		if ( getUserGroupId() == null )
			throw new LookupException(this, "userGroupID", BoErrorType.MISSING);
		if ( getMain() == null )
			throw new LookupException(this, "main", BoErrorType.MISSING);
	}
	
	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}
	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Boolean getMain() {
		return main;
	}
	public void setMain(Boolean main) {
		this.main = main;
	}
	
	
	
}
