/*
 * Binds AbstractCrudService to WorkflPfStep. getDao resolves WorkflPfStepDao2 from
 * BusinessLogicRegistry, newBo creates empty WorkflPfStep objects, and getConnection returns the
 * connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Request scoped data access object for {@link WorkflPfStep} objects.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflPfStepDaoImpl extends AbstractCrudService<WorkflPfStep> implements WorkflPfStepDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflPfStep> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class);
  }

  @Override
  protected WorkflPfStep newBo() {
    return new WorkflPfStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
