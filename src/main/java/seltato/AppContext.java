package seltato;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.common.GeneralOptions;
import welroren.log.bo.SecPKILogLevel;

/**
 * The server's one context: its settings, its database pools and the services built on them.
 * It is created once from the settings by {@link #create(ServerOptions)}; every static accessor
 * ({@link #getInstance()}, {@link #getCurrent()}, {@link #current()}, ...) returns that instance.
 */
public class AppContext implements RequestContext, ProviderSupplier {

    /**
     * Volatile, so accessors that read it without a lock see the instance that create published.
     */
    private static volatile AppContext instance;

    private final ServerOptions serverOptions;
    /**
     * Plain HashMaps: these two and the org maps below are read and changed only inside
     * synchronized methods.
     */
    private final Map<String, ConnectionContext> connectionContexts = new HashMap<>();
    private final Map<String, DatabaseAccess> databaseAccesses = new HashMap<>();
    private SecureRandom secureRandom;
    private BlumBlumShubRandom random;
    /**
     * Volatile because ensureStarted and checkDatabaseReady read it without the lock before
     * calling the synchronized openDatabases.
     */
    private volatile boolean databasesOpened;
    /**
     * Written without a lock by noteActivity from any request thread.
     */
    private volatile long lastActivity;
    private LicenceConfig licence;
    private final Map<Long, OrgTheme> orgThemes = new HashMap<>();
    private final Map<Long, UserGroupResolver> groupResolvers = new HashMap<>();
    private SoftSignManager softSignManager;
    private CertificateValidator certificateValidator;
    private SettingsHolder mailSettings;
    private final MailSender mailSender = new MailSender();
    private TlsSessionCache tlsSessionCache;
    private TlsServerContext tlsServerContext;
    private JarResources jarResources;
    private final RequestMetrics requestMetrics = new RequestMetrics();
    private DatabaseLogMgr databaseLogMgr;
    /**
     * Set by the starting thread and read by request threads without a lock.
     */
    private volatile SessionServer sessionServer;
    private AccountService accountService;
    private welroren.secpki.api.SecPKIApiIntern secPkiApiIntern;
    /**
     * The "Tried" flags make the first attempt final: after a failure the value stays null, with
     * no further try.
     */
    private boolean secPkiApiInternTried;
    private JarArchive jarArchive;
    private boolean jarArchiveTried;

    /**
     * Protected, so instances come from create or a subclass.
     */
    protected AppContext(ServerOptions serverOptions) {
        this.serverOptions = serverOptions;
    }

    // ================= creation and the one instance ================================================

    /**
     * Creates the context from the given settings and makes it the one returned by
     * {@link #getInstance()}. A context created earlier is replaced.
     */
    public static synchronized AppContext create(ServerOptions options) {
        // The field is assigned first; the method references below bind to the instance at that
        // moment, so their providers stay on this context even if create runs again.
        instance = new AppContext(options);
        // the services that ask for the context have it injected from the registry
        SecPkiSessionRegistry.getInstance().registerAppScoped(AppContext.class, instance);
        // and so do the account service and the soft sign manager, through their providers
        SecPkiSessionRegistry.getInstance().registerAppScoped(ServiceProvider.class, instance::getAccountService);
        SecPkiSessionRegistry.getInstance().registerAppScoped(ResultProvider.class, instance::getSoftSignManager);
        return instance;
    }

    /**
     * @throws IllegalStateException when no context has been created yet
     */
    public static AppContext getInstance() {
        // The volatile field is read once, so the check and the return see the same value.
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
        // Unlike getInstance, this never throws; it suits code that may run before create.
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
        // Pools opened by one call are not opened again by later calls.
        if (!ctx.databasesOpened) {
            ctx.openDatabases();
        }
        return ctx;
    }

    public static AppContext ensureInitialized() {
        return ensureStarted();
    }

    /** Makes sure the databases the cached table values come from are open, e.g. in a worker thread. */
    public static void loadTablesCache() {
        ensureStarted();
    }

    /**
     * Forgets the caller of the rights checks of this thread: at a login the session of the
     * request changes. The one instance of the context stays.
     */
    public static void resetContext() {
        AccessChecker.clearCaller();
    }

