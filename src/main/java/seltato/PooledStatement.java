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

    private final TrackedConnection connection;
    private final StatementKey statementKey;
    private final PreparedStatement delegate;
    private final boolean cached;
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
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * Marks a statement taken from the cache as in use again.
     */
    public void reuse() {
        inUse = true;
    }

    /**
     * Closes the driver's statement.
     */
    public void closeUnderlying() throws SQLException {
        inUse = false;
        delegate.close();
    }

    @Override
    public void close() throws SQLException {
        if (!inUse) {
            return;
        }
        inUse = false;
        if (cached) {
            connection.cacheStatement(statementKey, this);
        } else {
            connection.removeStatement(this);
            delegate.close();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        connection.recordHistory(statementKey.getSql());
        return delegate.executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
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
        connection.recordHistory(statementKey.getSql());
        return delegate.execute();
    }

    @Override
    public void setBoolean(int p0, boolean p1) throws SQLException {
        delegate.setBoolean(p0, p1);
    }

    @Override
    public void setByte(int p0, byte p1) throws SQLException {
        delegate.setByte(p0, p1);
    }

    @Override
    public void setShort(int p0, short p1) throws SQLException {
        delegate.setShort(p0, p1);
    }

    @Override
    public void setInt(int p0, int p1) throws SQLException {
        delegate.setInt(p0, p1);
    }

    @Override
    public void setLong(int p0, long p1) throws SQLException {
        delegate.setLong(p0, p1);
    }

    @Override
    public void setFloat(int p0, float p1) throws SQLException {
        delegate.setFloat(p0, p1);
    }

    @Override
    public void setDouble(int p0, double p1) throws SQLException {
        delegate.setDouble(p0, p1);
    }

    @Override
    public void setURL(int p0, java.net.URL p1) throws SQLException {
        delegate.setURL(p0, p1);
    }

    @Override
    public void setArray(int p0, java.sql.Array p1) throws SQLException {
        delegate.setArray(p0, p1);
    }

    @Override
    public void setTime(int p0, java.sql.Time p1, java.util.Calendar p2) throws SQLException {
        delegate.setTime(p0, p1, p2);
    }

    @Override
    public void setTime(int p0, java.sql.Time p1) throws SQLException {
        delegate.setTime(p0, p1);
    }

    @Override
    public void setDate(int p0, java.sql.Date p1, java.util.Calendar p2) throws SQLException {
        delegate.setDate(p0, p1, p2);
    }

    @Override
    public void setDate(int p0, java.sql.Date p1) throws SQLException {
        delegate.setDate(p0, p1);
    }

    @Override
    public void setNull(int p0, int p1) throws SQLException {
        delegate.setNull(p0, p1);
    }

    @Override
    public void setNull(int p0, int p1, String p2) throws SQLException {
        delegate.setNull(p0, p1, p2);
    }

    @Override
    public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
        delegate.setBigDecimal(p0, p1);
    }

    @Override
    public void setString(int p0, String p1) throws SQLException {
        delegate.setString(p0, p1);
    }

    @Override
    public void setBytes(int p0, byte[] p1) throws SQLException {
        delegate.setBytes(p0, p1);
    }

    @Override
    public void setTimestamp(int p0, java.sql.Timestamp p1, java.util.Calendar p2) throws SQLException {
        delegate.setTimestamp(p0, p1, p2);
    }

    @Override
    public void setTimestamp(int p0, java.sql.Timestamp p1) throws SQLException {
        delegate.setTimestamp(p0, p1);
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
        delegate.setAsciiStream(p0, p1);
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        delegate.setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        delegate.setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setUnicodeStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        delegate.setUnicodeStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
        delegate.setBinaryStream(p0, p1);
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        delegate.setBinaryStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        delegate.setBinaryStream(p0, p1, p2);
    }

    @Override
    public void setObject(int p0, Object p1) throws SQLException {
        delegate.setObject(p0, p1);
    }

    @Override
    public void setObject(int p0, Object p1, java.sql.SQLType p2, int p3) throws SQLException {
        delegate.setObject(p0, p1, p2, p3);
    }

    @Override
    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
        delegate.setObject(p0, p1, p2, p3);
    }

    @Override
    public void setObject(int p0, Object p1, java.sql.SQLType p2) throws SQLException {
        delegate.setObject(p0, p1, p2);
    }

    @Override
    public void setObject(int p0, Object p1, int p2) throws SQLException {
        delegate.setObject(p0, p1, p2);
    }

    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
        delegate.setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        delegate.setCharacterStream(p0, p1);
    }

    @Override
    public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        delegate.setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setRef(int p0, java.sql.Ref p1) throws SQLException {
        delegate.setRef(p0, p1);
    }

    @Override
    public void setBlob(int p0, java.sql.Blob p1) throws SQLException {
        delegate.setBlob(p0, p1);
    }

    @Override
    public void setBlob(int p0, java.io.InputStream p1) throws SQLException {
        delegate.setBlob(p0, p1);
    }

    @Override
    public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
        delegate.setBlob(p0, p1, p2);
    }

    @Override
    public void setClob(int p0, java.sql.Clob p1) throws SQLException {
        delegate.setClob(p0, p1);
    }

    @Override
    public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        delegate.setClob(p0, p1, p2);
    }

    @Override
    public void setClob(int p0, java.io.Reader p1) throws SQLException {
        delegate.setClob(p0, p1);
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
    public void setRowId(int p0, java.sql.RowId p1) throws SQLException {
        delegate.setRowId(p0, p1);
    }

    @Override
    public void setNString(int p0, String p1) throws SQLException {
        delegate.setNString(p0, p1);
    }

    @Override
    public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        delegate.setNCharacterStream(p0, p1);
    }

    @Override
    public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        delegate.setNCharacterStream(p0, p1, p2);
    }

    @Override
    public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        delegate.setNClob(p0, p1, p2);
    }

    @Override
    public void setNClob(int p0, java.io.Reader p1) throws SQLException {
        delegate.setNClob(p0, p1);
    }

    @Override
    public void setNClob(int p0, java.sql.NClob p1) throws SQLException {
        delegate.setNClob(p0, p1);
    }

    @Override
    public void setSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
        delegate.setSQLXML(p0, p1);
    }

    @Override
    public boolean execute(String p0, int p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, int[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, String[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0) throws SQLException {
        connection.recordHistory(p0);
        return delegate.execute(p0);
    }

    @Override
    public void cancel() throws SQLException {
        delegate.cancel();
    }

    @Override
    public java.sql.ResultSet executeQuery(String p0) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeQuery(p0);
    }

    @Override
    public int executeUpdate(String p0, int p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0, int[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeUpdate(p0);
    }

    @Override
    public int executeUpdate(String p0, String[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeUpdate(p0, p1);
    }

    @Override
    public void addBatch(String p0) throws SQLException {
        delegate.addBatch(p0);
    }

    @Override
    public long executeLargeUpdate(String p0) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeLargeUpdate(p0);
    }

    @Override
    public long executeLargeUpdate(String p0, String[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeLargeUpdate(p0, p1);
    }

    @Override
    public long executeLargeUpdate(String p0, int[] p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeLargeUpdate(p0, p1);
    }

    @Override
    public long executeLargeUpdate(String p0, int p1) throws SQLException {
        connection.recordHistory(p0);
        return delegate.executeLargeUpdate(p0, p1);
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return delegate.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int p0) throws SQLException {
        delegate.setMaxFieldSize(p0);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return delegate.getMaxRows();
    }

    @Override
    public void setMaxRows(int p0) throws SQLException {
        delegate.setMaxRows(p0);
    }

    @Override
    public void setEscapeProcessing(boolean p0) throws SQLException {
        delegate.setEscapeProcessing(p0);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return delegate.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int p0) throws SQLException {
        delegate.setQueryTimeout(p0);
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
    public void setCursorName(String p0) throws SQLException {
        delegate.setCursorName(p0);
    }

    @Override
    public java.sql.ResultSet getResultSet() throws SQLException {
        return delegate.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return delegate.getUpdateCount();
    }

    @Override
    public boolean getMoreResults(int p0) throws SQLException {
        return delegate.getMoreResults(p0);
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return delegate.getMoreResults();
    }

    @Override
    public void setFetchDirection(int p0) throws SQLException {
        delegate.setFetchDirection(p0);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public void setFetchSize(int p0) throws SQLException {
        delegate.setFetchSize(p0);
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
        return delegate.executeBatch();
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException {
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
        return delegate.isClosed();
    }

    @Override
    public void setPoolable(boolean p0) throws SQLException {
        delegate.setPoolable(p0);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return delegate.isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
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
    public void setLargeMaxRows(long p0) throws SQLException {
        delegate.setLargeMaxRows(p0);
    }

    @Override
    public long getLargeMaxRows() throws SQLException {
        return delegate.getLargeMaxRows();
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        return delegate.executeLargeBatch();
    }

    @Override
    public String enquoteLiteral(String p0) throws SQLException {
        return delegate.enquoteLiteral(p0);
    }

    @Override
    public String enquoteIdentifier(String p0, boolean p1) throws SQLException {
        return delegate.enquoteIdentifier(p0, p1);
    }

    @Override
    public boolean isSimpleIdentifier(String p0) throws SQLException {
        return delegate.isSimpleIdentifier(p0);
    }

    @Override
    public String enquoteNCharLiteral(String p0) throws SQLException {
        return delegate.enquoteNCharLiteral(p0);
    }

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return delegate.unwrap(p0);
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return delegate.isWrapperFor(p0);
    }

}
