/*
 * Binds AbstractCrudService to WorkflDocTmplt. getDao resolves WorkflDocTmpltDao2 from
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the connection
 * injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Request scoped {@link WorkflDocTmplt} data access object.
 *
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflDocTmpltDaoImpl extends
    AbstractCrudService<WorkflDocTmplt> implements WorkflDocTmpltDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflDocTmplt> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflDocTmpltDao2.class);
  }

  @Override
  protected WorkflDocTmplt newBo() {
    return new WorkflDocTmplt();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
