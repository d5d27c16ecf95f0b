package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfRefuse;

/**
 * Data access for WorkflPfRefuse rows: a refused document and the portfolio and document that
 * replace it.
 */
public class WorkflPfRefuseDao extends BusinessLogic<WorkflPfRefuse> {

  public WorkflPfRefuseDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfRefuse newBo() {
    return new WorkflPfRefuse();
  }

  /**
   * Deletes the rows that name the document as the refused or as the new document.
   */
  public long deleteByWorkflDocumentId(@NotNull Long workflDocumentId, @NotNull Connection connection)
      throws QbePatternConditionException, SQLException, StatusException {
    WorkflPfRefuse pattern = new WorkflPfRefuse();
    pattern.setOldDocumentId(workflDocumentId);
    WorkflPfRefuse orPattern = new WorkflPfRefuse();
    orPattern.setNewDocumentId(workflDocumentId);
    // The or pattern makes the delete match oldDocumentId or newDocumentId. A row that names the
    // document in both columns is deleted and counted once.
    pattern.addOrPattern(orPattern);
    return deleteBoCount(pattern, connection);
  }

  /**
   * Deletes the rows that name the portfolio as the refused or as the new portfolio.
   */
  public long deleteByPortfolioId(@NotNull Long portfolioId, @NotNull Connection connection)
      throws QbePatternConditionException, SQLException, StatusException {
    WorkflPfRefuse pattern = new WorkflPfRefuse();
    pattern.setOldPortfolioId(portfolioId);
    WorkflPfRefuse orPattern = new WorkflPfRefuse();
    orPattern.setNewPortfolioId(portfolioId);
    // This is the same or match as for documents: a row counts once even when it names the
    // portfolio as both old and new.
    pattern.addOrPattern(orPattern);
    return deleteBoCount(pattern, connection);
  }
}
