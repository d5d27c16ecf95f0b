/*
 * Maps business objects to SQL over JDBC through reflection: getters and setters name the columns,
 * query-by-example patterns become WHERE clauses with "?" marks, and result rows are mapped into
 * new instances of the template's class. Reading passes through buildSelectPrefix, buildWhere and
 * appendOrderAndLimit, then binds the collected parameters in order. Writing builds INSERT, UPDATE
 * and DELETE text the same way, and update and delete throw instead of running with an empty
 * condition. The database type is read from the server options on every call and decides
 * identifier quoting, paging syntax, sequence statements and metadata lookups. Nested patterns
 * share one parameter list, so conditions must be appended in the same order as their "?" marks
 * appear in the text.
 */
package seltato;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * {@link DatabaseAccess} over JDBC. Table names are the simple class names of the business
 * objects, qualified with the schema of the connection ID; column names are the attribute names.
 * New ids are taken from a sequence "&lt;table&gt;_SEQ" when the setting &lt;id&gt;.autoIdType is
 * SEQUENCE (the default), else the database generates them (AUTO_INCREMENT, IDENTITY).
 */
public class SqlDatabaseAccess extends DatabaseAccess {

    /**
     * Appended to the table name as insert receives it, schema included, so table APP.T uses
     * sequence APP.T_SEQ, which quoteIdentifier writes as "APP"."T_SEQ".
     */
    private static final String SEQUENCE_SUFFIX = "_SEQ";

    public SqlDatabaseAccess(AppContext context, String databaseId) {
        super(context, databaseId);
    }

    // ================= database type ====================================================

    private String dbTypeName() {
        // With no setting the type is mariadb; trimming and lower-casing let a value such as "
        // Oracle " match the cases in dbTypeOf.
        String type = context.getServerOptions().getDbType(databaseId);
        return type == null ? "mariadb" : type.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public int getDbType() {
        return dbTypeOf(dbTypeName());
    }

    /**
     * Any name starting with db2 maps to DB2 before the exact names are tried. Unlisted names give
     * the unknown type, which later takes the generic OFFSET/FETCH paging and the NEXT VALUE FOR
     * sequence form.
     */
    static int dbTypeOf(String type) {
        if (type.startsWith("db2")) {
            return DbConstants.DB_TYPE_DB2;
        }
        switch (type) {
            case "oracle":
                return DbConstants.DB_TYPE_ORACLE;
            case "postgresql":
                return DbConstants.DB_TYPE_POSTGRESQL;
            case "sqlserver":
                return DbConstants.DB_TYPE_SQLSERVER;
            case "mariadb":
                return DbConstants.DB_TYPE_MARIADB;
            case "mysql":
                return DbConstants.DB_TYPE_MYSQL;
            case "derby":
                return DbConstants.DB_TYPE_DERBY;
            case "sybase":
                return DbConstants.DB_TYPE_SYBASE;
            default:
                return DbConstants.DB_TYPE_UNKNOWN;
        }
    }

    /**
     * MariaDB and MySQL share backtick quoting, LIMIT paging and catalog-based metadata lookups,
     * so each of those branches asks this.
     */
    private boolean isMySqlFamily() {
        int t = getDbType();
        return t == DbConstants.DB_TYPE_MARIADB || t == DbConstants.DB_TYPE_MYSQL;
    }

    /**
     * @return true if new ids come from a sequence, false if the database generates them on insert
     */
    public boolean usesSequences() {
        // A missing setting means sequences; any value other than SEQUENCE (trimmed,
        // case-insensitive) makes insert rely on keys generated by the database.
        String type = context.getServerOptions().getAutoIdType(databaseId);
        return type == null || "SEQUENCE".equalsIgnoreCase(type.trim());
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // Null and the star of SELECT * pass through unquoted.
        if (identifier == null || "*".equals(identifier)) {
            return identifier;
        }
        char open = isMySqlFamily() ? '`' : '"';
        StringBuilder sb = new StringBuilder();
        // Each dot-separated part is quoted on its own and a quote character inside it is doubled,
        // so S.T becomes "S"."T" and a"b becomes "a""b"; a dot always splits the name.
        for (String part : identifier.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(open).append(part.replace(String.valueOf(open), String.valueOf(open) + open)).append(open);
        }
        return sb.toString();
    }

    @Override
    public boolean isRetryable(Exception e) {
        // Only SQLExceptions can be retried; every other exception is reported as final.
        if (!(e instanceof SQLException)) {
            return false;
        }
        SQLException se = (SQLException) e;
        String state = se.getSQLState();
        int code = se.getErrorCode();
        // 1205 lock wait timeout, 1213 deadlock; SQL states 40xxx transaction rollback, 08xxx connection
        return code == 1205 || code == 1213 || (state != null && (state.startsWith("40") || state.startsWith("08")));
    }

    /**
     * @return the table of the class of bo, qualified with the schema
     */
    public String qualifiedTableName(Entity bo) {
        // A table name set for nested selects takes precedence over the simple class name; in both
        // cases qualify adds the schema.
        String name = bo.getTableNameForNestedSelect();
        if (name == null) {
            name = bo.getClass().getSimpleName();
        }
        return qualify(name);
    }

    private String qualify(String tableName) {
        String schema = getSchemaName();
        // An empty schema or a name that already has a dot is kept as it is; otherwise schema APP
        // and table User give APP.User.
        return schema.isEmpty() || tableName.contains(".") ? tableName : schema + "." + tableName;
    }

    // ================= attributes =======================================================

    /**
     * @return the single id column of bo, or null if it has none
     */
    static String idColumn(Entity bo) {
        // An id attribute name that contains a comma names several attributes and has no single
        // column, so the result is null, as it is for an entity without an id attribute.
        String idName = bo.getIdAttributeName();
        return bo.hasIdAttribute() && idName != null && idName.indexOf(',') < 0 ? idName : null;
    }

    private static boolean isIdColumn(Entity bo, String attribute) {
        String id = idColumn(bo);
        // Besides the real id column name, the generic name "id" also counts as the id whenever
        // the entity has a single id column.
        return id != null && (id.equalsIgnoreCase(attribute) || "id".equalsIgnoreCase(attribute));
    }

    static Object attributeValue(Entity bo, String attribute) throws SQLException {
        // The id is read through getId rather than a getter, so this works whatever the id
        // attribute is called.
        if (isIdColumn(bo, attribute)) {
            return bo.getId();
        }
        // Getters are looked up by the lower-cased attribute name, and an attribute without a
        // getter reads as null instead of failing.
        Method getter = BusinessLogic.getGetters(bo).get(attribute.toLowerCase());
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(bo);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot read attribute " + attribute + " of " + bo.getClass().getName(), e);
        }
    }

