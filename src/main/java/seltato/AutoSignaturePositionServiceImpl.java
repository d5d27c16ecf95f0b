/*
 * Manages automatic signature positions for an organization and turns them into PDF annotations.
 * Every write (update, reorder, save, delete) goes through autoSigPosDao and then clears the
 * session-scoped annotation cache, so findSignatures rebuilds its result on the next call.
 * findSignatures reads positions through listPositionsByOrg, which drops positions whose template
 * reports itself active. It then hands them to SignatureAnnotationBuilder and caches the list per
 * document and organization. Signer names are checked against signerUserDao before positions are
 * saved or updated.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class AutoSignaturePositionServiceImpl implements AutoSignaturePositionService {
    
    /**
     * Passed, together with connection, to SignatureAnnotationBuilder when annotations are built.
     */
    @Injectable
    private AppContext sigAppContext;
    @Injectable
    private Connection connection;
    /**
     * Session that the signature cache is bound to; see signatureCache.
     */
    @Injectable
    private AbstractServerSession dbContext;
    
    @Injectable
    private AutoSigPosService autoSigPosDao;
    @Injectable
    private WorkflowTemplateRepository workflowTemplateDao;
    @Injectable
    private WorkflPortfolioStepService workflowStepDao;
    @Injectable
    private IdProfileLookup userProfileDao;
    @Injectable
    private SecSignIdService2 signerUserDao;

    @Override
    @NotNull
    public AutoSigPos findPosition(@NotNull Long id) throws DaoException {
        return autoSigPosDao.findPosition(id);
    }
    
    @Override
    public void updatePosition(@NotNull Long id, @NotNull AutoSigPos autoSigPos, boolean keepSignerName, @NotNull final Long orgId) throws DaoException, ErrorCodeException {
        // The signer is looked up only when a name is given, so a position with a blank signer
        // name is written without any lookup.
        if (!StringUtils.isBlank(autoSigPos.getSignerName())) {
            assertSignerUserExists(autoSigPos.getSignerName(), orgId);
        }
        autoSigPosDao.updateAutoSigPos(id, autoSigPos, keepSignerName);
        
        // Cached annotations were built from the old position data, so they are dropped after
        // every change.
        clearCache();
    }
    
    @Override
    public void reorderPositions(@NotNull final List<Long> idList, @NotNull final Long orgId) throws ErrorCodeException, DaoException {
        int sortOrder;

        // A null or empty list is rejected with code 400 before any update runs.
        if (CollectionUtils.isNullOrEmpty(idList)) {
            throw new ErrorCodeException("A valid ID list for the order of the AutoSigPositions needs to be provided", 400);
        }

        // The first ID gets the highest sort order and the last gets 0; for [7, 3, 9] the orders
        // are 2, 1 and 0.
        sortOrder = idList.size() - 1;
        for (Long idnum : idList) {
            final AutoSigPos searchPosition = new AutoSigPos();
            searchPosition.setId(idnum);

            AutoSigPos pos2Save;
            pos2Save = new AutoSigPos();
            pos2Save.setSortOrder(Long.valueOf(sortOrder));
            // Each ID goes through updatePosition, so the cache is cleared once per entry.
            this.updatePosition(idnum, pos2Save, true, orgId);
            sortOrder--;
        }

    }
    
    @Override
    public void savePosition(@NotNull final AutoSigPos autoSigPos, @NotNull final Long orgId) throws ErrorCodeException, DaoException, StatusException {
        // Check Mandatory fields
        if (StringUtils.isBlank(autoSigPos.getSearchText())) {
            throw new ErrorCodeException("The Search Text can not be empty! Please specify a valid Keyword for the automatic signature position", 400);
        }

        final AutoSigPos queryPosition = new AutoSigPos();

        // When a signer is named, it must exist in the organization, and its first and last names
        // are copied from the merged profile onto the position before saving.
        if (!StringUtils.isBlank(autoSigPos.getSignerName())) {
            assertSignerUserExists(autoSigPos.getSignerName(), orgId);
            final IdProfile profile = this.userProfileDao.findIdProfileMerged(autoSigPos.getSignerName(), orgId, false);
            autoSigPos.setSignerFirstName(profile.getFirstName());
            autoSigPos.setSignerLastName(profile.getLastName());
        }

        // set right orgid
        queryPosition.setOrgId(orgId);
        // The new position takes the current count of positions in the organization as its sort
        // order, for example 3 when 3 positions exist.
        final long count = autoSigPosDao.countPositions(queryPosition);

        // Insert AutoSignaturePosition
        autoSigPos.setSortOrder(count);
        autoSigPosDao.saveAutoSigPos(autoSigPos);
        clearCache();
    }
    
    @Override
    public void deletePositions(@NotNull final Set<Long> idSet) throws ErrorCodeException, DaoException {
        if (CollectionUtils.isNullOrEmpty(idSet)) {
            // A null or empty set is refused with code 500, and nothing is deleted.
            throw new ErrorCodeException("At least one ID must be provided to delete AutoSigPositions", 500);
        }
        autoSigPosDao.deleteAutoSigPos(idSet);
        clearCache();
        
    }

    
    @Override
    public void fillParameters(@NotNull final AutoSigPos sigPos, @NotNull final Map<String, Object> urlParameters, @NotNull final Long orgId) throws SQLException, ErrorCodeException {
       
        // templateid
        if (sigPos.getTemplateId() != null) {
            // A missing template or step, or a step without template signers, ends the call with
            // code 500 rather than leaving a parameter out; urlParameters may already hold
            // templateid when the step check fails.
            final WorkflowTemplate template = workflowTemplateDao.getWorkflowTemplate(sigPos.getTemplateId(), orgId);
            if (template == null) {
                throw new ErrorCodeException("No Template with the specified ID was found: templateId: " + sigPos.getTemplateId(), 500);
            }
            urlParameters.put("templateid", template.getTemplateId());
        }

        // workflowstepid
        // get templateSignerId from workflowStepId
        if (sigPos.getWorkflowStepId() != null) {
            final WorkflowStep step = workflowStepDao.getWorkflowStep(sigPos.getWorkflowStepId());
            if (step == null) {
                throw new ErrorCodeException("No WorkflowStep with the specified ID was found: workflowStepId: "
                        + sigPos.getWorkflowStepId(), 500);
            }

            // Only the first signer returned for the step supplies the workflowstepid value.
            Optional<WorkflStepSigner> sigOp = workflowStepDao.listTemplateSigners(step).stream().findFirst();
            if(sigOp.isPresent()) {
                urlParameters.put("workflowstepid", sigOp.get().getTemplateSignerId());
            } else {
                throw new ErrorCodeException("No WorkflStepSigner for the specified WorkflowStep was found: workflowStepId: " + sigPos.getWorkflowStepId(), 500);
            }
            
        }
    }

    @Override
    @NotNull
    public List<AutoSigPos> listPositionsByOrg(@NotNull Long orgId) throws ErrorCodeException {
        List<AutoSigPos> results;
        try {
            results = autoSigPosDao.getAutoSigPositions(orgId);
        } catch (DaoException daoExc) {
            // DAO failures are rewrapped with the organization ID in the message, so callers see
            // only ErrorCodeException.
            throw new ErrorCodeException("AutoSigPositions for the specified orgID could not be read: orgID " + orgId + ": " + daoExc.getMessage(), daoExc);
        }
        
        return filterByTemplateStatus(results);
    }

    @Override
    public List<TextAnnotation> findSignatures(PdfDocument2 doc, String headerColor, WorkflowContext context, Long userId, Long orgId) {
        String docIds;
        // With document IDs, this part of the key is both IDs hex-encoded and joined by a comma;
        // otherwise the header color is used in their place.
        if (doc.getIdFirst() != null) {
            docIds = HexUtil.encode(doc.getIdFirst()) + "," + HexUtil.encode(doc.getIdSecond());
        } else {
            docIds = headerColor;
        }
        
        // orgId is appended without a separator, for example header color ff0000 and org 12 give
        // ff000012.
        String cacheKey = docIds + orgId.toString();
        // A null result means a cache miss.
        List<TextAnnotation> signatures = getCachedSignatures(cacheKey);
        if (signatures != null) {
            return signatures;
        }
        
        try {
            signatures = SignatureAnnotationBuilder.buildSignaturesForPositions(listPositionsByOrg(orgId), doc, headerColor, context, orgId, userId, sigAppContext, connection);
            // A null build result is cached as an empty list, so later calls return an empty list
            // while this call returns null. On any exception it is logged, nothing is cached and
            // null is returned.
            cacheSignatures(cacheKey, signatures != null ? signatures : new ArrayList<>());
        } catch (Exception e) {
            Logger.logException(e);
        }
        return signatures;
    }

    /**
     * Removes elements from the given list of {@link AutoSigPos}s that are linked to a template
     * for which {@link WorkflowTemplate#isActive()} returns {@code TRUE}.
     * 
     * @param autoSigPosList A {@link List} of {@link AutoSigPos}s to filter.
     * @return A new list containing only the elements of autoSigPosList that are not referencing such a {@link WorkflowTemplate}.
     */
    @NotNull
    private final List<AutoSigPos> filterByTemplateStatus(@NotNull final List<AutoSigPos> autoSigPosList) throws ErrorCodeException {
        final Set<Long> templateIdList = autoSigPosList.stream()
                .map(AutoSigPos::getTemplateId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // When no position references a template, the input list itself is returned and no
        // template query runs.
        if (CollectionUtils.isNullOrEmpty(templateIdList)) {
            return autoSigPosList;
        }

        final List<WorkflowTemplate> templates = workflowTemplateDao.getWorkflowTemplates(templateIdList);

        // Keeps the IDs of templates whose isActive is Boolean.TRUE; if it is false or null, their
        // positions stay in the result.
        List<Long> inactiveTemplateIds = templates.stream()
                .filter(template -> Boolean.TRUE.equals(template.isActive()))
                .map(Entity::getId)
                .collect(Collectors.toList());

        return autoSigPosList.stream()
                .filter(p -> !inactiveTemplateIds.contains(p.getTemplateId()))
                .collect(Collectors.toList());
    }

    /**
     * Asserts that a signer user with the name {@code signerName} exists in the organization with ID {@code orgId}.
     * 
     * @param signerName The name of the signer user.
     * @param orgId The ID of the organization.
     * @throws ErrorCodeException If the signer user could not be found
     */
    private final void assertSignerUserExists(@NotNull final String signerName, @NotNull final Long orgId) throws ErrorCodeException {
        if (signerUserDao.getSecSignIdByName(signerName, orgId, false) == null) {
            throw new ErrorCodeException("AutoSigPositions could not be created. The assigned SecSignUser could not be found: " + signerName, 400);
        }
    }
    
    @NotNull
    private final Cache<String, AnnotationList> signatureCache() {
        // The cache is per session, bound to dbContext and the interface class, and keyed by the
        // string built in findSignatures.
        return CacheManager.getInstance().sessionCacheFor(AutoSignaturePositionService.class, dbContext, String.class, AnnotationList.class);
    }
    
    private final List<TextAnnotation> getCachedSignatures(final String key) {
        // Returns null rather than an empty list on a miss, which lets findSignatures tell a miss
        // from a cached empty result.
        return signatureCache().getOptional(key).orElse(null);
    }
    
    private final void cacheSignatures(final String key, List<TextAnnotation> signatures) {
        signatureCache().put(key, AnnotationList.fromList(signatures));
    }
    
    @Override
    public void clearCache() {
        // Clears every entry in this session cache, for all documents and organizations, not only
        // the changed organization's.
        signatureCache().clear();
    }
}
