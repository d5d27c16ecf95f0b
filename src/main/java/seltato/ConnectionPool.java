/*
 * Hands out database connections for one named pool, reusing idle ones after checking them and
 * creating new ones only while fewer than maxConn are active, otherwise making the caller wait.
 * getConnection drives the flow: it takes connections from the head of idleConnections through
 * validateConnection, which closes stale or broken ones. With no idle connection left it opens one
 * through DriverManager or a ConnectionPoolDataSource, and at the cap it purges dead entries and
 * waits. returnConnection rolls a connection back and queues it as idle, or hands it to
 * closeConnection, and both wake waiting callers. Tracing adds per-connection history text and
 * session counts to the log, and the event-log methods forward to the application context.
 */
package seltato;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.driver.OracleConnection;

import welroren.common.PropertyUtil;

/**
 * Pool capped at maxConn open connections. All counters and lists are guarded by this instance's
 * monitor through the synchronized methods. Callers that wait in getConnection are woken by
 * notifyAll in returnConnection and closeConnection.
 */
public class ConnectionPool {

    /**
     * Set lazily by the first connection creation from the caller's context, when jdbcVersion is
     * not "1.0"; while it stays null, new connections come from DriverManager.
     */
    private ConnectionPoolDataSource poolDataSource;
    private String jdbcVersion;
    private String poolName;
    private String url;
    private String user;

    private String password;
    /**
     * Cap on activeCount; getConnection creates a connection only while activeCount is below it,
     * and otherwise waits.
     */
    private int maxConn;

    /**
     * validateConnection closes a connection whose idle time in whole seconds is above this;
     * unlike the age and counter limits, zero does not switch this check off.
     */
    private int maxIdleSeconds;
    private int initialSize;
    /**
     * A value of zero or less disables the age check in validateConnection.
     */
    private int maxAgeSeconds;
    /**
     * A value of zero or less disables the check-counter limit in validateConnection.
     */
    private int maxCheckCounter;
    /**
     * Handed to each connection as its cache flag when it is handed out; it also makes
     * closeConnection close cached statements before closing the driver connection.
     */
    private boolean discardOnReturn;
    /**
     * Handed to each connection in getConnection as its maximum cache size.
     */
    private int queryTimeout;
    /**
     * Only a positive value is applied, and only to driver connections that are OracleConnection
     * instances; the default of -1 leaves the driver setting alone.
     */
    private int rowPrefetch = -1;
    /**
     * Returned connections go to the tail and getConnection takes from the head, so the one idle
     * longest is checked first.
     */
    private LinkedList<TrackedConnection> idleConnections = new LinkedList<>();

    private int pooledCount;
    /**
     * Counts connections created and not yet closed or purged, idle ones included; it rises in
     * getConnection and falls in closeConnection, purgeClosedConnections and the closed case of
     * validateConnection.
     */
    private int activeCount;
    private int createdCount;

    private int requestCount;
    private int waitCount;
    /**
     * Callers inside getConnection that have not yet got a connection, waiting ones included.
     */
    private int pendingCount;
    /**
     * Number given to the next created connection; describeUsage prints it in its header.
     */
    private int serial;

    /**
     * Keyed by connection description, holding the created, fetched and returned notes written
     * while tracing is on.
     */
    private HashMap<String, String> history = new HashMap<>();
    private boolean tracing;
    /**
     * While tracing, also logs a stack trace showing where each fetch, return or close came from.
     */
    private boolean traceOrigin = true;

    private ServerOptions config;

    /**
     * Every connection created and not yet closed or purged, whether idle or handed out;
     * describeUsage and purgeClosedConnections walk it.
     */
    private Collection<TrackedConnection> connections = new HashSet<>();

    /**
     * Set from maxConn in the constructor; warnAboutConnections uses them to warn once per step of
     * growth above the threshold.
     */
    int warnThreshold;
    int warnStep;
    /**
     * Anticipated count at the last stepped warning, set back to 0 once usage falls below
     * warnThreshold.
     */
    int lastWarnCount;

