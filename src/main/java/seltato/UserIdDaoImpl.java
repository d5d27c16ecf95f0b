/*
 * Request-scoped IDSERVER service backing UserIdDao with AbstractCrudService: the overrides supply
 * the injected connection, new UserId instances and the business logic registered for
 * UserIdService2.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserId;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserIdDaoImpl extends AbstractCrudService<UserId> implements UserIdDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<UserId> getDao() {
        return BusinessLogicRegistry.getInstance(UserIdService2.class);
    }

    @Override
    protected UserId newEntity() {
        return new UserId();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
