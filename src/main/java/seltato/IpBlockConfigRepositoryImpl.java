/*
 * Fills the hooks AbstractCrudService declares for IpBlockConfig: the business logic to delegate
 * to, a fresh entity, and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.IpBlockConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IpBlockConfigRepositoryImpl extends AbstractCrudService<IpBlockConfig> implements IpBlockConfigRepository {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<IpBlockConfig> getDao() {
        // Fetched from BusinessLogicRegistry on each call, keyed by IpBlockConfigDao.class, not
        // cached.
        return BusinessLogicRegistry.getInstance(IpBlockConfigDao.class);
    }

    @Override
    protected IpBlockConfig newEntity() {
        return new IpBlockConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
