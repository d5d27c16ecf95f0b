/*
 * Binds AbstractCrudService to WorkflStepSigner. getDao resolves StepSignerDao from
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the injected
 * connection, and getStepSigners builds its lookup on the inherited findMatching.
 */
package seltato;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Data Access Object for {@link WorkflStepSigner} bound on request.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflStepSignerDaoImpl extends
    AbstractCrudService<WorkflStepSigner> implements WorkflStepSignerDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflStepSigner> getDao() {
    return BusinessLogicRegistry.getInstance(StepSignerDao.class);
  }

  @Override
  protected WorkflStepSigner newBo() {
    return new WorkflStepSigner();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  /**
   * Only workflowStepId is set on the pattern, so findMatching returns every signer bound to that
   * step. A DaoException is rethrown as an ErrorCodeException that names the step id and the
   * cause's message, and keeps the cause.
   */
  @Override
  @NotNull
  public List<WorkflStepSigner> getStepSigners(
      @NotNull WorkflowStep workflowStep) throws ErrorCodeException {
    WorkflStepSigner pattern = new WorkflStepSigner();
    pattern.setWorkflowStepId(workflowStep.getWorkflowStepId());
    try {
      return findMatching(pattern);
    } catch (DaoException e) {
      throw new ErrorCodeException("Error reading WorkflStepSigner with "
          + "workflowStepID: "
          + workflowStep.getWorkflowStepId() + ": " + e.getMessage(), e);
    }
  }

}