    // ================= settings ====================================================================

    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    /** The DAO of the mobile devices, which also tells the login methods a SecSign ID has set up. */
    public MobileDeviceDao getDeviceDao() {
        // A new DAO on each call; nothing is cached.
        return new MobileDeviceDao(this, null);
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

    /** The TLS session cache the HTTP clients use. */
    public TlsSessionCache getHttpSettings() {
        return getTlsSessionCache();
    }

    public static GeneralOptions getGeneralOptions() {
        return getInstance().serverOptions;
    }

    public ServerOptions getProperties() {
        return serverOptions;
    }

    /** The feature switches of the server, which its settings hold. */
    public ServerOptions getFeatures() {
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
        // Before create, the activity is not recorded.
        if (ctx != null) {
            ctx.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Notes that a request has been served; see {@link #getLastActivity()}.
     */
    public static void requestFinished() {
        noteActivity();
    }

    /**
     * Starts the work queued for the end of the request this thread serves (see
     * {@link PostProcessingQueue}).
     */
    public static void flushPending() {
        new PostProcessingQueue().runPostProcessingCallbacks();
    }

    private static boolean isListed(InetAddress address, java.util.Set<String> allowed) {
        // Loopback is allowed whatever the list says. Entries match the address text or the host
        // name; getHostName may do a reverse DNS lookup, and it is only reached when the address
        // text is not listed.
        return address != null && (address.isLoopbackAddress() || allowed.contains(address.getHostAddress())
                || allowed.contains(address.getHostName()));
    }

    /**
     * Whether requests from the address are served: always outside maintenance mode, during it
     * only from the local host and the addresses the settings allow.
     */
    public boolean isAllowedDuringMaintenance(InetAddress address) {
        // Outside maintenance mode the address is not looked at, so null passes; during
        // maintenance null is refused.
        return !serverOptions.isMaintenanceMode() || isListed(address, serverOptions.getMaintenanceAllowedAddresses());
    }

    public boolean isAllowedInMaintenance(InetAddress address) {
        return isAllowedDuringMaintenance(address);
    }

    public boolean isMaintenanceAllowed(InetAddress address) {
        return isAllowedDuringMaintenance(address);
    }

    /**
     * Whether the server serves a client of the address at all (see
     * {@link #isAllowedDuringMaintenance(InetAddress)}); the SMTP gateways check it after their own
     * lists of clients.
     */
    public boolean isClientAddressAllowed(InetAddress address) {
        return isAllowedDuringMaintenance(address);
    }

    /**
     * Whether the address may send serialized Java objects: the local host and the clients the
     * settings allow (secappserver.javaserialized.allowedclients).
     */
    public boolean isSerializedObjectsAllowed(InetAddress address) {
        // This is independent of maintenance mode.
        return isListed(address, serverOptions.getSerializedObjectClients());
    }

    public boolean isSerializedObjectClientAllowed(InetAddress address) {
        return isSerializedObjectsAllowed(address);
    }

    /**
     * Logs an alert of the given action type; with printStackTrace the calling code's stack goes
     * to the log too.
     */
    public void logMessage(String alert, String actionTypeCode, boolean printStackTrace) {
        // A null action type leaves the text as it is. For example, "Disk full" with "A1" logs
        // "Disk full (A1)".
        String text = actionTypeCode != null ? alert + " (" + actionTypeCode + ")" : alert;
        if (printStackTrace) {
            // The exception only carries the current stack into the log; it is never thrown.
            Logger.logException(new Exception("Stack of the alert"), text);
        } else {
            Logger.logError(text);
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
        // clientCert is not passed to the thread.
        return new SecAppServerThread(socket, serviceName);
    }

    // ================= sessions ====================================================================

    /**
     * Registers the session server (the ID server's web server) whose sessions
     * {@link #getSessionManager()} gives access to; the start does it when it starts that server.
     */
    public void setSessionServer(SessionServer sessionServer) {
        this.sessionServer = sessionServer;
    }

    /**
     * The server holding the sessions of the ID server.
     *
     * @throws IllegalStateException when no session server has been started
     */
    public SessionServer getSessionManager() {
        // The volatile field is read once, so the check and the return see the same value.
        SessionServer server = sessionServer;
        if (server == null) {
            throw new IllegalStateException("The session server has not been started.");
        }
        return server;
    }

    public SessionServer getSessionStore() {
        return getSessionManager();
    }

    /**
     * The sessions of the given organisation, for dropping the permissions cached for their users.
     */
    public AuthSessionManager2 getSessionManager(Long orgId) {
        // A new object on each call; nothing is kept.
        return new AuthSessionManager2(orgId);
    }

    /** Same as {@link #getSessionManager(Long)}. */
    public AuthSessionManager2 getOrgSession(Long orgId) {
        return getSessionManager(orgId);
    }

    /**
     * Whether the server is running: its session server has been started.
     */
    public boolean isRunning() {
        return sessionServer != null;
    }

    public SessionServer getSessionRepository() {
        return getSessionManager();
    }

    // ================= database ====================================================================

    /**
     * The ids of the connection pools the settings name: the main database, the connections with
     * their own JDBC file, the driver database when its schema is set, the LTA connections and
     * the two OCSP databases when they are used.
     */
    public List<String> getDatabaseIds() {
        List<String> ids = new ArrayList<>();
        // The main database comes first. Later ids keep their first-seen order, and addIds drops
        // duplicates.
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
        // Unmodifiable, so callers cannot change the list.
        return Collections.unmodifiableList(ids);
    }

    private static void addIds(List<String> ids, String... more) {
        // A linear search keeps the first occurrence and its position.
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
                // The lambda is called by the manager, so the pool is looked up when a connection
                // is needed, not here.
                manager.initConnection(id, () -> getConnectionPool(id).getConnection(getConnectionContext(id)), serverOptions);
            } catch (SQLException e) {
                Logger.logError("Data base connection \"" + id + "\" could not be opened: " + e.getMessage());
                Logger.logException(e);
            }
        }
        // This is set even when every pool failed, so it means "tried", not "usable".
        databasesOpened = true;
    }

    public boolean isDatabaseEnabled() {
        return databasesOpened;
    }

    /**
     * Whether the server runs without its databases (none opened yet).
     */
    public boolean isWithoutDatabase() {
        return !databasesOpened;
    }

    /**
     * The connection context of a database id, made on first use and kept.
     */
    public synchronized ConnectionContext getConnectionContext(String databaseId) {
        // The id is passed to the ConnectionContext constructor.
        return connectionContexts.computeIfAbsent(databaseId, ConnectionContext::new);
    }

    /**
     * @throws IllegalArgumentException when no pool of that id has been opened
     */
    public ConnectionPool getConnectionPool(String databaseId) {
        try {
            return ConnectionPoolManager.getBest().getPool(databaseId);
        } catch (SQLException e) {
            // The SQLException comes out unchecked. This is why checkDatabases catches
            // IllegalArgumentException for pools that are not open.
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
        return getConnectionPool(databaseId).getConnection(getConnectionContext(databaseId));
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

    /**
     * The connection the OCSP responder answers on: one of the main pool, which holds the
     * certificates and OCSP responses that the internal server replicates to the responder.
     */
    public TrackedConnection getExternalDbConnection() throws SQLException {
        // The same pool as openConnection.
        return openConnection();
    }

    public void commit(Connection connection) throws SQLException {
        // Null is ignored, so finally blocks can call this without a check.
        if (connection != null) {
            connection.commit();
        }
    }

    public void commitConnection(Connection connection) throws SQLException {
        commit(connection);
    }

    /**
     * A connection of the main database for one SMTP session. It is registered in the request
     * scope of the thread, so the services the session uses work on it.
     */
    public SmtpTransaction beginTransaction() throws SQLException {
        TrackedConnection connection = openConnection();
        // The connection is registered for this thread before it is wrapped, so the services of
        // the SMTP session work on the same connection.
        SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
        return SmtpTransactions.of(this, connection);
    }

    /**
     * Rolls back the work of the connection after the given error; a failing rollback is logged.
     */
    public void rollback(Connection connection, String message, Throwable cause) {
        // The message and cause are logged before the rollback. A failing rollback is logged, not
        // thrown.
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
            // Pooled connections are recycled instead of closed, so they go back to their pool.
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

    /**
     * The ID profile of the user the current request is served for (see {@link AccessChecker}), e.g.
     * for the language; an empty profile when there is no such user or the profile cannot be read.
     */
    public welroren.user.bo.IdProfile getCurrentUser() {
        welroren.user.bo.UserId user = AccessChecker.getCurrentSession();
        // With no session user, or a user without an id, no database is touched.
        if (user == null || user.getId() == null) {
            return new welroren.user.bo.IdProfile();
        }
        Connection connection = null;
        try {
            connection = getConnection();
            welroren.user.bo.IdProfile profile = new IdProfileDao(this, null).lookupByUserIdId(user.getId(), false, connection);
            return profile != null ? profile : new welroren.user.bo.IdProfile();
        } catch (SQLException | RuntimeException e) {
            Logger.logException(e);
            return new welroren.user.bo.IdProfile();
        } finally {
            // Safe with a null connection, since closeConnection ignores null.
            releaseConnection(connection);
        }
    }

    /**
     * The database of the given id, with the connection methods the main database has here.
     */
    public NamedDatabase getDatabaseSession(String databaseId) {
        return new NamedDatabase(this, databaseId);
    }

    /**
     * The context as the database session of the main database (its connection, commit, rollback
     * and release methods).
     */
    public static AppContext getDbSession() {
        return getInstance();
    }

    /**
     * The handler of rollbacks that leaves a failing rollback to the caller.
     */
    public RollbackHandler getTransactionHandler() {
        return getRollbackHandler();
    }

    public RollbackHandler getRollbackHandler() {
        // A new handler on each call; it holds no state.
        return new RollbackHandler();
    }

    /**
     * Rolls back the transaction of a connection; unlike {@link #rollback(Connection, Exception)}
     * it leaves a failing rollback to the caller.
     */
    public static final class RollbackHandler {
        public void rollback(Connection connection, Exception cause) throws SQLException {
            if (connection != null) {
                connection.rollback();
            }
        }
    }

    /**
     * The connections of one database id.
     */
    public static final class NamedDatabase {
        private final AppContext context;
        private final String databaseId;

        /**
         * Private: only getDatabaseSession creates these.
         */
        private NamedDatabase(AppContext context, String databaseId) {
            this.context = context;
            this.databaseId = databaseId;
        }

        public String getDatabaseId() {
            return databaseId;
        }

        /**
         * A connection of the database's pool; give it back with {@link #closeConnection(Connection)}.
         */
        public TrackedConnection openConnection() throws SQLException {
            return context.getNamedConnection(databaseId);
        }

        public void commit(Connection connection) throws SQLException {
            context.commit(connection);
        }

        /**
         * Rolls back the transaction of the connection; a failing rollback is left to the caller.
         */
        public void rollback(Connection connection, Exception cause) throws SQLException {
            context.getRollbackHandler().rollback(connection, cause);
        }

        public void closeConnection(Connection connection) {
            context.closeConnection(connection);
        }
    }

    // ================= licence =====================================================================

    /**
     * The licence of the file the settings name (welroren.licence), read and verified once. Without
     * a valid licence nothing is licensed.
     */
    public synchronized LicenceConfig getLicenceConfig() {
        if (licence == null) {
            // Loaded only once, under the lock; it is then kept until setLicenceConfig replaces
            // it.
            licence = LicenceConfig.load(serverOptions.getLicence());
        }
        return licence;
    }

    /**
     * Replaces the licence read from the file of the settings (tests hand in the licence of a job).
     */
    synchronized void setLicenceConfig(LicenceConfig licence) {
        this.licence = licence;
        // the rights checked against the former licence are checked again
        ProcessCache.clearLicenceChecks();
    }

    /**
     * As the supplier of the licence that rights are checked against.
     */
    @Override
    public LicenceConfig get() {
        return getLicenceConfig();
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

    /** The licence of the organisations (same as {@link #getLicenceConfig()}). */
    public LicenceConfig getOrgInfo() {
        return getLicenceConfig();
    }

    /**
     * The licence, as the options that a session may use (the eID link access types) are read from it.
     */
    public LicenceConfig getSessionConfig() {
        return getLicenceConfig();
    }

    /**
     * The licence answers isLicensed(process, notifyCARequired, activeRequired).
     */
    public LicenceConfig getLicenceChecker() {
        return getLicenceConfig();
    }

    /**
     * The licence, as the account limits (allowed users and external users) are read from it.
     */
    public LicenceConfig getAccountManager() {
        return getLicenceConfig();
    }

    // ================= log level ===================================================================

    /**
     * The log level row of the given server (table SecPKILogLevel), or null when it has none.
     */
    public SecPKILogLevel getLogLevel(Connection connection, long serverId) throws SQLException {
        SecPKILogLevel filter = new SecPKILogLevel();
        filter.setSecPKIServerId(serverId);
        List<SecPKILogLevel> levels = new LogLevelDao(this, null).findByExample(filter, connection);
        // With several rows, only the first is used.
        return levels.isEmpty() ? null : levels.get(0);
    }

    /**
     * Applies the maximum log level of the row to the running logger.
     */
    public void setLogLevel(SecPKILogLevel level) {
        // A row without a maximum level leaves the logger as it is.
        if (level.getMaxLogLevel() != null) {
            Logger.getInstance().setMaxLogType(level.getMaxLogLevel(), true);
        }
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

    // The workflow history reads the readContent flag from it: getRawData().getReadContent().
    public AppContext getRawData() {
        return this;
    }

    /** Whether documents are loaded with their contents; the history needs them for its digests. */
    public Boolean getReadContent() {
        return Boolean.TRUE;
    }

    /**
     * The mail settings of an organisation, see {@link #getOrgSettings(Long)}.
     */
    public SettingsAccessor getOrgConfig(Long orgId) {
        return getOrgSettings(orgId);
    }

    /** The stored configuration of an organisation, as its theme holds it. */
    public welroren.bo.OrgConfig getOrgConfig(Long orgId, Connection connection) {
        return getOrgTheme(orgId).getConfig(connection);
    }

    /**
     * The resolver of the user directories of an organisation, with its group hierarchy built on
     * first use and kept.
     */
    public synchronized UserGroupResolver getCachedResolver(Long orgId) {
        // The check and the build happen under the lock, so one org's hierarchy is built only
        // once. The lock is held during the database work, which makes other synchronized methods
        // of the context wait.
        UserGroupResolver resolver = groupResolvers.get(orgId);
        if (resolver == null) {
            Connection connection = null;
            try {
                connection = getConnection();
                resolver = UserGroupResolver.forOrg(orgId, connection);
                resolver.rebuildHierarchy(connection, false);
                // Stored only after the rebuild succeeded, so a failure caches nothing and the
                // next call tries again.
                groupResolvers.put(orgId, resolver);
            } catch (SQLException | StatusException e) {
                throw new IllegalStateException("Could not load the user directories of organisation " + orgId + ": " + e.getMessage(), e);
            } finally {
                if (connection != null) {
                    releaseConnection(connection);
                }
            }
        }
        return resolver;
    }

    /**
     * The cached settings of an organisation (its theme and configuration), made on first use and kept.
     */
    public OrgTheme getOrganization(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** Same as {@link #getOrganization(Long)}. */
    public OrgTheme getOrgContext(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** Same as {@link #getOrgTheme(Long)}, as the theme translates the texts of the organisation. */
    public OrgTheme getTranslator(Long orgId) {
        return getOrgTheme(orgId);
    }

    /**
     * The cached settings and user groups of an organisation; its update drops them after a change
     * of its groups (see {@link OrgTheme#flushCache(Connection, boolean)}).
     */
    public OrgTheme getShadowCounter(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** Same as {@link #getCachedResolver(Long)}. */
    public UserGroupResolver getDirectoryServices(Long orgId) {
        return getCachedResolver(orgId);
    }

    /**
     * Drops the user directory resolver of an organisation, so that the next use builds its group
     * hierarchy again.
     */
    public synchronized void dropCachedResolver(Long orgId) {
        groupResolvers.remove(orgId);
    }

    /**
     * Whether the caller of the request is logged in with an active admin session; the request is
     * served for the given organisation.
     */
    public boolean isLoggedIn(Long orgId, Connection connection) {
        return AccessChecker.isLoggedInAdmin(this, connection);
    }

    /**
     * Makes a new organisation known: the org cache is reloaded when it lacks the org, and the
     * settings of the org are made.
     */
    public void addOrg(welroren.bo.Org org, Connection connection) {
        OrgDao.isTenant(org.getOrgId(), connection);
        getOrgTheme(org.getOrgId());
    }

    /**
     * Drops the cached settings and user directory resolvers of all organisations, so that the
     * next use loads them again.
     */
    public synchronized void refresh() {
        // Both maps are cleared under the same lock, so no caller sees one cleared and the other
        // not.
        orgThemes.clear();
        groupResolvers.clear();
    }

    /** Drops the cached settings of the running context ({@link #refresh()}). */
    public static void clearCaches() {
        getAppContext().refresh();
    }

    public OrgTheme getTheme(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** The texts of an organisation in its languages (its theme); same as {@link #getOrganization(Long)}. */
    public OrgTheme getBundle(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** Same as {@link #getBundle(Long)}. */
    public OrgTheme getTextResources(Long orgId) {
        return getOrgTheme(orgId);
    }

    /** The context whose org themes format texts, as in {@code getTextFormatter().forOrg(orgId)}. */
    public static AppContext getTextFormatter() {
        return getInstance();
    }

    /** Same as {@link #getOrgTheme(Long)}. */
    public OrgTheme forOrg(Long orgId) {
        return getOrgTheme(orgId);
    }

    public Long getFirstOrgId(Connection connection) throws StatusException {
        try {
            return new OrgDao(this, null).getFirstOrgId(connection);
        } catch (SQLException e) {
            // The SQLException becomes a DatabaseException.
            throw new DatabaseException("Cannot read the first organization: " + e.getMessage(), e);
        }
    }

    public Long getDefaultOrgId(Connection connection) {
        return OrgDao.getDefaultOrgId(this, connection);
    }

    /**
     * Whether the org is the first org of the server (the one with the lowest id), whose users
     * administer the server.
     */
    public boolean isFirstOrg(Long orgId, Connection connection) {
        // equals compares values, so different Long objects with the same id match. A null orgId
        // is always false.
        return orgId != null && orgId.equals(getDefaultOrgId(connection));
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
     * @return the short name of the organisation, or null when there is none of that id
     */
    public String getOrgName(Long orgId, Connection connection) {
        return getOrgShortName(orgId, connection);
    }

    public String orgNameOf(Long orgId, Connection connection) {
        return getOrgName(orgId, connection);
    }

    public String getOrganisationName(Long orgId, Connection connection) {
        return getOrgName(orgId, connection);
    }

    public String getOrganizationName(Long orgId, Connection connection) {
        return getOrgName(orgId, connection);
    }

    /**
     * Whether the organisation is the first one of the server (the one that owns it).
     */
    public boolean isFirstOrganization(Long orgId, Connection connection) throws SQLException, StatusException {
        return orgId != null && orgId.equals(getFirstOrgId(connection));
    }

    /**
     * Reloads the trusted certificates and chain validators; see
     * {@link #reinitCertChainValidator(Connection)}.
     */
    public void reloadCertificateCaches(Connection connection) {
        reinitCertChainValidator(connection);
    }

    /**
     * Whether an organisation of that id exists.
     */
    public boolean isOrgConfigured(Long orgId, Connection connection) {
        // An org counts as existing when it has a short name.
        return orgId != null && getOrgShortName(orgId, connection) != null;
    }

    /**
     * Whether the SMTP signing gateway serves the organisation: the licence holds it and the
     * organisation exists.
     */
    public boolean isSmtpServerEnabled(Long orgId, Connection connection) {
        return getLicenceConfig().isSmtpSignEnabled() && isOrgConfigured(orgId, connection);
    }

    /**
     * Whether the SMTP signature check serves the organisation: the licence holds it and the
     * organisation exists.
     */
    public boolean isSigcheckEnabledForOrg(Long orgId, Connection connection) {
        return getLicenceConfig().isSmtpSigcheckEnabled() && isOrgConfigured(orgId, connection);
    }

    /**
     * Whether the caller of the request being served may work on the organisation: his own, or a
     * tenant of his own. Without a caller no organisation is accessible.
     */
    public boolean isOrgAccessible(Long orgId, Connection connection) {
        SecSignSession session = AccessChecker.getSecSignSession();
        // An inactive session counts as no caller.
        if (orgId == null || session == null || !session.isActive()) {
            return false;
        }
        Long own = session.getOrgId();
        // The caller's own org is accepted without going to the database.
        if (orgId.equals(own)) {
            return true;
        }
        try {
            // Only the direct parent is compared, so a tenant of a tenant is not accessible.
            return own != null && own.equals(OrgDao.getParentOrgId(orgId, connection));
        } catch (StatusException e) {
            // A missing parent counts as not accessible and is only logged.
            Logger.logWarning("Parent of the organisation " + orgId + " not found: " + e.getMessage());
            return false;
        }
    }

    public boolean canAccessOrg(Long orgId, Connection connection) {
        return isOrgAccessible(orgId, connection);
    }

    /**
     * The id of the organisation that owns the server (the default organisation); the server wide
     * settings are kept under it.
     */
    public Long getCustomerId(Connection connection) {
        return getDefaultOrgId(connection);
    }

    public Long getSettingsId(Connection connection) {
        return getCustomerId(connection);
    }

    /**
     * The locale of the server's own texts: the JVM's default locale.
     */
    public Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public Locale getLocale() {
        return getDefaultLocale();
    }

    public Locale getLocaleContext() {
        return getDefaultLocale();
    }

    // ================= security events =============================================================

    /**
     * Logs a security event; with notifyAdmin it also goes to the administrator by e-mail.
     */
    public void logSecurityEvent(String title, String message, boolean notifyAdmin) {
        Logger.logWarning("Security event: " + title + ": " + message);
        if (notifyAdmin) {
            sendAdminNotification(title, message, false);
        }
    }

    /**
     * Sends a notice to the administrator the mail settings name; without one it is only logged.
     *
     * @param html whether the text is HTML
     */
    public void sendAdminNotification(String subject, String text, boolean html) {
        GeneralSettings settings = getMailSettings().getGeneralSettings();
        String to = settings.getAdminEmail();
        // Both the administrator address and an SMTP server are needed, otherwise the notice is
        // only logged.
        if (to == null || settings.getSmtpHostPort() == null) {
            Logger.logInfo("No administrator mail configured; notice not sent: " + subject + ": " + text);
            return;
        }
        try {
            // The server identifier is added to the subject. A sending failure is logged and not
            // thrown.
            mailSender.sendMail(text, subject + " (" + CrlUrl.getIdentifier() + ")", to, null, settings.getFromAddress(), null,
                    getTlsSessionCache(), settings.getMailAttachments(), settings.getSmtpHostPort(),
                    serverOptions.getTlsMinVersionMinor(), serverOptions.getTlsMaxVersionMinor(), html);
        } catch (StatusException e) {
            Logger.logException(e, "Could not send the notice \"" + subject + "\" to " + to);
        }
    }

    /**
     * Logs a certificate that was refused, with the reason, and keeps a copy in the debug folder
     * when the settings name one.
     */
    public void storeRejectedCertificate(byte[] certificate, String reason) {
        // The fingerprint is 64 hex characters. It names the file, so the same certificate
        // rejected again overwrites its earlier copy.
        String fingerprint = certificate != null ? HexUtil.toHex(new Sha256Digest().digest(certificate)) : "none";
        Logger.logWarning("Certificate rejected (SHA-256 " + fingerprint + "): " + reason);
        String dir = serverOptions.getDebugDir();
        // An empty folder name counts as not set.
        if (certificate != null && dir != null && !dir.isEmpty()) {
            File file = new File(dir, "rejected-" + fingerprint + ".cer");
            try {
                Files.write(file.toPath(), certificate);
            } catch (IOException e) {
                Logger.logWarning("Rejected certificate not written to " + file + ": " + e.getMessage());
            }
        }
    }

    public void logRejectedCertificate(byte[] certificate, String reason) {
        storeRejectedCertificate(certificate, reason);
    }

    public void reportInvalidCertificate(byte[] certificate, String reason) {
        storeRejectedCertificate(certificate, reason);
    }

    public void saveChainError(byte[] certificate, String reason) {
        storeRejectedCertificate(certificate, reason);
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

    /** Same as {@link #getSignUnitManager()}. */
    public SignUnitManager getSignUnits() {
        return getSignUnitManager();
    }

    /**
     * Creates the threads that serve the app's requests arriving on the mobile TLS listener.
     */
    public MobileRequestDispatcher getMobileRequestDispatcher() {
        return new MobileRequestDispatcher(this);
    }

    /**
     * The account service of the ID server (accounts, devices, authentication sessions), made on first use.
     */
    public synchronized AccountService getAccountService() {
        if (accountService == null) {
            accountService = new AccountService(this);
        }
        return accountService;
    }

    /** The account service, which also switches the restoration of SecSign IDs on and off. */
    public AccountService getRestorationService() {
        return getAccountService();
    }

    /**
     * The program archive (the jar this server runs from), read on first use; null when the
     * server does not run from a jar file.
     */
    public synchronized JarArchive getJarArchive() {
        if (!jarArchiveTried) {
            jarArchiveTried = true;
            try {
                // Going through toURI turns escaped characters such as %20 back into a real path.
                File location = new File(AppContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // A directory means the classes are not in a jar, so the archive stays null.
                if (location.isFile()) {
                    jarArchive = new JarArchive(location.getPath());
                }
            } catch (Exception e) {
                Logger.logWarning("Cannot read the program archive: " + e.getMessage());
            }
        }
        return jarArchive;
    }

    /**
     * Reports the status text of a module of the server in the log, as an error when error is set.
     */
    public void setModuleStatus(String module, String status, boolean error) {
        if (error) {
            Logger.logError(module + ": " + status);
        } else {
            Logger.logInfo(module + ": " + status);
        }
    }

    /**
     * The API to a remote SecPKI server, made on first use from welroren.secappserver.N and
     * welroren.secappserverport.N of the settings; null when no remote server is configured.
     */
    public synchronized welroren.secpki.api.SecPKIApiIntern getSecPKIApiIntern() {
        if (!secPkiApiInternTried) {
            secPkiApiInternTried = true;
            welroren.secpki.api.SecPkiApiOptions options = serverOptions.getSecPkiApiOptions();
            // Whether a remote server is configured is decided by entry 0 alone.
            if (options.getSecAppServer(0) != null) {
                try {
                    secPkiApiIntern = new welroren.secpki.api.SecPKIApiIntern(options);
                } catch (welroren.secpki.api.SecPKIApiException e) {
                    Logger.logWarning("Cannot set up the API to the remote SecPKI server: " + e.getMessage());
                }
            }
        }
        return secPkiApiIntern;
    }

    /**
     * The validator of certificates, made with the given connection on first use and kept.
     */
    public synchronized CertificateValidator getCertificateValidator(Connection connection) {
        if (certificateValidator == null) {
            // The connection is used only for the first creation; later calls get the existing
            // validator, whatever connection they pass.
            certificateValidator = new CertificateValidator(serverOptions, this, connection);
        }
        return certificateValidator;
    }

    public CertificateValidator getCertValidator(Connection connection) {
        return getCertificateValidator(connection);
    }

    /** Same as {@link #getCertificateValidator(Connection)}. */
    public CertificateValidator getCertificateService(Connection connection) {
        return getCertificateValidator(connection);
    }

    /**
     * The CA certificates and trusted CAs of the first organisation's certificate chain validator;
     * an empty store when there is no organisation yet or they could not be loaded.
     */
    public CaCertStore getTrustedCaStore() {
        Connection connection = null;
        try {
            connection = getConnection();
            Long orgId = getDefaultOrgId(connection);
            CaCertStore store = orgId == null ? null
                    : getCertificateValidator(connection).getChainValidator(orgId, connection).getCaCerts();
            // An empty store when there is no default org or no CA certificates.
            return store != null ? store : new CaCertStore(new HashMap<>(), null, null);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not load the trusted CAs: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                releaseConnection(connection);
            }
        }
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

    /**
     * The folder for debug copies named in the settings; null when none is set.
     */
    public File getDebugDirectory() {
        String dir = serverOptions.getDebugDir();
        // An empty string counts as unset.
        return dir == null || dir.isEmpty() ? null : new File(dir);
    }

    // ================= mail ========================================================================

    /**
     * The server's mail settings; the general ones (SMTP server, sender, administrator) come from
     * the settings file, see {@link ServerOptions#getGeneralSettings()}.
     */
    public synchronized SettingsHolder getMailSettings() {
        if (mailSettings == null) {
            // Built in a local variable and stored only when complete.
            SettingsHolder holder = new SettingsHolder();
            holder.setGeneralSettings(serverOptions.getGeneralSettings());
            mailSettings = holder;
        }
        return mailSettings;
    }

    /**
     * The mail settings that name the administrator, the contact of the ACME account.
     */
    public GeneralSettings getAdminContact() {
        return getMailSettings().getGeneralSettings();
    }

    public SettingsHolder getSettingsService() {
        return getMailSettings();
    }

    /**
     * The mail settings of one org as stored for it: mail server, signing gateway, signature check
     * and archive inbox. A part that cannot be loaded keeps the server's (general) or the default
     * settings, and the failure is logged.
     */
    public SettingsAccessor getOrgSettings(Long orgId) {
        SettingsAccessor holder = new SettingsAccessor(orgId);
        // The server's general settings are set first, so they remain when the org's own mail
        // settings are missing or fail to load.
        holder.setGeneralSettings(getMailSettings().getGeneralSettings());
        SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        try {
            // Each part has its own try, so one part failing does not lose the others.
            GeneralSettings general = registry.getSmtpConfigService().loadMailConfig(orgId);
            if (general != null) {
                holder.setGeneralSettings(general);
            }
        } catch (Exception e) {
            Logger.logException(e, "Cannot load the mail server settings of org " + orgId);
        }
        try {
            holder.setSigningSettings(registry.getSmtpConfigService().loadSignConfig(orgId));
        } catch (Exception e) {
            Logger.logException(e, "Cannot load the signing gateway settings of org " + orgId);
        }
        try {
            holder.setVerificationSettings(registry.getSmtpConfigService().loadSigcheckConfig(orgId));
        } catch (Exception e) {
            Logger.logException(e, "Cannot load the signature check settings of org " + orgId);
        }
        try {
            holder.setArchiveSettings(registry.getInboxService().loadInboxConfig(orgId));
        } catch (Exception e) {
            Logger.logException(e, "Cannot load the inbox settings of org " + orgId);
        }
        return holder;
    }

    /**
     * The mail settings of the server, as the mail senders use them.
     */
    public SettingsHolder getMailService() {
        return getMailSettings();
    }

    /**
     * Sends a mail through the server's SMTP server.
     *
     * @param from the sender; null for the configured from address
     * @param attachments the files to attach; may be null
     * @return false when the mail could not be sent (no SMTP server configured, no recipient)
     * @throws StatusException when the SMTP server refused the mail
     */
    public boolean sendMail(String to, String subject, String text, String from, java.util.List<MailAttachment> attachments)
            throws StatusException {
        GeneralSettings settings = getMailSettings().getGeneralSettings();
        String sender = from != null ? from : settings.getFromAddress();
        MailAttachment[] files = attachments == null ? null : attachments.toArray(new MailAttachment[0]);
        // The same socket timeout applies to connecting and to reading.
        int timeout = serverOptions.getSocketTimeout();
        return MailSender.sendMail(text, subject, to, null, sender, null, files, settings.getSmtpHostPort(),
                getTlsSessionCache(), timeout, timeout);
    }

    /**
     * Sends a mail with the given files attached (may be null), see
     * {@link #sendMail(String, String, String, String, java.util.List)}.
     */
    public boolean sendMail(String to, String subject, String text, String from, java.io.File[] files)
            throws StatusException {
        java.util.List<MailAttachment> attachments = new java.util.ArrayList<>();
        // Null means no attachments. A file that cannot be read stops the whole mail before
        // anything is sent.
        if (files != null) {
            for (java.io.File file : files) {
                try {
                    attachments.add(new MailAttachment(file.getName(), java.nio.file.Files.readAllBytes(file.toPath())));
                } catch (java.io.IOException e) {
                    throw new StatusException("Cannot attach the file " + file + " to the mail: " + e.getMessage(), e);
                }
            }
        }
        return sendMail(to, subject, text, from, attachments);
    }

    public SettingsHolder getSettingsCache() {
        return getMailSettings();
    }

    /**
     * The SMTP server of the server's own mails, or null when none is configured.
     */
    public welroren.mail.SmtpHostPort getSmtpHostPort() {
        return getMailSettings().getGeneralSettings().getSmtpHostPort();
    }

    public MailSender getMailSender() {
        return mailSender;
    }

    /** Sends the alerts of the server to the alert administrators (SMS and e-mail). */
    public AlertSender getAlertSender() {
        return new AlertSender(this);
    }

    /**
     * The user name for the SMTP server of the server's own mails (null without authentication).
     */
    public String getMailUser() {
        return getMailSettings().getGeneralSettings().getAuthUser();
    }

    /**
     * The password for the SMTP server of the server's own mails (null without authentication).
     */
    public String getMailPassword() {
        return getMailSettings().getGeneralSettings().getAuthPassword();
    }

    /**
     * The port of the SMTP server of the server's own mails.
     */
    public int getMailPort() {
        return getMailSettings().getGeneralSettings().getPort();
    }

    /**
     * The TLS settings of the server's listeners: the server certificate chains of the settings
     * (a self-signed stand-in when none fits the indicated name), whether clients must present a
     * certificate (secappserver.tlsRequestClientAuth) and how long a session may be resumed
     * (secappserver.tlsSessionResumePeriod). Made on first use and again after
     * {@link #applyConfiguration(PropertyUtil)}.
     */
    public synchronized TlsServerContext getTlsConfig() {
        if (tlsServerContext == null) {
            try {
                TlsServerContext serverContext = new DummyFallbackTlsServer(this, getRandom(),
                        serverOptions.getTlsSessionResumePeriod() * 1000L);
                serverContext.setClientAuthRequired(serverOptions.isTlsRequestClientAuth());
                tlsServerContext = serverContext;
            } catch (StatusException e) {
                // The StatusException comes out unchecked.
                throw new ServiceRuntimeException("The TLS server settings cannot be loaded: " + e.getMessage(), e);
            }
        }
        return tlsServerContext;
    }

    /** Same as {@link #getTlsConfig()}: the TLS server settings the web servers answer with. */
    public TlsServerContext getSessionSettings() {
        return getTlsConfig();
    }

    /**
     * Makes the given TLS server authentication the one the web servers answer with, until the
     * settings are applied again.
     */
    public synchronized void setServerAuthentication(TlsServerContext serverContext) {
        // This lasts until applyConfiguration clears it and the next getTlsConfig rebuilds it from
        // the settings.
        tlsServerContext = serverContext;
    }

    /** The strong random generator of the context, see {@link #getRandom()}. */
    public static BlumBlumShubRandom getDefaultContext() {
        return getRandom();
    }

    /** Same as {@link #refresh()}. */
    public void reset() {
        refresh();
    }

    /**
     * The forwarder of TLS connections to the servers of the names that clients indicate: none, as
     * the settings name no server to forward to.
     */
    public SniForwarder getSniForwarder() {
        return null;
    }

    /**
     * The processing times of the answered HTTP requests.
     */
    public RequestMetrics getRequestMetrics() {
        return requestMetrics;
    }

    /**
     * Same as {@link #getRequestMetrics()}: the metrics the metrics request exports.
     */
    public RequestMetrics getMetricsExporter() {
        return requestMetrics;
    }

    /**
     * The entries of the JAR the server runs from (its static web files under "www/", the default
     * e-mail patterns under "emailpattern/"), read on first use; when it runs from a class
     * directory, the files of its "www" and "emailpattern" folders.
     */
    public synchronized JarResources getJarResources() {
        if (jarResources == null) {
            try {
                File location = new File(AppContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // A jar file is read as an archive; a class directory is read from its www and
                // emailpattern folders.
                jarResources = location.isFile() ? new JarArchive(location.getPath()) : JarResources.fromDirectory(location, "www", "emailpattern");
            } catch (Exception e) {
                Logger.logException(e, "The server's JAR cannot be read");
                try {
                    // After a failure an archive is made from no bytes, so the failure is not
                    // tried again on later calls.
                    jarResources = new JarArchive(new byte[0]);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return jarResources;
    }

    /**
     * Same as {@link #getTlsConfig()}: the settings of the server's TLS connections.
     */
    public TlsServerContext getTlsContext() {
        return getTlsConfig();
    }

    /**
     * The private key of the TLS server's default certificate, the one for clients that indicate
     * no server name.
     */
    public PrivateKey getTlsKey() throws TlsAlertException {
        return getTlsConfig().getServerCredentials(null).getPrivateKey();
    }

    /**
     * The certificate chain of the TLS server's default certificate, see {@link #getTlsKey()}.
     */
    public X509CertImpl[] getTlsCertificateChain() throws TlsAlertException {
        return getTlsConfig().getServerCredentials(null).getCertificateChain();
    }

    /** The TLS server's default credentials, see {@link #getTlsKey()}. */
    public TlsServerCredentials getServerCredentials() throws TlsAlertException {
        return getTlsConfig().getServerCredentials(null);
    }

    /** The certificates of {@link #getTrustedCaStore()}, which client certificates must chain to. */
    public X509CertImpl[] getTrustedCertificates() {
        List<X509CertImpl> certs = new ArrayList<>();
        // The certificates of every CA entry are put into one array.
        for (java.util.Iterator<Map.Entry<CertId2, X509CertImpl[]>> it = getTrustedCaStore().getCaCertsMap().entryIterator(); it.hasNext(); ) {
            Collections.addAll(certs, it.next().getValue());
        }
        return certs.toArray(new X509CertImpl[0]);
    }

    /**
     * The TLS server's certificates by DNS name (see {@link #getTlsConfig()}); ACME installs its
     * certificates and its challenge DNS name here.
     */
    public AcmeTlsServerAuthentication getTlsServerAuthenticator() {
        // A TLS context of another type fails here with a ClassCastException.
        return (AcmeTlsServerAuthentication) getTlsConfig();
    }

    /**
     * Same as {@link #getTlsConfig()}: the keys the TLS server sockets authenticate with.
     */
    public TlsServerContext getKeyProvider() {
        return getTlsConfig();
    }

    /**
     * Checks again whether the main database can be used, opening the databases first if that has
     * not been done yet.
     *
     * @return whether a connection of the main database answered
     */
    public boolean checkDatabaseReady() {
        if (!databasesOpened) {
            openDatabases();
        }
        Connection connection = null;
        try {
            connection = openConnection();
            // isValid waits at most 10 seconds.
            boolean ready = connection.isValid(10);
            if (ready) {
                Logger.logInfo("The data base is ready.");
            } else {
                Logger.logWarning("The data base does not answer yet.");
            }
            return ready;
        } catch (SQLException e) {
            Logger.logWarning("The data base is not ready: " + e.getMessage());
            return false;
        } finally {
            // Safe when opening failed, since closeConnection ignores null.
            closeConnection(connection);
        }
    }

    /**
     * Checks every database of the settings, opening the databases first if that has not been
     * done yet.
     *
     * @param credentials true to find the databases that refuse a connection with the configured
     *            user name and password, false to find the databases that hold no table
     * @return the databases at fault, or null when there is none
     */
    public PersonRecord[] checkDatabases(boolean credentials) {
        if (!databasesOpened) {
            openDatabases();
        }
        List<PersonRecord> faults = new ArrayList<>();
        for (String id : getDatabaseIds()) {
            Connection connection = null;
            try {
                connection = getNamedConnection(id);
                if (!credentials) {
                    // This looks for any table in the connection's own catalog and schema. The
                    // result set is closed by try-with-resources.
                    try (java.sql.ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(),
                            connection.getSchema(), "%", new String[] { "TABLE" })) {
                        if (!tables.next()) {
                            faults.add(new PersonRecord(id, "The data base holds no table."));
                        }
                    }
                }
            } catch (SQLException | IllegalArgumentException e) {
                // With credentials any failure is a fault; without, failures are only logged.
                if (credentials) {
                    faults.add(new PersonRecord(id, "No connection: " + e.getMessage()));
                } else {
                    Logger.logWarning("The tables of data base \"" + id + "\" cannot be read: " + e.getMessage());
                }
            } finally {
                if (connection != null) {
                    closeConnection(connection);
                }
            }
        }
        // Null, not an empty array, when everything passed.
        return faults.isEmpty() ? null : faults.toArray(new PersonRecord[0]);
    }

    /**
     * Takes over the given settings in place of the present ones (e.g. after the settings stored
     * in the database changed); the TLS settings are made again on their next use.
     */
    public synchronized void applyConfiguration(welroren.common.PropertyUtil configuration) {
        // The properties of the same ServerOptions object are replaced, so everyone holding it
        // sees the new values. Only the TLS and mail settings are dropped; the licence, validator
        // and random sources are kept.
        serverOptions.replaceProperties(configuration);
        tlsServerContext = null;
        mailSettings = null;
    }

    /**
     * The settings of the ID server, which resolve the addresses of the ID server
     * ({@link ServerOptions#resolveUrl(String)}).
     */
    public ServerOptions getIdServerConfig() {
        return serverOptions;
    }

    /**
     * The cache of the TLS sessions of outgoing connections (mail, HTTP), made on first use.
     */
    public synchronized TlsSessionCache getTlsSessionCache() {
        if (tlsSessionCache == null) {
            tlsSessionCache = new TlsSessionCache(getRandom());
        }
        return tlsSessionCache;
    }

    public TlsSessionCache getMailContext() {
        return getTlsSessionCache();
    }

    /** The TLS context that secures the connections to the SMTP server. */
    public TlsSessionCache getSmtpSecurityMode() {
        return getTlsSessionCache();
    }

    /**
     * The sender of the server's own mails (errors, alerts, audit).
     */
    public MailSender getMailer() {
        return mailSender;
    }

    public MailSender getAuditService() {
        return mailSender;
    }

    /**
     * The mail settings of the server, as the loggers and schedules read them.
     */
    public SettingsHolder getServer() {
        return getMailSettings();
    }

    /**
     * Seconds to wait for the SMTP server (secappserver.sockettimeout).
     */
    public int getTimeoutSeconds() {
        // The timeout is in milliseconds, rounded down to seconds, at least 1. For example, 2500
        // gives 2 and 500 gives 1.
        return Math.max(1, serverOptions.getSocketTimeout() / 1000);
    }

    /**
     * How often sending a mail is tried again (secappserver.mail.retrycount).
     */
    public int getRetryCount() {
        return serverOptions.getMailRetryCount();
    }

    /**
     * The event log of the server (the server's logger, which stores events in the database).
     */
    /** The audit log of the server's events (same as {@link #getDatabaseLogMgr()}). */
    public DatabaseLogMgr getAuditLog() {
        return getDatabaseLogMgr();
    }

    public DatabaseLogMgr getEventLog() {
        return getDatabaseLogMgr();
    }

    public DatabaseLogMgr getEventLogger() {
        return getDatabaseLogMgr();
    }

    /**
     * The server's logger, which also mails errors to the administrator; it becomes the global
     * logger when first asked for.
     */
    public synchronized DatabaseLogMgr getDatabaseLogMgr() {
        if (databaseLogMgr == null) {
            Logger current = Logger.getInstance();
            // An existing global DatabaseLogMgr is reused; otherwise a new one takes over the
            // current logger's level.
            databaseLogMgr = current instanceof DatabaseLogMgr ? (DatabaseLogMgr) current
                    : new DatabaseLogMgr(this, serverOptions, null, current.getMaxLogType());
        }
        return databaseLogMgr;
    }

    /**
     * The TLS session cache that outgoing HTTP requests go through (with the proxy the settings
     * name for them).
     */
    public TlsSessionCache getProxyConfig() {
        return getTlsSessionCache();
    }

    public TlsSessionCache getProxy() {
        return getTlsSessionCache();
    }

    /**
     * The TLS context of outgoing HTTP requests, see {@link #getProxyConfig()}.
     */
    public TlsSessionCache getHttpProxy() {
        return getTlsSessionCache();
    }

    public TlsSessionCache getKeyStore() {
        return getTlsSessionCache();
    }

    /** The TLS context of outgoing HTTPS requests to signing appliances, see {@link #getTlsSessionCache()}. */
    public TlsSessionCache getTrustProvider() {
        return getTlsSessionCache();
    }

    /**
     * The lowest TLS version of outgoing connections, as a minor version number (3 for TLS 1.2).
     */
    public int getHttpSslContext() {
        return serverOptions.getTlsMinVersionMinor();
    }

    public int getTrustStore() {
        return serverOptions.getTlsMinVersionMinor();
    }

    /**
     * The highest TLS version of outgoing connections, as a minor version number (4 for TLS 1.3).
     */
    public int getHttpHostnameVerifier() {
        return serverOptions.getTlsMaxVersionMinor();
    }

    public int getCertStore() {
        return serverOptions.getTlsMaxVersionMinor();
    }

    /**
     * The TLS context of the requests to OCSP responders.
     */
    public TlsSessionCache getCertificateStore() {
        return getTlsSessionCache();
    }

    /**
     * Milliseconds to wait for a connection to an OCSP responder, see {@link #getConnectTimeout()}.
     */
    public int getRevocationSource() {
        return getConnectTimeout();
    }

    /**
     * Milliseconds to wait for the answer of an OCSP responder, see {@link #getReadTimeout()}.
     */
    public int getTrustCenterUrls() {
        return getReadTimeout();
    }

    /**
     * The host of the proxy of outgoing HTTP requests (secappserver.proxy.host), or null.
     */
    public String getProxyHost() {
        return serverOptions.getProxyServerName(-1);
    }

    public int getProxyPort() {
        return serverOptions.getProxyServerPort(-1);
    }

    /**
     * Whether outgoing HTTP requests go through a proxy.
     */
    public boolean isUseProxyServer() {
        return getProxyHost() != null;
    }

    /**
     * Milliseconds to wait for the SMTP server to answer (secappserver.sockettimeout).
     */
    public int getSmtpSocketTimeout() {
        return serverOptions.getSocketTimeout();
    }

    /**
     * Milliseconds to wait for the connection to the SMTP server (secappserver.sockettimeout).
     */
    public int getSmtpConnectionTimeout() {
        return serverOptions.getSocketTimeout();
    }

    // ================= random ======================================================================

    /**
     * The server's secure random; /dev/random or /dev/urandom as the settings choose.
     */
    public static synchronized SecureRandom getSecureRandom() {
        // Static synchronized locks the class, not the instance, so it does not exclude the
        // instance's synchronized methods. It throws before create.
        AppContext ctx = getInstance();
        if (ctx.secureRandom == null) {
            ctx.secureRandom = ctx.createSecureRandom();
        }
        return ctx.secureRandom;
    }

    private SecureRandom createSecureRandom() {
        // /dev/random wins when both are set. When the JVM lacks the named source, the default
        // SecureRandom is used instead.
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
                // getSecureRandom locks the same class monitor, which is reentrant, so calling it
                // here does not deadlock.
                ctx.random = new BlumBlumShubRandom(getSecureRandom());
            } catch (StatusException e) {
                // The StatusException comes out unchecked.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return ctx.random;
    }

    /**
     * The random source of the keys and tokens made here: the server's secure random.
     */
    public static SecureRandom getCryptoProvider() {
        return getSecureRandom();
    }

    public static SecureRandom getSecurityContext() {
        return getSecureRandom();
    }

    public static SecureRandom getStrongRandom() {
        return getSecureRandom();
    }
}
