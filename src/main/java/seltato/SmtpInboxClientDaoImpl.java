/*
 * Request-scoped IDSERVER service backing SmtpInboxClientDao with AbstractCrudService: the three
 * overrides give it the injected connection, new SmtpInboxClient instances and the business logic
 * that BusinessLogicRegistry holds for SmtpInboxClientService.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxClient;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SmtpInboxClientDaoImpl extends AbstractCrudService<SmtpInboxClient> implements SmtpInboxClientDao {

    @Injectable
    private Connection connection;

    @Override
    protected BusinessLogic<SmtpInboxClient> getDao() {
        return BusinessLogicRegistry.getInstance(SmtpInboxClientService.class);
    }

    @Override
    protected SmtpInboxClient newEntity() {
        return new SmtpInboxClient();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
