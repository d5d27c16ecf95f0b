/*
 * Serves the current organization's procuration supplement patterns (short name, display name,
 * sort index) over GET, PUT and DELETE, choosing the operation from the path depth and request
 * parameters. Each operation checks a permission first. It then reads or writes pattern rows
 * through ProcurePatternDao and their generic user group links through ProcureGroupMapper. Read,
 * create and update operations store their map in the inherited result field, and render() later
 * turns that map into a details page at depth one or a list page otherwise, so rendering must
 * follow handling.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles procuration supplement patterns.
 *
 */
public class ProcurationSupplementHandler extends BaseWorkflowProtocolResource {

    @Override
    protected Set<Integer> getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected void handleGet(AppContext context, Connection dbConnection)
            throws SQLException, StatusException, ErrorCodeException {
        // Depth two or more answers per portfolio or per user, depth one returns one pattern by
        // its resource id, depth zero lists the organization's patterns, and only a negative depth
        // reaches the invalid path error.
        if (getPathDepth() >= 2) {
            final Long portfolioId = getLongParam("Portfolio");
            final Long stepId = getLongParam("WorkflowStep");

            // Only external sessions that send both Portfolio and WorkflowStep take this route,
            // whose outcome also depends on the externprocurabbrv flag. Every other caller first
            // resolves the current user id.
            if (portfolioId != null && stepId != null && AbstractServerSession.isExternalSession(this.accessChecker)) {
                result = showPatternDetails(portfolioId, stepId, context, dbConnection);
            } else {

                // The user id may be null. A portfolio id takes precedence over it, and with
                // neither present the request fails as a bad request.
                final Long userId = getCurrentUserId(false, context, dbConnection);

                if (portfolioId != null) {
                    // stepId can still be null here, because only portfolioId was tested.
                    result = updateDetailsAndList(portfolioId, stepId, userId, context, dbConnection);
                }
                else if (userId != null) {
                    result = getUserProcurationDetails(userId, context, dbConnection);
                } else {
                    throw badRequest("Cannot get procuration suplement pattern. userIdId is null or was not found.");
                }
            }
        } else if (getPathDepth() == 1) {
            final Long patternId = getLongParam(getResourceParamName());
            result = getPatternDetails(patternId, context, dbConnection);
        } else if (getPathDepth() == 0) {
            result = listAbbreviations(context, dbConnection);
        } else {
            throw invalidPathException();
        }
    }

    @Override
    protected void handlePut(AppContext context, Connection dbConnection)
            throws SQLException, StatusException, ErrorCodeException {
        // At depth zero, a present order parameter means a reorder, which leaves result untouched.
        // Without it a new pattern is created from the request parameters.
        if (getPathDepth() == 1) {
            Long id = getLongParam(getResourceParamName());
            result = updatePattern(id, context, dbConnection);
        } else if (getPathDepth() == 0) {
            if (hasParam("order")) {
                List<Long> order = getListParam("order");
                reorderPatterns(order, context, dbConnection);
            } else {
                result = createPattern(context, dbConnection);
            }
        } else {
            throw invalidPathException();
        }
    }

    @Override
    protected void handleDelete(AppContext context, Connection dbConnection)
            throws SQLException, StatusException, ErrorCodeException {
        if (getPathDepth() == 1) {
            // A null or empty id array still passes the permission check in deletePatterns but
            // deletes nothing.
            Long[] ids = getParamLongArray(0);
            deletePatterns(ids, context, dbConnection);
        } else {
            throw invalidPathException();
        }
    }

    private final Map<String, Object> listAbbreviations(AppContext context, Connection dbConnection)
            throws ErrorCodeException, SQLException, StatusException {
        // Besides the access right, the caller must hold the workflow starter role.
        requireAccessRights("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), context);

        return listAllPatterns(context, dbConnection);
    }

    /**
     * No access check happens here, so every caller checks rights before calling. The query is
     * limited to the current organization and sorted by procurePttrnIndex ascending, and the
     * LinkedHashMap keeps that order. For example, ids 7 (index 0) and 3 (index 1) give {"7": ...,
     * "3": ...}.
     */
    private final Map<String, Object> listAllPatterns(AppContext context, Connection dbConnection)
            throws SQLException {

        WflProcurePttrn example = new WflProcurePttrn();
        example.setOrgId(getOrgId());
        example.setOrderBy("procurePttrnIndex ASC");

        ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());

        List<WflProcurePttrn> descriptions = dao.findByExample(example, dbConnection);

        Map<String, Object> dtos = new LinkedHashMap<>();

        for (WflProcurePttrn p : descriptions) {
            dtos.put(p.getId().toString(), toPatternMap(p));
        }

        return dtos;
    }

