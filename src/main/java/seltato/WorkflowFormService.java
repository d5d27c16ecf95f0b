package seltato;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The forms of workflow documents: the values that signers filled into the form of a document.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowFormService {

    @Injectable
    private FormFieldService formFieldService;

    /**
     * The values filled into the form of the document, by field name; empty when the document has
     * no form.
     *
     * @throws DaoException when the form values cannot be read
     */
    public FormFieldDataItem[] getDocumentFieldValues(WorkflDocument document)
            throws StatusException, SQLException, DaoException, ErrorCodeException {
        final Long formInstanceId = document.getFormInstanceId();
        // Without a form instance the form service is never called. The document itself must not
        // be null.
        if (formInstanceId == null) {
            return new FormFieldDataItem[0];
        }
        try {
            return formFieldService.getFormValues(formInstanceId, false);
        } catch (DaoException e) {
            // A DaoException is passed on unchanged; a DataAccessException is wrapped in one that
            // names the document id.
            throw e;
        } catch (DataAccessException e) {
            throw new DaoException("Cannot read the form values of the document with ID '" + document.getId() + "'.", e);
        }
    }

    /**
     * Stores the forms sent for a step of the portfolio: the changed components of each form. The
     * filled values are stored by {@link #saveFormFieldValues}.
     */
    public void createFormsForStep(WorkflPfStep step, WorkflPortfolio portfolio, Long formId, Map<String, Long> documentIds,
            List<Map<String, Object>> forms, Map<String, Object> filledForms, boolean isTemplate, boolean isNewStep,
            boolean isSigner, InetAddress clientAddress, String userName, InetAddress localAddress)
            throws SQLException, StatusException, ErrorCodeException, DataAccessException {
        formFieldService.updateFormComponents(forms);
    }

    /**
     * The filled forms of a request: one section per form instance id (the key), with one item per
     * field entry ("fieldName", "sequence", "fieldValue").
     */
    public Group2 parseFilledForms(Map<String, Object> filledForms) {
        final Group2 group = new Group2();
        // No filled forms gives an empty group, never null.
        if (filledForms == null) {
            return group;
        }
        for (Map.Entry<String, Object> entry : filledForms.entrySet()) {
            final Section section = new Section();
            // Keys are trimmed and parsed as the form instance id: " 12 " gives 12, and a
            // non-numeric key throws NumberFormatException.
            section.setSectionId(Long.valueOf(entry.getKey().trim()));
            // A value that is not a list still adds a section, with no items.
            if (entry.getValue() instanceof List) {
                for (Object value : (List<?>) entry.getValue()) {
                    // Entries that are not maps are skipped without error.
                    if (!(value instanceof Map)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> field = (Map<String, Object>) value;
                    final Item item = new Item();
                    item.setLabel(JsonParams.getValue(field, "fieldName"));
                    item.setItemId(JsonParams.getLong(field, "sequence"));
                    // Any value is kept as its text: 5 becomes "5" and true becomes "true". A
                    // missing value stays null.
                    item.setValue(field.get("fieldValue") == null ? null : field.get("fieldValue").toString());
                    section.addItem(item);
                }
            }
            group.addSection(section);
        }
        return group;
    }

    /**
     * Fills the values of the parsed forms into their form instances.
     */
    public void saveFormFieldValues(WorkflPortfolio portfolio, boolean isSigner, boolean signersOrdered, boolean isTemplate,
            boolean isNewStep, Group2 formData, InetAddress clientAddress, WorkflPfStep step)
            throws StatusException, ErrorCodeException {
        for (Section section : formData) {
            final List<Map<String, Object>> data = new ArrayList<>();
            for (Item item : section) {
                // These are the same three keys parseFilledForms reads, so the fields go back in
                // the shape they came in.
                final Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldName", item.getLabel());
                field.put("sequence", item.getItemId());
                field.put("fieldValue", item.getValue());
                data.add(field);
            }
            try {
                // The language is that of the server's default locale, e.g. "en" for en_US, not
                // that of the signer.
                formFieldService.fillForm(formFieldService.getFormInstance(section.getSectionId()), data,
                        Locale.getDefault().getLanguage());
            } catch (DataAccessException e) {
                // Sections before the failing one have already been filled when this is thrown.
                throw new StatusException("Cannot read the form instance with ID '" + section.getSectionId() + "'.", e);
            }
        }
    }
}
