/*
 * Connects Contact entities to AbstractCrudService by supplying the ContactBl business logic from
 * BusinessLogicRegistry, new Contact objects and the injected Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.bo.Contact;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDBRepository extends AbstractCrudService<Contact> implements ContactDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<Contact> getDao() {
    return BusinessLogicRegistry.getInstance(ContactBl.class);
  }

  @Override
  protected Contact newEntity() {
    return new Contact();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
