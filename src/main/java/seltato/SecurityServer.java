package seltato;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntFunction;

import welroren.bo.Org;
import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.common.PropertyUtil;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpSignConfig;

/**
 * The server's main class. It reads the settings file named on the command line, creates the
 * {@link AppContext}, opens the database connection pools and starts the listeners and background
 * threads that the settings switch on. A listener whose port is not set (or is -1) stays off.
 */
public final class SecurityServer {

    private SecurityServer() {
    }

    public static void main(String[] args) {
        // Exactly one argument, the settings file; anything else exits with code 1.
        if (args.length != 1) {
            System.err.println("Usage: java seltato.SecurityServer <settings file>");
            System.exit(1);
        }
        try {
            start(new File(args[0]));
        } catch (Exception e) {
            System.err.println("The server could not be started: " + e.getMessage());
            Logger.logException(e);
            // Code 2 tells a failed start apart from a usage error (code 1).
            System.exit(2);
        }
        // Joining its own thread blocks main until it is interrupted; after that main returns and
        // the process lives on only while non-daemon threads run.
        try {
            // The listeners run on their own threads; some of them are daemons.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Logger.logInfo("The server's main thread was interrupted.");
        }
    }

    /**
     * Reads the settings, creates the context, opens the databases and starts the listeners.
     *
     * @param settingsFile the settings file; the JDBC files of its connection ids are read from
     *                     its folder
     * @return the context
     */
    public static AppContext start(File settingsFile) throws IOException, StatusException, CodedException, SQLException {
        // Checked first, so a wrong path fails with its name rather than inside the loader.
        if (!settingsFile.isFile()) {
            throw new IOException("Settings file \"" + settingsFile.getAbsolutePath() + "\" not found.");
        }
        PropertyUtil properties = DatabaseConfigLoader.load(settingsFile.getPath());
        ServerOptions options = new ServerOptions(properties);
        // The logger comes before the first log line below.
        new Logger(options, null, 20);
        Logger.logInfo("Starting " + options.getServerName() + " with the settings " + settingsFile.getAbsolutePath());
        // Read before the context is created, since the master password decrypts the encrypted
        // passwords of the settings and the database.
        readMasterPassword(options);

        AppContext context = AppContext.create(options);
        context.openDatabases();
        // Tables exist before anything below reads or writes them.
        createTablesOfEmptyDatabase(context);
        InheritableConfigManager.initialize();
        // Comes before the mail settings, which take the default organisation.
        createFirstOrganisation(context);
        PortalStarterKey.approve(options.getApprovedStarters());
        PortalStarterKey.setRequiredShares(options.getRequiredShares());
        if (LicenceCounters.getInstance() == null) {
            new LicenceCounters();
        }
        SecPkiSessionRegistry.getInstance().registerAppScoped(DocumentStorageService.class, DocumentStorageService.getInstance());

        // These three run before startListeners, so the first requests find the mail settings,
        // sign units and IP block configuration in place. Their failures are rolled back and not
        // thrown, so the start goes on.
        storeMailSettings(context);
        startSignUnits(context);
        applyIpBlockConfig(context);
        startListeners(context, options, properties);
        startBackgroundThreads(context, options);
        // Sent only once everything is started.
        if (options.isStartupSendAdminEmail()) {
            context.sendAdminNotification(options.getServerName() + " started",
                    options.getServerName() + " was started on " + new java.util.Date() + ".", false);
        }
        return context;
    }

