/*
 * Plugs ExtLdapAutoGroup into AbstractCrudService by returning the ExtLdapAutoGroupDao business
 * logic from BusinessLogicRegistry, creating new ExtLdapAutoGroup objects and exposing the
 * injected Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapAutoGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ExtLdapAutoGroupDBRepository extends AbstractCrudService<ExtLdapAutoGroup> implements ExtLdapAutoGroupRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ExtLdapAutoGroup> getDao() {
    return BusinessLogicRegistry.getInstance(ExtLdapAutoGroupDao.class);
  }

  @Override
  protected ExtLdapAutoGroup newEntity() {
    return new ExtLdapAutoGroup();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
