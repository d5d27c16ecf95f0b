/*
 * Serves WorkflowPresetRepository through AbstractCrudService. getDao takes the business logic
 * from WorkflowPresetService.getWorkflowPresetDao, newBo creates empty presets, and getConnection
 * returns the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowPreset;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPresetDaoImpl extends
    AbstractCrudService<WorkflowPreset> implements WorkflowPresetRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflowPreset> getDao() {
    return WorkflowPresetService.getWorkflowPresetDao();
  }

  @Override
  protected WorkflowPreset newBo() {
    return new WorkflowPreset();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
