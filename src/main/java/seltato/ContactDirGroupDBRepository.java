/*
 * Plugs ContactDirGroup into AbstractCrudService by returning the ContactDirGroupDao business
 * logic from BusinessLogicRegistry, creating new ContactDirGroup objects and exposing the injected
 * Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirGroupDBRepository extends AbstractCrudService<ContactDirGroup> implements ContactDirGroupRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ContactDirGroup> getDao() {
    return BusinessLogicRegistry.getInstance(ContactDirGroupDao.class);
  }

  @Override
  protected ContactDirGroup newEntity() {
    return new ContactDirGroup();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
