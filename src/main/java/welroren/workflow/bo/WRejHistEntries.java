/*
 * Keeps one name/value entry attached to a workflow history record by its id. validate requires
 * the history id and the name, and the inherited name property is routed to entryName.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

@SuppressWarnings("serial")
public class WRejHistEntries  extends Entity{

	private static final long serialVersionUID = 20240923001L;
	private static final String[] 	attributeNames = { "workflowHistoryID", "name", "value" };

	private Long workflowHistoryId;
	private String entryName;
	private String value;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Only the id and the name are required, so a null value passes. A missing id is reported
	 * before a missing name.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getWorkflowHistoryId() == null )
			throw new LookupException(this, "workflowHistoryID", BoErrorType.MISSING);
		String entryName = getEntryName();
		if ( entryName == null )
			throw new LookupException(this, "name", BoErrorType.MISSING);
	}
	
	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}
	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public String getEntryName() {
		return entryName;
	}
	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	/**
	 * Reading the inherited name returns entryName, so setName and setEntryName change the same
	 * value.
	 */
	@Override
	public String getName() {
		return entryName;
	}

	@Override
	public void setName( String entryName ) {
		this.entryName = entryName;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
