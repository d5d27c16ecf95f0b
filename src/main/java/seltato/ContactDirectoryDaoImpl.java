/*
 * Registered with request scope, this CRUD service lets the inherited AbstractCrudService code run
 * on ContactDirectory rows through the business logic, fresh entities and injected connection that
 * the three overrides below supply.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirectory;

/**
 * Implementation for a dao to access the contact directory table
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirectoryDaoImpl extends AbstractCrudService<ContactDirectory>
    implements ContactDirectoryDao2
{
    @Injectable()
    private Connection connection;

    @Override
    protected BusinessLogic<ContactDirectory> getDao() {
        // The business logic is looked up by ContactDirectoryDao, not by the ContactDirectoryDao2
        // interface this class implements.
        return BusinessLogicRegistry.getInstance(ContactDirectoryDao.class);
    }


    @Override
    protected ContactDirectory newEntity() {
        return new ContactDirectory();
    }


    @Override
    protected Connection getConnection() {
        return connection;
    }

}
