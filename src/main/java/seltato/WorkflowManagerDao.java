/*
 * Data access for WorkflowManager rows built on BusinessLogic's example-pattern calls. Reads
 * return whatever matches a caller-supplied pattern, while deletion by template builds its own
 * pattern that holds only the template ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowManager;

public class WorkflowManagerDao extends BusinessLogic<WorkflowManager> {

  public WorkflowManagerDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowManager newBo() {
    return new WorkflowManager();
  }

  /**
   * The manager rows that match the given example.
   */
  public List<WorkflowManager> findByManager(WorkflowManager pattern, Connection con) throws SQLException {
    return findByExample(pattern, con);
  }

  public long deleteByTemplateId(Long workflowTemplateId, Connection con) throws StatusException,
      SQLException {
    // Rejecting null here keeps a pattern with no field set from reaching deleteBoCount.
    if (workflowTemplateId == null) {
      throw new StatusException(
          "Cannot delete entries from WorkflowManager. Workflow template ID is null.");
    }
    WorkflowManager manager = new WorkflowManager();
    manager.setWorkflowTemplateId(workflowTemplateId);
    // The count is both logged and returned, so callers can check how many entries went.
    long count = deleteBoCount(manager, con);
    Logger.logVerbose("Deleted " + count + " entries from WorkflowManager");
    return count;
  }
}
