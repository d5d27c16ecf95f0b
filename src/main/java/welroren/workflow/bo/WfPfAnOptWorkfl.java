/*
 * Links a workflow template to an annotation options row by their two ids. Rows are not audited or
 * versioned, and validate requires both ids to be present and at least 1000.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/*
 * contains template specific annotation configurations
 */
@SuppressWarnings("serial")
public class WfPfAnOptWorkfl extends Entity {

	private static final long serialVersionUID = 20250724001L;

	private static final String[]  attributeNames = { "wfpfannotoptionsID", "workflowTemplateID" };

	private Long wfPfAnnotOptionsId;
	private Long workflowTemplateId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * The template id is checked before the options id, and checking stops at the first failure. A
	 * row with both ids null reports only workflowTemplateID.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getWorkflowTemplateId() == null )
			throw new LookupException(this, "workflowTemplateID", BoErrorType.MISSING);
		// An id of 999 fails here with MISSING, not with a separate range error.
		if ( getWorkflowTemplateId() < 1000 )	// must have a valid value
			throw new LookupException(this, "workflowTemplateID", BoErrorType.MISSING);
		if ( getWfPfAnnotOptionsId() == null )
			throw new LookupException(this, "wfpfannotoptionsID", BoErrorType.MISSING);
		if ( getWfPfAnnotOptionsId() < 1000 )	// must have a valid value
			throw new LookupException(this, "wfpfannotoptionsID", BoErrorType.MISSING);
	}
	
	@Override
	public boolean isAuditable () {
		return false;
	}
	
	/**
	 * The key attributes are the two ids together.
	 */
	@Override
	public String getKeyAttributes() {
		return "wfpfannotoptionsid,workflowtemplateid";
	}

	@Override
	public boolean isVersioned() {
		return false;
	}
	
	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	public void setWorkflowTemplateId( Long workflowTemplateId ) {
		this.workflowTemplateId = workflowTemplateId;
	}
	
	public Long getWfPfAnnotOptionsId() {
		return wfPfAnnotOptionsId;
	}
	public void setWfPfAnnotOptionsId( Long wfPfAnnotOptionsId ) {
		this.wfPfAnnotOptionsId = wfPfAnnotOptionsId;
	}


	
}
