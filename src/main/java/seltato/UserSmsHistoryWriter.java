/*
 * Fills an SMS history entry with the writer's organization ID and the user ID set through
 * setUserId. When a user is set, it looks up that user on the caller's connection and, as the
 * history configuration's flags allow, replaces the organization ID with the user's own and copies
 * first name, last name, department and email address from the user's ID profile. setUserId must
 * come before recordHistory for any of these details to be added.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;

public class UserSmsHistoryWriter extends AbstractSmsRecord {

    /**
     * Stays null until setUserId is called, and while it is null recordHistory adds no user
     * details.
     */
    private Long userId;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public void recordHistory(SmsHistory historyEntry, RemSigHstryConf historyConfig, Connection connection) throws SQLException, StatusException {
        // The inherited id is the default organization ID and is written even when no user is
        // known.
        historyEntry.setOrgId(this.id);
        historyEntry.setUserIdId(this.userId);

        // Without a user the entry keeps only the default organization ID and a null user ID, and
        // no database lookups take place.
        if (this.userId == null) {
            return;
        }

        if (historyConfig.isIncludeOrgId()) {
            // Replaces the default organization ID with the one on record for the user.
            historyEntry.setOrgId(BusinessLogicRegistry.getInstance(SecSignIdBL.class).getByUserIdId(this.userId, connection).getOrgId());
        }

        // The ID profile is loaded once, on the caller's connection, whichever name and contact
        // flags are set.
        IdProfile idProfile = BusinessLogicRegistry.getInstance(IdProfileDao.class).getByUserIdId(this.userId, connection);
        if (historyConfig.isIncludeFirstName()) {
            historyEntry.setFirstName(idProfile.getFirstName());
        }
        if (historyConfig.isIncludeLastName()) {
            historyEntry.setLastName(idProfile.getLastName());
        }
        if (historyConfig.isIncludeDepartment()) {
            historyEntry.setDepartment(idProfile.getDepartment());
        }
        if (historyConfig.isIncludeEmailAddress()) {
            historyEntry.setEmailAddress(idProfile.getEmailAddress());
        }
    }
}
