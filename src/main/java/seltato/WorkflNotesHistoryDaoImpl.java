/*
 * Binds AbstractCrudService to WorkflNotesHistory. getDao resolves WorkflNotesHistoryDao2 through
 * BusinessLogicRegistry, newBo supplies blank WorkflNotesHistory objects, and getConnection
 * returns the connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Request scoped {@link WorkflNotesHistory} data access object.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflNotesHistoryDaoImpl extends
    AbstractCrudService<WorkflNotesHistory> implements WorkflNotesHistoryDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflNotesHistory> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflNotesHistoryDao2.class);
  }

  @Override
  protected WorkflNotesHistory newBo() {
    return new WorkflNotesHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
