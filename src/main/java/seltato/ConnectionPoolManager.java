/*
 * Manages named JDBC connection pools through one lazily created shared instance. initConnection
 * loads the driver for the configured database type and builds a pool through openPool and
 * createPool. The pool is registered in the pools map under its name and then checked with
 * testConnection. Later, getConnection and getConnectionWithCredentials look pools up in that map
 * by connection or database ID. The debug flag is fixed at construction from the server options'
 * tracing setting and adds log output in getConnection.
 */
package seltato;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps one ConnectionPool per connection ID and hands out pooled connections for URLs of the form
 * "jdbc:welroren:pool:<id>".
 */
public class ConnectionPoolManager {

    private static ConnectionPoolManager instance;
    boolean debug;

    /**
     * Pools are keyed by pool name; register writes this map, and getPool, iteratePools and
     * describePools read it.
     */
    protected HashMap<String, ConnectionPool> pools = new HashMap<>();

    /**
     * Builds the instance on first use, reading the tracing flag from the server options held by
     * AppContext. Later calls return the same object and ignore any change to that setting.
     */
    public static ConnectionPoolManager getBest() {
        if (instance == null) {
            instance = new ConnectionPoolManager(AppContext.getInstance().getServerOptions().isDbConJdbcTracing());
        }
        return instance;
    }

    private ConnectionPoolManager(boolean debug) {
        this.debug = debug;
    }

    // Loads the JDBC driver for the connection ID, registers its pool and tests a connection
    protected void initConnection(String connectionId, ConnectionProvider secConnection, ServerOptions options)
            throws SQLException {
        if (debug) {
        }
        Logger.logInfo("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\".");
        try {
            // Only pool version "1.0" loads a driver class here; any other version goes straight
            // to openPool with no driver loading and no login timeout.
            if (options.getConnectionPoolVersion(connectionId).equals("1.0")) {

                if (options.isDbConJdbcDriverManagerLogStream()) {
                    DriverManager.setLogWriter(new PrintWriter(System.out));
                }
                String jdbcClass = null;
                // Trimming and lowercasing mean surrounding spaces and case do not matter. The
                // first branch matches any type that starts with "db2", while the others need the
                // exact lowercase name.
                String dbType = options.getDbType(connectionId).trim().toLowerCase();
                if (dbType.startsWith("db2")) {
                    jdbcClass = "com.ibm.db2.jcc.DB2Driver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                    // In the db2 branch, driver type 2 or 3 replaces the default class, and any
                    // other value keeps it.
                    int driverType = options.getDriverType(connectionId);
                    if (driverType == 2) {
                        jdbcClass = "COM.ibm.db2.jdbc.app.DB2Driver";
                        Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                    } else if (driverType == 3) {
                        jdbcClass = "COM.ibm.db2.jdbc.net.DB2Driver";
                        Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                    }

                } else if (dbType.equals("derby")) {
                    jdbcClass = "org.apache.derby.jdbc.EmbeddedDriver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("mariadb")) {
                    jdbcClass = "org.mariadb.jdbc.Driver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("mysql")) {
                    jdbcClass = "com.mysql.cj.jdbc.Driver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("oracle")) {
                    jdbcClass = "oracle.jdbc.driver.OracleDriver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("postgresql")) {
                    jdbcClass = "org.postgresql.Driver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("sqlserver")) {
                    jdbcClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                } else if (dbType.equals("sybase")) {
                    jdbcClass = "com.sybase.jdbc4.jdbc.SybDriver";
                    Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying " + jdbcClass);
                }
                // An unrecognised type throws here. The catch below only logs it, so no pool is
                // opened and the method goes on to testConnection.
                if (null == jdbcClass) {
                    throw new SQLException("Unknown DBType.");
                }

                Logger.logVerbose("JDBC SCM connection pool manager init for connection ID \"" + connectionId + "\": trying Class.forName(" + jdbcClass + ")");
                // Loading the class runs its static initializer, which is where JDBC drivers
                // register themselves with DriverManager.
                Class.forName(jdbcClass);
                // DriverManager's login timeout is static, so the value set for this connection ID
                // applies to every later DriverManager login in the JVM, whichever pool makes it.
                DriverManager.setLoginTimeout(options.getLoginTimeout(connectionId));
            }
            openPool(connectionId, options);

        } catch (Exception e) {
            // Any exception thrown in the try block ends here and is logged, not rethrown. This
            // includes an unknown type, a missing driver class and an openPool error.
            Logger.logError("JDBC driver for connection ID \"" + connectionId + "\" could not be loaded. "
                    + "Please ensure that the class path contains the JDBC JAR supplied by the data base manufacturer");
            Logger.logException(e);
        }
        // Runs even when driver loading or pool creation failed; a failed test reaches the caller
        // as SQLException.
        testConnection(connectionId, secConnection);
    }

