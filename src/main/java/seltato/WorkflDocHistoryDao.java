package seltato;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Request scoped {@link WorkflDocHistory} data access object.
 *
 */
public interface WorkflDocHistoryDao extends EntityDao<WorkflDocHistory> {
}
