package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UsrCntngntHistry;

/**
 * @see welroren.user.bo.UsrCntngntHistry
 */
public class ContingentHistoryService extends BusinessLogic<UsrCntngntHistry> {

    public ContingentHistoryService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UsrCntngntHistry newBo() {
        return new UsrCntngntHistry();
    }

    /**
     * Stores a new history entry of a contingent.
     */
    public void insertHistory(UsrCntngntHistry history, Connection conn) throws SQLException, StatusException, BoException {
        insertBo(history, conn);
    }

    /**
     * Find history of contingent. The contingent ID is required.
     * Filter for user is optional, i.e. if userIdId is null, search for ANY assigned user.
     * @param contingentId looked up
     * @param userIdId looked up
     * @param conn connection for DB
     * @return list of history entries, sorted by descending date created
     */
    public List<UsrCntngntHistry> findHistory(Long contingentId, Long userIdId, Connection conn) throws SQLException {
        if (contingentId == null) {
            // The contingent id is mandatory, while a null userIdId leaves the user filter open.
            throw new IllegalArgumentException("userContingentId is null");
        }

        UsrCntngntHistry history = new UsrCntngntHistry();
        history.setUserContingentId(contingentId);
        history.setUserIdID(userIdId);

        // Newest entries come first.
        history.setSortOrder("dateCreated desc");

        return findByExample(history, conn);
    }
}
