/*
 * DAO contract for WorkflowPreset entities, adding nothing to EntityDao.
 */
package seltato;

import welroren.workflow.bo.WorkflowPreset;

public interface WorkflowPresetRepository extends EntityDao<WorkflowPreset> {
}
