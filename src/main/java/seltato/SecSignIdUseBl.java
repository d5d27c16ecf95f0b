/*
 * Reads, writes and prunes the recorded uses of SecSign IDs, and runs the per-organization
 * scheduled jobs that lock inactive users, delete old use history and clear the profile data of
 * inactive users. Queries are built as example objects of SecSignIDUse, SecSignID, MobileDevice,
 * AllSecSignIDUse or IdProfile: set fields act as conditions, numbered pattern conditions and OR
 * patterns add filters, and a select-list pattern limits the columns read. Each scheduled job
 * first loads the org's UserConfig, stops with a warning when it is missing, and acts only when
 * its configured day count is positive. The locking and profile jobs share findInactiveUserIds,
 * which uses findUsesOfTypes to spare users with qualifying uses. Writes go through the overridden
 * upsertRow, which skips uses whose type is not recorded.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * <p>
 * Title: Business logic for SecSignIDUse
 * </p>
 * <p>
 * Description: manage SecSignIDUse business objects in the database
 * </p>
 */
public class SecSignIdUseBl extends BusinessLogic<SecSignIDUse> {

	/**
	 * Passes both to the base class; the inherited context and session are later handed to the
	 * services and BLs created here, except that getLockStatus and updateLastUse build their
	 * status service with a null session.
	 */
	public SecSignIdUseBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected SecSignIDUse newBo() {
		return new SecSignIDUse();
	}