    /**
     * Reads the URL, credentials and pool settings for the connection ID and passes them to
     * createPool, which builds and registers the pool.
     */
    public void openPool(String connId, ServerOptions options) throws IOException {
        String connectUrl = options.getUrlProtocolForPrefix(connId);
        Logger.logInfo("JDBC SCM connect to: " + connectUrl);
        String user = options.getDbUserName(connId);
        String password = options.getDbPassword(connId);
        int maxCon = options.getMaxConn(connId);
        int minCon = options.getIdleTimeout(connId);
        int maxIdleCon = options.getCheckoutTimeout(connId);
        int minIdleCon = options.getDbConnectionTimeLimit(connId);
        int minFreeCon = options.getMaxCheckout(connId);
        boolean autoGrow = options.isCacheStatements(connId);
        int growIncrement = options.getMaxStatementCache(connId);
        Logger.logVerbose("Cache Statements: " + autoGrow);
        createPool(connId, connectUrl, user, password, maxCon, minCon, maxIdleCon, minIdleCon, minFreeCon,
                options.getPreFetchSize(connId), autoGrow, growIncrement, options.isDbConJdbcTracing(), options);
    }

    public void createPool(String connId, String connectUrl, String user, String password,
                           int maxCon, int minCon, int maxIdleCon, int minIdleCon, int minFreeCon,
                           int preFragSize, boolean autoGrow, int growIncrement, boolean dbConJdbcTracing, ServerOptions options) {
        ConnectionPool pool = new ConnectionPool(connId, connectUrl, user, password, maxCon, minCon,
                maxIdleCon, minFreeCon, minIdleCon, options);
        pool.setDiscardOnReturn(autoGrow);
        pool.setQueryTimeout(growIncrement);
        pool.setRowPrefetch(preFragSize);
        if (dbConJdbcTracing) {
            pool.enableTracing();
        }
        // register stores the pool under pool.getName(), so a second pool with the same name
        // replaces the first.
        register(pool);
    }

    // Register ConnectionPool in HashMap
    private final synchronized void register(ConnectionPool pool) {
        // Synchronized so two registrations cannot run at once on the HashMap.
        pools.put(pool.getName(), pool);
    }

