/*
 * Request-scoped CRUD service for EmailSignConHist rows, where AbstractCrudService does its work
 * with the business logic registered under EmailSignConHistDao, new EmailSignConHist objects and
 * the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignConHist;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailSignConHistDaoImpl extends AbstractCrudService<EmailSignConHist>
    implements EmailSignConHistDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<EmailSignConHist> getDao() {
        return BusinessLogicRegistry.getInstance(EmailSignConHistDao.class);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
