package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Data access for the template documents of workflows (table WorkflDocTmplt).
 */
public class WorkflDocTmpltDao2 extends BusinessLogic<WorkflDocTmplt> {

    /** The columns that hold the document itself, which lists do not load. */
    private static final String[] DOCUMENT_COLUMNS = { "documentData", "docData", "documentContent" };

    public WorkflDocTmpltDao2(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorkflDocTmplt newBo() {
        return new WorkflDocTmplt();
    }

    /**
     * A template of the query that reads every column except the document data.
     */
    public static WorkflDocTmplt createDefaultTemplate() {
        final WorkflDocTmplt template = new WorkflDocTmplt();
        // Cloned so a template that changes its skipped fields cannot alter the shared static
        // array.
        template.setSkippedFields(DOCUMENT_COLUMNS.clone());
        return template;
    }

    /**
     * The template document with the given id, with or without its document data; null when there
     * is none.
     */
    public WorkflDocTmplt loadTemplate(Long id, boolean withData, Connection connection) throws SQLException, StatusException {
        final WorkflDocTmplt template = findById(id, connection);
        // A missing template is returned as null with nothing cleared. The data is cleared only on
        // the loaded object; the row keeps it.
        if (template != null && !withData) {
            dropData(template);
        }
        return template;
    }

    /**
     * All template documents, without their document data.
     */
    public List<WorkflDocTmplt> listAllTemplates(Connection connection) throws SQLException {
        final List<WorkflDocTmplt> templates = loadAll(connection);
        // There is no withData flag here: every template in the list has its data cleared.
        templates.forEach(WorkflDocTmpltDao2::dropData);
        return templates;
    }

    /**
     * The template documents of a workflow template.
     */
    public List<WorkflDocTmplt> listTemplates(Long workflowTemplateId, boolean withData, Connection connection) throws SQLException {
        final WorkflDocTmplt example = new WorkflDocTmplt();
        example.setWorkflowTemplateId(workflowTemplateId);
        final List<WorkflDocTmplt> templates = findByExample(example, connection);
        if (!withData) {
            templates.forEach(WorkflDocTmpltDao2::dropData);
        }
        return templates;
    }

    /**
     * The template documents made from a document pattern.
     */
    public List<WorkflDocTmplt> listByPatternId(Long patternId, Connection connection) throws SQLException {
        final WorkflDocTmplt example = new WorkflDocTmplt();
        example.setPatternId(patternId);
        // Unlike the other lists, these templates keep their document data.
        return findByExample(example, connection);
    }

    public void insertTemplate(WorkflDocTmplt template, Connection connection) throws SQLException, StatusException, BoException {
        insert(template, connection);
    }

    /**
     * Sets the values of update on every template document that matches criteria.
     *
     * @return the number of updated rows
     */
    public long updateTemplates(WorkflDocTmplt update, WorkflDocTmplt criteria, Connection connection)
            throws SQLException, StatusException, LookupException, BoException {
        return replaceBo(update, criteria, connection);
    }

    /**
     * Deletes the template document with the given id; an unknown id deletes nothing.
     *
     * @return the number of deleted rows
     */
    public long deleteTemplate(Long id, Connection connection) throws SQLException, StatusException {
        final WorkflDocTmplt template = findById(id, connection);
        // The template is looked up first, so an unknown id returns 0 instead of calling deleteBo
        // with null.
        return template == null ? 0 : deleteBo(template, connection);
    }

    /**
     * Deletes the template documents of a workflow template.
     *
     * @return the number of deleted rows
     */
    public long deleteByTemplateId(Long workflowTemplateId, Connection connection) throws SQLException, StatusException {
        final WorkflDocTmplt example = new WorkflDocTmplt();
        example.setWorkflowTemplateId(workflowTemplateId);
        return deleteBoCount(example, connection);
    }

    /**
     * Clears documentData and docData; documentContent, though among DOCUMENT_COLUMNS, is left as
     * loaded.
     */
    private static void dropData(WorkflDocTmplt template) {
        template.setDocumentData(null);
        template.setDocData(null);
    }

    /**
     * Removes the pattern from every template document that matches the given example: the
     * pattern id of each is set to null and the template is written back by its id.
     */
    public void clearPatternReferences(WorkflDocTmplt criteria, Connection connection)
            throws SQLException, StatusException, BoException {
        for (final WorkflDocTmplt template : findByExample(criteria, connection)) {
            // The criteria hold only the id, so each write-back matches only the row with that id.
            final WorkflDocTmplt byId = new WorkflDocTmplt();
            byId.setId(template.getId());
            // The column is named as a null attribute as well as set to null, so the update writes
            // NULL to docpatternid. The other loaded fields go back as they were read.
            template.setNullAttributes(new String[]{"docpatternid"});
            template.setDocPatternId(null);
            replaceBo(template, byId, connection);
        }
    }
}
