package seltato;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Request scoped data access object for {@link WorkflPfStep} objects.
 */
public interface WorkflPfStepDao extends EntityDao<WorkflPfStep> {
}
