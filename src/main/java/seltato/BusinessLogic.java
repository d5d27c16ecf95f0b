package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.secpki.bo.SignedDocHash;
import welroren.user.bo.UserId;

public abstract class BusinessLogic<AssocBO extends Entity> {
	/**
	 * Getter method names that copyBoCore never copies; entries are compared with
	 * Method.getName().
	 */
	private static final List<String> excludedMethodNames = Arrays.asList("getClass", "getIndex", "isNoLock", "getChildCount", "getParent", "isLeaf", "isSelectable",
		"getPrimaryKeyValues", "getParentId", "getChildNr", "getIdName", "getQbePattern", "getSortOrder", "getMaxBoNr", "getMaxLobDataSize",
		"getChildren", "getChildrenAsList", "getUpdateNullAttributes", "getNullableAttibutes", "getChildAt", "isSelectDistinct",
		"getWhereFunctions", "isNot", "getHMACForString", "getNestedSelectPatterns", "getOrPatterns", "getAndPatterns", "getUnionPatterns",
		"getIntersectPatterns", "getInnerJoinPatterns", "getInnerJoinLeftAttributesList", "getInnerJoinRightAttributesList",
		"getSelectIdAfterInsert", "getExistsPatterns", "getSelectListPattern", "getSelectListFunctions", "getSelectListDistinctColumns",
		"getSelectColumnAlias", "getTableNameForNestedSelect", "getSchemaNameForNestedSelect", "getInPatterns");

	protected AppContext context;
	protected SecAppServerThread session;

	/**
	 * Returns a map of the bean setter methods of the given {@code bo}, keyed by lower-case attribute name.
	 *
	 * @param bo
	 *          The object for which setters are retrieved.
	 *
	 * @see BeanAccessors#setters
	 */
  @NotNull
	public static Map<String, Method> getSetters(Entity bo) {
		return BeanAccessors.setters(bo);
	}

	/**
	 * Returns a map of the bean getter methods of the given {@code bo}, keyed by lower-case attribute name.
	 * @param bo the object to get the getters from
	 */
	@NotNull
	public static Map<String, Method> getGetters(Entity bo) {
		return BeanAccessors.getters(bo);
	}

	/**
	 * The attributes whose values in {@code after} differ from those in {@code before}, with the
	 * values of {@code after}; with skipNull the attributes that {@code after} leaves null are not
	 * compared.
	 */
	@NotNull
	public static Map<String, Object> diff(Entity before, Entity after, boolean skipNull) {
		Map<String, Object> oldValues = RestRequestHandler.toDataMap(before);
		Map<String, Object> changes = new HashMap<>();
		for (Map.Entry<String, Object> entry : RestRequestHandler.toDataMap(after).entrySet()) {
			if ((!skipNull || entry.getValue() != null) && !Objects.deepEquals(entry.getValue(), oldValues.get(entry.getKey()))) {
				changes.put(entry.getKey(), entry.getValue());
			}
		}
		return changes;
	}

	/**
	 * Returns the getter {@link Method} for an {@code attributeName} for a BO.
	 *
	 * @param bo
	 *          The BO to which attribute to get the Method from.
	 * @param attributeName
	 *          The attribute name for which to get the Method
	 *
	 * @return The Method object representing the getter for attribute {@code attributeName} in {@code bo}. If attribute name is
	 *         not part of the BO's attributes, {@code null} is returned.
	 *
	 * @see #getGetters(Entity)
	 * @see #mapToBo(Map, Entity)
	 * @see #boListToMaps(List, boolean, boolean)
	 */
	public static Method findMethod(Entity bo, @NotNull String attributeName) {
		return getGetters(bo).get(attributeName.toLowerCase());
	}

	private final <D extends Entity> void setCreationDate(D bo) {
		// Values already present are kept; a null bo is ignored.
		if (bo != null && bo.getCreationDate() == null) {
			bo.setCreationDate(new Date());
		}
	}

	private final <D extends Entity> void setModifiedDate(D bo, @Nullable Date modifiedDate) {
		if (bo != null && bo.getModifiedDate() == null) {
			// A given date is used only when the BO has none; otherwise the current time is used.
			bo.setModifiedDate(modifiedDate != null ? modifiedDate : new Date());
		}
	}

	/**
	 * Business logic of the server's context without a request session (as the registry and the
	 * schedules create it).
	 */
	protected BusinessLogic() {
		this(AppContext.getCurrent(), null);
	}

	protected BusinessLogic(AppContext context, SecAppServerThread session) {
		// The subclass check runs before the fields are set, so it cannot rely on context or
		// session.
		BusinessLogicRegistry.runCheck(getClass());
		this.context = context;
		this.session = session;
	}

  @Nullable
	public UserId getUserId() {
		return session != null ? session.getUserId() : null;
	}

  @Nullable
	public Long getUserNumber() {
		return session != null ? session.getSessionOrgId() : null;
	}

	public ServerOptions getDbConfig() {
		return context.getServerOptions();
	}

	public ConnectionPool getConnectionPool() {
		return context.getConnectionPool();
	}

	/** The audit log of the server's events. */
	public DatabaseLogMgr getAuditLog() {
		return context.getAuditLog();
	}

	public DatabaseAccess getDatabaseAccess() {
		return context.getDatabaseAccess();
	}

	public DatabaseAccess getDatabaseAccessFor(String user) {
		return context.getDatabaseAccessFor(user);
	}

	/**
	 * The default is no cache; overriding this also requires overriding getCachedBo.
	 */
	protected boolean isCachedId(Long id) {
		return false;
	}

  @Nullable
  protected <T extends Entity> T getCachedBo(Long id) {
		return null;
	}

	/**
	 * Forgets the objects this business logic caches, after their rows were changed beneath it;
	 * the default keeps no cache.
	 */
	protected void clearCache() {
	}

	/**
	 * The attributes of the BO by lower-case name, nulls included, byte arrays left out.
	 *
	 * @see #boToMap(Entity, boolean, boolean)
	 */
	public static Map<String, Object> boToMap(@NotNull Entity bo) {
		return boToMap(bo, false, true);
	}

	// ================= default loading from database ================================================

	/**
	 * Returns the {@code BO}-object with {@code id}. If no such object exists a {@link StatusException} is thrown.
	 * @param id The id of the object to load
	 * @throws StatusException If no object is found for the {@code id}
	 */
	public AssocBO findById(Long id, Connection connection) throws SQLException, StatusException {
    return fetchById(newBo(), id, connection);
	}

	protected AssocBO fetchById(@NotNull AssocBO bo, @Nullable Long id, Connection connection) throws SQLException, StatusException {
		// If isCachedId is overridden to return true, getCachedBo must be overridden too.
		// Otherwise the default returns null and the caller gets null instead of a loaded BO.
		if (isCachedId(id)) {
			return getCachedBo(id);
		}
		String tableName = getQualifiedTableName(bo);
		SqlDatabaseAccess dbAccess = (SqlDatabaseAccess) getDatabaseAccess();
		PreparedStatement prepStmnt;
		String primaryKeyName = bo.getPrimaryKeyName();
		StringBuilder sb;
		// A BO with a select prefix builds its own select list; otherwise only the primary key
		// column is selected and the rest is mapped by mapRowInto.
		if (bo.getSelectPrefix() != null) {
			sb = dbAccess.buildSelectPrefix(bo);
		} else {
			sb = new StringBuilder("SELECT ").append(qualifyName(primaryKeyName));
		}
		sb.append(" FROM ").append(qualifyName(tableName));

		// A null id turns the query into a query by example over the BO's def attributes; a
		// non-null id filters on the id attribute only.
		if (id == null) {
			prepStmnt = dbAccess.prepareSelect(sb, bo, bo.defAttributes(), connection, tableName);
		} else {
			prepStmnt = dbAccess.prepareSelectById(sb, id, bo.getIdAttributeName(), connection);
		}
		ResultSet rs = prepStmnt.executeQuery();
		// Only the first matching row is mapped into bo; further rows are ignored.
		if (rs.next()) {
			try {
				dbAccess.mapRowInto(bo, rs);
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			} finally {
				prepStmnt.close();
				rs.close();
			}
			// The cast returns the statement to its pool when it is a PooledStatement. Any other
			// type fails the cast, which is only logged; the finally block closes statement and
			// result set either way.
			try {
				((PooledStatement) prepStmnt).close();
			} catch (Exception e2) {
				Logger.logException(e2);
				Logger.logFine("BL: PreparedStatement is not SecPreparedStatement or due to some error cannot be returned to Pool: "
						+ prepStmnt.getClass());
			} finally {
				prepStmnt.close();
				rs.close();
			}
			return bo;
		} else {
			// Status code 2 is used when no row is found. The message names the BO class, the id
			// attribute, the id and the qualified table.
			rs.close();
			prepStmnt.close();
			throw new StatusException(2,
					"No " + bo.getClass().getName() + " found for " + bo.getIdAttributeName() + "=" + id + " in " + getQualifiedTableName(bo));
		}
	}

	@NotNull
	public List<AssocBO> findListByIdAndAttr(Long id, String targetAttribute, Connection connection) throws SQLException, StatusException {
    return fetchList(newBo(), id, targetAttribute, null, connection);
	}

	@NotNull
	protected <T extends Entity> List<T> fetchList(T bo, @Nullable Long id, @Nullable String targetAttribute, @Nullable String tableName,
      Connection connection) throws SQLException, StatusException {
		// Only Contact BOs get prepareForQuery before their attributes are used as query values.
		if (bo instanceof Contact) {
			bo.prepareForQuery();
		}
		List<T> boList = null;
		// Without an explicit table, the table is derived from the BO class. A given name is only
		// prefixed with the schema when it contains no dot.
		if (null == tableName) {
			tableName = getQualifiedTableName(bo);
		} else {
			tableName = qualifyTableName(tableName);
		}
		SqlDatabaseAccess dbAccess = (SqlDatabaseAccess) getDatabaseAccess();
		PreparedStatement prepStmnt;
		String primaryKeyName = bo.getPrimaryKeyName();
		StringBuilder sb;
		if (bo.getSelectPrefix() != null) {
			sb = dbAccess.buildSelectPrefix(bo);
		} else {
			sb = new StringBuilder("SELECT ").append(qualifyName(primaryKeyName));
		}
		sb.append(" FROM ").append(qualifyName(tableName));

		// Only when both id and target attribute are missing is bo used as an example. Otherwise
		// the filter is targetAttribute = id, with targetAttribute defaulting to the BO's id
		// attribute.
		if (id == null && targetAttribute == null) {
			prepStmnt = dbAccess.prepareSelect(sb, bo, bo.defAttributes(), connection, tableName);
		} else {
			if (targetAttribute == null) {
				targetAttribute = bo.getIdAttributeName();
			}
			prepStmnt = dbAccess.prepareSelectById(sb, id, targetAttribute, connection);
		}

		ResultSet rs = prepStmnt.executeQuery();
		// If no row matches, boList stays null and an empty list is returned below.
		if (rs.next()) {
			try {
				boList = getDatabaseAccess().readRows(bo, rs);
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			} finally {
				prepStmnt.close();
				rs.close();
			}
		}
		try {
			((PooledStatement) prepStmnt).close();
		} catch (Exception e2) {
			Logger.logException(e2);
			Logger.logFine("BL: PreparedStatement is not SecPreparedStatement or due to some error cannot be returned to Pool: "
					+ prepStmnt.getClass());
		} finally {
			prepStmnt.close();
			rs.close();
		}

		// An immutable empty list is returned here, so callers must not add to it.
		if (boList == null) {
			return Collections.emptyList();
		}
		return boList;
	}

