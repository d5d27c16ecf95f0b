package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * Keeps the per-org list of deleted or deactivated SecSign IDs with their last-use date. Rows are
 * matched by org ID and lowercased username.
 */
public class DeletedSecSignIdBl extends BusinessLogic<LicenceOldIds> {

	public DeletedSecSignIdBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected LicenceOldIds newBo() {
		return new LicenceOldIds();
	}

	/**
	 * Puts the SecSign ID on the list of its user's org. An already listed name gets its last-use
	 * date updated instead of a second row being inserted.
	 */
	public void recordDeletedSecSignId(final SecSignID secSignID, final Connection con)
			throws StatusException, SQLException, BoException, AnnotationFieldException, QbePatternConditionException {
		UserIdService2 userIdBL = new UserIdService2(context, session);
		UserId userIdVO = userIdBL.findById(secSignID.getUserIdId(), con);
		final Long orgId = userIdVO.getOrgId();

		final SecSignIdUseBl secSignIdUseBL = new SecSignIdUseBl(context, session);
		Date lastTimeUsed = secSignIdUseBL.getLastActivityDate(secSignID.getId(), con);
		// With no recorded activity the creation date stands in, so a listed row always carries a
		// last-use date.
		if (lastTimeUsed == null) {
			Logger.logWarning("There is no last use date for the SecSign ID " + secSignID.getUserName());
			lastTimeUsed = secSignID.getDateCreated();
		}

		// The check and the write are separate queries on the same connection.
		if (isOnOldList(secSignID.getUserName(), orgId, con)) {
			updateOldId(secSignID.getUserName(), orgId, lastTimeUsed, con);
		} else {
			insertOldId(secSignID.getUserName(), orgId, lastTimeUsed, con);
		}
	}

	/**
	 * Adds the given username to the list of deleted/deactivated ids.
	 *
	 * @param username     the username of the SecSign ID
	 * @param orgId        the ID of the user's org
	 * @param lastTimeUsed the date of the last time the SecSign ID was used
	 * @param con          an open db connection
	 *
	 * @throws SQLException          when there is a db error
	 */
	private final void insertOldId(final String username, final Long orgId, final Date lastTimeUsed, final Connection con)
			throws StatusException, SQLException, LookupException {
		// orgId, userName, dateLastUsed
		final LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		// Lowercased here and in every lookup, so "Alice" and "alice" match the same row.
		licenceOldIds.setUserName(username.toLowerCase());
		licenceOldIds.setDateLastUsed(lastTimeUsed);

		upsertBo(licenceOldIds, con, false);

		Logger.logInfo("Added SecSignID " + username + " to deleted/deactivated list with orgid " + orgId
				+ " and DateLastUsed '" + lastTimeUsed + "'");
	}

	private final void updateOldId(final String username, final Long orgId, final Date lastTimeUsed, final Connection con) throws StatusException, SQLException, BoException {
		// where orgId, userName, new dateLastUsed
		final LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		licenceOldIds.setUserName(username.toLowerCase());

		// set dateLastUsed
		final LicenceOldIds licenceOldIdsToUpdate = new LicenceOldIds();
		licenceOldIdsToUpdate.setDateLastUsed(lastTimeUsed);

		// The first object carries the new values; the second carries the match criteria, org ID
		// and lowercased username.
		final long recordsUpdated = replaceBo(licenceOldIdsToUpdate, licenceOldIds, con);
		// Several matched rows throw after the update has run. Zero matched rows is not treated as
		// an error.
		if (recordsUpdated > 1) {
			throw new IllegalStateException("Tried to update " + recordsUpdated +
					" rows in deleted/deactivated list with OrgId " + orgId + " and username " + username +
					" but it should have just been one row.");
		}

		Logger.logInfo("Updated SecSignID " + username + " on deleted/deactivated list with orgid " + orgId
				+ " and DateLastUsed '" + lastTimeUsed + "'");
	}

	private final boolean deleteOldId(final String username, final Long orgId, final Connection con) throws StatusException, SQLException {
		// where orgId and userName
		final LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		licenceOldIds.setUserName(username.toLowerCase());

		// The count is logged before the check, so it is recorded even when the exception below
		// follows.
		final long deletedRecords = deleteBoCount(licenceOldIds, con);
		Logger.logInfo("Deleted " + deletedRecords + " rows in deleted/deactivated list with OrgId " + orgId +
				" and username " + username);

		if (deletedRecords > 1) {
			throw new IllegalStateException("Tried to delete " + deletedRecords +
					" rows in deleted/deactivated list with OrgId " + orgId + " and username " + username +
					" but it should have just been one row.");
		}
		// True only when exactly one row was removed. Zero means the name was not on the list.
		return deletedRecords == 1;
	}

