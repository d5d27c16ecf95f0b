package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotCntctInfo;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * SigAnnotCntctInfo entities.
 *
 * <p>This DAO provides operations to
 * fetch, insert, and validate signature box contact information records in the data store. It enforces uniqueness of contact keys
 * when inserting new records.</p>
 */
public class SigAnnotCntctInfoDao extends BusinessLogic<SigAnnotCntctInfo> {

    /**
     * Constructs a new SigAnnotCntctInfoDao.
     *
     * @param context the application context containing configuration and shared resources
     * @param session the current application server session used for database access and authentication context
     */
    public SigAnnotCntctInfoDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Creates a new empty SigAnnotCntctInfo instance.
     * @return a new empty SigAnnotCntctInfo instance
     */
    @Override
    protected SigAnnotCntctInfo newBo() {
        return new SigAnnotCntctInfo();
    }

    /**
     * Retrieves all SigAnnotCntctInfo records.
     *
     * @param connection the JDBC connection used for database access.
     * @return a list of all contact information entries stored in the database.
     * @throws SQLException if a database access error occurs.
     */
    public @NotNull List<SigAnnotCntctInfo> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }

    /**
     * Saves a signature box contact information entity to the database.
     * The contact key must be unique - if a record with the same key already exists,
     * a {@link StatusException} is thrown.
     *
     * @param cntctInfo  the contact information entity to insert; must not be null.
     * @param connection the JDBC connection used for database access.
     * @throws NullPointerException  if {@code cntctInfo} is null.
     * @throws SQLException          if a database error occurs.
     * @throws StatusException       if a record with the same contact key exists.
     * @throws BoException if the signature box contact information could not be saved.
     */
    public void save(@NotNull SigAnnotCntctInfo cntctInfo, Connection connection) throws SQLException, StatusException,
            BoException {
        Objects.requireNonNull(cntctInfo,
                "Cannot insert SigAnnotCntctInfo. Given SigAnnotCntctInfo object must not be null.");
        // The probe carries only the contact key, so uniqueness is checked on the key alone,
        // whatever the ID.
        SigAnnotCntctInfo probe = new SigAnnotCntctInfo();
        probe.setContactKey(cntctInfo.getContactKey());
        long count = countRows(probe, connection);
        // Any row with the same key rejects the save. This method never updates an existing
        // record.
        if (count > 0L) {
            throw new StatusException("Cannot add SigAnnotCntctInfo. Object already exists.");
        }
        // A record without an ID goes through upsertBo. One with an ID goes through insertNewBo.
        if(cntctInfo.getId() == null) {
            upsertBo(cntctInfo,connection);
        } else {
            insertNewBo(cntctInfo, connection);
        }
    }
}
