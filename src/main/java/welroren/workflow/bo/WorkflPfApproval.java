/*
 * Holds one approval of a workflow portfolio as an entity made only of Long ids: the approval
 * type, the portfolio, the portfolio step and the status. Two extra setters write the step and
 * status fields under shorter names.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An approval in a workflow portfolio.
 */
public class WorkflPfApproval extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long approvalType;
	private Long portfolioId;
	private Long workflPfStepId;
	private Long statusId;

	private static final String[] attributeNames = {
		"approvalType",
		"portfolioId",
		"workflPfStepId",
		"statusId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Every column is a Long, so there is no length limit to enforce and validate leaves the
	 * values unchecked.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(Long approvalType) {
		this.approvalType = approvalType;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	/** Same as {@link #setWorkflPfStepId(Long)}. */
	public void setStepId(Long stepId) {
		this.workflPfStepId = stepId;
	}

	/** Same as {@link #setStatusId(Long)}. */
	public void setStatus(long status) {
		// The parameter is a primitive long that is boxed on assignment, so this setter cannot
		// clear statusId to null; setStatusId(null) can.
		this.statusId = status;
	}
}
