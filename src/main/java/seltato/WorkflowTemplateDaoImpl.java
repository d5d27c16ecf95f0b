/*
 * Serves WorkflowTemplateRepository2 in the IDSERVER module through AbstractCrudService. getDao
 * resolves WorkflowTemplateDao from BusinessLogicRegistry, newBo creates empty templates, and
 * getConnection returns the injected connection.
 */
package seltato;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowTemplate;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class WorkflowTemplateDaoImpl extends
    AbstractCrudService<WorkflowTemplate> implements WorkflowTemplateRepository2 {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<WorkflowTemplate> getDao() {
    return BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class);
  }

  @Override
  protected WorkflowTemplate newBo() {
    return new WorkflowTemplate();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
