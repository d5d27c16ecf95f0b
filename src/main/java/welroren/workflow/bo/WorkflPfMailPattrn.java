/*
 * Holds a mail pattern row of a workflow portfolio, whose only attribute is the id of that
 * portfolio.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A mail pattern of a workflow portfolio.
 */
public class WorkflPfMailPattrn extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long workflPortfolioId;

	/**
	 * This is the only reported attribute, and it matches the single field.
	 */
	private static final String[] attributeNames = {
		"workflPortfolioId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}
}
