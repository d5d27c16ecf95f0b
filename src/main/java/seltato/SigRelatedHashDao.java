/*
 * Queries SigRelatedHash rows by their SignedDocHash ID, either for one ID or grouped over a range
 * of IDs, and fills in missing primary keys. assignMissingIds takes the current maximum ID, then
 * repeatedly fetches up to 1000 rows that have no ID. It numbers them upward from max+1 and
 * commits after each batch, until a fetch returns nothing.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigRelatedHash;

public class SigRelatedHashDao extends BusinessLogic<SigRelatedHash> {

    public SigRelatedHashDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigRelatedHash newBo() {
        return new SigRelatedHash();
    }

    /**
     * Returns List of SigRelatedHashes which are connected to the given SignedDocHashId
     * They are ordered via the SigRelatedHashID
     * @param signedDocHashId SignedDocHashId we are looking for
     * @param conn Connection to DB
     */
    public List<SigRelatedHash> findByDocHashId(Long signedDocHashId, Connection conn) throws SQLException {
        SigRelatedHash propertyExample = new SigRelatedHash();
        propertyExample.setSignedDocHashId(signedDocHashId);
        // Sorting by the primary key gives a stable order for hashes of the same document.
        propertyExample.setOrderBy("SigRelatedHashID ASC");
        return this.findByExample(propertyExample, conn);
    }

    /**
     * Retrieves related hashes from the database by range of SignedDocHash id,
     * grouped by SignedDocHash id, and sorts each group.
     */
    @NotNull
    public Map<Long, LinkedList<SigRelatedHash>> groupByDocHashIdRange(long start, long end, Connection conn) throws SQLException, CriterionException, QueryException, BoException {
        Logger.logVerbose("Getting SigRelatedHashes with SignedDocHashId between " + start + " and " + end);
        SigRelatedHash criterion = new SigRelatedHash();
        // A single criterion on SignedDocHashId with operator code 10 and the two bounds start and
        // end.
        criterion.addCriterion("SignedDocHashId", 10, start, end);
        List<SigRelatedHash> list = findByExample(criterion, conn);
        Map<Long, LinkedList<SigRelatedHash>> relatedHashes = new HashMap<>();
        for (SigRelatedHash item : list) {
            // Creates a list the first time an ID appears and appends rows in query order. For
            // example, rows for IDs 5, 7, 5 give {5=[a,c], 7=[b]}.
            LinkedList<SigRelatedHash> linkedList = relatedHashes.computeIfAbsent(item.getSignedDocHashId(), key -> new LinkedList<>());
            linkedList.add(item);
        }
        for (LinkedList<SigRelatedHash> hashes : relatedHashes.values()) {
            // Collections.sort uses SigRelatedHash's natural ordering, so each group is re-sorted
            // no matter what order the query returned.
            Collections.sort(hashes);
        }
        return relatedHashes;
    }

    public void assignMissingIds(Connection conn) throws SQLException, StatusException, BoException {
        // get max ID:
        Long maxId = selectMax(new SigRelatedHash(), "SigRelatedHashID", conn);
        Logger.logInfo("Maximum ID in SigRelatedHash is " + maxId);
        // A null maximum (no row with an ID) ends the method without assigning anything.
        if (null == maxId) return;
        // The new IDs continue after the current maximum. For example, a maximum of 41 makes the
        // first assigned ID 42.
        int nextId = maxId.intValue() + 1;

        Logger.logVerbose("Looking for SigRelatedHash entries without ID.");
        SigRelatedHash criterion = new SigRelatedHash();
        String[] properties = new String[]{"SigRelatedHashID", "SigRelatedHash", "SignedDocHashID"};
        criterion.setSelectedAttributes(properties);
        // The query selects only these three columns, and the check below expects every returned
        // row to lack an ID.
        criterion.excludeAttributes("SigRelatedHashID");

        int limit = 1_000;
        // At most 1000 rows per pass. The loop stops only when a pass returns nothing, so each
        // pass depends on the rows it updated no longer matching.
        criterion.setLimit(limit);
        boolean finished = false;
        while (!finished) {
            List<SigRelatedHash> list = findByExample(criterion, conn);
            if (list.isEmpty()) {
                finished = true;
                continue;
            }
            // set ID in current bulk:
            for (SigRelatedHash entry : list) {
                if (entry.getId() != null) {
                    throw new StatusException("Found SigRelatedHash with ID " + entry.getId() + " in the list of hashes which shall get an ID.");
                }
                SigRelatedHash update = new SigRelatedHash();
                update.setId((long) nextId);
                // The row is located by its hash together with its document-hash ID, because it
                // has no ID to match on.
                SigRelatedHash where = new SigRelatedHash();
                where.setRelatedHash(entry.getRelatedHash());
                where.setSignedDocHashId(entry.getSignedDocHashId());
                replaceBo(update, where, conn);
                nextId++;
            }
            Logger.logVerbose("Assigned IDs to " + list.size() + " SigRelatedHashes.");
            // Committing per batch makes the IDs already assigned persist even if a later batch
            // fails.
            conn.commit();
        }
        // nextId now holds one past the last assigned ID, which is the value to start the database
        // sequence from.
        Logger.logVerbose("Finished ID assignment to SigRelatedHash. Next free ID and thus start value of data base sequence " +
                "SigRelatedHashID shall be " + nextId);
    }

}
