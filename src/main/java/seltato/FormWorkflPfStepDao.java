package seltato;

import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Request scoped data access object for {@link FormWorkflPfStep} objects.
 */
public interface FormWorkflPfStepDao extends EntityDao<FormWorkflPfStep> {

  /**
   * Loads a list of {@link FormInstance} for a workflowPfStep.
   *
   * @param workflPfStepId the ID of the workflow portfolio step the form
   *                       instances should be retrieved of
   *
   * @return List of {@link FormInstance} with required workflowPfStepId
   *
   * @throws DaoException if reading from the database fails
   */
  List<FormInstance> getFormInstances(Long workflPfStepId) throws DaoException;
}
