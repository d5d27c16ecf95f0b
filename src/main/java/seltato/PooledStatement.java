/*
 * Wraps a driver's PreparedStatement so that a TrackedConnection can log each run and reuse
 * statements across prepares. Every execute variant first passes its SQL to the connection's
 * recordHistory and then runs the driver's statement. All other JDBC calls go straight to the
 * delegate. The inUse flag is the only mutable state: it starts true, close() clears it, reuse()
 * sets it again, and closeUnderlying() clears it while closing the driver's statement for good.
 * The cached flag, fixed at construction, decides whether close() returns the wrapper to the
 * connection or removes it and closes the driver's statement.
 */
package seltato;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Prepared statement handed out by a {@link TrackedConnection}. With statement caching on, close()
 * puts it back into the connection's cache for the next prepare of the same SQL; otherwise it
 * closes the driver's statement.
 */
public class PooledStatement implements PreparedStatement {

    /**
     * The wrapping connection. It receives history entries, cache returns and removals, and
     * getConnection() hands it out instead of the driver's connection.
     */
    private final TrackedConnection connection;
    /**
     * Key under which close() returns this statement to the cache. Its getSql() is the text
     * recorded for every execute that takes no SQL argument.
     */
    private final StatementKey statementKey;
    /**
     * The driver's statement, which gets every call not handled here. It stays open while this
     * wrapper sits in the cache.
     */
    private final PreparedStatement delegate;
    /**
     * Fixed at construction: true sends close() to cacheStatement, false to removeStatement plus a
     * real close of the delegate.
     */
    private final boolean cached;
    /**
     * True from construction until close() or closeUnderlying(), and set again by reuse(). It
     * guards close(), so a second call does nothing and one use hands the wrapper to the
     * connection only once.
     */
    private boolean inUse = true;

    public PooledStatement(TrackedConnection connection, StatementKey statementKey, PreparedStatement delegate, boolean cached) {
        this.connection = connection;
        this.statementKey = statementKey;
        this.delegate = delegate;
        this.cached = cached;
    }