    /**
     * The mail settings of the organisations: their default e-mail groups and patterns are checked
     * (see DefaultEmailGroup#checkAllEmailPatterns), and the gateway settings of the settings file
     * (secappserver.smtp.*, secappserver.smtp.sigcheck.*) with their allowed clients become the
     * stored settings of the first organisation (the signature check: of the one
     * secappserver.smtp.sigcheck.orgshortname names) where it has none yet; later changes are made
     * through the REST interface.
     */
    private static void storeMailSettings(AppContext context) throws SQLException {
        Connection connection = context.openConnection();
        try {
            // the default e-mail groups and patterns of the organisations, as their licence asks for them
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            Long orgId = context.getDefaultOrgId(connection);
            SmtpSignConfigDao signDao = new SmtpSignConfigDao(context, null);
            // Written only when the organisation has no signing settings yet; later edits of the
            // settings file then have no effect.
            if (signDao.findByOrgId(orgId, connection) == null) {
                SmtpSignConfig config = signDao.configFromProperties(orgId);
                signDao.upsertBo(config, connection);
                SmtpSignClientsDao clientsDao = new SmtpSignClientsDao(context, null);
                clientsDao.replaceClients(clientsDao.readClientsFromProperties(), config.getId(), connection);
            }
            SmtpCheckConfigDao checkDao = new SmtpCheckConfigDao(context, null);
            SmtpCheckConfig check = checkDao.loadFromProperties(context, connection);
            // A check configuration without an organisation goes to the default one.
            if (check.getOrgId() == null) {
                check.setOrgId(orgId);
            }
            if (checkDao.findByOrgId(check.getOrgId(), connection) == null) {
                checkDao.upsertBo(check, connection);
                SmtpCheckClientDao clientsDao = new SmtpCheckClientDao(context, null);
                List<SmtpCheckClient> clients = clientsDao.loadFromProperties();
                // Each client is tied to the check configuration before the stored clients are
                // replaced.
                clients.forEach(client -> client.setSmtpCheckConfigId(check.getId()));
                clientsDao.replaceByConfigId(clients, check.getId(), connection);
            }
            // One commit for all steps; a failure rolls back all of them, the pattern check
            // included, and is not thrown on.
            context.commit(connection);
        } catch (SQLException | RuntimeException e) {
            context.rollback(connection, "The mail settings of the organisations could not be stored.", e);
        } finally {
            context.closeConnection(connection);
        }
    }

    /**
     * A database without tables gets the tables of the program's business objects, as the
     * request to create them (see DatabaseSetupThread) makes them.
     */
    private static void createTablesOfEmptyDatabase(AppContext context) throws SQLException, StatusException {
        ConnectionContext database = context.getConnectionContext(ServerOptions.getDefaultDbName());
        // Only a database without any table; one with some tables is left as it is.
        if (!database.hasNoTables()) {
            return;
        }
        Logger.logInfo("The database has no tables yet: creating them.");
        database.createTables();
    }

    /**
     * The server's sign unit manager starts its sign units: those of the card readers the database
     * names for this server (soft keys are opened when a job needs them).
     */
    private static void startSignUnits(AppContext context) {
        Connection connection = null;
        try {
            connection = context.openConnection();
            context.getSoftSignManager().initialize(connection);
            context.commit(connection);
        } catch (SQLException | RuntimeException e) {
            context.rollback(connection, "The sign units could not be started.", e);
        } finally {
            context.closeConnection(connection);
        }
    }

    /**
     * The IP blocker takes the stored configuration, and the writer of its block log starts.
     */
    private static void applyIpBlockConfig(AppContext context) {
        Connection connection = null;
        try {
            connection = context.openConnection();
            SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
            // The request scope is filled before resolve, as the service takes the connection and
            // context from it.
            registry.initRequestScope();
            registry.registerRequestScoped(Connection.class, connection);
            registry.registerRequestScoped(AppContext.class, context);
            IpBlockConfigService service = registry.resolve(IpBlockConfigService.class);
            // The cleanup task starts before the configuration is applied.
            service.startCleanupTask();
            service.applyIpBlockConfig();
            context.commit(connection);
        } catch (Exception e) {
            context.rollback(connection, "The IP blocker could not take the stored configuration.", e);
        } finally {
            // Closed on failure too, so no connection stays registered in the scope.
            SecPkiSessionRegistry.getInstance().getRequestScope().close();
            context.closeConnection(connection);
        }
    }

