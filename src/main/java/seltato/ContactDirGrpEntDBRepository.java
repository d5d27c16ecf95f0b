/*
 * Plugs ContactDirGrpEnt into AbstractCrudService by returning the ContactDirGrpEntDao business
 * logic from BusinessLogicRegistry, creating new ContactDirGrpEnt objects and exposing the
 * injected Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGrpEnt;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirGrpEntDBRepository  extends AbstractCrudService<ContactDirGrpEnt> implements ContactDirGrpEntRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ContactDirGrpEnt> getDao() {
    return BusinessLogicRegistry.getInstance(ContactDirGrpEntDao.class);
  }

  @Override
  protected ContactDirGrpEnt newEntity() {
    return new ContactDirGrpEnt();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