    /**
     * @return the key of this statement in the connection's list of open statements
     */
    public String getKey() {
        // Built from the identity hash, not the SQL, so two wrappers of the same SQL get different
        // keys, e.g. "PooledStatement@1b6d3586". A subclass puts its own simple name in front.
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * Marks a statement taken from the cache as in use again.
     */
    public void reuse() {
        // Needed before a cached wrapper is used again: without it, close() sees inUse false and
        // returns at once, so the wrapper is neither cached nor closed.
        inUse = true;
    }

    /**
     * Closes the driver's statement.
     */
    public void closeUnderlying() throws SQLException {
        // Cleared first, so a later close() on this wrapper returns without touching the
        // connection. The connection is not told here, so dropping the wrapper from its cache or
        // list is up to the caller.
        inUse = false;
        delegate.close();
    }

    @Override
    public void close() throws SQLException {
        // Second and later closes end here, and so does a close after closeUnderlying().
        if (!inUse) {
            return;
        }
        // Cleared before the connection call, so the wrapper counts as closed even when
        // cacheStatement or removeStatement throws.
        inUse = false;
        if (cached) {
            // The driver's statement stays open and the connection keeps this wrapper under
            // statementKey. The wrapper must get reuse() before a later close() does anything.
            connection.cacheStatement(statementKey, this);
        } else {
            // Removed from the connection before the driver close, so the connection no longer
            // lists it even if delegate.close() then throws.
            connection.removeStatement(this);
            delegate.close();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        // Nothing in this class clears bound values on close, so a statement that comes back from
        // the cache may still carry its last parameters until they are set again or cleared here.
        delegate.clearParameters();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // History gets the prepared SQL from the key. It is recorded before the driver runs, so a
        // query that throws is still logged.
        connection.recordHistory(statementKey.getSql());
        return delegate.executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Recorded before the update, as in executeQuery, so failed updates also appear in the
        // history.
        connection.recordHistory(statementKey.getSql());
        return delegate.executeUpdate();
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        connection.recordHistory(statementKey.getSql());
        return delegate.executeLargeUpdate();
    }

    @Override
    public boolean execute() throws SQLException {
        // Recorded the same way. The boolean tells whether a result set came back, which
        // getResultSet() then returns.
        connection.recordHistory(statementKey.getSql());
        return delegate.execute();
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Parameter setters only forward. As in JDBC the index is 1-based, and the driver checks
        // it.
        delegate.setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        delegate.setByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        delegate.setShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        delegate.setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        delegate.setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        delegate.setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        delegate.setDouble(parameterIndex, x);
    }

    @Override
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
        delegate.setURL(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
        delegate.setArray(parameterIndex, x);
    }

    /**
     * Calendar overloads pass the calendar through unchanged, and the driver uses it to interpret
     * the value's time zone.
     */
    @Override
    public void setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal) throws SQLException {
        delegate.setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
        delegate.setTime(parameterIndex, x);
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal) throws SQLException {
        delegate.setDate(parameterIndex, x, cal);
    }

    @Override
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
        delegate.setDate(parameterIndex, x);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // sqlType is a java.sql.Types constant and is forwarded as is.
        delegate.setNull(parameterIndex, sqlType);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        delegate.setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
        delegate.setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        delegate.setString(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        delegate.setBytes(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
        delegate.setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
        delegate.setTimestamp(parameterIndex, x);
    }

    /**
     * Stream setters hand the stream to the driver, which may read it only when the statement
     * runs, so the caller must keep it open until then.
     */
    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
        delegate.setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        delegate.setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        delegate.setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        delegate.setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
        delegate.setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        delegate.setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
        delegate.setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        delegate.setObject(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        delegate.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setObject(int parameterIndex, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        delegate.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        delegate.setObject(parameterIndex, x, targetSqlType);
    }

    @Override
    public void addBatch() throws SQLException {
        // Batched parameter sets are not recorded. Only executeBatch runs them, and it records
        // nothing either.
        delegate.addBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader x, int length) throws SQLException {
        delegate.setCharacterStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
        delegate.setCharacterStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
        delegate.setCharacterStream(parameterIndex, x, length);
    }

    @Override
    public void setRef(int parameterIndex, java.sql.Ref x) throws SQLException {
        delegate.setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException {
        delegate.setBlob(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream x) throws SQLException {
        delegate.setBlob(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
        delegate.setBlob(parameterIndex, x, length);
    }

    @Override
    public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException {
        delegate.setClob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
        delegate.setClob(parameterIndex, x, length);
    }

    @Override
    public void setClob(int parameterIndex, java.io.Reader x) throws SQLException {
        delegate.setClob(parameterIndex, x);
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    @Override
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
        delegate.setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException {
        delegate.setNString(parameterIndex, x);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, x);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, x, length);
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
        delegate.setNClob(parameterIndex, x, length);
    }

    @Override
    public void setNClob(int parameterIndex, java.io.Reader x) throws SQLException {
        delegate.setNClob(parameterIndex, x);
    }

    @Override
    public void setNClob(int parameterIndex, java.sql.NClob x) throws SQLException {
        delegate.setNClob(parameterIndex, x);
    }

    @Override
    public void setSQLXML(int parameterIndex, java.sql.SQLXML x) throws SQLException {
        delegate.setSQLXML(parameterIndex, x);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // The execute variants that take SQL come from Statement. They record the given text, not
        // the prepared SQL. JDBC drivers reject these calls on a PreparedStatement with an
        // SQLException, which then comes after the history entry.
        connection.recordHistory(sql);
        return delegate.execute(sql, autoGeneratedKeys);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        connection.recordHistory(sql);
        return delegate.execute(sql, columnIndexes);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        connection.recordHistory(sql);
        return delegate.execute(sql, columnNames);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        connection.recordHistory(sql);
        return delegate.execute(sql);
    }

    @Override
    public void cancel() throws SQLException {
        // Forwarded directly. As JDBC allows, another thread may call it while the driver's
        // statement is running.
        delegate.cancel();
    }

    @Override
    public java.sql.ResultSet executeQuery(String sql) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeUpdate(sql, columnIndexes);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeUpdate(sql);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeUpdate(sql, columnNames);
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        // Not recorded. This text reaches the history at no point, since executeBatch records
        // nothing.
        delegate.addBatch(sql);
    }

    @Override
    public long executeLargeUpdate(String sql) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeLargeUpdate(sql);
    }

    @Override
    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeLargeUpdate(sql, columnNames);
    }

    @Override
    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeLargeUpdate(sql, columnIndexes);
    }

    @Override
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        connection.recordHistory(sql);
        return delegate.executeLargeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        // Limits like this live on the driver's statement, and this class does not reset them, so
        // they can carry over to the next use of a cached wrapper.
        delegate.setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        delegate.setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        delegate.setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        // Seconds, where 0 means no limit in JDBC.
        delegate.setQueryTimeout(seconds);
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        delegate.setCursorName(name);
    }

