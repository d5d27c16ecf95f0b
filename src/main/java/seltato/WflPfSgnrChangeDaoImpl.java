/*
 * Binds AbstractCrudService to WflPfSgnrChange. getDao resolves WflPfSgnrChangeDao2 from
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the connection
 * injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Request scoped {@link WflPfSgnrChange} access object.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WflPfSgnrChangeDaoImpl extends
    AbstractCrudService<WflPfSgnrChange> implements WflPfSgnrChangeDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WflPfSgnrChange> getDao() {
    return BusinessLogicRegistry.getInstance(WflPfSgnrChangeDao2.class);
  }

  @Override
  protected WflPfSgnrChange newBo() {
    return new WflPfSgnrChange();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
