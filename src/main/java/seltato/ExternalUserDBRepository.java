/*
 * Plugs ExternalUser into AbstractCrudService by returning the ExternalUserService business logic
 * from BusinessLogicRegistry, creating new ExternalUser objects and exposing the injected
 * Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ExternalUserDBRepository  extends AbstractCrudService<ExternalUser> implements ExternalUserRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ExternalUser> getDao() {
    return BusinessLogicRegistry.getInstance(ExternalUserService.class);
  }

  @Override
  protected ExternalUser newEntity() {
    return new ExternalUser();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
