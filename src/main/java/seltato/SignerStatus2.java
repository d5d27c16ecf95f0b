/*
 * A signer's outcome for a step: ERROR whenever the portfolio state has error severity, otherwise
 * based on the step's processed flag.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStep;

public enum SignerStatus2 {
    PROCESSED, NOT_PROCESSED, ERROR;

    public static SignerStatus2 resolveStatus(WorkflPfStep step, PortfolioState state) {
        if (MessageSeverity.ERROR.equals(state.getSeverity())) {
            return SignerStatus2.ERROR;
        }
        return step.getProcessed() ? SignerStatus2.PROCESSED : SignerStatus2.NOT_PROCESSED;
    }
}
