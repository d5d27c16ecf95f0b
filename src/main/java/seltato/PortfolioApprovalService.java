package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Stores the approvals given on a portfolio (revision, postal request, signer delegation) in the
 * connection of the current request.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PortfolioApprovalService {

    @Injectable
    private Connection connection;

    /**
     * Stores the approval for the portfolio; an approval without portfolio id takes the id of the
     * given portfolio.
     *
     * @return id of the stored approval
     */
    public Long recordApproval(WorkflPortfolio portfolio, WorkflPfApproval approval) throws StatusException {
        if (approval == null) {
            throw new StatusException("Cannot store workflow portfolio approval: no approval given.");
        }
        // The approval's own portfolio id wins; with neither given it stays null. The passed
        // approval object itself is changed.
        if (approval.getPortfolioId() == null && portfolio != null) {
            approval.setPortfolioId(portfolio.getId());
        }
        WorkflPfApprovalService approvalService = BusinessLogicRegistry.getInstance(WorkflPfApprovalService.class);
        // Uses the connection of the request, so the insert commits or rolls back with the rest of
        // the request.
        return approvalService.insertApproval(approval, this.connection);
    }

    /** Same as {@link #recordApproval(WorkflPortfolio, WorkflPfApproval)}. */
    public Long registerApproval(WorkflPortfolio portfolio, WorkflPfApproval approval) throws StatusException {
        return recordApproval(portfolio, approval);
    }
}
