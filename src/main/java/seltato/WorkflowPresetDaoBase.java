package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflowPreset;

/**
 * List-based WorkflowPresetRepository with no bean scope and no connection.
 */
public class WorkflowPresetDaoBase extends
    AbstractListRepository<WorkflowPreset> implements WorkflowPresetRepository {

  @Override
  protected WorkflowPreset newEntity() {
    return new WorkflowPreset();
  }

  /** Replaces the stored presets by the given ones, kept in their order. */
  public void setPresets(List<WorkflowPreset> presets) {
    entities = new ArrayList<>(presets);
  }
}
