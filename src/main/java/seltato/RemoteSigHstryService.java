/*
 * Manages remote signature history records: purging entries older than an organization's retention
 * period, building prefilled history templates for a user, and storing copies of entries with
 * personal fields blanked as the organization's configuration demands. Both purge and filter read
 * that configuration through findHistoryConfig, so an organization without a row gets the all-on
 * default with zero retention. Every database step runs on the caller's connection, and none of
 * them commits.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

public class RemoteSigHstryService extends BusinessLogic<RemoteSigHstry> {

    public RemoteSigHstryService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }


    @Override
    protected RemoteSigHstry newBo() {
        return new RemoteSigHstry();
    }


    /**
     * Reads only the licence flag and logs at info level when it is off, so each call while
     * deletion is disabled adds one log line.
     */
    public boolean isDeletionEnabled() {
        //Is auto deletion enabled in the license?
        boolean deletionEnabled = context.getLicence().isRemSigHstryDeletionEnabled();
        if (!deletionEnabled) {
            Logger.logInfo("Remote signature history deletion thread not started, because it is disabled in the licence.");
        }
        return deletionEnabled;
    }


    /**
     * Deletes all entries from the remote signature history, the identity history and the SMS history older than the
     * retention period in days configured for the given organization.
     *
     * @param orgSchedule The organization with its specific remote signature history settings.
     *
     * @param conn The database connection.
     *
     * @throws StatusException If an error occurs while deleting the expired entries.
     *
     * @throws SQLException If an error occurs while deleting the expired entries.
     *
     * @throws BoException If an error occurs while deleting the expired entries.
     */
    public void deleteExpiredHistory(OrgSchedule orgSchedule, Connection conn) throws StatusException, SQLException, BoException {

        //If a retention time of more than one day is given, then delete all entries older than the given number of days.
        Long orgId = orgSchedule.getOrgId();
        // The helper services are created on each call with this service's context and session.
        RemSigHstryConfService sigHstryConfBL = new RemSigHstryConfService(context, this.session);
        IdentVerifyHstryDao identVerifyHstryDao = new IdentVerifyHstryDao(context, this.session);
        SmsHistoryDao smsHstryDao = new SmsHistoryDao(context, this.session);


        //Retrieve deletion settings for the current organization.
        RemSigHstryConf sigHstryConf = sigHstryConfBL.findHistoryConfig(orgId, conn);
        // Retention must be above 1 day, so both 0 (the default config's value) and 1 leave every
        // table untouched.
        if (null != sigHstryConf && null != sigHstryConf.getRetentionDays()) {
            int retentionDays = sigHstryConf.getRetentionDays();
            if (retentionDays > 1) {
                // Example: a retention of 30 gives a cutoff 30 days before now, and the same
                // cutoff and org id are applied to all three tables.
                Date expiringDate = DateUtils.daysFromNow(-1 * retentionDays);


                Logger.logDebug("Delete all entries in remote signature history before " + expiringDate + ".");
                RemoteSigHstry sigHstry = new RemoteSigHstry();
                sigHstry.setOrgId(orgId);
                // Deletion is limited to rows of this org whose dateCreated meets condition code 9
                // against the cutoff.
                sigHstry.addCondition("dateCreated", 9, expiringDate);
                // The three deletions are not atomic by themselves. If a later one throws, the
                // earlier ones stay pending on the connection until the caller commits or rolls
                // back.
                long sigEntriesDeleted = deleteBoCount(sigHstry, conn);
                Logger.logDebug(sigEntriesDeleted + " entries in remote signature history deleted as they were older than " + expiringDate + ".");


                IdentVerifyHstry identVerifyHstry = new IdentVerifyHstry();
                identVerifyHstry.setOrgId(orgId);
                identVerifyHstry.addCondition("dateCreated", 9, expiringDate);
                long identVerifyDeletions = identVerifyHstryDao.deleteBoCount(identVerifyHstry, conn);
                Logger.logDebug(identVerifyDeletions + " entries in identity history for remote signature provider deleted as they were older than " + expiringDate + ".");

                SmsHistory smsHstry = new SmsHistory();
                smsHstry.setOrgId(orgId);
                smsHstry.addCondition("dateCreated", 9, expiringDate);
                long smsEntriesDeleted = smsHstryDao.deleteBoCount(smsHstry, conn);
                Logger.logDebug(smsEntriesDeleted + " entries in SMS history deleted as they were older than " + expiringDate + ".");
            }
        }
    }


    public RemoteSigHstry createHistoryTemplate(Long userIdId, Connection conn) throws StatusException, SQLException {
        RemoteSigHstry hstry = new RemoteSigHstry();
        IdProfile idProfile = null;
        // A null user id yields an empty template with no user name and no id.
        if (userIdId != null) {
            // A SecSignID for the id takes priority: its user name is used, and the ID profile is
            // loaded for the name fields below. Only this branch loads a profile, so the PIN
            // branch never fills first name, last name, department or email.
            SecSignID secSignId = new SecSignIdBL(context, session).findSecSignIdById(userIdId, conn);
            if (secSignId != null) {
                hstry.setUserName(secSignId.getUserName());
                IdProfileDao idProfileDao = new IdProfileDao(context, session);
                try {
                    idProfile = idProfileDao.findById(userIdId, conn);
                } catch (SQLException e) {
                    // SQL errors from the profile lookup become StatusException, while those from
                    // the other lookups propagate as SQLException.
                    throw new StatusException("Error while fetching idprofile for userIdId " + userIdId + " Reason: "+e.getLocalizedMessage(), e);
                }
            } else {
                UserIdService2 userIdBl = new UserIdService2(context, session);
                UserId userId = userIdBl.getUserId(userIdId, conn);
                // Without a SecSignID, only a user id of type 4 that has a PIN in its own org
                // supplies a user name, taken from the PIN's external account name.
                if (userId != null && userId.getUserIdTypeId().equals(4L)) {
                    PinAccountManager pinMgr = new PinAccountManager(context, session);
                    Pin pin = pinMgr.findPinByUserIdAndOrg(userId.getUserIdId(), userId.getOrgId(), conn);
                    if (pin != null) {
                        hstry.setUserName(pin.getExtAccountName());
                    }
                }
            }
            // The id is set even when neither lookup found anything.
            hstry.setUserIdId(userIdId);
        }
        if (idProfile != null) {
            hstry.setFirstName(idProfile.getFirstName());
            hstry.setLastName(idProfile.getLastName());
            hstry.setDepartment(idProfile.getDepartment());
            hstry.setEmailAddress(idProfile.getEmailAddress());
        }
        return hstry;
    }


    public void filterHistoryFields(List<RemoteSigHstry> hstryEntries, Long orgId, Connection conn)
            throws StatusException, SQLException, BoException {
        RemSigHstryConfService sigHstryConfBL = new RemSigHstryConfService(context, this.session);
        RemSigHstryConf hstryConf = sigHstryConfBL.findHistoryConfig(orgId, conn);
        // When history is disabled, nothing is stored at all, not even blanked copies.
        if (!hstryConf.isHistoryEnabled()) {
            // history is disabled for this organisation
            return;
        }
        List<RemoteSigHstry> new_entries = new LinkedList<>();
        for (RemoteSigHstry hstry : hstryEntries) {
            RemoteSigHstry new_hstry = new RemoteSigHstry();
            // Fields are cleared on a fresh copy, so the setters below never touch the caller's
            // entries.
            copyAll(hstry, new_hstry);
            // Each disabled flag nulls one field. Fields without a check here, such as dates and
            // ids, are copied unchanged.
            if (!hstryConf.isUserNameLogged()) {
                new_hstry.setUserName((String) null);
            }
            if (!hstryConf.isFirstNameLogged()) {
                new_hstry.setFirstName(null);
            }
            if (!hstryConf.isLastNameLogged()) {
                new_hstry.setLastName(null);
            }
            if (!hstryConf.isEmailAddressLogged()) {
                new_hstry.setEmailAddress(null);
            }
            if (!hstryConf.isDepartmentLogged()) {
                new_hstry.setDepartment(null);
            }
            if (!hstryConf.isDocumentNameLogged()) {
                new_hstry.setDocumentName(null);
            }
            if (!hstryConf.isShortNameLogged()) {
                new_hstry.setShortName(null);
            }
            if (!hstryConf.isBrowserIpAddrLogged()) {
                new_hstry.setBrowserIpAddr((String) null);
            }
            if (!hstryConf.isBrowserUserAgentLogged()) {
                new_hstry.setBrowserUserAgent((String) null);
            }
            new_entries.add(new_hstry);
        }
        // All copies go to insertBoList in one call, after every entry has been filtered.
        insertBoList(new_entries, conn);
    }

}
