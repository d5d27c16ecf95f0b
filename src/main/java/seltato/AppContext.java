package seltato;

import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.common.GeneralOptions;

/**
 * The server's one context: its settings, its database pools and the services built on them.
 * It is created once from the settings by {@link #create(ServerOptions)}; every static accessor
 * ({@link #getInstance()}, {@link #getCurrent()}, {@link #current()}, ...) returns that instance.
 */
public class AppContext {

    private static volatile AppContext instance;

    private final ServerOptions serverOptions;
    private final Map<String, ConnectionContext> connectionContexts = new HashMap<>();
    private final Map<String, DatabaseAccess> databaseAccesses = new HashMap<>();
    private SecureRandom secureRandom;
    private BlumBlumShubRandom random;
    private volatile boolean databasesOpened;
    private volatile long lastActivity;
    private LicenceConfig licence;
    private final Map<Long, OrgTheme> orgThemes = new HashMap<>();
    private SoftSignManager softSignManager;
    private CertificateValidator certificateValidator;

    protected AppContext(ServerOptions serverOptions) {
        this.serverOptions = serverOptions;
    }

    // ================= creation and the one instance ================================================

    /**
     * Creates the context from the given settings and makes it the one returned by
     * {@link #getInstance()}. A context created earlier is replaced.
     */
    public static synchronized AppContext create(ServerOptions options) {
        instance = new AppContext(options);
        return instance;
    }

    /**
     * @throws IllegalStateException when no context has been created yet
     */
    public static AppContext getInstance() {
        AppContext ctx = instance;
        if (ctx == null) {
            throw new IllegalStateException("The application context has not been created.");
        }
        return ctx;
    }

    /**
     * @return the context, or null when none has been created
     */
    public static AppContext getCurrent() {
        return instance;
    }

    /**
     * @return the context, or null when none has been created
     */
    public static AppContext current() {
        return instance;
    }

    public static AppContext getDefault() {
        return getInstance();
    }

    public static AppContext getContext() {
        return getInstance();
    }

    public static AppContext getAppContext() {
        return getInstance();
    }

    public static AppContext getCurrentContext() {
        return getInstance();
    }

    public static AppContext createInstance() {
        return getInstance();
    }

    /**
     * Makes sure the context exists and its database pools are open.
     */
    public static AppContext ensureStarted() {
        AppContext ctx = getInstance();
        if (!ctx.databasesOpened) {
            ctx.openDatabases();
        }
        return ctx;
    }

    public static AppContext ensureInitialized() {
        return ensureStarted();
    }

    /**
     * Forgets the one instance; the next {@link #create(ServerOptions)} makes a new one.
     */
    public static synchronized void resetContext() {
        instance = null;
    }

    // ================= settings ====================================================================

    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    public static ServerOptions getConfig() {
        return getInstance().serverOptions;
    }

    public ServerOptions getOptions() {
        return serverOptions;
    }

    public ServerOptions getSettings() {
        return serverOptions;
    }

    public ServerOptions getConfiguration() {
        return serverOptions;
    }

    public ServerOptions getServerConfig() {
        return serverOptions;
    }

    public ServerOptions getServerSettings() {
        return serverOptions;
    }

    public ServerOptions getHttpSettings() {
        return serverOptions;
    }

    public static GeneralOptions getGeneralOptions() {
        return getInstance().serverOptions;
    }

    public ServerOptions getProperties() {
        return serverOptions;
    }

    public String getServerName() {
        return serverOptions.getServerName();
    }

    /**
     * The id of this server among the servers sharing the database.
     */
    public long getServerId() {
        return serverOptions.getServerId();
    }