    /**
     * The value of an attribute as a condition of a query by example or as a value an update sets:
     * null where the business object holds none, also where its getter gives an unset (null) field
     * as a primitive default.
     */
    static Object exampleValue(Entity bo, String attribute) throws SQLException {
        Object value = attributeValue(bo, attribute);
        Method getter = BusinessLogic.getGetters(bo).get(attribute.toLowerCase());
        // There is nothing to correct when the value is already null, when there is no getter, or
        // when the getter returns an object type.
        if (value == null || getter == null || !getter.getReturnType().isPrimitive()) {
            return value;
        }
        // A primitive getter cannot return null, so the class chain is searched for a field with
        // the same name (case-insensitive). If that field is a wrapper holding null, the attribute
        // counts as unset: an Integer field count that is null behind an int getCount gives null,
        // not the getter's default.
        for (Class<?> c = bo.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // A primitive field with the same name is passed over because it has no unset
                // state; if no wrapper field is found, the getter's value stands.
                if (field.getName().equalsIgnoreCase(attribute) && !field.getType().isPrimitive()) {
                    try {
                        field.setAccessible(true);
                        return field.get(bo) == null ? null : value;
                    } catch (ReflectiveOperationException e) {
                        throw new SQLException("Cannot read attribute " + attribute + " of " + bo.getClass().getName(), e);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Null means the entity has no getter for the attribute, and columns() uses that to drop it.
     */
    static Class<?> attributeType(Entity bo, String attribute) {
        if (isIdColumn(bo, attribute)) {
            return Long.class;
        }
        Method getter = BusinessLogic.getGetters(bo).get(attribute.toLowerCase());
        if (getter == null) {
            return null;
        }
        Class<?> type = getter.getReturnType();
        if (type == Object.class) {
            // a getter whose type the caller infers: the most specific override, else the setter's type
            try {
                type = bo.getClass().getMethod(getter.getName()).getReturnType();
            } catch (NoSuchMethodException e) {
                // keep Object
            }
            Method setter = setter(bo, attribute);
            // The setter's parameter type is used only when the getter is still typed Object after
            // the lookup on the runtime class.
            if (type == Object.class && setter != null) {
                type = setter.getParameterTypes()[0];
            }
        }
        return type;
    }

    /**
     * @return the one-argument setter of the attribute; one declared by the business object wins
     *         over an overload inherited from Entity
     */
    static Method setter(Entity bo, String attribute) {
        // If the lookup yields a setter declared on Entity itself, a public one-argument method
        // with the same name is searched among the methods of the business object's class.
        Method setter = BusinessLogic.getSetters(bo).get(attribute.toLowerCase());
        if (setter != null && setter.getDeclaringClass() == Entity.class) {
            for (Method m : bo.getClass().getMethods()) {
                // A match needs exactly one parameter and any declaring class other than Entity,
                // so a method inherited from an intermediate superclass also qualifies; the first
                // match returned by getMethods wins.
                if (m.getName().equals(setter.getName()) && m.getParameterCount() == 1 && m.getDeclaringClass() != Entity.class) {
                    return m;
                }
            }
        }
        return setter;
    }

    /**
     * @return the attributes without duplicates (case-insensitive) and without the id column
     */
    private static List<String> columns(Entity bo, String[] attributes) {
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (attributes != null) {
            for (String attr : attributes) {
                // Attributes keep their order and first spelling, while the id and attributes
                // without a getter are dropped, so ["Name", "name", "id"] gives ["Name"].
                if (!isIdColumn(bo, attr) && attributeType(bo, attr) != null && seen.add(attr.toLowerCase())) {
                    result.add(attr);
                }
            }
        }
        return result;
    }

    /**
     * Case-insensitive membership test; a null array contains nothing.
     */
    private static boolean contains(String[] names, String name) {
        if (names != null) {
            for (String n : names) {
                if (n.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ================= values ===========================================================

    static int sqlType(Class<?> type) {
        // Only setNull in bind reads this, so the result matters for NULL parameters only; a null
        // or unknown type gives VARCHAR.
        if (type == null) {
            return Types.VARCHAR;
        }
        if (type == Long.class || type == long.class || type == BigInteger.class) {
            return Types.BIGINT;
        }
        if (type == Integer.class || type == int.class) {
            return Types.INTEGER;
        }
        if (type == Short.class || type == short.class || type == Byte.class || type == byte.class) {
            return Types.SMALLINT;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Types.BOOLEAN;
        }
        if (type == Double.class || type == double.class) {
            return Types.DOUBLE;
        }
        if (type == Float.class || type == float.class) {
            return Types.REAL;
        }
        if (type == BigDecimal.class) {
            return Types.DECIMAL;
        }
        // Covers java.util.Date and its subclasses, including java.sql.Timestamp and
        // java.sql.Date.
        if (Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        // A type other than String with a byte[] getBytes, toByteArray or getEncoded method counts
        // as binary, which matches the bytes toColumnValue writes for such values; String is
        // excluded because its getBytes would otherwise qualify.
        if (type == byte[].class || (type != String.class && bytesGetter(type) != null)) {
            return Types.VARBINARY;
        }
        return Types.VARCHAR;
    }

    private static Method bytesGetter(Class<?> type) {
        // The names are tried in this order, and the first public no-argument method returning
        // byte[] is used.
        for (String name : new String[] {"getBytes", "toByteArray", "getEncoded"}) {
            try {
                Method m = type.getMethod(name);
                if (m.getReturnType() == byte[].class) {
                    return m;
                }
            } catch (NoSuchMethodException e) {
                // not a value held as bytes
            }
        }
        return null;
    }

    /**
     * Converts an attribute value to the value written to its column.
     */
    static Object toColumnValue(Object value) throws SQLException {
        // Values of these types go to setObject unchanged. A java.util.Date becomes a Timestamp so
        // the time of day is kept, an enum becomes its name, and a Character becomes a one-letter
        // string.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof byte[]
                || value instanceof Timestamp || value instanceof java.sql.Date) {
            return value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        // Any other object is written as the result of its byte getter if it has one, else as its
        // toString() text.
        Method bytes = bytesGetter(value.getClass());
        if (bytes != null) {
            try {
                return bytes.invoke(value);
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Cannot convert " + value.getClass().getName(), e);
            }
        }
        return value.toString();
    }

    /**
     * Non-null values are converted and passed to setObject without a type; the declared type is
     * used only to choose the SQL type for setNull.
     */
    static void bind(PreparedStatement ps, int index, Object value, Class<?> type) throws SQLException {
        Object v = toColumnValue(value);
        if (v == null) {
            ps.setNull(index, sqlType(type));
        } else {
            ps.setObject(index, v);
        }
    }

    /**
     * JDBC parameters start at 1, hence i + 1. A null parameter has no class, so it binds as a
     * VARCHAR NULL.
     */
    private static void bindAll(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            bind(ps, i + 1, p, p == null ? null : p.getClass());
        }
    }

    /**
     * Reads a column as a value of the given attribute type; null if the column is NULL.
     */
    static Object readValue(ResultSet rs, int column, Class<?> type) throws SQLException {
        // Binary and date attribute types are read through getBytes and getTimestamp, and every
        // other type goes through getObject and convert.
        Object raw;
        if (type == byte[].class) {
            return rs.getBytes(column);
        } else if (Date.class.isAssignableFrom(type)) {
            Timestamp ts = rs.getTimestamp(column);
            if (ts == null) {
                return null;
            }
            if (type == Timestamp.class) {
                return ts;
            }
            // The Timestamp's milliseconds are copied into the wanted Date subtype, so
            // java.sql.Date and java.util.Date attributes both keep the instant.
            if (type == java.sql.Date.class) {
                return new java.sql.Date(ts.getTime());
            }
            return new Date(ts.getTime());
        } else {
            raw = rs.getObject(column);
        }
        if (raw == null) {
            return null;
        }
        return convert(raw, type);
    }

    static Object convert(Object raw, Class<?> type) throws SQLException {
        if (type.isInstance(raw)) {
            return raw;
        }
        // isInstance is false for primitive classes, so a Long column read for a long setter is
        // handled by this branch. For a boolean target any nonzero number gives true and 0 gives
        // false.
        if (raw instanceof Number) {
            Number n = (Number) raw;
            if (type == Long.class || type == long.class) {
                return n.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return n.intValue();
            }
            if (type == Short.class || type == short.class) {
                return n.shortValue();
            }
            if (type == Byte.class || type == byte.class) {
                return n.byteValue();
            }
            if (type == Double.class || type == double.class) {
                return n.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return n.floatValue();
            }
            if (type == Boolean.class || type == boolean.class) {
                return n.intValue() != 0;
            }
            if (type == BigDecimal.class) {
                // BigDecimal and BigInteger are built from the number's text, so a Double 1.5
                // gives BigDecimal 1.5 and BigInteger 1.
                return new BigDecimal(n.toString());
            }
            if (type == BigInteger.class) {
                return new BigDecimal(n.toString()).toBigInteger();
            }
            if (type == String.class) {
                return n.toString();
            }
        }
        // A Boolean read for a boolean setter needs this step because isInstance is false for the
        // primitive class.
        if (raw instanceof Boolean && (type == boolean.class)) {
            return raw;
        }
        // A Blob or Clob is read whole into a byte[] or String, with its length cast to int,
        // before the type check is repeated on the result.
        if (raw instanceof java.sql.Blob) {
            java.sql.Blob blob = (java.sql.Blob) raw;
            raw = blob.getBytes(1, (int) blob.length());
        } else if (raw instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) raw;
            raw = clob.getSubString(1, (int) clob.length());
        }
        if (type.isInstance(raw)) {
            return raw;
        }
        if (type == String.class) {
            return raw instanceof byte[] ? new String((byte[]) raw, java.nio.charset.StandardCharsets.UTF_8) : raw.toString();
        }
        // A char attribute takes the first character of the text; an empty text moves on to the
        // enum and constructor steps.
        if ((type == Character.class || type == char.class) && !raw.toString().isEmpty()) {
            return raw.toString().charAt(0);
        }
        // Enum constants are matched by exact, case-sensitive name; a text with no match moves on
        // to the constructor step.
        if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(raw.toString())) {
                    return c;
                }
            }
        }
        // Last resort is a public constructor of the target type that takes exactly the raw
        // value's class; if there is none, or it fails, the result is an SQLException naming both
        // types.
        try {
            Constructor<?> ctor = type.getConstructor(raw.getClass());
            return ctor.newInstance(raw);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot convert column value of type " + raw.getClass().getName() + " to " + type.getName(), e);
        }
    }

    // ================= reading ==========================================================

    /**
     * Maps the current row of rs into bo: each column into the attribute of the same name
     * (case-insensitive), the id column into the id.
     */
    public void mapRowInto(Entity bo, ResultSet rs) throws SQLException {
        // Columns are matched by their labels, so an alias in the select list chooses the
        // attribute.
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String column = md.getColumnLabel(i);
            if (isIdColumn(bo, column)) {
                Object id = rs.getObject(i);
                // The id is set as a long from any numeric column type; the loop then still looks
                // for a setter with the column's name.
                bo.setId(id == null ? null : ((Number) id).longValue());
            }
            Method setter = setter(bo, column);
            if (setter == null || setter.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object value = readValue(rs, i, type);
            // A NULL column leaves a primitive attribute at its current value, because null cannot
            // be passed to a primitive parameter.
            if (value == null && type.isPrimitive()) {
                continue;
            }
            try {
                setter.invoke(bo, value);
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Cannot set column " + column + " into " + bo.getClass().getName(), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> T newInstance(T bo) throws SQLException {
        try {
            Constructor<? extends Entity> ctor = bo.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            return (T) ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot create an instance of " + bo.getClass().getName(), e);
        }
    }

    @Override
    public <T extends Entity> List<T> readRows(T bo, ResultSet rs) throws SQLException {
        List<T> result = new ArrayList<>();
        Long max = bo.getMaxBoNr();
        do {
            T row = newInstance(bo);
            mapRowInto(row, rs);
            result.add(row);
        } while ((max == null || result.size() < max) && rs.next());
        return result;
    }

    /**
     * @return "SELECT" and the select list of bo
     */
    public StringBuilder buildSelectPrefix(Entity bo) throws SQLException {
        StringBuilder sb = new StringBuilder("SELECT ");
        // DISTINCT is taken from bo's query-by-example pattern.
        if (bo.hasQbePattern() && bo.getQbePattern().isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<String> columns = selectedColumns(bo);
        if (columns.isEmpty()) {
            sb.append('*');
        } else {
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(quoteIdentifier(columns.get(i)));
            }
        }
        return sb;
    }

    /**
     * @return the columns bo selects: those set by {@link Entity#setSelectFields(String[])}, else
     *         those of its select list pattern (the id column if the pattern has an id or no value
     *         at all, then every attribute with a value); empty for all columns
     */
    List<String> selectedColumns(Entity bo) throws SQLException {
        List<String> columns = new ArrayList<>();
        String[] listed = bo.getSelectListColumns();
        Entity pattern = bo.getSelectListPattern();
        if (listed != null && listed.length > 0) {
            for (String c : listed) {
                // Listed names that denote the id, whether its own name or "id", are replaced by
                // the real id column.
                columns.add(isIdColumn(bo, c) ? idColumn(bo) : c);
            }
        } else if (pattern != null) {
            // From a pattern, only the attributes that hold a non-null value are selected, in the
            // order of the pattern's defined attributes.
            for (String attr : columns(pattern, pattern.defAttributes())) {
                if (attributeValue(pattern, attr) != null) {
                    columns.add(attr);
                }
            }
            // The id column goes first when the pattern has an id or no attribute with a value;
            // for a pattern of another class, that pattern's id attribute name is used as it is.
            if (pattern.getId() != null || columns.isEmpty()) {
                String id = pattern.getClass() == bo.getClass() ? idColumn(bo) : pattern.getIdAttributeName();
                if (id != null) {
                    columns.add(0, id);
                }
            }
        }
        return columns;
    }

    public PreparedStatement prepareSelectById(StringBuilder sb, Long id, String attributeName, Connection connection) throws SQLException {
        // A null id selects rows whose column IS NULL and binds nothing; otherwise the single mark
        // is bound as a long.
        sb.append(" WHERE ").append(quoteIdentifier(attributeName)).append(id == null ? " IS NULL" : " = ?");
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + id);
        PreparedStatement ps = connection.prepareStatement(sql);
        if (id != null) {
            ps.setLong(1, id);
        }
        return ps;
    }

    /**
     * Completes the SELECT in sb with the conditions of bo as a pattern, its order and limit.
     */
    public PreparedStatement prepareSelect(StringBuilder sb, Entity bo, String[] attributes, Connection connection, String tableName) throws SQLException {
        List<Object> params = new ArrayList<>();
        // Parameters collected by buildWhere are bound in the order in which their marks appear in
        // the text.
        String where = buildWhere(bo, attributes, params);
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        appendOrderAndLimit(sb, bo);
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + params);
        PreparedStatement ps = connection.prepareStatement(sql);
        bindAll(ps, params);
        return ps;
    }

    /**
     * Prepares a query whose parameters the caller binds.
     */
    public PreparedStatement prepareQuery(String sql, Entity bo, String[] attributes, Connection connection, String tableName) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public <T extends Entity> List<T> selectRows(T bo, String tableName, String[] qbeAttributes, String[] attributes, Connection connection)
            throws SQLException {
        List<T> result = new ArrayList<>();
        // Explicit query-by-example attributes take precedence over the general attribute list.
        forEachMatch(bo, tableName, qbeAttributes != null ? qbeAttributes : attributes, connection, result::add);
        return result;
    }

    @Override
    public <T extends Entity> void forEachRow(T bo, Consumer<T> consumer, Connection connection) throws SQLException {
        // Rows are handed to the consumer one by one instead of being collected, with the table
        // taken from bo and its defined attributes used as conditions.
        forEachMatch(bo, qualifiedTableName(bo), bo.defAttributes(), connection, consumer);
    }

    private <T extends Entity> void forEachMatch(T bo, String tableName, String[] attributes, Connection connection, Consumer<T> consumer)
            throws SQLException {
        if (connection == null) {
            // a reader without a connection of its own (a page drawn without one) reads through one of the pool
            Connection own = context.openConnection();
            // The pooled connection is handed back through closeConnection in finally, even when
            // mapping a row or the consumer throws.
            try {
                forEachMatch(bo, tableName, attributes, own, consumer);
            } finally {
                context.closeConnection(own);
            }
            return;
        }
        List<Object> params = new ArrayList<>();
        // the queried table is A, the name that a sort order may qualify its columns with
        StringBuilder sb = buildSelectPrefix(bo).append(" FROM ").append(quoteIdentifier(tableName)).append(" A");
        String where = buildWhere(bo, attributes, params);
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        if (bo.getUnionPatterns() != null) {
            // an object without conditions of its own only collects the selects joined by UNION
            boolean first = where.isEmpty();
            if (first) {
                sb.setLength(0);
            }
            // With two union patterns and no conditions of bo's own, the text becomes SELECT ...
            // FROM T1 [WHERE ...] UNION SELECT ... FROM T2 [WHERE ...].
            for (Entity union : bo.getUnionPatterns()) {
                sb.append(first ? "" : " UNION ").append(buildSelectPrefix(union)).append(" FROM ").append(quoteIdentifier(qualifiedTableName(union)));
                first = false;
                // Union parameters are added to the same list after the main conditions, in the
                // order their marks appear.
                String unionWhere = buildWhere(union, union.defAttributes(), params);
                if (!unionWhere.isEmpty()) {
                    sb.append(" WHERE ").append(unionWhere);
                }
            }
        }
        // ORDER BY and paging are appended once, after the last union select, so they apply to the
        // combined result.
        appendOrderAndLimit(sb, bo);
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + params);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindAll(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Each row is mapped and passed on before the next one is fetched; the statement
                // and result set close on return or on an exception.
                while (rs.next()) {
                    T row = newInstance(bo);
                    mapRowInto(row, rs);
                    consumer.accept(row);
                }
            }
        }
    }

    /**
     * GROUP BY names are quoted as identifiers, while the sort order is appended as text, so it
     * can hold expressions such as A.name DESC that use the alias A.
     */
    private void appendOrderAndLimit(StringBuilder sb, Entity bo) {
        String[] groupBy = bo.getGroupByColumns();
        if (groupBy != null && groupBy.length > 0) {
            sb.append(" GROUP BY ");
            for (int i = 0; i < groupBy.length; i++) {
                sb.append(i > 0 ? ", " : "").append(quoteIdentifier(groupBy[i]));
            }
        }
        if (bo.getSortOrder() != null && !bo.getSortOrder().trim().isEmpty()) {
            sb.append(" ORDER BY ").append(bo.getSortOrder());
        }
        // A null or negative offset counts as 0.
        long offset = bo.getRowOffset() == null ? 0L : Math.max(0L, bo.getRowOffset().longValue());
        if (bo.getMaxBoNr() != null) {
            int type = getDbType();
            // With max 10 and offset 20, MariaDB, MySQL and PostgreSQL get LIMIT 10 OFFSET 20, and
            // the others get OFFSET 20 ROWS FETCH FIRST 10 ROWS ONLY.
            if (isMySqlFamily() || type == DbConstants.DB_TYPE_POSTGRESQL) {
                sb.append(" LIMIT ").append(bo.getMaxBoNr().longValue());
                if (offset > 0) {
                    sb.append(" OFFSET ").append(offset);
                }
            } else {
                if (offset > 0) {
                    sb.append(" OFFSET ").append(offset).append(" ROWS");
                }
                sb.append(" FETCH FIRST ").append(bo.getMaxBoNr().longValue()).append(" ROWS ONLY");
            }
        } else if (offset > 0) {
            // MariaDB and MySQL know OFFSET only after a LIMIT: the largest one stands for "all"
            sb.append(isMySqlFamily() ? " LIMIT 18446744073709551615 OFFSET " + offset
                    : getDbType() == DbConstants.DB_TYPE_POSTGRESQL ? " OFFSET " + offset : " OFFSET " + offset + " ROWS");
        }
    }

    /**
     * Builds the conditions of bo as a pattern: its id and every attribute with a value compared
     * with "=", the conditions set with an operator (see {@link FilterCriteria}), and its OR and
     * AND patterns.
     *
     * @param params receives the parameter values in the order of their "?"
     * @return the conditions joined with AND, "" if there are none
     */
    String buildWhere(Entity bo, String[] attributes, List<Object> params) throws SQLException {
        // Uses nullColumns true, so the update-null attributes of a pattern become IS NULL
        // conditions.
        return buildWhere(bo, attributes, params, true);
    }

    /**
     * @param nullColumns false where bo is the row being updated: its update-null attributes are
     *          then the columns written as NULL, not conditions
     */
    String buildWhere(Entity bo, String[] attributes, List<Object> params, boolean nullColumns) throws SQLException {
        bo.prepareForQuery();
        FilterCriteria qbe = bo.hasQbePattern() ? bo.getQbePattern() : null;
        List<String> conditions = new ArrayList<>();
        String id = idColumn(bo);
        // The id condition comes first, with code key "id", so an operator stored under the
        // generic name applies to it; columns() excludes the id from the loop below.
        if (id != null) {
            addCondition(bo, qbe, id, "id", conditions, params);
        }
        for (String attr : columns(bo, attributes)) {
            addCondition(bo, qbe, attr, attr.toLowerCase(), conditions, params);
        }
        if (nullColumns) {
            for (String attr : nonNull(bo.getUpdateNullAttributes())) {
                // An update-null attribute that already holds a value gets no IS NULL condition
                // here.
                if (exampleValue(bo, attr) == null) {
                    conditions.add(quoteIdentifier(attr) + " IS NULL");
                }
            }
        }
        if (qbe != null) {
            for (String attr : nonNull(qbe.getIsNullAttributes())) {
                conditions.add(quoteIdentifier(attr) + " IS NULL");
            }
            for (String attr : nonNull(qbe.getIsNotNullAttributes())) {
                conditions.add(quoteIdentifier(attr) + " IS NOT NULL");
            }
            if (qbe.getInnerJoinPatterns() != null) {
                // The left and right lists are read by index in step with the join patterns, so
                // all three lists must have the same length.
                for (int i = 0; i < qbe.getInnerJoinPatterns().size(); i++) {
                    conditions.add(joinCondition(bo, qbe.getInnerJoinPatterns().get(i), qbe.getInnerJoinLeftLists().get(i),
                            qbe.getInnerJoinRightLists().get(i), params));
                }
            }
            if (qbe.getAndPatterns() != null) {
                for (Entity and : qbe.getAndPatterns()) {
                    String c = buildWhere(and, and.defAttributes(), params);
                    // A nested pattern without conditions adds nothing, rather than an empty pair
                    // of parentheses.
                    if (!c.isEmpty()) {
                        conditions.add("(" + c + ")");
                    }
                }
            }
        }
        // Exclusion patterns apply with or without a query-by-example pattern, and each non-empty
        // one adds NOT (...).
        if (bo.getExclusionPatterns() != null) {
            for (Entity exclusion : bo.getExclusionPatterns()) {
                String c = buildWhere(exclusion, exclusion.defAttributes(), params);
                if (!c.isEmpty()) {
                    conditions.add("NOT (" + c + ")");
                }
            }
        }
        String where = String.join(" AND ", conditions);
        // The AND-joined conditions become one alternative next to each OR pattern. An OR pattern
        // without conditions stands as 1 = 1, which makes the whole disjunction true. Own a = ?
        // with an OR pattern b = ? gives ((a = ?) OR (b = ?)).
        if (qbe != null && qbe.getOrPatterns() != null) {
            StringBuilder or = new StringBuilder(where.isEmpty() ? "" : "(" + where + ")");
            for (Entity p : qbe.getOrPatterns()) {
                String c = buildWhere(p, p.defAttributes(), params);
                or.append(or.length() > 0 ? " OR " : "").append('(').append(c.isEmpty() ? "1 = 1" : c).append(')');
            }
            where = "(" + or + ")";
        }
        return where;
    }

    /**
     * An inner join used as a filter: "(left columns) IN (SELECT right columns FROM joined table
     * WHERE conditions of the joined pattern)".
     */
    private String joinCondition(Entity bo, Entity joined, String[] left, String[] right, List<Object> params) throws SQLException {
        // Several left columns form a row value, as in (a, b) IN (SELECT x, y ...), while a single
        // one stays without parentheses; names denoting the id are replaced by each side's real id
        // column.
        StringBuilder sb = new StringBuilder(left.length > 1 ? "(" : "");
        for (int i = 0; i < left.length; i++) {
            sb.append(i > 0 ? ", " : "").append(quoteIdentifier(isIdColumn(bo, left[i]) ? idColumn(bo) : left[i]));
        }
        sb.append(left.length > 1 ? ") IN (SELECT " : " IN (SELECT ");
        for (int i = 0; i < right.length; i++) {
            sb.append(i > 0 ? ", " : "").append(quoteIdentifier(isIdColumn(joined, right[i]) ? idColumn(joined) : right[i]));
        }
        sb.append(" FROM ").append(quoteIdentifier(qualifiedTableName(joined)));
        // The joined pattern's parameters are added at the point where its subquery stands in the
        // text.
        String where = buildWhere(joined, joined.defAttributes(), params);
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        return sb.append(')').toString();
    }

    private static String[] nonNull(String[] names) {
        return names == null ? new String[0] : names;
    }

    private void addCondition(Entity bo, FilterCriteria qbe, String attr, String codeKey, List<String> conditions, List<Object> params)
            throws SQLException {
        // Codes are looked up under codeKey and values under the lower-cased name, with "id" as a
        // second key for the id. If there is still no value, bo's own value is taken through
        // exampleValue.
        Integer code = qbe == null ? null : qbe.getAttributeCodes().get(codeKey);
        Object value = qbe == null ? null : qbe.getAttributeValues().get(attr.toLowerCase());
        if (value == null && qbe != null && "id".equals(codeKey)) {
            value = qbe.getAttributeValues().get(codeKey);
        }
        if (value == null) {
            value = exampleValue(bo, attr);
        }
        String column = quoteIdentifier(attr);
        if (qbe != null) {
            // Functions are keyed by the upper-cased attribute name. The stored text is put in
            // front and a ) appended, so a stored UPPER( turns the column into UPPER("name").
            String function = qbe.getAttributeFunctions().get(attr.toUpperCase());
            if (function != null) {
                column = function.trim() + column + ")";
            }
        }
        // Without an operator code, a value means equality and no value means no condition.
        if (code == null) {
            if (value != null) {
                addComparison(column, " = ?", value, conditions, params);
            }
            return;
        }
        switch (code) {
            // Codes 1 and 2 append only the operator text from FilterCriteria and bind no
            // parameter.
            case 1:
            case 2:
                conditions.add(column + FilterCriteria.getOperatorName(code));
                break;
            case 3:
                // Codes 3 and 4 treat NULL like -1, so code 3 matches NULL or -1 and code 4
                // matches every other value.
                conditions.add("COALESCE(" + column + ", -1) = -1");
                break;
            case 4:
                conditions.add("COALESCE(" + column + ", -1) <> -1");
                break;
            case 10: {
                // Code 10 is a range: the value is the lower bound and the same attribute of the
                // second entity is the upper bound. With only one bound it becomes >= or <=, and
                // with none there is no condition.
                Object upper = qbe.getSecondEntity() == null ? null : attributeValue(qbe.getSecondEntity(), attr);
                if (value != null && upper != null) {
                    conditions.add(column + " BETWEEN ? AND ?");
                    params.add(value);
                    params.add(upper);
                } else if (value != null) {
                    addComparison(column, " >= ?", value, conditions, params);
                } else if (upper != null) {
                    addComparison(column, " <= ?", upper, conditions, params);
                }
                break;
            }
            case 12:
            case 13:
                // Code 13 is the negated form of code 12.
                addIn(attr, column, code == 13, value, conditions, params);
                break;
            default:
                if (value instanceof Entity) {
                    // An entity as value stands for a subquery: every ? in the operator text is
                    // replaced by the subquery in parentheses, and its parameters are added in
                    // that place.
                    conditions.add(column + FilterCriteria.getOperatorName(code).replace("?", "(" + subSelect(attr, (Entity) value, params) + ")"));
                } else if (value != null) {
                    addComparison(column, FilterCriteria.getOperatorName(code), value, conditions, params);
                }
        }
    }

    private static void addComparison(String column, String operator, Object value, List<String> conditions, List<Object> params) {
        conditions.add(column + operator);
        params.add(value);
    }

    /**
     * @return the nested select of a pattern used as the value of attr: "SELECT column FROM table
     *         WHERE conditions of the pattern"; the column is the one the pattern selects (the one
     *         named like attr among several, else the first), else attr if the pattern has it,
     *         else its id, within a group function (e.g. MAX) set for it
     */
    private String subSelect(String attr, Entity sub, List<Object> params) throws SQLException {
        String name;
        List<String> subColumns = selectedColumns(sub);
        if (!subColumns.isEmpty()) {
            name = subColumns.get(0);
            // The last selected column named like attr wins; if no column matches, the first
            // selected column stays.
            for (String c : subColumns) {
                if (c.equalsIgnoreCase(attr)) {
                    name = c;
                }
            }
        } else if (attributeType(sub, attr) != null) {
            name = isIdColumn(sub, attr) ? idColumn(sub) : attr;
        } else {
            name = idColumn(sub);
        }
        String selected = quoteIdentifier(name);
        // Group functions are keyed by the upper-cased column name and, like attribute functions,
        // supply their own opening parenthesis.
        String function = sub.hasQbePattern() ? sub.getQbePattern().getGroupFunctions().get(name.toUpperCase()) : null;
        if (function != null) {
            selected = function.trim() + selected + ")";
        }
        StringBuilder sb = new StringBuilder("SELECT ").append(selected).append(" FROM ").append(quoteIdentifier(qualifiedTableName(sub)));
        String where = buildWhere(sub, sub.defAttributes(), params);
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        if (sub.getUnionPatterns() == null) {
            return sb.toString();
        }
        // as in a query: a pattern without conditions of its own only collects the selects of its
        // union patterns
        StringBuilder all = new StringBuilder(where.isEmpty() ? "" : sb.toString());
        for (Entity union : sub.getUnionPatterns()) {
            // Each union pattern goes through subSelect for the same attr, so its own union
            // patterns are resolved recursively.
            all.append(all.length() > 0 ? " UNION " : "").append(subSelect(attr, union, params));
        }
        return all.toString();
    }

    private void addIn(String attr, String column, boolean not, Object value, List<String> conditions, List<Object> params) throws SQLException {
        // No value adds no condition, so a null list does not filter anything.
        if (value == null) {
            return;
        }
        String in = not ? " NOT IN (" : " IN (";
        if (value instanceof Entity) {
            conditions.add(column + in + subSelect(attr, (Entity) value, params) + ")");
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            // An empty list cannot be written as IN (), so it becomes a condition that is always
            // false for IN and always true for NOT IN.
            if (values.isEmpty()) {
                conditions.add(not ? "1 = 1" : "1 = 0");
                return;
            }
            StringBuilder sb = new StringBuilder(column).append(in);
            int i = 0;
            for (Object v : values) {
                // One mark per element, so [3, 5, 7] gives "col" IN (?, ?, ?) with three
                // parameters.
                sb.append(i++ > 0 ? ", ?" : "?");
                params.add(v);
            }
            conditions.add(sb.append(')').toString());
        } else {
            // A single value that is neither a collection nor an array is compared with = or <>.
            addComparison(column, not ? " <> ?" : " = ?", value, conditions, params);
        }
    }

    public long countRows(Entity bo, String tableName, String[] attributes, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        // Uses the same conditions as a select, with no paging; the count is read from the first
        // column of the result row.
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ").append(quoteIdentifier(tableName));
        String where = buildWhere(bo, attributes, params);
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {
            bindAll(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    // ================= writing ==========================================================

    /**
     * Inserts bo. Without an id, a generated id is taken (see class comment) and set into bo.
     */
    private void insert(Entity bo, String tableName, String[] attributes, boolean generatedId, Connection connection) throws SQLException {
        // The id is decided in one of three ways. An id already set is written as it is. On
        // sequence databases a missing id is drawn from the table's sequence before the insert.
        // Otherwise, when generatedId is set, the database creates the id and it is read back from
        // the generated keys.
        String id = idColumn(bo);
        boolean newId = id != null && bo.getId() == null && generatedId;
        // On sequence databases the id column has no default, so a row without an id takes one.
        if (id != null && bo.getId() == null && usesSequences()) {
            bo.setId(nextSequenceValue(tableName, connection));
            // The id is now known, so no generated key needs to be requested.
            newId = false;
        }
        List<String> cols = columns(bo, attributes);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        // The id column is listed only when an id is known; otherwise the column is left out for
        // the database to fill.
        if (id != null && bo.getId() != null) {
            names.add(id);
            values.add(bo.getId());
            types.add(Long.class);
        }
        for (String col : cols) {
            names.add(col);
            // Every remaining listed column is written, with null values bound as typed NULLs.
            values.add(attributeValue(bo, col));
            types.add(attributeType(bo, col));
        }
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(quoteIdentifier(tableName)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(quoteIdentifier(names.get(i)));
            marks.append(i > 0 ? ", ?" : "?");
        }
        sb.append(") VALUES (").append(marks).append(')');
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + values);
        // Generated keys are requested only when the id has to come back from the database.
        try (PreparedStatement ps = newId ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                bind(ps, i + 1, values.get(i), types.get(i));
            }
            ps.executeUpdate();
            if (newId) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // If the driver returns no key row, bo keeps a null id.
                    if (keys.next()) {
                        bo.setId(keys.getLong(1));
                    }
                }
            }
        }
    }

    private long nextSequenceValue(String tableName, Connection connection) throws SQLException {
        String seq = tableName + SEQUENCE_SUFFIX;
        String sql;
        switch (getDbType()) {
            case DbConstants.DB_TYPE_ORACLE:
                sql = "SELECT " + quoteIdentifier(seq) + ".NEXTVAL FROM DUAL";
                break;
            case DbConstants.DB_TYPE_POSTGRESQL:
                // nextval takes the quoted name as a string literal, so any single quote inside it
                // is doubled.
                sql = "SELECT nextval('" + quoteIdentifier(seq).replace("'", "''") + "')";
                break;
            case DbConstants.DB_TYPE_DB2:
                sql = "VALUES NEXT VALUE FOR " + quoteIdentifier(seq);
                break;
            default:
                // The unknown type and all other types use the NEXT VALUE FOR expression.
                sql = "SELECT NEXT VALUE FOR " + quoteIdentifier(seq);
        }
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // A sequence query that returns no row is an error and never yields an id.
            if (!rs.next()) {
                throw new SQLException("No value from sequence " + seq);
            }
            return rs.getLong(1);
        }
    }