    public ConnectionPool(String name, String url, String user, String password, int maxConnections, int maxIdleSeconds, int startSize, int maxCheckCounter, int maxAgeSeconds, ServerOptions config) {
        this.poolName = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.maxConn = maxConnections;
        // Threshold is two thirds and step one tenth of maxConn, both rounded down: maxConn 30
        // gives 20 and 3, while maxConn 5 gives 3 and 0, and a step of 0 turns the stepped
        // warnings off.
        this.warnThreshold = (this.maxConn << 1) / 3;
        this.warnStep = this.maxConn / 10;
        this.maxIdleSeconds = maxIdleSeconds;
        this.initialSize = startSize;
        this.maxAgeSeconds = maxAgeSeconds;
        this.maxCheckCounter = maxCheckCounter;
        this.config = config;
        // Read per pool name; getConnection compares it with "1.0" to decide whether to look up a
        // ConnectionPoolDataSource.
        this.jdbcVersion = config.getConnectionPoolVersion(name);
    }

    public String getName() {
        return poolName;
    }

    public boolean isDiscardOnReturn() {
        return discardOnReturn;
    }

    public void setDiscardOnReturn(boolean b) {
        discardOnReturn = b;
    }

    public void setQueryTimeout(int timeout) {
        queryTimeout = timeout;
    }

    public void setRowPrefetch(int size) {
        this.rowPrefetch = size;
    }

