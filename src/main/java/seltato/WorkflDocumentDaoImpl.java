/*
 * Binds AbstractCrudService to WorkflDocument. getDao resolves WorkflDocumentDao2 from
 * BusinessLogicRegistry, getConnection returns the injected connection, and newBo creates empty
 * WorkflDocument objects for the base class.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocument;

/**
 * Request scoped {@link WorkflDocument} data access object.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflDocumentDaoImpl extends
    AbstractCrudService<WorkflDocument> implements WorkflDocumentDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflDocument> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class);
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  protected WorkflDocument newBo() {
    return new WorkflDocument();
  }
}
