package seltato;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Request scoped {@link WorkflNotesHistory} data access object.
 *
 */
public interface WorkflNotesHistoryDao extends EntityDao<WorkflNotesHistory> {
}
