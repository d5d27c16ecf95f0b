/*
 * Log entry for a deletion: the orgId it applied to, a dateCreated kept as a Long, a deletion type
 * id, a deletedBy String and the count of removed entries. All accessors just assign or return.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class DataDeletionHist extends Entity {
	
	private static final long serialVersionUID = 20240321001L;
	
	private Long orgId;
	private Long dateCreated;
	private Long dataDeletionTypeId;
	private String deletedBy;
	private Long numberOfDeletedEnt;
	
	/**
	 * numberOfDeletedEnt comes before deletedBy here, unlike the field order. defKeys is not
	 * overridden, so key handling is whatever Entity supplies.
	 */
	private static final String ATTR_NAMES[] = { "orgId", "dateCreated", "dataDeletionTypeId", "numberOfDeletedEnt", "deletedBy" };

	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getDataDeletionTypeId() {
		return dataDeletionTypeId;
	}

	public void setDataDeletionTypeId(Long dataDeletionTypeId) {
		this.dataDeletionTypeId = dataDeletionTypeId;
	}

	public String getDeletedBy() {
		return deletedBy;
	}

	public void setDeletedBy(String deletedBy) {
		this.deletedBy = deletedBy;
	}
	
	/** Number of entries the deletion removed. */
	public Long getNumberOfDeletedEnt() {
		return numberOfDeletedEnt;
	}

	public void setNumberOfDeletedEnt(Long numberOfDeletedEnt) {
		this.numberOfDeletedEnt = numberOfDeletedEnt;
	}

}
