/*
 * Plugs ExtLdapDir into AbstractCrudService by returning the LdapDirService business logic from
 * BusinessLogicRegistry, creating new ExtLdapDir objects and exposing the injected Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapDir;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ExtLdapDirDBRepository extends AbstractCrudService<ExtLdapDir> implements ExtLdapDirRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ExtLdapDir> getDao() {
    return BusinessLogicRegistry.getInstance(LdapDirService.class);
  }

  @Override
  protected ExtLdapDir newEntity() {
    return new ExtLdapDir();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
