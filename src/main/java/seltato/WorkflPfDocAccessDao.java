package seltato;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Request scoped {@link WorkflPfDocAccess} data access object.
 *
 */
public interface WorkflPfDocAccessDao extends EntityDao<WorkflPfDocAccess> {
}
