package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.DashbrdPosition;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * DashbrdPosition entities.
 *
 * <p>This DAO provides operations to fetch and persist dashboard position
 * information in the data store. The class also defines constants for the
 * five possible dashboard positions.</p>
 */
public class DashbrdPositionDao extends BusinessLogic<DashbrdPosition> {

    /**
     * These are boxed Integers, so compare them with equals rather than ==, which compares
     * references.
     */
    public static final Integer POSITION_1 = 1;
    public static final Integer POSITION_2 = 2;
    public static final Integer POSITION_3 = 3;
    public static final Integer POSITION_4 = 4;
    public static final Integer POSITION_5 = 5;

    /**
     * Constructs a new DashbrdPositionDao.
     *
     * @param context the application context containing configuration and shared resources.
     * @param session the current application server session used for database access and authentication context.
     */
    public DashbrdPositionDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected DashbrdPosition newBo() {
        return new DashbrdPosition();
    }

    /**
     * Retrieves all DashbrdPosition records from the database.
     *
     * @param connection the JDBC connection used for database access.
     * @return a list of all DashbrdPosition objects stored in the database.
     * @throws SQLException if a database access error occurs.
     */
    public @NotNull List<DashbrdPosition> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }

    /**
     * Saves a dashboard position record to the database. If a record with the
     * same position ID already exists, the insertion is skipped.
     *
     * @param dashPos    the DashbrdPosition entity; must not be null.
     * @param connection the JDBC connection used for database access.
     * @throws NullPointerException  if {@code dashPos} is null.
     * @throws SQLException          if a database access error occurs.
     * @throws StatusException       if validation fails.
     * @throws BoException if the business object exception occurs
     */
    public void save(@NotNull DashbrdPosition dashPos, Connection connection) throws SQLException, StatusException,
            BoException {
        Objects.requireNonNull(dashPos,
                "Given DashbrdPosition object must not be null.");
        // The probe matches on the position ID only.
        DashbrdPosition probe = new DashbrdPosition();
        probe.setPositionId(dashPos.getPositionId());
        long count = countRows(probe, connection);
        // save is insert-only. Saving an existing position again with changed fields is dropped,
        // with only a verbose log entry.
        if (count > 0L) {
            Logger.logVerbose("DashbrdPosition with ID "
                    + dashPos.getPositionId() + " already exists. Insertion "
                    + "skipped.");
            return;
        }
        // upsertBo is used whether or not the entity carries its own ID.
        upsertBo(dashPos, connection);
    }
}
