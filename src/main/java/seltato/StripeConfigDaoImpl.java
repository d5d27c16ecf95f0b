/*
 * Request-scoped IDSERVER service backing StripeConfigDao with AbstractCrudService. Its business
 * logic comes from StripeConfigService.getStripeConfigBo rather than the registry, alongside the
 * injected connection and new StripeConfig instances.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.StripeConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeConfigDaoImpl extends AbstractCrudService<StripeConfig> implements StripeConfigDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<StripeConfig> getDao() {
        return StripeConfigService.getStripeConfigBo();
    }

    @Override
    protected StripeConfig newEntity() {
        return new StripeConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
