package seltato;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserId;

/**
 * Data Access Object for user settings data.
 */

public interface UserSettingRepository extends EntityDao<UserSetting> {

    /**
     * The settings matching the pattern (same as findMatching).
     */
    default List<UserSetting> find(UserSetting pattern) throws DaoException {
        return findMatching(pattern);
    }
    
    /**
     * Get the absent users with their delegates.
     * 
     * Select the absence_from_date and absence_to_date entries, and the corresponding delegate contacts.
     * 
     * @param orgId the organization ID
     * @return the matching UserSettings that have a value
     * @throws DaoException if the search pattern cannot be built
     */
    @NotNull
    default List<UserSetting> getAbsentUsersWithDelegates(@NotNull Long orgId) throws DaoException {
        // Captured once so both absence conditions compare against the same instant.
        Date today = new Date();
        UserSetting usernameParentCriteria;
        try {
            UserSetting absenceFromDate = new UserSetting();
            absenceFromDate.setParent(new UserSetting());
            absenceFromDate.setName("absence_from_date");
            absenceFromDate.addCondition("dateValue", 9, today);
            
            UserSetting absenceToDate = new UserSetting();
            absenceToDate.setParent(new UserSetting());
            absenceToDate.setName("absence_to_date");
            absenceToDate.addCondition("dateValue", 7, today);
            
            UserSetting userId = new UserSetting();
            userId.setId(1L);
            
            UserSetting delegateContact = new UserSetting();
            delegateContact.setParent(userId);
            delegateContact.setName("delegate_contact");
            
            UserSetting searchPattern = new UserSetting();
            searchPattern.setUserId(1L);
            UserId orgCrit = new UserId();
            orgCrit.setOrgId(orgId);
            orgCrit.setSelectListPattern(new UserId());
            
            usernameParentCriteria = new UserSetting();

            usernameParentCriteria.setParent(searchPattern);
            // Clears any criteria before the four joins below are added.
            usernameParentCriteria.resetCriteria();
            // Each criterion is joined to the search pattern on userIdId, from both sides.
            usernameParentCriteria.addCriteria(absenceFromDate, new String[]{"userIdId"}, new String[]{"userIdId"});
            usernameParentCriteria.addCriteria(absenceToDate, new String[]{"userIdId"}, new String[]{"userIdId"});
            usernameParentCriteria.addCriteria(delegateContact,new String[]{"userIdId"}, new String[]{"userIdId"});
            // Limits the result to users whose UserId belongs to orgId.
            usernameParentCriteria.addCriteria(orgCrit, new String[]{"userIdId"}, new String[]{"userIdId"});

        } catch (BoException e) {
            // If a BoException is thrown while building the pattern, no query runs and it is
            // rethrown as DaoException.
            throw new DaoException("Error while building pattern for getting all absent users with delegates", e);
        }
        // Filter to get only values which are not null
        return findMatching(usernameParentCriteria).stream()
            .filter(user -> user.getValue() != null)
            .collect(Collectors.toList());
    }

}
