/*
 * Records, reads and deletes a user's profile change history, keyed by userIdId and an optional
 * change type id. Writes set the creation time, and reads sort newest first. Database failures are
 * logged and rethrown as StatusException. The static toChangeMap turns a fetched list into a
 * nested map of display strings, taking type names from ProfileChangeTypDao.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ProfileChange;

public class ProfileChangeDao extends BusinessLogic<ProfileChange>
{
    public ProfileChangeDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected ProfileChange newBo()
    {
        return new ProfileChange();
    }

    /**
     * Insert profile change into change history.
     */
    public void addChange(Long userIdId,
                          Long profileChangeTypId,
                          String oldValue,
                          String newValue,
                          Long modifiedBy,
                          Long confirmedBy,
                          Connection con) throws StatusException
    {
        // Missing required ids raise an unchecked IllegalArgumentException before any database
        // work, unlike the StatusException used for database errors.
        if (userIdId == null)
            throw new IllegalArgumentException("userIdId is null");
        if (profileChangeTypId == null)
            throw new IllegalArgumentException("profileChangeType is null");

        ProfileChange bo = new ProfileChange();
        bo.setUserIdId(userIdId);
        bo.setProfileChangeTypId(profileChangeTypId);
        // The old and new values and both user ids are stored as given; none of them is checked
        // for null.
        bo.setOldValue(oldValue);
        bo.setNewValue(newValue);
        bo.setModifiedBy(modifiedBy);
        bo.setConfirmedBy(confirmedBy);
        // The creation time is set here, so callers cannot supply it.
        bo.setDateCreated(new Date());
        try
        {
            upsertBo(bo, con);
        } catch (BoException | StatusException | SQLException e)
        {
            String msg = "Can't insert profile change for userIdId " + userIdId + " and profileChangeType + " + profileChangeTypId;
            Logger.logError(msg);
            throw new StatusException("Can't add to profile change history in db: " + e.getMessage(), e);
        }
    }

    public List<ProfileChange> findChanges(Long userIdId, Long profileChangeTypId, Connection con) throws StatusException
    {
        if (userIdId == null)
            throw new IllegalArgumentException("userIdId is null");

        ProfileChange example = new ProfileChange();
        example.setUserIdId(userIdId);
        // profileChangeTypId is not checked for null and goes into the example as given.
        example.setProfileChangeTypId(profileChangeTypId);
        // Newest changes come first, and toChangeMap keeps this order.
        example.setSortOrder("dateCreated DESC");

        try
        {
            return findByExample(example, con);
        } catch (SQLException e)
        {
            String msg = "Can't get profile changes for userIdId " + userIdId + " and profileChangeType " + profileChangeTypId;
            Logger.logError(msg);
            throw new StatusException("Can't get profile change history from db: " + e.getMessage(), e);
        }
    }

    public static Map<String, Object> toChangeMap(List<ProfileChange> changes)
    {
        // A new formatter is created on each call, because SimpleDateFormat is not thread-safe and
        // must not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The LinkedHashMap keeps the input order, so a newest-first list stays newest first in
        // the result.
        Map<String, Object> map = new LinkedHashMap<>();
        // A null list yields an empty map instead of an exception.
        if (changes != null)
        {
            for (ProfileChange bo : changes)
            {
                Map<String, Object> change = new HashMap<>();
                // For example, type id 1 maps to "Mobile Phone Number", and any other id maps to
                // "Unknown".
                change.put("type", ProfileChangeTypDao.describeType(bo.getProfileChangeTypId().intValue()));
                change.put("dateCreated", sdf.format(bo.getDateCreated()));
                // A null old or new value becomes an empty string, so every entry has all four
                // keys.
                change.put("oldValue", bo.getOldValue() != null ? bo.getOldValue() : "");
                change.put("newValue", bo.getNewValue() != null ? bo.getNewValue() : "");
                // Entries are keyed by the change id as text, for example "42". A repeated id
                // replaces the earlier entry's value but keeps its first position.
                map.put(bo.getId().toString(), change);
            }
        }
        return map;
    }

    public long deleteChanges(Long userIdId, Long profileChangeTypId, Connection con) throws StatusException
    {
        if (userIdId == null)
            throw new IllegalArgumentException("userIdId is null");
        ProfileChange example = new ProfileChange();
        example.setUserIdId(userIdId);
        example.setProfileChangeTypId(profileChangeTypId);
        try
        {
            // Returns the number of deleted rows as reported by deleteBoCount.
            return deleteBoCount(example, con);
        } catch (SQLException | StatusException e)
        {
            String msg = "Can't delete profile changes for userIdId " + userIdId + " and profileChangeType " + profileChangeTypId;
            Logger.logError(msg);
            throw new StatusException("Can't delete profile change history from db: " + e.getMessage(), e);
        }
    }

}
