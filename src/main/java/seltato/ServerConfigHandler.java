/*
 * Serves the server-configuration REST resource: reads of licence counters, server and JVM
 * diagnostics, log-level settings, the list of deleted or deactivated IDs and log file downloads,
 * plus updates of the log level and imports of init or config scripts. processGet checks the
 * caller's permission, then builds resultData from one or more section builders, each of which
 * repeats its own permission and organisation checks. processUpdate sends the request to
 * dispatchConfigUpdate by its "update" parameter. buildHtml later turns the resultData left by
 * processGet into an HTML page, so it relies on processGet having run first for the same request.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import welroren.log.bo.SecPKILogLevel;

public class ServerConfigHandler extends CertificateSettings {
    /**
     * Section names the request may select; getSectionNames hands out this same array, and
     * processGet and buildHtml match against these literals.
     */
    private static final String[] SECTION_NAMES = {"licence", "serverinfo", "loglevel", "deleteddeactivatedids"};

    @Override
    protected void processGet(AppContext smgr, Connection con) throws SQLException, ErrorCodeException {
        // Rejects a malformed request before any permission lookup or database work is done.
        if (isInvalidRequest())
            throw invalidRequestException();

        if (!accessChecker.isAllowed(RestPermissions.configurationMethods, smgr, con))
            throw new ErrorCodeException("User '"+accessChecker.getUserName()+"' is not allowed to get server configuration.", 403);

        // A log file download replaces the whole response, so no configuration section is added to
        // it.
        if (hasAction("download-logfile"))
        {
            Map<String, Object> dataMap = downloadLogFile(smgr, con);
            resultData = dataMap;
            return;
        }

        // Deleted or deactivated IDs are checked against the licence-info permission rather than a
        // configuration permission, and the result replaces resultData, even if other sections
        // were requested too.
        if (isSectionRequested("deleteddeactivatedids"))
        {
            if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.Licence.getLicenceInfo", (ProviderSupplier) smgr, con))
                throw new ErrorCodeException("User '"+accessChecker.getUserName()+"' is not allowed to get licence info.", 403);
            DeletedSecSignIdBl bl = BusinessLogicRegistry.getInstance(DeletedSecSignIdBl.class);
            resultData = bl.getDeletedDeactivatedIds(getQueryParameters(), con);
            return;
        }

        if (isSectionRequested("licence"))
        {
            Map<String, Object> licenceInfo = getLicenceWithCertificate(smgr, con);
            // When licence is the only section, the server info is merged into the licence map, so
            // the licence page also gets the server fields. getServerInfo still applies its own
            // permission check.
            if (isOnlySectionRequested("licence"))
            {
                resultData = licenceInfo;
                // add serverinfo details
                Map<String, Object> serverInfo = getServerInfo(smgr, con);
                resultData.putAll(serverInfo);
                return;
            }
            // With several sections requested, each builder merges into resultData in this order
            // (licence, serverinfo, loglevel). A later key overwrites an earlier one with the same
            // name.
            resultData.putAll(licenceInfo);
        }

        if (isSectionRequested("serverinfo"))
        {
            Map<String, Object> serverInfo = getServerInfo(smgr, con);
            if (isOnlySectionRequested("serverinfo"))
            {
                resultData = serverInfo;
                return;
            }
            resultData.putAll(serverInfo);
        }

        if (isSectionRequested("loglevel"))
        {
            Map<String, Object> loglevelInfo = getLogLevelDetails(smgr, con);
            if (isOnlySectionRequested("loglevel"))
            {
                resultData = loglevelInfo;
                return;
            }
            resultData.putAll(loglevelInfo);
        }

        // Reached when no section returned early, that is when none or several were requested; the
        // general configuration is merged last and wins on key clashes.
        Map<String, Object> configInfo = getServerConfiguration(smgr, con);
        resultData.putAll(configInfo);
    }

    @Override
    protected void processUpdate(AppContext smgr, Connection con) throws SQLException, StatusException, ErrorCodeException {
        // The map returned by the chosen update handler becomes the whole response body.
        Map<String, Object> dataMap = dispatchConfigUpdate(smgr, con);
        resultData = dataMap;
    }

    private Map<String, Object> downloadLogFile(AppContext smgr, Connection con) throws ErrorCodeException {

        // Downloading needs its own log-file permission on top of the configuration permission
        // already checked in processGet.
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get server log file.", 403);

        Long orgId = getOrgId();
        if (!smgr.isOrgAccessible(orgId, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to get server log file.", 403);

        String requestedLogFileName = getParameter(new String[]{"logfile"});
        Logger logger = Logger.getInstance();
        String logFileFullName;
        Path logFilePath;
        String logFileName;
        // With no "logfile" parameter, the logger's current file is sent.
        if (StringUtils.isEmpty(requestedLogFileName))
        {
            logFileFullName = logger.getLogFileName();
            logFilePath = Paths.get(logFileFullName);
            if (logFilePath != null) {
                logFileName = logFilePath.getFileName().toString();
            } else {
                logFileName = PathUtils.getFileName(logFileFullName);
            }
        }
        else
        {
            String logdir = logger.getLogFile().getAbsolutePath();
            // only the file name is used, so the path stays inside the log directory
            Path requestedName = Paths.get(requestedLogFileName).getFileName();
            // For example "../../x/server.log" becomes "server.log", which is joined to the log
            // directory as "<logdir>/server.log".
            logFileName = requestedName != null ? requestedName.toString() : requestedLogFileName;
            logFileFullName = logdir + "/" + logFileName;
            logFilePath = Paths.get(logFileFullName);
        }
        // Files that are already compressed are streamed as they are; every other file gets
        // setZip(true), and the "zip" flag in the response tells the client which case applies.
        boolean logFileIsCompressed = PathUtils.endsWithAnySuffix(logFileName, ".gz", ".zip", ".gzip");
        try {
            // Files.size runs before the stream is opened, so a missing file fails here (as an
            // IOException) before any stream exists.
            long length = Files.size(logFilePath);
            StreamFileContent content = new StreamFileContent(new FileInputStream(logFileFullName), length, "UTF-8", logFileName);
            if (!logFileIsCompressed)
                content.setZip(true);
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("logfile", content);
            dataMap.put("zip", !logFileIsCompressed);
            return dataMap;
        }
        catch (Exception e)
        {
            // Every failure, whether a missing file, an unreadable size or a failed stream,
            // reaches the caller as one internal error.
            throw internalError("Could not download log file", e);
        }
    }

    private Map<String, Object> getLogLevelDetails(AppContext smgr, Connection con) throws SQLException, ErrorCodeException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get server configuration loglevel details.", 403);

        Long orgId = getOrgId();
        if (!smgr.isOrgAccessible(orgId, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to get server configuration loglevel details.", 403);

        Map<String, Object> loglevelDetails = new HashMap<>();
        // A stored log-level row for this server takes precedence over the logger's running
        // settings.
        SecPKILogLevel currentLogLevel = smgr.getLogLevel(con, smgr.getServerId());
        if (currentLogLevel == null) {
            // no level stored yet: the level the server runs at, from its settings
            currentLogLevel = new SecPKILogLevel();
            currentLogLevel.setMaxLogLevel(Logger.getInstance().getMaxLogType());
            currentLogLevel.setJdbcDebugLevel(smgr.getServerOptions().getJdbcDebugLevel(0));
        }
        // The map always carries both level keys; the file details below are added only for
        // callers who also hold the log-file permission.
        loglevelDetails.put("loglevel", currentLogLevel.getMaxLogLevel());
        loglevelDetails.put("jdbcloglevel", currentLogLevel.getJdbcDebugLevel());

        if (accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", (ProviderSupplier) smgr, con)) {

            Logger logger = Logger.getInstance();
            // without file logging (welroren.log.file=off) the logger has no file to name or measure
            if (logger.getLogFileName() != null) {
                Path logFilePath = Paths.get(logger.getLogFileName());
                try {
                    loglevelDetails.put("logfilename", logger.getLogFileName());
                    loglevelDetails.put("logfilesize", Files.size(logFilePath));
                } catch (IOException e) {
                    Logger.logException(e);
                    // A size of -1 tells the client that the file name is known but its size could
                    // not be read.
                    loglevelDetails.put("logfilesize", -1L);
                }
            }
            boolean fileLoggerIsActive = smgr.getServerOptions().isLogFileActive();
            loglevelDetails.put("filelogactive", fileLoggerIsActive);
            if (fileLoggerIsActive)
            {
                String logfileName = smgr.getServerOptions().getLogFilename();
                // The configured log file name, after stripFileName, is used as a prefix to
                // collect the current log and its rotated siblings from the logger's directory.
                String baseName = PathUtils.stripFileName(logfileName);

                String[] logfiles = logger.getLogFile().list((dir, name) -> name.startsWith(baseName));
                // File.list returns null when the path is not a directory or cannot be read; the
                // key is then still present, with a null value.
                if (logfiles == null)
                    loglevelDetails.put("logfiles", null);
                else
                {
                    // The sort is lexicographic, so for example "server.log.10" comes before
                    // "server.log.2".
                    Arrays.sort(logfiles);
                    loglevelDetails.put("logfiles", Arrays.asList(logfiles));
                }
            }
        }
        return loglevelDetails;
    }

    /**
     * The result is cached per request (the cache is keyed by accessChecker) under "licenseInfo".
     * A forceRefresh of true skips the lookup but still stores the new map.
     */
    private Map<String, Object> getLicenceInfo(boolean forceRefresh, AppContext smgr, Connection con) throws ErrorCodeException, SQLException {

        // get license info
        Cache cache = CacheManager.getInstance().getOrCreateRequestCache(accessChecker, String.class, ResultMap.class);

        // do we have cached licence info already?
        if (!forceRefresh && cache.contains("licenseInfo"))
            return (Map<String, Object>) cache.get("licenseInfo");

        LicenceInformationRequest licenceRequest = new LicenceInformationRequest();
        UserIdService2 serverUserIdService = new UserIdService2(smgr, null);
        LicenceInformation licenseInfo;
        try {
            // Any failure of the licence lookup is wrapped into an ErrorCodeException carrying the
            // cause's message.
            licenseInfo = serverUserIdService.getLicenceInformation(con, licenceRequest);
        } catch (Exception e) {
            throw new ErrorCodeException("Could not get licence information: " + e.getMessage(), e);
        }

        ResultMap result = new ResultMap();
        result.put("totalaccounts", licenseInfo.getTotalAccounts());
        // A null available-accounts count is reported as the string "unlimited" instead of a
        // number.
        result.put("availableaccounts", licenseInfo.getAvailableAccounts() == null ? "unlimited" : licenseInfo.getAvailableAccounts());
        result.put("mobileaccounts", licenseInfo.getMobileAccounts());
        result.put("smartcardaccounts", licenseInfo.getSmartcardAccounts());
        result.put("pinaccounts", licenseInfo.getPinAccounts());
        result.put("externaluser", licenseInfo.getExternalUsers());
        result.put("activeexternaluser", licenseInfo.getActiveExternalUsers());
        result.put("siganddochash", licenseInfo.getSigAndDocHashes());
        result.put("verifiedsigs", licenseInfo.getVerifiedSigs());
        result.put("numpagesofverifiedsigs", licenseInfo.getNumPagesOfVerifiedSigs());
        result.put("verifiedemailsigs", licenseInfo.getVerifiedEmailSigs());
        result.put("createdsimplesigs", licenseInfo.getCreatedSimpleSigs());
        result.put("createdadvancedsigs", licenseInfo.getCreatedAdvancedSigs());
        result.put("rmtidentifications", licenseInfo.getRmtIdentifications());
        result.put("eididentifications", licenseInfo.getEidIdentifications());
        result.put("createdadvancedsealsigs", licenseInfo.getCreatedAdvancedSealSigs());
        result.put("createdqualifiedsealidsigs", licenseInfo.getCreatedQualifiedSealIdSigs());
        result.put("createdqualifiedsigs", licenseInfo.getCreatedQualifiedSigs());
        result.put("createdqualifiedsealsigs", licenseInfo.getCreatedQualifiedSealSigs());
        // Local signatures are the sum of the five advanced and qualified counters above; for
        // example 3 + 1 + 0 + 2 + 4 gives 10.
        result.put("createdlocalsigs", licenseInfo.getCreatedAdvancedSigs() + licenseInfo.getCreatedAdvancedSealSigs() + licenseInfo.getCreatedQualifiedSealIdSigs() + licenseInfo.getCreatedQualifiedSigs() + licenseInfo.getCreatedQualifiedSealSigs());
        result.put("createdsimplermtsigs", licenseInfo.getCreatedSimpleRmtSigs());
        result.put("createdadvancedrmtsigs", licenseInfo.getCreatedAdvancedRmtSigs());
        result.put("createdqualifiedrmtsigs", licenseInfo.getCreatedQualifiedRmtSigs());
        result.put("createdqualifiedrmtsealsigs", licenseInfo.getCreatedQualifiedRmtSealSigs());
        // Remote signatures are the sum of the four remote counters; for example 5 + 2 + 1 + 0
        // gives 8.
        result.put("createdremotesigs", licenseInfo.getCreatedSimpleRmtSigs() + licenseInfo.getCreatedAdvancedRmtSigs() + licenseInfo.getCreatedQualifiedRmtSigs() + licenseInfo.getCreatedQualifiedRmtSealSigs());
        result.put("createdsigs", licenseInfo.getCreatedSigs());
        result.put("createdemailsigs", licenseInfo.getCreatedEmailSigs());
        result.put("secrouterlogins", licenseInfo.getSecRouterLogins());
        result.put("secsignidlogins", licenseInfo.getSecSignIdLogins());
        result.put("passwordlogins", licenseInfo.getPasswordLogins());
        result.put("fidologins", licenseInfo.getFidoLogins());
        result.put("totplogins", licenseInfo.getTotpLogins());
        result.put("mailotplogins", licenseInfo.getMailOtpLogins());
        result.put("sms", licenseInfo.getSmsCount());
        result.put("deactivateddeletedids", licenseInfo.getDeactivatedDeletedIds());
        LicenceConfig accountManager = smgr.getAccountManager();
        result.put("allowedusers", accountManager.getAllowedUsers());
        result.put("allowedexternaluser", accountManager.getAllowedExternalUsers());
        // The date is formatted with the JVM's default locale and time zone. A missing start date
        // is sent as an empty string, not null.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date firstDayOfCountYear = licenseInfo.getCountYearStart();
        result.put("countyearstart", null == firstDayOfCountYear ? "" : dateFormat.format(firstDayOfCountYear));

        Map<String, Object> cachedResult = (Map<String, Object>)cache.put("licenseInfo", result);

        return cachedResult;
    }

    /**
     * Builds the diagnostics map on top of getServerConfiguration, adding server id, JVM and OS
     * properties, memory, host, sockets, disks, system properties, database connections and
     * threads.
     */
    private Map<String, Object> getServerInfo(AppContext smgr, Connection con) throws ErrorCodeException, SQLException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get server info.", 403);

        Long orgId = getOrgId();
        if (!smgr.isOrgAccessible(orgId, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to get server info.", 403);

        Map<String, Object> serverConfig = getServerConfiguration(smgr, con);

        AppContext.ensureInitialized();
        serverConfig.put("serverid", smgr.getServerId());

        serverConfig.put("java.vm.vendor", System.getProperty("java.vm.vendor"));
        serverConfig.put("java.vm.name", System.getProperty("java.vm.name"));
        serverConfig.put("java.vm.version", System.getProperty("java.vm.version"));
        serverConfig.put("java.runtime.version", System.getProperty("java.runtime.version"));
        serverConfig.put("java.vm.specification.vendor", System.getProperty("java.vm.specification.vendor"));
        serverConfig.put("os.name", System.getProperty("os.name"));
        serverConfig.put("os.arch", System.getProperty("os.arch"));
        serverConfig.put("os.version", System.getProperty("os.version"));
        serverConfig.put("serverroot", System.getProperty("user.dir"));
        Logger logger = Logger.getInstance();
        serverConfig.put("logdir", logger.getLogFile() == null ? null : logger.getLogFile().getAbsolutePath());
        serverConfig.put("logfile", logger.getLogFileName());

        Runtime runtime = Runtime.getRuntime();
        serverConfig.put("freemem", runtime.freeMemory());
        // The "mb" values divide the byte count by 1,000,000 (decimal megabytes, truncated); for
        // example 2,500,000,000 bytes gives 2500.
        serverConfig.put("freememmb", runtime.freeMemory() / 1000000);
        serverConfig.put("totalmem", runtime.totalMemory());
        serverConfig.put("totalmemmb", runtime.totalMemory() / 1000000);
        serverConfig.put("maxmem", runtime.maxMemory());
        serverConfig.put("maxmemmb", runtime.maxMemory() / 1000000);
        serverConfig.put("numofcpus", runtime.availableProcessors());

        OperatingSystemMXBean osMbean = ManagementFactory.getOperatingSystemMXBean();
        // The same processor count is read a second time from the OS MXBean, under its own key.
        serverConfig.put("numofcpus2", osMbean.getAvailableProcessors());
        // The JDK returns a negative load average when the platform cannot provide one.
        serverConfig.put("systemloadavg", osMbean.getSystemLoadAverage());

        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            serverConfig.put("hostname", inetAddress.getHostName());
            serverConfig.put("hostaddress", inetAddress.getHostAddress());
        }
        catch (UnknownHostException e) {
            Logger.logException(e);
            // The host keys are still set, to null, so the response always has them even when the
            // local host name cannot be resolved.
            serverConfig.put("hostname", null);
            serverConfig.put("hostaddress", null);
        }

        // count() only sets the list's starting capacity; the iterator decides how many entries
        // there are.
        List<Map<String, Object>> openports = new ArrayList<>(SocketThreadRegistry.count());
        Iterator<ServerSocket>	iter = SocketThreadRegistry.iterateSockets();
        while (iter.hasNext()) {
            ServerSocket serverSocket = iter.next();
            Map<String, Object> sockInfo = new HashMap<>();
            sockInfo.put("thread", SocketThreadRegistry.getThreadName(serverSocket));
            sockInfo.put("servername", SocketThreadRegistry.getServerName(serverSocket));
            sockInfo.put("address", serverSocket.getInetAddress());
            sockInfo.put("port", serverSocket.getLocalPort());
            // Bound and open are sent as 1 or 0 rather than booleans; open is the inverse of
            // isClosed.
            sockInfo.put("bound", serverSocket.isBound() ? 1 : 0);
            sockInfo.put("open", serverSocket.isClosed() ? 0 : 1);

            openports.add(sockInfo);
        }

        serverConfig.put("openports", openports);

        File roots[] = File.listRoots();
        List<Map<String, Object>> rootsList = new ArrayList<>(roots.length);
        for (File root : roots) {
            Map<String, Object> rootInfo = new HashMap<>();
            rootInfo.put("root", root.getAbsolutePath());
            rootInfo.put("totalspace", root.getTotalSpace());
            rootInfo.put("totalspacemb", root.getTotalSpace() / 1000000);
            rootInfo.put("freespace", root.getFreeSpace());
            rootInfo.put("freespacemb", root.getFreeSpace() / 1000000);
            rootInfo.put("usablespace", root.getFreeSpace());
            rootInfo.put("usablespacemb", root.getFreeSpace() / 1000000);
            rootsList.add(rootInfo);
        }

        serverConfig.put("fileroots", rootsList);

        Properties systemProperties = System.getProperties();
        Map<String, Object> sysPropList = new HashMap<>();
        // Keys are turned into strings with String.valueOf, because Properties allows keys that
        // are not strings.
        systemProperties.forEach( (key, value) -> sysPropList.put(String.valueOf(key), value));

        serverConfig.put("systemproperties", sysPropList);

        // Every pooled connection of the best pool manager is listed, across all of its pools.
        List<Map<String, Object>> openDbConns = new ArrayList<>(16);

        Iterator<ConnectionPool> iterConnPool = ConnectionPoolManager.getBest().iteratePools();
        while (iterConnPool.hasNext()) {
            ConnectionPool connPool = iterConnPool.next();
            Iterator<TrackedConnection> iterDbConn = connPool.iterateConnections();
            while (iterDbConn.hasNext()) {
                TrackedConnection dbConn = iterDbConn.next();
                Map<String, Object> connInfo = new HashMap<>();
                connInfo.put("pool", connPool.getName());
                connInfo.put("identifier", dbConn.getDescription());
                connInfo.put("age", dbConn.getAge());
                connInfo.put("createdtime", dbConn.getCreationTime());
                long timeSinceUsage = dbConn.getTimeSinceUsage();
                connInfo.put("agefetch", timeSinceUsage);
                long idleTime = dbConn.getIdleTime();
                connInfo.put("ageidle", idleTime);
                // For example, with a time since usage of 200 and an idle time of 5000 the
                // connection is reported as in use; when the two are equal it is not.
                connInfo.put("currentlyused", timeSinceUsage < idleTime);
                connInfo.put("thread", dbConn.getLabel());
                // Closed connections get a marker string instead of metadata and catalog, which
                // are only read from open connections.
                if (dbConn.isClosed()) {
                    connInfo.put("metadata", "isClosed");
                    connInfo.put("catalog", null);
                }
                else {
                    connInfo.put("metadata", dbConn.getMetaData());
                    connInfo.put("catalog", dbConn.getCatalog());
                }


                openDbConns.add(connInfo);
            }
        }

        serverConfig.put("dbconns", openDbConns);

        ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();


        // Only the current thread's group and its subgroups are listed; activeCount is an estimate
        // taken at the moment of the call.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        serverConfig.put("numofthreads", (long)root.activeCount());
        Thread[] threads = new Thread[root.activeCount()];
        root.enumerate(threads);
        List<Map<String, Object>> threadInfoList = new ArrayList<>(threads.length);
        for (Thread thread: threads) {
            Map<String, Object> threadInfo = new HashMap<>();
            threadInfo.put("id", thread.getId());
            threadInfo.put("name", thread.getName());
            threadInfo.put("daemon", thread.isDaemon() ? 1 : 0);
            threadInfo.put("priority", thread.getPriority());
            threadInfo.put("state", String.valueOf(thread.getState()));
            ThreadGroup threadGroup = thread.getThreadGroup();
            if (threadGroup != null)
                threadInfo.put("groupname", threadGroup.getName());
            else
                threadInfo.put("groupname", "---");

            // getThreadInfo returns null for a thread that has ended or is not found, in which
            // case the wait and block keys are left out.
            ThreadInfo extendedInfo = threadMxBean.getThreadInfo(thread.getId());
            if (extendedInfo != null) {
                threadInfo.put("waitingon", extendedInfo.getLockInfo());
                // Wait and block times are the per-thread total time multiplied by the count the
                // MXBean reports.
                threadInfo.put("waittime", extendedInfo.getWaitedTime() * extendedInfo.getWaitedCount());
                threadInfo.put("blockedtime", extendedInfo.getBlockedTime() * extendedInfo.getBlockedCount());
            }

            // CPU and user times are converted from nanoseconds to milliseconds as floats; for
            // example 2,500,000 ns gives 2.5. The MXBean reports -1 when the measurement is
            // unavailable, which comes out here as -1.0E-6.
            threadInfo.put("usertime", threadMxBean.getThreadUserTime(thread.getId())/ 1000000.0f);
            threadInfo.put("cputime", threadMxBean.getThreadCpuTime(thread.getId())/ 1000000.0f);
            threadInfoList.add(threadInfo);
        }

        // Deadlock results are only written to the verbose log and are not put into the response.
        long[] deadLockedThreads = threadMxBean.findDeadlockedThreads();
        long[] monitorDeadLockedThreads = threadMxBean.findMonitorDeadlockedThreads();
        Logger.logVerbose("deadLockedThreads: " + Arrays.toString(deadLockedThreads));
        Logger.logVerbose("monitorDeadLockedThreads: " + Arrays.toString(monitorDeadLockedThreads));

        serverConfig.put("threads", threadInfoList);

        return serverConfig;
    }

    private Map<String, Object> getLicenceWithCertificate(AppContext smgr, Connection con) throws ErrorCodeException {
        //Collect all the information which will be shown on the page

        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.Licence.getLicenceInfo", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get licence info.", 403);

        Long orgId = getOrgId();
        if (!smgr.isOrgAccessible(orgId, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to get licence info.", 403);

        try {
            // Forces a fresh licence lookup, so the licence page never shows counters cached
            // earlier in the same request.
            Map<String, Object> licenseInfo = getLicenceInfo(true, smgr, con);

            // Only the first TLS server certificate of the first group, index (0, 0), is attached,
            // as raw file bytes.
            String certfilename = smgr.getServerOptions().getTlsServerCertFileName(0, 0);
            if (certfilename != null)
                try {
                    byte[] certBuffer = FileUtil.readFile(certfilename);
                    if (certBuffer != null)
                        licenseInfo.put("tlscertificate", certBuffer);
                }
                catch (java.io.IOException e) {
                    throw new ErrorCodeException("Could not read TLS certificate to get expiration date: " + e.getMessage(), e);
                }

            licenseInfo.put("licensefile", smgr.getAccountManager().toString());

            return licenseInfo;
        }
        catch (Exception e)
        {
            // Any failure inside the try, including the ErrorCodeException for an unreadable
            // certificate, is rewrapped as a 500 that keeps only the message and the cause.
            throw new ErrorCodeException(e.getMessage(), 500, e);
        }
    }

    private Map<String, Object> dispatchConfigUpdate(AppContext smgr, Connection con) throws SQLException, StatusException, ErrorCodeException {
        // Matching ignores case, so "LogLevel" and "loglevel" take the same branch; "initscript"
        // and "configscript" both run the script import.
        String update = getParameter(new String[] { "update" }).toLowerCase();
        switch (update) {
            case "loglevel":
                return updateLogLevel(smgr, con);
            case "initscript":
            case "configscript":
                return importConfigScript(smgr, con);
            default:
                throw badRequestException();
            }
    }


    /**
     * The uploaded script is taken from the "initscript" parameter whichever update name selected
     * this branch.
     */
    private Map<String, Object> importConfigScript(AppContext smgr, Connection con) throws ErrorCodeException {

        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to read in a config/init script for the server configuration.", 403);

        try {
            Long orgId = getOrgId();
            if (!smgr.isOrgAccessible(orgId, con))
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to read in a config/init script for the server configuration.", 403);

            Map<String, Object> jsonMap = new HashMap<>();
            ArrayList<JobStatusRecord> jobs = new ArrayList<>();
            // read in uploaded file and execute commands
            String uploadedScript = getParameter(new String[]{"initscript"});
            if (uploadedScript != null && !uploadedScript.isEmpty()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(uploadedScript.getBytes(StandardCharsets.UTF_8));
                String line = StreamUtils.readLine(bais);
                while (null != line) {
                    String cmd = line.trim();
                    // Lines are trimmed first, so indented comments and lines of only spaces are
                    // skipped as well.
                    if (!(cmd.startsWith("#") || cmd.isEmpty())) {
                        JobStatusRecord jsr = new JobStatusRecord();
                        jsr.setJobName(cmd);
                        jsr.setDone(false);
                        jobs.add(jsr);

                    }
                    line = StreamUtils.readLine(bais);
                }
                // A script with only comments or blank lines returns an empty map without running
                // the executor or refreshing server state.
                if (jobs.isEmpty())
                    return jsonMap;

                Long sId = getOrgId();
                InitCommandExecutor ice = new InitCommandExecutor(getAuthContext());
                // The executor is expected to mark the jobs that succeed as done; the status of
                // each job is read back from the same list afterwards.
                ice.executeCommands(jobs, sId, con);

                ArrayList<Map<String, Object>> tasks = new ArrayList<>();
                for (JobStatusRecord job : jobs) {
                    if (!job.isDone()) {
                        Map<String, Object> stateRecord = new HashMap<>();
                        stateRecord.put("task", job.getJobName());
                        stateRecord.put("status", job.getStatus());
                        tasks.add(stateRecord);
                    }
                }

                // Server state is refreshed after execution even when some commands failed.
                refreshServerState();

                // "error" holds the count of unfinished commands; for example 5 commands with 2
                // left undone give error 2 and two task entries. A fully successful run returns an
                // empty map.
                if (!tasks.isEmpty()) {
                    jsonMap.put("error", tasks.size());
                    jsonMap.put("tasks", tasks);
                }
            }
            return jsonMap;

        }
        catch (Exception e)
        {
            // Every exception in the try, including the organisation check's 403, reaches the
            // caller as a 400 with this message.
            throw new ErrorCodeException("Cannot import uploaded init script", 400, e);
        }
    }

    private Map<String, Object> updateLogLevel(AppContext smgr, Connection con) throws ErrorCodeException, StatusException, SQLException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration", (ProviderSupplier) smgr, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update the loglevel configuration.", 403);

        Long orgId = getOrgId();
        if (!smgr.isOrgAccessible(orgId, con))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' of org " + orgId + " is not allowed to update the loglevel configuration.", 403);

        SecPKILogLevel logLevel = new SecPKILogLevel();
        // Both levels must be present and numeric; Integer.valueOf throws NumberFormatException
        // otherwise, and that exception is not caught here.
        logLevel.setMaxLogLevel(Integer.valueOf(getParameter(new String[]{"loglevel"})));
        logLevel.setJdbcDebugLevel(Integer.valueOf(getParameter(new String[]{"jdbcloglevel"})));
        logLevel.setActive(true);
        logLevel.setSecPKIServerId(smgr.getServerId());

        try {
            LogLevelDao updater = new LogLevelDao(smgr, getAuthContext());

            // With no stored row for this server a row is inserted; otherwise the row is updated,
            // with the filter on this server's id.
            if (smgr.getLogLevel(con, smgr.getServerId()) == null)
                updater.insert(logLevel, con);
            else {
                SecPKILogLevel filter = new SecPKILogLevel();
                filter.setSecPKIServerId(smgr.getServerId());
                long changedRows = updater.update(logLevel, filter, con);
                // Exactly one row must change; zero or several changed rows are treated as a
                // server error, and the in-memory level is then left unchanged.
                if (1 != changedRows)
                    throw new ErrorCodeException("The loglevel update in the database has changed " + changedRows + " rows instead of 1.", 500);
            }

            // The running log level is changed only after the database write has succeeded, so
            // memory never runs ahead of the stored row.
            smgr.setLogLevel(logLevel);
        } catch (BoException e) {
            Logger.logException(e, "Cannot update loglevel in database");
            throw internalError("Cannot update loglevel in database", e);
        }

        // return empty response
        return new HashMap<>();
    }

    @Override
    public StringBuilder buildHtml() {
        // The page is chosen by the single section requested; several sections or none fall
        // through to the full configuration page.
        if (isOnlySectionRequested("licence"))
            return buildLicensePage();

        if (isOnlySectionRequested("deleteddeactivatedids"))
            return renderTable(resultData, "deleteddeactivatedids", true);

        if (isOnlySectionRequested("serverinfo"))
            return buildServerInfoPage();


        return buildConfigPage();
    }

    @Override
    protected String[] getSectionNames() {
        return SECTION_NAMES;
    }

    private StringBuilder buildConfigPage()
    {
        // The configuration page is six dialog and detail patterns joined in this fixed order
        // before any placeholder is filled.
        StringBuilder html = loadPattern("pattern/pattern_serverconfig_idprofileconf_dialog.html");
        html.append(loadPattern("pattern/pattern_serverconfig_deletionsettings_dialog.html"));
        html.append(loadPattern("pattern/pattern_serverconfig_4eyesconf_dialog.html"));
        html.append(loadPattern("pattern/pattern_serverconfig_userconfig_dialog.html"));
        html.append(loadPattern("pattern/pattern_serverconfig_details.html"));
        html.append(loadPattern("pattern/pattern_serverconfig_contactdirconf_dialog.html"));


        Map<String, Object> map = resultData;
        // the placeholders that the result does not fill are shown empty, but the page's CSRF token
        Map<String, String> values = toPlaceholders(map);
        // Placeholders are blanked before they are filled, so only values present in the result
        // survive; the CSRF token is kept for its own later substitution.
        html.replace(0, html.length(), TemplateRenderer.PLACEHOLDER.matcher(html)
                .replaceAll(p -> values.containsKey(p.group()) || p.group().equals(TemplateRenderer.CSRF_TOKEN) ? p.group() : ""));
        StringUtils.fillPlaceholders(html, toPlaceholders(map));
        return html;
    }

    private StringBuilder buildLicensePage()
    {
        StringBuilder html = loadPattern("pattern/pattern_serverconfig_licenseinfo.html");

        Map<String, Object> map = resultData;
        StringUtils.fillPlaceholders(html, toPlaceholders(map));
        return html;
    }

    private StringBuilder buildServerInfoPage()
    {
        StringBuilder html = loadPattern("pattern/pattern_serverconfig_serverinfo.html");

        Map<String, Object> map = resultData;
        // Scalar values are filled first; the table placeholders below then get HTML tables built
        // from the list and map values stored under those keys.
        StringUtils.fillPlaceholders(html, toPlaceholders(map));

        Map<String, String> placeholder = new HashMap<>();
        // These casts rely on getServerInfo having stored these keys as lists of maps, and
        // systemproperties as a map.
        placeholder.put("%filerootlist%", renderTable((List<Map<String, Object>>)map.get("fileroots"), "serverinfo_fileroots", true).toString());
        placeholder.put("%threadlist%", renderTable((List<Map<String, Object>>)map.get("threads"), "serverinfo_threads", true).toString());
        placeholder.put("%opendbconnlist%", renderTable((List<Map<String, Object>>)map.get("dbconns"), "serverinfo_dbconn", true).toString());
        placeholder.put("%serversocketlist%", renderTable((List<Map<String, Object>>)map.get("openports"), "serverinfo_serversocket", true).toString());
        placeholder.put("%systempropertieslist%", renderTable((Map<String, Object>) map.get("systemproperties"), "serverinfo_systemprops", true).toString());

        StringUtils.replacePlaceholders(html, placeholder, false);
        return html;
    }

    /**
     * Supplies certificate property names and file names for one TLS server group, passing its
     * group index together with the requested certificate index to ServerOptions.
     */
    private static class ConfigLookupSettings implements SoftKeyToken.CertificateSource {
        private ServerOptions config;
        private int groupIndex;

        @Override
        public String getPropertyName(int certIndex)
        {
            return ServerOptions.tlsServerCertPropertyName(groupIndex, certIndex);
        }

        @Override
        public String getCertificateFileName(int certIndex)
        {
            return config.getTlsServerCertFileName(groupIndex, certIndex);
        }
    }

    /**
     * Supplies the mobile signature API certificate; only certificate index 0 exists, and every
     * other index gives null for both the property name and the file name.
     */
    private static class MobileSignatureSettings implements SoftKeyToken.CertificateSource {
        private ServerOptions config;

        @Override
        public String getPropertyName(int certIndex) {
            return certIndex == 0 ? "secappserver.mobile.signature.api.certfilename" : null;
        }

        @Override
        public String getCertificateFileName(int certIndex)
        {
            return certIndex == 0 ? config.getMobileSignatureApiCertFileName() : null;
        }
    }

    private static class ResultMap extends HashMap<String, Object>
    {
        // value type of the licence info cache
    }
}
