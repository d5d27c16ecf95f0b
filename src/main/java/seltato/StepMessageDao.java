package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * Data access for WorkflPfMessage rows: the comments written on a portfolio step.
 */
public class StepMessageDao extends BusinessLogic<WorkflPfMessage> {

  public StepMessageDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfMessage newBo() {
    return new WorkflPfMessage();
  }

  /**
   * The messages of one step of the portfolio.
   */
  @NotNull
  public List<WorkflPfMessage> findByPortfolioAndStep(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection connection)
      throws SQLException {
    WorkflPfMessage pattern = new WorkflPfMessage();
    // This bo names the portfolio field through setWorkflPortfolioId, unlike setPortfolioId on the
    // document checks; only the two ids are set on the pattern.
    pattern.setWorkflPortfolioId(portfolioId);
    pattern.setWorkflPfStepId(stepId);
    return findByExample(pattern, connection);
  }

  @NotNull
  public List<WorkflPfMessage> getMessages(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection connection)
      throws SQLException {
    // Same list as findByPortfolioAndStep; this only delegates.
    return findByPortfolioAndStep(portfolioId, stepId, connection);
  }
}
