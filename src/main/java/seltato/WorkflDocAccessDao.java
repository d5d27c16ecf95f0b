package seltato;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Request scoped {@link WorkflDocAccess} data access object.
 *
 */
public interface WorkflDocAccessDao extends EntityDao<WorkflDocAccess> {
}