    /**
     * A database without organisation gets organisation 1 (name and short name from the settings
     * secappserver.init.org and secappserver.init.orgshortname), with what an organisation that
     * an administrator creates gets (see OrganizationResource): its SysAdmin group with the rights
     * on the data processes, its configuration with the server's base URL, its default user groups,
     * schedules, SAML settings, mail patterns and presets. Each start then reads the host names and
     * base URLs of the organisations.
     */
    private static void createFirstOrganisation(AppContext context) throws SQLException, StatusException, CodedException {
        Connection connection = context.openConnection();
        // the services that the defaults use take the connection from the request scope
        SecPkiSessionRegistry.getInstance().initRequestScope();
        SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
        try {
            OrgDao orgDao = new OrgDao(context, null);
            // Only for a database without any organisation; later starts go straight to the cache
            // refresh.
            if (orgDao.countOrgs(connection) == 0) {
                Org org = new Org();
                // organisation 1, the id that the program assumes for the first organisation
                org.setOrgId(1L);
                org.setName(context.getServerOptions().getInitOrg());
                org.setShortName(context.getServerOptions().getInitOrgShortName());
                orgDao.createOrgWithAdmin(org, null, connection);
                Long orgId = org.getOrgId();
                Logger.logInfo("The database has no organisation yet: created organisation " + orgId + ".");
                // A ProcessContext of the new organisation is the session in the request scope for
                // the checks below.
                SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, new DefaultSchedule.ProcessContext(null, orgId));
                context.getOrgContext(orgId).loadTheme(connection);
                // Default user groups come before the generic user groups, which can reference
                // them by id.
                DefaultUserGroup.checkDefaultGroupsForOrg(orgId, context, connection);
                GenericUserGroupChecker.checkGenericUserGroupsForOrgs(new Long[] {orgId}, context, connection);
                DefaultSchedule.checkSchedulesForOrg(orgId, context, connection);
                SamlResponseAttribChecker.checkDefaultAttributesForOrg(orgId, context, connection);
                SamlSettingsChecker.checkSamlSettingsForOrg(orgId, context, connection);
                DefaultEmailGroup.checkOrgEmailPatterns(orgId, context, connection);
                DefaultWorkflowPreset.checkOrgPresets(orgId, context, connection);
            }
            // Runs on every start.
            OrgConfigDao.refreshCaches(context, connection);
            context.commit(connection);
        } catch (SQLException | RuntimeException e) {
            context.rollback(connection, "The first organisation could not be created.", e);
            // Unlike the other steps, this failure stops the start: the server needs its first
            // organisation.
            throw e;
        } finally {
            // Closed even on failure, so the connection does not stay in the scope.
            SecPkiSessionRegistry.getInstance().getRequestScope().close();
            context.closeConnection(connection);
        }
    }

    /**
     * The master password decrypts the encrypted passwords of the settings and the database. It is
     * read from the file the settings name, or from the console when the settings ask for it.
     */
    private static void readMasterPassword(ServerOptions options) throws IOException {
        // A file named in the settings wins over the console.
        String fileName = options.getMasterPasswordFilename();
        if (fileName != null) {
            try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
                // Only the first line is read, as it stands; an empty file gives a null password.
                String line = in.readLine();
                PasswordUtil.setMasterPassword(line == null ? null : line.toCharArray());
            }
        } else if (options.isMasterPasswordReadFromConsole()) {
            Console console = System.console();
            // System.console() is null when the process has no terminal, for example with
            // redirected input or as a service.
            if (console == null) {
                throw new IOException("The master password is to be read from the console, but there is no console.");
            }
            PasswordUtil.setMasterPassword(console.readPassword("Master password: "));
        }
    }

    /**
     * A listener starts only for a port above zero, so 0 and -1 both leave it off.
     */
    private static void startListeners(AppContext context, ServerOptions options, PropertyUtil properties)
            throws IOException, StatusException, CodedException {
        // SecPKI protocol (binary or SOAP over HTTP), unencrypted
        if (options.getSecPkiPort() > 0) {
            start(new PlainHttpListener(options.getSecPkiPort(), options.getSecPkiListenBacklog(),
                    options.getSecPkiBindAddress(), context));
        }
        // SecPKI protocol over TLS, as the SecPKI client speaks it
        if (options.getSecPkiTlsPort() > 0) {
            start(new TlsSecServiceServer(context, context.getTlsConfig(), options.getSecPkiTlsPort(),
                    options.getSecPkiListenBacklog(), options.getSecPkiBindAddress()));
        }
        // built-in web server, or the setup wizard in its place
        if (options.getWebServerPort() > 0) {
            // The setup wizard takes the plain web port in place of the web server; the TLS web
            // server starts either way.
            start(options.isSetupWizardEnabled() ? new SetupWizardServer() : new WebServer(false));
        }
        if (options.getWebServerTlsPort() > 0) {
            start(new TlsWebServer(true));
        }
        // SecSign ID server with its sessions; the account service starts the push queues
        if (options.getSecSignIdServerPort() > 0) {
            SessionServer sessionServer = new SessionServer(options.isSecSignIdServerTls());
            // Set before the server thread starts, so the context already holds it when the first
            // connection arrives.
            context.setSessionServer(sessionServer);
            start(sessionServer);
            context.getAccountService();
        }
        // SMTP gateways; each hands its sessions their processing mode: 1 sign, 2 check, 3 inbox
        if (options.getSmtpPort() > 0) {
            start(new SmtpListener(options.getSmtpPort(), options.getSmtpListenBacklog(),
                    options.getSmtpBindAddress(), 1, context));
        }
        if (options.getSmtpSigcheckPort() > 0) {
            start(new SmtpListener(options.getSmtpSigcheckPort(), options.getSmtpSigcheckListenBacklog(),
                    options.getSmtpSigcheckBindAddress(), 2, context));
        }
        if (options.getSmtpInboxPort() > 0) {
            start(new SmtpListener(options.getSmtpInboxPort(), options.getSmtpInboxListenBacklog(),
                    options.getSmtpInboxBindAddress(), 3, context));
        }
        // OCSP responder
        if (options.getOcspResponderPort() > 0) {
            start(new OcspResponderListener(options.getOcspResponderPort(), options.getOcspResponderListenBacklog(),
                    options.getOcspResponderBindAddress(), context, allowedAddresses(options::getOcspResponderClientAllowed)));
        }
        // time stamp server
        if (options.getTimestampPort() > 0) {
            // Resolved once at start; a later DNS change is not seen until restart.
            HashSet<InetAddress> allowed = allowedAddresses(options::getTimestampClientAllowed);
            // Each accepted connection gets its own TimestampRequestThread.
            start(new SocketListener("Timestamp", bind(options.getTimestampPort(), options.getTimestampListenBacklog(),
                    options.getTimestampBindAddress()), socket -> new TimestampRequestThread(socket, allowed, context)));
        }
        // SOAP signer
        if (options.getSoapPort() > 0) {
            // SOAP and REST bind with a fixed backlog of 50.
            start(new SoapServer(new CryptoFacade(null, properties, null), bind(options.getSoapPort(), 50,
                    options.getSoapBindAddress()), options.getDebugDir(), options.isSoapCopyToDebugDir()));
        }
        // REST listener of the card administration
        if (options.getRestPort() > 0) {
            start(new RestServerThread(bind(options.getRestPort(), 50, options.getRestBindAddress()),
                    options.getDebugDir(), options.isRestCopyToDebugDir()));
        }
        // RADIUS listener
        RadiusGeneralOptions radiusOptions = new RadiusGeneralOptions(properties);
        // RADIUS reads its own options from the properties, not from ServerOptions.
        if (radiusOptions.getPort() > 0) {
            start(new RadiusServer(radiusOptions));
        }
    }

    private static void startBackgroundThreads(AppContext context, ServerOptions options) {
        if (options.isSchedulerEnabled()) {
            startSchedules(context);
        }
        // These cleaners and updaters run only with the SecSign ID server.
        if (options.getSecSignIdServerPort() > 0) {
            if (options.isAccessTokenCleanupEnabled()) {
                start(new AccessTokenCleaner());
            }
            if (options.isFidoMetadataUpdateEnabled()) {
                start(new FidoMetadataUpdater());
            }
            if (options.isTestAccountCleanupEnabled()) {
                start(new TestAccountCleanupThread(context));
            }
        }
        if (options.getSmtpPort() > 0) {
            // The mail signature queue runs only with the signing SMTP gateway (mode 1).
            start(new MailSignatureQueue(context));
        }
        if (options.getAcmeFolder() != null) {
            start(new CertRenewalThread());
        }
        if (DocumentStorageService.isAvailable()) {
            DocumentStorageService.getInstance().startThreads();
        }
    }

    /**
     * Starts a thread for every active schedule in the database, with its running periods.
     */
    private static void startSchedules(AppContext context) {
        Connection connection = null;
        try {
            connection = context.openConnection();
            SchedulePeriodDao periodDao = new SchedulePeriodDao(context, null);
            List<Schedule> schedules = periodDao.findByExample(new Schedule(), connection);
            for (Schedule schedule : schedules) {
                // A null flag counts as inactive.
                if (!Boolean.TRUE.equals(schedule.getActive())) {
                    continue;
                }
                SchedulePeriod filter = new SchedulePeriod();
                filter.setScheduleId(schedule.getId());
                SchedulePeriodSet periods = new SchedulePeriodSet();
                periods.addAll(periodDao.findByExample(filter, connection));
                try {
                    // The thread is not kept here; a schedule that fails is logged and the others
                    // still start.
                    new ScheduleThread(context, schedule, periods, String.valueOf(schedule.getId()), false);
                } catch (StatusException e) {
                    Logger.logError("Schedule '" + schedule.getName() + "' not started: " + e.getMessage());
                }
            }
            context.commit(connection);
        } catch (Exception e) {
            context.rollback(connection, "The schedules could not be started.", e);
        } finally {
            context.closeConnection(connection);
        }
    }

    private static void start(Thread thread) {
        Logger.logInfo("Starting " + thread.getName());
        thread.start();
    }

    private static ServerSocket bind(int port, int backlog, String bindAddress) throws IOException {
        // Without a bind address the socket listens on every local address.
        return bindAddress == null ? new ServerSocket(port, backlog)
                : new ServerSocket(port, backlog, InetAddress.getByName(bindAddress));
    }

    /**
     * The client addresses of the indexed settings, read from index 0 until the first gap. A name
     * that does not resolve is logged and left out.
     */
    private static HashSet<InetAddress> allowedAddresses(IntFunction<String> setting) {
        HashSet<InetAddress> allowed = new HashSet<>();
        // Stops at the first index without a value: with values at 0, 1 and 3, only 0 and 1 are
        // read.
        for (int i = 0; setting.apply(i) != null; i++) {
            try {
                allowed.add(InetAddress.getByName(setting.apply(i)));
            } catch (UnknownHostException e) {
                Logger.logError("Allowed client address \"" + setting.apply(i) + "\" is unknown: " + e.getMessage());
            }
        }
        return allowed;
    }

    /**
     * Accepts connections on a bound socket and hands each to a new thread of the handler.
     */
    static final class SocketListener extends Thread {

        interface Handler {
            Thread create(Socket socket) throws IOException;
        }

        private final ServerSocket serverSocket;
        private final Handler handler;

        SocketListener(String name, ServerSocket serverSocket, Handler handler) {
            // The name carries the bound port: "Timestamp" on port 3000 gives "Timestamp-3000".
            super(name + "-" + serverSocket.getLocalPort());
            this.serverSocket = serverSocket;
            this.handler = handler;
        }

        @Override
        public void run() {
            // Runs until the server socket is closed; other failures are logged and accepting goes
            // on.
            while (!serverSocket.isClosed()) {
                Socket socket = null;
                try {
                    socket = serverSocket.accept();
                    handler.create(socket).start();
                } catch (IOException | RuntimeException e) {
                    Logger.logException(e);
                    // A socket whose handler thread could not be made or started is closed here,
                    // so it does not leak.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ce) {
                            Logger.logException(ce);
                        }
                    }
                }
            }
        }
    }
}
