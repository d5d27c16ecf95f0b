/*
 * Binds AbstractCrudService to WorkflowConf. getDao takes its business logic from the static
 * WorkflowConfigService2.getWorkflowConfigDao, newBo creates empty WorkflowConf objects, and
 * getConnection returns the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowConf;

/**
 * Data Access Object for {@link WorkflowConf}. Bound on request.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowConfDaoImpl extends
    AbstractCrudService<WorkflowConf> implements WorkflowConfDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflowConf> getDao() {
    return WorkflowConfigService2.getWorkflowConfigDao();
  }

  @Override
  protected WorkflowConf newBo() {
    return new WorkflowConf();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
