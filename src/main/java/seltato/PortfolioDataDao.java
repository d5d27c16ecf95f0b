package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfMailPattrn;

/**
 * The mail patterns chosen for a workflow portfolio (WorkflPfMailPattrn).
 */
public class PortfolioDataDao extends BusinessLogic<WorkflPfMailPattrn> {

  public PortfolioDataDao(final AppContext context, final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfMailPattrn newBo() {
    return new WorkflPfMailPattrn();
  }

  /**
   * The id of the mail pattern entry of the portfolio, null when the portfolio has none.
   */
  public Long findPortfolioData(final Long portfolioId, final Connection connection) {
    // A null id returns null without any query.
    if (portfolioId == null) {
      return null;
    }
    WorkflPfMailPattrn pattern = new WorkflPfMailPattrn();
    pattern.setWorkflPortfolioId(portfolioId);
    List<WorkflPfMailPattrn> found;
    try {
      found = findByExample(pattern, connection);
    } catch (SQLException e) {
      // The method declares no checked exception, so the SQLException is wrapped.
      throw new DatabaseException("Cannot read the mail pattern entry of portfolio " + portfolioId + ": " + e.getMessage(), e);
    }
    // With several entries only the id of the first one is returned.
    return found.isEmpty() ? null : found.get(0).getId();
  }
}
