/*
 * Request-scoped CRUD service for EmailEncrCon rows, whose inherited code draws on the business
 * logic registered under EmailEncrConDao, on new EmailEncrCon instances and on the injected
 * connection.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrCon;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailEncrConDaoImpl extends AbstractCrudService<EmailEncrCon>
    implements EmailEncrConDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<EmailEncrCon> getDao() {
        return BusinessLogicRegistry.getInstance(EmailEncrConDao.class);
    }

    @Override
    protected EmailEncrCon newEntity() {
        return new EmailEncrCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
