package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;

/**
 * Saves the values that a request fills into a form instance: the list "formfieldvalues" of its
 * body, each entry with the sequence or the field name of its component and the "fieldValue", as
 * the instance is read back with its values.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class FormValueService {

    @Injectable
    private AppContext context;

    @Injectable
    private Connection connection;

    @Injectable
    private FormFieldService formFieldService;

    /**
     * Saves the values of a signer of the workflow step: the instance must be one of the step's.
     */
    public void saveValues(Long formInstanceId, Long workflowStepId, Map<String, Object> values, Locale locale)
            throws StatusException, ErrorCodeException {
        // A null locale passes a null language on. No organisation is given here, so only the
        // workflow step is checked.
        saveFormFieldValues(formInstanceId, values, locale == null ? null : locale.getLanguage(), workflowStepId, null);
    }

    /**
     * Fills the values into the form instance. With a workflow step, the instance must be one of
     * that step's; with an organisation, its form must belong to that organisation.
     */
    public void saveFormFieldValues(Long formInstanceId, Map<String, Object> values, String language, Long workflowStepId,
            Long orgId) throws StatusException, ErrorCodeException {
        // Checked before any lookup, so a missing id or map gives 400 rather than a database
        // error.
        if (formInstanceId == null || values == null) {
            throw new ErrorCodeException("Cannot save form field values: form instance ID or values missing.", 400);
        }
        final FormInstanceDao instanceDao = new FormInstanceDao(context, null);
        try {
            final FormInstance instance = instanceDao.findById(formInstanceId, connection);
            if (instance == null) {
                throw new ErrorCodeException("Form instance with ID '" + formInstanceId + "' not found.", 404);
            }
            // The instance must be among the instances of the step. If it exists but is outside
            // the step, the result is 403, not 404.
            if (workflowStepId != null && instanceDao.findByWorkflowStep(workflowStepId, connection).stream()
                    .noneMatch(stepInstance -> formInstanceId.equals(stepInstance.getId()))) {
                throw new ErrorCodeException("Form instance " + formInstanceId + " is not part of workflow step " + workflowStepId + ".", 403);
            }
            // The form is read only for the organisation check. A missing form is treated like a
            // form of another organisation.
            if (orgId != null) {
                final Form form = new FormDao(context, null).findById(instance.getFormId(), connection);
                if (form == null || !orgId.equals(form.getOrgId())) {
                    throw new ErrorCodeException("Form instance " + formInstanceId + " belongs to another organisation.", 403);
                }
            }
            // Values are filled only after every check has passed. The entries come from the
            // "formfieldvalues" list of the map.
            formFieldService.fillForm(instance, JsonParams.getMapList(values, "formfieldvalues"), language);
        } catch (SQLException e) {
            // Only SQL failures are wrapped here. The ErrorCodeExceptions thrown above pass
            // through unchanged.
            throw new StatusException("Cannot save the values of form instance " + formInstanceId + ": " + e.getMessage(), e);
        }
    }
}
