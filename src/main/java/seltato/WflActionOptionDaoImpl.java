/*
 * Binds AbstractCrudService to WflActionOption. getDao resolves WflActionOptionRepository through
 * BusinessLogicRegistry, newBo supplies blank WflActionOption objects, and getConnection passes on
 * the connection injected into this service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WflActionOption;

/**
 * Data access object for {@link WflActionOption} objects. Objects are request
 * bound.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WflActionOptionDaoImpl extends
    AbstractCrudService<WflActionOption> implements WflActionOptionDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WflActionOption> getDao() {
    return BusinessLogicRegistry.getInstance(WflActionOptionRepository.class);
  }

  @Override
  protected WflActionOption newBo() {
    return new WflActionOption();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