	/**
	 * The lock state of a SecSign ID: the status type of its user's current status (2 locked, 3 irrecoverably locked).
	 */
	public int getLockStatus(final SecSignID secSignId, final Connection conn) throws CodedAuthException {
		try {
			// Reads the user's most recent status; a null status type id yields 0, so callers also
			// get 0 when no type is set.
			final UserStatus status = new UserStatusService(context, null).getLastUserStatus(conn, secSignId.getUserIdId());
			return status.getUserStatusTypeId() == null ? 0 : status.getUserStatusTypeId().intValue();
		} catch (final SQLException | StatusException e) {
			// SQL and status failures are wrapped with code 10 and the user name, so callers
			// handle one exception type.
			throw new CodedAuthException("Could not read the status of the SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), 10, e);
		}
	}

	/**
	 * Stores the date of the latest use as last login date in the current status of the user.
	 */
	public void updateLastUse(final Long userIdId, final Date useDate, final Connection conn) throws CodedAuthException {
		try {
			final UserStatusService statusService = new UserStatusService(context, null);
			// The date is written into the status returned by getLastUserStatus, which is then
			// passed to updateBo; lookup failures from that update are wrapped with the same code.
			final UserStatus status = statusService.getLastUserStatus(conn, userIdId);
			status.setLastLoginDate(useDate);
			statusService.updateBo(status, conn);
		} catch (final SQLException | StatusException | LookupException e) {
			throw new CodedAuthException("Could not update the last use of the user ID " + userIdId + ": " + e.getMessage(), 10, e);
		}
	}

	/**
	 * Writes one use of a SecSign ID with its date, if its use type is recorded (see {@link #upsertRow}).
	 */
	public void insertUse(final SecSignIDUse use, final Connection conn) throws SQLException, StatusException, BoException {
		upsertBo(use, conn);
	}

	/**
	 * Returns the newest use of type 3 or 28 of the given SecSign ID, taking the one before it
	 * when the newest has the app URL to exclude. Returns null when both queries yield nothing. A
	 * failing query is only logged, and whatever was collected before the failure is still used.
	 */
	public SecSignIDUse findLatestUse(final Long secSignId, final String appUrlToExclude, final Connection con) {

		// columns to select
		final SecSignIDUse patternStatus = new SecSignIDUse();
		// Used only as the select-list pattern of the two queries below, so its fields choose the
		// columns read rather than filter rows.
		patternStatus.setDateCreated(new Date());
		patternStatus.setDescription("");
		patternStatus.setServiceAddress("");
		patternStatus.setApiType("");
		patternStatus.setSecSignIdUseId(0L);
		patternStatus.setUseTypeId(0L);

		final SecSignIDUse patternQrCodeCheck = new SecSignIDUse();
		patternQrCodeCheck.setSecSignIdId(secSignId);
		patternQrCodeCheck.setUseTypeId(3L);
		patternQrCodeCheck.setSelectListPattern(patternStatus);
		// Two rows per type suffice, because after merging at most the newest use or the one just
		// before it is returned.
		patternQrCodeCheck.setMaxResults(2L);
		patternQrCodeCheck.setOrderBy("dateCreated DESC");

		final SecSignIDUse patternPushTokenCheck = new SecSignIDUse();
		patternPushTokenCheck.setSecSignIdId(secSignId);
		patternPushTokenCheck.setUseTypeId(28L);
		patternPushTokenCheck.setSelectListPattern(patternStatus);
		patternPushTokenCheck.setMaxResults(2L);
		patternPushTokenCheck.setOrderBy("dateCreated DESC");

		final List<SecSignIDUse> uses = new ArrayList<>(4);
		try {
			uses.addAll(findByExample(patternQrCodeCheck, con));
			uses.addAll(findByExample(patternPushTokenCheck, con));
		} catch (final Exception e) {
			AppLogger.logException(e);
		}

		// Also empty when the first query throws, because the second one is then never run.
		if (uses.isEmpty()) {
			return null;
		}

		// The two results are merged, so they must be re-sorted newest first across both types.
		// Example: type 3 rows at 10:00 and 09:00 plus type 28 rows at 10:05 and 08:00 give the
		// order 10:05, 10:00, 09:00, 08:00.
		uses.sort(Comparator.comparing(SecSignIDUse::getCreationDate, Comparator.reverseOrder()));

		// If the newest use has the URL to exclude, return the use before it
		if (appUrlToExclude != null && uses.size() > 1) {
			final SecSignIDUse newestUse = uses.get(0);
			if (CrlUrl.isSameUrl(appUrlToExclude, newestUse.getAppUrl())) {
				return uses.get(1);
			}
			return newestUse;
		}

		return uses.get(0);
	}

	/**
	 * Get the latest use entry for the specific use type.
	 *
	 * @return Latest use entry for the specific use type.
	 */
	public SecSignIDUse findLatestUseOfType(final Long secSignIdId, final int useTypeId, final Connection conn)
			throws SQLException {

		// Whatever the variable name suggests, the use type comes from the caller; only the single
		// newest row is read, and null means no use of that type exists.
		final SecSignIDUse patternQrCodeCheck = new SecSignIDUse();
		patternQrCodeCheck.setSecSignIdId(secSignIdId);
		patternQrCodeCheck.setUseTypeId((long) useTypeId);
		patternQrCodeCheck.setOrderBy("dateCreated DESC");
		patternQrCodeCheck.setMaxResults(1L);

		final List<SecSignIDUse> list = findByExample(patternQrCodeCheck, conn);
		if (!list.isEmpty()) {
			// get first element of the list
			return list.get(0);
		}
		return null;
	}

	/**
	 * @return the date of the latest use of the SecSign ID with its device of the given index, or
	 *         null when that device has no use recorded
	 */
	public Date findLatestUseOfDevice(final Long secSignIdId, final Integer deviceIndex, final Connection conn)
			throws SQLException {
		final SecSignIDUse pattern = new SecSignIDUse();
		pattern.setSecSignIdId(secSignIdId);
		pattern.setDeviceIndex(deviceIndex == null ? null : Long.valueOf(deviceIndex.longValue()));
		pattern.setOrderBy("dateCreated DESC");
		pattern.setMaxResults(1L);
		final List<SecSignIDUse> list = findByExample(pattern, conn);
		// Returns the row's use date, a field distinct from the dateCreated that orders the query.
		return list.isEmpty() ? null : list.get(0).getUseDate();
	}

	/**
	 * Get the login date saved for the given secsignid and user.
	 *
	 * @return Date object containing the login date.
	 */
	public Date getLastLoginDate(final Long secSignIdId, final Long userIdId, final Connection conn) throws SQLException {

		// Matches only type 3 uses of this user with this SecSign ID; the result is the creation
		// date of the newest such row, not its use date.
		final SecSignIDUse patternQrCodeCheck = new SecSignIDUse();
		patternQrCodeCheck.setSecSignIdId(secSignIdId);
		patternQrCodeCheck.setUseTypeId(3L);
		patternQrCodeCheck.setUserIdId(userIdId);
		patternQrCodeCheck.setOrderBy("dateCreated DESC");
		patternQrCodeCheck.setMaxResults(1L);

		final List<SecSignIDUse> list = findByExample(patternQrCodeCheck, conn);
		return getDateOfFirstUse(list);
	}

	/**
	 * Counts number of SAML and OIDC logins.
	 */
	public long countSamlAndOidcLogins(@NotNull final Long secSignIdId, final Connection conn) throws SQLException, QbePatternConditionException {
		Objects.requireNonNull(secSignIdId, "Cannot get number of SAML and OIDC logins. SecSignIdId is null");
		final SecSignIDUse secSignIDUsePatternOidc = new SecSignIDUse();
		secSignIDUsePatternOidc.setSecSignIdId(secSignIdId);
		secSignIDUsePatternOidc.setUseTypeId(28L);
		secSignIDUsePatternOidc.setApiType("OIDC");

		final SecSignIDUse secSignIDUsePatternSaml = new SecSignIDUse();
		secSignIDUsePatternSaml.setSecSignIdId(secSignIdId);
		secSignIDUsePatternSaml.setUseTypeId(28L);
		secSignIDUsePatternSaml.setApiType("SAML");

		// The outer pattern has no conditions of its own; its two OR patterns count type 28 uses
		// whose API type is OIDC or SAML, so other API types are not counted.
		final SecSignIDUse patternQrCodeCheck = new SecSignIDUse();
		patternQrCodeCheck.addOrPattern(secSignIDUsePatternOidc);
		patternQrCodeCheck.addOrPattern(secSignIDUsePatternSaml);

		// ask by pattern the number of rows and return number.
		return countRows(patternQrCodeCheck, conn);
	}

	/**
	 * Get the date of the latest use of the SecSignID among a fixed set of use types.
	 */
	public Date getLastActivityDate(final Long secSignIdId, final Connection conn)
			throws SQLException, DatabaseException2, QbePatternConditionException, BoException {

		// Get last use entry of SecSignID = last activity.
		final SecSignIDUse anyLatestUsePattern = new SecSignIDUse();
		anyLatestUsePattern.setSecSignIdId(secSignIdId);
		anyLatestUsePattern.setOrderBy("dateCreated DESC");
		anyLatestUsePattern.setMaxResults(1L);

		// Thirteen use types count as activity; each becomes an OR condition on SecSignIDUseTypeId
		// with condition code 11, combined with the SecSign ID and the newest-first single-row
		// limit set above.
		final int[] useTypes = { 7, 8, 9, 10, 13, 14, 17, 18, 19, 24, 34, 15, 16 };

		for (final int i : useTypes) {
			final SecSignIDUse conditionType = new SecSignIDUse();
			conditionType.addPatternCondition("SecSignIDUseTypeId", 11, (long) i);
			anyLatestUsePattern.addOrCondition(conditionType);
		}

		// getDateOfFirstUse then yields null when the SecSign ID has none of these uses.
		final List<SecSignIDUse> allLatestUseList = findByExample(anyLatestUsePattern, conn);

		return getDateOfFirstUse(allLatestUseList);
	}

	/**
	 * Expects a list sorted newest first, as both callers request with dateCreated DESC, and
	 * returns the creation date of its first entry, or null when the list is empty.
	 */
	private final Date getDateOfFirstUse(@NotNull final List<SecSignIDUse> list) {
		if (!list.isEmpty()) {
			return list.get(0).getDateCreated();
		}
		return null;
	}

	/**
	 * @return always true.
	 */
	public static boolean isEnabled() {
		return true;
	}

	/**
	 * Find users which are inactive and lock them if configured in the UserConfig.
	 */
	public void lockInactiveUsers(final OrgSchedule schedule, final Connection con)
			throws StatusException, SQLException, BoException, ErrorCodeException {
		final Long orgId = schedule.getOrgId();

		//Get UserConfig of the org
		final UserConfig userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);
		if (userConfig == null) {
			AppLogger.logWarning("Did not find a user config for org with ID '" + orgId + "'. Cannot check user accounts for inactivity.");
			return;
		}

		//Get time period in days
		final Integer lockInactiveUsersAfterDays = userConfig.getLockAfterInactive();
		// A null or non-positive day count turns the job off. Example: 30 days passes -30 to
		// DateUtils.daysFromNow, and that date becomes the cut-off for every inactivity criterion.
		if (lockInactiveUsersAfterDays != null && lockInactiveUsersAfterDays > 0) {
			final Date inactiveUserDate = DateUtils.daysFromNow(-1 * lockInactiveUsersAfterDays);

			AppLogger.logTrace("Checking users of org '" + orgId + "' for inactivity of " + lockInactiveUsersAfterDays +
					" days (last login date before " + inactiveUserDate + ").");

			//Find inactive SecSignIDUsers
			final boolean activeUsersOnly = true;
			long nrOfLockedUsers = 0;
			final Set<Long> inactiveIds = findInactiveUserIds(inactiveUserDate, userConfig, activeUsersOnly, orgId, con);

			if (!inactiveIds.isEmpty()) {

				// One timestamp for the whole run, so every shadow written here carries the same
				// creation date.
				final Date dateOfLocking = new Date();

				final UserStatusService us = new UserStatusService(context, session);
				final UserStatusShadowService uss = new UserStatusShadowService(context, session);
				// Looked up once per run for this org and data process key; the result decides for
				// every candidate whether a status shadow is written or the status is changed
				// directly.
				final boolean automaticLockingAllowed = new FourEyesConfService(context, session)
						.isActiveForDataProcess(
								"welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
								orgId, con);

				//Lock inactive SecSignIDUsers
				for (final Long userId : inactiveIds) {
					final UserStatus oldUserStatus = us.getLastUserStatus(con, userId);
					// Users already of status type 2 or 3 are skipped, as are type 1 users whose
					// status changed after the cut-off. Example: cut-off on the 1st and a type 1
					// status set on the 5th means skipped; set the month before means locked.
					// Users of any other status type are not skipped.
					if (oldUserStatus.getUserStatusTypeId().longValue() == 2L
							|| oldUserStatus.getUserStatusTypeId().longValue() == 3L
							|| (oldUserStatus.getUserStatusTypeId().longValue() == 1L
							&& oldUserStatus.getStatusChangeDate().after(inactiveUserDate))) {
						continue;
					}

					if (automaticLockingAllowed) {
						// Existing shadows of this user in this org are removed first, so the
						// shadow inserted below replaces them.
						if (!uss.findShadowsByUserAndOrg(userId, orgId, con).isEmpty()) {
							uss.deleteShadowsByUserAndOrg(userId, orgId, con);
						}
						// The shadow copies the old status and turns it into type 2 with a LOCK
						// action, recorded as created by the user itself.
						final UserStatusShadow shadow = uss.createShadow(oldUserStatus);
						shadow.setUserStatusTypeId(2L);
						shadow.setStatusDescription("Locked automatically as user is inactive");
						shadow.setShadowCreatedBy(userId);
						shadow.setShadowDateCreated(dateOfLocking);
						shadow.setShadowActionType(ActionType.LOCK);
						shadow.setShadowOrgId(orgId);
						uss.insert(shadow, con);
					} else {
						// On this route the status is changed directly through updateUserStatus; a
						// non-zero status code is only traced, not raised.
						final LockRequest lockRequest = new LockRequest();
						lockRequest.setUserIdId(userId.longValue());
						lockRequest.setUserStatusTypeId(2);
						lockRequest.setStatusDescription("Locked by SecPKI because of schedule '" + schedule.getName() + "'.");
						final HashTreeResponse ret = us.updateUserStatus(lockRequest, con);
						if (ret.getStatusCode() != 0) {
							AppLogger.logTrace(ret.getStatusMsg());
						}
					}
					// Counted on both routes and also when updateUserStatus reports a non-zero
					// code, so the logged number counts attempts rather than confirmed locks.
					nrOfLockedUsers++;
				}
			}
			AppLogger.logTrace("Locked " + nrOfLockedUsers + " users out of " + inactiveIds.size() +
					" users of org '" + orgId + "' for inactivity of " + lockInactiveUsersAfterDays + " days.");
		}
	}

