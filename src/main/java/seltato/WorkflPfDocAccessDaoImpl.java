/*
 * Binds AbstractCrudService to WorkflPfDocAccess. getDao resolves DocAccessDao through
 * BusinessLogicRegistry, newBo supplies blank WorkflPfDocAccess objects, and getConnection returns
 * the connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Request scoped {@link WorkflPfDocAccess} data access object.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflPfDocAccessDaoImpl extends
    AbstractCrudService<WorkflPfDocAccess> implements WorkflPfDocAccessDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflPfDocAccess> getDao() {
    return BusinessLogicRegistry.getInstance(DocAccessDao.class);
  }

  @Override
  protected WorkflPfDocAccess newBo() {
    return new WorkflPfDocAccess();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
