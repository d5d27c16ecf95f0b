/*
 * Wraps a JDBC Connection for a ConnectionPool, forwarding most calls to the raw driver connection
 * while adding prepared-statement reuse, optional statement tracking and an optional SQL history.
 * The prepareStatement variants build a StatementKey from their arguments and hand back a matching
 * cached PooledStatement when caching is on. Otherwise they wrap a fresh driver statement;
 * cacheStatement later puts a statement back under its key. close() is refused. recycle() closes
 * tracked and cached statements, resets per-use state, logs history, and then returns the
 * connection to the pool or has the pool close it. Creation, usage and activity timestamps let the
 * pool measure age and idle time.
 */
package seltato;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Only the statements map and the statement cache are guarded by synchronized blocks; every other
 * field is read and written without locking.
 */
public class TrackedConnection implements Connection {

    /**
     * Raw driver connection that every forwarding method calls; getDelegate exposes it.
     */
    private Connection delegate;
    /**
     * Maps a statement key to an open statement, filled only while trackStatements is true so that
     * recycle can close what callers left open; two statements with equal keys overwrite each
     * other.
     */
    private HashMap<String, Statement> statements;
    private boolean trackStatements = false;
    /**
     * Millisecond timestamp fixed in the constructor; getAge subtracts it from the current time.
     */
    long creationTime;
    /**
     * Seed for nextId, which increments before returning, so the first id handed out is 2.
     */
    private int idCounter = 1;
    private String description;
    private ConnectionPool pool;
    private boolean pooled;
    private String label;
    private long lastUsage;
    /**
     * Starts at 0, so getIdleTime returns the full current epoch-millis value until markActivity
     * is first called.
     */
    private long lastActivity;
    private boolean reusable = true;
    private boolean enabled = true;
    /**
     * Idle prepared statements keyed by SQL plus result-set options. A hit removes the entry, so a
     * cached statement is out of the map while a caller holds it.
     */
    private HashMap<StatementKey, PooledStatement> statementCache;
    private boolean cacheEnabled;
    /**
     * Upper bound for statementCache; zero or a negative value leaves the cache unbounded, because
     * eviction requires maxCacheSize > 0.
     */
    int maxCacheSize;
    private boolean historyEnabled = false;
    /**
     * Most recent SQL passed to a prepare, call or nativeSQL method; recordHistory sets it back to
     * null when history is on.
     */
    private String lastSql;
    /**
     * Parallel lists: entry i of historyTimes is the moment the SQL at entry i of historySql was
     * recorded.
     */
    private ArrayList<Long> historyTimes;
    private ArrayList<String> historySql;

    public TrackedConnection(Connection conn, ConnectionPool pool, int connectionCounter, boolean pooled) {
        delegate = conn;
        creationTime = System.currentTimeMillis();
        lastUsage = creationTime;
        this.pool = pool;
        // Keeps the counter plus the part of the driver's toString after its last '.', e.g.
        // counter 7 and "a.b.Conn@1f" give "7 - Conn@1f".
        description = connectionCounter + " - " + conn.toString().substring(conn.toString().lastIndexOf('.') + 1);
        this.pooled = pooled;
        // All three collections must exist before the first prepare call or recycle, which use
        // them without null checks.
        initStatements();
        initCache();
        initHistory();
    }

    public String getDescription() {
        return description;
    }

    @Override
    public java.sql.Statement createStatement() throws SQLException {
        java.sql.Statement stmt = delegate.createStatement();
        TrackedStatement ps = new TrackedStatement(this, stmt);
        String statementKey = ps.getKey();
        // Trims the key to start at '@', e.g. "TrackedStatement@5e2" becomes "@5e2"; when '@' is
        // absent or at index 0 or 1 the full key is kept.
        int ix = statementKey.indexOf('@');
        if (ix > 1) {
            statementKey = statementKey.substring(ix);
        }
        if (trackStatements) {
            // The raw driver statement goes into the map under the wrapper's key, while the
            // wrapper is what the caller receives.
            statements.put(statementKey, stmt);
            logAddedStatement(ps);
        }
        return ps;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        lastSql = sql;
        StatementKey key = new StatementKey(sql);
        // Cache hit: the statement leaves the cache and is returned without calling the driver or
        // touching the tracking map.
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql);
        // On a miss the driver statement is wrapped with its key and the current cache flag.
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    /**
     * Same cache lookup as prepareStatement(String), keyed only by the query text, but on a miss
     * the given ConnectionContext builds the statement from the raw connection, passing the cached
     * flag through.
     */
    public PreparedStatement prepareUsing(String query, boolean cached, ConnectionContext conn) throws SQLException {
        lastSql = query;
        StatementKey key = new StatementKey(query);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = conn.prepareStatement(delegate, query, cached);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        lastSql = sql;
        // Callable statements bypass the cache and are tracked unwrapped, so statementKey falls
        // back to their hashCode.
        CallableStatement sproc = delegate.prepareCall(sql);
        String sprocKey = statementKey(sproc);
        if (trackStatements) {
            statements.put(sprocKey, sproc);
            logAddedStatement(sproc);
        }
        return sproc;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        lastSql = sql;
        return delegate.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean b) throws SQLException {
        delegate.setAutoCommit(b);
    }

