package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.user.bo.UserReminder;

/**
 * DAO for UserReminder rows, expected to be unique per user ID and reminder type, with a counter
 * and the last reminder date.
 */
public class UserReminderDao extends BusinessLogic<UserReminder> {
    /**
     * Constructor.
     *
     * @param appContext currently active application context.
     * @param secSession currently active session object.
     */
    public UserReminderDao(AppContext appContext, SecAppServerThread secSession)
    {
        super(appContext, secSession);
    }

    @Override
    protected UserReminder newBo() {
        return new UserReminder();
    }

    /**
     * Returns any existing {@link UserReminder} entry for the given {@code userIdId}  and {@code userReminderTypeId}.
     * @param userIdId ID of the user.
     * @param userReminderTypeId ID of the reminder type.
     * @return the matching {@link UserReminder} entry, or null if there is none.
     * @throws StatusException
     * @throws SQLException
     */
    public UserReminder findByUserIdAndType(Long userIdId, int userReminderTypeId, Connection connection)
            throws StatusException, SQLException {
        if (userIdId == null) throw new StatusException("Cannot get user reminder entry for user. UserIdId is null.");

        UserReminder reminder = new UserReminder();
        reminder.setUserIdId(userIdId);
        reminder.setUserReminderTypeId((long)userReminderTypeId);
        List<UserReminder> list = findByExample(reminder, connection);
        // No row gives null, one row is returned, and more than one is treated as an error because
        // the pair must be unique.
        if (list.isEmpty()) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            throw new StatusException("Found " + list.size() + " entries in UserReminder for userIdId '"
                    + userIdId + "' and type " + userReminderTypeId + ". Must be exactly 1!");
        }
    }

    /**
     * Creates or updates a {@link UserReminder} entry, recording the current date and counter for the
     * given userIdId. Increases counter by 1, if an entry already exists.
     * @param userIdId ID of the user.
     * @param userReminderTypeId ID of the {@link welroren.user.bo.UserReminderType}.
     * @param connection
     * @throws StatusException
     * @throws SQLException
     */
    public void recordReminder(Long userIdId, int userReminderTypeId, Connection connection)
            throws StatusException, SQLException {

        // This lookup also rejects a null user ID and throws if the pair has duplicates.
        UserReminder reminder = findByUserIdAndType(userIdId, userReminderTypeId, connection);

        // On first use the counter starts at 1 with the current date.
        if (reminder == null) {
            reminder = new UserReminder();
            reminder.setUserIdId(userIdId);
            reminder.setUserReminderTypeId((long)userReminderTypeId);
            reminder.setLastReminderDate(new Date());
            reminder.setReminderCount(1);
            try {
                upsertBo(reminder, connection);
                // Returning here keeps a freshly inserted row from also being incremented below.
                return;
            } catch (BoException e) {
                throw new StatusException("Cannot insert new user reminder count for userIdId '"
                        + userIdId + "' and type " + userReminderTypeId + ": " + e.getMessage(), e);
            }
        }

        // The where object identifies the row by user and type. The set object carries only the
        // fields to change.
        UserReminder where = new UserReminder();
        where.setUserIdId(userIdId);
        where.setUserReminderTypeId((long)userReminderTypeId);

        UserReminder set = new UserReminder();
        set.setLastReminderDate(new Date());
        // The counter is raised from the value read above, for example from 3 to 4.
        set.setReminderCount(reminder.getReminderCount() + 1);

        try {
            replaceBo(set, where, connection);
        } catch (BoException e) {
            throw new StatusException("Cannot update user reminder count for userIdId '"
                    + userIdId + "' and type " + userReminderTypeId + ": " + e.getMessage(), e);
        }
    }
}
