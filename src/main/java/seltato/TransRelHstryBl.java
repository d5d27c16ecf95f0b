package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserConfig;

public class TransRelHstryBl extends BusinessLogic<TransRelHstry> {

	public TransRelHstryBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected TransRelHstry newBo() {
		return new TransRelHstry();
	}
	
	/**
	 * Get the latest redistribution entry for the given user id
	 * @param userIdId
	 * @param con
	 * @return the latest entry or null if there is none
	 * @throws SQLException
	 */
	public TransRelHstry findLatestByUserId(@NotNull final Long _userIdId, @NotNull final Connection con)
			throws SQLException {
		// A null ID throws NullPointerException before any query.
		final Long userIdId = Objects.requireNonNull(_userIdId, "The userIdId is null -> can't get TransRelHstry item");
		
		final TransRelHstry _exampleBoLatestRedistributionTransaction = new TransRelHstry();
		_exampleBoLatestRedistributionTransaction.setUserIdId(userIdId);
		// Newest by dateCreated and limited to one row, so the list holds zero or one entry.
		_exampleBoLatestRedistributionTransaction.setOrderBy("dateCreated DESC");
		_exampleBoLatestRedistributionTransaction.setMaxRows(1L);

		final List<TransRelHstry> transactionHistories = findByExample(_exampleBoLatestRedistributionTransaction,
				con);

		if (!transactionHistories.isEmpty()) {
			return transactionHistories.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Delete the old transaction history
	 *
	 * @param con the connection to the database
	 * @throws StatusException
	 * @throws SQLException
	 * @throws BoException
	 * @throws ErrorCodeException
	 */
	public void deleteOldTransactionHistory(final OrgSchedule orgSchedule, final Connection con)
			throws StatusException, SQLException, BoException, ErrorCodeException {
		
		Long orgId = orgSchedule.getOrgId();
		final UserConfig userConfig = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);

		// Without a user config for the org nothing is deleted, and the call returns normally.
		if (userConfig == null) {
			Logger.logVerbose("Did not find a user config for org with ID '" + orgId + "'. Cannot delete old transaction history.");
			return;
		}

		// Retention in days from the org's cached user config. Null, zero or a negative value
		// disables deletion.
		final Long numDays = userConfig.getDltTransHistOlder();
		if (numDays != null && numDays > 0) {
			// SimpleDateFormat is not thread-safe, so one is created per call and used only for
			// logging.
			final SimpleDateFormat pdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			// With numDays 30 this is the moment 30 days before now.
			final Date olderThanDate = DateUtils.daysFromNow(-1 * numDays.intValue());

			Logger.logTrace("Deleting transaction history of org '" + orgId + "' which is older than "
					+ pdf.format(olderThanDate) + ".");

			final TransRelHstry _exampleBoTransRelHstry = new TransRelHstry();
			_exampleBoTransRelHstry.setOrgId(orgId);
			// Only entries of this org are matched, by the DateCreated condition against
			// olderThanDate.
			_exampleBoTransRelHstry.addQbeCondition("DateCreated", 9, olderThanDate);

			final long nRecordsDeleted = deleteBoCount(_exampleBoTransRelHstry, con);

			Logger.logTrace("Deleted " + nRecordsDeleted + " transaction history entries of org '" + orgId
					+ "' because they were older than " + pdf.format(olderThanDate) + ".");

			// A deletion history entry is written only when rows were actually removed, on the
			// same connection.
			if(nRecordsDeleted > 0) {
        		DataDeletionHistDao dataDelHistDao = new DataDeletionHistDao(context, session);
        		dataDelHistDao.addDeletionHistory(2, nRecordsDeleted,"Schedule TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers", orgId, con);
        	}
		} else {
			Logger.logTrace("Did not delete any transaction history because no time period "
					+ "is configured in the user config");
		}
	}

	/**
	 * Deletes the transaction history entries in which the given id is either
	 * the userIdId or the pinUserIdId.
	 * 
	 * @param _userIdId the user ID or the PIN user ID
	 * @param con       the connection to the database
	 * @return the number of deleted entries
	 * @throws SQLException
	 * @throws StatusException
	 */
	public long deleteTransactionHistoryOfUser(@NotNull final Long _userIdId, @NotNull final Connection con)
			throws StatusException, SQLException {

		final Long userIdId = Objects.requireNonNull(_userIdId, "The userIdId is null -> can't delete TransRelHstry");

		// Two deletes: first entries where the ID is userIdId, then where it is pinUserIdId. An
		// entry with both set is removed and counted only by the first.
		TransRelHstry _exampleBoTransRelHstry = new TransRelHstry();
		_exampleBoTransRelHstry.setUserIdId(userIdId);
		long deleteCount = deleteBoCount(_exampleBoTransRelHstry, con);
		Logger.logTrace("Deleted " + deleteCount + " transaction history entries of userIdId '" + userIdId);
		
		// A fresh example object, so the userIdId criterion is not carried into the second delete.
		_exampleBoTransRelHstry = new TransRelHstry();
		_exampleBoTransRelHstry.setPinUserIdId(userIdId);
		final long pinUserDeleteCount = deleteBoCount(_exampleBoTransRelHstry, con);
		Logger.logTrace("Deleted " + pinUserDeleteCount + " transaction history entries of pinUserIdId '" + userIdId);
		
		deleteCount += pinUserDeleteCount;
		// Sum of both deletes, e.g. 3 + 2 = 5.
		return deleteCount;
	}
}
