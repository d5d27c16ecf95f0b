/*
 * Binds AbstractCrudService to WorkflDocAccess. getDao resolves WorkflowDocAccessDao through
 * BusinessLogicRegistry, newBo supplies blank WorkflDocAccess objects, and getConnection returns
 * the connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Request scoped {@link WorkflDocAccess} data access object.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflDocAccessDaoImpl extends
    AbstractCrudService<WorkflDocAccess> implements WorkflDocAccessDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflDocAccess> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflowDocAccessDao.class);
  }

  @Override
  protected WorkflDocAccess newBo() {
    return new WorkflDocAccess();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
