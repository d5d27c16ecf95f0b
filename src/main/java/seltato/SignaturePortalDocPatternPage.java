/*
 * Serves document patterns of the signature portal as a web resource. load, save and delete choose
 * an action from the number of path parameters: list, show, create, update, reorder or delete. The
 * list, details and create actions store their response in the inherited result field, and the
 * other actions work directly through DAOs. Listing can cover all patterns of the session
 * organisation, the patterns of one context (given by name or taken from a portfolio), or the
 * patterns with no context. Each returned pattern is shaped by toPatternMap, and create and update
 * share buildPatternFromRequest. Deletion detaches templates and documents from each pattern and
 * writes external access entries before removing the pattern, and buildPage renders the stored
 * result as HTML.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

public class SignaturePortalDocPatternPage extends BaseWorkflowProtocolResource
{

    @Override
    protected Set<Integer> getAllowedStates()
    {
        return managePortfolioAllowedStates;
    }

    @Override
    protected void load(AppContext ctx, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        // Zero path parameters lists patterns and one is a pattern ID for details. Four is the
        // portfolio/step form, whose values are read by name as Portfolio and WorkflowStep. Any
        // other count is rejected.
        int paramCount = getParamCount();
        if (paramCount == 0) {
            result = listPatterns(ctx, connection);
        } else if (paramCount == 1) {
            result = getPatternDetails(getParamLong(0), ctx, connection);
        } else if (getParamCount() == 4) {
            Long portfolioId = getLongParam("Portfolio");
            Long stepId = getLongParam("WorkflowStep");
            // If either named value comes back null, the request fails as an unknown parameter
            // rather than as a count error.
            if (portfolioId == null || stepId == null) {
                throw unknownParameterError();
            }
            result = listPatternsForPortfolio(portfolioId, stepId, ctx, connection);
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void save(AppContext ctx, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        // Without path parameters, a request with an 'order' parameter reorders patterns and sets
        // no result. Any other such request creates a pattern and returns it.
        if (getParamCount() == 0) {
            if (hasParameter("order")) {
                updatePatternOrder(getLongList("order"), ctx, connection);
            } else {
                result = createPattern(ctx, connection);
            }
        } else if (getParamCount() == 1) {
            // The single path parameter is the ID of the pattern to update; no result is set, so
            // the response carries no pattern map.
            updatePattern(getParamLong(0), ctx, connection);
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void delete(AppContext ctx, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        if (getParamCount() == 1) {
            // The path parameter is read as an array, so one request can delete several patterns.
            deletePatterns(getParamLongArray(0), ctx, connection);
        } else {
            throw wrongParameterCountError();
        }
    }

    private final Map<String, Object> listPatterns(AppContext ctx, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        // The listing right is checked together with the workflow starter and template creator
        // roles before any query runs.
        requireAccessRights("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList", Arrays.asList(WorkflowRole.WORKFLOW_STARTER, WorkflowRole.TEMPLATE_CREATOR), ctx);

        if (hasParameter("context")) {
            // The 'context' parameter holds a context name; a blank value selects the patterns without a context.
            return listPatternsByContext(getParameter("context"), ctx, connection);
        } else {
            return listAllPatterns(ctx, connection);
        }
    }

    /**
     * Returns every pattern of the session organisation keyed by its ID as a string. The map is a
     * LinkedHashMap, so the order produced by the query is kept in the response.
     */
    private final Map<String, Object> listAllPatterns(AppContext ctx, Connection connection) throws SQLException, StatusException
    {
        Logger.logVerbose("Get list of signature portal document pattern.");
        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
        WorkflDocPattern example = new WorkflDocPattern();
        // Sorting by context first keeps the patterns of one context together, each group in index
        // order.
        example.setOrderBy("workflowContextId, wrkflContextIndex ASC");
        example.setOrgId(getSessionOrgId());

        Map<String, Object> resultMap = new LinkedHashMap<>();
        List<WorkflDocPattern> patterns = dao.findByExample(example, connection);
        if (patterns.isEmpty()) {
            // Empty {} will be returned
        } else {
            String localeStr = getLanguage();
            for (WorkflDocPattern pattern : patterns) {
                resultMap.put(pattern.getId().toString(), toPatternMap(pattern, localeStr, ctx, connection));
            }
        }
        return resultMap;
    }

    /**
     * A blank name maps to a null ID, which selects patterns with no context. A name that matches
     * no context raises a 404 carrying that name.
     */
    private final Map<String, Object> listPatternsByContext(String contextName, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
    {
        if (StringUtils.isBlank(contextName)) {
            Logger.logVerbose("Get list of signature portal document pattern which are not connected to a context.");
            return listPatternsForContext(null, ctx, connection);
        } else {
            Logger.logVerbose("Get list of signature portal document pattern for context " + contextName);
            WorkflowContext context = findContextByName(contextName, ctx, connection);
            if (context == null) {
                throw new ErrorCodeException("Could not find a context with name '" + contextName + "'.", 404, contextName);
            } else {
                return listPatternsForContext(context.getId(), ctx, connection);
            }
        }
    }

    private final Map<String, Object> listPatternsForContext(Long contextId, AppContext ctx, Connection connection) throws SQLException, StatusException
    {
        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
        WorkflDocPattern example = new WorkflDocPattern();
        example.setOrderBy("wrkflContextIndex ASC");
        example.setOrgId(getSessionOrgId());
        // With a null ID, setNullFields makes the query match rows whose context column is null
        // instead of leaving the context unconstrained. Otherwise only the given context's
        // patterns match, ordered by their index within it.
        if (contextId == null) {
            example.setNullFields(new String[] {"WorkflowContextId"});
        } else {
            example.setWorkflowContextId(contextId);
        }

        Map<String, Object> resultMap = new LinkedHashMap<>();
        List<WorkflDocPattern> patterns = dao.findByExample(example, connection);
        if (patterns.isEmpty()) {
            // Empty {} will be returned
        } else {
            String localeStr = getLanguage();
            for (WorkflDocPattern pattern : patterns) {
                resultMap.put(pattern.getId().toString(), toPatternMap(pattern, localeStr, ctx, connection));
            }
        }
        return resultMap;
    }

    /**
     * Loads the portfolio and runs the portfolio access check for the given step with the listing
     * right. It then lists the patterns of the portfolio's context, or the patterns without a
     * context if the portfolio has none.
     */
    private final Map<String, Object> listPatternsForPortfolio(Long portfolioId, Long stepId, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
    {
        WorkflPortfolio portfolio = getPortfolio(portfolioId, ctx, connection);
        hasPortfolioAccess(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList", true, true, ctx, connection);
        return listPatternsForContext(portfolio.getWorkflowContextId(), ctx, connection);
    }

    private final Map<String, Object> getPatternDetails(@NotNull Long docPatternId, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
    {
        Objects.requireNonNull(docPatternId, "Cannot retrieve details of WorkflowDocPattern. Given ID must not be null.");
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails", null, ctx, connection);

        Logger.logVerbose("Retrieving details of signature portal document pattern with ID '" + docPatternId + "'...");
        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
        WorkflDocPattern docPattern;
        try {
            // Lookup exceptions are reported as not found, the same as a missing row, so a bad ID
            // gives one kind of error either way.
            docPattern = dao.findById(docPatternId, connection);
        } catch (SQLException | StatusException e) {
            throw createItemNotFoundError("WorkflDocPattern", docPatternId, e);
        }
        if (docPattern != null) {
            return toPatternMap(docPattern, getLanguage(), ctx, connection);
        } else {
            throw itemNotFoundError("WorkflDocPattern", docPatternId);
        }
    }

    private final Map<String, Object> createPattern(AppContext ctx, Connection connection) throws ErrorCodeException, StatusException, SQLException
    {
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern", null, ctx, connection);

        Logger.logVerbose("Create new signature portal document pattern");
        // In create mode the pattern starts active with index 0 unless wrkflcontextindex is given.
        // The response map is built from the same object that was passed to insertBo.
        WorkflDocPattern dto = buildPatternFromRequest(false, ctx, connection);
        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
        try {
            dao.insertBo(dto, connection);
        } catch (BoException e) {
            throw createInternalError("Cannot insert workflow document pattern", e);
        }
        return toPatternMap(dto, getLanguage(), ctx, connection);
    }

    private final void updatePattern(@NotNull Long docPatternId, AppContext ctx, Connection connection) throws ErrorCodeException, StatusException, SQLException
    {
        Objects.requireNonNull(docPatternId, "Cannot update WorkflowDocPattern. Given ID must not be null.");
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern", null, ctx, connection);

        Logger.logVerbose("Updating WorkflowDocPattern with ID '" + docPatternId + "'...");
        WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
        WorkflDocPattern docPattern;
        try {
            // The existence check runs before the update, so an unknown ID yields not found
            // instead of an update that matches nothing.
            docPattern = dao.findById(docPatternId, connection);
        } catch (StatusException | SQLException e) {
            throw createItemNotFoundError("WorkflDocPattern", docPatternId, e);
        }
        if (docPattern == null) {
            throw itemNotFoundError("WorkflDocPattern", docPatternId);
        }

        // updq holds only the ID and selects the row to change. updv holds the new values read
        // from the request in update mode, including any invalid-field list.
        WorkflDocPattern updq = new WorkflDocPattern();
        updq.setId(docPatternId);
        WorkflDocPattern updv = buildPatternFromRequest(true, ctx, connection);
        try {
            dao.replaceBo(updv, updq, connection);
        } catch (BoException e) {
            throw createInternalError("Cannot update workflow document pattern", e);
        }
    }

    private final void updatePatternOrder(List<Long> docPatternIds, AppContext ctx, Connection connection) throws ErrorCodeException, StatusException, SQLException
    {
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern", null, ctx, connection);
        Logger.logVerbose("Update signature portal document pattern order.");
        // A null or empty list changes nothing.
        if (CollectionUtils.isNotEmpty(docPatternIds)) {
            WorkflowDocPatternDao dao = new WorkflowDocPatternDao(ctx, getAuthContext());
            int index = 0;
            for (Long id : docPatternIds) {
                WorkflDocPattern updq = new WorkflDocPattern();
                updq.setId(id);
                WorkflDocPattern updv = new WorkflDocPattern();
                // Indexes follow list order starting at 0, because index++ increments after use.
                // For the order [7, 3, 9], pattern 7 gets 0, pattern 3 gets 1 and pattern 9 gets
                // 2.
                updv.setIndex((long) index++);
                try {
                    dao.replaceBo(updv, updq, connection);
                } catch (BoException e) {
                    throw createInternalError("Cannot update workflow document pattern order", e);
                }
            }
        }
    }

    private final void deletePatterns(Long[] docPatternIds, AppContext ctx, Connection connection) throws ErrorCodeException, StatusException, SQLException
    {
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern", null, ctx, connection);
        // A null or empty array is not an error. The call logs and returns without touching the
        // database, but only after the access check has passed.
        if (ByteUtils.lengthOf(docPatternIds) == 0) {
            Logger.logVerbose("Cannot delete signature portal document pattern. Array of document pattern ids is null or empty.");
            return;
        }
        Logger.logVerbose("Delete signature portal document pattern with ID '" + Arrays.toString(docPatternIds) + "'");

        WorkflowDocPatternDao patternDao = new WorkflowDocPatternDao(ctx, getAuthContext());
        WorkflDocTmpltDao2 templateDao = new WorkflDocTmpltDao2(ctx, getAuthContext());
        WorkflDocumentDao2 workflowDocumentDao = new WorkflDocumentDao2(ctx, getAuthContext());
        PortfolioCleanupService portfolioService = new PortfolioCleanupService(ctx, getAuthContext());
        DocAccessDao docAccessDao = new DocAccessDao(ctx, getAuthContext());
        WorkflPfStepDao2 stepDao = new WorkflPfStepDao2(ctx, getAuthContext());

        // Used as the field list on the update-value objects below, which carry no pattern ID. The
        // error messages and the comment further down describe this as setting the pattern ID to
        // null.
        String[] whereFields = new String[] {"workflDocPatternId"};

        WorkflDocPattern example = new WorkflDocPattern();
        try {
            // All requested patterns are fetched in one IN query. IDs with no matching row are
            // simply absent from the result, and only when none match is a 500 raised.
            example.addInCondition("workflDocPatternId", 12, Arrays.asList(docPatternIds));
        } catch (BoException e) {
            throw new StatusException("Cannot set QBE pattern for workflDocPatternId in WorkflDocPattern pattern: " + e.getMessage(), e);
        }
        List<WorkflDocPattern> docPattern = patternDao.findByExample(example, connection);
        if (docPattern.isEmpty()) {
            throw new ErrorCodeException("Cannot delete document pattern. No document pattern found for documetn pattern id list: " + Arrays.toString(docPatternIds), 500);
        }
        // Patterns are processed one after another on the same connection, so a failure on a later
        // pattern comes after the changes already made for earlier ones.
        for (WorkflDocPattern pattern : docPattern) {
            Long docPatternId = pattern.getId();

            // Check related template documents
            WorkflDocTmplt docTemplate = new WorkflDocTmplt();
            // The template query matches this pattern's ID plus a condition object whose value is
            // set to 1. The same object then serves as the where part of the update.
            docTemplate.setDocPatternId(docPatternId);
            WorkflDocTmplt docTmpltCond = new WorkflDocTmplt();
            docTmpltCond.setValue(1L);
            docTemplate.setCondition(docTmpltCond);
            List<WorkflDocTmplt> templates = templateDao.findByExample(docTemplate, connection);
            // The update that clears the pattern reference is issued only when matching templates
            // exist.
            if (!templates.isEmpty()) {
                WorkflDocTmplt updv = new WorkflDocTmplt();
                updv.setFieldNames(whereFields);
                try {
                    templateDao.replaceBo(updv, docTemplate, connection);
                } catch (BoException | StatusException | SQLException e) {
                    throw new ErrorCodeException("Cannot update template document and set document pattern id (" + docPatternId + ") to null.", 500, e);
                }
            }

            // Get all documents with the given document pattern id.
            WorkflDocument docQuery = new WorkflDocument();
            docQuery.setDocPatternId(docPatternId);
            WorkflDocument docCondition = new WorkflDocument();
            // The document condition sets both value and status code to 1. The query object is
            // reused unchanged as the where part of the reference-clearing update further down.
            docCondition.setValue(1L);
            docCondition.setStatusCode(1L);
            docQuery.setCondition(docCondition);
            List<WorkflDocument> docs = workflowDocumentDao.findByExample(docQuery, connection);
            if (CollectionUtils.isNotEmpty(docs)) {
                // Get portfolios
                Set<Long> portfolioIds = docs.stream().map(WorkflDocument::getPortfolioId).collect(Collectors.toSet());
                WorkflPortfolio portfolioExample = new WorkflPortfolio();
                try {
                    portfolioExample.addInCondition("workflPortfolioId", 12, portfolioIds);
                } catch (BoException e) {
                    throw new StatusException("Cannot set QBE pattern for workflPortfolioId in WorkflPortfolio pattern: " + e.getMessage(), e);
                }
                List<WorkflPortfolio> portfolios = portfolioService.findByExample(portfolioExample, connection);

                // Add access to the documents for steps with an external signer
                for (WorkflPortfolio portfolio : portfolios) {
                    // Steps come in order for the portfolio, and the signers of each step are
                    // fetched separately.
                    List<WorkflPfStep> steps = stepDao.findOrderedByPortfolio(portfolio.getId(), connection);
                    for (WorkflPfStep step : steps) {
                        List<WflPfStepSigner> stepSigners = getStepSigners(step, portfolio.getId(), ctx, connection);
                        if (!stepSigners.isEmpty()) {
                            boolean hasExternalSigner = false;
                            for (WflPfStepSigner stepSigner : stepSigners) {
                                // The scan stops at the first signer whose type counts as
                                // external; one external signer is enough for the step.
                                if (new SignerType(stepSigner.getSignerType().intValue()).isExternal()) {
                                    hasExternalSigner = true;
                                    break;
                                }
                            }
                            if (hasExternalSigner) {
                                // All documents of the portfolio receive an entry for this step,
                                // not only those linked to the pattern. The access and sign flags
                                // for each entry come from the pattern being deleted.
                                List<WorkflDocument> documents = workflowDocumentDao.listByPortfolio(portfolio.getId(), false, connection);
                                for (WorkflDocument document : documents) {
                                    // Insert DocAccess entry for external access to this document
                                    docAccessDao.addAccess(portfolio.getId(), step.getId(), document.getId(), pattern.getExternDocAccess(), pattern.getExternDocSign(), false, connection);
                                }
                            }
                        }
                    }
                }

                // Set document pattern id of documents to null before deleting document pattern.
                WorkflDocument docUpdv = new WorkflDocument();
                docUpdv.setFieldNames(whereFields);
                try {
                    // docQuery still holds the pattern ID and condition, so the update applies to
                    // the same set of documents that the query above found.
                    workflowDocumentDao.replaceBo(docUpdv, docQuery, connection);
                } catch (BoException | StatusException | SQLException e) {
                    throw new ErrorCodeException("Cannot update workflow document and set document pattern id (" + docPatternId + ") to null.", 500, e);
                }
            }

            // Delete document pattern
            WorkflDocPattern patternToDelete = new WorkflDocPattern();
            patternToDelete.setId(docPatternId);
            // The pattern is deleted by ID. A deletion count of 0 is reported as not found and
            // stops the loop, leaving later patterns untouched.
            long deletionCount = patternDao.deleteBoCount(patternToDelete, connection);
            if (deletionCount == 0) {
                throw itemNotFoundError("WorkflDocPattern", docPatternId);
            }
        }
    }

    /**
     * Reads request parameters into a new pattern owned by the session organisation. In update
     * mode, active and index stay unset unless wrkflcontextindex supplies the index.
     */
    private final WorkflDocPattern buildPatternFromRequest(boolean isUpdate, AppContext ctx, Connection connection) throws ErrorCodeException, SQLException, StatusException
    {
        WorkflDocPattern dto = new WorkflDocPattern();
        dto.setOrgId(getSessionOrgId());
        if (!isUpdate) {
            dto.setActive(Boolean.TRUE);
            dto.setIndex(0L);
        }
        // The name may come from any of documentpatternname, shortname or name. A blank result is
        // a 400 in both modes.
        dto.setDocPatternName(getParameter("documentpatternname", "shortname", "name"));
        if (StringUtils.isBlank(dto.getDocPatternName())) {
            throw new ErrorCodeException("No name for document pattern given.", 400);
        }

        List<String> invalidParams = new ArrayList<>();

        String param = getParameter("workflowcontext");
        if (!StringUtils.isBlank(param)) {
            // Long.valueOf throws NumberFormatException on a non-numeric value. A context that
            // loadContext does not return is ignored, leaving the context unset.
            WorkflowContext workflowContext = loadContext(Long.valueOf(param), ctx, connection);
            if (workflowContext != null) {
                dto.setWorkflowContextId(workflowContext.getId());
            }
        }
        // In update mode an unset context, whether absent, blank or not found, is recorded as an
        // invalid field instead of failing the request.
        if (isUpdate && dto.getWorkflowContextId() == null) {
            invalidParams.add("workflowContextId");
        }
        param = getParameter("wrkflcontextindex");
        if (!StringUtils.isBlank(param)) {
            // Overrides the index 0 set in create mode; Long.valueOf throws on non-numeric text.
            dto.setIndex(Long.valueOf(param));
        }

        dto.setNote(getParameter("note"));
        if (isUpdate && StringUtils.isBlank(dto.getNote())) {
            invalidParams.add("note");
        }

        // Boolean.valueOf returns true only for "true" in any letter case, so a missing or
        // misspelt parameter gives false.
        dto.setSeparateUpload(Boolean.valueOf(getParameter("separateupload")));
        dto.setExternDocAccess(Boolean.valueOf(getParameter("externdocaccess")));
        dto.setExternDocSign(Boolean.valueOf(getParameter("externdocsign")));

        String paramColor = getParameter("uploadbgcolor");
        if (!StringUtils.isValidColor(paramColor)) {
            // An invalid color code is no error; the color is left unset.
            Logger.logInfo("Invalid background color code '" + paramColor + "' for document pattern '" + dto.getDocPatternName() + "'. Using default value.");
            // The color is listed as invalid in both modes, but the list is attached to the
            // pattern only in update mode.
            invalidParams.add("uploadbgcolor");
        } else {
            dto.setUploadBgColor(paramColor);
        }

        // In create mode the invalid-field list is discarded, so a create request never carries
        // invalid fields.
        if (isUpdate && !invalidParams.isEmpty()) {
            dto.setInvalidFields(invalidParams.toArray(new String[0]));
        }

        return dto;
    }

    private final Map<String, Object> toPatternMap(WorkflDocPattern pattern, String localeStr, AppContext ctx, Connection connection) throws SQLException, StatusException
    {
        // Starts from the inherited metadata map and adds the name under two keys, matching the
        // parameter names the request side accepts.
        Map<String, Object> resMap = getMetaDataMap(pattern);
        resMap.put("name", pattern.getDocPatternName());
        resMap.put("documentpatternname", pattern.getDocPatternName());

        // Set workflow context data
        WorkflowContext context = null;
        if (pattern.getWorkflowContextId() != null) {
            WorkflowContextDao contextDao = new WorkflowContextDao(ctx, getAuthContext());
            // The context is looked up once per pattern, so listing patterns that have contexts
            // costs one extra query each. The lookup is scoped to the session organisation.
            context = contextDao.findById(pattern.getWorkflowContextId(), getSessionOrgId(), connection);
        }
        if (context != null) {
            resMap.put("contextname", context.getShortName());
            resMap.put("contextid", context.getId());
        } else {
            // Both keys are always present and set to null when there is no context or it was not
            // found, so clients see a stable shape.
            resMap.put("contextname", null);
            resMap.put("contextid", null);
        }
        return resMap;
    }

    @Override
    public String getAppName(AppContext ctx, Connection connection)
    {
        return buildAppName(ctx, connection);
    }

    @Override
    public StringBuilder buildPage()
    {
        // The create/update dialog template always comes first. With one path parameter the
        // details template and the rendered single result follow; otherwise the result map is
        // rendered as a list under workflow_document_pattern.
        final StringBuilder buffer = new StringBuilder(readTemplate("pattern/pattern_workflow_document_pattern_create_update_dialog.html"));
        if (getParamCount() == 1) {
            buffer.append(readTemplate("pattern/pattern_workflow_document_pattern_details.html"));
            StringUtils.appendValue(buffer, renderTemplate(result), false);
        } else {
            buffer.append(renderMap(result, "workflow_document_pattern", true));
        }
        return buffer;
    }

}