    /**
     * Updates the row of bo found by keyBo's id or key attributes (else by keyBo's values of
     * whereAttributes). A null value is written only for attributes bo lists as update-null.
     */
    private long update(Entity bo, Entity keyBo, String tableName, String[] setAttributes, String[] whereAttributes, Connection connection)
            throws SQLException {
        // SET values go into params and WHERE values into whereParams, and binding keeps that
        // order.
        List<Object> params = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(quoteIdentifier(tableName)).append(" SET ");
        String[] keys = keyBo.getKeyAttributeList();
        int n = 0;
        String[] only = bo.getColumnsToUpdate();
        // The id is written as a column only when keyBo is a different object that locates the row
        // and no columns-to-update list is given, which lets a row's id change.
        if (idColumn(bo) != null && bo.getId() != null && keyBo != bo && only == null) {
            sb.append(quoteIdentifier(idColumn(bo))).append(" = ?");
            params.add(bo.getId());
            types.add(Long.class);
            n++;
        }
        // With a columns-to-update list, those columns are written even when null. Otherwise a
        // null is written only for update-null attributes. Columns marked as not updated are
        // always skipped.
        for (String col : columns(bo, only != null ? only : setAttributes)) {
            Object value = exampleValue(bo, col);
            if (contains(bo.getColumnsNotUpdated(), col)) {
                continue;
            }
            if (value == null && only == null && !contains(bo.getUpdateNullAttributes(), col)) {
                continue;
            }
            sb.append(n++ > 0 ? ", " : "").append(quoteIdentifier(col)).append(" = ?");
            params.add(value);
            types.add(attributeType(bo, col));
        }
        // With nothing to set, 0 is returned without any statement being run.
        if (n == 0) {
            return 0;
        }
        List<String> where = new ArrayList<>();
        // The key attributes locate the row only when each of them holds a value in keyBo; with no
        // keys, or one null key, the row is found through a pattern WHERE instead.
        boolean keyed = keys.length > 0;
        for (String key : keys) {
            Object value = attributeValue(keyBo, key);
            if (value == null) {
                keyed = false;
                break;
            }
        }
        List<Object> whereParams = new ArrayList<>();
        if (keyed) {
            for (String key : keys) {
                where.add(quoteIdentifier(key) + " = ?");
                whereParams.add(attributeValue(keyBo, key));
            }
        } else {
            // When keyBo is bo itself, nullColumns is false, so its update-null attributes are
            // written as NULL instead of being required to be NULL.
            String w = buildWhere(keyBo, whereAttributes, whereParams, keyBo != bo);
            // An empty condition would change every row, so the update is refused.
            if (w.isEmpty()) {
                throw new SQLException("Refusing to update all rows of " + tableName + ": " + keyBo.describe() + " sets no condition.");
            }
            where.add(w);
        }
        sb.append(" WHERE ").append(String.join(" AND ", where));
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + params + " " + whereParams);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            for (int k = 0; k < params.size(); k++) {
                bind(ps, i++, params.get(k), types.get(k));
            }
            for (Object p : whereParams) {
                // WHERE values are typed by their own class, so a null one binds as a VARCHAR
                // NULL.
                bind(ps, i++, p, p == null ? null : p.getClass());
            }
            return ps.executeUpdate();
        }
    }

    @Override
    public void upsertRow(Entity bo, String tableName, String[] insertAttributes, String[] updateAttributes, boolean generatedId,
            Connection connection) throws StatusException, SQLException {
        // An update is tried only when every key attribute holds a value; no keys, an incomplete
        // key or zero changed rows lead to an insert with insertAttributes.
        String[] keys = bo.getKeyAttributeList();
        boolean keySet = keys.length > 0;
        for (String key : keys) {
            keySet &= attributeValue(bo, key) != null;
        }
        if (keySet && update(bo, bo, tableName, updateAttributes, updateAttributes, connection) > 0) {
            return;
        }
        insert(bo, tableName, insertAttributes, generatedId, connection);
    }

    @Override
    public long updateRow(Entity bo, String tableName, String[] setAttributes, String[] whereAttributes, Connection connection)
            throws StatusException, SQLException {
        return update(bo, bo, tableName, setAttributes, whereAttributes, connection);
    }

    @Override
    public long updateRowWhere(Entity bo, Entity oldBo, String tableName, String[] insertAttributes, String[] whereAttributes,
            String[] updateAttributes, String[] oldAttributes, Connection connection) throws StatusException, SQLException {
        // oldBo locates the row and bo supplies the new values.
        long n = update(bo, oldBo, tableName, updateAttributes, oldAttributes, connection);
        // a row named by its id is written as a new one when it is missing; rows that a pattern
        // selects are only changed, and none matching adds none
        if (n == 0 && oldBo.getId() != null) {
            insert(bo, tableName, insertAttributes, bo.hasGeneratedId(), connection);
            n = 1;
        }
        return n;
    }

    /**
     * types holds java.sql.Types codes in step with attributes and goes to setNull and setObject,
     * so both lists must have the same length; key values are bound after the column values.
     */
    public int updateColumns(Entity bo, List<String> attributes, String tableName, List<Integer> types, Connection connection) throws SQLException {
        StringBuilder sb = new StringBuilder("UPDATE ").append(quoteIdentifier(tableName)).append(" SET ");
        for (int i = 0; i < attributes.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(quoteIdentifier(attributes.get(i))).append(" = ?");
        }
        String[] keys = bo.getKeyAttributeList();
        // Without key attributes the statement would have no WHERE clause, so it is refused before
        // it is prepared.
        if (keys.length == 0) {
            throw new SQLException("Cannot update columns of " + bo.describe() + ": it has no key.");
        }
        sb.append(" WHERE ");
        for (int i = 0; i < keys.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(quoteIdentifier(keys[i])).append(" = ?");
        }
        try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {
            int i = 1;
            for (int k = 0; k < attributes.size(); k++) {
                Object v = toColumnValue(attributeValue(bo, attributes.get(k)));
                if (v == null) {
                    ps.setNull(i++, types.get(k));
                } else {
                    ps.setObject(i++, v, types.get(k));
                }
            }
            for (String key : keys) {
                Object v = attributeValue(bo, key);
                bind(ps, i++, v, attributeType(bo, key));
            }
            return ps.executeUpdate();
        }
    }

    public Long insertAndReturnId(Entity bo, String tableName, String[] attributes, String idColumn, Connection connection) throws StatusException, SQLException {
        // A generated id is always asked for, though on sequence databases insert still draws the
        // id from the sequence first; either way the id is returned through bo.
        insert(bo, tableName, attributes, true, connection);
        return bo.getId();
    }

    @Override
    public long deleteRow(Entity bo, String tableName, String[] attributes, Connection connection) throws StatusException, SQLException {
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(quoteIdentifier(tableName));
        String where = buildWhere(bo, attributes, params);
        // An empty condition would delete every row, so the delete is refused.
        if (where.isEmpty()) {
            throw new SQLException("Refusing to delete all rows of " + tableName + ": " + bo.describe() + " sets no condition.");
        }
        sb.append(" WHERE ").append(where);
        String sql = sb.toString();
        Logger.logFine(sql + " -> " + params);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bindAll(ps, params);
            return ps.executeUpdate();
        }
    }

    @Override
    public <T extends Entity> void insertBatch(Iterator<T> bos, BusinessLogic<T> bl, String tableName, String[] insertAttributes,
            String[] updateAttributes, boolean idGenerated, Connection connection, int batchSize) throws StatusException, SQLException, LookupException {
        // Each object gets its modification date and user from bl and then its own INSERT
        // statement.
        while (bos.hasNext()) {
            T bo = bos.next();
            bl.setModifiedDateAndUser(bo);
            insert(bo, tableName, insertAttributes, idGenerated, connection);
        }
    }

    @Override
    public <T extends Entity> void updateBatch(Iterator<T> oldBos, Iterator<T> newBos, BusinessLogic<T> bl, String tableName,
            String[] insertAttributes, String[] whereAttributes, String[] updateAttributes, String[] oldAttributes, Connection connection,
            int batchSize) throws StatusException, SQLException {
        // Stops at the end of the shorter iterator. Each pair updates oldBo's row with newBo's
        // values and inserts newBo when a row addressed by its id is missing.
        while (oldBos.hasNext() && newBos.hasNext()) {
            T oldBo = oldBos.next();
            T newBo = newBos.next();
            bl.setModifierUser(newBo);
            updateRowWhere(newBo, oldBo, tableName, insertAttributes, whereAttributes, updateAttributes, oldAttributes, connection);
        }
    }

    @Override
    public <T extends Entity> void deleteBatch(Iterator<T> bos, String tableName, Connection connection, int batchSize) throws StatusException, SQLException {
        while (bos.hasNext()) {
            T bo = bos.next();
            String[] keys = bo.getKeyAttributeList();
            // Deletes by the key attributes when there are any, else uses all defined attributes
            // as a pattern.
            deleteRow(bo, tableName, keys.length > 0 ? keys : bo.defAttributes(), connection);
        }
    }

    // ================= schema ===========================================================

    @Override
    public boolean checkTable(Entity bo, String tableName, Connection connection) throws SQLException {
        Set<String> present = tableColumns(tableName, connection);
        // An empty column set is taken to mean that the table does not exist.
        if (present.isEmpty()) {
            Logger.logError("Table " + tableName + " does not exist.");
            return false;
        }
        boolean ok = true;
        // The key attributes and every defined attribute with a getter (the id excluded) must
        // exist as columns, compared case-insensitively; each missing column is logged before
        // false is returned.
        Set<String> expected = new LinkedHashSet<>(Arrays.asList(bo.getKeyAttributeList()));
        expected.addAll(columns(bo, bo.defAttributes()));
        for (String col : expected) {
            if (!present.contains(col.toLowerCase())) {
                Logger.logError("Table " + tableName + " has no column " + col + " for " + bo.getClass().getName() + ".");
                ok = false;
            }
        }
        return ok;
    }

    /**
     * @return the lower-case column names of the table; empty if it does not exist
     */
    Set<String> tableColumns(String tableName, Connection connection) throws SQLException {
        String schema = null;
        String table = tableName;
        // The last dot separates schema from table, so A.B.T gives schema A.B and table T.
        int dot = tableName.lastIndexOf('.');
        if (dot >= 0) {
            schema = tableName.substring(0, dot);
            table = tableName.substring(dot + 1);
        }
        Set<String> columns = new HashSet<>();
        DatabaseMetaData md = connection.getMetaData();
        // The schema is passed as the catalog argument for MariaDB and MySQL and as the schema
        // pattern for the other types.
        try (ResultSet rs = isMySqlFamily() ? md.getColumns(schema, null, table, null) : md.getColumns(null, schema, table, null)) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        }
        return columns;
    }

    @Override
    public boolean checkTables(HashSet<String> checkedTables, String checkName, Connection connection) throws SQLException {
        // Logs every table of the schema that is missing from checkedTables, whose entries are
        // compared as upper-case qualified names such as APP.USER. The version table is ignored.
        // The method only reports, so it always returns true.
        String schema = getSchemaName();
        Set<String> unchecked = new TreeSet<>();
        DatabaseMetaData md = connection.getMetaData();
        String s = schema.isEmpty() ? null : schema;
        try (ResultSet rs = isMySqlFamily() ? md.getTables(s, null, "%", new String[] {"TABLE"}) : md.getTables(null, s, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                String qualified = (schema.isEmpty() ? name : schema + "." + name).toUpperCase();
                if (!checkedTables.contains(qualified) && !DbConstants.VERSION_TABLE.equalsIgnoreCase(name)) {
                    unchecked.add(name);
                }
            }
        }
        if (!unchecked.isEmpty()) {
            Logger.logInfo(checkName + ": tables not used by any business logic: " + unchecked);
        }
        return true;
    }

    @Override
    public void reinitPublication(String publication, String subscriber, Connection connection) throws SQLException {
        // Both replication methods check the database type first and then call SQL Server system
        // procedures with bound parameters.
        requireSqlServer();
        try (PreparedStatement ps = connection.prepareStatement("EXEC sp_reinitsubscription @publication = ?, @subscriber = ?")) {
            ps.setString(1, publication);
            ps.setString(2, subscriber);
            ps.execute();
        }
    }

    @Override
    public void createSnapshot(String publication, Connection connection) throws SQLException {
        requireSqlServer();
        try (PreparedStatement ps = connection.prepareStatement("EXEC sp_startpublication_snapshot @publication = ?")) {
            ps.setString(1, publication);
            ps.execute();
        }
    }

    private void requireSqlServer() throws SQLException {
        if (getDbType() != DbConstants.DB_TYPE_SQLSERVER) {
            throw new SQLException("Replication is only supported for SQL Server, not for database type " + dbTypeName() + ".");
        }
    }
}
