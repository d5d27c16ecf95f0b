/*
 * Data access for WorkflowObserver rows. save keeps at most one stored row per observer pattern:
 * it counts the matching rows, removes a single existing match through deleteObserver, then writes
 * the given observer with upsertBo, so a later save replaces the row rather than adding another.
 * Deletion works either by a full observer pattern or by template ID alone.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowObserver;

public class WorkflowObserverDao extends BusinessLogic<WorkflowObserver> {

  public WorkflowObserverDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowObserver newBo() {
    return new WorkflowObserver();
  }

  /**
   * The observer rows that match the given example.
   */
  public List<WorkflowObserver> findByObserver(@NotNull WorkflowObserver pattern, @NotNull Connection con) throws SQLException {
    return findByExample(pattern, con);
  }

  public void save(@NotNull WorkflowObserver observer, @NotNull Connection con)
      throws SQLException, StatusException {
    // countRows uses the observer itself as the pattern. For example, a count of 2 throws before
    // anything is deleted or written, a count of 1 deletes that row first, and 0 goes straight to
    // the upsert.
    long mySetting = countRows(observer, con);

    if (mySetting > 1) {
      throw new StatusException(
          "Cannot create or update template with ID " + observer.getWorkflowTemplateId()
          + ":  found too many rows in database.");
    } else if (mySetting == 1) {
      deleteObserver(observer, con);
    }

    try {
      // A BoException from the write is wrapped in a StatusException that names the template ID.
      upsertBo(observer, con);

    } catch (BoException e) {
      throw new StatusException(
          "Cannot create WorkflowObserver entry for template with ID "
          + observer.getWorkflowTemplateId()
          + ":  " + e.getMessage(), e);
    }

  }

  public long deleteByWorkflowTemplateId(@NotNull Long workflowTemplateId, @NotNull Connection con)
      throws StatusException, SQLException {
    WorkflowObserver observer = new WorkflowObserver();
    observer.setWorkflowTemplateId(workflowTemplateId);
    long count = deleteBoCount(observer, con);

    Logger.logVerbose("Deleted " + count
        + " entries from WorkflowObserver for workflowTemplateID "
        + workflowTemplateId + ".");

    return count;
  }

  public void deleteObserver(@NotNull WorkflowObserver observer,
      @NotNull Connection con)
      throws StatusException, SQLException {
    deleteBoCount(observer, con);

    Logger.logVerbose("Deleted WorkflowObserver with workflowTemplateID "
        + observer.getWorkflowTemplateId() + " from table WorkflowObserver for userIDID "
        + observer.getUserIdId() + " and userGroupID " + observer.getUserGroupId());
  }

}
