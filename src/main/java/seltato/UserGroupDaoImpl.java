/*
 * Request-scoped IDSERVER service backing UserGroupDao with AbstractCrudService: the overrides
 * supply the injected connection, new UserGroup instances and the business logic registered for
 * UserGroupDao2.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserGroupDaoImpl extends AbstractCrudService<UserGroup> implements UserGroupDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<UserGroup> getDao() {
        return BusinessLogicRegistry.getInstance(UserGroupDao2.class);
    }

    @Override
    protected UserGroup newEntity() {
        return new UserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
