package seltato;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * A collection of service methods to read and edit templates ({@link WorkflDocTmplt}).
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowDocTemplateService {

    /**
     * Session whose cache holds the templates and whose id scopes clearing; only this service's
     * cache entries are touched.
     */
    @Injectable
    private AbstractServerSession context;

    @Injectable
    private WorkflDocTmpltDao templateDao;
    @Injectable
    private WorkflDocAccessDao accessDao;

    /**
     * Gets the cached templates for a user-id.
     *
     * @param userIdId the user id id to load template for
     * @param mode     the security mode to use
     * @return an optional result of cached templates
     */
    public Optional<WorkflowTemplateList> getCachedTemplates(Long userIdId, String mode) {

        // Key parts must match those in cacheTemplates, or entries are never found.
        String key = Cache.buildKey("TemplatesForUserIdId", mode, userIdId);
        return CacheManager.getInstance().sessionCacheFor(getClass(), context, String.class, WorkflowTemplateList.class).getOptional(key);
    }

    /**
     * Caches templates data for a user id into the request session cache.
     *
     * @param userIdId  the user id id for which the templates are valid
     * @param mode      the security mode for the templates
     * @param pList     the template collections
     * @param timeoutMs the timeout in milliseconds
     */
    public void cacheTemplates(Long userIdId, String mode, List<WorkflowTemplate> pList, long timeoutMs) {

        // A null list is ignored, so any earlier entry for this key stays in place.
        if (pList == null) {
            return;
        }

        String key = Cache.buildKey("TemplatesForUserIdId", mode, userIdId);
        CacheManager.getInstance().sessionCacheFor(getClass(), context, String.class, WorkflowTemplateList.class)
                .put(key, WorkflowTemplateList.of(pList), timeoutMs);
    }

    /**
     * Clears all cached template data.
     */
    public void clearCache() {
        // Drops every template cache of this service for the context's id, not just one user's or
        // mode's entry.
        CacheManager.getInstance().clearSessionCachesOfType(context.getCurrentOrgId(), getClass(), String.class, WorkflowTemplateList.class);
    }

    /**
     * Loads the pdf for a template from the database.
     *
     * @param templateDocId the server-side id of the template document
     * @return loaded wrapped loaded PDF document
     * @throws ErrorCodeException if a search for related table values failed
     * @throws StatusException    if the document does not exist, could not be loaded or could not be converted to PDF
     * @throws DaoException       if accessing the database failed
     */
    public PdfDocument2 getTemplatePdf(Long templateDocId) throws ErrorCodeException, StatusException, DaoException {

        // Reads the file too, so a missing document fails here with a not-found error before any
        // PDF parsing.
        WorkflDocTmplt tmplt = getTemplateDocument(templateDocId, true);

        byte[] docBytes;
        try {
            docBytes = WorkflDocumentDao2.readDocumentData(tmplt, Integer.MAX_VALUE);
        } catch (Exception ex) {
            throw new StatusException("Could not read the template document with ID " + tmplt.getDocumentId() +
                    " to parse a PDF document from it: " + ex.getMessage(), ex);
        }

        return RestResourceBase.loadPdf(docBytes);
    }

    /**
     * Gets related template document for a template. Excludes the template documents, that shall neither be accessed nor signed
     * from the list.
     *
     * @param template the template to get the related template documents for
     * @return the list of related template documents
     * @throws SQLException       if a search for related table values failed
     * @throws ErrorCodeException if a search for related table values failed
     * @throws DaoException       if accessing the database failed
     */
    public List<WorkflDocTmplt> getTemplateDocuments(WorkflowTemplate template)
            throws SQLException, ErrorCodeException, DaoException {

        // Loads full content, ordered by workflowDocIndex, using the template's ID as the workflow
        // ID.
        List<WorkflDocTmplt> tDocs = findTemplateDocuments(template.getId(), true);
        List<WorkflDocTmplt> filtered = new ArrayList<>();

        // Checks run in this order: content present, used or signed, then the access entry. A
        // document passes only if it clears all three.
        for (WorkflDocTmplt doc : tDocs) {
            // Kept if either document content or signature text is set.
            if (doc.getDocumentContent() == null && doc.getSignatureText() == null) {
                Logger.logVerbose("Found workflow template document with ID '" + doc.getId() + "' which does not have a document. " +
                        "Will not add it into the workflow.");
                continue;
            }

            if (!(doc.isUsed() || doc.isSigned())) {
                // Skip documents that are neither used nor signed in the workflow
                Logger.logVerbose("Found workflow template document with ID '" + doc.getId() +
                        "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                continue;
            }

            // A null or duplicate-entry ID throws here and aborts the whole list, not just this
            // document.
            WorkflDocAccess access = findDocAccess(doc.getId());
            if (access != null) {
                // With the template flag set, the access entry never excludes a document; without
                // it, a document allowing neither access nor signing is skipped.
                if (SoapRequestUtils.isNullOrFalse(template.getFlag()) && !access.getWorkflowDocAccess() && !access.getWorkflowDocSign()) {
                    Logger.logVerbose("Found workflow template document with ID '" + doc.getId() +
                            "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                    continue;
                }

                // Attaches the entry to the loaded document itself; documents without an entry are
                // kept with no access set.
                doc.setAccess(access);
            }

            filtered.add(doc);
        }

        return filtered;
    }

    /**
     * Finds the workflow template document with the given ID from the database.
     *
     * @param documentId the ID of the workflow template document to find
     * @param readFile   if true then the document file is read else not
     * @return the requested workflow template document
     * @throws StatusException    if the workflow template document does not exist or could not be loaded
     * @throws ErrorCodeException if a search for related table values failed
     * @throws DaoException       if accessing the database failed
     */
    public WorkflDocTmplt getTemplateDocument(Long documentId, boolean readFile) throws StatusException, ErrorCodeException, DaoException {

        // Same as findTemplateDocument, but turns a missing row into a not-found error instead of
        // null.
        WorkflDocTmplt tmplt = findTemplateDocument(documentId, readFile);
        if (tmplt == null) {
            throw RestRequestHandler.itemNotFoundError("workflow template document", (Object) documentId);
        }

        return tmplt;
    }

    /**
     * Finds the workflow template document with the given ID from the database.
     *
     * @param documentId the ID of the workflow template document to find
     * @param readFile   if true then the document file is read else not
     * @return found workflow template document or null
     * @throws DaoException    if accessing the database failed
     * @throws StatusException if the document file could not be read
     */
    public WorkflDocTmplt findTemplateDocument(Long documentId, boolean readFile) throws StatusException, DaoException {

        // Full read: the whole row plus the stored document data.
        if (readFile) {
            // Flushes pending DAO changes before the lookup by key.
            templateDao.flush();
            WorkflDocTmplt tmplt = templateDao.findByKey(documentId);

            WorkflDocumentView asView = tmplt;
            try {
                tmplt.setDocumentData(WorkflDocumentDao2.readDocumentData(asView));
            } catch (StatusException ex) {
                // Keeps the original status code while adding the document ID to the message.
                throw new StatusException(ex.getStatus(),
                        "Could not read the template document with ID " + tmplt.getId() + ": " + ex.getMessage(), ex);
            }

            return tmplt;
        }

        // The default template limits the loaded columns, so document data is not read on this
        // path.
        WorkflDocTmplt tmplt = WorkflDocTmpltDao2.createDefaultTemplate();
        WorkflDocTmplt criteria = new WorkflDocTmplt();
        criteria.setId(documentId);
        criteria.setTemplate(tmplt);

        List<WorkflDocTmplt> tList = templateDao.findMatching(criteria);
        // Zero matches means not found; more than one is a data error with status 115.
        if (tList.isEmpty()) {
            return null;
        } else if (tList.size() > 1) {
            throw new StatusException(115, "Found " + tList.size() + " instances of WorkflDocTmplt in database for ID '" +
                    documentId + "'. Must be exactly 1.");
        }

        return tList.get(0);
    }

    /**
     * Returns the single access entry for a template document, or null if there is none. A null ID
     * fails with code 400, more than one entry with 500.
     */
    public WorkflDocAccess findDocAccess(Long documentId) throws ErrorCodeException, DaoException {
        if (documentId == null) {
            throw new ErrorCodeException("Cannot get workflow template document access entry. The workflow template document ID is null.",
                    400);
        }

        WorkflDocAccess example = new WorkflDocAccess();
        example.setWorkflDocTmpltId(documentId);

        List<WorkflDocAccess> docAccesses = accessDao.findMatching(example);
        if (docAccesses.isEmpty()) {
            return null;
        } else if (docAccesses.size() != 1) {
            throw new ErrorCodeException("Found " + docAccesses.size() + " workflow template doc access entries for ID." +
                    " Must be exactly 1! (workflDocTmpltId=" + documentId + ")", 500);
        }

        return docAccesses.get(0);
    }

    /**
     * Saves the entity data from the given workflow template document to the database.
     * The entity related to the given ID is updated with the given data.
     *
     * @param documentId  defines the entity to be updated by its ID
     * @param updatedData set of those values that shall be saved to the database entries
     * @throws DaoException if accessing the database failed
     */
    public void saveTemplateDocument(Long documentId, WorkflDocTmplt updatedData) throws DaoException {
        // Only the ID is set, so it is the sole match criterion; the values in updatedData are the
        // ones written.
        WorkflDocTmplt idTmplt = new WorkflDocTmplt();
        idTmplt.setId(documentId);

        templateDao.countBetween(idTmplt, updatedData);
    }

    /**
     * Updates template document with the given ID with the given file data.
     *
     * @param documentId a template document ID
     * @param file       the new document data
     * @throws StatusException     if the given document ID or data is null or the update failed
     * @throws DaoException        if accessing the database failed
     * @throws java.io.IOException if the stored file could not be written
     */
    public void updateDocumentData(Long documentId, byte[] file) throws StatusException, IOException, DaoException {
        // Both arguments are checked before any database access.
        if (documentId == null) {
            throw new StatusException("Cannot update document data in workflow document. Workflow document ID is null.");
        } else if (file == null) {
            throw new StatusException("Cannot update document data in workflow document. Document data is null.");
        }

        // Loaded only to decide the storage target and for the error message.
        WorkflDocTmplt template = templateDao.findByKey(documentId);

        WorkflDocTmplt where = new WorkflDocTmplt();
        where.setId(documentId);

        WorkflDocTmplt setValues = new WorkflDocTmplt();
        // Size is set in both branches; an empty array stores size 0.
        setValues.setDocumentSize((long) file.length);

        String filePath = template.getSignatureText();
        // With a stored file path the bytes go to that file, otherwise into the row itself.
        if (null != filePath) {
            // The file is written before the row update, so a failing update leaves the new file
            // content in place.
            SecureFileUtil.writeFile(filePath, file);
            setValues.setUpdateColumns(new String[]{"document"});
        } else {
            setValues.setDocumentData(file);
            setValues.setUpdateColumns(new String[]{"docStoredFileName"});
        }

        long count;
        try {
            count = templateDao.countBetween(where, setValues);
        } catch (DaoException ex) {
            throw new StatusException("Cannot update the document in template document: " + ex.getMessage(), ex);
        }
        // Exactly one row must change; zero or several are reported with the count.
        if (1L != count) {
            throw new StatusException("Could not update the document in template document " + template.getDocumentId() +
                    ". Updated " + count + " rows instead of 1.");
        }
    }

    /**
     * Finds child template documents for a template in a workflow.
     *
     * @param workflowId  the ID of the workflow to find the template documents for
     * @param loadContent if false, only the default template columns are loaded
     * @return the found template documents wrapped in a potentially empty list
     * @throws DaoException if database access failed
     */
    @NotNull
    public List<WorkflDocTmplt> findTemplateDocuments(Long workflowId, boolean loadContent) throws DaoException {

        // Matches all documents of the workflow, in workflowDocIndex order.
        WorkflDocTmplt idTmplt = new WorkflDocTmplt();
        idTmplt.setWorkflowId(workflowId);
        idTmplt.setOrderBy("workflowDocIndex ASC");

        // Without content only the default template columns are read.
        if (!loadContent) {
            idTmplt.setTemplate(WorkflDocTmpltDao2.createDefaultTemplate());
        }

        return templateDao.findMatching(idTmplt);
    }
}
