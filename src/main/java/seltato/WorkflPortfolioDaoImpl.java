/*
 * Binds AbstractCrudService to WorkflPortfolio. getDao resolves PortfolioCleanupService through
 * BusinessLogicRegistry, newBo creates empty WorkflPortfolio objects, and getConnection returns
 * the connection injected into this request-scoped service.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Request scoped data access object for {@link WorkflPortfolio} objects.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflPortfolioDaoImpl extends AbstractCrudService<WorkflPortfolio> implements WorkflPortfolioDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflPortfolio> getDao() {
    return BusinessLogicRegistry.getInstance(PortfolioCleanupService.class);
  }

  @Override
  protected WorkflPortfolio newBo() {
    return new WorkflPortfolio();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
