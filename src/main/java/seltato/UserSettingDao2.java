package seltato;

import java.sql.Connection;

import welroren.secpki.bo.UserSetting;

/**
 * DAO for user settings data.
 *
 * This is a wrapper to allow dependency injection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserSettingDao2 extends AbstractCrudService<UserSetting> implements UserSettingRepository {

    /** The applications DB connection. */
    @Injectable
    private Connection connection;

    /** @inheritDoc The delegate business logic. */
    @Override
    protected BusinessLogic<UserSetting> getDao() {
        // The business logic is looked up in the registry on each call; this wrapper holds no
        // instance of its own.
        return BusinessLogicRegistry.getInstance(UserSettingDao.class);
    }

    /** @inheritDoc Create an empty UserSetting instance. */
    @Override
    protected UserSetting newEntity() {
        return new UserSetting();
    }

    /** @inheritDoc Return the applications DB Connection. */
    @Override
    protected Connection getConnection() {
        // Returns the injected connection, which is null until injection has run.
        return connection;
    }

}