	/**
	 * Loads all BOs of this business logic's table from the database.
	 */
	@NotNull
	public List<AssocBO> loadAll(@NotNull Connection connection) throws SQLException {
		return fetchAll(connection, newBo());
	}

  @NotNull
	protected <T extends Entity> List<T> fetchAll(@NotNull Connection connection, @NotNull T bo) throws SQLException {
		List<T> bos = Collections.emptyList();

		// The result set is closed by try-with-resources. If there is no row, the immutable empty
		// list from above is returned.
		try (ResultSet rs = queryAllRows(connection, bo)) {
			if (rs.next()) {
				try {
          bos = getDatabaseAccess().readRows(bo, rs);
				} catch (StatusException e) {
					throw new SQLException(e.getMessage(), e);
				}
			}
		}

		return bos;
	}

	// ================= HELPERS ==================================

  @NotNull
	public static String quoteName(String identifier) {
		return Entity.quoteIdentifier(identifier);
	}

	/**
	 * Computes the hash of a BO by means of its id and the values of all its def attributes.
   *
	 * @param bo The BO to compute the hash from
	 * @return The hash value of the BO data.
	 */
	public static int computeHash(@NotNull Entity bo) {
		Objects.requireNonNull(bo, "Cannot calculate hash of BO object. BO object is null.");
		Map<String, Method> methodMap = getGetters(bo);
		List<Object> params = new ArrayList<>();
		params.add(bo.getId());

		// Names are lower-cased into a set, so duplicates and case variants count only once. The
		// iteration order of the set, not the order of defAttributes, fixes the position of each
		// value.
		Set<String> attributeNames = Stream.of(bo.defAttributes()).map(String::toLowerCase).collect(Collectors.toSet());
		for (String attrName : attributeNames) {
			Method method = methodMap.get(attrName);
			if (method == null) {
				// A missing getter still adds a null, so the remaining values keep their
				// positions.
				params.add(null);
				continue;
			}
			try {
				Object value = method.invoke(bo);
				params.add(value);
			} catch(InvocationTargetException | IllegalAccessException e) {
				// A getter that throws is only logged and adds no element, so the values after it
				// shift one place.
				Logger.logException(e);
			}
		}
		// params is passed as a single vararg element, so the result equals 31 +
		// params.hashCode(). It depends on the id and on the values in the order of the set below.
		return Objects.hash(params);
	}

	// ======================= DELETE METHODS ================================================
	public long deleteBo(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteRowCount(bo, getQualifiedTableName(bo), connection);
	}

	public void deleteRow(@NotNull AssocBO bo, String tableName, Connection connection) throws StatusException, SQLException {
		// The BO's def attributes act as the delete filter.
		getDatabaseAccess().deleteRow(bo, tableName, bo.defAttributes(), connection);
		// Renumbering runs only for BOs with a "parentid" def attribute, and only after the row
		// has been deleted.
		if (BusinessLogic.hasParentId(bo)) {
			updateChildNumbers(bo, connection);
		}
	}

	/**
	 * Deletes every row of this table that belongs to the given organisation (column orgId).
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
		Objects.requireNonNull(orgId, "Cannot delete the rows of an organisation. OrgId is null.");
		String sql = "DELETE FROM " + getQualifiedTableName(newBo()) + " WHERE orgId = ?";
		try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setLong(1, orgId.longValue());
			return statement.executeUpdate();
		}
	}

	/**
	 * Deletes every row of this table that belongs to the given user group (column genericUserGroupId).
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByGroupId(@NotNull Long groupId, Connection connection) throws SQLException, StatusException {
		Objects.requireNonNull(groupId, "Cannot delete the rows of a user group. GroupId is null.");
		String sql = "DELETE FROM " + getQualifiedTableName(newBo()) + " WHERE genericUserGroupId = ?";
		try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setLong(1, groupId.longValue());
			return statement.executeUpdate();
		}
	}

	/**
	 * Deletes every row of the given organisation on a connection of its own, committed at once.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, StatusException {
		Connection connection = context.openConnection();
		try {
			long count = deleteByOrgId(orgId, connection);
			context.commit(connection);
			return count;
		} catch (SQLException | RuntimeException e) {
			context.rollback(connection, "Cannot delete the " + newBo().getClass().getSimpleName() + " rows of organisation " + orgId, e);
			throw e;
		} finally {
			context.closeConnection(connection);
		}
	}

	/**
	 * Deletes the rows matching the given BO as a pattern.
	 *
	 * @return the number of rows deleted
	 */
	public long deleteByPattern(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteBoCount(bo, connection);
	}

	/** Same as {@link #deleteByPattern(AssocBO, Connection)}. */
	public long deleteByExample(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteBoCount(bo, connection);
	}

