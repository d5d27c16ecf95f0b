package seltato;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Checks what a signer must give about the person a workflow step is delegated to.
 */
public class DelegateValidator {

    /**
     * Whether the delegate needs a phone number: the step is signed remotely, which identifies the
     * signer by mobile phone.
     */
    public boolean isRequired(WorkflPfStep step) throws SQLException, ErrorCodeException {
        // No step, or a step without an action, is never signed remotely, so no phone number is
        // asked for.
        if (step == null || step.getWorkflowActionId() == null) {
            return false;
        }
        final Long actionTypeId = SecPkiSessionRegistry.getInstance().getWorkflPortfolioStepService()
                .getActionTypeId(step.getWorkflowActionId());
        // An action without a type counts as not remote.
        return actionTypeId != null && WorkflowActionTypeDao.isRemoteType(actionTypeId.intValue());
    }
}
