package seltato;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Data access for WorkflNotesHistory rows: the history of portfolio notes.
 */
public class WorkflNotesHistoryDao2 extends BusinessLogic<WorkflNotesHistory> {

  public WorkflNotesHistoryDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * Each call returns a new, empty object; none is shared between calls.
   */
  @Override
  protected WorkflNotesHistory newBo() {
    return new WorkflNotesHistory();
  }
}
