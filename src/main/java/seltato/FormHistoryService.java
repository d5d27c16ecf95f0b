/*
 * Loads the form history rows that belong to one or more workflow history ids by querying with an
 * example FormHistory.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.FormHistory;

public class FormHistoryService extends BusinessLogic<FormHistory> {

    public FormHistoryService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected FormHistory newBo() {
      return new FormHistory();
    }

    @NotNull
    public List<FormHistory> getFormHistoryByIds(List<Long> workflowHistoryID, Connection con) throws StatusException, SQLException {
        // Null or empty lists throw, so the query is never run without a workflow history id.
        if (CollectionUtils.isNullOrEmpty(workflowHistoryID)) {
            throw new StatusException("Cannot get form history entries for history id. History id list is null or empty.");
        }
        FormHistory formHistory = new FormHistory();
        // One id is set as a plain field value. With two or more, for example [4, 9], the whole
        // list goes to setAttribute as the match pattern, and a BoException from that call is
        // rethrown as a StatusException.
        if (workflowHistoryID.size() == 1) {
            formHistory.setWorkflowHistoryId(workflowHistoryID.get(0));
        } else {
            try {
                formHistory.setAttribute("workflowHistoryId", 12, workflowHistoryID);
            } catch (BoException e) {
                throw new StatusException("Cannot set QBE pattern for workflowHistoryId in FormHistory: " + e.getMessage(), e);
            }
        }
        return this.findByExample(formHistory, con);
    }
}
