/*
 * Holds one log entry for a document check of a workflow portfolio, made of a single id pointing
 * at that check, with no string to validate.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A log entry of a document check in a workflow portfolio.
 */
public class WorkflPfDocChLog extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long workflPfDocCheckId;

	/**
	 * This is the only attribute, and it matches the single field.
	 */
	private static final String[] attributeNames = {
		"workflPfDocCheckId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getWorkflPfDocCheckId() {
		return workflPfDocCheckId;
	}

	public void setWorkflPfDocCheckId(Long workflPfDocCheckId) {
		this.workflPfDocCheckId = workflPfDocCheckId;
	}
}
