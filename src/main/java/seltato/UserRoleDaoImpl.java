/*
 * Request-scoped IDSERVER service backing UserRoleDao with AbstractCrudService: the overrides
 * supply the injected connection, new UserRole instances and the business logic registered for
 * UserRoleDao2.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserRole;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserRoleDaoImpl extends AbstractCrudService<UserRole> implements UserRoleDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<UserRole> getDao() {
        return BusinessLogicRegistry.getInstance(UserRoleDao2.class);
    }

    @Override
    protected UserRole newEntity() {
        return new UserRole();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
