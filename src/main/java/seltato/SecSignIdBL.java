package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

public class SecSignIdBL extends BusinessLogic<SecSignID> {

	public SecSignIdBL(AppContext appContext, SecAppServerThread session) {
		super(appContext, session);
	}

	@Override
	protected SecSignID newBo() {
		return new SecSignID();
	}

	/**
	 * Converts the username of SecSignIDs to lowercase before the row is written.
	 */
	@Override
	public void upsertRow(Entity entity, String fromClause, String[] fieldNames, String[] fieldValues, boolean bAccessCheck, Connection connection) throws StatusException,
			SQLException, LookupException {
		if (entity instanceof SecSignID) {
			final SecSignID secSignId = (SecSignID) entity;
			// Every lookup in this class lowercases the searched username, so it is stored
			// lowercased to keep those lookups matching. This only affects SecSignID entities;
			// other entity types pass through unchanged.
			secSignId.setUserName(secSignId.getUserName().toLowerCase());
		}
		super.upsertRow(entity, fromClause, fieldNames, fieldValues, bAccessCheck, connection);
	}

	public long updateObject(@NotNull SecSignID boObj, Connection conn) {
		// Every update must go through updateObjectWhere, because only that method enforces the
		// OrgId rules. This override always throws, so a full-object update can never rewrite the
		// OrgId column.
		throw new IllegalArgumentException("SecSignIDBL.updateObject(BO boObj, Connection conn) is not allowed because it could change the "
				+ "orgid. Use updateObject(BO boObjSET, BO boObjWHERE, Connection conn) instead.");
	}

	/**
	 * Writes the non-null values of boObjSET into the SecSign IDs matching boObjWHERE and returns
	 * their number.
	 */
	public long updateObjectWhere(@NotNull SecSignID boObjSET, @NotNull SecSignID boObjWHERE, Connection conn) throws DatabaseException2, StatusException, SQLException,
			LookupException {
		// A SET object carrying an OrgId would move the SecSign ID into another org, so any
		// non-null OrgId here is refused.
		if (boObjSET.getOrgId() != null) {
			throw new IllegalArgumentException("OrgID is set in boObjSET. Changing the OrgId is not allowed.");
		}
		// The WHERE object must carry at least an id, a UserIdId or an OrgId. This keeps an update
		// from matching every SecSign ID across all orgs. An OrgId alone is accepted, so an update
		// can still cover a whole org.
		if (boObjWHERE.getId() == null && boObjWHERE.getUserIdId() == null && boObjWHERE.getOrgId() == null) {
			throw new IllegalArgumentException("OrgID is not set in boObjWHERE. Updating a SecSignID without specifying the OrgId is not allowed (except using the id).");
		}
		try {
			return super.replaceBo(boObjSET, boObjWHERE, conn);
		}
		catch (LookupException e) {
			throw e;
		}
		catch (BoException e) {
			throw new StatusException("Could not update SecSign IDs: " + e.getMessage(), e);
		}
	}

