/*
 * Plugs ExtUserGroup into AbstractCrudService by returning the ExtUserGroupService business logic
 * from BusinessLogicRegistry, creating new ExtUserGroup objects and exposing the injected
 * Connection.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ExtUserGroupDBRepository extends AbstractCrudService<ExtUserGroup> implements ExtUserGroupRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ExtUserGroup> getDao() {
    return BusinessLogicRegistry.getInstance(ExtUserGroupService.class);
  }

  @Override
  protected ExtUserGroup newEntity() {
    return new ExtUserGroup();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