    // test initial data base connection
    public static boolean testConnection(String connectionId, ConnectionProvider secConnection)
            throws SQLException {
        // Static, so it works on whatever provider is passed in and does not consult the pools
        // map.
        try {
            // Connect to DB - test connection
            TrackedConnection connection = secConnection.getConnection();
            Logger.logVerbose("JDBC SCM Init - test connection obtained");
            // Extract JDBC meta data for debugging purposes
            DatabaseMetaData md = connection.getMetaData();
            Logger.logInfo("JDBC SCM " + connectionId + " driver name: " + md.getDriverName());
            Logger.logInfo("JDBC SCM " + connectionId + " driver version: " + md.getDriverVersion());
            // In JDBC, a value of 0 from getMaxConnections means no limit or an unknown limit; the
            // log shows it as "unlimited", while 20 is logged as "20".
            int maxConns = md.getMaxConnections();
            Logger.logInfo("JDBC SCM " + connectionId + " driver max connections: " + (maxConns == 0 ? "unlimited" : String.valueOf(maxConns)));
            Logger.logInfo("JDBC SCM " + connectionId + " driver default transaction isolation: " + md.getDefaultTransactionIsolation());
            Logger.logInfo("JDBC SCM " + connectionId + " driver max Index Length: " + md.getMaxIndexLength());
            connection.recycle();
            Logger.logVerbose("JDBC SCM " + connectionId + " Init - test connection closed");
            String dbUrl = "jdbc:welroren:pool:" + connectionId;
            Logger.logInfo("JDBC SCM " + connectionId + " tested OK, returned to connection pool: " + dbUrl);
            return true;
        }
        catch (SQLException es) {
            Logger.logError("JDBC SCM SQLException test connection");
            // Rewraps the failure with the connection ID in the message while keeping the SQL
            // state, vendor error code and original cause.
            throw new SQLException("Test of data base connection identifier \"" + connectionId + "\" not successful: "
                    + es.getMessage(), es.getSQLState(), es.getErrorCode(), es);
        }
    }

    // Returns ConnectionPool by name (throws SQLException if not found)
    public ConnectionPool getPool(String name) throws SQLException {
        // A missing name, including null, throws SQLException rather than returning null.
        ConnectionPool pool = pools.get(name);
        if (pool == null) {
            throw new SQLException("SecConnectionPool for alias \"" + name + "\" not found.");
        }
        return pool;
    }

    // Get connection for name (dbUrl)
    public TrackedConnection getConnection(String dbUrl, ConnectionContext userInfo)
            throws SQLException {
        // URLs without the pool prefix return null instead of throwing, so callers must check the
        // result.
        if (!dbUrl.startsWith("jdbc:welroren:pool:")) {
            return null;
        }
        // The prefix alone names no pool. For example, "jdbc:welroren:pool:main" selects the
        // connection ID "main".
        if (dbUrl.length() == "jdbc:welroren:pool:".length()) {
            throw new SQLException("Invalid URL: " + dbUrl + " -- No alias given");
        }
        // Everything after the prefix is used as the connection ID as is, with no trimming.
        String connectionId = dbUrl.substring("jdbc:welroren:pool:".length());
        if (debug) {
            Logger.logFine("SecConnectionPool \"" + connectionId + "\": SecConnectionManager: getConnection()");
        }
        // An unknown ID makes getPool throw; otherwise the pool supplies the connection for the
        // given user context.
        ConnectionPool pool = getPool(connectionId);
        return pool.getConnection(userInfo);

    }
    // Opens a connection for the given JDBC URL and user credentials via the pool of the context's database ID
    public TrackedConnection getConnectionWithCredentials(String dbUrl, ConnectionContext user, String username, String password) throws SQLException {
        // The pool comes from the context's database ID, not from dbUrl; dbUrl and the credentials
        // are passed to the pool to open the connection.
        String dbId = user.getDatabaseId();
        Logger.logTrace("SecConnectionManager: getConnection() for database ID " + dbId + " with JDBC URL " + dbUrl + " for user '" + username + "'.");
        ConnectionPool pool = getPool(dbId);
        Connection connection = pool.connectWithCredentials(dbUrl, user, username, password);
        // The raw Connection is wrapped in a new TrackedConnection here rather than returned by
        // the pool as one.
        return new TrackedConnection(connection, null, 0, false);
    }

    /**
     * Walks the map's live values view in HashMap order, which is unspecified.
     */
    public Iterator<ConnectionPool> iteratePools() {
        return pools.values().iterator();
    }

    /**
     * @return a textual description of all the pools in the manager
     */
    public String describePools() {
        Iterator<ConnectionPool> pools = iteratePools();
        String rpt = "";
        while (pools.hasNext()) {
            ConnectionPool pool = pools.next();
            // Histories are joined back to back with no separator; with no pools, the result is
            // the empty string.
            rpt += pool.getHistory();
        }
        return rpt;
    }
}
