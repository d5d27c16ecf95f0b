package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base of the REST resources for server settings that are read and written in sections. The
 * sections of a request are named by the path parameters or by the "section" value (several
 * separated by commas), e.g. GET /rest/v1/ServerConfiguration/licence. A GET fills
 * {@link #resultData} through {@link #processGet}, a POST or PUT through {@link #processUpdate};
 * HTML requests get the page of {@link #buildHtml()}.
 */
public abstract class CertificateSettings extends RestRequestHandler {

    /**
     * The JDBC driver class of each database type that the server can use.
     */
    private static final String[][] JDBC_DRIVERS = {
        {"mysql", "com.mysql.cj.jdbc.Driver"},
        {"mariadb", "org.mariadb.jdbc.Driver"},
        {"sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver"},
        {"oracle", "oracle.jdbc.OracleDriver"},
        {"postgresql", "org.postgresql.Driver"}
    };

    /**
     * The data of the request, handed out as result.
     */
    protected Map<String, Object> resultData = new HashMap<>();

    /**
     * Reads the requested sections into {@link #resultData}.
     */
    protected abstract void processGet(AppContext appContext, Connection connection)
            throws SQLException, ErrorCodeException;

    /**
     * Writes the posted settings and puts the answer into {@link #resultData}.
     */
    protected abstract void processUpdate(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException;

    /**
     * @return The HTML page of the result.
     */
    public abstract StringBuilder buildHtml();

    /**
     * @return The names of the sections a request can name.
     */
    protected abstract String[] getSectionNames();

    @Override
    protected Set<Integer> getAllowedMethods() {
        return GET_POST_PUT_METHODS;
    }

    @Override
    protected void executeGet(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // A new map per call, so nothing from an earlier call on this object ends up in the
        // result.
        resultData = new HashMap<>();
        processGet(ds, dbConn);
        // This is set only after processing succeeds; if processGet throws, resultMap keeps its
        // earlier value.
        resultMap = resultData;
    }

    @Override
    protected void executePost(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        resultData = new HashMap<>();
        processUpdate(ds, dbConn);
        resultMap = resultData;
    }

    @Override
    protected void executePut(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // PUT does exactly what POST does.
        executePost(ds, dbConn);
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        return buildHtml();
    }

    /**
     * @return The sections named by the request, in their order; empty if none is named.
     */
    protected Set<String> getRequestedSections() {
        // Path parameters come first, then the "section" value. The set drops repeats and keeps
        // the first order; e.g. path "licence" with section "Licence, smtp" gives licence, smtp.
        Set<String> sections = new LinkedHashSet<>();
        for (int i = 0; i < getParamCount(); i++) {
            addSections(sections, getParam(i));
        }
        addSections(sections, getParameter("section"));
        return sections;
    }

    private static void addSections(Set<String> sections, String names) {
        if (names == null) {
            return;
        }
        // Empty pieces are dropped, so "a,,b" gives a and b.
        for (String name : names.split(",")) {
            String trimmed = name.trim().toLowerCase();
            if (!trimmed.isEmpty()) {
                sections.add(trimmed);
            }
        }
    }

    /**
     * @param section
     *            The name of a section.
     * @return True if the request names this section.
     */
    protected boolean isSectionRequested(String section) {
        // Parses the request again on every call.
        return getRequestedSections().contains(section.toLowerCase());
    }

    /**
     * @param section
     *            The name of a section.
     * @return True if the request names this section and no other.
     */
    protected boolean isOnlySectionRequested(String section) {
        Set<String> sections = getRequestedSections();
        // With no section named, this is false.
        return sections.size() == 1 && sections.contains(section.toLowerCase());
    }

    /**
     * @return True if the request names a section that is not one of {@link #getSectionNames()}.
     */
    protected boolean isInvalidRequest() {
        // Requested names are lower case while known names are compared as given, so
        // getSectionNames must list lower-case names, or those names never match.
        List<String> known = Arrays.asList(getSectionNames());
        // A request that names no section is not invalid.
        for (String section : getRequestedSections()) {
            if (!known.contains(section)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The exception for a request that names an unknown section, with HTTP status 400.
     */
    protected ErrorCodeException invalidRequestException() {
        return new ErrorCodeException("Unknown section in REST url '" + getFullPath() + "'. Known sections: "
                + Arrays.toString(getSectionNames()) + ".", 400);
    }

    /**
     * The general configuration of this server: its name, id and version, the addresses and ports
     * it serves, the licence file and the JDBC drivers.
     *
     * @return A new modifiable map.
     */
    protected Map<String, Object> getServerConfiguration(AppContext appContext, Connection connection) {
        ServerOptions options = appContext.getServerOptions();
        Map<String, Object> config = new HashMap<>();
        config.put("servername", appContext.getServerName());
        config.put("serverid", appContext.getServerId());
        config.put("version", SessionServer.getVersion());
        config.put("webserveraddress", options.getWebServerAddress());
        config.put("webserverport", options.getWebServerPort());
        config.put("webservertlsaddress", options.getWebServerTlsAddress());
        config.put("webservertlsport", options.getWebServerTlsPort());
        config.put("secsignidbaseurl", options.getSecSignIdBaseUrl());
        config.put("secsignidserverport", options.getSecSignIdServerPort());
        config.put("licencefile", options.getLicence());
        config.put("jdbcdrivers", getJdbcDriverInfo());
        return config;
    }

    /**
     * @return The exception for a request whose "update" value names no known update, with HTTP
     *         status 400.
     */
    protected ErrorCodeException badRequestException() {
        return unknownPostedValueError("update");
    }

    /**
     * Reads the state that init commands change in the database again: the log level of this
     * server and the trust store of the certificate chain validator. Uses its own connection;
     * failures are logged.
     */
    protected void refreshServerState() {
        AppContext appContext = AppContext.getInstance();
        Connection connection = null;
        try {
            // Uses a connection of its own and commits it here, apart from the request's
            // transaction.
            connection = appContext.openConnection();
            welroren.log.bo.SecPKILogLevel level = appContext.getLogLevel(connection, appContext.getServerId());
            if (level != null) {
                appContext.setLogLevel(level);
            }
            // This runs after the log level is set, so a failure here still leaves the new log
            // level in effect.
            appContext.reinitCertChainValidator(connection);
            appContext.commit(connection);
        } catch (Exception e) {
            // Exceptions stop here and never reach the caller.
            appContext.rollbackAndLog(connection, "Could not refresh the server state", e);
        } finally {
            appContext.close(connection);
        }
    }

    /**
     * @param action
     *            The name of an action, e.g. "download-logfile".
     * @return True if the "action" value of the request is this action.
     */
    protected boolean hasAction(String action) {
        // A missing action value gives false, since equalsIgnoreCase(null) is false.
        return action.equalsIgnoreCase(getParameter("action"));
    }

    /**
     * @return All values sent with the request.
     */
    protected Map<String, Object> getQueryParameters() {
        return getParameters();
    }

    /**
     * Renders rows into the list templates of the named table.
     */
    protected StringBuilder renderTable(List<Map<String, Object>> rows, String tableName, boolean singleTemplate) {
        return renderList(rows, tableName, singleTemplate);
    }

    /**
     * Renders a map into the templates of the named table.
     */
    protected StringBuilder renderTable(Map<String, Object> values, String tableName, boolean renderRest) {
        return renderMap(values, tableName, renderRest);
    }

    /**
     * @return The values as template placeholders: each key as "%key%", each value as text.
     */
    protected Map<String, String> toPlaceholders(Map<String, Object> values) {
        return DashboardLoginRouter.toTemplateMap(values);
    }

    /**
     * Writes settings into the configuration file of the server. The caller reloads the
     * configuration afterwards.
     *
     * @param settings
     *            The settings by property name.
     * @param appContext
     *            The application context.
     * @param connection
     *            (can be null) The database connection of the request.
     * @throws StatusException
     *             If the configuration file cannot be read or written.
     */
    public static void saveSettings(Map<String, String> settings, AppContext appContext, Connection connection)
            throws StatusException {
        String fileName = DatabaseConfigLoader.getConfigFileName();
        // Without a loaded configuration file, nothing is written.
        if (fileName == null) {
            throw new StatusException("Cannot save settings " + settings.keySet()
                    + " since no configuration file has been loaded.");
        }
        File file = new File(fileName);
        Properties properties = new Properties();
        // A missing file starts from empty properties; the write below creates it.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new StatusException("Cannot read the configuration file " + fileName + ": " + e.getMessage(), e);
            }
        }
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // A null value removes the setting.
            if (entry.getValue() == null) {
                properties.remove(entry.getKey());
            } else {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
        // store rewrites the whole file: its comments are lost, key order is not kept, and a date
        // line is written at the top.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new StatusException("Cannot write the configuration file " + fileName + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Saved the settings " + settings.keySet() + " into the configuration file " + fileName + ".");
    }

    /**
     * Tells for each database type whether its JDBC driver can be loaded.
     *
     * @return For each database type a map with "name" (the type), "value" (the driver class) and
     *         "enabled" ("true" if the driver class is on the class path).
     */
    public static Map<String, Map<String, String>> getJdbcDriverInfo() {
        // The LinkedHashMap keeps the order of JDBC_DRIVERS.
        Map<String, Map<String, String>> info = new LinkedHashMap<>();
        for (String[] driver : JDBC_DRIVERS) {
            Map<String, String> driverMap = new HashMap<>();
            driverMap.put("name", driver[0]);
            driverMap.put("value", driver[1]);
            boolean enabled;
            try {
                // With initialize false, this only checks that the class can be loaded, without
                // running its static initializer. A class that is present but has missing
                // dependencies counts as disabled through the LinkageError.
                Class.forName(driver[1], false, CertificateSettings.class.getClassLoader());
                enabled = true;
            } catch (ClassNotFoundException | LinkageError e) {
                enabled = false;
            }
            // Stored as the text "true" or "false".
            driverMap.put("enabled", String.valueOf(enabled));
            info.put(driver[0], driverMap);
        }
        return info;
    }
}
