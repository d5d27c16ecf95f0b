package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.TrustedList;

/**
 * Business logic of the stored copies of the eIDAS trusted lists (table TrustedList, one row per
 * territory).
 */
public class CachedTrustedListDao extends BusinessLogic<TrustedList> {

    public CachedTrustedListDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected TrustedList newBo() {
        return new TrustedList();
    }

    /**
     * @return the stored lists matching the example.
     */
    public List<TrustedList> query(TrustedList example, Connection connection) throws SQLException {
        // SQL errors are not caught here and reach the caller.
        return findByExample(example, connection);
    }

    /**
     * Stores the list as the one of its territory, replacing the stored one when there is one.
     *
     * @param exists whether a list of the territory is stored already.
     * @param info the content read from the list.
     * @param fileName the name the list is known under, for the log; may be null.
     * @param content the XML of the list.
     * @param territory the territory, e.g. "DE".
     * @param url where the list comes from, for the log.
     * @param connection the connection to use.
     */
    public void storeTrustedList(boolean exists, TrustedListInfo info, String fileName, byte[] content, String territory,
            String url, Connection connection) throws SQLException, StatusException {
        TrustedList list = new TrustedList();
        list.setTerritory(territory);
        list.setContent(content);
        if (exists) {
            TrustedList where = new TrustedList();
            where.setTerritory(territory);
            // Replaces the row whose territory matches. A count of 0 means exists was wrong. A
            // count above 1 means several rows share a territory, which breaks the
            // one-row-per-territory rule.
            long changed = replaceBo(list, where, connection);
            if (changed != 1) {
                throw new StatusException("The update of the trusted list of territory " + territory + " has changed "
                        + changed + " rows instead of 1.");
            }
        } else {
            // When exists is false and a row of the territory is already stored, this adds a
            // second row for it.
            insertBo(list, connection);
        }
        // Logged only after the store succeeded. A null fileName is left out of the text. info
        // must not be null, since only its certificate count is read.
        Logger.logInfo("Stored the trusted list " + (null == fileName ? "" : fileName + " ") + "of territory " + territory
                + " from " + url + " with " + info.getCertificates().size() + " certificates.");
    }
}