	public SecSignID findSecSignIdById(@NotNull Long id, Connection conn) throws SQLException {
		Objects.requireNonNull(conn, "db connection is null");
		// The connection is registered for the current request so that the SecSign ID service
		// reads through it. Data access errors become SQLException, and API errors become
		// unchecked exceptions.
		SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, conn);
		try {
			return SecPkiSessionRegistry.getInstance().getSecSignIdService().getById(id);
		}
		catch (DataAccessException e) {
			throw new SQLException(e);
		}
		catch (ErrorCodeException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The SecSign ID of the given user id, with all its columns; null for a null id or when the
	 * user has no SecSign ID. With several SecSign IDs of the user the first found is returned.
	 */
	public SecSignID getByUserIdId(Long userIdId, Connection conn) throws SQLException, StatusException {
		if (userIdId == null) {
			return null;
		}
		List<SecSignID> found = findByUserIdIds(Collections.singletonList(userIdId), false, conn);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Same as {@link #getByUserIdId(Long, Connection)}; a failed lookup is reported as SQLException.
	 */
	public SecSignID findByUserIdId(Long userIdId, Connection conn) throws SQLException {
		try {
			return getByUserIdId(userIdId, conn);
		} catch (StatusException e) {
			throw new SQLException("Could not load the SecSign ID of user id " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @param userIdIds
	 * @param withDefaults if it's true, then a select list pattern with default values for the id, the user id id and the
	 *            username is used.
	 * @param conn
	 */
	public List<SecSignID> findByUserIdIds(Collection<Long> userIdIds, boolean withDefaults, Connection conn) throws SQLException, StatusException {
		// A null or empty input returns an empty list without touching the database.
		if (CollectionUtils.isNullOrEmpty(userIdIds)) {
			return Collections.emptyList();
		}

		// The ids are queried in partitions and the results are concatenated in partition order.
		// Duplicate ids in the input are not removed.
		final List<Collection<Long>> idLists = partitionIds(userIdIds);
		final List<SecSignID> secSignIds = new ArrayList<SecSignID>(userIdIds.size());
		for (Collection<Long> currentIds : idLists) {
			final SecSignID secSignIDPattern = new SecSignID();
			secSignIDPattern.setTableNameForNestedSelect("SecSignID");
			if (withDefaults) { // exclude column from select
				final SecSignID defaultValues = new SecSignID();
				defaultValues.setId(Long.valueOf(0));
				defaultValues.setUserIdId(Long.valueOf(0));
				defaultValues.setUserName("");
				secSignIDPattern.setSelectListPattern(defaultValues);
			}
			try {
				secSignIDPattern.setPatternCondition("useridid", 12, currentIds);
			}
			catch (DatabaseException2 e) {
				throw new StatusException("Could not set QBE pattern condition for collection of useridids.", e);
			}
			secSignIds.addAll(findByExample(secSignIDPattern, conn));
		}
		return secSignIds;
	}

	@NotNull
	public List<SecSignID> findByUsernames(List<String> usernames, @NotNull Long orgId, Connection conn) throws SQLException, DatabaseException2 {
		// The OrgId is checked before the empty-list shortcut, so a null OrgId throws even when no
		// names are given.
		Objects.requireNonNull(orgId, "orgId is null. Please provide a valid organisation ID");

		if (CollectionUtils.isNullOrEmpty(usernames)) {
			return Collections.emptyList();
		}

		// Don't query for null-usernames or empty usernames. Those are not valid.
		final List<String> nonBlankNames = usernames.stream().filter(userName -> !StringUtils.isNullOrEmpty(userName)).collect(Collectors.toList());
		if (nonBlankNames.isEmpty()) {
			return Collections.emptyList();
		}

		final SecSignID secSignIDPattern = new SecSignID();
		secSignIDPattern.setTableNameForNestedSelect("SecSignID");
		secSignIDPattern.setOrgId(orgId);
		// The names are matched as given. Unlike findByUsername, they are not lowercased or
		// trimmed here.
		secSignIDPattern.setPatternCondition("username", 12, nonBlankNames);
		return findByExample(secSignIDPattern, conn);
	}

	/**
	 * Gets the user id id of the SecSign ID with the given username.
	 */
	public long getUserIdIdByUsername(String secSignIdStr, Long orgid, Connection conn) throws SQLException, StatusException {
		// entryMustExists is true, so a missing ID throws inside findByUsername and the result is
		// never null here.
		final SecSignID secSignId = findByUsername(secSignIdStr, orgid, true, conn);
		if (secSignId.getUserIdId() == null) {
			throw new StatusException(115, "Found SecSign ID '" + secSignIdStr + "' which is not assigned to a secpki user.");
		}
		return secSignId.getUserIdId();
	}

	/**
	 * Gets the SecSignID object of the SecSignID user name in the given org. Throws an exception if there are several
	 * SecSignIDs with the desired name, or none and entryMustExists is true. Returns null if there are 0 SecSignIDs and
	 * entryMustExists is false.
	 */
	public SecSignID findByUsername(String secSignIdStr, Long orgId, boolean entryMustExists, Connection conn) throws SQLException, StatusException {

		if (secSignIdStr == null) {
			throw new StatusException(2, "SecSign ID username is null");
		}
		if (orgId == null) {
			throw new StatusException(2, "SecSign ID orgId is null");
		}

		final SecSignID secSignIDPattern = new SecSignID();
		// The value is lowercased and trimmed to match the stored form written by upsertRow.
		secSignIDPattern.setUserName(secSignIdStr.toLowerCase().trim());
		secSignIDPattern.setOrgId(orgId);
		final List<SecSignID> secSignIds = findByExample(secSignIDPattern, conn);

		if (secSignIds.isEmpty()) {
			if (entryMustExists) {
				final String message = "No SecSign ID '" + secSignIdStr + "' found for OrgId " + orgId;
				throw new StatusException(2, message);
			}
			else {
				return null;
			}
		}
		// A duplicate username in one org is reported with code 115. A missing one with
		// entryMustExists set is reported with code 2.
		if (secSignIds.size() != 1) {
			final String errorMessage = "Found more than 1 instance of SecSign ID '" + secSignIdStr + "' for OrgId " + orgId;
			throw new StatusException(115, errorMessage);
		}
		return secSignIds.get(0);
	}

	/**
	 * Gets the SecSign ID of the given username in the given org, as {@link #findByUsername}, for the mobile device
	 * protocol: a failed lookup is reported as CodedAuthException with the status of the lookup (2 if none was found).
	 */
	public SecSignID findSecSignId(String secSignIdStr, Long orgId, boolean entryMustExists, Connection conn) throws SQLException, CodedAuthException {
		try {
			return findByUsername(secSignIdStr, orgId, entryMustExists, conn);
		} catch (StatusException e) {
			throw new CodedAuthException(e.getMessage(), e.getStatus(), e);
		}
	}

	/**
	 * Gets the SecSign ID with the given username which belongs to the given org or to a tenant of it. If the given org is a
	 * tenant itself, only that org is searched.
	 */
	public SecSignID findByUsernameForOrg(@NotNull String secSignIdStr, @NotNull Long allowedOrgId, boolean entryMustExists, Connection conn) throws SQLException,
			StatusException {

		Objects.requireNonNull(secSignIdStr, "Cannot get SecSign ID for org. SecSign ID username is null.");
		Objects.requireNonNull(allowedOrgId, "Cannot get SecSign ID for org. OrgId is null.");

		// A tenant org is searched on its own. Only non-tenant orgs also search their tenants.
		if (OrgDao.isTenant(allowedOrgId, conn)) {
			return findByUsername(secSignIdStr, allowedOrgId, entryMustExists, conn);
		}

		// No OrgId is set here, so the username is matched across all orgs and filtered in the
		// loop below.
		final SecSignID secSignIDPattern = new SecSignID();
		secSignIDPattern.setUserName(secSignIdStr.toLowerCase().trim());

		final List<SecSignID> secSignIds = findByExample(secSignIDPattern, conn);

		if (secSignIds.isEmpty()) {
			if (entryMustExists) {
				final String message = "No SecSign ID '" + secSignIdStr + "' found.";
				throw new StatusException(2, message);
			}
			else {
				return null;
			}
		}

		// now look if there is a SecSign ID of the org or of one of its tenants
		for (SecSignID secSignId : secSignIds) {
			final Long secSignIdOrgId = secSignId.getOrgId();
			if (allowedOrgId.equals(secSignIdOrgId)) {
				// the org id of the SecSign ID is allowed
				return secSignId;
			}
			if (OrgDao.isTenant(secSignIdOrgId, conn) && allowedOrgId.equals(OrgDao.getParentOrgId(secSignIdOrgId, conn))) {
				// the org id of the SecSign ID is a tenant of an allowed org
				return secSignId;
			}
		}
		if (entryMustExists) {
			throw new StatusException(2, "No SecSign ID '" + secSignIdStr + "' found for OrgId " + allowedOrgId + " or its tenants.");
		}
		return null;
	}

	public SecSignID findByUsernameOrPriorityCode(String secSignIDStr, Long orgID, boolean entryMustExists, Connection conn) throws DatabaseException {
		if (secSignIDStr == null) {
			throw new DatabaseException("secSignIdUsernameOrPriorityCode is null", 14);
		}
		if (orgID == null) {
			throw new DatabaseException("orgId is null", 14);
		}

		// the user name has to be in the DB in lowercase
		final SecSignID secSignIDPattern1 = new SecSignID();
		// Unlike findByUsername, the value is lowercased but not trimmed.
		secSignIDPattern1.setUserName(secSignIDStr.toLowerCase());
		secSignIDPattern1.setOrgId(orgID);
		secSignIDPattern1.setTableNameForNestedSelect("SecSignID");
		secSignIDPattern1.prepareSelect();

		// the priority code has to be in the DB without modifications
		final SecSignID secSignIDPattern2 = new SecSignID();
		secSignIDPattern2.setPriorityCode(secSignIDStr);
		secSignIDPattern2.setOrgId(orgID);
		secSignIDPattern2.setTableNameForNestedSelect("SecSignID");
		secSignIDPattern2.prepareSelect();

		final List<SecSignID> secSignIDList;
		try {
			// The two sub-patterns are combined with OR. If one row's username equals another
			// row's priority code, both rows match and the size check below throws.
			final SecSignID pattern = new SecSignID();
			pattern.addOrPattern(secSignIDPattern1);
			pattern.addOrPattern(secSignIDPattern2);
			secSignIDList = findByExample(pattern, conn);
		}
		catch (Exception e) {
			throw new DatabaseException("database error when looking for the SecSign ID with the user name or priority code '" + secSignIDStr + "': ", 10, e);
		}
		final int secSignIDListSize = secSignIDList.size();
		if (secSignIDListSize == 0) {
			// there is no such SecSignID
			if (entryMustExists) {
				throw new DatabaseException("An account with the SecSign ID user name or priority code '" + secSignIDStr + "' does not exist for the orgId " + orgID,
						2);
			}
			else {
				Logger.notice("There are 0 SecSign IDs with the user name or priority code '" + secSignIDStr + "'.");
				return null;
			}
		}
		if (secSignIDListSize > 1) {
			// there are more than 1 SecSignIDs with the same user name or priority code
			throw new DatabaseException("There are " + secSignIDListSize + " SecSign IDs with the username/prioritycode '" + secSignIDStr + "' for orgid " + orgID,
					10);
		}
		// 1 entry in the list
		return secSignIDList.get(0);
	}

	public SecSignID findByPersonId(Long personId, Connection conn) throws StatusException {
		if (personId == null) {
			return null;
		}

		List<SecSignID> result = null;
		try {
			final UserId userIdPattern = new UserId();
			userIdPattern.setPersonId(personId);
			final List<UserId> userIds = new UserIdService2(context, session).findByExample(userIdPattern, conn);
			if (!userIds.isEmpty()) {
				// A person may have only one UserId. More than one is an error, and none returns
				// null.
				if (userIds.size() != 1) {
					Logger.error("Found " + userIds.size() + " users (" + userIds + ") in database with the same person id '" + personId + "'.");
					throw new StatusException("Found " + userIds.size() + " users in database with the same person id.");
				}
				final UserId userId = userIds.get(0);
				final SecSignID secSignIdPattern = new SecSignID();
				secSignIdPattern.setUserIdId(userId.getId());
				result = findByExample(secSignIdPattern, conn);
			}
		}
		catch (SQLException e) {
			throw new StatusException(e.getMessage(), e);
		}
		if (result != null && !result.isEmpty()) {
			// More than one SecSign ID for the single UserId is an error.
			if (result.size() != 1) {
				throw new StatusException("Found " + result.size() + " instances of SecSign ID assigned to person id '" + personId + "'");
			}
			return result.get(0);
		}
		return null;
	}

	/**
	 * Loads and returns the SecSign ID objects for an external GUID.
	 * 
	 * @param extGuid - GUID to be checked
	 * @param orgId - OrgId of the sessionOrgId.
	 * @param conn - DB Connection
	 * @return SecSignID objects or null, if not found for the given extGUID.
	 */
	public SecSignID[] findByExtGuid(@NotNull String extGuid, Long orgId, Connection conn) throws StatusException {
		Objects.requireNonNull(extGuid, "extGUID is null in getSecSignIdForExtGUID");
		return findByExtPersonData(extGuid, 11, orgId, conn);
	}

	/**
	 * Loads and returns the SecSign ID objects for an external EPPN used for the shibboleth SSO login.
	 * 
	 * @param extEppn - the external EPPN.
	 * @param orgId - OrgId of the sessionOrgId.
	 * @param conn - DB Connection
	 * @return SecSignID objects or null, if not found for the given extEPPN.
	 */
	public SecSignID[] findByExtEppnShibboleth(@NotNull String extEppn, Long orgId, Connection conn) throws StatusException {
		Objects.requireNonNull(extEppn, "exteppnshibboleth is null in getSecSignIdForExtEPPNShibboleth");
		return findByExtPersonData(extEppn, 16, orgId, conn);
	}

	/**
	 * Loads and returns the SecSign ID objects for an external user name.
	 * 
	 * @param extLoginName - the external login name.
	 * @param orgId - OrgId of the sessionOrgId.
	 * @param conn - DB Connection
	 * @return SecSignID objects or null, if not found for the given extUserName.
	 */
	public SecSignID[] findByExtUserName(@NotNull String extLoginName, Long orgId, Connection conn) throws StatusException {
		Objects.requireNonNull(extLoginName, "extLoginName is null in getSecSignIdForExtUserName");
		return findByExtPersonData(extLoginName, 12, orgId, conn);
	}

	/**
	 * Loads and returns the SecSign ID objects for an external SAML user name.
	 * 
	 * @param extLoginName - the external SAML login name.
	 * @param orgId - OrgId of the sessionOrgId.
	 * @param conn - DB Connection
	 * @return SecSignID objects or null, if not found for the given extUserName.
	 */
	public SecSignID[] findByExtSamlUserName(@NotNull String extLoginName, Long orgId, Connection conn) throws StatusException {
		Objects.requireNonNull(extLoginName, "extLoginName is null in getSecSignIdForExtSamlUserName");
		return findByExtPersonData(extLoginName, 21, orgId, conn);
	}

	/**
	 * Loads and returns the SecSign ID objects for an external person id.
	 * 
	 * @param extPersonId - the external person id.
	 * @param orgId - OrgId of the sessionOrgId.
	 * @param conn - DB Connection
	 * @return SecSignID objects or null, if not found for the given extPersonId.
	 */
	public SecSignID[] findByExtPersonId(@NotNull String extPersonId, Long orgId, Connection conn) throws StatusException {
		Objects.requireNonNull(extPersonId, "extPersonId is null in getSecSignIdForExtPersonId");
		return findByExtPersonData(extPersonId, 14, orgId, conn);
	}

	public SecSignID[] findByExtPersonData(String extDataContent, int extDataType, Long orgId, Connection conn) throws StatusException {

		// Get the userIds according to the ext data content and the specified extDataType
		final UserIdService2 userIdDao = new UserIdService2(context, session);
		final List<UserId> userIdList = userIdDao.getUserIdsForExtPersonData(extDataContent, extDataType, orgId, conn);
		List<SecSignID> resultList = null;
		try {
			if (!userIdList.isEmpty()) {
				final SecSignID secSignIdPattern = new SecSignID();
				// With several matching users, the SecSign IDs of all of them are returned through
				// an id list condition instead of failing.
				if (userIdList.size() != 1) {
					// Log only..
					Logger.warn("Found " + userIdList.size() + " users in database with the same extpersondata type and the same ext person data content.");
					secSignIdPattern.setPatternCondition("UserIdId", 12, extractIds(userIdList));
				}
				else {
					final UserId userId = userIdList.get(0);
					Logger.debug("Found user '" + userId + "' for ExtPersonData of type " + extDataType + " and specified content.");
					secSignIdPattern.setUserIdId(userId.getId());
				}
				resultList = findByExample(secSignIdPattern, conn);
			}
			else {
				Logger.debug("Did not find any user for ExtPersonData of type " + extDataType + " and specified content.");
			}
		}
		catch (DatabaseException2 | SQLException ex) {
			throw new StatusException(ex.getMessage(), ex);
		}
		// No match returns null, not an empty array.
		if (resultList != null && !resultList.isEmpty()) {
			return resultList.toArray(new SecSignID[0]);
		}
		return null;
	}

	/**
	 * Loads the ExtPersondata for a known SecSignID, personDataType and orgId.
	 * 
	 * @param secSignIDStr
	 * @param orgId
	 * @param personDataType - the type id of the ext person data.
	 * @param conn
	 * @return the extPersonData object or null
	 */
	public ExtPersonData getExtPersonDataForSecSignId(@NotNull String secSignIDStr, @NotNull Long orgId, long personDataType, Connection conn) throws DatabaseException2,
			SQLException, BoException, JoinException {

		Logger.debug("Get ExtPersondata for '" + secSignIDStr + "' with type '" + personDataType + "'.");
		Objects.requireNonNull(secSignIDStr, "secSignIDStr is null in getExtPersonDataForSecSignID for type " + personDataType);
		Objects.requireNonNull(orgId, "orgId is null in getExtPersonDataForSecSignID for type " + personDataType);

		// 1st Step: Get the SecSignID according to the given secSignIDStr and orgId
		final SecSignID secSignIDPattern = new SecSignID();
		// The name is used as given here, without lowercasing.
		secSignIDPattern.setUserName(secSignIDStr);
		secSignIDPattern.setOrgId(orgId);
		final SecSignID excludeFieldsSecSignID = new SecSignID();
		excludeFieldsSecSignID.setUserIdId(Long.valueOf(-1));
		secSignIDPattern.setSelectListPattern(excludeFieldsSecSignID);
		secSignIDPattern.setTableNameForNestedSelect("SecSignID");

		// 2nd Step: Use the SecSignID pattern for the UserId pattern
		final UserId userIdPattern = new UserId();
		// Three nested selects chain the lookups: the SecSign ID by name and org gives the
		// UserIdId, that UserId gives the person id, and the person id gives the ExtPersonData.
		// The whole chain runs as one query.
		userIdPattern.addPatternCondition("UserIdId", 12, secSignIDPattern);
		UserId excludeFieldsUserId = new UserId();
		excludeFieldsUserId.setPersonId(-1L);
		userIdPattern.setSelectListPattern(excludeFieldsUserId);
		userIdPattern.setTableNameForNestedSelect("UserId");

		// 3rd Step: Use the UserId pattern for the ExtPersonData pattern
		final ExtPersonData extPersonDataPattern = new ExtPersonData();
		extPersonDataPattern.addPatternCondition("personId", 12, userIdPattern);
		extPersonDataPattern.setPersonDataTypeId(personDataType);

		// Now find all the extPersonData objects
		final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
		final List<ExtPersonData> resultList = extPersonDataDao.findByExample(extPersonDataPattern, conn);
		if (resultList.isEmpty()) {
			return null;
		}
		else if (resultList.size() != 1) {
			Logger.warn("Found " + resultList.size() + " instances of ExtPersonData of type '" + personDataType + "' assigned to SecSign ID '" + secSignIDStr + "'");
		}
		return resultList.get(0);
	}

	/**
	 * Loads the ExtPersondata for a known userIdId and a personDataType.
	 * 
	 * @param userIdId
	 * @param personDataType - the type id of the ext person data.
	 * @param conn
	 * @return the extPersonData object or null
	 */
	public ExtPersonData getExtPersonDataForUserIdId(Long userIdId, int personDataType, Connection conn) throws StatusException, SQLException {

		Logger.debug("Get ExtPersondata for UserIdId '" + userIdId + "' with type '" + personDataType + "'.");

		// 1st Step: Use the given userIdId for the UserId pattern
		final UserId userIdPattern = new UserId();
		userIdPattern.setId(userIdId);
		final UserId excludeFieldsUserId = new UserId();
		excludeFieldsUserId.setPersonId(-1L);
		userIdPattern.setSelectListPattern(excludeFieldsUserId);
		userIdPattern.setTableNameForNestedSelect("UserId");

		// 2nd Step: Use the UserId pattern for the ExtPersonData pattern
		final ExtPersonData extPersonDataPattern = new ExtPersonData();
		try {
			extPersonDataPattern.setPatternCondition("personId", 12, userIdPattern);
		}
		catch (DatabaseException2 ex) {
			throw new StatusException(ex.getMessage(), ex);

		}
		extPersonDataPattern.setPersonDataTypeId((long) personDataType);

		// Now find all the extPersonData objects
		final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
		final List<ExtPersonData> resultList = extPersonDataDao.findByExample(extPersonDataPattern, conn);
		if (resultList.isEmpty()) {
			return null;
		}
		else if (resultList.size() != 1) {
			Logger.warn("Found " + resultList.size() + " instances of ExtPersonData of type '" + personDataType + "' assigned to UserIdId '" + userIdId + "'");
		}
		return resultList.get(0);
	}

	public void updateExtPersonData(String secSignIDStr, Long orgId, int personDataType, String[] values, Connection conn) throws DatabaseException2, StatusException,
			SQLException {
		// This throws when the username is unknown in the org or has no UserIdId, so nothing is
		// written in that case.
		final long userIdId = getUserIdIdByUsername(secSignIDStr, orgId, conn);
		final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);
		extPersonDataDao.setExtPersonData(Long.valueOf(userIdId), Long.valueOf(personDataType), values, conn);
	}

	public void deleteExtPersonData(String secSignIDStr, Long orgId, int personDataType, Connection conn) throws StatusException, SQLException {
		final long userIdId = getUserIdIdByUsername(secSignIDStr, orgId, conn);
		final UserIdService2 userIdService2 = new UserIdService2(context, session);
		final UserId userId = userIdService2.getUserId(Long.valueOf(userIdId), conn);
		final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, session);

		// Entries are deleted by the person id of the UserId, restricted to the given org.
		final long deleteCount = extPersonDataDao.deleteExtPersonData(userId.getPersonId(), Long.valueOf(personDataType), orgId, conn);
		Logger.debug("Deleted " + deleteCount + " entries in ExtPersondata.");
	}

	/**
	 * Deletes a secsignid and all dependend objects. The behavior what should happen when a secsignid is deleted is configured
	 * in the user config; that is done in {@link #deleteAccordingToUserConfig}.
	 * 
	 * @param secSignID
	 * @param conn
	 * @return the number of deleted SecSignIDs.
	 * @see #deleteAccordingToUserConfig(SecSignID, String, Connection)
	 */
	public long deleteSecSignId(SecSignID secSignID, Connection conn) throws DatabaseException2, StatusException, SQLException {

		// no ID may remain in the DB without an OrgId
		if (secSignID.getOrgId() == null) {
			throw new StatusException("Cannot delete SecSignID. The OrgId is null in SecSignID.");
		}

		// for test accounts, don't record the deleted name
		if (!secSignID.getIsTestAccount()) {
			final DeletedSecSignIdBl deletedSecSignIDBL = new DeletedSecSignIdBl(context, session);
			deletedSecSignIDBL.recordDeletedSecSignId(secSignID, conn);
		}

		// delete the payment user info
		try {
			SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao().deleteByUserId(secSignID.getUserIdId());
		}
		catch (ErrorCodeException apiEx) {
			throw new StatusException("Can't delete SecSign ID because the PaymentUserInfo can't be deleted", apiEx);
		}

		// remove the UserContingent entries
		deleteUserContingents(secSignID, conn);
		// delete the UsrCntngntAssign from the table
		deleteUsrCntngntAssigns(secSignID, conn);

		// Remove the entries from mobile device table first.
		deleteMobileDevices(secSignID, conn);

		// remove the items that reference the Secsignid
		deleteSecSignIdUses(secSignID, conn);

		// delete the entries of the shadow table
		final SecSignIDShadowDao secSignIDShadowDAO = new SecSignIDShadowDao(context, session);
		final long deleteCountShadow = secSignIDShadowDAO.deleteBySecSignId(secSignID.getId(), secSignID.getOrgId(), conn);
		Logger.debug("Removed " + deleteCountShadow + " entries from secsignid shadow table in order to delete secsignid '" + secSignID.getUserName() + "'");
		// delete the FIDO credentials from the table
		deleteFidoCredentials(secSignID, conn);
		// delete the PluginReg from the table
		deletePluginRegs(secSignID, conn);
		// delete the userLogInType from the table
		deleteUserIdLgnTypes(secSignID, conn);
		// delete the UserIdOtp from the table
		deleteUserIdOtps(secSignID, conn);
		// delete the UserIdTrustedID from the table
		deleteUserIdTrustedIds(secSignID, conn);
		// delete the SignUpInviteBL from the table
		deleteSignUpInvites(secSignID, conn);
		// delete the addressbook from the table
		deleteAddressBookEntries(secSignID);
		// convert the contact directory from the table
		convertContactDirectoryEntries(secSignID);
		// delete the contact requests
		final long deletedCountContReq = deleteContactRequests(secSignID);
		Logger.debug("Removed " + deletedCountContReq + " entries from ContactRequest table for SecSign ID '" + secSignID.getUserName() + "'");

		// delete the AccessToken from the table
		final AccessTokenDao accessTokenDao = new AccessTokenDao(context, session);
		final AccessToken renewPattern = new AccessToken();
		renewPattern.setSecSignIdId(secSignID.getId());
		final long deletedCount = accessTokenDao.deleteByPattern(renewPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from AccessToken table for SecSign ID '" + secSignID.getUserName() + "'");

		// now delete the secsignid entry from the table
		final SecSignID pattern = new SecSignID();
		pattern.setId(secSignID.getId());
		final long deleteCount = deleteByPattern(pattern, conn);
		Logger.debug("Removed " + deleteCount + " entries from secsignid table in order to delete secsignid '" + secSignID.getUserName() + "'");

		final UserIdService2 userIdServiceUtil = new UserIdService2(context, session);
		final Long userIdId = secSignID.getUserIdId();
		Logger.info("Removing UserID " + userIdId + " of a removed SecSign ID.");
		final UserIdDeleteRequest userIdDeleteRequest = new UserIdDeleteRequest();
		// The delete request takes an Integer, so the UserIdId is narrowed with intValue.
		userIdDeleteRequest.setUserIdId(Integer.valueOf(userIdId.intValue()));
		try {
			userIdServiceUtil.deleteUserId(userIdDeleteRequest, conn);
		}
		catch (DatabaseException2 e) {
			throw new StatusException("Could not delete the UserID belonging to the removed SecSig ID " + secSignID.getUserName() + ": " + e.getMessage(), e);
		}

		if (deleteCount == 1) {
			Logger.debug("Successfully removed SecSign ID " + secSignID.getUserName() + " and dependend objects.");
		}
		else {
			Logger.debug("Deleted Count for SecSign ID " + secSignID.getUserName() + " is " + deleteCount);
		}

		// Only the SecSign ID row count is returned. The UserId is deleted even when this count is
		// not 1.
		return deleteCount;
	}

	private final void deleteSecSignIdUses(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final SecSignIdUseBl secSignIdUseBl = new SecSignIdUseBl(context, session);
		final SecSignIDUse checkUseIDPattern = new SecSignIDUse();
		checkUseIDPattern.setSecSignIdId(secSignID.getId());
		final long deletedCount = secSignIdUseBl.deleteByPattern(checkUseIDPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from SecSignIdUse table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deletePluginRegs(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final PluginRegBl pluginRegBl = new PluginRegBl(context, session);
		final PluginReg regPattern = new PluginReg();
		regPattern.setSecSignIdId(secSignID.getId());
		final long deletedCount = pluginRegBl.deleteByPattern(regPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from PluginReg table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserIdLgnTypes(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(context, session);
		final UserIdLgnType entryPattern = new UserIdLgnType();
		entryPattern.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = userIdLgnTypeDao.deleteByPattern(entryPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from UserIdLgnType table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserIdTrustedIds(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final UserTrustedIdDao userIdTrustedIdDao = new UserTrustedIdDao(context, session);
		final UserIdTrustedId entryPattern = new UserIdTrustedId();
		entryPattern.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = userIdTrustedIdDao.deleteByPattern(entryPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from UserIdTrustedId table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteSignUpInvites(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final SignUpInviteDao signUpInviteBL = new SignUpInviteDao(context, session);
		final SignUpInvite entryPattern = new SignUpInvite();
		entryPattern.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = signUpInviteBL.deleteByPattern(entryPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from SignUpInviteBL table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteAddressBookEntries(SecSignID secSignID) throws StatusException {
		// delete the address book entries
		try {
			SecPkiSessionRegistry.getInstance().getContactDirectoryService().deleteAllContactDirectories(secSignID.getOrgId(), secSignID.getUserIdId());
		}
		catch (DataAccessException | ErrorCodeException e) {
			throw new StatusException("Could not delete addressbook entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void convertContactDirectoryEntries(SecSignID secSignID) throws StatusException {
		// convert the contact directory entries to external contacts
		try {
			SecPkiSessionRegistry.getInstance().getContactDirectoryService().convertContactDirectoryEntriesToExternalUser(secSignID.getUserIdId(), secSignID.getUserName());
		}
		catch (ErrorCodeException e) {
			throw new StatusException("Could not convert contact directory entries to external contacts for userIdId " + secSignID.getUserIdId() + " or secsignid "
					+ secSignID.getUserName(), e);
		}
	}

	private final long deleteContactRequests(SecSignID secSignID) throws StatusException {
		// delete the contact requests
		try {
			return SecPkiSessionRegistry.getInstance().getContactRequestService().deleteAllContactRequestsOfUser(secSignID.getUserIdId());
		}
		catch (ErrorCodeException e) {
			throw new StatusException("Could not delete addressbook entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void deleteUsrCntngntAssigns(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final ContingentAssignService contingentAssignService = new ContingentAssignService(context, session);
		final UsrCntngntAssign entryPattern = new UsrCntngntAssign();
		entryPattern.setUserIdID(secSignID.getUserIdId());
		final long deletedCount = contingentAssignService.deleteByPattern(entryPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from UsrCntngntAssign table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserContingents(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final UserContingentDao userContingentDao = BusinessLogicRegistry.getInstance(UserContingentDao.class);
		final long deletedCount = userContingentDao.deleteByAdminId(secSignID.getUserIdId(), conn);
		Logger.debug("Removed " + deletedCount + " entries from UserContingent table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserIdOtps(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		// remove the items from the table
		final UserIdOtpDao userIdOTPDao = new UserIdOtpDao(context, session);
		final long deletedCount = userIdOTPDao.deleteByUserIdId(secSignID.getUserIdId(), conn);
		Logger.debug("Removed " + deletedCount + " entries from UserIdOtp table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteFidoCredentials(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		final FidoCredential fidoPattern = new FidoCredential();
		fidoPattern.setSecSignIdId(secSignID.getId());
		final FidoCredentialDao fidoCredBL = new FidoCredentialDao(context, session);
		final long deletedCount = fidoCredBL.deleteByPattern(fidoPattern, conn);
		Logger.debug("Removed " + deletedCount + " entries from FidoCredential table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	/**
	 * This takes the UserIdId directly because the locking path calls it with the loaded UserId.
	 */
	private final void deleteSmartcards(final Long userIdId, final Connection conn) throws StatusException, SQLException {
		final Smartcard patternFilter = new Smartcard();
		patternFilter.setUserIdId(userIdId);
		final SmartcardRenewalInvitation smartcardDao = new SmartcardRenewalInvitation(context, session);
		final long deletedCount = smartcardDao.deleteByPattern(patternFilter, conn);
		Logger.debug("Removed " + deletedCount + " entries from Smartcard table for userID " + userIdId + "'");
	}

	private final void deleteMobileDevices(SecSignID secSignID, Connection conn) throws StatusException, SQLException {
		final MobileDeviceDao mobileDevicesBL = new MobileDeviceDao(this.context, session);
		// Mobile devices are removed by owner, which is the SecSign ID id, not the UserIdId.
		mobileDevicesBL.removeByOwner(secSignID.getId(), conn);
	}

	/**
	 * Deletes a SecSign ID according to the userconfig. The configured behavior may not ensure deletion.
	 * 
	 * @param secSignID
	 * @param reasonProvided not null string
	 * @param conn
	 * @return the number of deleted SecSignIDs, or 0 if the SecSign ID was not deleted.
	 * @throws ErrorCodeException When getting the userconfig failed.
	 * @throws StatusException SecSignID is null or deletion of dependant objects failed.
	 * @see #deleteSecSignId(SecSignID, Connection)
	 */
	public long deleteAccordingToUserConfig(SecSignID secSignID, String reasonProvided, Connection conn) throws StatusException, SQLException, DatabaseException2,
			ErrorCodeException {
		if (secSignID == null) {
			throw new StatusException("Cannot delete SecSign ID according to user config. SecSignID is null.");
		}

		final UserIdService2 userIdService2 = new UserIdService2(context, session);
		final UserId userId = userIdService2.loadUserId(secSignID.getUserIdId(), conn);
		final Long userIdId = userId.getId();

		// The config comes from the org of the loaded UserId, not from the OrgId field of the
		// given SecSign ID.
		final UserConfig userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(userId.getOrgId());
		final int secSignIdDelTypeId = userConfig.getSecSignIdDelTypeId().intValue();
		switch (secSignIdDelTypeId) {
			// The username is added to the blocklist before deletion, while it is still known. If
			// the deletion then fails, the blocklist entry already exists.
			case 1:
				Logger.debug("Deletion Behavior: Deleting SecSign ID " + secSignID.getUserName() + " and adding username hash to blocklist");
				final DeletedSecSignIdDao deletedSecSignIdDao = new DeletedSecSignIdDao(context, session);
				deletedSecSignIdDao.addToBlocklist(secSignID.getUserName(), userId.getOrgId(), reasonProvided, conn);
				return deleteSecSignId(secSignID, conn);

			case 2:
				Logger.debug("Deletion Behavior: Deleting SecSign ID " + secSignID.getUserName());
				return deleteSecSignId(secSignID, conn);

			case 3:
			case 4: {
				// Delete types 3 and 4 share this block and differ only in the lock type, 2 or 3,
				// and the log text. After the lock, each numbered step runs only if its user
				// config value is exactly true. The block always returns 0 because the SecSign ID
				// row itself is kept.
				int lockType = 2;
				String behavior = "Deletion Behavior: Locking SecSign ID ";
				if (secSignIdDelTypeId == 4) {
					lockType = 3;
					behavior = "Deletion Behavior: Irrecoverably Locking SecSign ID ";
				}
				Logger.debug(behavior + secSignID.getUserName());
				final LockRequest lockRequest = new LockRequest();
				lockRequest.setUserIdId(userId.getId().longValue());
				lockRequest.setUserStatusTypeId(lockType);
				final String defaultLockReason = "Locked by SecPKI because of configured deletion behavior '" + reasonProvided + "'.";
				lockRequest.setReason(defaultLockReason);
				final UserStatusService userStatusService = new UserStatusService(this.context, this.session);
				final HashTreeResponse lockResponse = userStatusService.updateUserStatus(lockRequest, conn);
				// A failed lock is only logged. The configured clean-up steps below still run on
				// an account that may not be locked.
				if (lockResponse.getStatusCode() != 0) {
					Logger.warn("Can't lock SecSign ID " + secSignID.getUserName() + ": " + lockResponse.getStatusMsg());
				}

				// Log and return before the optional clean-up steps below.
				if (secSignIdDelTypeId != 3 && secSignIdDelTypeId != 4) {
					return 0L;
				}

				// Locking also causes the deletion of the following properties, each if its user config parameter is set:
				// 1. Restoration is disabled.
				final Boolean deleteBlockedSecSignIdDisableRestoration = userConfig.getDelBlckSecSDisRest();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDisableRestoration)) {
					Logger.debug("SecSign ID was locked. Also disabling Restoration");
					// This is the only optional step whose failure is swallowed and logged.
					// Failures in the later steps propagate and stop the remaining ones.
					try {
						context.getRestorationService().setRestorationOptions(secSignID.getUserName(), userId.getOrgId(), false, false, true, null, null, conn);
					}
					catch (Exception e) {
						Logger.logException(e, "Can't disable Restoration for SecSign ID " + secSignID.getUserName());
					}
				}

				// 2. Password is deleted.
				final Boolean deleteBlockedSecSignIdDeletePassword = userConfig.getDelBlckSecSDelPass();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeletePassword)) {
					Logger.debug("SecSign ID was locked. Also deleting the Password");
					final SecSignID where = new SecSignID();
					where.setId(secSignID.getId());
					final SecSignID set = new SecSignID();
					set.setUpdateNullAttributes(new String[] { "password" });
					final long passCount = updateObjectWhere(set, where, conn);
					Logger.debug("Deleted Password for " + passCount + " SecSign IDs");
				}

				// 3. TOTP secret is reset to null.
				final Boolean deleteBlockedSecSignIdResetTOTP = userConfig.getDelBlckSecSResTOTP();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdResetTOTP)) {
					Logger.debug("SecSign ID was locked. Also resetting the TOTP secret");
					final SecSignID where = new SecSignID();
					where.setId(secSignID.getId());
					final SecSignID set = new SecSignID();
					set.setUpdateNullAttributes(new String[] { "totpSecret" });
					final long totpCount = updateObjectWhere(set, where, conn);
					Logger.debug("Resetted TOTP secret for " + totpCount + " SecSign IDs");
				}

				// 4. The Mobile Devices are deleted.
				final Boolean deleteBlockedSecSignIdDeleteMobDevices = userConfig.getDelBlckSecSMobDevs();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteMobDevices)) {
					Logger.debug("SecSign ID was locked. Also deleting the Mobile Devices");
					deleteMobileDevices(secSignID, conn);
				}

				// 5. The FIDO credentials are deleted.
				final Boolean deleteBlockedSecSignIdDeleteFidoCredential = userConfig.getDelBlckSecSFidoCrd();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteFidoCredential)) {
					Logger.debug("SecSign ID was locked. Also deleting the FIDO Credentials");
					deleteFidoCredentials(secSignID, conn);
				}

				// 6. The assigned smartcards are deleted.
				final Boolean deleteBlockedSecSignIdDeleteSmartcards = userConfig.getDelBlckSecSSmartCd();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteSmartcards)) {
					Logger.debug("SecSign ID was locked. Also deleting the assigned smartcards.");
					deleteSmartcards(userIdId, conn);
				}

				// 7. The profile data is reset.
				final Boolean deleteBlockedSecSignIdDeleteProfile = userConfig.getDelBlckSecSProfile();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteProfile)) {
					Logger.debug("SecSign ID was locked. Also resetting the ID Profile and Person values");
					userIdService2.resetIdProfile(userIdId, conn);
					// The person fields are only cleared when the UserId has a person. The e-mail
					// verified flag is set to false in the same update.
					final Long personId = userId.getPersonId();
					if (null != personId) {
						userIdService2.resetPersonData(personId, userId.getOrgId(), conn);
						final PersonDao2 personDAO = new PersonDao2(context, session);
						final Person personKey = new Person();
						personKey.setId(personId);
						final Person updates = new Person();
						updates.setEmailAddressVerifd(Boolean.FALSE);
						updates.setUpdateNullAttributes(new String[] { "lastName", "firstName", "birthFamilyName", "genderTypeId", "nationality", "birthDate",
								"birthPlace", "email", "organizationName", "organizationUnit", "middleName", "title" });
						final long updateCount = personDAO.update(updates, personKey, conn);
						Logger.debug("Resetting values for " + updateCount + " person objects");
					}
				}

				// 8. The history data is deleted.
				final Boolean deleteBlockedSecSignIdDeleteHistory = userConfig.getDelBlckSecSHistory();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteHistory)) {
					Logger.debug("SecSign ID was locked. Also deleting the History");
					// The SecSignIdUse rows are removed together with all history kinds of the
					// UserId.
					deleteSecSignIdUses(secSignID, conn);
					userIdService2.deleteLoginHistory(userIdId, conn);
					userIdService2.deleteAuthenticationHistory(userIdId, conn);
					userIdService2.deleteSignatureHistory(userIdId, conn);
					userIdService2.deleteSessionHistory(userIdId, conn);
					userIdService2.deleteActivityHistory(userIdId, conn);
				}

				// 9. The RS Provisioning entries are deleted.
				final Boolean deleteBlockedSecSignIdDeleteRemSigA = userConfig.getDelBlckSecSRemSigA();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteRemSigA)) {
					Logger.debug("SecSign ID was locked. Also deleting the RemSigProvAccnt");
					userIdService2.deleteRemSigProvAccounts(userIdId, conn);
				}

				// 10. The workflow related data is deleted.
				final Boolean deleteBlockedSecSignIdDeleteWorkflow = userConfig.getDelBlckSecSWrkflow();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteWorkflow)) {
					Logger.debug("SecSign ID was locked. Also deleting the Workflow related data");
					userIdService2.deleteWorkflowData(userIdId, conn);
				}

				// 11. The softkey and softsignunits are deleted.
				final Boolean deleteBlockedSecSignIdDeleteSoftkey = userConfig.getDelBlckSecSSoftkey();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteSoftkey)) {
					Logger.debug("SecSign ID was locked. Also deleting the SoftKeys and SoftSignUnits");
					userIdService2.deleteSoftKeys(userIdId, conn);
				}

				// 12. The certificates are deleted.
				final Boolean deleteBlockedSecSignIdDeleteCerts = userConfig.getDelBlckSecSCerts();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeleteCerts)) {
					Logger.debug("SecSign ID was locked. Also deleting the Certificates");
					userIdService2.deleteCertificates(userIdId, conn);
				}

				// 13. The plugin registrations are deleted.
				final Boolean deleteBlockedSecSignIdDeletePlugReg = userConfig.getDelBlckSecSPlugReg();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdDeletePlugReg)) {
					Logger.debug("SecSign ID was locked. Also deleting the Plugin Registrations");
					deletePluginRegs(secSignID, conn);
				}

				// 14. The user is removed from all user groups.
				final Boolean deleteBlockedSecSignIdRemoveFromUserGroup = userConfig.getDelBlckSecSRemUsGr();
				if (SoapRequestUtils.isExactlyTrue(deleteBlockedSecSignIdRemoveFromUserGroup)) {
					Logger.debug("SecSign ID was locked. Also removing user from user groups");
					final UserRoleDao2 userRoleDao = new UserRoleDao2(context, session);
					final UserRole deletePatternUserRole = new UserRole();
					deletePatternUserRole.setUserIdId(userIdId);
					final long deleteCount = userRoleDao.deleteByPattern(deletePatternUserRole, conn);
					Logger.debug("Removed SecSign ID from " + deleteCount + " user groups.");
				}
				return 0L;
			}

			case 5:
				// Deletion is disabled by config. Nothing changes and 0 is returned.
				Logger.debug("Deletion Behavior: Deletion not allowed. SecSign ID " + secSignID.getUserName() + " will not be deleted.");
				return 0L;

			default:
				// An unknown deletion type is treated like a disabled deletion, so nothing
				// changes.
				Logger.debug("Deletion Behavior: Unknown SecSignIdDelType " + secSignIdDelTypeId + ". SecSign ID " + secSignID.getUserName() + " will not be deleted.");
				return 0L;
		}
	}

	/**
	 * Checks if the given password is correct. Only active SecSign IDs are checked.
	 * 
	 * @param secSignID
	 * @param passwordFromReq
	 * @param passwordNullOk
	 * @param conn
	 * @return true if the given password matches the stored password hash, or if passwordNullOk is set and both the stored
	 *         password and the given password are null.
	 */
	public final boolean checkPassword(final SecSignID secSignID, final String passwordFromReq, final boolean passwordNullOk, final Connection conn) throws DatabaseException {
		if (secSignID == null) {
			return false;
		}

		// Check if the user has an active state. only active SecSignID objects can be checked
		try {
			// The user status is checked before any hash is derived. A locked, deleted or missing
			// status returns false, the same result as a wrong password.
			final UserStatus userStatus = new UserStatusService(context, session).getUserStatus(conn, secSignID.getUserIdId());
			// recheck if the user is active
			if (userStatus == null || userStatus.getUserStatusTypeId().intValue() != 1) {
				// user is locked or deleted!
				Logger.warn("UserID " + secSignID.getUserIdId() + " with SecSign ID '" + secSignID.getUserName() + "' has userstatus '"
						+ UserStatus.getUserStatusAsString(userStatus) + "' and is not active. Will alert that password is not correct.");
				return false;
			}
		}
		catch (Exception ex) {
			throw new DatabaseException("Data base error when checking the state of the SecSign ID with the name '" + secSignID.getUserName() + "': " + ex.getMessage(),
					10, ex);
		}

		// get the stored password hash and salt of the SecSign ID
		final String secSignIdPasswordStr = secSignID.getPassword();
		final String saltStr = secSignID.getSalt();

		// both values are base64-encoded and have to decoded first
		final byte[] passwordFromBD = Base64Codec.decode(secSignIdPasswordStr);
		final byte[] salt = Base64Codec.decode(saltStr);

		// a missing password is accepted if the caller allows it
		if (passwordNullOk && passwordFromBD == null && passwordFromReq == null) {
			return true;
		}

		// The salt is checked only here, after the null-password shortcut above. A row with
		// neither password nor salt still passes when passwordNullOk is set and the request has no
		// password. In every other case a missing stored hash, salt or request password means
		// false, never an exception.
		if ((passwordFromBD == null) || (salt == null) || (passwordFromReq == null)) {
			Logger.warn("Password of SecSign ID '" + secSignID.getUserName() + "' cannot be checked because not all required values are in database (passwordFromDB="
					+ (passwordFromBD != null ? "[byte]" : "null") + ", saltFromDB=" + (salt != null ? "[byte]" : "null") + ", password="
					+ (passwordFromReq != null ? "[string]" : "null") + "). Will alert that password is not correct.");
			return false;
		}

		// derive the hash of the given password with the stored salt
		final byte[] passwordFromUser = passwordFromReq.getBytes(StandardCharsets.UTF_8);
		// The request password is encoded as UTF-8 bytes, the same way createPasswordEntry encodes
		// it when the hash is stored.
		final byte[] passwordFromUserWithPepper = derivePasswordHash(passwordFromUser, salt);

		// check if the byte arrays are equal
		return ByteUtils.areEqual(passwordFromUserWithPepper, passwordFromBD);
	}

	/**
	 * Derives a password hash using the given salt. This method has to work in the same way as the password hash was derived for
	 * the DB storage, therefore NEVER change the behavior of it!<br>
	 * <br>
	 * Uses PBKDF2 algorithm with HMAC-SHA-256 as the pseudorandom function, 2048 iterations and an output hash of 256 bits in
	 * length.
	 * 
	 * @param passwordFromUser
	 * @param staticFieldSaltByteArray
	 * @return PBKDF-derived password hash
	 */
	private static byte[] derivePasswordHash(final byte[] passwordFromUser, final byte[] staticFieldSaltByteArray) {
		final Hmac hmac = new Hmac(new Sha256Digest());
		// PBKDF2 with HMAC-SHA-256, 2048 iterations and an output of 256 / 8 = 32 bytes. Stored
		// hashes can only be checked while these parameters stay exactly as they are. Changing the
		// iteration count or length would make every existing password fail.
		return KeyDerivation.pbkdf2(hmac, passwordFromUser, staticFieldSaltByteArray, 2048, 256 / Byte.SIZE);
	}

	/**
	 * Sets a new password hash with a new salt and the reset-password flag.
	 * 
	 * @param boObj - the object whose instance on DB will be UPDATED!
	 * @param password - String
	 * @param resetPassword - boolean
	 * @param connection - the Connection
	 * @see #updatePasswordAndSalt(SecSignID, String, String, Connection)
	 */
	public void updatePassword(SecSignID boObj, String password, boolean resetPassword, Connection connection) throws DatabaseException, StatusException, SQLException {
		Logger.debug("Updates password of " + boObj.getUserName() + ".");

		if (boObj.getId() == null) {
			throw new DatabaseException("The password cannot be updated for '" + boObj + "' because the id is null", 10);
		}

		final SecSignID boObjSET = createPasswordEntry(password);
		boObjSET.setResetPassword(resetPassword);
		boObjSET.setPasswordChangeDate(new Date());

		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(boObj.getId());

		try {
			final long updateCount = updateObjectWhere(boObjSET, boObjWHERE, connection);
			// Only more than one affected row is treated as an error. An id that matches no row
			// leaves the password unchanged without an exception.
			if (updateCount > 1) {
				throw new DatabaseException("The password cannot be updated for '" + boObj + "' because more than 1 row is affected. " + updateCount + " rows affected.",
						10);
			}
		}
		catch (DatabaseException2 e) {
			throw new DatabaseException("The password cannot be updated for '" + boObj + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Updates password and salt with the given values.
	 * 
	 * @param boObj - the object whose instance on DB will be updated!
	 * @param salt - a String
	 * @param password - a String
	 * @param connection - the Connection
	 * @see #updatePassword(SecSignID, String, boolean, Connection)
	 */
	public void updatePasswordAndSalt(SecSignID boObj, String salt, String password, Connection connection) throws DatabaseException, StatusException, SQLException {
		Logger.debug("Updates password of " + boObj.getUserName() + ".");

		if (boObj.getId() == null) {
			throw new DatabaseException("The password cannot be updated for '" + boObj + "' because the id is null", 10);
		}
		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(boObj.getId());

		final SecSignID boObjSET = new SecSignID();
		boObjSET.setSalt(salt);
		boObjSET.setPassword(password);
		boObjSET.setPasswordChangeDate(new Date());
		try {
			final long updateCount = updateObjectWhere(boObjSET, boObjWHERE, connection);
			// As in updatePassword, zero affected rows pass silently. The salt and password are
			// stored exactly as given, with no derivation.
			if (updateCount > 1) {
				throw new DatabaseException("The password cannot be updated for '" + boObj + "' because more than 1 row is affected. " + updateCount + " rows affected.",
						10);
			}
		}
		catch (DatabaseException2 e) {
			throw new DatabaseException("The password cannot be updated for '" + boObj + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Updates loginTypeId.
	 * 
	 * @param secSignIDStr the SecSignID to be updated.
	 * @param loginTypeId the new loginTypeId.
	 * @param connection - the Connection
	 */
	public void updateLoginType(SecSignID secSignIDStr, Integer loginTypeId, Connection connection) throws DatabaseException, StatusException, SQLException {
		Logger.debug("Updates login type of " + secSignIDStr.getUserName() + ".");

		if (secSignIDStr.getId() == null) {
			throw new DatabaseException("The login type cannot be updated for '" + secSignIDStr + "' because the id is null", 10);
		}
		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignIDStr.getId());

		final SecSignID boObjSET = new SecSignID();
		boObjSET.setLoginTypeId(loginTypeId);
		try {
			final long updateCount = updateObjectWhere(boObjSET, boObjWHERE, connection);
			if (updateCount > 1) {
				throw new DatabaseException("The login type cannot be updated for '" + secSignIDStr + "' because more than 1 row is affected. " + updateCount
						+ " rows affected.", 10);
			}
		}
		catch (DatabaseException2 e) {
			throw new DatabaseException("The login type cannot be updated for '" + secSignIDStr + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the initial password for the given SecSign ID.
	 * 
	 * @param secSignId
	 * @param password
	 * @param conn
	 */
	public void setInitialPassword(SecSignID secSignId, String password, Connection conn) throws DatabaseException, StatusException, SQLException {
		Logger.debug("Set inital password for " + secSignId.getUserName() + ".");

		if (secSignId.getId() == null) {
			throw new DatabaseException("The password cannot be updated for '" + secSignId + "' because the id is null", 10);
		}

		final SecSignID boObjSET = createPasswordEntry(password);
		// The reset flag is always set, so the initial password is marked for reset.
		boObjSET.setResetPassword(true);
		boObjSET.setPasswordChangeDate(new Date());

		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignId.getId());

		try {
			final long updateCount = updateObjectWhere(boObjSET, boObjWHERE, conn);
			if (updateCount > 1) {
				throw new DatabaseException("The password cannot be updated for '" + secSignId + "' because more than 1 row is affected. " + updateCount
						+ " rows affected.", 10);
			}
		}
		catch (DatabaseException2 e) {
			throw new DatabaseException("The password cannot be updated for '" + secSignId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a random salt, encodes it with Base64 encoding. Then derives a password hash with PBKDF2 algorithm and encodes it
	 * with Base64 encoding as well. Put value into a SecSignID object as salt and password and returns the instance.
	 * 
	 * @param password the password set by the client.
	 * @return SecSignID object with salt and password encoding.
	 */
	protected static SecSignID createPasswordEntry(final String password) {
		// create a random salt (128 bits in length)
		final Random r = AppContext.getRandom();
		// A fresh 16-byte (128-bit) salt is drawn for every call, so the same password stored
		// twice gives two different hashes.
		final byte[] salt = new byte[16];
		r.nextBytes(salt);

		// create a new password hash using the password and the salt
		final byte[] passwordHash = derivePasswordHash(password.getBytes(StandardCharsets.UTF_8), salt);

		// put the encoded salt and password hash into a SecSignID object
		final SecSignID boObjSET = new SecSignID();
		// Salt and hash are stored Base64-encoded. checkPassword decodes both before comparing.
		boObjSET.setSalt(new String(Base64Codec.encode(salt, false, false), StandardCharsets.UTF_8));
		boObjSET.setPassword(new String(Base64Codec.encode(passwordHash, false, false), StandardCharsets.UTF_8));
		return boObjSET;
	}

	public String getEmailAddress(final SecSignID secSignId, final Connection conn) throws SQLException, StatusException {
		// 1. get user id from secsignid
		final Long userIdId = secSignId.getUserIdId();
		final UserId userId = new UserIdService2(context, session).getUserId(userIdId, conn);
		// 2. get person from user id
		final PersonDao2 personDAO = new PersonDao2(context, session);
		final Person person = personDAO.findPerson(userId.getPersonId(), conn);

		// 3. return existing email address or get email address from profile
		if (person != null && StringUtils.isNotNullOrEmpty(person.getEmail())) {
			return person.getEmail();
		}
		else {
			final IdProfileDao idPrfBL = new IdProfileDao(context, session);
			return idPrfBL.getBySecSignId(secSignId, conn).getEmailAddress();
		}
	}

	public long updateEmailAddress(final SecSignID secSignId, final String emailAddr, final Connection conn) throws StatusException, SQLException, DatabaseException2 {
		// 1. get user id from secsignid
		final Long userIdId = secSignId.getUserIdId();
		final UserId userId = new UserIdService2(context, session).getUserId(userIdId, conn);
		// 2. update email of person from user id
		final PersonDao2 personDAO = new PersonDao2(context, session);
		// The whole loaded person is written back with only the e-mail changed. The returned value
		// is the updated row count.
		final Person personPtrn = personDAO.findPersonWithContacts(conn, userId.getPersonId(), false);
		// update
		final Person pk = new Person();
		pk.setId(personPtrn.getId());
		personPtrn.setEmail(emailAddr);
		final long updateCount = personDAO.updatePerson(personPtrn, pk, conn);
		return updateCount;
	}

	/**
	 * Called by a schedule. Deletes the SecSign IDs of the schedule's org whose deletion grace period has ended.
	 * 
	 * @param conn
	 */
	public void deleteSecSignIdsExceedingGracePeriod(OrgSchedule currentSchedule, Connection conn) throws SQLException, DatabaseException2, StatusException, ErrorCodeException {

		// find those SecSign IDs in org whose delete grace period has to be checked
		final Long orgId = currentSchedule.getOrgId();
		final SecSignID pattern = new SecSignID();
		pattern.setOrgId(orgId);
		pattern.addUnaryPatternCondition("dltGracePeriodDate", 2);
		pattern.addUnaryPatternCondition("dltGracePeriodDura", 2);
		List<SecSignID> secSignIdList = findByExample(pattern, conn);
		// No candidates means nothing is deleted and no history entry is written.
		if (secSignIdList.isEmpty()) {
			Logger.info("Found no SecSign IDs with a grace period for OrgId " + orgId + ". So none will be deleted.");
			return;
		}
		Logger.debug("Found " + secSignIdList.size() + " SecSign IDs with a grace period for OrgId " + orgId
				+ ". Will check which ones have exceeded it and should be deleted.");
		long deletedCount = 0;
		// SimpleDateFormat is not thread-safe, so a new instance is created for each run.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
		final Date nowDate = new Date();
		// The end of the grace period is the start date plus the duration in days. For example, a
		// start on 1 March with a duration of 30 ends on 31 March at the same time. The ID is
		// deleted only once the current time is strictly after that.
		for (SecSignID SecSignID : secSignIdList) {
			final Date graceEndDate = DateUtils.addDays(SecSignID.getDltGracePeriodDate(), SecSignID.getDltGracePeriodDura().intValue());
			if (nowDate.after(graceEndDate)) {
				// Deleting SecSign ID because grace period has ended.
				Logger.debug("Deleting SecSign ID '" + SecSignID.getUserName() + "' because its grace period of " + SecSignID.getDltGracePeriodDura() + " days started "
						+ dateFormat.format(SecSignID.getDltGracePeriodDate()) + " and ends " + dateFormat.format(graceEndDate));
				final long currentDeletedCount = deleteSecSignId(SecSignID, conn);
				// Any count other than 1 stops the whole run. IDs deleted earlier in the loop are
				// not written to the deletion history in that case.
				if (currentDeletedCount != 1) {
					throw new ErrorCodeException("Can't delete SecSign ID with ID " + SecSignID.getId() + " because that would delete not just one but " + currentDeletedCount);
				}
				deletedCount++;
			}
		}
		Logger.info("Deleted " + deletedCount + " SecSignIDs of org '" + orgId + "' because they exceeded their grace period.");
		if (deletedCount > 0) {
			// A history entry is written only when at least one ID was deleted.
			new DataDeletionHistDao(context, session).addDeletionHistory(3, deletedCount, "Schedule SecSignIDBL.deleteSecSignIdsExceedingGracePeriod", orgId, conn);
		}
	}

	/**
	 * Sets the given date and duration as deletion grace period, or deletes both grace period fields when the given date is
	 * null.
	 */
	public void updateDeletionGracePeriod(@NotNull Long secSignIdId, Date gracePeriodDate, Long gracePeriodDura, Connection conn) throws LookupException,
			DatabaseException2, StatusException, SQLException {
		Objects.requireNonNull(secSignIdId, "Can't update grace period of SecSign ID because secSignIdId is null");

		final SecSignID boObjSET = new SecSignID();
		// A null date clears both grace period fields and ignores gracePeriodDura. Exactly one
		// updated row is required.
		if (gracePeriodDate == null) {
			// delete those two fields
			boObjSET.setUpdateNullAttributes("dltGracePeriodDate", "dltGracePeriodDura");
		}
		else {
			boObjSET.setDltGracePeriodDate(gracePeriodDate);
			boObjSET.setDltGracePeriodDura(gracePeriodDura);
		}
		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignIdId);
		final long updated = updateObjectWhere(boObjSET, boObjWHERE, conn);
		if (updated != 1) {
			throw new StatusException("Updating the deletion grace period of SecSignIdId " + secSignIdId + " resulted in " + updated + " changed rows instead of just 1.");
		}
	}

	public void confirmTosVersion(@NotNull Long secSignIdId, @NotNull String tosVersion, Connection conn) throws ErrorCodeException {
		Objects.requireNonNull(secSignIdId, "Can't confirm TOS of SecSign ID because secSignIdId is null");
		final SecSignID boObjSET = new SecSignID();
		boObjSET.setUserOriginDetail(tosVersion);
		boObjSET.setTosConfirmDate(new Date());

		final SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignIdId);
		try {
			final long updated = updateObjectWhere(boObjSET, boObjWHERE, conn);
			// Exactly one row must change. All failures are rethrown as ErrorCodeException.
			if (updated != 1) {
				throw new ErrorCodeException("can't update tos version for secsign id because update count is " + updated);
			}
		}
		catch (DatabaseException2 | StatusException | SQLException e) {
			throw new ErrorCodeException("can't update tos version for secsign id", e);
		}
	}

	/**
	 * Checks if the username is already used within one of the given orgs.
	 * 
	 * @param usernameToCheck
	 * @param orgIdsToBeFilteredByUser
	 * @param conn
	 * @return Returns true, when an account with the given username exists in one of the given orgs.
	 */
	public boolean isUsernameUsedInOrg(@NotNull String usernameToCheck, @NotNull final List<Long> orgIdsToBeFilteredByUser, final Connection conn)
			throws DatabaseException2, SQLException, StatusException {
		Objects.requireNonNull(usernameToCheck, "Can't check if the username is used in an org because the username is null");
		Objects.requireNonNull(orgIdsToBeFilteredByUser, "Can't check if the username is used in an org because the orgIds is null");

		// An empty org list is an error rather than a false result.
		if (orgIdsToBeFilteredByUser.isEmpty()) {
			throw new StatusException("Can't check if the username is used in an org because OrgId list empty");
		}
		final SecSignID pattern = new SecSignID();
		// The username is matched as given, without lowercasing.
		pattern.setUserName(usernameToCheck);
		pattern.setPatternCondition("orgId", 12, orgIdsToBeFilteredByUser);
		return countByExample(pattern, conn) > 0;
	}

	/**
	 * Locks the user of the SecSign ID (user status 2).
	 *
	 * @throws CodedAuthException with the status code of the refusal, or 500 when the change fails
	 */
	public void lockSecSignId(SecSignID secSignId, Long requestedBy, Long approvedBy, String deviceId, String justification, Connection conn)
			throws CodedAuthException {
		changeSecSignIdStatus(secSignId, 2, justification, requestedBy, approvedBy, deviceId, conn);
	}

	/**
	 * Makes the user of the SecSign ID active again (user status 1).
	 */
	public void unlockSecSignId(SecSignID secSignId, Long requestedBy, Long approvedBy, String deviceId, String justification, Connection conn)
			throws CodedAuthException {
		changeSecSignIdStatus(secSignId, 1, justification, requestedBy, approvedBy, deviceId, conn);
	}

	/**
	 * Locks the user of the SecSign ID irrecoverably (user status 3); no later change is possible.
	 */
	public void lockSecSignIdIrrevocably(SecSignID secSignId, String justification, Long requestedBy, Long approvedBy, String deviceId,
			java.net.InetAddress clientAddress, String clientName, Connection conn) throws CodedAuthException {
		Logger.info("Irrecoverable lock of SecSign ID " + secSignId.getUserName() + " requested from "
				+ (null == clientAddress ? "unknown address" : clientAddress.getHostAddress()) + (null == clientName ? "" : " (" + clientName + ")"));
		changeSecSignIdStatus(secSignId, 3, justification, requestedBy, approvedBy, deviceId, conn);
	}

	/**
	 * Exports the user data of the SecSign ID to the BBS system: the account service sends the
	 * starter letter (and SMS) of the user. Status 4700 when no BBS address is configured.
	 */
	public void exportSecSignIdToBbs(SecSignID secSignId, Long requestedBy, Long approvedBy, boolean sendLetter, boolean sendSms, Connection conn)
			throws StatusException {
		final String bbsUrl = context.getServerOptions().getBbsExportUrl1();
		if (null == bbsUrl) {
			throw new StatusException(4700, "Cannot export data of SecSign ID " + secSignId.getUserName()
					+ " to BBS because no url for BBS was specified in properties.");
		}
		Logger.debug("Exporting SecSign ID " + secSignId.getUserName() + " to BBS system '" + bbsUrl + "', approved by " + approvedBy);
		context.getAccountService().sendStarterLetter(secSignId, requestedBy, approvedBy, sendLetter, sendSms, conn);
	}

	private void changeSecSignIdStatus(SecSignID secSignId, int statusTypeId, String justification, Long requestedBy, Long approvedBy,
			String deviceId, Connection conn) throws CodedAuthException {
		final LockRequest lockRequest = new LockRequest();
		lockRequest.setUserIdId(secSignId.getUserIdId().longValue());
		lockRequest.setUserStatusTypeId(statusTypeId);
		lockRequest.setJustification(justification);
		lockRequest.setOrgId(secSignId.getOrgId());
		lockRequest.setRequestedBy(requestedBy);
		lockRequest.setApproverId(approvedBy);
		final HashTreeResponse response;
		try {
			response = new UserStatusService(this.context, this.session).updateUserStatus(lockRequest, conn);
		}
		catch (Exception e) {
			throw new CodedAuthException("Cannot change the status of SecSign ID " + secSignId.getUserName() + " to " + statusTypeId + ": "
					+ e.getMessage(), 500, e);
		}
		if (response.getStatusCode() != 0) {
			throw new CodedAuthException(response.getStatusMsg(), response.getStatusCode());
		}
		Logger.debug("Status of SecSign ID " + secSignId.getUserName() + (null == deviceId ? "" : " (device " + deviceId + ")") + " set to "
				+ statusTypeId);
	}
}