    /**
     * Loops until it holds a connection, trying in turn the idle list, then a new connection while
     * below maxConn, and else a wait on this monitor, which is released only inside wait(). An
     * SQLException from creating a connection propagates to the caller.
     */
    public synchronized TrackedConnection getConnection(ConnectionContext ctx) throws SQLException {
        TrackedConnection con = null;
        // Both counters rise on entry; pendingCount falls again just before a connection is
        // returned.
        requestCount++;
        pendingCount++;
        do {

            // Idle connections are taken from the head until one passes validateConnection, which
            // closes or drops each one that fails; if every one fails, con stays null and the next
            // pass goes on to creation or waiting.
            if (!idleConnections.isEmpty()) {
                while (!idleConnections.isEmpty()) {
                    con = idleConnections.removeFirst();
                    con = validateConnection(con, ctx);
                    if (null != con) {
                        break;
                    }
                }
                // On reuse with tracing on, a fetched note is added to the history kept under this
                // connection's description.
                if (tracing && con != null) {
                    String sql = con.getDescription();
                    String sqlHistory = history.get(con.getDescription());
                    Date fetched = new Date(System.currentTimeMillis());
                    sqlHistory += "\nfetched " + fetched;
                    history.put(sql, sqlHistory + sqlHistory);
                    Log.logFine("SecConnectionPool \"" + poolName + "\": Fetching *again Connection: " + sql);
                    if (traceOrigin) {
                        Log.logVerboseException(new Exception("Origin of getConnection"), " - Fetching *again Connection");
                    }
                }
            } else if (activeCount < maxConn) {
                // The data source is looked up at most once, at the first creation; once set it
                // serves every later creation.
                if (!this.jdbcVersion.equals("1.0") && poolDataSource == null) {
                    poolDataSource = ctx.getPoolDataSource();
                }
                Connection connection = null;
                if (poolDataSource == null) {
                    Log.logFine("Creating Connection from Driver");
                    connection = createDriverConnection(ctx);
                } else  { // Connection using ConnectionPoolDataSource
                    Log.logFine("Creating Connection from ConnectionPoolDataSource");
                    // Each new connection comes from its own PooledConnection, of which only the
                    // logical Connection is kept.
                    PooledConnection pooledConnection = poolDataSource.getPooledConnection();
                    connection = pooledConnection.getConnection();
                }

                // The check uses the driver-package OracleConnection class, while the cast uses
                // the public oracle.jdbc interface to set the prefetch.
                if (rowPrefetch > 0) {
                    if (connection instanceof OracleConnection) {
                        oracle.jdbc.OracleConnection ocon = (oracle.jdbc.OracleConnection) connection;
                        ocon.setDefaultRowPrefetch(rowPrefetch);
                    }
                }
                // The context configures the raw driver connection before it is wrapped in a
                // TrackedConnection.
                ctx.applyDefaults(connection);
                ctx.applyTimeouts(connection);
                ctx.applyTracing(connection);

                // serial rises before wrapping, so the first connection gets number 1;
                // warnAboutConnections still sees the old activeCount and adds one itself.
                serial++;
                warnAboutConnections(true, false);
                con = new TrackedConnection(connection, this, serial, true);
                if (config.isDbConJdbcTracingStatementExecute()) {
                    con.enableHistory();
                }
                // From here the connection counts as active until it is closed or purged, whether
                // handed out or idle.
                connections.add(con);
                createdCount++;
                activeCount++;
                // With tracing on, the history for this description starts afresh with its
                // creation time.
                if (tracing) {
                    Date fetched = new Date(con.creationTime);
                    String sqlHistory = "created " + fetched;
                    history.put(con.getDescription(), sqlHistory);
                    Log.logFine("SecConnectionPool \"" + poolName + "\": Fetched *New* Connection: " + con.getDescription());
                    Log.logFine("SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + activeCount);
                    if (traceOrigin) {
                        Log.logVerboseException(new Exception("Origin of getConnection"), " - Fetched *New* Connection");
                    }
                }
            } else {
                // At the cap, purgeClosedConnections removes at most one dead connection per call
                // and returns false when it did, so the loop retries at once with the freed slot;
                // only when none is found does it warn and wait.
                if (purgeClosedConnections()) {
                    warnAboutConnections(false, true);
                    try {
                        Log.logFine("SecConnectionPool \"" + poolName + "\": maxConn reached, waiting...");
                        waitCount++;
                        // wait() releases the monitor until notifyAll in returnConnection or
                        // closeConnection; an interrupt also ends the wait, and the loop then
                        // checks the pool again.
                        wait();
                    } catch (InterruptedException ex) {
                    }

                }
            }

        } while (null == con);

        // Every handout resets these: the cache flag from discardOnReturn, the maximum cache size
        // from queryTimeout, the thread name as the label shown by describeUsage, and the current
        // time as last usage.
        con.setCacheEnabled(discardOnReturn);
        con.setMaxCacheSize(queryTimeout);
        con.setLabel(Thread.currentThread().getName());
        con.setLastUsage(System.currentTimeMillis());
        pendingCount--;

        return con;
    }

    /**
     * Builds a warning when the active count after one more connection is above warnThreshold and
     * at least warnStep above the last warned count, and adds a wait notice whenever blocking.
     * With threshold 20 and step 3, counts 21 and 24 warn while 22 and 23 do not; a count of 20
     * neither warns nor resets, and anything below 20 sets lastWarnCount back to 0.
     */
    private final void warnAboutConnections(boolean aboutToCreate, boolean blocking) {
        String msg = "";
        int anticipatedActiveCount = activeCount + 1;
        if (anticipatedActiveCount < warnThreshold) {
            lastWarnCount = 0;
        } else if (warnThreshold >= 2 && warnStep >= 1) {
            if (anticipatedActiveCount > warnThreshold && anticipatedActiveCount >= lastWarnCount + warnStep) {
                lastWarnCount = anticipatedActiveCount;
                StringBuilder sb = new StringBuilder();
                sb.append(activeCount).append(" connection active.");
                if (aboutToCreate) {
                    sb.append(" Will try to create one connection more.");
                }
                sb.append(System.lineSeparator());
                msg = sb.toString();
                msg = msg + describeUsage();
            }
        }

        // The blocking text and a fresh usage list are appended to whatever the stepped warning
        // produced.
        if (blocking) {
            msg = msg + msg + "Will need to wait... Maximum reached: " + maxConn + " connections allowed." + System.lineSeparator();
            msg = msg + describeUsage();
        }

        // An empty message means nothing is logged; on a SecAppServerThread the text is also
        // passed to SecAppServerThread.logMessage.
        if (!msg.isEmpty()) {
            Log.logWarning(msg);
            Thread th = Thread.currentThread();
            if (th instanceof SecAppServerThread) {
                SecAppServerThread.logMessage("Too many DB connections open", msg, false);
            }
        }

    }

    /**
     * Lists one line per tracked connection with its label, description and last usage time; the
     * TreeSet sorts the lines as strings, so they come ordered by thread label and identical lines
     * appear once. The header prints serial, the number of connections created so far.
     */
    public String describeUsage() {
        StringBuilder sb = new StringBuilder().append(serial).append(" connections in use:").append(System.lineSeparator());
        SortedSet<String> set = new TreeSet<>();
        for (TrackedConnection con : connections) {
            Date span = new Date(con.getLastUsage());
            // A new formatter is made for each connection; none is shared between calls.
            SimpleDateFormat formatter = createDateFormat();
            String line = "Thread \"" + con.getLabel() + "\" using \"" + con.getDescription() + "\"" + " since " + formatter.format(span);
            set.add(line);
        }
        for (String line : set) {
            sb.append(line).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Iterates the pool's own connection set, not a copy.
     */
    public Iterator<TrackedConnection> iterateConnections() {
        return connections.iterator();
    }

    // Returns false once a closed or broken connection was removed, true if none was found.
    private final boolean purgeClosedConnections() {
        // Stops at the first closed connection, or the first whose isClosed throws, so each call
        // removes at most one; getConnection calls it again on its next pass.
        Iterator<TrackedConnection> iterator = connections.iterator();
        while (iterator.hasNext()) {
            TrackedConnection con = iterator.next();
            try {
                if (con.isClosed()) {
                    Log.logTrace("SecConnectionPool \"" + poolName + "\": closed Connection still in Pool will be removed: " + con.getDescription());
                    iterator.remove();
                    // The entry is dropped without closeConnection, so no rollback or close
                    // reaches it and no waiter is notified here.
                    activeCount--;
                    return false;
                }
            } catch (SQLException ex) {
                Log.logError("SecConnectionPool \"" + poolName + "\": Connection will be removed from Pool: " + con.getDescription());
                iterator.remove();
                activeCount--;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the connection when it passes, or null after closing or dropping it. The checks run
     * in order: the version table probe unless the context disables it, then idle time, age, the
     * value from nextId, and finally isClosed; only the first limit exceeded acts.
     */
    private final TrackedConnection validateConnection(TrackedConnection con, ConnectionContext ctx) {
        TrackedConnection result = con;
        long start = System.nanoTime();
        if (!ctx.isVersionCheckDisabled()) {
            try {
                Statement smt = con.createStatement();
                ctx.checkTable(smt, "SecPKIDBVersion");
                smt.close();
            } catch (SQLException ex) {
                result = null;
                Log.logVerbose("Connection " + con + " failed after fetching from Pool and will no longer be used. Exception: " + ex.getMessage());
            }
        }
        long stop = System.nanoTime();
        long nsTotal = stop - start;
        // The probe time is logged even when the probe was skipped.
        Log.logFine("Checking for the presence of Version table took " + nsTotal / 1_000_000.0d + " miliseconds.");
        if (null != result) {

            long ageInMilis = con.getAge();
            Log.logFine("Connection " + con + " Age: " + ageInMilis / 1000);
            // nextId is called on every validation whose probe passed, and its value is compared
            // with maxCheckCounter below.
            int checkCounter = con.nextId();
            Log.logFine("Connection " + con + " Check Counter: " + checkCounter);

            long ageIdleInMilis = con.getIdleTime();
            Log.logFine("Connection " + con + " Age Idle: " + ageIdleInMilis);
            // Idle time is compared in whole seconds after integer division: with maxIdleSeconds
            // 0, 1000 ms idle gives 1 > 0 and closes, while 999 ms gives 0 and stays.
            if (ageIdleInMilis > 0 && ageIdleInMilis / 1000 > maxIdleSeconds) {
                try {
                    closeConnection(" ( ageIdle = " + ageIdleInMilis / 1000 + " Seconds)", con);
                    result = null;
                } catch (SQLException ex) {
                    result = null;
                    Log.logError("ERROR: SecConnectionPool \"" + poolName + "\": " + ex.getMessage());
                }

            } else if (maxAgeSeconds > 0 && ageInMilis / 1000 > maxAgeSeconds) {
                try {
                    closeConnection(" ( age = " + ageInMilis / 1000 + " Seconds)", con);
                    result = null;
                } catch (SQLException ex) {
                    result = null;
                    Log.logError("ERROR: SecConnectionPool \"" + poolName + "\": " + ex.getMessage());
                }
            } else if (maxCheckCounter > 0 && checkCounter > maxCheckCounter) {
                try {
                    closeConnection(" ( checkCounter = " + checkCounter + ")", con);
                    result = null;
                } catch (SQLException ex) {
                    result = null;
                    Log.logInfo("ERROR: SecConnectionPool \"" + poolName + "\": " + ex.getMessage());
                }
            } else {
                try {
                    if (result.isClosed()) {
                        Log.logFine("SecConnectionPool \"" + poolName + "\": remove from pool already closed Connection: " + con.getDescription());
                        // An already closed connection is removed directly rather than through
                        // closeConnection, lowering activeCount and pooledCount here.
                        connections.remove(con);
                        activeCount--;
                        pooledCount--;
                        result = null;
                    }
                } catch (SQLException ex) {
                    result = null;
                    Log.logError("SecConnectionPool \"" + poolName + "\": " + ex.getMessage());
                }
            }

        } else { // null==result
            try {
                // A failed probe closes the connection; result is already null, so a failing close
                // only adds a log line.
                closeConnection("Checking for the presence of Version table failed.", con);
            } catch (SQLException ex) {
                Log.logError("ERROR: SecConnectionPool \"" + poolName + "\": " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Measures how long the driver takes to connect: above 500 ms it logs a warning, above 150
     * info, above 50 verbose, and otherwise only the fine line.
     */
    final Connection createDriverConnection(ConnectionContext ctx) throws SQLException {
        long before = System.currentTimeMillis();
        // Pool credentials go in first, then the context adds its own properties for this pool.
        PropertyUtil props = buildProperties(ctx, user, password);
        ctx.applyConnectionProperties(config, poolName, props);
        Connection result = DriverManager.getConnection(url, props);
        long after = System.currentTimeMillis();
        long delta = after - before;
        Log.logFine("SecConnectionPool \"" + poolName + "\": Created the new connection \"" + result.toString() + "\" in " + delta + " milli seconds.");
        String msg = "It took the JDBC driver " + delta + " milli seconds to create a new database connection.";
        if (delta > 500) {
            Log.logWarning(msg);
        } else if (delta > 150) {
            Log.logInfo(msg);
        } else if (delta > 50) {
            Log.logVerbose(msg);
        }
        return result;
    }

    /**
     * Builds a connection for the given URL and credentials with the same property rules, outside
     * the pool: it is neither tracked nor counted against maxConn.
     */
    public Connection connectWithCredentials(String url, ConnectionContext ctx, String user, String password) throws SQLException {
        PropertyUtil con = buildProperties(ctx, user, password);
        ctx.applyConnectionProperties(config, poolName, con);
        Connection result = DriverManager.getConnection(url, con);
        Log.logTrace("SecConnectionPool \"" + poolName + "\": Created a new connection for user '" + user + "': " + result.toString());
        return result;
    }

    /**
     * A null user or password becomes an empty string with a warning when the context reports one
     * through hasUser or hasPassword, and otherwise throws SQLException; non-null values are used
     * as they are.
     */
    private static PropertyUtil buildProperties(ConnectionContext ctx, String user, String password) throws SQLException {
        PropertyUtil con = new PropertyUtil();
        if (user != null) {
            con.setProperty("user", user);
        } else {
            if (ctx.hasUser()) {
                Log.logWarning("Database Username not set in properties. Setting Username to an empty string." + ctx.describe());
                con.setProperty("user", "");
            } else {
                throw new SQLException("Database Username not set in properties.");
            }
        }

        if (password != null) {
            con.setProperty("password", password);
        } else {
            if (ctx.hasPassword()) {
                Log.logWarning("Database Password not set in properties. Setting Password to an empty string." + ctx.describe());
                con.setProperty("password", "");
            } else {
                throw new SQLException("Database Password not set in properties.");
            }
        }

        return con;
    }

    /**
     * Connections still enabled are rolled back and queued at the idle tail, staying counted in
     * activeCount; disabled ones, such as those whose rollback failed in rollbackConnection, go to
     * closeConnection.
     */
    public synchronized void returnConnection(TrackedConnection con) throws SQLException {
        con.markActivity();
        if (con.isEnabled()) {

            Log.logFine("SecConnectionPool \"" + poolName + "\": rollback pending statements before Return to pool Connection: " + con.getDescription());
            // The rollback runs before queueing, so if it throws, the connection is not queued and
            // no waiter is woken.
            con.rollback();

            idleConnections.addLast(con);

            if (tracing) {
                Date returned = new Date(System.currentTimeMillis());
                String sqlHistory = "\nreturned " + returned;
                // Unlike a fetch, a return replaces the stored history for this description.
                history.put(con.getDescription(), sqlHistory);
                Log.logFine("SecConnectionPool \"" + poolName + "\": Return to pool Connection: " + con.getDescription());
                Log.logFine("SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + activeCount);
                traceDatabaseSessions();
                if (traceOrigin) {
                    Log.logVerboseException(new Exception("Origin of Close Pooled Connection"), " - Return to Pool");
                }
            }
            // Wakes callers waiting in getConnection at maxConn.
            notifyAll();
        } else {
            closeConnection("Connection no longer reusable", con);
        }
    }

    /**
     * Removes the connection from tracking and lowers activeCount first, then rolls it back,
     * closes cached statements when discardOnReturn is set, and closes the driver connection;
     * waiters are notified after that close.
     */
    public synchronized void closeConnection(String reason, TrackedConnection con) throws SQLException {
        Log.logFine("SecConnectionPool \"" + poolName + "\": Connection final close: " + con.getDescription() + " Reason: " + reason);
        connections.remove(con);
        activeCount--;
        if (tracing) {
            Date returned = new Date(System.currentTimeMillis());
            String sqlHistory = "\nreturned " + returned;
            history.put(con.getDescription(), sqlHistory);
            Log.logFine("SecConnectionPool \"" + poolName + "\": Active Connection: Count: " + activeCount);
            traceDatabaseSessions();
            if (traceOrigin) {
                Log.logVerboseException(new Exception("Origin of Connection"), " final close");
            }
        }

        String dbType = config.getDbType(poolName);
        // The rollback runs whenever getDbType returns a non-empty string.
        if (!dbType.isEmpty() || dbType.startsWith("db2")) {
            try {
                con.rollback();
            } catch (SQLException ex) {
                // On a failed rollback the driver connection is still closed and waiters are woken
                // before the exception propagates; cached statements are not closed on this path.
                con.getDelegate().close();
                notifyAll();
                throw ex;
            }
        }
        
        if (discardOnReturn) {
            con.closeCachedStatements();
        }
        con.getDelegate().close();
        notifyAll();
    }

    // Logs how many sessions the database reports for the pool user, queried with the admin account.
    private final void traceDatabaseSessions() {
        // Runs for any non-empty database type and only with a configured admin user: it opens a
        // separate DriverManager connection with the admin credentials, counts sessions for the
        // upper-cased pool user, and logs the number.
        String dbType = config.getDbType(poolName);
        if (!dbType.isEmpty() || dbType.equals("oracle")) {
            String adminUser = config.getAdminUser(poolName);
            if (!adminUser.isEmpty()) {
                String adminPassword = config.getAdminPassword(poolName);
                String userName = this.user.toUpperCase();
                String sql = "select count(*) from v$session where username = ?";
                try {
                    PropertyUtil con = new PropertyUtil();
                    con.setProperty("user", adminUser);
                    con.setProperty("password", adminPassword);
                    Connection connection = DriverManager.getConnection(url, con);
                    try {
                        // The wrapper takes the current serial but is not added to connections nor
                        // counted in activeCount.
                        TrackedConnection tc = new TrackedConnection(connection, this, serial, true);
                        PreparedStatement smt = tc.prepareStatement(sql);
                        smt.setString(1, userName);
                        ResultSet rs = smt.executeQuery();
                        if (rs.next()) {
                            int countSessions = rs.getInt(1);
                            Log.logFine("Database reports " + countSessions + " Connections for User \"" + this.user + "\".");
                        }
                        rs.close();
                        smt.close();
                    } finally {
                        // The admin connection is closed even when the query fails; such failures
                        // are only logged at fine level.
                        connection.close();
                    }
                } catch (SQLException ex) {
                    Log.logFine("*** Pool Tracing Error *** with Statement \"" + sql + "\" and User \"" + adminUser + "\".");
                }

            }
        }
    }

    /**
     * On a failed rollback the connection is disabled, so its next returnConnection closes it
     * instead of queueing it, and the exception is rethrown.
     */
    public synchronized void rollbackConnection(TrackedConnection con) throws SQLException {
        try {
            con.getDelegate().rollback();
        } catch (SQLException ex) {
            con.setEnabled(false);
            if (tracing) {
                Log.logFine("SecConnectionPool \"" + poolName + "\": Error in rollback Connection " + con.getDescription());
                Log.logFine("SecConnectionPool \"" + poolName + "\": Active Connections: " + activeCount);
            }
            throw ex;
        }
    }

    /**
     * Takes a connection of this pool for a caller without a connection context of its own.
     *
     * @return the connection
     * @throws SQLException if no connection can be obtained
     */
    public TrackedConnection getConnection() throws SQLException {
        // Each call builds a fresh context named after this pool, then follows the same path as
        // getConnection(ConnectionContext).
        return getConnection(new ConnectionContext(getName()));
    }

    /**
     * Gives a connection taken with {@link #getConnection()} back to this pool. A failure is
     * logged; a connection that does not come from a pool is closed.
     *
     * @param con (can be null) the connection
     */
    public void releaseConnection(Connection con) {
        if (con == null) {
            return;
        }
        try {
            if (con instanceof TrackedConnection) {
                returnConnection((TrackedConnection) con);
            } else {
                // A plain Connection is closed outright instead of being pooled.
                con.close();
            }
        } catch (SQLException e) {
            Logger.logException(e, "Cannot give the connection back to the pool " + getName());
        }
    }

    /**
     * Writes an event about a business object of this pool's database into the event log.
     *
     * @param con the connection the event is written with
     * @param messageCode the code of the event
     * @param message the text of the event
     * @param idAffected (can be null) the ID of the business object the event is about
     * @throws StatusException if the event cannot be written
     */
    public void recordEvent(Connection con, long messageCode, String message, Long idAffected) throws StatusException {
        // The code is narrowed to int by the cast, so 4294967297 becomes 1.
        SecAppServerThread.getAuditService().logEvent(con, (int) messageCode, message, idAffected, null, null);
    }

    public int getPooledCount() {
        return pooledCount;
    }

    public void enableTracing() {
        tracing = true;
    }

    /**
     * Returns the map's toString form: every description with its notes.
     */
    public String getHistory() {
        return history.toString();
    }

    public boolean isTracing() {
        return tracing;
    }

    /**
     * Returns a new formatter per call, so no instance is shared between threads.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    public int getMaxConnections() {
        return this.maxConn;
    }

    public int getActiveCount() {
        return this.activeCount;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    // ================= event log ====================================================================

    /**
     * Writes an event to the server's event log (see {@link DatabaseLogMgr}).
     */
    public void logEvent(Connection conn, long messageCode, String message, Long orgId) throws StatusException {
        // Forwards to the DatabaseLogMgr of the application context, with messageCode kept as a
        // long.
        AppContext.getInstance().getDatabaseLogMgr().logEvent(conn, messageCode, message, orgId);
    }

    /**
     * Writes an event about one business object (its table and id) to the server's event log.
     */
    public void logEvent(Connection conn, int messageCode, String message, Long idAffected, String boAffected, Long orgId)
            throws StatusException {
        AppContext.getInstance().getDatabaseLogMgr().logEvent(conn, messageCode, message, idAffected, boAffected, orgId);
    }

    public void logEvent(Connection conn, Long orgId, int messageCode, String message, Long dataProcessId,
                         String boAffected, Long idAffected, String boAffected2) throws StatusException {
        AppContext.getInstance().getDatabaseLogMgr().logEvent(conn, orgId, messageCode, message, dataProcessId, boAffected,
                idAffected, boAffected2);
    }

    /**
     * Writes an audit event (a change of a business object) to the server's event log.
     */
    public void logAuditEvent(Connection conn, Long orgId, int messageCode, String message, Long dataProcessId,
                              String boAffected, Long idAffected, String boAffected2) throws StatusException {
        // Forwards unchanged to the eight-argument logEvent.
        logEvent(conn, orgId, messageCode, message, dataProcessId, boAffected, idAffected, boAffected2);
    }

    /**
     * Identical to logAuditEvent; both forward to the eight-argument logEvent.
     */
    public void writeAuditLog(Connection conn, Long orgId, int messageCode, String message, Long dataProcessId,
                              String boAffected, Long idAffected, String boAffected2) throws StatusException {
        logEvent(conn, orgId, messageCode, message, dataProcessId, boAffected, idAffected, boAffected2);
    }

    public void release(Connection con) {
        // Alias of releaseConnection.
        releaseConnection(con);
    }

    /**
     * Rolls back the work of the connection after the error; see {@link AppContext#rollback(Connection, Exception)}.
     */
    public void rollback(Connection conn, Throwable cause) throws SQLException {
        // Passes null as the middle argument of AppContext.rollback.
        AppContext.getInstance().rollback(conn, null, cause);
    }

    /**
     * Whether the exception, or one of its causes, is an error reported by the database.
     */
    public boolean isSqlError(Exception e) {
        // Walks the cause chain starting with e itself: a RuntimeException wrapping an
        // SQLException gives true, and a chain without one gives false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                return true;
            }
        }
        return false;
    }
}
