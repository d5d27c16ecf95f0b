/*
 * Request-scoped IDSERVER service backing SmtpInboxConfigDao2 with AbstractCrudService: the
 * overrides supply the injected connection, new SmtpInboxConfig instances and the business logic
 * registered under SmtpInboxConfigDao.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SmtpInboxConfigDaoImpl extends AbstractCrudService<SmtpInboxConfig> implements SmtpInboxConfigDao2 {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<SmtpInboxConfig> getDao() {
        return BusinessLogicRegistry.getInstance(SmtpInboxConfigDao.class);
    }

    @Override
    protected SmtpInboxConfig newEntity() {
        return new SmtpInboxConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
