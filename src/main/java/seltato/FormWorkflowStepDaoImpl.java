/*
 * Binds AbstractCrudService to FormWorkflowStep. getDao returns the FormWorkflowStepDao2 business
 * logic from BusinessLogicRegistry, newBo creates empty objects, and getConnection hands over the
 * connection injected into this service.
 */
package seltato;

import java.sql.Connection;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Request scoped data access object for {@link FormWorkflowStep} objects.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class FormWorkflowStepDaoImpl extends
    AbstractCrudService<FormWorkflowStep> implements FormWorkflowStepDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<FormWorkflowStep> getDao() {
    return BusinessLogicRegistry.getInstance(FormWorkflowStepDao2.class);
  }

  @Override
  protected FormWorkflowStep newBo() {
    return new FormWorkflowStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
