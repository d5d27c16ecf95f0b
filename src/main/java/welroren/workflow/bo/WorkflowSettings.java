/*
 * One workflow setting of an organisation, a name and a String value, identified by orgId and name
 * together instead of by an id column.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflowSettings extends Entity {
	private static final long serialVersionUID = 20210608001L;

	private Long orgId;
	private String value;

	private static final String[] attributeNames = new String[] {
		"orgId",
		"name",
		"value",
		"dateChanged",
		"modifiedBy",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean usesIdSequence() {
		return false;
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	/**
	 * A comma-separated composite key: orgId, then the inherited name.
	 */
	@Override
	public String getKeyColumns() {
		return "orgId,name";
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Prints the name and value joined by a colon; an unset value prints as null, e.g. "x:null".
	 */
	@Override
	public String toString() {
		return getName() + ":" + getValue();
	}
}
