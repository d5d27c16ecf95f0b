package seltato;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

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
        if (formInstanceId == null) {
            return new FormFieldDataItem[0];
        }
        try {
            return formFieldService.getFormValues(formInstanceId, false);
        } catch (DaoException e) {
            throw e;
        } catch (DataAccessException e) {
            throw new DaoException("Cannot read the form values of the document with ID '" + document.getId() + "'.", e);
        }
    }
}
