/*
 * Plugs ExtLdapUseCase into AbstractCrudService by returning the LdapUseCaseService business logic
 * from BusinessLogicRegistry, creating new ExtLdapUseCase objects and exposing the injected
 * Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ExtLdapUseCaseDBRepository extends AbstractCrudService<ExtLdapUseCase> implements ExtLdapUseCaseRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ExtLdapUseCase> getDao() {
    return BusinessLogicRegistry.getInstance(LdapUseCaseService.class);
  }

  @Override
  protected ExtLdapUseCase newEntity() {
    return new ExtLdapUseCase();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
