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

	private static final String[] attributeNames = {
		"approvalType",
		"portfolioId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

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
}
