package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WfPfAnOptWorkfl;

/**
 * Rows link a workflow template ID to a WfPfAnnotOptions ID.
 */
public class WfPfAnOptWorkflDao extends BusinessLogic<WfPfAnOptWorkfl> {

    public WfPfAnOptWorkflDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WfPfAnOptWorkfl newBo() {
        return new WfPfAnOptWorkfl();
    }

    /**
     * Deletes all WfPfAnOptWorkfl entries for the given workflow template.
     * Also deletes the associated WfPfAnnotOptions entries.
     *
     * @param workflowTemplateId The ID of the workflow template.
     * @param ctx The AppContext.
     * @param con The database connection.
     * @return The number of deleted WfPfAnOptWorkfl entries.
     * @throws SQLException If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public long deleteWorkflowOptions(
            @NotNull Long workflowTemplateId, AppContext ctx, Connection con)
            throws SQLException, StatusException {

        Objects.requireNonNull(workflowTemplateId, "Cannot delete WfPfAnOptWorkfl. Given workflow template ID is null.");

        WfPfAnOptWorkfl workflowOptions = new WfPfAnOptWorkfl();
        workflowOptions.setWorkflowTemplateId(workflowTemplateId);
        // The link rows are read before they are deleted, because afterwards the option IDs they
        // point to could no longer be found.
        List<WfPfAnOptWorkfl> workflowOptionList = findByExample(workflowOptions, con);

        WfPfAnOptWorkfl deleteData = new WfPfAnOptWorkfl();
        deleteData.setWorkflowTemplateId(workflowTemplateId);
        // The returned count covers only the link rows, not the deleted options.
        long deletedEntries = deleteBoCount(deleteData, con);

        try {
            WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(ctx, null);
            // If an option delete fails, the link rows are already gone. The error is rethrown as
            // a StatusException.
            for (WfPfAnOptWorkfl row : workflowOptionList) {
                wfPfAnnotOptionsDao.deleteOptionById(row.getWfPfAnnotOptionsId(), con);
            }
        } catch (LookupException | SQLException | StatusException e) {
            throw new StatusException("Error deleting WfPfAnnotOptions objects: " + e.getMessage(), e);
        }

        return deletedEntries;
    }

}
