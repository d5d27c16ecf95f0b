package seltato;

import welroren.user.bo.UserReminderType;

/**
 * DAO for UserReminderType rows. It adds nothing beyond the inherited operations.
 */
public class UserReminderTypeDao extends BusinessLogic<UserReminderType> {
    /**
     * Constructor.
     *
     * @param appContext currently active application context.
     * @param secSession currently active session object.
     */
    public UserReminderTypeDao(AppContext appContext, SecAppServerThread secSession)
    {
        super(appContext, secSession);
    }

    @Override
    protected UserReminderType newBo() {
        return new UserReminderType();
    }
}