    @Override
    public java.sql.ResultSet getResultSet() throws SQLException {
        // Result sets come straight from the driver and are not wrapped, so they refer back to the
        // driver's statement rather than to this wrapper.
        return delegate.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        // current is a Statement constant such as CLOSE_CURRENT_RESULT, telling the driver what to
        // do with open result sets.
        return delegate.getMoreResults(current);
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        delegate.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        delegate.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegate.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return delegate.getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return delegate.getResultSetType();
    }

    @Override
    public void clearBatch() throws SQLException {
        delegate.clearBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Runs the batch without a history entry, unlike the execute methods.
        return delegate.executeBatch();
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException {
        // Returns the tracking connection, not the delegate's, so calls made through it reach
        // TrackedConnection rather than the driver's connection.
        return connection;
    }

    @Override
    public java.sql.ResultSet getGeneratedKeys() throws SQLException {
        return delegate.getGeneratedKeys();
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return delegate.getResultSetHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the driver's state, not inUse. A wrapper returned to the cache by close() still
        // reads false here, while one shut by closeUnderlying() reads true.
        return delegate.isClosed();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        // This is the driver's poolable hint. It has no bearing on the cached flag, which alone
        // decides what close() does.
        delegate.setPoolable(poolable);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        // Lets the driver close its statement once its result sets close. This wrapper's inUse and
        // the connection's cache are not updated when that happens.
        delegate.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return delegate.isCloseOnCompletion();
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        return delegate.getLargeUpdateCount();
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException {
        delegate.setLargeMaxRows(max);
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        return delegate.getLargeMaxRows();
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        // Like executeBatch, this runs without a history entry. Update counts come back as longs.
        return delegate.executeLargeBatch();
    }

    @Override
    public String enquoteLiteral(String val) throws SQLException {
        // The quoting helpers come from Statement and are forwarded, so quoting follows the
        // driver's rules where it overrides the defaults.
        return delegate.enquoteLiteral(val);
    }

    @Override
    public String enquoteIdentifier(String identifier, boolean alwaysQuote) throws SQLException {
        return delegate.enquoteIdentifier(identifier, alwaysQuote);
    }

    @Override
    public boolean isSimpleIdentifier(String identifier) throws SQLException {
        return delegate.isSimpleIdentifier(identifier);
    }

    @Override
    public String enquoteNCharLiteral(String val) throws SQLException {
        return delegate.enquoteNCharLiteral(val);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping and isWrapperFor ask only the driver's statement, so the answers concern that
        // statement and the classes it wraps, never this class.
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return delegate.isWrapperFor(iface);
    }

}
