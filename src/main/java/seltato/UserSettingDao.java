package seltato;

import welroren.secpki.bo.UserSetting;

/**
 * The table of the settings each user makes (see {@link UserSettingService}).
 */
public class UserSettingDao extends BusinessLogic<UserSetting> {

    public UserSettingDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Each call returns a new UserSetting, so no two callers share one instance.
     */
    @Override
    protected UserSetting newBo() {
        return new UserSetting();
    }
}
