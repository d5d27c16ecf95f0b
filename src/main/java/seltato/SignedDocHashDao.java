/*
 * Data access for SignedDocHash, including the same kind of batch backfill of missing IDs used for
 * related hashes. IDs start after the current maximum, and rows are taken oldest first by
 * dateCreated in batches of 1000, each located by sigHash alone. The cache is cleared and the work
 * committed after every batch, and the cache is cleared again at the end.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SignedDocHash;

public class SignedDocHashDao extends BusinessLogic<SignedDocHash> {

    public SignedDocHashDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SignedDocHash newBo() {
        return new SignedDocHash();
    }

    public void assignMissingIds(Connection conn) throws SQLException, StatusException, BoException {
        // get max ID:
        Long maxId = selectMax(new SignedDocHash(), "SignedDocHashID", conn);
        Logger.logInfo("Maximum ID in SignedDocHash is " + maxId);
        // An empty table, or one where no row has an ID, gives a null maximum, and nothing is
        // assigned.
        if (null == maxId) return;
        int nextId = maxId.intValue() + 1;

        Logger.logVerbose("Looking for SignedDocHash entries without ID.");
        SignedDocHash criterion = new SignedDocHash();
        String[] properties = new String[]{"SignedDocHashID", "sigHash"};
        criterion.setSelectedAttributes(properties);
        criterion.excludeAttributes("SignedDocHashID");
        // Ordering by creation date makes older entries receive lower IDs.
        criterion.setOrderBy("dateCreated ASC");

        int limit = 1_000;
        criterion.setLimit(limit);
        boolean finished = false;
        while (!finished) {
            List<SignedDocHash> list = findByExample(criterion, conn);
            if (list.isEmpty()) {
                finished = true;
                continue;
            }
            // set ID in current bulk:
            for (SignedDocHash entry : list) {
                if (entry.getId() != null) {
                    throw new StatusException("Found SignedDocHash with ID " + entry.getId() + " in the list of hashes which shall get an ID.");
                }
                SignedDocHash update = new SignedDocHash();
                update.setId((long) nextId);
                SignedDocHash where = new SignedDocHash();
                where.setSigHash(entry.getSigHash());
                replaceBo(update, where, conn);
                nextId++;
            }
            // The base's cache is cleared after each batch, so later reads do not return rows as
            // they were before this batch's IDs.
            clearCache();
            Logger.logVerbose("Assigned IDs to " + list.size() + " SignedDocHashes.");
            conn.commit();
        }
        clearCache();
        Logger.logVerbose("Finished ID assignment to SignedDocHash. Next free ID and thus start value of data base sequence " +
                "SignedDocHashID shall be " + nextId);
    }

}