	/**
	 * Whether the exception, or one of its causes, reports a violated unique or primary key.
	 */
	public boolean isDuplicate(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof SQLException && isDuplicateKeyViolation((SQLException) t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the exception reports a violated unique or primary key (SQL state class 23).
	 */
	public boolean isDuplicateKeyViolation(SQLException e) {
		if (e instanceof java.sql.SQLIntegrityConstraintViolationException) {
			return true;
		}
		return e != null && e.getSQLState() != null && e.getSQLState().startsWith("23");
	}

	public long deleteBoCount(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteRowCount(bo, getQualifiedTableName(bo), connection);
	}

	public long deleteRowCount(@NotNull AssocBO bo, String tableName, Connection connection) throws StatusException, SQLException {
		long count = getDatabaseAccess().deleteRow(bo, tableName, bo.defAttributes(), connection);
		if (BusinessLogic.hasParentId(bo)) {
			updateChildNumbers(bo, connection);
		}
		return count;
	}

	/**
	 * Deletes the entries matching the BO given by the supplier from the DB.
	 *
	 * @param boSupplier
	 * 					The supplier for the BO whose matching entries are to be deleted from the DB.
   *
	 * @param <B>
	 * 					The type of the BO to delete.
   *
	 * @throws SQLException
	 * @throws StatusException
	 */
	protected <B extends AssocBO> void deleteAll(@NotNull Supplier<AssocBO> boSupplier, Connection connection) throws SQLException, StatusException {
		// use dummy entry to retrieve correct table name
		Entity dummy = boSupplier.get();
		// The dummy BO's def attributes are the filter, so a fresh BO with none set deletes
		// according to how deleteRow treats an empty filter; the count is logged.
		Logger.logInfo(deleteRowCount((AssocBO) dummy, getQualifiedTableName(dummy), connection) + " entries deleted from table "
				+ getQualifiedTableName(dummy));
	}

	/**
	 * Checks if the {@link Entity#defAttributes() def attributes} of the given {@code bo} contain the
	 * {@code "parentid"} attribute (case insensitive).
	 *
	 * @param bo
	 *          The object to check
	 *
	 * @return
	 *      {@code true} if the given {@code bo} has a {@code "parentid"} attribute; {@code false} otherwise.
	 */
	public static boolean hasParentId(@NotNull Entity bo) {
		for (int i = 0; i < bo.defAttributes().length; i++) {
			if (("parentid").equalsIgnoreCase(bo.defAttributes()[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Siblings are renumbered by their position in the list findByExample returns. A child whose
	 * childNr is greater than its index gets that index, e.g. 0, 2, 3 become 0, 1, 2. Numbers are
	 * only ever lowered, never raised; a child without a childNr (a BO whose tree is not numbered)
	 * is left as it is.
	 */
	public void updateChildNumbers(@NotNull Entity bo, Connection connection) throws StatusException, SQLException {
		// get a NEW vanilla object of the same type
		Entity t;
		try {
			// A fresh instance is needed so that only parentId acts as a filter. The BO class must
			// therefore have an accessible no-arg constructor; otherwise a StatusException is
			// thrown.
			t = bo.getClass().newInstance();
		} catch (InstantiationException e) {
			throw new StatusException("has children: cannot craete copy: " + bo.getClass().getName() + ": " + e);
		} catch (IllegalAccessException e) {
			throw new StatusException("has children: cannot access constructor of: " + bo.getClass().getName() + ": " + e);
		}
		// childNr is cleared from the example so that all siblings match, not only those with the
		// same number.
		t.clearAttribute("childNr");
		t.setParentId(bo.getParentId());
		List<Entity> children = findByExample(t, connection);
		for (int i = 0; i < children.size(); i++) {
			Entity b = children.get(i);
			if (b.getChildNr() != null && b.getChildNr() > i) {
				b.setChildNr(Long.valueOf(i));
				// Each changed child is written with all its def attributes as both set and where
				// attributes.
				getDatabaseAccess().updateRow(b, getQualifiedTableName(b), b.defAttributes(), b.defAttributes(), connection);
			}
		}
	}

	public static <T extends Entity> T getSingle(@NotNull List<T> result, @NotNull String where, @NotNull Object id, boolean empty) throws StatusException {
		// With empty set, an empty list gives null. Without it, an empty list fails the size check
		// like any count other than 1.
		if(empty && result.isEmpty()) {
			return null;
		}
		if (CollectionUtils.sizeOf(result) != 1) {
			throw new StatusException("Got " + CollectionUtils.sizeOf(result) + " number of entries in " + where + " for id '" + id + "'. Must be exactly 1!");
		}
		return result.get(0);
	}

	public static <T extends Entity> T getSingle(@NotNull List<T> result, @NotNull String where, @NotNull Object id) throws StatusException {
		// This overload allows an empty result and then returns null.
		return getSingle(result, where, id, true);
	}

	/**
	 * Checks a list of entities if it contains exactly one entry and returns this element. If an invalid number of elements
	 * are contained in the list a {@link StatusException} is thrown.
	 * If the given list is empty a default value can be retrieved using the given default value supplier.
	 *
	 * @param boQuery The list of elements to check.
	 * @param where 	The selection/query used to select the list of elements.
	 * @param id			The id whose value is used in the given selection/query.
	 * @param defaultBoSupplier The supplier for a default BO if the query for the given id returns no elements.
	 *
	 * @return The single element retrieved by the query as described above, or a (new) BO if the query does not return any
	 * 					elements.
	 *
	 * @throws StatusException If an invalid number of values is returned by the given query.
	 */
	public static <T extends Entity> T getSingleOrDefault(@NotNull List<T> boQuery, @NotNull String where, @NotNull Long id, @NotNull Supplier<T> defaultBoSupplier) throws StatusException {
		Objects.requireNonNull(boQuery, "Cannot check number of instances. BO list is null.");
		// Only an empty list uses the supplier; two or more elements still throw.
		if (boQuery.isEmpty()) {
			return Objects.requireNonNull(defaultBoSupplier, "Cannot check number of instances. Default value supplier is null.").get();
		}
		if (CollectionUtils.sizeOf(boQuery) != 1) {
			throw new StatusException("Got " + CollectionUtils.sizeOf(boQuery) + " number of entries in " + where + " for orgId '" + id + "'. Must be exactly 1!");
		}
		return boQuery.get(0);
	}

	public int updateAttributes(@NotNull Entity bo, @NotNull List<String> attrs, @NotNull List<Integer> types, Connection connection) throws StatusException, SQLException, LookupException {
		// attrs and types are parallel lists, one SQL type per column.
		return ((SqlDatabaseAccess) getDatabaseAccess()).updateColumns(bo, attrs, getQualifiedTableName(bo), types, connection);
	}

	// ============= simple UPDATE methods ===========================

	/**
	 * Updates the BO in the DB table after setting its modifier data and validating it.
	 *
	 * @param bo
	 * 					The entity to persist.
	 * @param connection
	 * 					The DB connection to use.
	 * @throws StatusException
	 * @throws SQLException
	 * @throws LookupException
	 */
	public long updateBo(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException, LookupException {
		prepareUpdate(bo);
		// The same def attributes serve as set columns and as where columns.
		return getDatabaseAccess().updateRow(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), connection);
	}

	/**
	 * Replaces the persisted BO {@code oldBo} with the new BO {@code bo}.
	 *
	 * @param bo
	 * 					The new BO to persist.
	 * @param oldBo
	 * 					The old BO to be replaced.
	 * @param connection
	 * 					The DB connection to use.
	 * @throws SQLException
	 * @throws StatusException
	 * @throws LookupException
	 */
	public long replaceBo(@NotNull AssocBO bo, @NotNull AssocBO oldBo, Connection connection) throws StatusException, SQLException, LookupException, BoException {
		String[] insertAttributes = bo.defAttributes();
		// One attribute array is used for insert, where, update and old columns alike.
		return doReplace(bo, oldBo, getQualifiedTableName(bo), insertAttributes, insertAttributes, insertAttributes, insertAttributes, connection);
	}

	private final long doReplace(@NotNull AssocBO bo, @NotNull AssocBO oldBo, String tableName, String[] insertAttrs, String[] whereAttrs,
      String[] updateAttrs, String[] oldAttrs, Connection connection) throws StatusException, SQLException {
		// Only modifier data is set here; unlike updateBo, no validation runs before the write.
		setModifierUser(bo);
		return getDatabaseAccess().updateRowWhere(bo, oldBo, tableName, insertAttrs, whereAttrs, updateAttrs, oldAttrs, connection);
	}

  private final ResultSet queryAllRows(@NotNull Connection connection, @NotNull Entity bo) throws SQLException {
		String stmt = "SELECT " + qualifyName(bo.getPrimaryKeyName()) +
									" FROM " + qualifyName(getQualifiedTableName(bo));
		// With isRootExcluded, the row whose id attribute equals 1 is left out, e.g. "... WHERE
		// \"ID\" <> 1" if quoteIdentifier adds double quotes.
		if (bo.isRootExcluded()) {
			stmt += " WHERE " + qualifyName(bo.getIdAttributeName()) + " <> " + 1L;
		}
		PreparedStatement ps = connection.prepareStatement(stmt);
		ps.closeOnCompletion();
		Logger.logFine(stmt);
		return ps.executeQuery();
	}

	/**
	 * This implements n:m relations.
	 *
	 * @param bo		Object of target table
	 * @param idA		id to search for
	 * @param leftBl	Relation Table
	 * @param connection connection to use
	 * @return			list of found rows
	 */
	public <T extends Entity> List<T> fetchAssociated(@NotNull T bo, @NotNull Long idA, @NotNull BusinessLogic<?> leftBl, Connection connection ) throws SQLException {
    // The BL given as leftBl is passed as rightBl of fetchAssociatedWith, and its table becomes
    // the relation table of the sub-select in fetchAssociatedRows.
    return fetchAssociatedWith(bo, idA, null, null, leftBl, null, connection);
	}

  protected <T extends Entity, D extends Entity> List<T> fetchAssociatedWith(@NotNull T bo, @NotNull Long idA, String targetName,
      @Nullable BusinessLogic<T> leftBl, @NotNull BusinessLogic<D> rightBl, String m2mTableName, Connection connection) throws SQLException {
    // When leftBl is given, its table becomes the outer (target) table of the query; otherwise the
    // target table comes from bo.
    String leftTableName = null;
    if (leftBl != null) {
      T leftBo = leftBl.newBo();
      if (leftBo == null) {
        SQLException ex = new SQLException(leftBl.getClass().getName() + " needs to implement getMyBo().");
        Logger.logException(ex);
        throw ex;
      }
      leftTableName = getQualifiedTableName(leftBo);
    }
    D rightBo = rightBl.newBo();
    if (rightBo == null) {
      SQLException ex = new SQLException(rightBl.getClass().getName() + " needs to implement getMyBo().");
      Logger.logException(ex);
      throw ex;
    }
    try {
      // Arguments shift by position: leftTableName is the target table, the right BL's table is
      // the relation table, and m2mTableName is used as the relation's id column.
      return fetchAssociatedRows(bo, idA, targetName, leftTableName, getQualifiedTableName(rightBo), m2mTableName, connection);
    } catch (StatusException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

	/**
	 * This implements n:m relations.
	 *
   * @param bo		  Object of target table
	 * @param idA		id to search for
   * @param targetAttr      the attribute name of the target table
   * @param m2mTableName      the m:m relation table name
   * @param m2mAttrName  the {@code m2mTableName} attribute
   *
	 * @return			list of found rows
	 */
  @Nullable
  protected <T extends Entity> List<T> fetchAssociatedRows(@NotNull T bo, @NotNull Long idA, @Nullable String targetAttr, @Nullable String targetTableName,
      String m2mTableName, @Nullable String m2mAttrName, Connection connection) throws SQLException, StatusException {
    // idA is bound as the only query parameter, so null is rejected before any SQL is built.
    if (null == idA) {
      throw new SQLException("idA 'null' not allowed in getAssociatedBOList.");
    }
    List<T> boList = null;
    // This is computed from targetTableName before the default below is applied, so prepareQuery
    // may receive null here.
    String queryTableName = qualifyTableName(targetTableName);
    if (targetAttr == null) {
      targetAttr = bo.getIdAttributeName();
    }
    if (targetTableName == null) {
      targetTableName = getQualifiedTableName(bo);
    }
    // Without an explicit relation column, the id attribute of this BL's own BO is used.
    if (m2mAttrName == null) {
      Entity newBo = newBo();
      if (newBo == null) {
        SQLException t = new SQLException(getClass().getName() + " needs to implement getMyBo().");
        Logger.logException(t);
        throw t;
      }
      m2mAttrName = newBo.getIdAttributeName();
    }
    // For target table APP.Doc, target attribute docid, relation table APP.DocRel and relation
    // column ownerid, this yields SELECT pk FROM APP.Doc WHERE docid in (SELECT docid FROM
    // APP.DocRel WHERE ownerid = ?), with names quoted by quoteIdentifier.
    String sel = "Select " + qualifyName(bo.getPrimaryKeyName()) + " FROM " + qualifyName(targetTableName) + " WHERE " + qualifyName(targetAttr) + " in (SELECT "
        + qualifyName(targetAttr) + " FROM " + qualifyName(m2mTableName) + " WHERE " + qualifyName(m2mAttrName) + " = ?" + ")";

    SqlDatabaseAccess dbAccess = (SqlDatabaseAccess) getDatabaseAccess();
    PreparedStatement prepStmnt = dbAccess.prepareQuery(sel, bo, bo.defAttributes(), connection, queryTableName);
    prepStmnt.setObject(1, idA);
    Logger.logFine(sel + " -> " + idA);
    ResultSet rs = prepStmnt.executeQuery();
    // If no row matches, null is returned rather than an empty list.
    if (rs.next()) {
      try {
        boList = getDatabaseAccess().readRows(bo, rs);
      } catch (Exception e) {
        throw new SQLException(e.getMessage(), e);
      } finally {
        prepStmnt.close();
        rs.close();
      }
    }
    try {
      ((PooledStatement) prepStmnt).close();
    } catch (Exception e2) {
      Logger.logException(e2);
      Logger.logFine("BL: PreparedStatement is not SecPreparedStatement or due to some error cannot be returned to Pool: "
          + prepStmnt.getClass());
    } finally {
      prepStmnt.close();
      rs.close();
    }

    return boList;
	}

	/**
	 * @return the basic schema name this business logic is operating on.
	 */
	public String getSchemaName() {
		return getDatabaseAccess().getSchemaName();
	}

	protected String getTableName2() {
		return getQualifiedTableName(newBo());
	}

	/**
	 * Returns the name of the table the given {@code bo} belongs to.
	 *
	 * @param bo
	 *          The object to get the table name from.
	 * @return
	 *      The name of the table for the given {@code bo} - including the schema name
	 *
	 * @throws IllegalArgumentException
	 *          if {@code bo} is {@code null}
	 *
	 * @see Entity#getSubObjects()
	 */
  @NotNull
	/**
	 * The table name of the BO as the queries use it, with the schema where one is set.
	 */
	public String getTableName(@NotNull Entity bo) {
		return getQualifiedTableName(bo);
	}

	public String getQualifiedTableName(@NotNull Entity bo) {
		// Unlike getTableName2, a null BO fails here with IllegalArgumentException before any
		// lookup.
		if (null == bo) {
			throw new IllegalArgumentException("BL: trying getTableName() from null bo.");
		}
        String schemaName = getSchemaName();
        String boclassName = bo.getClass().getName();
        StringBuilder tableName = new StringBuilder(schemaName);
        if (schemaName.isEmpty()) {
            Logger.logVerbose("No schema defined for table: " + boclassName.substring(boclassName.lastIndexOf('.') + 1));
        } else {
            tableName.append(".");
        }
        // The table is the simple class name, e.g. class a.b.Foo with schema APP gives "APP.Foo",
        // and with no schema just "Foo".
        tableName.append(boclassName.substring(boclassName.lastIndexOf('.') + 1));
		// make sure schema name is set on embedded objects
    Map<String, Object> subObjects = bo.getSubObjects();
    if (subObjects != null && !subObjects.isEmpty()) {
      for (Object obj : subObjects.values()) {
        if (obj instanceof Entity) {
          Entity child = (Entity) obj;
          if (null == child.getSchema()) {
            child.setSchema(schemaName);
          }
        }
			}
		}
		return tableName.toString();
	}

	protected abstract AssocBO newBo();

	@NotNull
	public AssocBO createBoWithId(@NotNull Long id) {
		// Rejected early so a BO is never created with a null id.
		Objects.requireNonNull(id, "Cannot create an instance of BO. ID is null.");
		AssocBO bo = newBo();
		bo.setId(id);
		return bo;
	}

	/**
	 * Qualifies the given {@code tableName} with the current schema name.
	 *
	 * @param tableName
	 *          The table name to (optionally) qualify
	 *
	 * @return
	 *      The qualified table name (including the schema name) or the given {@code table} name (if the table name is
	 *      {@code null} or already qualified or the current schema name is empty).
	 */
  @Nullable
	protected String qualifyTableName(@Nullable String tableName) {
		// A name with a dot counts as already qualified, e.g. "Foo" becomes "APP.Foo" while
		// "X.Foo" stays unchanged.
		if (null != tableName && !tableName.contains(".")) {
			String schemaName = getSchemaName();
			if (!schemaName.isEmpty()) {
				return schemaName + "." + tableName;
			}
		}
		return tableName;
	}

	// ================== QUERY methods ===================================

	// ------------- batch insert -----------------------------------------

	/**
	 * Inserts a list of BOs to DB
	 *
	 * @param boIterator iterator to get BOs out of list
	 * @param oneByOne if true execute 1 by 1; if false batch
	 * @param batchSize maximum entries processed in batch for non generated ids
	 * @param idGenerated just needed there is no {@code bo} available from iterator
	 * @throws BoException
	 * @throws StatusException
	 * @throws SQLException
	 * @throws LookupException
	 */
	public void insertBos(@NotNull AssocBO bo, @NotNull Iterator<AssocBO> boIterator, boolean oneByOne, int batchSize, Connection connection, boolean idGenerated)
      throws BoException, StatusException, SQLException, LookupException {
		SQLException lastSqlEx = null;
		if (oneByOne) {
			while (boIterator.hasNext()) {
				try {
					Entity next = boIterator.next();
					upsertBoChecked((AssocBO) next, connection);
				} catch (SQLException e) {
					// Only retryable SQLExceptions are remembered. Others are ignored and the loop
					// goes on with the next item.
					if (shouldRetry(e)) {
						lastSqlEx = e;
					}
				}
			}
			// The last retryable exception is thrown only after every item has been tried, so
			// earlier items may already be written when it surfaces.
			if (lastSqlEx != null) {
				throw lastSqlEx;
			}
		} else {
			DatabaseAccess dbAccess = getDatabaseAccess();
			// database type 3 (Postgres): existing items are skipped before inserting, since a failed insert breaks the transaction
			if (getDatabaseAccess().getDbType() == 3) {
				Collection<AssocBO> itemsToInsert = new ArrayList<>();
				long counter = 0;
				String tableName = getQualifiedTableName(bo);
				while (boIterator.hasNext()) {
					counter++;
					// Both counters are reset for each item, so only the current item's lookup
					// decides whether it is skipped.
					long normalCheckCounter = 0;
					long specialCheckCounter = 0;
					AssocBO next = boIterator.next();
					// A SignedDocHash is matched only by hash, orgId and timestamp type, not by
					// all of its def attributes.
					if (next instanceof SignedDocHash) {
						SignedDocHash shbo = (SignedDocHash) next;
						// Create new SignedDocHash BO for search ...
						SignedDocHash hashBoSearch = new SignedDocHash();
						// ... and set hash.
						BinaryData key = shbo.getDocHash();
						hashBoSearch.setDocHash(key);
						// ... and set orgid.
						Long orgid = shbo.getOrgId();
						hashBoSearch.setOrgId(orgid);
						// ... and set timestamp type.
						Integer tst = shbo.getSigDocHashTypeId();
						hashBoSearch.setSigDocHashTypeId(tst);
						specialCheckCounter = findByExample(hashBoSearch, connection).size();
						if (specialCheckCounter > 0) {
							byte[] hash = key.getBytes();
							try {
								// The Base64 form is built only for the log line. If encoding
								// fails, the whole batch is aborted with a BoException before
								// anything is inserted.
								String b64Hash = new String(Base64Codec.encode(hash, false), StandardCharsets.UTF_8);
								Logger.logVerbose("Found SignedDocHash on INX0019 (" + b64Hash + ", " + orgid + ", " + tst + ")");
							} catch (Exception e) {
								throw new BoException("Error found in Base64.encodeAsByteArray().");
							}
						}
					} else {
						// Check for all other BOs if item already exists.
						normalCheckCounter = findByExample(next, connection).size();
					}
					if (normalCheckCounter > 0 || specialCheckCounter > 0) {
						// Item exists. Log this and do not add it to insert list.
						SQLException ex = new SQLException(DbConstants.SIMULATED_ERROR_PREFIX + " on " + tableName +
								" (Exception simulated after select. Postgres transaction would break with real Exception.)");
						Logger.logVerbose(ex.getMessage());
					} else {
						// Item does not exist. Go on.
						itemsToInsert.add(next);
					}
				}
				// If every item already exists, insertBatch is not called at all.
				if (!itemsToInsert.isEmpty()) {
					// For example, 10 items with 3 already present log "Only 7 items will be
					// inserted. The remaining 3 items were already present."
					if (itemsToInsert.size() < counter) {
						Logger.logVerbose("Only " + itemsToInsert.size() + " items will be inserted. The remaining " +
								(counter - itemsToInsert.size()) + " items were already present.");
					}
					// Table name and attribute lists come from the bo parameter, not from the
					// items, so all items must fit that BO's table and columns.
					dbAccess.insertBatch(itemsToInsert.iterator(), this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), idGenerated, connection, batchSize);
				}
			} else {
        dbAccess.insertBatch(boIterator, this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), idGenerated, connection, batchSize);
			}
		}
	}

	/**
	 * Inserts a list of BOs to DB
	 *
	 * @param boIterator iterator to get BOs out of list
	 * @param oneByOne if true execute 1 by 1; if false batch
	 * @param batchSize maximum entries processed in batch for non generated ids
	 * @param idGenerated just needed there is no {@code bo} available from iterator
	 * @throws BoException
	 * @throws StatusException
	 * @throws SQLException
	 * @throws LookupException
	 *
	 * @see #insertBos(Entity, Iterator, boolean, int, Connection, boolean)
	 */
	public void batchInsert(@NotNull AssocBO bo, @NotNull Iterator<AssocBO> boIterator, boolean oneByOne, int batchSize, Connection connection, boolean idGenerated) throws BoException, StatusException, SQLException, LookupException {
		if (oneByOne) {
			while (boIterator.hasNext()) {
        Entity next = boIterator.next();
        // Unlike insertBos, there is no existence pre-check and no retry filtering; the first
        // failure stops the loop.
        upsertBo((AssocBO) next, connection);
			}
		} else {
			DatabaseAccess dbAccess = getDatabaseAccess();
      dbAccess.insertBatch(boIterator, this, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), idGenerated, connection, batchSize);
		}
	}

	/**
	 * Inserts one {@code BO}; a generated ID is set into it.
	 *
	 * @param bo         the {@code BO} to insert
	 * @param connection the connection to use
	 */
	/** Same as {@link #insertBoList(List, Connection)}. */
	public void insertAll(@NotNull List<AssocBO> boList, Connection connection) throws StatusException, SQLException, BoException {
		insertBoList(boList, connection);
	}

	public void insertBo(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException, BoException {
		insertBoList(java.util.Collections.singletonList(bo), connection);
	}

	/**
	 * Inserts the validated BO with all its attributes; its id is generated by the database when
	 * idGenerated, else written as set. A BO that fails its checks is refused with a StatusException.
	 */
	public void insertBo(@NotNull AssocBO bo, Connection connection, boolean idGenerated) throws StatusException, SQLException {
		try {
			bo.validate();
			getDatabaseAccess().insertBatch(java.util.Collections.singletonList(bo).iterator(), this, getQualifiedTableName(bo),
					bo.defAttributes(), bo.defAttributes(), idGenerated, connection, 1);
		} catch (LookupException e) {
			throw new StatusException("Cannot insert " + bo.getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts the given {@code BO}-objects. BOs with generated IDs are inserted one by one, all others as batch.
   *
	 * @param boList     list of {@code BO}s to insert
	 *
	 * @throws BoException
	 * @throws StatusException
	 * @throws SQLException
	 */
	public void insertBoList(@NotNull List<AssocBO> boList, Connection connection) throws StatusException, SQLException, BoException {
		if (boList.isEmpty()) {
			Logger.logVerbose("BL: insertObjectBatchList called for an empty object list.");
		} else {
      Entity b = boList.get(0);
      // The first element decides for the whole list: generated ids are inserted one by one, all
      // others in batches of 1000.
      boolean generatedId = b.hasGeneratedId();
      boolean oneByOne;
      int batchSize;
      if (generatedId) {
        // generated ids: insert one by one
        oneByOne = true;
        batchSize = 0;
      } else {
        // otherwise insert as batch
        oneByOne = false;
        batchSize = 1000;
      }
      insertBoListInternal(boList, oneByOne, batchSize, connection, generatedId);
    }
	}

	protected void insertBoList(@NotNull List<AssocBO> boList, boolean oneByOne, int batchSize, Connection connection) throws BoException, StatusException, SQLException {
		if (boList.isEmpty()) {
			Logger.logVerbose("BL: insertObjectBatchList called for an empty object list.");
    } else {
      // The first element decides idGenerated for the whole list.
      insertBoListInternal(boList, oneByOne, batchSize, connection, boList.get(0).hasGeneratedId());
    }
  }

  /**
	 * @param boList
	 *          objects to insert
   *
	 * @param oneByOne
   *          if true execute 1 by 1; if false batch
   *
	 * @param batchSize
   *          maximum entries processed in batch for non generated ids
   *
	 * @param idGenerated
   *          just needed there is no {@code bo} available from iterator
   *
	 * @throws BoException
	 * @throws StatusException
	 * @throws SQLException
	 * @throws LookupException
	 *
	 * @see #batchInsert(Entity, Iterator, boolean, int, Connection, boolean)
	 */
	protected void insertBoListInternal(@NotNull List<AssocBO> boList, boolean oneByOne, int batchSize, Connection connection, boolean idGenerated) throws BoException, StatusException, SQLException, LookupException {
    if (!boList.isEmpty()) {
      // The first element supplies table and attributes for all elements.
      batchInsert(boList.get(0), boList.iterator(), oneByOne, batchSize, connection, idGenerated);
		}
	}

	// ================ batch UPDATE methods =====================================

	/**
	 * Expects the new values of the {@code newBos} <code>Iterator</code> and updates all elements of the <code>Iterator</code> {@code oldBos}
	 * with these values.
	 *
	 * @param oldBos an <code>Iterator</code> of BOs which should be updated
	 * @param newBos an <code>Iterator</code> of new BOs
   *
	 * @see #updateBosBatch(Iterator, Iterator, int, Connection)
	 *
	 * @throws StatusException
	 * @throws SQLException
	 * @throws LookupException
	 */
	public void updateBos(@NotNull Iterator<AssocBO> oldBos, @NotNull Iterator<AssocBO> newBos, Connection connection) throws StatusException, SQLException, LookupException {
		final int batchSize = 30;
    updateBosBatch(oldBos, newBos, batchSize, connection);
	}

	/**
	 * Pass the old and the corresponding new values. On the first element of <code>oldBos</code>
	 * an ordinary update is done and on the remaining elements a batch update.
	 *
	 * @param oldBos an <code>Iterator</code> of Bos which should be updated
	 * @param newBos an <code>Iterator</code> of corresponding "to be changed to"-Bos
	 * @param batchSize the number of batches to be run
   *
	 * @throws StatusException
	 * @throws java.sql.SQLException
	 * @throws LookupException
	 */
	public void updateBosBatch(@NotNull Iterator<AssocBO> oldBos, @NotNull Iterator<AssocBO> newBos, int batchSize, Connection connection) throws StatusException, SQLException, LookupException {
		// oldBos and newBos are consumed in step. newBos must hold at least as many elements as
		// oldBos, because next() is called on it without a hasNext check.
		if (oldBos.hasNext()) {
			Entity updateA = oldBos.next();
			Entity updateB = newBos.next();
			String[] updateAttributes = updateA.defAttributes();
			// First update with an ordinary update
			doReplace((AssocBO) updateB, (AssocBO) updateA, getQualifiedTableName(updateA), updateAttributes, updateAttributes, updateAttributes, updateAttributes, connection);
			Logger.logVerbose("First element successfully updated, building batch for remaining elements.");
			if (oldBos.hasNext()) {
				// The batch is built only when more than one pair exists.
				getDatabaseAccess().updateBatch(oldBos, newBos, this, getQualifiedTableName(updateA), updateAttributes, updateAttributes, updateAttributes, updateAttributes, connection,
						batchSize);
			}
		} else {
			Logger.logVerbose("Nothing to update in Object List.");
		}
	}

	// ============= batch DELETE methods ======================================

	/**
	 * Deletes the given BOs; the first one ordinarily, the remaining ones as batch.
	 *
	 * @param iterator <code>Iterator</code> of BOs to be deleted
   *
	 * @throws StatusException
	 * @throws SQLException
	 *
	 * @see #deleteBosBatch(Iterator, Connection, int)
	 */
	public void deleteBos(@NotNull Iterator<AssocBO> iterator, Connection connection) throws StatusException, SQLException {
		final int batchSize = 30;
    deleteBosBatch(iterator, connection, batchSize);
	}

	/**
	 * Deletes the given BOs; the first one ordinarily, the remaining ones as batch.
	 *
	 * @param batchSize the number of batches to be run
	 * @param iterator <code>Iterator</code> of BOs to be deleted
	 *
	 * @throws StatusException
	 * @throws SQLException
	 */
	public void deleteBosBatch(@NotNull Iterator<AssocBO> iterator, Connection connection, int batchSize) throws StatusException, SQLException {
		if (iterator.hasNext()) {
			Entity deleteA = iterator.next();
			// Only this first delete renumbers siblings through deleteRow; the batch below deletes
			// by the first BO's table and does not renumber.
			deleteRow((AssocBO) deleteA, getQualifiedTableName(deleteA), connection);
			Logger.logVerbose("First element successfully deleted, building batch for remaining elements.");
			if (iterator.hasNext()) {
				getDatabaseAccess().deleteBatch(iterator, getQualifiedTableName(deleteA), connection, batchSize);
			}
		} else {
			Logger.logVerbose("Nothing to delete in Object List.");
		}
	}

	// ================ UPSERT methods =======================================

	public void upsertBo(@NotNull AssocBO bo, Connection connection) throws BoException, LookupException, StatusException, SQLException {
    upsertRow(bo, getQualifiedTableName(bo), bo.defAttributes(),bo.defAttributes(), bo.hasGeneratedId(), connection);
	}

	public void upsertBo(@NotNull Entity bo, Connection connection, boolean hasGeneratedId) throws StatusException, SQLException, LookupException {
		upsertRow(bo, getQualifiedTableName(bo), bo.defAttributes(),bo.defAttributes(), hasGeneratedId, connection);
	}

	/**
	 * Upserts the BO with the given id; with a null id the database generates the id of a new row.
	 */
	public void upsertBo(@NotNull Entity bo, Connection connection, Long id) throws StatusException, SQLException, LookupException {
		upsertBo(bo, connection, id == null && bo.hasGeneratedId());
	}

	public void upsertRow(@NotNull Entity bo, String tableName, String[] insertAttrs, String[] updateAttrs, boolean hasGeneratedId, Connection connection) throws StatusException, LookupException, SQLException {
		// Dates and creator are filled and the BO is validated before the write, so an
		// LookupException means nothing was sent to the database.
		setModifiedDateAndUser(bo);
		getDatabaseAccess().upsertRow(bo, tableName, insertAttrs, updateAttrs, hasGeneratedId, connection);
	}

	/**
	 * Method for inserting an entity where the `id` also has to be inserted. Use with care that there aren't just auto increment values.
	 *
	 * @param bo The object to insert
   *
	 * @throws LookupException if {@link Entity#getId()} of the given {@code bo} is {@code null}
   * @throws StatusException If the database access fails with a status
	 * @throws SQLException For any other DB error.
   */
	public void insertNewBo(@NotNull Entity bo, Connection connection) throws StatusException, SQLException, LookupException {
		Objects.requireNonNull(bo, "Cannot insert BO. Given BO must not be null.");
		// An explicit id is required because hasGeneratedId is passed as false, so the given id is
		// written as is.
		if (bo.getId() == null) {
			throw new LookupException(bo, "Cannot insert BO. Given BO does not contain an ID.");
		}
        String[] insertattributes = bo.getInsertAttributes();
        // getInsertAttributes, not defAttributes, decides the columns for both insert and update.
        upsertRow(bo, getQualifiedTableName(bo), insertattributes, insertattributes, false, connection);
    }

    // =======================================================================
	// ======= SELECT methods ================================================
	// =======================================================================

	// ----------- count methods ---------------------------------------

	public long countAll(Connection connection) throws SQLException {
		Entity bo = newBo();
		return ((SqlDatabaseAccess) getDatabaseAccess()).countRows(bo, getQualifiedTableName(bo), bo.defAttributes(), connection);
	}

	/** Same as countRows: the number of rows matching the example. */
	public long countByExample(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return countRows(bo, connection);
	}

	public long countRows(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return ((SqlDatabaseAccess) getDatabaseAccess()).countRows(bo, getQualifiedTableName(bo), bo.defAttributes(), connection);
	}

	/**
	 * The number of rows matching the given BO as a pattern.
	 */
	public long countAll(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return countRows(bo, connection);
	}

	public long count(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return countRows(bo, connection);
	}

	// ----------- id generating insert ------------------------------------------
	/**
	 * Inserts the BO with its def attributes after validating it; the generated id is set on the BO.
	 */
	public void insert(@NotNull AssocBO bo, Connection connection) throws SQLException, StatusException, BoException {
		insertWith(bo, bo.defAttributes(), connection);
	}

	/**
	 * The rows matching the given BO as a pattern.
	 */
	@NotNull
	public List<AssocBO> find(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return findByExample(bo, connection);
	}

	@NotNull
	public List<AssocBO> findMatching(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return findByExample(bo, connection);
	}

	@NotNull
	public List<AssocBO> findByPattern(@NotNull AssocBO bo, Connection connection) throws SQLException {
		return findByExample(bo, connection);
	}

	/**
	 * Deletes the rows matching the given BO as a pattern and returns their number.
	 */
	public long delete(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteBoCount(bo, connection);
	}

	public long deleteMatching(@NotNull AssocBO bo, Connection connection) throws StatusException, SQLException {
		return deleteBoCount(bo, connection);
	}

	/**
	 * Writes the values of bo into the rows that match oldBo and returns their number.
	 */
	public long update(@NotNull AssocBO bo, @NotNull AssocBO oldBo, Connection connection) throws StatusException, SQLException, BoException {
		return replaceBo(bo, oldBo, connection);
	}

	/**
	 * Inserts the BO with the given attributes after validating it; the generated id is set on the BO.
	 */
	protected void insertWith(@NotNull AssocBO bo, @NotNull String[] attributes, Connection connection) throws SQLException, StatusException, BoException {
		bo.validate();
		Long id = ((SqlDatabaseAccess) getDatabaseAccess()).insertAndReturnId(bo, getQualifiedTableName(bo), attributes, bo.getIdColumnName(), connection);
		bo.setId(id);
	}

	/**
	 * Inserts the BO into the columns named by labels. The id column idName gets the BO's own id, or a generated
	 * one when idGenerated; columns are the column names of the labels, in the same order.
	 */
	public void insertColumns(@NotNull AssocBO bo, String idName, String[] labels, String[] columns, boolean idGenerated, Connection connection) throws StatusException, SQLException {
		List<String> attributes = new ArrayList<>();
		for (String label : labels) {
			if (label != null && !label.equalsIgnoreCase(idName)) {
				attributes.add(label);
			}
		}
		if (idGenerated) {
			bo.setId(null);
		}
		((SqlDatabaseAccess) getDatabaseAccess()).insertAndReturnId(bo, getQualifiedTableName(bo), attributes.toArray(new String[0]), idName, connection);
	}

	/**
	 * The greatest value of the given numeric column in this business logic's table, or null when it has no rows.
	 */
	public Long selectMax(@NotNull AssocBO bo, @NotNull String column, Connection connection) throws SQLException {
		String sql = "SELECT MAX(" + column + ") FROM " + getQualifiedTableName(bo);
		try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
			if (rs.next()) {
				long max = rs.getLong(1);
				return rs.wasNull() ? null : Long.valueOf(max);
			}
			return null;
		}
	}

	/**
	 * Marks every attribute of the BO that is still null, except the excluded ones (any case), to be
	 * written as NULL by an update: the update replaces the whole row but the excluded columns.
	 */
	protected void initMissingAttributes(@NotNull Entity bo, @NotNull Collection<String> excluded) {
		Map<String, Object> set = boToMap(bo, false, false);
		List<String> unset = new ArrayList<>();
		for (String name : bo.defAttributes()) {
			boolean skip = set.get(name.toLowerCase()) != null;
			for (String ex : excluded) {
				skip |= name.equalsIgnoreCase(ex);
			}
			if (!skip) {
				unset.add(name);
			}
		}
		bo.setUpdateNullAttributes(unset.toArray(new String[0]));
	}

	/** The id column of this business logic's table. */
	public String getIdColumnName() {
		return newBo().getIdColumnName();
	}

	/** Same as {@link #loadAll(Connection)}. */
	@NotNull
	public List<AssocBO> getAll(@NotNull Connection connection) throws SQLException {
		return loadAll(connection);
	}

	public Long insertAndGetId(@NotNull AssocBO bo, String idColumn, Connection connection) throws StatusException, SQLException {
		return ((SqlDatabaseAccess) getDatabaseAccess()).insertAndReturnId(bo, getQualifiedTableName(bo), bo.defAttributes(), idColumn, connection);
	}

	// ----------- generic iterator methods ------------------------------------------
	public void forEachBo(AssocBO bo, Consumer<AssocBO> consumer, Connection connection) throws SQLException {
		getDatabaseAccess().forEachRow(bo, consumer, connection);
	}

	@NotNull
	public <T extends Entity> List<T> findByExample(@NotNull T bo, Connection connection) throws SQLException {
		// A null qbe list lets selectRows choose the filter; findByAttributes names it explicitly.
		return getDatabaseAccess().selectRows(bo, getQualifiedTableName(bo), null, bo.defAttributes(), connection);
  }

  @NotNull
	public <T extends Entity> List<T> findByAttributes(@NotNull T bo, @NotNull String[] qbeAttributes, @NotNull Connection connection) throws SQLException {
		return getDatabaseAccess().selectRows(bo, getQualifiedTableName(bo), qbeAttributes, bo.defAttributes(), connection);
	}

	// ----------------------------------------------------------------------------

	/**
	 * Sets the {@link Entity#defAttributes() def attributes} of the given {@code bo} to those attributes whose values
	 * are not set on the given {@code bo}. Nothing is changed if all values are set.
	 *
	 * @param bo
	 *          The BO to check the attributes of.
	 */
	public static <T extends Entity> void clearUnsetAttributes(@NotNull T bo) {
		clearUnsetAttributes(bo, (List<String>) null);
  }

  /**
   * <p>
	 *     Works as described in {@link #clearUnsetAttributes(Entity)}, but never keeps the given
	 *     {@code excludedAttribs} (case-insensitive) in the new attribute array.
	 * </p>
	 *
	 * @param bo
	 *          The BO to check the attributes of.
	 * @param excludedAttribs
	 *          Attribute names which are not to be taken into the new attribute array.
   */
	public static <T extends Entity> void clearUnsetAttributes(@NotNull T bo, @Nullable List<String> excludedAttribs) {
		Set<String> excluded;
		if (excludedAttribs == null) {
			excluded = Collections.emptySet();
		} else {
			excluded = excludedAttribs.stream().map(String::toLowerCase).collect(Collectors.toSet());
		}
		List<String> newNames = new LinkedList<>();
		Map<String, Object> attributes = getMapOfAttributes(bo);
		String[] defAttrs = bo.defAttributes();
		for (String name : defAttrs) {
			// An attribute counts as set when getMapOfAttributes holds a non-null value. Byte
			// arrays are skipped by that map, so byte[] attributes always count as unset.
			if (attributes.get(name.toLowerCase()) != null) {
				continue;
			}
			// Unset attributes in the exclusion list are dropped. For def attributes [a, b, c]
			// with a set and c excluded, the result is [b].
			if (!excluded.contains(name.toLowerCase())) {
				newNames.add(name);
				continue;
			}
		}
		// When no unset attribute remains, the def attributes are left unchanged rather than set
		// to an empty array.
		if (CollectionUtils.isNotEmpty(newNames)) {
			bo.setDefAttributes(newNames.toArray(new String[0]));
		}
	}

	// ================ update / modifier helper methods ==========================

	/**
	 * Sets the creation date of the given {@code bo} to the current date and its modification date to the creation date
	 * if they are not set yet. The creator ID is set to the {@link #getUserId() ID of the current user} or the system-user ID
	 * if no current user is used, if it is not set yet.
   *
	 * @param bo The BO to which the data must be set.
	 *
	 * @throws LookupException If the BO does not pass the {@link Entity#validate() pre-access validation}
	 */
	public void setModifiedDateAndUser(@NotNull Entity bo) throws LookupException {
		// The creation date is set first so that an unset modification date can copy it; a new BO
		// then has both dates equal.
		setCreationDate(bo);
		setModifiedDate(bo, bo.getCreationDate());
		// The creator falls back to Entity.SYSTEM_USER_ID when no session user exists, so it is
		// never left null here.
		if (bo.getCreatorId() == null) {
			UserId userId = getUserId();
			if (null != userId) {
				bo.setCreatorId(userId.getUserIdId());
			} else {
				bo.setCreatorId(Entity.SYSTEM_USER_ID);
			}
		}
		// Validation runs after the defaults are filled, so required date and creator fields are
		// present when it checks.
		bo.validate();
	}

	/**
	 * Sets the modifier ID and modification timestamp of the given {@code bo}.
	 * <p>
	 *     The modifier ID is set to the current user ID if not set yet. The modification date is set to the current date
	 *     (if not set yet).
	 * </p>
	 *
	 * @param bo
	 *          The BO to which the modification data is set.
	 */
	public void setModifierUser(@NotNull Entity bo) {
		// Passing null makes an unset modification date the current time.
		setModifiedDate(bo, null);
		// Unlike the creator, the modifier stays null when there is no session user.
		if (bo.getModifierId() == null) {
			UserId userId = getUserId();
			if (null != userId) {
				bo.setModifierId(userId.getUserIdId());
			}
		}
	}

	// ======================= update helper methods =======================

	/**
	 * Prepares a BO for an update. This includes setting the modifier data and doing the internal (pre-DB access) validation.
	 */
	public void prepareUpdate(@NotNull Entity bo) throws LookupException {
		setModifierUser(bo);
		bo.validate();
	}

	@Nullable
	public AssocBO copyBo(@Nullable AssocBO bo) {
		// The copy starts from a fresh newBo and gets every value that mergeBo copies, nulls
		// included.
		return bo == null ? null : mergeBo(bo, newBo());
	}


	/**
	 * Maps the values in the given {@code map} into the given {@code bo} instance. Mapping is done by the keys of the
	 * map which are assumed to be attribute names in the according object (case-insensitive!). The values of the map are
	 * set using the according bean setter method of the given {@code bo}.
	 *
	 * @param map
	 *          Contains attribute name/value-pairs which are mapped into the given {@code bo} object. A value in this map
	 *          may be {@code null} which will clear the according attribute (though if the attribute can be cleared depends
	 *          on the implementation of the getter/setter methods).
	 * @param bo
	 *          The object to fill/modify. This object is returned.
	 *
	 * @return The given {@code bo} instance containing the data of the given {@code map}
   *
	 * @throws NullPointerException  Thrown if <code>bo</code> is <code>null</code>
   * @throws AnnotationFieldException If a value cannot be set on the BO
   */
  @NotNull
	public static <T extends Entity> T mapToBo(@NotNull Map<String, Object> map, @NotNull T bo) throws AnnotationFieldException {
		return mapToBo(map, bo, null);
	}


	/**
	 * @see #mapToBo(Map, Entity)
	 */
	@NotNull
	public static <T extends Entity> T mapToBo(@NotNull Map<String, Object> map, @NotNull T bo, Map<String, Function<Object, Object>> applyMethods) throws AnnotationFieldException {
		Objects.requireNonNull(bo, "Cannot convert given map into BO. Given BO must not be null.");
    Map<String, Method> unmodifiableMap = getSetters(bo);
		// Keys are checked against getAttributes, not defAttributes, and compared
		// case-insensitively.
		Set<String> attributeNames = Arrays.stream(bo.getAttributes()).map(String::toLowerCase).collect(Collectors.toSet());
		if (bo.hasGeneratedId()) {
			/*
			 * Allow mapping for default id fields like "id".
			 *
			 * Don't check if that field in fact exists or not. If not, it will be ignored in setAttributeValue() below.
			 */
			attributeNames.add("id");
			// Both "id" and the BO's own id attribute name are accepted when the id is generated;
			// a missing setter for either is skipped later.
			attributeNames.add(bo.getIdAttributeName().toLowerCase());
		}

		for (Map.Entry<String, Object> currentEntry : map.entrySet()) {
			String key = currentEntry.getKey();
			if (attributeNames.contains(key.toLowerCase())) {
				// applyMethods is looked up with the key's original case, so its keys must match
				// the map's keys exactly.
				if(MapHelper.isNotEmpty(applyMethods) && applyMethods.containsKey(key)) {
					// The converted value is written back into the caller's map, so the map must
					// allow setValue on its entries.
					currentEntry.setValue(applyMethods.get(key).apply(currentEntry.getValue()));
				}
				setAttributeValue(bo, unmodifiableMap, key, currentEntry.getValue());
			} else {
				// Unknown keys are only logged and never stop the mapping.
				Logger.logWarning("Attribute '" + key + "' not found in BO attribute list of BO '" + bo.getClass().getName() + "'." );
			}
		}
    return bo;
	}

	/**
	 * @see #mapToBo(Map, Entity)
	 */
	@NotNull
	public static <B extends Entity> List<B> mapListToBos(@NotNull List<Map<String, Object>> mapList, @NotNull Supplier<B> createBO) throws AnnotationFieldException {
		Objects.requireNonNull(mapList, "Cannot convert map list into bo list. Given list of maps must not be null.");
		Objects.requireNonNull(createBO, "Cannot convert map list into bo list. Given BO must not be null.");
		List<B> boList = new ArrayList<>();
    
		for (Map<String, Object> map : mapList) {
			B bo = createBO.get();
			bo = mapToBo(map, bo);
			boList.add(bo);
		}
		return boList;
	}

	public static Object getAttribute(Entity bo, String attributeName) throws IllegalAccessException, InvocationTargetException {
		return BooleanUtils.invokeGetterByName(bo, attributeName);
	}

	public static void setAttribute(Entity bo, @NotNull String attributeName, Object attributeValue) throws AnnotationFieldException {
		Map<String, Method> setters = getSetters(bo);
		setAttributeValue(bo, setters, attributeName, attributeValue);
	}

	private static void setAttributeValue(Entity bo, @NotNull Map<String, Method> unmodifiableMap, @NotNull String key, @Nullable Object value) throws AnnotationFieldException {
		Method m = unmodifiableMap.get(key.toLowerCase());
		// An attribute without a setter is skipped without any error.
		if (m == null) {
      return;
    }// Attribute is not part of BO
		try {
			// A null value is passed as is. For a primitive parameter, this fails inside invoke
			// and ends in an AnnotationFieldException.
			if (null == value) {
				m.invoke(bo, value);
			} else {
				Class<?> attributeType = m.getParameterTypes()[0];
				// Non-null values are converted to the setter's declared parameter type before the
				// call.
				Object convertedValue = BooleanUtils.convertValue(value, attributeType);
				m.invoke(bo, convertedValue);
			}
      return;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			Logger.logException(ex);
		}

		// Reached only after a failed invoke, which has already been logged above.
		throw new AnnotationFieldException(key, bo);
	}

  @NotNull
	public static <B extends Entity> Map<String, Object> mapOfBos(@NotNull List<B> boList, @NotNull Function<B, Map<String, Object>> mapMethod) {
    // Keys are the ids as strings, so a null id becomes "null". Collectors.toMap throws on
    // duplicate ids and on a null value from mapMethod.
    return boList.stream().collect(Collectors.toMap(k -> String.valueOf(k.getId()), mapMethod));
	}

	/**
	 * @see #boToMap(Entity, boolean, boolean)
	 */
  @NotNull
	public static <B extends Entity> List<Map<String, Object>> boListToMaps(@NotNull List<B> boList, boolean skipNulls, boolean skipByteArrays) {
		List<Map<String, Object>> mapList = new ArrayList<>();
		for (Entity bo : boList) {
      Map<String, Object> map = boToMap(bo, skipNulls, skipByteArrays);
      mapList.add(map);
    }
    return mapList;
	}

  @NotNull
	public static Map<String, Object> getMapOfAttributes(@NotNull Entity bo) {
		Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
		// Nulls are kept and byte arrays left out, which is what clearUnsetAttributes relies on.
		return boToMap(bo, bo.defAttributes(), false, true);
	}

  @NotNull
	public static Map<String, Object> boToMap(@NotNull Entity bo, boolean skipNulls, boolean skipByteArrays) {
		Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
		return boToMap(bo, bo.defAttributes(), skipNulls, skipByteArrays);
	}

	@NotNull
	public static Map<String, Object> boToMap(@NotNull Entity bo, @NotNull String[] attributeNames, boolean skipNulls, boolean skipByteArrays) {
		Objects.requireNonNull(bo, "Cannot convert BO into a map. BO is null.");
		Objects.requireNonNull(attributeNames, "Cannot convert BO into a map. BO defAttribs is null.");
		Class<? extends Entity> boClass = bo.getClass();
		Map<String, Object> result = new HashMap<>();
		/*
		 * Allow mapping for default id fields like "id".
		 *
		 * The id is added before the normal attributes, so attributes of the same name take precedence.
		 */
		if (bo.hasGeneratedId() || bo.getId() != null) {
			result.put("id", bo.getId());
			result.put(bo.getIdAttributeName().toLowerCase(), bo.getId());
		}

    Map<String, Method> getters = getGetters(bo);
		for (String attributeName : attributeNames) {
			Method getReader = getters.get(attributeName.toLowerCase());
			// A def attribute without a getter is logged and left out of the map.
			if (getReader == null) {
				Logger.logWarning("Could not find method for attribute " + attributeName + " for BO '" + boClass.getName() + "'.");
				continue;
			}
			// Byte arrays are recognized by the getter's declared return type, not by the runtime
			// value.
			if (skipByteArrays && (getReader.getReturnType() == byte[].class)) {
				continue;
			}
			try {
				Object value = getReader.invoke(bo);
				if (!skipNulls || value != null) {
					// Keys are always lower-case, e.g. "creationDate" becomes "creationdate".
					result.put(attributeName.toLowerCase(), value);
				}
			} catch (Exception e) {
				// A getter that throws is logged and its key is left out.
				Logger.logException(e, "Could not encode value of " + boClass + "." + getReader.getName() + " for map");
			}
		}
    return result;
	}

	@NotNull
	public static <T extends Entity> T mergeMissingValues(T source, @NotNull T target, boolean acceptEmptyStrings) {
		// Attribute names come from the target's def attributes, so only those are filled.
		Set<String> attributeNames = Stream.of(target.defAttributes()).map(String::toLowerCase).collect(Collectors.toSet());
		Map<String, Method> getters = getGetters(source);
		Map<String, Method> setters = getSetters(target);
		for (String attributeName : attributeNames) {
			if (!setters.containsKey(attributeName) || !getters.containsKey(attributeName)) {
				continue;
			}
			try {
				// The getter is looked up on source but also invoked on target, so both objects
				// must be of a class that declares this method.
				Method getReader = getters.get(attributeName);
				Object value = getReader.invoke(target);
				// A set target value is kept. With acceptEmptyStrings, a blank String counts as
				// missing: a target value "  " is replaced by the source's "x", while without the
				// flag "  " is kept.
				if (value != null
						&& (!acceptEmptyStrings || (value.getClass() != String.class) || StringUtils.isNotBlank((String) value))) {
					// do not overwrite, but fill in missing values
					continue;
				}
				Object sourceValue = getReader.invoke(source);
				// A null source value never clears a target value.
				if (sourceValue == null) {
					continue;
				}
				Method setWriter = setters.get(attributeName);
				setWriter.invoke(target, sourceValue);
			} catch (Exception e) {
				Logger.logException(e, "Could not merge values to BO '" + target.getClass().getName() + "'");
			}
		}
		return target;
	}

  public static <T extends Entity> T copyAttributesWithPrefix(@Nullable T sourceBo, @Nullable T targetBo, String attrPrefix) {
		if (sourceBo == null || targetBo == null) {
			return targetBo;
		}
    Map<String, Method> getters = getGetters(sourceBo);
		Map<String, Method> setters = getSetters(targetBo);
		for (String attributeName : sourceBo.defAttributes()) {
			String key = attributeName.toLowerCase();
			// A blank prefix copies every def attribute. The prefix is matched case-insensitively,
			// e.g. "addr" selects "addrStreet" and "AddrCity".
			if (StringUtils.isNotBlank(attrPrefix) && !key.startsWith(attrPrefix.toLowerCase())) {
				continue;
			}
			Method getter = getters.get(key);
			if (getter == null) {
				Logger.logWarning("Could not find get method for attribute " + attributeName + " for BO '" + sourceBo.getClass().getName() + "'.");
				continue;
			}
			Method setter = setters.get(key);
			if (setter == null) {
				Logger.logWarning("Could not find set method for attribute " + attributeName + " for BO '" + sourceBo.getClass().getName() + "'.");
				continue;
			}
			try {
				Object value = getter.invoke(sourceBo);
				// Null source values are copied as well and overwrite the target's values.
				setter.invoke(targetBo, value);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				Logger.logException(e);
			}
		}
		return targetBo;
	}

  /**
   * Every readable and writable attribute is copied, nulls included, except those in
   * excludedMethodNames and the source's nullable attributes.
   */
  /**
   * Copies every attribute of the source onto the target, nulls included.
   *
   * @return the target
   */
  public static <T extends Entity> T copyAll(Entity source, T target) {
		return copyBoCore(source, target, false, null);
	}

  public static <T extends Entity> T copyProperties(Entity source, T target) {
		return copyBoCore(source, target, false, null);
	}

  /**
   * Copies the attributes of the source onto the target; with ignoreNulls the null values of the
   * source leave the target's values as they are.
   */
  public static <T extends Entity> T copyFields(Entity source, T target, boolean ignoreNulls) {
		return copyBoCore(source, target, ignoreNulls, null);
	}

  public static <T extends Entity> T copyFields(Entity source, T target) {
		return copyBoCore(source, target, false, null);
	}

  /**
   * @see #getSingleOrDefault(List, String, Long, Supplier)
   */
  public static <T extends Entity> T singleOrDefault(@NotNull List<T> boQuery, @NotNull String where, @NotNull Long id, @NotNull Supplier<T> defaultBoSupplier) throws StatusException {
		return getSingleOrDefault(boQuery, where, id, defaultBoSupplier);
	}

  /**
   * @see #mapOfBos(List, Function)
   */
  @NotNull
	public static <B extends Entity> Map<String, Object> mapById(@NotNull List<B> boList, @NotNull Function<B, Map<String, Object>> mapMethod) {
		return mapOfBos(boList, mapMethod);
	}

  public static <T extends Entity> T mergeBo(Entity source, T target) {
		return copyBoCore(source, target, false, null);
	}

  /**
   * Merges defaults and values into a new BO of the values' class: it holds the values, and the
   * defaults where a value is null. With keepValues false, the defaults are copied over the values
   * as {@link #mergeBo(Entity, Entity)} does.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Entity> T mergeBo(Entity defaults, T values, boolean keepValues) {
		if (!keepValues || values == null) {
			return mergeBo(defaults, values);
		}
		T merged;
		try {
			merged = (T) values.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a " + values.getClass().getSimpleName() + " to merge defaults into: " + e.getMessage(), e);
		}
		mergeBo(defaults, merged);
		return copyBoOptional(values, merged, true);
	}

  /**
   * The attributes of the BO by name, null values included and byte arrays left out.
   */
  public static Map<String, Object> boToFieldMap(@NotNull Entity bo) {
		return boToMap(bo, false, true);
	}

  public static <T extends Entity> T copyBoOptional(Entity source, T target, boolean ignoreNulls) {
		return copyBoCore(source, target, ignoreNulls, null);
	}

  public static <T extends Entity> T copyBoAttributes(Entity source, T target, String... exclude) {
		return copyBoCore(source, target, false, exclude);
	}
  public static <T extends Entity> T copyBoCore(@Nullable Entity source, @Nullable T target, boolean ignoreNulls, String[] exclude) {
    if (source == null || target == null) {
      return target;
    }
    // Exclusions are compared with the getter's method name, e.g. "getClass", not with the
    // lower-case attribute key. Names in exclude and in getNullableAttributes take effect only
    // when they match a method name.
    Set<String> excludedNames = new HashSet<>(excludedMethodNames);
    if (exclude != null) {
      excludedNames.addAll(Arrays.asList(exclude));
    }
    String[] nullableAttributes = source.getNullableAttributes();
    if (nullableAttributes != null) {
      excludedNames.addAll(Arrays.asList(nullableAttributes));
    }
    Map<String, Method> getters = getGetters(source);
    Map<String, Method> setters = getSetters(target);
    Class<? extends Entity> targetClass = target.getClass();
    // Only attributes that have a getter on source and a setter on target under the same
    // lower-case key are copied.
    for (Map.Entry<String, Method> attribute : getters.entrySet()) {
      if (!setters.containsKey(attribute.getKey())) {
        continue;
      }
      Method getter = attribute.getValue();
      String methodName = getter.getName();
      try {
        if (!excludedNames.contains(methodName)) {
          Method setter = setters.get(attribute.getKey());
          if (setter != null) {
            Object value = getter.invoke(source);
            // With ignoreNulls, a null source value leaves the target's value unchanged.
            if (!ignoreNulls || (value != null)) {
              setter.invoke(target, value);
            }
          }
        }
      } catch (Exception e) {
        // A failing copy is logged and the loop goes on, so the target may end up partly copied.
        Logger.logException(e, "Could not copy value of " + methodName + " to BO '" + targetClass.getName() + "'");
      }
    }
    return target;
	}

	/**
	 * Splits the given {@code entityIds} into collections: if there are more than 1000 ids, into lists of up to 999 elements each;
	 * otherwise into a single collection.
	 * @param entityIds
	 * @return A list containing the collections of {@code entityIds}.
	 */
  @NotNull
	public static List<Collection<Long>> partitionIds(@Nullable Collection<Long> entityIds) {
		// A null input yields no partitions, so a loop over the result does nothing.
		if (entityIds == null) {
			return Collections.emptyList();
		}
		List<Collection<Long>> partitions;
		// Only lists of more than 1000 ids are split, and then into chunks of 999. For example,
		// 1001 ids give [999, 2], 2500 ids give [999, 999, 502], and exactly 1000 ids stay in one
		// collection.
		if ((entityIds.size() > 1000)) {
			// This value is only the initial capacity of the result list, computed with 1000 while
			// the chunks hold 999. The list grows if more chunks are needed, e.g. 1999 ids give
			// capacity 2 but three chunks: 999, 999 and 1.
			int numOutLists = (int) Math.ceil(entityIds.size() / 1000.0);
			partitions = new ArrayList<>(numOutLists);
			// The chunks are subList views of this private copy, so later changes to the caller's
			// collection do not reach them.
			ArrayList<Long> entityIdList = new ArrayList<>(entityIds);
			int inListItems = entityIdList.size();
			int maxListSize = 999;
			for (int i = 0; i < inListItems; i += maxListSize) {
				int fromIndex = i;
				int i1 = i + maxListSize;
				int toIndex = Math.min(inListItems, i1);
				partitions.add(entityIdList.subList(fromIndex, toIndex));
			}
		} else {
			partitions = new ArrayList<>(1);
			// For 1000 ids or fewer, the caller's own collection is returned inside the list, not
			// a copy. An empty input yields one empty collection, and only null yields an empty
			// list.
			partitions.add(entityIds);
		}
		return partitions;
	}

  @NotNull
  public static <T extends Entity> Map<Long, T> indexById(@NotNull List<T > entities) {
    return indexBy(entities, Entity::getId);
  }

  @NotNull
  public static <T extends Entity, K> Map<K, T> indexBy(@NotNull List<T> entities, @NotNull Function<T, ? extends K> extractKey) {
    Objects.requireNonNull(entities);
    // Collectors.toMap throws IllegalStateException when two entities share a key.
    return entities.stream().collect(Collectors.toMap(extractKey, Function.identity()));
  }

  public static List<Long> extractIds(@Nullable List<? extends Entity> entities) {
    if (entities == null) {
      return null;
    }
    // Null ids are dropped; order and duplicates are kept. A null list gives null, not an empty
    // list.
    return entities.stream().map(Entity::getId).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public static <T extends Entity> Set<Long> extractIdSet(@Nullable List<T> entities) {
    return extractKeys(entities, Entity::getId);
  }

  public static <T extends Entity> Set<Long> extractKeys(@Nullable List<T> entities, @NotNull Function<T, Long> extractKey) {
    if (entities == null) {
      return null;
    }
    // A null list gives null. Null keys are dropped, and duplicates collapse in the set.
    return entities.stream().map(extractKey).filter(Objects::nonNull).collect(Collectors.toSet());
  }

	public static Long getIdValue(@Nullable Entity bo) {
		if (bo == null) {
			return null;
		}
		return bo.getId();
  }

  public static void sendScheduleMail(@NotNull Schedule schedule, String subject, String text) {
		sendScheduleMail(schedule, subject, text, null, false);
  }

  public static void sendScheduleMail(Schedule schedule, String subject, String text, @Nullable String to, boolean disableHTMLEscaping) {
    AppContext context = AppContext.current();
    GeneralSettings mailSettings = context.getMailSettings().getSettings();

    // An explicit recipient always sends, regardless of the schedule's alert setting.
    boolean doSend = null != to;
    try {
      String recipientAddress = to;
      String replyToAddress = null;
      // isAlertEnabled is checked for null first because it returns a wrapper that is unboxed
      // here.
      if (!doSend && (null != schedule.isAlertEnabled()) && schedule.isAlertEnabled()) {
        doSend = true;
        AlertAdmin admin = schedule.getAlertAdmin();
        replyToAddress = (admin == null ? null : admin.getEmail());
        // The recipient and the reply-to are both taken from the admin's getEmail. The
        // configured admin address is used only when getEmail yields null.
        recipientAddress = (admin == null ? null : admin.getEmail());
        if (null == recipientAddress) {
          recipientAddress = mailSettings.getAdminEmail();
        }
      }
      if (doSend) {
        String from = mailSettings.getSenderAddress();

        String hostURL = CrlUrl.getRootUrl();

        subject += " (" + hostURL + ")";// append context information

        int tlsMin = context.getServerOptions().getTlsMinVersionMinor();
        int tlsMax = context.getServerOptions().getTlsMaxVersionMinor();

        Logger.logInfo("Sending e-mail to \"" + recipientAddress + "\", subject=\"" + subject + "\", text=\"" + text + "\".");

        context.getMailSender().sendMail(text, subject, recipientAddress, replyToAddress, from, null, null, mailSettings.getMailAttachments(), context.getSmtpHostPort(), tlsMin, tlsMax, disableHTMLEscaping);
      }
    } catch (Exception e) {
      Logger.logException(e, "Could not send e-mail to " + (null == to ? "schedule administrator" : to));
    }
    // Logged only when nothing was attempted. A send that fails is reported by the catch block
    // instead.
    if (!doSend) {
      Logger.logInfo("No schedule administrator configured. E-mail with subject=\"" + subject + "\", text=\"" + text + "\" is not sent.");
    }
	}

  // ====================== retry methods ==============================================================================

  public boolean shouldRetry(Exception e) {
    return getDatabaseAccess().isRetryable(e);
  }

  /**
   * Upserts the given {@code bo}. On database type 3 (Postgres) an {@link SQLException} is thrown instead if the
   * {@code bo} already exists.
   *
   * @param bo
   * @param connection
   * @throws BoException
   * @throws LookupException
   * @throws StatusException
   * @throws SQLException
   */
  public void upsertBoChecked(@NotNull AssocBO bo, Connection connection) throws BoException, LookupException, StatusException, SQLException {
    // On database type 3, an existing item is detected by a select and reported by the exception
    // below instead of letting the upsert fail. This matches the pre-check in insertBos.
    if (getDatabaseAccess().getDbType() == 3) {
      String tableName = getQualifiedTableName(bo);
      long checkCnt = 0;
      long equalValCntSign = 0;
      if (bo instanceof SignedDocHash) {
        SignedDocHash shbo = (SignedDocHash) bo;
        // Create new entity for search ...
        SignedDocHash hashBoSearch = new SignedDocHash();
        // ... and set hash.
        BinaryData key = shbo.getDocHash();
        hashBoSearch.setDocHash(key);
        // ... and set orgid.
        Long orgid = shbo.getOrgId();
        hashBoSearch.setOrgId(orgid);
        // ... and set timestamp type.
        Integer tst = shbo.getSigDocHashTypeId();
        hashBoSearch.setSigDocHashTypeId(tst);
        // ... to return count.
        equalValCntSign = findByExample(hashBoSearch, connection).size();
        if (equalValCntSign > 0) {
          byte[] hash = key.getBytes();
          try {
            String b64Hash = new String(Base64Codec.encode(hash, false), StandardCharsets.UTF_8);
            Logger.logVerbose("Found SignedDocHash on INX0019 (" + b64Hash + ", " + orgid + ", " + tst + ")");
          } catch (Exception e) {
            throw new BoException("Error found in Base64.encodeAsByteArray().");
          }
        }
      } else if (bo instanceof ScheduleLock) {
        Long schedOid = ((ScheduleLock) bo).getScheduleId();
        // A ScheduleLock exists if any lock has the same schedule id, whichever server holds it.
        ScheduleLock scheduleLockBoSearch = new ScheduleLock();
        scheduleLockBoSearch.setScheduleId(schedOid);
        List<ScheduleLock> scheduleLocks = findByExample(scheduleLockBoSearch, connection);
        String secPkiServer = "";
        if (!scheduleLocks.isEmpty()) {
          equalValCntSign = scheduleLocks.size();
          ScheduleLock loadedLock = scheduleLocks.get(0);
          // The server name is loaded only for the log line below, using the first lock found.
          // findById throws a StatusException if that server row is missing, which aborts this
          // upsert.
          secPkiServer = new SecPKIServerDao(context, session)
              .findById(loadedLock.getServerId(), connection)
              .getName();
        }
        if (equalValCntSign > 0) {
          Logger.logVerbose("Found ScheduleLock on Schedule " + schedOid + " created by SecPKIServer " + secPkiServer + ".");
        }
      } else {
        // Check for all other BOs if item already exists.
        checkCnt = findByExample(bo, connection).size();
      }
      // Existence is reported as an SQLException prefixed with DbConstants.SIMULATED_ERROR_PREFIX,
      // so callers handle it like the database's own duplicate error without the transaction being
      // broken.
      if (checkCnt > 0 || equalValCntSign > 0) {
        // Item exists. Throw Exception.
        SQLException ex = new SQLException(DbConstants.SIMULATED_ERROR_PREFIX + " on " + tableName +
            " (Exception simulated after select. Postgres transaction would break with real Exception.)");
        throw ex;
      } else {
        // Item does not exist. Perform normal upsert.
        upsertBo(bo, connection);
      }
    } else {
      // Other database types get a plain upsert with no existence check.
      upsertBo(bo, connection);
    }
  }

  /**
   * Unlike the static quoteName, quoting here follows this BL's database access.
   */
  protected String qualifyName(String identifier) {
    return getDatabaseAccess().quoteIdentifier(identifier);
  }

  // ============== SCHEMA methods ======================================================================================

  public static void checkSchema(AppContext context, @NotNull DatabaseAccess dbAccess, Connection connection) throws SQLException {
    Logger.logVerbose("Will check whether all BLs match the database schema.");
    // checkedTables is static and shared by all instances, so it is reset here before each run.
    // Names from an earlier run would otherwise count as checked.
    checkedTables = new HashSet<>();
    // Every business logic class of the program is checked, each against its BO's table; "&="
    // does not short-circuit, so all mismatches are logged and every table name reaches
    // checkedTables before checkTables reads it.
    boolean firstCheck = true;
    for (Class<? extends BusinessLogic> blClass : ConnectionContext.findClasses(BusinessLogic.class, null)) {
      BusinessLogic<?> bl;
      try {
        bl = blClass.getConstructor(AppContext.class, SecAppServerThread.class).newInstance(context, null);
      } catch (ReflectiveOperationException | RuntimeException e) {
        Logger.logFine("Schema check skips " + blClass.getName() + ": " + e);
        continue;
      }
      firstCheck &= bl.checkSchema(dbAccess, connection);
    }
    boolean secondCheck = dbAccess.checkTables(checkedTables, "BL", connection);
    // Both results are combined without short-circuit. The exception is thrown only after all
    // checks have been logged, and one failing check is enough to fail the whole run.
    if (!(firstCheck & secondCheck)) {
      throw new SQLException("Not all BLs match the database schema. See the log file for details.");
    }
    Logger.logInfo("All BLs match the database schema (or difference tolerated).");
  }

  // upper-case names of the tables checked by checkSchema
  @NotNull
  protected static HashSet<String> checkedTables = new HashSet<>();

  public boolean checkSchema(@NotNull DatabaseAccess dbAccess, Connection conn) throws SQLException {
    String tableName = getTableName2();
    Logger.logFine("Checking tablename " + tableName);
    // The name is registered before the newBo null check, so a BL without a BO still appears as a
    // checked table. It is stored upper-case, e.g. "APP.Foo" becomes "APP.FOO".
    checkedTables.add(tableName.toUpperCase());
    Entity bo = newBo();
    if (null == bo) {
      // A BL whose newBo returns null fails the check here, but its table is already registered
      // above.
      Logger.logError("getMyBo() not yet implemented for " + this.getClass().getName());
      return false;
    }
    // skipNulls is false, so every def attribute appears in the map. Only non-null values trigger
    // the warning below, which flags defaults set at construction that would act as filters in
    // example-based queries.
    Map<String, Object> m = boToMap(bo, false, false);
    for (Map.Entry<String, Object> e : m.entrySet()) {
      if (e.getValue() == null) {
        continue;
      }
      Logger.logWarning("The value '" + e.getKey() + "' of BO '" + bo.getClass().getName() + "' is initialized at BO initialization.");
    }
    // The table check decides the result; the warnings above never make it return false.
    boolean ok = dbAccess.checkTable(bo, tableName, conn);
    if (!ok) {
      Logger.logError(tableName + " does not match BO or has incorrect ATTRIBUTES.");
		}
		return ok;
	}
}
