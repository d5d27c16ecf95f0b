package seltato;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Reads and writes the rows of business objects in one database (one connection ID of the
 * settings). Obtain it from {@link AppContext#getDatabaseAccess()}.
 */
public abstract class DatabaseAccess {

    protected final AppContext context;
    protected final String databaseId;

    /**
     * databaseId selects both the connection and the schema setting this instance uses.
     */
    protected DatabaseAccess(AppContext context, String databaseId) {
        this.context = context;
        this.databaseId = databaseId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * @return the schema (for MariaDB: the database) holding the tables, "" if none is set
     */
    public String getSchemaName() {
        String schema = context.getServerOptions().getSchema(databaseId);
        // Trimmed, and an unset schema gives "" instead of null.
        return schema == null ? "" : schema.trim();
    }

    /**
     * @return a pooled connection of this database; give it back with {@link #release(Connection)}
     */
    public TrackedConnection getConnection() throws SQLException {
        // Every call takes a connection from the pool; pair it with release in a finally block, or
        // it stays taken.
        return context.getNamedConnection(databaseId);
    }

    /**
     * Rolls back the work of the connection after the given failure; a null connection is ignored.
     */
    public void rollback(Connection connection, Exception cause) throws SQLException {
        // Null is allowed so a catch block can call this even when getConnection itself failed.
        if (connection == null) {
            return;
        }
        // The cause is only logged; it is neither rethrown nor attached.
        Logger.logVerbose("Rollback of database " + databaseId + " after: " + cause);
        connection.rollback();
    }

    /**
     * Gives a connection back to its pool (or closes an unpooled one); a null connection is ignored.
     */
    public void release(Connection connection) {
        if (connection != null) {
            context.closeConnection(connection);
        }
    }

    /**
     * Same as release.
     */
    public void releaseConnection(Connection connection) {
        release(connection);
    }

    /**
     * @return one of the DB_TYPE_ constants of {@link DbConstants}
     */
    public abstract int getDbType();

    /**
     * Quoting is specific to the database type, so each implementation chooses its own quote
     * characters.
     */
    public abstract String quoteIdentifier(String identifier);

    /**
     * @return true if the failed statement may succeed when tried again (deadlock, lock timeout,
     *         lost connection)
     */
    public abstract boolean isRetryable(Exception e);

    /**
     * Maps the current row of rs and all rows after it into new objects of the class of bo.
     */
    public abstract <T extends Entity> List<T> readRows(T bo, ResultSet rs) throws SQLException, StatusException;

    /**
     * @param qbeAttributes the attributes whose values are conditions; null for all of attributes
     */
    public abstract <T extends Entity> List<T> selectRows(T bo, String tableName, String[] qbeAttributes, String[] attributes, Connection connection)
            throws SQLException;

    /**
     * Hands the objects read to consumer one at a time instead of returning a list.
     */
    public abstract <T extends Entity> void forEachRow(T bo, Consumer<T> consumer, Connection connection) throws SQLException;

    /**
     * Inserts bo, or updates its row if it has one (same id or same key attributes).
     */
    public abstract void upsertRow(Entity bo, String tableName, String[] insertAttributes, String[] updateAttributes, boolean generatedId,
            Connection connection) throws StatusException, SQLException;

    /**
     * Updates the row of bo (found by its id or key attributes, else by the values of whereAttributes).
     *
     * @return the number of rows changed
     */
    public abstract long updateRow(Entity bo, String tableName, String[] setAttributes, String[] whereAttributes, Connection connection)
            throws StatusException, SQLException;

    /**
     * Replaces the row of oldBo by the values of bo; inserts bo if oldBo has no row.
     *
     * @return the number of rows changed
     */
    public abstract long updateRowWhere(Entity bo, Entity oldBo, String tableName, String[] insertAttributes, String[] whereAttributes,
            String[] updateAttributes, String[] oldAttributes, Connection connection) throws StatusException, SQLException;

    /**
     * Deletes the rows matching bo as a pattern (all rows if it sets no condition).
     *
     * @return the number of rows deleted
     */
    public abstract long deleteRow(Entity bo, String tableName, String[] attributes, Connection connection) throws StatusException, SQLException;

    /**
     * bl is the business logic the rows belong to; batchSize bounds how many rows go into one
     * batch.
     */
    public abstract <T extends Entity> void insertBatch(Iterator<T> bos, BusinessLogic<T> bl, String tableName, String[] insertAttributes,
            String[] updateAttributes, boolean idGenerated, Connection connection, int batchSize) throws StatusException, SQLException, LookupException;

    /**
     * Updates the rows of oldBos with the values of the matching element of newBos.
     */
    public abstract <T extends Entity> void updateBatch(Iterator<T> oldBos, Iterator<T> newBos, BusinessLogic<T> bl, String tableName,
            String[] insertAttributes, String[] whereAttributes, String[] updateAttributes, String[] oldAttributes, Connection connection,
            int batchSize) throws StatusException, SQLException;

    /**
     * Deletes the rows of the given objects, batchSize at a time.
     */
    public abstract <T extends Entity> void deleteBatch(Iterator<T> bos, String tableName, Connection connection, int batchSize)
            throws StatusException, SQLException;

    /**
     * @return true if the table exists and has a column for every attribute of bo
     */
    public abstract boolean checkTable(Entity bo, String tableName, Connection connection) throws SQLException;

    /**
     * Logs the tables of the schema that none of the checked business logic classes uses.
     *
     * @param checkedTables upper-case qualified names of the tables checked
     */
    public abstract boolean checkTables(HashSet<String> checkedTables, String checkName, Connection connection) throws SQLException;

    public abstract void reinitPublication(String publication, String subscriber, Connection connection) throws SQLException;

    public abstract void createSnapshot(String publication, Connection connection) throws SQLException;
}
