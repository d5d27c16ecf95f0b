package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowManager;

/**
 * Data access for WorkflowManager rows.
 */
public class WorkflowManagerDao extends BusinessLogic<WorkflowManager> {

  public WorkflowManagerDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowManager newBo() {
    return new WorkflowManager();
  }

  public long deleteByTemplateId(Long workflowTemplateId, Connection con) throws StatusException,
      SQLException {
    // A null template ID is refused before anything is deleted. The returned count may be zero.
    if (workflowTemplateId == null) {
      throw new StatusException(
          "Cannot delete entries from WorkflowManager. Workflow template ID is null.");
    }
    WorkflowManager manager = new WorkflowManager();
    manager.setWorkflowTemplateId(workflowTemplateId);
    long count = deleteBoCount(manager, con);
    Logger.logVerbose("Deleted " + count + " entries from WorkflowManager");
    return count;
  }
}
