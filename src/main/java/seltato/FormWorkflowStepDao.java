package seltato;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Request scoped data access object for {@link FormWorkflowStep} objects.
 */
public interface FormWorkflowStepDao extends EntityDao<FormWorkflowStep> {
}