    /**
     * Notes that a request has come in; see {@link #getLastActivity()}.
     */
    public static void noteActivity() {
        AppContext ctx = instance;
        if (ctx != null) {
            ctx.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * @return the time of the last request in milliseconds, or 0 when none has come in
     */
    public long getLastActivity() {
        return lastActivity;
    }

    // ================= requests ====================================================================

    /**
     * Creates the thread that serves the SecPKI requests of an accepted connection.
     *
     * @param socket        the accepted connection
     * @param clientCert    the client's TLS certificate, or null; the thread reads it from the
     *                      socket itself
     * @param serviceName   the name of the service the connection came in on
     * @return the thread, not yet started
     */
    public Thread createRequestThread(Socket socket, byte[] clientCert, String serviceName) {
        return new SecAppServerThread(socket, serviceName);
    }

    // ================= database ====================================================================

    /**
     * The ids of the connection pools the settings name: the main database, the connections with
     * their own JDBC file, the driver database when its schema is set, the LTA connections and
     * the two OCSP databases when they are used.
     */
    public List<String> getDatabaseIds() {
        List<String> ids = new ArrayList<>();
        ids.add(ServerOptions.getDefaultDbName());
        addIds(ids, serverOptions.getJdbcConnectionIds());
        String drvDb = serverOptions.getDrvDbName();
        if (drvDb != null) {
            addIds(ids, drvDb);
        }
        addIds(ids, serverOptions.getLtaConnectionIds());
        if (serverOptions.usesDaveOcspDatabases()) {
            addIds(ids, "daveocspadb", "daveocspbdb");
        }
        return Collections.unmodifiableList(ids);
    }

    private static void addIds(List<String> ids, String... more) {
        for (String id : more) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    /**
     * Opens the connection pool of every database id and tests one connection of each. A pool
     * whose test fails is logged and left out; the others stay usable.
     */
    public synchronized void openDatabases() {
        ConnectionPoolManager manager = ConnectionPoolManager.getBest();
        for (String id : getDatabaseIds()) {
            try {
                manager.initConnection(id, () -> getConnectionPool(id).getConnection2(getConnectionContext(id)), serverOptions);
            } catch (SQLException e) {
                Logger.logError("Data base connection \"" + id + "\" could not be opened: " + e.getMessage());
                Logger.logException(e);
            }
        }
        databasesOpened = true;
    }

    public boolean isDatabaseEnabled() {
        return databasesOpened;
    }

    /**
     * The connection context of a database id, made on first use and kept.
     */
    public synchronized ConnectionContext getConnectionContext(String databaseId) {
        return connectionContexts.computeIfAbsent(databaseId, ConnectionContext::new);
    }

    /**
     * @throws IllegalArgumentException when no pool of that id has been opened
     */
    public ConnectionPool getConnectionPool(String databaseId) {
        try {
            return ConnectionPoolManager.getBest().getPool(databaseId);
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public ConnectionPool getConnectionPool() {
        return getConnectionPool(ServerOptions.getDefaultDbName());
    }

    public synchronized DatabaseAccess getDatabaseAccessFor(String databaseId) {
        return databaseAccesses.computeIfAbsent(databaseId, id -> new SqlDatabaseAccess(this, id));
    }

    public DatabaseAccess getDatabaseAccess() {
        return getDatabaseAccessFor(ServerOptions.getDefaultDbName());
    }

    public DatabaseAccess getDatabase() {
        return getDatabaseAccess();
    }

    public DatabaseAccess getDatabase(String databaseId) {
        return getDatabaseAccessFor(databaseId);
    }

    public TrackedConnection getNamedConnection(String databaseId) throws SQLException {
        return getConnectionPool(databaseId).getConnection2(getConnectionContext(databaseId));
    }

    /**
     * A connection of the main pool. It has to be given back with {@link #closeConnection(Connection)}
     * (or one of its other names), after {@link #commit(Connection)} or a rollback.
     */
    public TrackedConnection openConnection() throws SQLException {
        return getNamedConnection(ServerOptions.getDefaultDbName());
    }

    public TrackedConnection getConnection() throws SQLException {
        return openConnection();
    }

    public void commit(Connection connection) throws SQLException {
        if (connection != null) {
            connection.commit();
        }
    }

    public void commitConnection(Connection connection) throws SQLException {
        commit(connection);
    }

    /**
     * Rolls back the work of the connection after the given error; a failing rollback is logged.
     */
    public void rollback(Connection connection, String message, Throwable cause) {
        if (message != null) {
            Logger.logError(message);
        }
        if (cause != null) {
            Logger.logException(cause);
        }
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                Logger.logException(e);
            }
        }
    }

    public void rollback(Connection connection, Exception cause) {
        rollback(connection, null, cause);
    }

    public void rollbackConnection(Connection connection, String message, Throwable cause) {
        rollback(connection, message, cause);
    }

    public void rollbackAndLog(Connection connection, String message, Exception cause) {
        rollback(connection, message, cause);
    }

    public void rollbackWithMessage(Connection connection, String message, Exception cause) {
        rollback(connection, message, cause);
    }

    public void abort(Connection connection, String message, Exception cause) {
        rollback(connection, message, cause);
    }

    public void handleException(Connection connection, String message, Exception cause) {
        rollback(connection, message, cause);
    }

    public void handleException(Connection connection, Exception cause) {
        rollback(connection, null, cause);
    }

    /**
     * Gives a connection back: a pooled one returns to its pool, any other is closed. Null is
     * ignored; a failure is logged.
     */
    public void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            if (connection instanceof TrackedConnection) {
                ((TrackedConnection) connection).recycle();
            } else {
                connection.close();
            }
        } catch (SQLException e) {
            Logger.logException(e);
        }
    }

    public void close(Connection connection) {
        closeConnection(connection);
    }

    public void release(Connection connection) {
        closeConnection(connection);
    }

    public void releaseConnection(Connection connection) {
        closeConnection(connection);
    }

    // ================= licence =====================================================================

    /**
     * The licence of the file the settings name (welroren.licence), read and verified once. Without
     * a valid licence nothing is licensed.
     */
    public synchronized LicenceConfig getLicenceConfig() {
        if (licence == null) {
            licence = LicenceConfig.load(serverOptions.getLicence());
        }
        return licence;
    }

    public LicenceConfig getLicence() {
        return getLicenceConfig();
    }

    public LicenceConfig getLicense() {
        return getLicenceConfig();
    }

    public LicenceConfig getLicenceInfo() {
        return getLicenceConfig();
    }

    /**
     * The licence answers isLicensed(process, notifyCARequired, activeRequired).
     */
    public LicenceConfig getLicenceChecker() {
        return getLicenceConfig();
    }

    /**
     * Whether the server runs without a verified licence.
     */
    public boolean isTrialMode() {
        return !getLicenceConfig().isLicenceSet();
    }

    // ================= organisations and services ===================================================

    /**
     * The theme of an organisation, made on first use and kept.
     */
    public synchronized OrgTheme getOrgTheme(Long orgId) {
        return orgThemes.computeIfAbsent(orgId, OrgTheme::new);
    }

    public Long getFirstOrgId(Connection connection) throws SQLException, StatusException {
        return new OrgDao(this, null).getFirstOrgId(connection);
    }

    public Long getDefaultOrgId(Connection connection) {
        return OrgDao.getDefaultOrgId(this, connection);
    }

    /**
     * @return the id of the organisation with the short name, or null
     */
    public Long getOrgId(String orgShortName, Connection connection) {
        return OrgDao.findIdByShortName(orgShortName, connection);
    }

    public Long findIdByShortName(String orgShortName, Connection connection) {
        return getOrgId(orgShortName, connection);
    }

    public Long getOrgIdByShortName(String orgShortName, Connection connection) {
        return getOrgId(orgShortName, connection);
    }

    public String getOrgShortName(Long orgId, Connection connection) {
        return OrgDao.getShortName(orgId, connection);
    }

    /**
     * The manager of the soft sign units; also the server's sign unit manager.
     */
    public synchronized SoftSignManager getSoftSignManager() {
        if (softSignManager == null) {
            softSignManager = new SoftSignManager(this);
        }
        return softSignManager;
    }

    public SignUnitManager getSignUnitManager() {
        return getSoftSignManager();
    }

    /**
     * The validator of certificates, made with the given connection on first use and kept.
     */
    public synchronized CertificateValidator getCertificateValidator(Connection connection) {
        if (certificateValidator == null) {
            certificateValidator = new CertificateValidator(serverOptions, this, connection);
        }
        return certificateValidator;
    }

    public CertificateValidator getCertValidator(Connection connection) {
        return getCertificateValidator(connection);
    }

    /**
     * Reloads the trusted certificates and chain validators of the certificate validator.
     */
    public void reinitCertChainValidator(Connection connection) {
        getCertificateValidator(connection).reload(connection);
    }

    /**
     * Milliseconds to wait for outgoing HTTP connections.
     */
    public int getConnectTimeout() {
        return serverOptions.getHttpConnectTimeout();
    }

    /**
     * Milliseconds to wait for the answers of outgoing HTTP requests.
     */
    public int getReadTimeout() {
        return serverOptions.getHttpReadTimeout();
    }

    public String getDebugDir() {
        return serverOptions.getDebugDir();
    }

    // ================= random ======================================================================

    /**
     * The server's secure random; /dev/random or /dev/urandom as the settings choose.
     */
    public static synchronized SecureRandom getSecureRandom() {
        AppContext ctx = getInstance();
        if (ctx.secureRandom == null) {
            ctx.secureRandom = ctx.createSecureRandom();
        }
        return ctx.secureRandom;
    }

    private SecureRandom createSecureRandom() {
        String algorithm = serverOptions.isDevRandom() ? "NativePRNGBlocking"
                : serverOptions.isDevUrandom() ? "NativePRNGNonBlocking" : null;
        if (algorithm != null) {
            try {
                return SecureRandom.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                Logger.logWarning("Random source " + algorithm + " not available, using the default: " + e.getMessage());
            }
        }
        return new SecureRandom();
    }

    /**
     * The random generator for keys and tokens, seeded from {@link #getSecureRandom()}.
     */
    public static synchronized BlumBlumShubRandom getRandom() {
        AppContext ctx = getInstance();
        if (ctx.random == null) {
            try {
                ctx.random = new BlumBlumShubRandom(getSecureRandom());
            } catch (StatusException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return ctx.random;
    }

    public static SecureRandom getStrongRandom() {
        return getSecureRandom();
    }
}
