/*
 * Data access for workflow access rows (WorkflAccess), adding a bulk delete keyed on the workflow
 * template.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAccess;

public class WorkflowAccessDao extends BusinessLogic<WorkflAccess> {
    public WorkflowAccessDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorkflAccess newBo() {
        return new WorkflAccess();
    }

    /**
     * Clears every access row of one template in a single delete and logs the count. A null id is
     * rejected before any query runs.
     */
    public void deleteByTemplateId(Long templateId, Connection conn) throws StatusException, SQLException {
        if (templateId == null) {
            throw new StatusException("Cannot delete entries from " + "WorkflAccess" + ". Workflow template ID is null.");
        }
        final WorkflAccess example = new WorkflAccess();
        example.setWorkflowTemplateId(templateId);

        long countDeleted = deleteBoCount(example, conn);

        Logger.logVerbose("Deleted " + countDeleted + " entries from " + "WorkflAccess");
    }
}
