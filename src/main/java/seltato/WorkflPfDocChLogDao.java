package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for WorkflPfDocChLog rows: each time a step looked at a document it has to check.
 */
public class WorkflPfDocChLogDao extends BusinessLogic<WorkflPfDocChLog> {

  public WorkflPfDocChLogDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfDocChLog newBo() {
    return new WorkflPfDocChLog();
  }

  /**
   * Logs that the document was looked at in the step. The check entry of the document and step
   * is created when there is none yet. A user id is stored as creator; an external signer has
   * none and is named by the e-mail address in the log message.
   */
  public void createCheckLogEntry(@NotNull Long documentId, @NotNull Long stepId, @Nullable Long userId,
      @Nullable String signerEmail, @NotNull Connection connection) throws SQLException, BoException, StatusException {
    StepAccessDao checkDao = new StepAccessDao(context, session);
    WorkflPfDocCheck pattern = new WorkflPfDocCheck();
    pattern.setWorkflowDocumentId(documentId);
    pattern.setWorkflPfStepId(stepId);
    List<WorkflPfDocCheck> checks = checkDao.findByExample(pattern, connection);

    Long checkId;
    if (checks.isEmpty()) {
      WorkflPfDocCheck check = new WorkflPfDocCheck();
      check.setWorkflowDocumentId(documentId);
      check.setWorkflPfStepId(stepId);
      // The check entry keeps the creator of its first log entry; it is null when an external
      // signer looked first.
      check.setCreatedBy(userId);
      checkId = checkDao.insertAndGetId(check, check.getIdColumnName(), connection);
    } else {
      // With several check entries for the document and step, the first one found is used.
      checkId = checks.get(0).getId();
    }

    WorkflPfDocChLog entry = new WorkflPfDocChLog();
    entry.setWorkflPfDocCheckId(checkId);
    entry.setCreatedBy(userId);
    // The time comes from the server clock when the entry is logged.
    entry.setDateCreated(new Date());
    upsertBo(entry, connection);
    // The e-mail address of an external signer appears only in this log line; the entry itself
    // stores no signer.
    Logger.logVerbose("Document " + documentId + " checked in workflow step " + stepId + " by "
        + (userId != null ? "user " + userId : "external signer " + signerEmail) + ".");
  }
}
