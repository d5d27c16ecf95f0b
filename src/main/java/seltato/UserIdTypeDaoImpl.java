/*
 * Request-scoped IDSERVER service backing UserIdTypeDao with AbstractCrudService: the three
 * overrides supply the injected connection, new UserIdType instances and the business logic
 * registered for UserIdTypeDao2.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserIdType;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserIdTypeDaoImpl extends AbstractCrudService<UserIdType> implements UserIdTypeDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<UserIdType> getDao() {
        return BusinessLogicRegistry.getInstance(UserIdTypeDao2.class);
    }

    @Override
    protected UserIdType newEntity() {
        return new UserIdType();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