	/**
	 * Delete usage history of SecSignIDUsers which is older than a specified period of time
	 * if the operation is configured in the UserConfig.
	 */
	public void deleteOldUsageHistory(final OrgSchedule schedule, final Connection con)
			throws StatusException, SQLException, BoException, ErrorCodeException {

		final Long orgId = schedule.getOrgId();

		//Get UserConfig of the org
		final UserConfig userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);
		if (userConfig == null) {
			AppLogger.logWarning("Did not find a user config for org with ID '" + orgId + "'. Cannot delete old SecSignIDUse history.");
			return;
		}

		//Get time period in days
		final Long delUseHistOlderThanDays = userConfig.getDltUsageHistOlder();
		// A null or non-positive day count disables deletion, which the else branch logs.
		if (delUseHistOlderThanDays != null && delUseHistOlderThanDays > 0L) {

			// Used only to format the cut-off date in the two log lines.
			final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");

			//Calculate needed date
			final Date delUseHistoryOlderThanDate = DateUtils.daysFromNow(-1 * delUseHistOlderThanDays.intValue());

			AppLogger.logTrace("Deleting SecSignIDUse history of org '" + orgId + "' which is older than "
					+ df.format(delUseHistoryOlderThanDate) + ".");

			//Pattern for deletion
			final SecSignID patternSecSignId = new SecSignID();
			patternSecSignId.setOrgId(orgId);

			final SecSignIDUse deletePattern = new SecSignIDUse();
			// Uses are tied to the org through a join from their secSignIdId to the SecSignID rows
			// carrying this orgId, because the use rows are filtered by the org of their SecSign
			// ID.
			deletePattern.addJoinPattern(patternSecSignId, new String[] { "secSignIdId" }, new String[] { "secSignIdId" });

			// DateCreated is compared with the cut-off under condition code 9.
			deletePattern.addPatternCondition("DateCreated", 9, delUseHistoryOlderThanDate);

			//Delete old SecSignIDUses
			final long nrOfDeletedEntries = deleteBoCount(deletePattern, con);
			AppLogger.logTrace("Deleted " + nrOfDeletedEntries + " SecSignIDUse entries of org '" + orgId +
					"' because they were older than " + df.format(delUseHistoryOlderThanDate) + ".");

			// A deletion history entry is written only when rows were removed, with category 1,
			// the count and the schedule's method name.
			if (nrOfDeletedEntries > 0) {
				new DataDeletionHistDao(context, session).addDeletionHistory(
						1,
						nrOfDeletedEntries, "Schedule SecSignIDUseBL.deleteUsageHistoryOfSecSignIDUsers",
						orgId, con);
			}
		} else {
			AppLogger.logTrace("Did not delete any SecSignIDUse history because no time period is configured in the user config");
		}
	}

	/**
	 * Delete profile data of SecSignIDUsers who are inactive for a specific period of time
	 * if the operation is configured in the UserConfig.
	 */
	@SuppressWarnings("unchecked")
	public void deleteInactiveProfileData(final OrgSchedule schedule, final Connection con)
			throws StatusException, SQLException, BoException, ErrorCodeException {

		final Long orgId = schedule.getOrgId();

		//Get UserConfig of the org
		final UserConfig userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);
		if (userConfig == null) {
			AppLogger.logWarning("Did not find a user config for org with ID '" + orgId + "'. Cannot check user accounts for inactivity to delete profile data.");
			return;
		}

		//Get time period in days
		final Integer periodOfInactiveCheck = userConfig.getDelProfileAftrIna();

		// A null or non-positive period disables the job without any log line.
		if (periodOfInactiveCheck != null && periodOfInactiveCheck > 0) {
			final Date inactiveUserDate = DateUtils.daysFromNow(-1 * periodOfInactiveCheck);

			AppLogger.logTrace("Checking users of org '" + orgId + "' for inactivity of " + periodOfInactiveCheck
					+ " days to delete profile data (last use date before " + inactiveUserDate + ").");

			// False lets the two last-login queries return users of any status type, not only type
			// 1.
			final boolean activeUsersOnly = false;
			long nrOfDeletedDataOfUsers = 0;
			final Set<Long> inactiveIds = findInactiveUserIds(inactiveUserDate, userConfig, activeUsersOnly, orgId, con);

			if (!inactiveIds.isEmpty()) {
				// partitionIds splits the ids into collections, and each collection is handled by
				// one updateProfile call.
				final Iterator<Collection<Long>> idIt = partitionIds(inactiveIds).iterator();
				while (idIt.hasNext()) {
					final Collection<Long> currentIds = idIt.next();
					final IdProfile patternOfDeletionData = new IdProfile();
					// The update pattern passes IdProfile's nullable attribute names to
					// setUpdateNullAttributes and sets the three verified flags to false; the
					// second pattern below selects profiles whose userIdId is in the current batch
					// through condition code 12.
					patternOfDeletionData.setUpdateNullAttributes(IdProfile.getNullableAttibutes());
					patternOfDeletionData.setEmailAddressVerifd(false);
					patternOfDeletionData.setMobilPhoneNrVerifd(false);
					patternOfDeletionData.setLandlineNrVerifd(false);

					final IdProfile updateProfileByPattern = new IdProfile();
					updateProfileByPattern.addPatternCondition("userIdId", 12, currentIds);

					// Sums the counts returned by updateProfile across batches; the logged total
					// is that sum.
					nrOfDeletedDataOfUsers += new IdProfileDao(context, session)
							.updateProfile(patternOfDeletionData, updateProfileByPattern, con);
				}
			}
			AppLogger.logTrace("Deleted profile data of " + nrOfDeletedDataOfUsers + " users of org '" + orgId
					+ "' because the user was inactive since " + inactiveUserDate + ".");
		}
	}

	/**
	 * Find SecSignIDUsers of an organization which are inactive depending on the configuration of the given UserConfig.
	 *
	 * @param notActiveSinceDate Date since when a user is not active. Must not be null or in the future.
	 * @param activeUsersOnly if true, consider only active users. Else, consider locked and active users.
	 * @return IDs of inactive SecSignIDUsers.
	 */
	private final Set<Long> findInactiveUserIds(final Date notActiveSinceDate, final UserConfig userConfig, final boolean activeUsersOnly,
										  final Long orgId, final Connection con) throws SQLException, StatusException {

		// A null or future cut-off is rejected with a StatusException before any query runs.
		if (notActiveSinceDate == null) {
			throw new StatusException("Could not get the SecSignID users which are inactive. The given user inactive date is null.");
		}

		final Date currentDate = new Date();
		if (notActiveSinceDate.compareTo(currentDate) > 0) {
			throw new StatusException("Could not get the SecSignID users which are inactive. The given user inactive date is in the future ("
					+ notActiveSinceDate + ").");
		}

		//boolean configurations from UserConfig
		final boolean inactivityCriteriaBbs = SoapRequestUtils.unboxOrFalse(userConfig.getInactiveByBBS());
		final boolean inactivityCriteriaLoginDate = SoapRequestUtils.unboxOrFalse(userConfig.getInactiveByLogin());
		final boolean inactivityCriteriaNullLogin = SoapRequestUtils.unboxOrFalse(userConfig.getCheckNullLastLogin());
		final boolean inactivityCriteriaNoSecSignId = SoapRequestUtils.unboxOrFalse(userConfig.getInactiveByNoDevice());

		// With no criterion enabled, an empty immutable set is returned; callers only read it.
		if (!inactivityCriteriaBbs && !inactivityCriteriaLoginDate && !inactivityCriteriaNullLogin && !inactivityCriteriaNoSecSignId) {
			return Collections.emptySet();
		}

		final SecSignIdUseService secSignIdUseService = new SecSignIdUseService(context, session);
		final SecSignIdBL secSignIdBl = new SecSignIdBL(context, session);

		// Filled by the login-date block and reused by the null-login block, so that query runs at
		// most once per call.
		List<AllSecSignIDUse> allSecSignIdUsesWithNullLogin = null;

		final Set<Long> inactiveIds = new HashSet<>();

		if (inactivityCriteriaLoginDate) {
			// Find SecSignIDUses with a 'lastLoginDate' before the inactivity date
			try {
				final AllSecSignIDUse allSecSignIDUsePatternWithLogin = new AllSecSignIDUse();
				allSecSignIDUsePatternWithLogin.setOrgId(orgId);
				allSecSignIDUsePatternWithLogin.addPatternCondition("LastLoginDate", 9,
						notActiveSinceDate);
				if (activeUsersOnly) {
					allSecSignIDUsePatternWithLogin.setUserStatusTypeId(1L);
				}
				// Every user matched here is taken as inactive without further checks.
				final List<AllSecSignIDUse> allSecSignIdUsesWithLoginAscending = secSignIdUseService.findByExample(allSecSignIDUsePatternWithLogin, con);
				if (!allSecSignIdUsesWithLoginAscending.isEmpty()) {
					inactiveIds.addAll(allSecSignIdUsesWithLoginAscending.stream().map(AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
				}

				final AllSecSignIDUse allSecSignIDUsePatternWithoutLogin = new AllSecSignIDUse();
				allSecSignIDUsePatternWithoutLogin.setOrgId(orgId);
				// Same org and status filter as above, but LastLoginDate under condition code 1
				// and DateCreated under code 9 against the cut-off; the list is kept for the
				// null-login block.
				allSecSignIDUsePatternWithoutLogin.addPatternCondition("LastLoginDate", 1);
				allSecSignIDUsePatternWithoutLogin.addPatternCondition("DateCreated", 9, notActiveSinceDate);
				if (activeUsersOnly) {
					allSecSignIDUsePatternWithoutLogin.setUserStatusTypeId(1L);
				}
				// Find SecSignIDUses with NULL 'lastLoginDate' created before the inactivity date
				allSecSignIdUsesWithNullLogin = secSignIdUseService.findByExample(allSecSignIDUsePatternWithoutLogin, con);
				final Set<Long> inactiveIdsNull = new HashSet<>();
				if (CollectionUtils.isNotEmpty(allSecSignIdUsesWithNullLogin)) {
					inactiveIdsNull.addAll(allSecSignIdUsesWithNullLogin.stream().map(AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
				}
				// Loads the SecSign IDs of these users, with true as the second argument; an empty
				// result skips the primary-use check, which findUsesOfTypes would reject as empty
				// input.
				final List<SecSignID> secSignIds = secSignIdBl.findByUserIdIds(inactiveIdsNull, true, con);
				if (!secSignIds.isEmpty()) {
					// users with NULL last login date are not inactive if they have a primary use since the notActiveSinceDate
					final Map<Long, SecSignID> secSignIdMap = secSignIds.stream().collect(Collectors.toMap(SecSignID::getId, Function.identity()));
					// Primary uses count only from the cut-off on, because the cut-off is passed
					// as afterDate.
					final List<SecSignIDUse> primaryUses = findUsesOfTypes(secSignIdMap.keySet().toArray(new Long[] {}),
							SecSignIdUseTypeBl.primaryUseTypeIds, notActiveSinceDate, con);
					for (final SecSignIDUse primaryUse : primaryUses) {
						if (primaryUse.getSecSignIdId() != null) {
							final SecSignID removed = secSignIdMap.get(primaryUse.getSecSignIdId());
							if (removed != null) {
								inactiveIdsNull.remove(removed.getUserIdId());
							}
						}
					}
				}
				inactiveIds.addAll(inactiveIdsNull);
			} catch (final BoException e) {
				throw new StatusException("Could not set lastlogindate in AllSecSignIDUse pattern: " + e.getMessage(), e);
			}
		}

		if (inactivityCriteriaNullLogin) {
			try {
				// Runs the query only when the login-date block has not already done so; both use
				// the same conditions.
				if (allSecSignIdUsesWithNullLogin == null) {
					final AllSecSignIDUse allSecSignIDUsePatternWithoutLogin = new AllSecSignIDUse();
					allSecSignIDUsePatternWithoutLogin.setOrgId(orgId);
					allSecSignIDUsePatternWithoutLogin.addPatternCondition("LastLoginDate", 1);
					allSecSignIDUsePatternWithoutLogin.addPatternCondition("DateCreated", 9, notActiveSinceDate);
					if (activeUsersOnly) {
						allSecSignIDUsePatternWithoutLogin.setUserStatusTypeId(1L);
					}
					allSecSignIdUsesWithNullLogin = secSignIdUseService.findByExample(allSecSignIDUsePatternWithoutLogin, con);
				}
				final Set<Long> inactiveIdsNull = new HashSet<>();
				if (!allSecSignIdUsesWithNullLogin.isEmpty()) {
					inactiveIdsNull.addAll(allSecSignIdUsesWithNullLogin.stream().map(AllSecSignIDUse::getUserIdId).collect(Collectors.toSet()));
				}
				// Find login uses of users with NULL 'lastLoginDate'
				final List<SecSignID> secSignIds = secSignIdBl.findByUserIdIds(inactiveIdsNull, true, con);
				if (!secSignIds.isEmpty()) {
					// users with any login use are not counted as inactive here
					final Map<Long, SecSignID> secSignIdMap = secSignIds.stream().collect(Collectors.toMap(SecSignID::getId, Function.identity()));
					// Here afterDate is null, so any login use at any time spares the user.
					// Removals touch only this block's set and cannot undo ids the login-date
					// block already added.
					final List<SecSignIDUse> loginUses = findUsesOfTypes(secSignIdMap.keySet().toArray(new Long[] {}),
							SecSignIdUseTypeBl.loginUseTypeIds, null, con);
					for (final SecSignIDUse loginUse : loginUses) {
						if (loginUse.getSecSignIdId() != null) {
							final SecSignID removed = secSignIdMap.get(loginUse.getSecSignIdId());
							if (removed != null) {
								inactiveIdsNull.remove(removed.getUserIdId());
							}
						}
					}
				}
				inactiveIds.addAll(inactiveIdsNull);
			} catch (final BoException e) {
				throw new StatusException("Could not set lastlogindate in AllSecSignIDUse pattern: " + e.getMessage(), e);
			}
		}

		if (inactivityCriteriaNoSecSignId) {
			// Find SecSignIDs without a sub-MobileDevice of type 1, filtered by 'DateCreated'
			final MobileDevice mobileDevicePatternNoDevice = new MobileDevice();
			// A nested select over MobileDevice rows of type 1 is built; SecSign IDs whose
			// DateCreated meets code 9 against the cut-off are matched against it on SecSignIdId
			// with code 13. The activeUsersOnly flag is not applied.
			mobileDevicePatternNoDevice.setMobileDeviceTypeId(1L);
			final MobileDevice mobileDevicePatternWithoutDevice = new MobileDevice();
			mobileDevicePatternWithoutDevice.setSelectListPattern(mobileDevicePatternNoDevice);
			mobileDevicePatternWithoutDevice.setTableNameForNestedSelect("MobileDevice");
			final SecSignID secSignIdPatternWithoutDeviceNewer = new SecSignID();
			secSignIdPatternWithoutDeviceNewer.setTableNameForNestedSelect("SecSignID");
			try {
				secSignIdPatternWithoutDeviceNewer.addPatternCondition("DateCreated", 9, notActiveSinceDate);
			} catch (final BoException e) {
				throw new StatusException("Could not set DateCreated in SecSignID pattern: " + e.getMessage(), e);
			}
			try {
				secSignIdPatternWithoutDeviceNewer.addPatternCondition("SecSignIdId", 13,
						mobileDevicePatternWithoutDevice);
			} catch (final BoException e) {
				throw new StatusException("Could not set SecSignIdId in SecSignID pattern: " + e.getMessage(), e);
			}
			// Each SecSign ID found here adds its user to the result.
			final List<SecSignID> secSignIds = secSignIdBl.findByExample(secSignIdPatternWithoutDeviceNewer, con);
			if (!secSignIds.isEmpty()) {
				inactiveIds.addAll(secSignIds.stream().map(SecSignID::getUserIdId).collect(Collectors.toSet()));
			}
		}

		if (inactivityCriteriaBbs) {
			final String bbsHost = context.getServerConfig().getBbsHost();
			final String bbsDatabase = context.getServerConfig().getBbsDatabase();
			// Skipped without a log line when the server config lacks a BBS host or database, even
			// though the criterion is enabled.
			if (StringUtils.hasText(bbsHost) && StringUtils.hasText(bbsDatabase)) {
				// Find IdProfiles filtered by 'bbsExportDate2'
				final IdProfile patternNewestOfUserId = new IdProfile();
				patternNewestOfUserId.setUserIdId(1L); // select the userIdId column
				final IdProfile selectNewestOfUserId = new IdProfile();
				selectNewestOfUserId.setSelectListPattern(patternNewestOfUserId);
				selectNewestOfUserId.setTableNameForNestedSelect("IdProfile");
				try {
					selectNewestOfUserId.addPatternCondition("bbsExportDate2", 9, notActiveSinceDate);
				} catch (final BoException e) {
					throw new StatusException("Could not set bbsExportDate2 in IdProfile pattern: " + e.getMessage(), e);
				}
				final SecSignID patternBbsExport = new SecSignID();
				patternBbsExport.setTableNameForNestedSelect("SecSignID");
				// Only SecSign IDs with BBS export active and whose userIdId appears in that
				// nested select, through condition code 12, are taken.
				patternBbsExport.setBbsExportActive(Boolean.TRUE); // export active
				try {
					patternBbsExport.addPatternCondition("userIdId", 12, selectNewestOfUserId);
				} catch (final BoException e) {
					throw new StatusException("Could not set SecSignIdId in SecSignID pattern: " + e.getMessage(), e);
				}
				final List<SecSignID> secSignIds = secSignIdBl.findByExample(patternBbsExport, con);
				if (!secSignIds.isEmpty()) {
					inactiveIds.addAll(secSignIds.stream().map(SecSignID::getUserIdId).collect(Collectors.toSet()));
				}
			}
		}

		// A mutable HashSet here, unlike the immutable empty set returned when no criterion is
		// enabled.
		return inactiveIds;
	}

	/**
	 * Update or insert SecSignIdUse entries but only if their use type is recorded.
	 */
	@Override
	public void upsertRow(final Entity entity, final String orderByColumnName, final String[] keyValues, final String[] columnValues,
			final boolean upsertRow, final Connection conn) throws StatusException, LookupException, SQLException {

		// Entities of other types are ignored and not written. The use type is looked up by id on
		// every call, and only types marked as recorded reach the base implementation.
		if (entity instanceof SecSignIDUse) {
			final SecSignIDUse use = (SecSignIDUse) entity;
			final Long secSignIDUseTypeId = use.getUseTypeId();
			final SecSignIdUseTypeBl useTypeBl = new SecSignIdUseTypeBl(context, session);
			final SecSignIDUseType useType = useTypeBl.findById(secSignIDUseTypeId, conn);
			if (useType.isRecorded()) {
				super.upsertRow(entity, orderByColumnName, keyValues, columnValues, upsertRow, conn);
			}
		}
	}

	public List<SecSignIDUse> findUsesSince(final Long secSignIdId, final Date afterDate, final Connection conn)
			throws SQLException, StatusException {
		// Combines the 16 primary and 11 secondary use types into one array of 27 ids; with a null
		// afterDate, uses of every date are returned.
		final int[] validUseTypeIds = IntStream.concat(Arrays.stream(SecSignIdUseTypeBl.primaryUseTypeIds),
				Arrays.stream(SecSignIdUseTypeBl.secondaryUseTypeIds)).toArray();
		return findUsesOfTypes(new Long[] { secSignIdId }, validUseTypeIds, afterDate, conn);
	}

	private final List<SecSignIDUse> findUsesOfTypes(final Long[] secSignIds, final int[] useTypeIds,
			final Date afterDate, final Connection connection) throws SQLException, StatusException {
		// Both arrays must be non-empty; each caller in this class passes non-empty arrays.
		if (secSignIds == null || secSignIds.length < 1) {
			throw new StatusException("Cannot get SecSignIDUse entries for use types. SecSignID is null or empty.");
		}
		if (useTypeIds == null || useTypeIds.length < 1) {
			throw new StatusException("Cannot get SecSignIDUse entries for use types. Use type array is null or empty.");
		}
		final SecSignIDUse patternForUseTypeIds = new SecSignIDUse();
		// One OR sub-pattern per use type, each repeating the SecSign ID condition: equality for a
		// single id, condition code 12 with the id list otherwise. Example: two ids and types {3,
		// 28} give (ids in list AND type 3) OR (ids in list AND type 28).
		for (final int useTypeId : useTypeIds) {
			final SecSignIDUse patternForUseTypeId = new SecSignIDUse();
			if (secSignIds.length == 1) {
				patternForUseTypeId.setSecSignIdId(secSignIds[0]);
			} else {
				try {
					patternForUseTypeId.addPatternCondition("secSignIdId", 12, Arrays.asList(secSignIds));
				} catch (final BoException e) {
					throw new StatusException("Cannot set IN pattern for secSignIdId: " + e.getMessage(), e);
				}
			}
			patternForUseTypeId.setUseTypeId((long) useTypeId);
			// Failing to add the date condition is only logged, so that sub-pattern then returns
			// uses of any date.
			if (afterDate != null) {
				try {
					// only get younger entries
					patternForUseTypeId.addPatternCondition("dateCreated", 7, afterDate);
				} catch (final BoException e) {
					AppLogger.logExceptionWithMessage(e, "Cannot set GREATER_OR_EQUAL pattern for dateCreated.");
				}
			}

			// Select-list pattern fixing the columns read by each sub-pattern; its field values
			// only mark which columns are selected.
			final SecSignIDUse patternToKeepOrder = new SecSignIDUse();
			patternToKeepOrder.setSecSignIdId(1L);
			patternToKeepOrder.setSecSignIdUseId(1L);
			patternToKeepOrder.setUseTypeId(1L);
			patternToKeepOrder.setServiceAddress("");
			patternToKeepOrder.setApiType("");
			patternToKeepOrder.setDescription("");
			patternToKeepOrder.setClientInfo("");
			patternToKeepOrder.setDateCreated(new Date());
			patternToKeepOrder.prepareSelect();
			try {
				patternForUseTypeId.setSelectListPattern(patternToKeepOrder);
				patternForUseTypeIds.addOrPattern(patternForUseTypeId);
			} catch (final BoException e) {
				// A BoException from the pattern setup is rethrown as SQLException to fit the
				// method's throws clause.
				throw new SQLException(e.getMessage(), e);
			}
		}
		// No order or row limit is set, so callers must not rely on the order of the returned
		// uses.
		return findByExample(patternForUseTypeIds, connection);
	}

}