	/**
	 * Removes the SecSign ID from its org's list and returns false when it was not listed.
	 */
	public boolean removeSecSignId(final SecSignID secSignID, final Connection con)
			throws StatusException, SQLException {
		UserIdService2 userIdBL = new UserIdService2(context, session);
		UserId userIdVO = userIdBL.findById(secSignID.getUserIdId(), con);
		final Long orgId = userIdVO.getOrgId();

		return deleteOldId(secSignID.getUserName(), orgId, con);
	}
	
	/**
	 * Check if the username is already on the list of deleted/deactivated ids.
	 *
	 * @param username the username of the SecSign ID to check
	 * @param orgId    the ID of the org the user belongs to
	 * @param con      an open db connection
	 * @return true when the username is already on the list
	 * @throws SQLException when there is a db error
	 */
	private final boolean isOnOldList(final String username, final Long orgId, final Connection con) throws SQLException {
		// orgId and userName
		final LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		licenceOldIds.setUserName(username.toLowerCase());

		final long rowCount = countRows(licenceOldIds, con);

		if (rowCount == 1) {
			Logger.logInfo("The username " + username + " is on the deleted/deactivated list for orgid " + orgId);
		}

		// Only a count of exactly one means listed. Two or more also return false, so
		// recordDeletedSecSignId then takes the insert path.
		return rowCount == 1;
	}
	
	/**
	 * Counts the old ids of the given organization, restricted by their date of last use.
	 *
	 * @param orgId the organization unique Identifier. 
	 * @param fromDate the date the date of last use is compared with
	 * @param con an open db connection
	 * @return amount of matching old ids
	 */
	public int countOldIdsSince(final Long orgId, Date fromDate, final Connection con)
			throws SQLException, AnnotationFieldException, QbePatternConditionException, BoException {
		// orgId and condition on dateLastUsed
		final LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		// Same dateLastUsed condition code as in listStillCountedIds, compared against fromDate.
		licenceOldIds.addQbeCondition("dateLastUsed", 6, fromDate);

		final long n = countRows(licenceOldIds, con);
		return (int) n;
	}

	/**
	 * The ids of the organization named by the "orgid" request value that still count in the
	 * licence, as {@link #listStillCountedIds(Long, Connection)} gives them.
	 */
	public Map<String, Object> getDeletedDeactivatedIds(final Map<String, Object> params, final Connection con) {
		final Long orgId = MapValues.getLong(params, "orgid");
		if (orgId == null) {
			throw new ErrorCodeException("Mandatory parameter 'orgid' is not set.", 400);
		}
		return listStillCountedIds(orgId, con);
	}

	/**
	 * Returns a map from username to a map of userName and dateLastUsed, newest first. A null org
	 * ID throws NullPointerException. SQL and Bo errors are logged and give an empty map, so an
	 * error looks the same as an org with no entries.
	 */
	public Map<String, Object> listStillCountedIds(@NotNull final Long _orgId, @NotNull final Connection con) {
		try {
			final Long orgId = Objects.requireNonNull(_orgId, "Can't get list of still counted ids because the org id is null");

			Date lowerDateLimit = LicenceConfig.getCountedIdsLowerDateLimit();
			// where orgId
			LicenceOldIds licenceOldIds = new LicenceOldIds();
			licenceOldIds.setOrgId(orgId);
			licenceOldIds.addQbeCondition("dateLastUsed", 6, lowerDateLimit);
			licenceOldIds.setOrderBy("dateLastUsed DESC");

			List<LicenceOldIds> licenceOldApps = findByExample(licenceOldIds, con);

			Logger.logInfo("Received " + licenceOldApps.size() + " users that still count in the licence for OrgId " +orgId);
			
			// LinkedHashMap keeps the query's newest-first order. A repeated username keeps its
			// first position but holds the later, older entry's details.
			Map<String, Object> userNamesList = new LinkedHashMap<>();
			for (LicenceOldIds licenceOldApp : licenceOldApps) {
				Map<String, Object> deletedIdDetails = new HashMap<>();
				deletedIdDetails.put("userName", licenceOldApp.getUserName());
				deletedIdDetails.put("dateLastUsed", licenceOldApp.getDateLastUsed());
				
				userNamesList.put(licenceOldApp.getUserName(), deletedIdDetails);
			}
			return userNamesList;
		} catch (SQLException | BoException e) {
			Logger.logException(e);
			return new HashMap<>();
		}
	}
}
