/*
 * Binds AbstractCrudService to WorkflProtConf. getDao takes its business logic from the static
 * WorkflowProtocolConfigService.getWorkflProtConfDao rather than the registry, newBo creates empty
 * objects, and getConnection returns the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Data Access Object for {@link WorkflProtConf}. Bound on request.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflProtConfDaoImpl extends
    AbstractCrudService<WorkflProtConf> implements
    WorkflProtConfDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflProtConf> getDao() {
    return WorkflowProtocolConfigService.getWorkflProtConfDao();
  }

  @Override
  protected WorkflProtConf newBo() {
    return new WorkflProtConf();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
