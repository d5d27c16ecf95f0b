/*
 * Deletes WorkflAdmin rows by workflow template, using the inherited BusinessLogic operations.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAdmin;

public class WorkflowAdminDao extends BusinessLogic<WorkflAdmin> {

	public WorkflowAdminDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflAdmin newBo() {
		return new WorkflAdmin();
	}
	
	/**
	 * A null id fails before any database call. Otherwise every row whose template id matches is
	 * removed, and the count, which may be 0, is only logged.
	 */
	public void deleteByTemplate(Long workflowId, Connection connExt) throws StatusException, SQLException {
		if (workflowId == null) {
			throw new StatusException("Cannot delete entries from WorkflAdmin. Workflow template ID is null.");
		}
		WorkflAdmin pattern = new WorkflAdmin();
		pattern.setWorkflowTemplateId(workflowId);
		long deleted = deleteBoCount(pattern, connExt);
		Logger.logVerbose("Deleted " + deleted + " entries from WorkflAdmin");
	}
}
