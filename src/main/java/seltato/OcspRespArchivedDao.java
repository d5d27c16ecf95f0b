package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.OcspRespArchived;

/**
 * A Data Access Object (DAO) for the archived OCSP responses of the certificates in the
 * certificate and OCSP response registry.
 */
public class OcspRespArchivedDao extends BusinessLogic<OcspRespArchived> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public OcspRespArchivedDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected OcspRespArchived newBo() {
        return new OcspRespArchived();
    }

    /**
     * Finds the archived responses that match the example, in the order the example sets.
     */
    public List<OcspRespArchived> query(OcspRespArchived example, Connection connection) throws SQLException {
        // Wraps the inherited findByExample. An SQLException reaches the caller unchanged.
        return findByExample(example, connection);
    }

    /**
     * Deletes the archived responses that match the filter.
     *
     * @return the number of deleted rows.
     */
    public long delete(OcspRespArchived filter, Connection connection) throws StatusException, SQLException {
        // Wraps the inherited deleteBoCount and passes its count on, so callers can sum it as
        // OcspResponseDeleter does.
        return deleteBoCount(filter, connection);
    }
}
