package seltato;

import java.sql.Connection;

import welroren.user.bo.UserStatusHistory;

/**
 * DAO for user status history data.
 *
 * This is a wrapper to allow dependency injection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserStatusHistoryDao extends AbstractCrudService<UserStatusHistory>
    implements UserStatusHistoryRepository {

    /** The applications DB connection. */
    @Injectable
    private Connection connection;

    /** @inheritDoc The delegate business logic. */
    @Override
    protected BusinessLogic<UserStatusHistory> getDao() {
        // The business logic is looked up in the registry on each call; this wrapper keeps no
        // reference to it.
        return BusinessLogicRegistry.getInstance(UserStatusHistoryService.class);
    }

    /** @inheritDoc Create an empty UserStatusHistory instance. */
    @Override
    protected UserStatusHistory newEntity() {
        return new UserStatusHistory();
    }

    /** @inheritDoc Return the applications DB Connection. */
    @Override
    protected Connection getConnection() {
        // Returns the injected connection, which is null until injection has run.
        return connection;
    }


}
