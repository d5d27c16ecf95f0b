/*
 * Handles the name/value entries of one workflow rejection history record, keyed by its workflow
 * history ID. findByHistoryId is the shared read that getEntryMap builds on. saveEntries stamps
 * the history ID on each entry and then delegates to saveEntry. Delete and save failures are
 * rethrown as StatusException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WRejHistEntries;

public class WRejHistEntriesDao extends BusinessLogic<WRejHistEntries> {

    public WRejHistEntriesDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WRejHistEntries newBo() {
        return new WRejHistEntries();
    }

    /**
     * Passes a pattern with only the history ID set to findByExample; a null ID fails before any
     * query.
     */
    public @NotNull List<WRejHistEntries> findByHistoryId(
            @NotNull Long workflowHistorieId,
            Connection con)
            throws SQLException {

        Objects.requireNonNull(workflowHistorieId, "Given workflow history ID must not be null.");

        WRejHistEntries rejHistEntry = new WRejHistEntries();
        rejHistEntry.setWorkflowHistoryId(workflowHistorieId);

        return findByExample(rejHistEntry, con);
    }


    /**
     * Unlike the approval variant, this fills a HashMap with put. A repeated entry name therefore
     * keeps the value of the last entry in query order instead of throwing, and null names or
     * values are accepted.
     */
    public @NotNull Map<String, Object> getEntryMap (
            @NotNull Long workflowHistorieId,
            Connection con)
            throws SQLException {

        Objects.requireNonNull(workflowHistorieId, "Given workflow history ID must not be null.");

        List<WRejHistEntries> entries = findByHistoryId(workflowHistorieId, con);
        Logger.logInfo("Found " + entries.size() + " entries for workflow history ID " +
                workflowHistorieId);

        Map<String, Object> result = new HashMap<>();
        for (WRejHistEntries wRejHistEntry : entries) {
            String valueString = wRejHistEntry.getValue();
            result.put(wRejHistEntry.getEntryName(), valueString);
        }

        return result;
    }

    public void deleteByHistoryId(
            @NotNull Long workflowHistorieId,
            Connection con)
            throws StatusException {

        Objects.requireNonNull(workflowHistorieId, "Given workflow history ID must not be null.");
        WRejHistEntries entryPattern = new WRejHistEntries();
        entryPattern.setWorkflowHistoryId(workflowHistorieId);
        try {
            // Deletes all entries for the history ID and logs the count. Any SQLException or
            // StatusException is rethrown as StatusException with the original as cause.
            long deletedEntries = deleteBoCount(entryPattern, con);

            Logger.logVerbose("Deleted " + deletedEntries + " entries from WRejHistEntries for "
                    + "WorkflowHistoryID " + workflowHistorieId);

        } catch (SQLException | StatusException e) {
            throw new StatusException("Cannot delete all entries for workflow history ID "
                    + workflowHistorieId , e);
        }
    }

    /**
     * Upserts one entry as it is, without touching its history ID. BoException, SQLException and
     * StatusException all become a StatusException.
     */
    public void saveEntry(@NotNull WRejHistEntries entry, Connection con)
            throws StatusException {

        Objects.requireNonNull(entry, "Given workflow rejection history entry must not be null.");

        try {
            upsertBo(entry, con);

        } catch (BoException | SQLException | StatusException e) {
            throw new StatusException("Cannot insert workflow rejection history entry.", e);
        }
    }


    public void saveEntries(@NotNull List<WRejHistEntries> entries, @NotNull Long workflowHistorieId,
                            Connection con)
            throws StatusException {

        Objects.requireNonNull(entries, "Given workflow rejection history entry list must not be null.");
        Objects.requireNonNull(workflowHistorieId, "Given workflow history ID must not be null.");


        // The given history ID replaces each entry's own before saving, which changes the caller's
        // objects. A failure is wrapped a second time with the entry's name and value, and it
        // stops the loop with earlier entries already saved.
        for (WRejHistEntries entry : entries) {
            try {
                entry.setWorkflowHistoryId(workflowHistorieId);

                saveEntry(entry, con);
            } catch (StatusException e) {
                throw new StatusException("Cannot insert workflow rejection history entry "
                        + "with workflow history ID " + entry.getWorkflowHistoryId() + " and "
                        + "Key-Value-Pair {" + entry.getName() + ": "
                        + entry.getValue() + "}.", e);
            }
        }
    }
}
