/*
 * Declares no members of its own; all operations come from EntityDao typed for WorkflowHistory.
 */
package seltato;

import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowHistoryDao extends EntityDao<WorkflowHistory> {
}
