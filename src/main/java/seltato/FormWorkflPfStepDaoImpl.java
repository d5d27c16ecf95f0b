/*
 * Binds AbstractCrudService to FormWorkflPfStep. getDao fetches FormWorkflPfStepDao2 from
 * BusinessLogicRegistry, newBo creates empty objects, and getConnection returns the injected
 * connection, which getFormInstances reuses.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Request scoped data access object for {@link FormWorkflPfStep} objects.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class FormWorkflPfStepDaoImpl extends
    AbstractCrudService<FormWorkflPfStep> implements FormWorkflPfStepDao {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<FormWorkflPfStep> getDao() {
    return BusinessLogicRegistry.getInstance(FormWorkflPfStepDao2.class);
  }

  @Override
  protected FormWorkflPfStep newBo() {
    return new FormWorkflPfStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  /**
   * Looks up FormInstanceDao on every call and queries it through this object's injected
   * connection. SQLException and BoException are wrapped in a DaoException that carries the step
   * id.
   */
  @Override
  public List<FormInstance> getFormInstances(Long workflPfStepId)
      throws DaoException {
    FormInstanceDao formInstanceDao = BusinessLogicRegistry.getInstance(
        FormInstanceDao.class);

    try {
      return formInstanceDao.findByWorkflowStep(workflPfStepId, connection);
    } catch (SQLException | BoException e) {
      throw new DaoException("Error while getting form instance for portfolio "
          + workflPfStepId, e);
    }
  }
}
