/*
 * Reads, deletes and stores the name/value entries of one workflow approval, setting the approval
 * ID on a pattern or entry before each inherited BusinessLogic call. Failures in delete and save
 * are rethrown as StatusException carrying the approval ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WPfApprEntries;

public class WPfApprEntriesDao extends BusinessLogic<WPfApprEntries> {

    public WPfApprEntriesDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WPfApprEntries newBo() {
        return new WPfApprEntries();
    }


    /**
     * Maps each entry name to its value. Collectors.toMap throws IllegalStateException when two
     * entries share a name and NullPointerException when a value is null, so names must be unique
     * per approval.
     */
    public @NotNull Map<String, String> getEntryMap (
            @NotNull Long workflowApprovalId,
            Connection con)
            throws SQLException {

        Objects.requireNonNull(workflowApprovalId, "Given approval ID must not be null.");

        WPfApprEntries entryPattern = new WPfApprEntries();
        entryPattern.setApprovalId(workflowApprovalId);

        List<WPfApprEntries> entries = findByExample(entryPattern, con);
        Logger.logInfo("Found " + entries.size() + " entries for approval ID " +
                workflowApprovalId);

        return findByExample(entryPattern, con).stream().collect(
                Collectors.toMap(WPfApprEntries::getEntryName,
                        WPfApprEntries::getValue));
    }

    public void deleteByApprovalId(
            @NotNull Long workflowApprovalId,
            Connection con)
            throws StatusException {

        // Removes every entry of the approval. Both SQLException and StatusException surface as a
        // StatusException whose cause is the original.
        Objects.requireNonNull(workflowApprovalId, "Given approval ID must not be null.");
        WPfApprEntries entryPattern = new WPfApprEntries();
        entryPattern.setApprovalId(workflowApprovalId);
        try {
            long deletedEntries = deleteBoCount(entryPattern, con);
            Logger.logVerbose("Deleted " + deletedEntries + " entries from WPfApprEntries");

        } catch (SQLException | StatusException e) {
            throw new StatusException("Cannot delete all entries for approval ID " + workflowApprovalId , e);
        }
    }


    public void saveEntries(@NotNull List<WPfApprEntries> entries, @NotNull Long workflowApprovalID, Connection con)
            throws StatusException {

        Objects.requireNonNull(entries, "Given workflow approval entry list must not be null.");
        Objects.requireNonNull(workflowApprovalID, "Given approval ID must not be null.");


        // Each entry's approval ID is overwritten with the given one before upserting, so the
        // caller's objects change. The first failing entry stops the loop, and entries before it
        // have already been upserted.
        for (WPfApprEntries entry : entries) {
            try {
                entry.setApprovalId(workflowApprovalID);

                upsertBo(entry, con);
            } catch (BoException | SQLException | StatusException e) {
                throw new StatusException("Cannot insert workflow approval entries "
                        + "with approval ID " + entry.getApprovalId() + " and Key-Value-Pair {"
                        + entry.getName() + " - " + entry.getValue() + "}.", e);
            }
        }
    }
}
