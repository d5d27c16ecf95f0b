package seltato;

import java.sql.Connection;

import welroren.user.bo.UserStatus;

/**
 * DAO for user status data.
 *
 * This is a wrapper to allow dependency injection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserStatusDao extends AbstractCrudService<UserStatus> implements UserStatusRepository {

    /** The applications DB connection. */
    @Injectable
    private Connection connection;

    /** @inheritDoc The delegate business logic. */
    @Override
    protected BusinessLogic<UserStatus> getDao() {
        // The business logic is looked up in the registry on each call; this wrapper holds no
        // instance of its own.
        return BusinessLogicRegistry.getInstance(UserStatusService.class);
    }

    /** @inheritDoc Create an empty UserStatus instance. */
    @Override
    protected UserStatus newEntity() {
        return new UserStatus();
    }

    /** @inheritDoc Return the applications DB Connection. */
    @Override
    protected Connection getConnection() {
        // Returns the injected connection, which is null until injection has run.
        return connection;
    }

}
