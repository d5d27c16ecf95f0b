package seltato;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import seltato.FormStatusService.FormStatusCode;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Writes form history rows linked to one workflow history entry. Each row carries a
 * FormStatusCode: form created, field added or field filled.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class FormHistoryWriter {

    @Injectable
    private WorkflowHistoryService historyRecorder;
    @Injectable
    private FormFieldService formService;
    @Injectable
    private FormHistoryDao historyDao;

    /**
     * Creates form history entries
     *
     * @param workflowPortfolio
     * @param currentStep
     * @param forms The web forms request maps
     * @param formInstances All created form instances
     * @param group2           The new group
     * @param notice The notice
     * @param ipAddress The IP address
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     * @throws DaoException
     */

    public void recordAddedForms(final WorkflPortfolio workflowPortfolio, final WorkflPfStep currentStep, final List<Map<String, Object>> forms,
            final List<FormInstance> formInstances, final Group2 group2, final String notice,
            final InetAddress ipAddress) throws StatusException, SQLException, ErrorCodeException, DaoException {
        // One workflow history entry is created for the first added form and shared by all later
        // ones. If no map is flagged "added", nothing is written.
        WorkflowHistory workflowHistory = null;
        for (final Map<String, Object> map : forms) {
            if (MapValues.isTrue(map, "added")) {
                if (workflowHistory == null) {
                    final PortfolioEvent2 event = PortfolioEvent2.create(workflowPortfolio, 34);
                    workflowHistory = historyRecorder.updateWorkflowHistory(workflowPortfolio, currentStep, event, notice, ipAddress);
                }

                final Long formId = MapValues.getLong(map, new String[]{"formid"});
                // The matching instance's id is used as the section id. With several instances
                // of the form any one may be picked; with none, field values stay empty.
                final Optional<Long> sectionId = formInstances.stream().filter(form -> form.getFormId().equals(formId)).map(FormInstance::getId).findAny();
                Optional<Section> section = Optional.empty();
                if (sectionId.isPresent()) {
                    section = group2.findSection(sectionId.get());
                }
                writeFormHistory(formId, workflowHistory, sectionId, section);
            }
        }
    }

    /**
     * Writes the history of the form, when it was created, and all form fields filled in as {@link FormHistory} and persists them.
     *
     * @param formId The ID of the form
     * @param workflowHistory The {@link WorkflowHistory} entry
     * @param formName The ID of the form instance or empty
     * @param section The section holding the field values or empty
     * @throws ErrorCodeException
     * @throws DaoException
     */
    public void writeFormHistory(final Long formId, final WorkflowHistory workflowHistory, final Optional<Long> formName, final Optional<Section> section) throws ErrorCodeException, DaoException {
        // Any exception, DAO errors included, is rethrown as ErrorCodeException with its message.
        try {
            final FormHistory formHistory = new FormHistory();
            formHistory.setWorkflowHistoryId(workflowHistory.getId());
            formHistory.setFormId(formId);
            formHistory.setFieldValueAfterFrom(FormStatusCode.FORM_CREATED);
            // The FORM_CREATED row is saved before any field row.
            historyDao.save(formHistory);

            Map<String, String> fieldValueMap = Collections.emptyMap();
            if (formName.isPresent()) {
                fieldValueMap = formService.getFieldValueMap(formId, formName.get());
            }
            for (final FormComponent formComponent : formService.getFormComponents(formId)) {
                final FormHistory fieldHistory = new FormHistory();
                fieldHistory.setWorkflowHistoryId(workflowHistory.getId());
                fieldHistory.setFormId(formId);
                fieldHistory.setFormFieldName(formComponent.getName());
                fieldHistory.setFieldValueAfterFrom(FormStatusCode.FORM_FIELD_ADDED);
                // The value from the instance map is set first. A matching section item overrides
                // it because it is applied later.
                if (formName.isPresent()) {
                    fieldHistory.setFieldValueAfter(fieldValueMap.get(formComponent.getName()));
                }
                if (section.isPresent()) {
                    // Section items are looked up by the component's sequence number, widened to
                    // long.
                    section.get().findItem((long) formComponent.getSequence().intValue())
                        .ifPresent(item -> fieldHistory.setFieldValueAfter(item.getValue()));
                }
                historyDao.save(fieldHistory);
            }
        } catch (final Exception e) {
            throw new ErrorCodeException("Error while inserting form history entry. Reason: " + e.getLocalizedMessage(), e);
        }
    }


    /**
     * Creates {@link WorkflowHistory} entry without comment and IP information.
     * @param portfolio the current portfolio
     * @param step the current step
     * @return the workflow history entry
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public WorkflowHistory createHistory(final WorkflPortfolio portfolio, final WorkflPfStep step)
            throws StatusException, SQLException, ErrorCodeException {
        // Same as createHistoryEntry, with neither comment nor IP address.
        return createHistoryEntry(portfolio, step, null, null);
    }

    /**
     * Creates {@link WorkflowHistory} entry
     * @param portfolio the current portfolio
     * @param step the current step
     * @param comment the historical comment
     * @param ipAddress the IP information
     * @return the workflow history entry
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public WorkflowHistory createHistoryEntry(final WorkflPortfolio portfolio, final WorkflPfStep step, final String comment, final InetAddress ipAddress)
            throws StatusException, SQLException, ErrorCodeException {
        // Uses the same event code 34 as recordAddedForms.
        final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, 34);
        return historyRecorder.updateWorkflowHistory(portfolio, step, event, comment, ipAddress);
    }

    /**
     * Persists the history in the field value after column for the corresponding field and portfolio
     *
     * @param values A list containing all new form field values
     * @param workflowHistory    The workflow history entry for history logging
     * @throws DaoException
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public void writeFilledFieldHistory(final List<FormFieldValue> values, final WorkflowHistory workflowHistory) throws DaoException, StatusException, SQLException, ErrorCodeException {
        // Rows are collected and stored in a single saveAll call. An empty input passes an empty
        // list.
        final List<FormHistory> historyList = new ArrayList<>();
        for (final FormFieldValue newValue : values) {
            final FormHistory formHistory = new FormHistory();
            formHistory.setFieldValueAfterFrom(FormStatusCode.FORM_FIELD_FILLED);
            formHistory.setFormId(newValue.getFormId());
            formHistory.setWorkflowHistoryId(workflowHistory.getId());
            formHistory.setFormFieldName(formService.getFormComponent(newValue.getFormId(), newValue.getSequence()).getName());
            formHistory.setFieldValueAfter(newValue.getValue());

            // LOB content is not copied; the row records the text "LOB value" instead.
            if (newValue.getValueLob() != null) {
                formHistory.setFieldValueAfter("LOB value");
            }
            historyList.add(formHistory);
        }
        historyDao.saveAll(historyList);
    }

    /**
     * Persists the history in the field value before column  and the field value after column for the corresponding field and portfolio
     *
     * @param values A list containing all new form field values
     * @param formInstances Further form field values, not used
     * @param workflowHistory    The workflow history entry for history logging
     * @throws DaoException
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public void writeChangedFieldHistory(final List<FormFieldValue> values, final List<FormFieldValue> formInstances, final WorkflowHistory workflowHistory) throws DaoException, StatusException, SQLException, ErrorCodeException {
        final List<FormHistory> historyList = new ArrayList<>();
        // Null or empty input saves nothing.
        if (values != null && !values.isEmpty()) {
            final FormFieldValue firstValue = values.get(0);
            final Long formId = firstValue.getFormId();
            // Before values are read only for the form and instance of the first value, so all
            // values are expected to belong to that instance.
            final Long formName = firstValue.getFormInstanceId();
            final Map<String, String> fieldValueMap = formService.getFieldValueMap(formId, formName);

            for (final FormFieldValue newValue : values) {
                new FormFieldValue().setFormId((Long) null);
                final FormHistory formHistory = new FormHistory();
                formHistory.setFieldValueAfterFrom(FormStatusCode.FORM_FIELD_FILLED);
                formHistory.setFormId(newValue.getFormId());
                formHistory.setWorkflowHistoryId(workflowHistory.getId());
                final FormComponent formComponent = formService.getFormComponent(newValue.getFormId(), newValue.getSequence());
                formHistory.setFormFieldName(formComponent.getName());
                formHistory.setFieldValueAfter(newValue.getValue());
                if (newValue.getValueLob() != null) {
                    formHistory.setFieldValueAfter("LOB value");
                }
                // A field missing from the map gets a null before value.
                final String value = fieldValueMap.get(formComponent.getName());
                formHistory.setFieldValueBefore(value);
                historyList.add(formHistory);
            }
            historyDao.saveAll(historyList);
        }
    }
}
