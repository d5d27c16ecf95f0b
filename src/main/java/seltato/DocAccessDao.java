package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Data access for WorkflPfDocAccess rows: which documents of a portfolio one step may see and
 * sign.
 */
public class DocAccessDao extends BusinessLogic<WorkflPfDocAccess> {

  public DocAccessDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfDocAccess newBo() {
    return new WorkflPfDocAccess();
  }

  /**
   * Grants one step access to one document of the portfolio. An existing entry of the step for
   * the document is kept, unless replace is set; then it is replaced by the new one.
   */
  public void addAccess(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Long documentId, Boolean visible,
      Boolean signable, boolean replace, @NotNull Connection connection) throws StatusException, SQLException {
    WorkflPfDocAccess existing = new WorkflPfDocAccess();
    existing.setPortfolioId(portfolioId);
    existing.setStepId(stepId);
    existing.setDocumentId(documentId);
    // Matches on portfolio, step and document only, whatever the flags are.
    List<WorkflPfDocAccess> found = findByExample(existing, connection);
    if (!found.isEmpty()) {
      if (!replace) {
        return;
      }
      // Removes every entry of the step for the document before the new one is written. Delete and
      // insert are only atomic within the caller's transaction.
      deleteBoCount(existing, connection);
    }

    WorkflPfDocAccess access = new WorkflPfDocAccess();
    access.setPortfolioId(portfolioId);
    access.setStepId(stepId);
    access.setDocumentId(documentId);
    access.setVisible(visible);
    access.setSignable(signable);
    try {
      // Only a failing upsert is wrapped; SQLExceptions from the lookup and the delete pass
      // through unchanged.
      upsertBo(access, connection);
    } catch (BoException e) {
      throw new StatusException("Cannot grant step " + stepId + " access to document " + documentId + ": " + e.getMessage(), e);
    }
  }
}
