/*
 * Binds AbstractCrudService to WorkflDocHistory. getDao resolves WorkflowDocHistoryDao through
 * BusinessLogicRegistry, newBo supplies blank WorkflDocHistory objects, and getConnection returns
 * the connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * Request scoped {@link WorkflDocHistory} data access object.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflDocHistoryDaoImpl extends
    AbstractCrudService<WorkflDocHistory> implements WorkflDocHistoryDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflDocHistory> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflowDocHistoryDao.class);
  }

  @Override
  protected WorkflDocHistory newBo() {
    return new WorkflDocHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
