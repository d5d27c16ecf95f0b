/*
 * Finds and deletes WorkflClosure rows that belong to a workflow template, optionally narrowed by
 * the two send flags. Every method rejects a null template id with a StatusException before it
 * touches the database.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflClosure;

public class WorkflowClosureDao extends BusinessLogic<WorkflClosure> {

	public WorkflowClosureDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflClosure newBo() {
		return new WorkflClosure();
	}
	
	/**
	 * Returns the number of rows removed, and that number is also logged.
	 */
	public long deleteByTemplate(Long workflowId, Connection connExt) throws StatusException, SQLException {
		if (workflowId == null) {
			throw new StatusException("Cannot delete entries from WorkflClosure. Workflow template ID is null.");
		}
		WorkflClosure pattern = new WorkflClosure();
		pattern.setWorkflowTemplateId(workflowId);
		long deleted = deleteBoCount(pattern, connExt);
		Logger.logVerbose("Deleted " + deleted + " entries from WorkflClosure");
		return deleted;
	}
	
	/**
	 * Passes null for both flags, which leaves them out of the example, so every row of the
	 * template comes back.
	 */
	@NotNull
	public List<WorkflClosure> findByTemplate(Long workflowId, Connection connExt) throws StatusException, SQLException {
		return findFiltered(workflowId, null, null, connExt);
	}
	
	/**
	 * A null flag is not set on the example and so does not filter. For example, sendWhenError
	 * true with sendWhenRejected null returns the template's rows with sendWhenError true,
	 * whatever their rejected flag.
	 */
	@NotNull
	public List<WorkflClosure> findFiltered(Long workflowId, Boolean sendWhenError, Boolean sendWhenRejected, Connection connExt) throws StatusException, SQLException {
		if (workflowId == null) {
			throw new StatusException("Cannot get entries from WorkflClosure. Workflow template ID is null.");
		}
		WorkflClosure pattern = new WorkflClosure();
		pattern.setWorkflowTemplateId(workflowId);
		if (sendWhenError != null) {
			pattern.setSendWhenError(sendWhenError);
		}
		if (sendWhenRejected != null) {
			pattern.setSendWhenRejected(sendWhenRejected);
		}
		return findByExample(pattern, connExt);
	}
}
