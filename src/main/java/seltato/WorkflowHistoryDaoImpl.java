/*
 * Binds AbstractCrudService to WorkflowHistory. getDao resolves WorkflowHistoryDao2 from
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the connection
 * injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowHistory;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowHistoryDaoImpl extends
    AbstractCrudService<WorkflowHistory> implements WorkflowHistoryDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflowHistory> getDao() {
    return BusinessLogicRegistry.getInstance(
        WorkflowHistoryDao2.class);
  }

  @Override
  protected WorkflowHistory newBo() {
    return new WorkflowHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
