/*
 * Binds AbstractCrudService to WflPfStepSigner. getDao resolves WflPfStepSignerDao2 through
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the injected
 * connection used by the base class and interface defaults.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Request scoped data access object for {@link WflPfStepSigner} objects.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WflPfStepSignerDaoImpl extends
    AbstractCrudService<WflPfStepSigner> implements WflPfStepSignerDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WflPfStepSigner> getDao() {
    return BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);
  }

  @Override
  protected WflPfStepSigner newBo() {
    return new WflPfStepSigner();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
