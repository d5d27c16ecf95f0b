/*
 * Request-scoped IDSERVER service backing UserConfigDao with AbstractCrudService. Its business
 * logic comes from UserConfigService2.userConfigDao, alongside the injected connection and new
 * UserConfig instances.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserConfigDaoImpl extends AbstractCrudService<UserConfig> implements UserConfigDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<UserConfig> getDao() {
        return UserConfigService2.userConfigDao();
    }

    @Override
    protected UserConfig newEntity() {
        return new UserConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
