/*
 * DAO contract for WorkflowSettings entities with no extra methods.
 */
package seltato;

import welroren.workflow.bo.WorkflowSettings;

public interface WorkflowSettingsRepository extends EntityDao<WorkflowSettings> {
}
