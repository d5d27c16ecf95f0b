/*
 * Loads WorkflDocHistory rows for one or more workflow history ids.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocHistory;

public class WorkflowDocHistoryDao extends BusinessLogic<WorkflDocHistory> {

	public WorkflowDocHistoryDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected WorkflDocHistory newBo() {
		return new WorkflDocHistory();
	}

	/**
	 * A null or empty list throws a StatusException. A single id is matched by plain equality on
	 * workflowHistoryId, while two or more go into a QBE pattern built from the whole list, and a
	 * BoException from that step becomes a StatusException.
	 */
	@NotNull
	public List<WorkflDocHistory> findByHistoryIds(List<Long> historyId, Connection connExt) throws StatusException, SQLException {
		if (CollectionUtils.isNullOrEmpty(historyId)) {
			throw new StatusException("Cannot get workflow document history entries for history id. History id list is null or empty.");
		}
		WorkflDocHistory pattern = new WorkflDocHistory();
		if (historyId.size() == 1) {
			pattern.setWorkflowHistoryId(historyId.get(0));
		} else {
			try {
				// match any of the given history ids
				pattern.setQbePattern("workflowHistoryId", 12, historyId);
			} catch (BoException e) {
				throw new StatusException("Cannot set QBE pattern for workflowHistoryId in WorkflDocHistory: " + e.getMessage(), e);
			}
		}
		return findByExample(pattern, connExt);
	}
}