    private final Map<String, Object> getUserProcurationDetails(Long userId, AppContext context, Connection dbConn)
            throws ErrorCodeException, SQLException, StatusException {
        // A user reading their own patterns skips the check. Reading another user's patterns
        // requires the abbreviation list right unless that right is listed as exempt.
        if (!userId.equals(getSessionUserId())) {
            requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", null, context, dbConn);
        }

        return fetchDetailsByPortfolio(userId, context, dbConn);
    }

    private final Map<String, Object> updateDetailsAndList(Long portfolioId, Long workflowStepId, Long userId,
                                                           AppContext context, Connection dbConnection)
            throws ErrorCodeException, SQLException, StatusException {
        final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, dbConnection);
        // The portfolio details right is checked for this portfolio and step. With no user id the
        // full organization list is returned, otherwise the user's own patterns.
        hasPortfolioAccess(portfolio, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, context, dbConnection);

        if (userId == null) {
            return listAllPatterns(context, dbConnection);
        } else {
            return fetchDetailsByPortfolio(userId, context, dbConnection);
        }
    }

    private final Map<String, Object> showPatternDetails(Long portfolioId, Long workflowStepId, AppContext context, Connection dbConnection) throws ErrorCodeException, SQLException, StatusException {
        final WorkflPortfolio portfolio = getPortfolio(portfolioId, context, dbConnection);
        hasPortfolioAccess(portfolio, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, context, dbConnection);

        final WorkflowConf flags = getWorkflowConf(getOrgId(), context, dbConnection);
        // If the workflow configuration lacks the externprocurabbrv flag, the existing result
        // field is returned unchanged and no pattern list is built for the external caller.
        if (!flags.isFlagSet("externprocurabbrv")) {
            return result;
        }

        return listAllPatterns(context, dbConnection);
    }

    private final Map<String, Object> fetchDetailsByPortfolio(final Long userId, AppContext context, Connection dbConn)
            throws ErrorCodeException, SQLException, StatusException {
        // The user's patterns come from the session registry's signing data source rather than
        // from the DAO, so context and dbConn are not used here.
        return SecPkiSessionRegistry.getInstance().getSigningDataSource().getProcurePatterns(userId);
    }

    private final Map<String, Object> getPatternDetails(Long patternId, AppContext context, Connection dbConnection)
            throws ErrorCodeException, SQLException, StatusException {
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails", null, context, dbConnection);
        WflProcurePttrn procuration = loadPattern(patternId, context, dbConnection);

        final Map<String, Object> dto = toPatternMap(procuration);
        final Long orgId = getOrgId();
        final ProcureGroupMapper groupLinkDao = new ProcureGroupMapper(context, getDbConfig());
        // Each link names a generic user group, and every linked group must belong to the caller's
        // organization, or the whole request fails with a conflict. The genericgroups entry maps
        // group id strings to group maps.
        List<WflProcureGrps> groupIds = groupLinkDao.findMappingsByProcureId(patternId, dbConnection);
        if (!groupIds.isEmpty()) {
            Map<String, Object> subDtos = new HashMap<>();
            for (WflProcureGrps link : groupIds) {
                final GenericUserGroup group = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findById(link.getGenericUserGroupId(), dbConnection);
                if (!group.getOrgId().equals(orgId)) {
                    throw conflictError(
                            "Cannot get procuration abbreviation details as it is linked to another group of a different org.");
                }

                Map<String, Object> subDto = genericUserGroupToMap(group, dbConnection);
                subDtos.put(link.getGenericUserGroupId().toString(), subDto);
            }
            dto.put("genericgroups", subDtos);
        } else {
            // The key is stored even when no links exist, so the details page still finds a
            // genericgroups entry.
            dto.put("genericgroups", null);
        }

        return dto;
    }

    private final Map<String, Object> createPattern(AppContext context, Connection dbConnection)
            throws ErrorCodeException, StatusException, SQLException {
        // Without the create right the request fails with status 403, and the message names the
        // user.
        if (!accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation", context, dbConnection)) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create procuration supplement.", 403);
        }

        // Passing false makes the new pattern start with index 0 until a reorder assigns
        // positions.
        WflProcurePttrn dMap = buildPatternFromRequest(false);

        // insert to db
        ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());
        try {
            dao.insert(dMap, dbConnection);
        } catch (BoException boException) {
            // The exception's string form is appended directly to the conflict message.
            throw conflictError("Could not insert procuration supplement" + boException);
        }

        return toPatternMap(dMap);
    }

    private final Map<String, Object> updatePattern(Long id, AppContext context, Connection dbConnection)
            throws ErrorCodeException, StatusException, SQLException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", context, dbConnection)) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to update procuration supplement.", 403);
        }

        // When genericgroupids is present or the update parameter equals genericgroups, only the
        // group links are replaced, and shortname validation is skipped.
        String suffix = getParamByNames(new String[]{"update"});

        if (hasParam("genericgroupids") || "genericgroups".equals(suffix)) {
            return updateGenericGroups(id, context, dbConnection);
        }

        // Loading by id and organization ties the update to the caller's organization, while the
        // update condition below matches on id alone.
        WflProcurePttrn procuration = loadPattern(id, context, dbConnection);

        WflProcurePttrn dMap = buildPatternFromRequest(true);

        final WflProcurePttrn example = new WflProcurePttrn();
        example.setId(procuration.getId());

        final ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());
        try {
            dao.update(dMap, example, dbConnection);
        } catch (BoException boException) {
            throw conflictError("Could not update procuration supplement" + boException);
        }

        // The returned map is built from the request values, not from the row read back after the
        // update.
        return toPatternMap(dMap);
    }

    /**
     * Update pattern index from id list
     *
     * @param orderIds   the ordered id list
     * @param context    the app context request
     * @param dbConnection db connect
     * @throws ErrorCodeException when an error occurs
     */
    private final void reorderPatterns(List<Long> orderIds, AppContext context, Connection dbConnection)
            throws ErrorCodeException, StatusException, SQLException {
        requireAccessUnlessListed("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", null, context, dbConnection);
        Logger.logVerbose("Update signature portal procuration abbreviation pattern order.");
        if (CollectionUtils.isNotEmpty(orderIds)) {
            ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());
            // Positions in the list become indexes. For example, order [12, 5, 9] sets 12 to 0, 5
            // to 1 and 9 to 2. The organization condition keeps ids of other organizations from
            // changing, and ids that are not listed keep their old index.
            int index = 0;
            for (Long id : orderIds) {
                WflProcurePttrn toConditions = new WflProcurePttrn();
                toConditions.setId(id);
                toConditions.setOrgId(getOrgId());

                WflProcurePttrn toUpdates = new WflProcurePttrn();
                toUpdates.setProcurePttrnIndex(Long.valueOf(index++));
                try {
                    dao.update(toUpdates, toConditions, dbConnection);
                } catch (BoException boException) {
                    // The first failing update aborts the loop, so ids earlier in the list already
                    // carry their new index.
                    throw wrapError("Cannot update procuration abbreviation pattern order", boException);
                }
            }
        }
    }

    private final Map<String, Object> updateGenericGroups(Long id, AppContext context, Connection dbConn)
            throws ErrorCodeException, SQLException, StatusException {
        List<Long> groupIds = getListParam("genericgroupids");

        WflProcurePttrn procuration = loadPattern(id, context, dbConn);

        final ProcureGroupMapper groupLinkDao = new ProcureGroupMapper(context, getDbConfig());
        // Links are replaced wholesale: every existing link is deleted first, then one mapping is
        // created per given id, so an empty or missing list clears all links.
        groupLinkDao.deleteByProcureId(procuration.getId(), dbConn);
        if (CollectionUtils.isNotEmpty(groupIds)) {
            for (Long groupId : groupIds) {
                groupLinkDao.createMapping(procuration.getId(), groupId, dbConn);
            }
        }

        // The returned map holds only the pattern fields, not the new group links.
        return toPatternMap(procuration);
    }

    private final void deletePatterns(Long[] procAbbrvIds, AppContext context, Connection dbConnection)
            throws ErrorCodeException, StatusException, SQLException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation", context, dbConnection)) {
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to delete procuration supplement.", 403);
        }

        if (procAbbrvIds != null && procAbbrvIds.length >= 1) {
            ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());
            final ProcureGroupMapper groupLinkDao = new ProcureGroupMapper(context, getDbConfig());
            for (Long id : procAbbrvIds) {
                // Loading first ties each id to the caller's organization. Its links are removed
                // before the pattern row, so no mapping is left pointing at a deleted pattern.
                WflProcurePttrn procurationAbbreviation = loadPattern(id, context, dbConnection);
                groupLinkDao.deleteByProcureId(id, dbConnection);
                dao.delete(procurationAbbreviation, dbConnection);
            }
        }
    }

    private final WflProcurePttrn loadPattern(Long id, AppContext context, Connection dbConnection)
            throws ErrorCodeException, SQLException, StatusException {
        // A missing id fails as a bad request before any database access.
        if (id == null) {
            throw badRequest("Cannot get procuration suplement pattern. procAbbrvId is null.");
        }

        Long orgId = getOrgId();

        ProcurePatternDao dao = new ProcurePatternDao(context, getDbConfig());
        return dao.findByIdAndOrg(id, orgId, dbConnection);
    }

    /**
     * Both create and update require a non-blank shortname. The organization always comes from the
     * session, never from the request.
     */
    private final WflProcurePttrn buildPatternFromRequest(boolean update) throws ErrorCodeException {
        String shortName = getParamByNames(new String[]{"shortname"});
        if (StringUtils.isBlank(shortName)) {
            throw badRequest("Shortname for procuration supplement is null.");
        }

        WflProcurePttrn dMap = new WflProcurePttrn();
        dMap.setOrgId(getOrgId());
        dMap.setShortName(shortName);

        String displayName = getParamByNames(new String[]{"displayname"});
        // on update, a blank display name is reset to null
        if (update && StringUtils.isBlank(displayName)) {
            // Naming displayName as a null field makes the update write null to that column,
            // rather than skipping an unset field.
            dMap.setNullFields(new String[]{"displayName"});
        } else {
            dMap.setDisplayName(displayName);
        }

        if (!update) {
            // Only creation sets the index. On update the index stays unset on the object, and
            // reorderPatterns is the operation that assigns sort positions.
            dMap.setProcurePttrnIndex(Long.valueOf(0));
        }

        return dMap;
    }

    @Override
    public String getAppName(AppContext context, Connection dbConnection) {
        return super.getAppName(context, dbConnection);
    }

    @Override
    public StringBuilder render() {
        // Depth one shows a single pattern with its groups, and every other depth shows the list.
        if (getPathDepth() == 1) {
            return buildDetailsPage();
        } else {
            return buildListPage();
        }
    }

    private final StringBuilder buildDetailsPage() {
        final StringBuilder template = super.loadTemplate("pattern/pattern_procuresppl_details.html");

        // The top-level result values are turned into strings and merged into the details template
        // first.
        StringUtils.appendTo(template, toStringMap(result));

        // The genericgroups entry holds the map built by getPatternDetails, and it may be null
        // when the pattern has no linked groups.
        StringBuilder gridAreas
                = DataTableRenderer.render(this, (Map<String, Object>) result.get("genericgroups"));

        Map<String, String> values = new HashMap<>();
        // The grid's header placeholders are filled with translated texts looked up by their text
        // ids.
        values.put("%genUserGroupListHeader%", getTranslatedText("50011875"));
        values.put("%assignGenUserGroupHeader%", getTranslatedText("50010799"));
        StringUtils.replaceTokens(gridAreas, values, false);

        // The rendered grid replaces the %genericgroupsitem% placeholder in the template.
        Map<String, String> placeholders = Collections.singletonMap("%genericgroupsitem%", gridAreas.toString());
        return StringUtils.replaceTokens(template, placeholders, false);
    }

    /**
     * Pattern maps go through the shared business logic conversion, so list, details, create and
     * update responses share one field layout.
     */
    private static Map<String, Object> toPatternMap(WflProcurePttrn pattern) {
        return BusinessLogic.boToMap(pattern);
    }

    private final StringBuilder buildListPage() {
        // The list page renders the result map with the procuresppl template key.
        return renderTemplate(result, "procuresppl", true);
    }
}
