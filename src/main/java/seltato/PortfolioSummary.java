package seltato;

/**
 * What the checks of an uploaded signed document need to know about its portfolio.
 */
public class PortfolioSummary {

    private final boolean approvalCheck;

    /**
     * @param approvalCheck whether the signatures of the portfolio are checked when they are approved
     */
    public PortfolioSummary(boolean approvalCheck) {
        // Fixed at construction; a summary never changes.
        this.approvalCheck = approvalCheck;
    }

    /** Whether the signature level of an upload is checked at its approval instead of at the upload. */
    public boolean requiresApprovalCheck() {
        return approvalCheck;
    }
}
