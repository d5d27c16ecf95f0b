/*
 * Request-scoped CRUD service for EmailEncrConHist rows, where AbstractCrudService runs its
 * operations with the business logic registered under EmailEncrConHistDao, fresh EmailEncrConHist
 * objects and the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrConHist;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailEncrConHistDaoImpl extends AbstractCrudService<EmailEncrConHist>
    implements EmailEncrConHistDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<EmailEncrConHist> getDao() {
        return BusinessLogicRegistry.getInstance(EmailEncrConHistDao.class);
    }

    @Override
    protected EmailEncrConHist newEntity() {
        return new EmailEncrConHist();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
