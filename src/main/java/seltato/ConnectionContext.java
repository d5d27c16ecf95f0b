package seltato;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.sql.ConnectionPoolDataSource;

import welroren.bo.EMailPttrnType;
import welroren.bo.Language;
import welroren.common.PropertyUtil;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.UserIdType;

/**
 * The settings of one database connection ID and what is done with them outside the business
 * logic: connection properties, setup of a new database (database, user, tables) and the check
 * that a pooled connection still works.
 */
public class ConnectionContext {

    /**
     * The first id that the database generates. The ids below are those of the rows that the
     * program inserts itself (organisation 1, the types of user-id-types.txt, use-types.txt,
     * login-use-cases.txt and email-pattern-types.txt), and the business objects refuse them as
     * missing where an id must name a generated row (BlkSgnPStepSigner, WflPfBSSgnDocSgn).
     */
    static final long FIRST_GENERATED_ID = 1000;

    private final String databaseId;
    /**
     * Volatile because the thread creating the tables sets it while connection checks read it
     * through isVersionCheckDisabled.
     */
    private volatile boolean tableCreation;

    public ConnectionContext(String databaseId) {
        this.databaseId = databaseId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    private ServerOptions options() {
        // Looked up on every call, so this object keeps no copy of the settings.
        return AppContext.getInstance().getServerOptions();
    }

    private DatabaseAccess databaseAccess() {
        return AppContext.getInstance().getDatabaseAccessFor(databaseId);
    }

    public String describe() {
        return " (connection ID \"" + databaseId + "\")";
    }

    private String url() {
        return options().getUrlProtocolForPrefix(databaseId);
    }

    private int dbType() {
        String type = options().getDbType(databaseId);
        // Without a configured type, MariaDB is assumed. The type is trimmed and lower-cased
        // first, so " MySQL " maps like "mysql".
        return SqlDatabaseAccess.dbTypeOf(type == null ? "mariadb" : type.trim().toLowerCase());
    }

    // ================= credentials and connection properties ============================

    /**
     * @return true if the settings give a user name for this connection ID
     */
    public boolean hasUser() {
        try {
            return options().getDbUserName(databaseId) != null;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * @return true if the settings give a password for this connection ID
     */
    public boolean hasPassword() {
        try {
            return options().getDbPassword(databaseId) != null;
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * @return true if user name or password of this connection ID are missing, so that the
     *         database user still has to be created
     */
    public boolean needsCredentials() {
        // A failure to read the settings counts as missing credentials.
        try {
            return options().getDbUserName(databaseId) == null || options().getDbPassword(databaseId) == null;
        } catch (IOException e) {
            Logger.logException(e);
            return true;
        }
    }

    /**
     * Adds the SSL settings of the connection ID to the driver properties.
     */
    public void applyConnectionProperties(ServerOptions config, String poolName, PropertyUtil props) {
        // The settings are read for poolName, not for this object's connection ID. Empty or null
        // values are left out, so the driver's defaults apply to them.
        putIfSet(props, "sslMode", config.getSslMode(poolName));
        putIfSet(props, "keyStore", config.getSslKeyStore(poolName));
        putIfSet(props, "keyStoreType", config.getSslKeyStoreType(poolName));
        putIfSet(props, "keyStorePassword", config.getSslKeyStorePassword(poolName));
        putIfSet(props, "trustStore", config.getSslTrustStore(poolName));
        putIfSet(props, "trustStoreType", config.getSslTrustStoreType(poolName));
        putIfSet(props, "trustStorePassword", config.getSslTrustStorePassword(poolName));
    }

    private static void putIfSet(PropertyUtil props, String key, String value) {
        if (value != null && !value.isEmpty()) {
            props.setProperty(key, value);
        }
    }

    /**
     * @return a data source for pools whose ConnectionPoolVersion is not "1.0"; null to connect
     *         through the driver
     */
    public ConnectionPoolDataSource getPoolDataSource() throws SQLException {
        // Only MariaDB gets a pool data source; other database types connect through
        // DriverManager.
        if (dbType() != DbConstants.DB_TYPE_MARIADB) {
            return null;
        }
        org.mariadb.jdbc.MariaDbDataSource ds = new org.mariadb.jdbc.MariaDbDataSource(url());
        try {
            String user = options().getDbUserName(databaseId);
            String password = options().getDbPassword(databaseId);
            // User and password are set only when configured; otherwise whatever the URL carries
            // applies.
            if (user != null) {
                ds.setUser(user);
            }
            if (password != null) {
                ds.setPassword(password);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read the credentials of connection ID " + databaseId, e);
        }
        return ds;
    }

    /**
     * Transactions are committed explicitly.
     */
    public void applyDefaults(Connection connection) throws SQLException {
        // Every user of the connection must commit or roll back itself; createTables commits
        // explicitly.
        connection.setAutoCommit(false);
    }

    /**
     * A database call is given up when it takes longer than the server's socket timeout.
     */
    public void applyTimeouts(Connection connection) throws SQLException {
        int millis = options().getSocketTimeout();
        // A socket timeout of 0 or below sets no network timeout. Runnable::run makes the driver
        // run its timeout tasks on the calling thread, without a thread pool.
        if (millis > 0) {
            connection.setNetworkTimeout(Runnable::run, millis);
        }
    }

    public void applyTracing(Connection connection) throws SQLException {
        if (options().isDbConJdbcTracing()) {
            DatabaseMetaData md = connection.getMetaData();
            Logger.logFine("Connection " + connection + describe() + ": " + md.getDatabaseProductName() + " " + md.getDatabaseProductVersion());
        }
    }

    public PreparedStatement prepareStatement(Connection connection, String sql, boolean cached) throws SQLException {
        return connection.prepareStatement(sql);
    }

    // ================= connection check =================================================

    /**
     * @return true while the tables are being created, when the version table cannot be there yet
     */
    public boolean isVersionCheckDisabled() {
        return tableCreation;
    }

    public void setTableCreation(boolean tableCreation) {
        this.tableCreation = tableCreation;
    }

    /**
     * Throws an SQLException if the table cannot be read with the statement.
     */
    public void checkTable(Statement statement, String tableName) throws SQLException {
        // Fails with an SQLException when the table is missing or unreadable; reading the first
        // row makes the query complete.
        try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + qualified(tableName))) {
            rs.next();
        }
    }

    private String qualified(String tableName) {
        String schema = databaseAccess().getSchemaName();
        // An empty schema leaves the table name unqualified.
        return databaseAccess().quoteIdentifier(schema.isEmpty() ? tableName : schema + "." + tableName);
    }

    public TrackedConnection acquireConnection() throws SQLException {
        // The caller must recycle the returned connection, as hasNoTables does in its finally
        // block.
        return ConnectionPoolManager.getBest().getConnection("jdbc:welroren:pool:" + databaseId, this);
    }

    // ================= database setup ===================================================

    /**
     * @return the URL of the database server without the database part
     */
    private String serverUrl() {
        String url = url();
        int start = url.indexOf("//");
        if (start < 0) {
            return url;
        }
        int slash = url.indexOf('/', start + 2);
        if (slash < 0) {
            return url;
        }
        int query = url.indexOf('?', slash);
        return url.substring(0, slash + 1) + (query < 0 ? "" : url.substring(query));
    }

    public Connection openServerConnection(String user, String password) throws SQLException {
        // Connects without selecting a database, so that the database and the user can be created
        // before they exist.
        return DriverManager.getConnection(serverUrl(), user, password);
    }

    public Connection openDatabaseConnection(String user, String password) throws SQLException {
        return DriverManager.getConnection(url(), user, password);
    }

    /**
     * Creates the database (schema) of this connection ID if it does not exist.
     */
    public void createDatabase(Connection adminConnection) throws SQLException {
        String schema = databaseAccess().getSchemaName();
        if (schema.isEmpty()) {
            // The schema is the name of the database to create, so an empty one is refused.
            throw new SQLException("No schema configured for connection ID " + databaseId + ".");
        }
        try (Statement st = adminConnection.createStatement()) {
            // IF NOT EXISTS lets setup run again on an existing database.
            st.execute("CREATE DATABASE IF NOT EXISTS " + databaseAccess().quoteIdentifier(schema));
        }
    }

    /**
     * Creates the database user of this connection ID with all rights on its schema.
     */
    public void createUser(String userName, String password, Connection connection) throws SQLException {
        // The name is written into the statement text, so only letters, digits and underscores are
        // allowed. The password is bound as a parameter instead.
        if (userName == null || !userName.matches("[A-Za-z0-9_]+")) {
            throw new SQLException("Invalid database user name: " + userName);
        }
        String schema = databaseAccess().getSchemaName();
        // '%' lets the user connect from any host. Rerunning leaves an existing user and its
        // password unchanged.
        try (PreparedStatement ps = connection.prepareStatement("CREATE USER IF NOT EXISTS '" + userName + "'@'%' IDENTIFIED BY ?")) {
            ps.setString(1, password);
            ps.execute();
        }
        try (Statement st = connection.createStatement()) {
            st.execute("GRANT ALL PRIVILEGES ON " + databaseAccess().quoteIdentifier(schema) + ".* TO '" + userName + "'@'%'");
        }
    }

    /**
     * @return true if the schema of this connection ID holds no table
     */
    public boolean hasNoTables() throws SQLException {
        TrackedConnection connection = acquireConnection();
        try {
            String schema = databaseAccess().getSchemaName();
            String s = schema.isEmpty() ? null : schema;
            DatabaseMetaData md = connection.getMetaData();
            boolean mysql = dbType() == DbConstants.DB_TYPE_MARIADB || dbType() == DbConstants.DB_TYPE_MYSQL;
            // MariaDB and MySQL report a database as a catalog, so the schema goes in the catalog
            // argument there and in the schema pattern otherwise. An empty schema restricts
            // neither.
            try (ResultSet rs = mysql ? md.getTables(s, null, "%", new String[] {"TABLE"}) : md.getTables(null, s, "%", new String[] {"TABLE"})) {
                return !rs.next();
            }
        } finally {
            connection.recycle();
        }
    }

    /**
     * Creates the tables of all business objects on a connection of its own, in table creation
     * mode, and commits them (see {@link #createTables(Connection)}).
     */
    public void createTables() throws SQLException {
        // Set before the connection is acquired, so that the pool's check does not look for the
        // version table that is yet to be made. It is reset in finally, even on failure.
        setTableCreation(true);
        TrackedConnection connection = acquireConnection();
        try {
            createTables(connection);
            connection.commit();
        } finally {
            connection.recycle();
            setTableCreation(false);
        }
    }

    /**
     * Creates the tables (and id sequences) of all business objects of the program, and the
     * version table, and makes the views (views.sql) and imports the data processes and types of the
     * program into the default database.
     * Existing tables are left as they are.
     */
    public void createTables(Connection connection) throws SQLException {
        SqlDatabaseAccess dba = (SqlDatabaseAccess) databaseAccess();
        List<Class<? extends Entity>> entities = findEntityClasses();
        Logger.logInfo("Creating the tables of " + entities.size() + " business objects" + describe() + ".");
        try (Statement st = connection.createStatement()) {
            for (Class<? extends Entity> cls : entities) {
                Entity bo;
                // A business object that cannot be created without arguments gets no table, and
                // creation goes on with the next one.
                try {
                    Constructor<? extends Entity> ctor = cls.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    bo = ctor.newInstance();
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    Logger.logVerbose("No table for " + cls.getName() + ": " + e);
                    continue;
                }
                for (String ddl : tableDdl(bo, dba)) {
                    Logger.logFine(ddl);
                    st.execute(ddl);
                }
            }
            // Created after all business object tables, with the same date column type as they
            // use.
            st.execute("CREATE TABLE IF NOT EXISTS " + qualified(DbConstants.VERSION_TABLE) + " (" + dba.quoteIdentifier("version")
                    + " VARCHAR(64) NOT NULL, " + dba.quoteIdentifier("dateCreated") + " " + columnType(Date.class, false) + ")");
        }
        // the views, the data processes of the program (on which the rights of the user groups are granted) and its types
        if (databaseId.equals(ServerOptions.getDefaultDbName())) {
            try (Statement st = connection.createStatement()) {
                String views = new String(ResourceLoader.readResource("views.sql"), java.nio.charset.StandardCharsets.UTF_8);
                // Lines starting with "--" are dropped, and a statement ends at a ";" followed
                // only by whitespace up to a line end or the end of the text. Example: "a; b" on
                // one line stays one statement.
                for (String statement : views.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                    if (!statement.isBlank()) {
                        st.execute(statement.trim());
                    }
                }
                new DataProcessService(AppContext.getInstance(), null).importDotComNames(DataProcessService.loadProgramDotComNames(), connection);
                insertTypes("user-id-types.txt", (id, description) -> new UserIdType(), new UserIdTypeDao2(AppContext.getInstance(), null), connection);
                insertTypes("use-types.txt", (id, description) -> {
                    SecSignIDUseType type = new SecSignIDUseType();
                    type.setSaveActive(Boolean.TRUE);
                    return type;
                }, new SecSignIdUseTypeBl(AppContext.getInstance(), null), connection);
                insertTypes("login-use-cases.txt", (id, description) -> new welroren.mobile.bo.GrpLoginUseCase(), new GrpLoginUseCaseDao(AppContext.getInstance(), null), connection);
                insertTypes("email-pattern-types.txt", (id, description) -> {
                    EMailPttrnType type = new EMailPttrnType();
                    // The id also goes into sms, and the description into shortName.
                    type.setSms(id.intValue());
                    type.setShortName(description);
                    return type;
                }, new EMailPatternTypeService(AppContext.getInstance(), null), connection);
                insertLanguages(connection);
            } catch (IOException e) {
                throw new SQLException("The views, data processes or types cannot be read: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts the languages of the program's language ids (LanguageDao), with their two-letter
     * code and their names in English and German.
     */
    private static void insertLanguages(Connection connection) throws SQLException {
        LanguageDao languages = new LanguageDao(AppContext.getInstance(), null);
        // Ids run from 1 upward until idToLanguageCode returns null, so the language ids must have
        // no gaps.
        for (int id = 1; LanguageDao.idToLanguageCode(id) != null; id++) {
            Language language = new Language();
            language.setId(Long.valueOf(id));
            language.setLanguageCode2(LanguageDao.idToLanguageCode(id));
            // English and German names come from the Locale of the id.
            language.setEnglishName(LanguageDao.toLocale(id).getDisplayLanguage(Locale.ENGLISH));
            language.setGermanName(LanguageDao.toLocale(id).getDisplayLanguage(Locale.GERMAN));
            try {
                languages.saveLanguage(language, connection);
            } catch (StatusException | BoException e) {
                throw new SQLException("The language " + language.getLanguageCode2() + " cannot be stored: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts the types of a type table that the program names by their ids, from its resource:
     * "&lt;id&gt; &lt;description&gt;" a line (a line starting with # is a comment); the new type of an
     * id and description is made by newType.
     */
    private static void insertTypes(String resource, BiFunction<Long, String, ? extends Entity> newType, BusinessLogic<?> dao, Connection connection) throws IOException, SQLException {
        for (String line : new String(ResourceLoader.readResource(resource), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // The id ends at the first space. A line without a space fails with
                // StringIndexOutOfBoundsException, and a non-numeric id fails with
                // NumberFormatException. Only a "#" in the first column marks a comment.
                Long id = Long.valueOf(line.substring(0, line.indexOf(' ')));
                // trim also drops a "\r" left by CRLF line ends.
                String description = line.substring(line.indexOf(' ') + 1).trim();
                Entity type = newType.apply(id, description);
                // Id and description always overwrite whatever newType set.
                type.setId(id);
                type.setDescription(description);
                dao.insertNewBo(type, connection);
            }
        }
    }

    /**
     * @return the statements creating the table of bo: its id (or key) columns and a column for
     *         each attribute, typed after the attribute's getter
     */
    List<String> tableDdl(Entity bo, SqlDatabaseAccess dba) {
        List<String> ddl = new ArrayList<>();
        String table = dba.qualifiedTableName(bo);
        String id = SqlDatabaseAccess.idColumn(bo);
        boolean sequence = dba.usesSequences();
        List<String> keys = new ArrayList<>();
        for (String k : bo.getKeyAttributeList()) {
            keys.add(k.toLowerCase());
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(dba.quoteIdentifier(table)).append(" (");
        Set<String> done = new HashSet<>();
        List<String> cols = new ArrayList<>();
        if (id != null) {
            done.add(id.toLowerCase());
            // "id" is marked as done too, so an attribute of that name gets no second column.
            done.add("id");
            cols.add(dba.quoteIdentifier(id) + " BIGINT NOT NULL" + (bo.hasGeneratedId() && !sequence ? " AUTO_INCREMENT" : ""));
        }
        // Key attributes come first, so their columns lead the table. The done set keeps only the
        // first occurrence of a name, ignoring case.
        List<String> attrs = new ArrayList<>(keys);
        for (String a : bo.defAttributes()) {
            attrs.add(a);
        }
        // the keys an object with its own id declares (defKeys) are unique beside the id
        List<String> declaredKeys = new ArrayList<>();
        if (id != null && bo.defKeys() != null) {
            for (String k : bo.defKeys().split(",")) {
                declaredKeys.add(k.trim().toLowerCase());
            }
        }
        List<String> unique = new ArrayList<>();
        List<String> pk = new ArrayList<>();
        for (String attr : attrs) {
            Class<?> type = SqlDatabaseAccess.attributeType(bo, attr);
            // An attribute without a type (no matching getter) gets no column.
            if (type == null || !done.add(attr.toLowerCase())) {
                continue;
            }
            boolean key = keys.contains(attr.toLowerCase());
            boolean declaredKey = declaredKeys.contains(attr.toLowerCase());
            // Keys and declared keys get indexable types. Only real keys are NOT NULL.
            cols.add(dba.quoteIdentifier(attr) + " " + columnType(type, key || declaredKey) + (key ? " NOT NULL" : " NULL"));
            if (declaredKey) {
                unique.add(dba.quoteIdentifier(attr));
            }
            if (key) {
                pk.add(dba.quoteIdentifier(attr));
            }
        }
        if (cols.isEmpty()) {
            // an object without id and attributes has no table
            return ddl;
        }
        if (id != null) {
            // With an id column, the id alone is the primary key and the key attributes are plain
            // columns.
            pk.clear();
            pk.add(dba.quoteIdentifier(id));
        }
        sb.append(String.join(", ", cols));
        if (!pk.isEmpty()) {
            sb.append(", PRIMARY KEY (").append(String.join(", ", pk)).append(')');
        }
        if (!unique.isEmpty()) {
            // One unique key over all the declared keys together, so only their combination must
            // be unique.
            sb.append(", UNIQUE KEY (").append(String.join(", ", unique)).append(')');
        }
        // Example: "CREATE TABLE IF NOT EXISTS t (id BIGINT NOT NULL AUTO_INCREMENT, name
        // VARCHAR(255) NULL, PRIMARY KEY (id)) AUTO_INCREMENT=1000", with identifiers quoted by
        // dba. Starting at FIRST_GENERATED_ID keeps generated ids clear of the rows the program
        // inserts.
        ddl.add(sb.append(')').append(id != null && bo.hasGeneratedId() && !sequence ? " AUTO_INCREMENT=" + FIRST_GENERATED_ID : "").toString());
        if (id != null && sequence) {
            // With sequences, the ids come from table_SEQ instead of AUTO_INCREMENT, and it starts
            // at the same first value.
            ddl.add("CREATE SEQUENCE IF NOT EXISTS " + dba.quoteIdentifier(table + "_SEQ") + " START WITH " + FIRST_GENERATED_ID);
        }
        return ddl;
    }

    /**
     * @return the MariaDB column type for attributes of the given type; keys get types that can
     *         be indexed
     */
    static String columnType(Class<?> type, boolean key) {
        if (type == Long.class || type == long.class || type == BigInteger.class) {
            return "BIGINT";
        }
        if (type == Integer.class || type == int.class) {
            return "INT";
        }
        if (type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
            return "SMALLINT";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "BOOLEAN";
        }
        if (type == Double.class || type == double.class) {
            return "DOUBLE";
        }
        if (type == Float.class || type == float.class) {
            return "FLOAT";
        }
        if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        }
        if (type == Character.class || type == char.class) {
            return "CHAR(1)";
        }
        if (Date.class.isAssignableFrom(type)) {
            // Three fractional digits hold the milliseconds of a java.util.Date.
            return "DATETIME(3)";
        }
        if (SqlDatabaseAccess.sqlType(type) == java.sql.Types.VARBINARY) {
            // LONGBLOB and LONGTEXT cannot be indexed in full, so key columns get types limited to
            // 255.
            return key ? "VARBINARY(255)" : "LONGBLOB";
        }
        return key ? "VARCHAR(255)" : "LONGTEXT";
    }

    /**
     * @return the concrete business object classes of the program (classes extending
     *         {@link Entity} that can be created without arguments), in name order
     */
    static List<Class<? extends Entity>> findEntityClasses() throws SQLException {
        List<Class<? extends Entity>> result = new ArrayList<>();
        for (Class<? extends Entity> cls : findClasses(Entity.class, "/bo/")) {
            // Any visibility counts, since createTables makes the constructor accessible.
            if (hasNoArgConstructor(cls)) {
                result.add(cls);
            }
        }
        return result;
    }

    /**
     * Lists the concrete top-level classes of the program that extend base.
     *
     * @param pathPart only class files whose path contains it (e.g. "/bo/"); null for all
     * @return the classes in name order
     */
    public static <T> List<Class<? extends T>> findClasses(Class<T> base, String pathPart) throws SQLException {
        // A TreeSet yields the names sorted and without duplicates.
        Set<String> names = new TreeSet<>();
        try {
            // Only the code source holding Entity is scanned: a directory tree or a single jar.
            // Classes in other jars are not found.
            URL location = Entity.class.getProtectionDomain().getCodeSource().getLocation();
            Path root = Paths.get(location.toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    // Relative paths have no leading slash, so "/bo/" only matches a bo directory
                    // below another directory.
                    files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(n -> addClassName(names, n, pathPart));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        addClassName(names, e.nextElement().getName(), pathPart);
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            throw new SQLException("Cannot list the classes of the program.", e);
        }
        List<Class<? extends T>> result = new ArrayList<>();
        ClassLoader loader = Entity.class.getClassLoader();
        for (String name : names) {
            try {
                // Loaded without initializing, so no static initializer runs during the scan. A
                // class that fails to link is skipped.
                Class<?> cls = Class.forName(name, false, loader);
                if (base.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers()) && !cls.isInterface()) {
                    result.add(cls.asSubclass(base));
                }
            } catch (ClassNotFoundException | LinkageError e) {
                Logger.logFine("Skipping class " + name + ": " + e);
            }
        }
        return result;
    }

    private static void addClassName(Set<String> names, String path, String pathPart) {
        // Names containing '$' are nested or anonymous classes and are skipped.
        if (path.endsWith(".class") && path.indexOf('$') < 0 && (pathPart == null || path.contains(pathPart))) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static boolean hasNoArgConstructor(Class<?> cls) {
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (c.getParameterCount() == 0) {
                return true;
            }
        }
        return false;
    }
}
