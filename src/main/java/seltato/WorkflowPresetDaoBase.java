package seltato;

import welroren.workflow.bo.WorkflowPreset;

/**
 * List-based WorkflowPresetRepository with no bean scope and no connection.
 */
public class WorkflowPresetDaoBase extends
    AbstractListRepository<WorkflowPreset> implements WorkflowPresetRepository {

  @Override
  protected WorkflowPreset newBo() {
    return new WorkflowPreset();
  }
}