    /**
     * Begins a transaction: the statements that follow are committed or rolled back together.
     */
    public void beginTransaction() throws SQLException {
        setAutoCommit(false);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return delegate.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        Logger.logFine("SecConnection: Commit Connection " + getDescription());
        delegate.commit();
    }

    @Override
    public void rollback() throws SQLException {
        Logger.logFine("SecConnection: Rollback Connection " + getDescription());
        // Rollback goes through the pool with this wrapper instead of straight to the delegate.
        pool.rollbackConnection(this);
    }

    @Override
    public void close() throws SQLException {
        // Every call logs and throws, so callers must release the connection through another path;
        // recycle is the method here that hands it back to the pool.
        SQLException sqle = new SQLException("Do not call Connection.close() directly! Use SecAppServerThread.closeConnection() instead.");
        Logger.logException(sqle);
        throw sqle;
    }

    public void recycle() throws SQLException {
        // Tracked and cached statements are closed before their collections are replaced, so no
        // open driver statement is dropped unclosed by that reset.
        closeAllStatements();
        closeCachedStatements();
        initStatements();
        initCache();
        // History is logged before initHistory discards it, so each use's SQL is written once.
        if (isHistoryEnabled()) {
            logHistory();
        }
        initHistory();

        // pooled comes from the constructor and is cleared by reset, which makes the next recycle
        // ask the pool to close the connection.
        if (pooled) {
            pool.returnConnection(this);
        } else {
            pool.closeConnection("Closed as Unpooled Connection", this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return delegate.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    @Override
    public void setReadOnly(boolean b) throws SQLException {
        delegate.setReadOnly(b);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return delegate.isReadOnly();
    }

    @Override
    public void setCatalog(String string) throws SQLException {
        delegate.setCatalog(string);
    }

    @Override
    public String getCatalog() throws SQLException {
        return delegate.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int i) throws SQLException {
        delegate.setTransactionIsolation(i);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return delegate.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int i, int i1) throws SQLException {
        // Returned straight from the driver: not wrapped, tracked or cached.
        return delegate.createStatement(i, i1);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        lastSql = sql;
        // The key includes type and concurrency, so the same SQL prepared with different options
        // gets separate cache entries.
        StatementKey key = new StatementKey(sql, resultSetType, resultSetConcurrency);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        lastSql = sql;
        // Only records lastSql; the driver's statement is returned unwrapped and untracked.
        return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return delegate.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        delegate.setTypeMap(map);
    }

    @Override
    public void setHoldability(int i) throws SQLException {
        delegate.setHoldability(i);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String string) throws SQLException {
        return delegate.setSavepoint(string);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        delegate.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        delegate.releaseSavepoint(savepoint);
    }

    @Override
    public java.sql.Statement createStatement(int i, int i1, int i2) throws SQLException {
        return delegate.createStatement(i, i1, i2);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        lastSql = sql;
        StatementKey key = new StatementKey(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Forwarded as is, without recording lastSql.
        return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        lastSql = sql;
        StatementKey key = new StatementKey(sql, autoGeneratedKeys);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql, autoGeneratedKeys);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        lastSql = sql;
        StatementKey key = new StatementKey(sql, columnIndexes);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql, columnIndexes);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        lastSql = sql;
        StatementKey key = new StatementKey(sql, columnNames);
        if (cacheEnabled && statementCache.containsKey(key)) {
            return removeFromCache(key);
        }

        PreparedStatement ps = delegate.prepareStatement(sql, columnNames);
        PooledStatement ps2 = new PooledStatement(this, key, ps, cacheEnabled);
        String ps2Key = statementKey(ps2);
        if (trackStatements) {
            statements.put(ps2Key, ps2);
            logAddedStatement(ps2);
        }
        return ps2;
    }

    public Connection getDelegate() {
        return delegate;
    }

    public long getAge() {
        return System.currentTimeMillis() - creationTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int nextId() {
        // Pre-increment: the returned value is already the new counter value.
        idCounter++;
        return idCounter;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return delegate.createArrayOf(typeName, elements);
    }

    @Override
    public Blob createBlob() throws SQLException {
        return delegate.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return delegate.createClob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return delegate.createSQLXML();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return delegate.createStruct(typeName, attributes);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return delegate.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return delegate.getClientInfo(name);
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return delegate.isValid(timeout);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        delegate.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        delegate.setClientInfo(name, value);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return delegate.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return delegate.unwrap(iface);
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        delegate.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        delegate.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return delegate.getNetworkTimeout();
    }

    @Override
    public String getSchema() throws SQLException {
        return delegate.getSchema();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        delegate.setSchema(schema);
    }

    @Override
    public String toString() {
        // Combines the wrapper's identity string with the delegate's.
        return super.toString() + " - " + delegate.toString();
    }

    public void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public long getIdleTime() {
        return System.currentTimeMillis() - lastActivity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Affects only later prepare calls and cacheStatement; closeCachedStatements also does nothing
     * while this is false.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Puts a statement back for reuse under its key when caching is on; the map lock covers the
     * check, eviction and insert together.
     */
    public void cacheStatement(StatementKey key, PooledStatement stmt) throws SQLException {
        if (cacheEnabled) {
            synchronized (statementCache) {
                // Parameters are cleared before the presence check, so they are cleared even when
                // the statement is not stored.
                stmt.clearParameters();
                if (!statementCache.containsKey(key)) {
                    // Evict one entry when the cache is full
                    if (maxCacheSize > 0 && statementCache.size() == maxCacheSize) {
                        Object oldKey = statementCache.keySet().iterator().next();
                        Logger.logVerbose("Statement Cache max reached. Removing: " + oldKey.toString());
                        PooledStatement x = statementCache.get(oldKey);
                        Logger.logVerbose("Removing: " + oldKey);
                        statementCache.remove(oldKey);
                        // The evicted statement is closed through closeUnderlying after it has
                        // left the map.
                        x.closeUnderlying();
                    }
                    // When the key is already present, this method stores nothing and leaves the
                    // passed statement as it is.
                    statementCache.put(key, stmt);
                    Logger.logFine(statementCache.size() + " SecPreparedStatement in Cache. Put Key: " + key.toString());
                }
            }
        }
    }

    public ConnectionPool getPool() {
        return pool;
    }

    /**
     * Each close failure is logged and the loop continues, so one bad statement does not stop the
     * rest; the map is then replaced with an empty one.
     */
    protected void closeCachedStatements() {
        if (cacheEnabled) {
            Logger.logFine("SecConnection " + getDescription() + " statements in cache, close all items. Current count: " + statementCache.size() + " statements.");
            synchronized (statementCache) {
                statementCache.values().forEach((v) -> {
                    try {
                        v.closeUnderlying();
                    } catch (SQLException ex) {
                        Logger.logException(ex);
                    }
                });
            }
            initCache();
        }
    }

    /**
     * Closes without clearing the map; recycle replaces it right after with initStatements.
     */
    private void closeAllStatements() {
        if (trackStatements) {
            Logger.logFine("SecConnection " + getDescription() + " statements list, close all items. Current count: " + statements.size() + " statements.");
            synchronized (statements) {
                statements.forEach((k, v) -> {
                    try {
                        v.close();
                    } catch (SQLException ex) {
                        Logger.logException(ex);
                    }
                });
            }
        }
    }

    /**
     * Looks the statement up by the same key used when it was added; a miss is logged along with a
     * stack trace.
     */
    protected void removeStatement(Statement st) {
        if (trackStatements) {
            Logger.logFine("SecConnection " + getDescription() + " statements remove one item. Current count (before remove): " + statements.size() + " statements.");
            String stKey = statementKey(st);
            synchronized (statements) {
                if (statements.containsKey(stKey)) {
                    statements.remove(stKey);
                    Logger.logFine("SecConnection " + getDescription() + " statements list remove: " + statementKey(st) + ". Current count: " + statements.size() + " statements.");
                } else {
                    Logger.logFine("SecConnection " + getDescription() + " statements list Statement to be removed not found: " + statementKey(st) + ". Current count: " + statements.size() + " statements.");
                    // The throwaway exception only supplies a stack trace showing who asked for
                    // the removal.
                    Logger.logVerboseException(new Exception("removeStatement"), "Statement not found");
                }
            }
        }
    }

    private void initStatements() {
        statements = new HashMap<>();
    }

    private void initCache() {
        statementCache = new HashMap<>();
    }

    /**
     * Callers test containsKey first, so remove here returns the matching statement; reuse runs
     * while the cache lock is still held.
     */
    private PreparedStatement removeFromCache(StatementKey key) {
        PooledStatement ps;
        synchronized (statementCache) {
            ps = statementCache.remove(key);
            Logger.logFine(statementCache.size() + " SecPreparedStatement in Cache. Remove: " + key.toString());
            ps.reuse();
        }
        return ps;
    }

    private void initHistory() {
        historyTimes = new ArrayList<>();
        historySql = new ArrayList<>();
    }

    /**
     * Appends to both parallel lists together so they stay the same length, then clears lastSql.
     */
    final void recordHistory(String sql) {
        if (isHistoryEnabled()) {
            historyTimes.add(System.currentTimeMillis());
            historySql.add(sql);
            lastSql = null;
        }
    }

    private void logHistory() {
        String hst = dumpHistory();
        if (!hst.isEmpty()) {
            Logger.logInfo("SQL statements history for Connection " + getDescription() + ":" + hst);
        }
    }

    private String dumpHistory() {
        String fmt = "                        HH.mm.ss.SSS";
        return formatHistory(fmt);
    }

    /**
     * Builds one line per recorded statement, each as a newline, the time in fmt, a space and the
     * SQL, so a non-empty result starts with a newline and no entries give "".
     */
    public String formatHistory(String fmt) {
        Iterator<Long> historyTimesIter = historyTimes.iterator();
        Iterator<String> historySqlIter = historySql.iterator();
        StringBuilder lst = new StringBuilder();
        while (historyTimesIter.hasNext()) {
            Long ts = historyTimesIter.next();
            String tsStr = new SimpleDateFormat(fmt).format(ts);
            // Advances the SQL iterator in step with the time iterator, relying on recordHistory
            // having filled both lists equally.
            String sql = historySqlIter.next();
            lst.append("\n");
            lst.append(tsStr);
            lst.append(" ");
            lst.append(sql);
        }
        return lst.toString();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLastUsage(long lastAcquire) {
        lastUsage = lastAcquire;
    }

    public long getLastUsage() {
        return lastUsage;
    }

    public long getTimeSinceUsage() {
        return System.currentTimeMillis() - lastUsage;
    }

    /**
     * Turns caching off, drops the cache map without closing its statements, and marks the
     * connection unpooled for the next recycle.
     */
    public void reset() {
        cacheEnabled = false;
        statementCache = null;
        pooled = false;
    }

    final String getLastSql() {
        return lastSql;
    }

    /**
     * recordHistory and recycle check this flag; no method here sets it back to false.
     */
    public void enableHistory() {
        historyEnabled = true;
    }

    public boolean isHistoryEnabled() {
        return historyEnabled;
    }

    /**
     * Wrapper types supply their own keys; any other statement is keyed by its hashCode as a
     * string.
     */
    private String statementKey(Statement ps) {
        if (ps instanceof PooledStatement) {
            return ((PooledStatement) ps).getKey();
        } else if (ps instanceof TrackedStatement) {
            return ((TrackedStatement) ps).getKey();
        } else {
            return String.valueOf(ps.hashCode());
        }
    }

    /**
     * Only wrapper types get a log line; raw callable statements are added to the map silently.
     */
    private void logAddedStatement(Statement ps) {
        if (ps instanceof PooledStatement) {
            Logger.logFine("SecConnection " + getDescription() + " statements list added: " + ((PooledStatement) ps).getKey() + ". Current count: " + statements.size() + " statements.");
        } else if (ps instanceof TrackedStatement) {
            Logger.logFine("SecConnection " + getDescription() + " statements list added: " + ((TrackedStatement) ps).getKey() + ". Current count: " + statements.size() + " statements.");
        }
    }
}
