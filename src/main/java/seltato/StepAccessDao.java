package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for WorkflPfDocCheck rows: the documents a portfolio step has to check.
 */
public class StepAccessDao extends BusinessLogic<WorkflPfDocCheck> {

  public StepAccessDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfDocCheck newBo() {
    return new WorkflPfDocCheck();
  }

  @NotNull
  public List<WorkflPfDocCheck> findByPortfolioAndStep(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection connection)
      throws SQLException {
    // Only the portfolio and step ids are set on the pattern; every other field keeps what the
    // no-argument constructor gives it.
    WorkflPfDocCheck pattern = new WorkflPfDocCheck();
    pattern.setPortfolioId(portfolioId);
    pattern.setWorkflPfStepId(stepId);
    return findByExample(pattern, connection);
  }
}
