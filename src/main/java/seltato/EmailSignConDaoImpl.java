package seltato;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignCon;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailSignConDaoImpl extends AbstractCrudService<EmailSignCon>
    implements EmailSignConDao2
{
    /**
     * getConnection hands this injected connection to the inherited CRUD calls.
     */
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<EmailSignCon> getDao() {
        // The registry key is EmailSignConDao, not this class's interface EmailSignConDao2.
        return BusinessLogicRegistry.getInstance(EmailSignConDao.class);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
