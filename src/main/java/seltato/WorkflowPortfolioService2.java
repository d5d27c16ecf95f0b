/*
 * Builds the signature portal's lists of workflow portfolios and their detail maps, and applies
 * portfolio status changes with their side effects. Lists come from query-by-example patterns,
 * which are portfolio, manager, observer and step-signer patterns linked through parent, union and
 * IN sub-patterns. These run through PortfolioCleanupService.findByPattern and are filtered in
 * memory; getPortfolioDetails then turns each portfolio into a map keyed by its ID string. A
 * status change goes through changePortfolioHistory, which marks the step processed, updates the
 * portfolio row and writes history, then runs closures, mails and approval cleanup in that order.
 * All queries share the injected connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Most methods take the org from the injected session through getOrgId. Only buildPortfolioDetails
 * and findPortfolios receive it as an argument, and findPortfolios still resolves the UserId with
 * the session org.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPortfolioService2 implements WorkflowPortfolioService {

    /**
     * Passed as context to org name lookups, to document filtering in PortfolioZipBuilder, to the
     * session authenticate check and to the annotation DAO constructor.
     */
    @Injectable
    private AppContext orgService;

    /**
     * Shared by every DAO and service call in this class; no method here commits, rolls back or
     * closes it.
     */
    @Injectable
    private Connection connection;

    @Injectable
    private WorkflowConfigService2 workflowConfigs;

    /**
     * Maps a user account and org to a SecSignID. A null SecSignID makes toDetailMaps fail, and it
     * leaves findSignablePortfolios without the user-name signer branch.
     */
    @Injectable
    private SecSignIdService2 secSignIdResolver;

    /**
     * Supplies named user info maps and profile data; in submitPortfolioData, any failure of these
     * lookups is swallowed per group of keys.
     */
    @Injectable
    private IdProfileLookup userDetailsProvider;

    @Injectable
    private SecSignSession sessionContext;

    @Injectable
    private UserIdService userIdResolver;

    /**
     * Adds group-based union branches for a SecSignID to the given patterns. Its boolean result
     * decides whether the user-only pattern is added as one more branch or is used alone.
     */
    @Injectable
    private UserAccessChecker unionPatternBuilder;

    /**
     * Runs the per-portfolio document right check in getPortfolioDetails and the blocked-step
     * check in filterPendingPortfolios.
     */
    @Injectable
    private DataProcessRightChecker pendingViewFilter;

    @Injectable
    private DataAccessChecker accessChecker;

    @Injectable
    private UserGroupRepository userGroupService;

    /**
     * Central step helper: it finds the current step and builds step data and detail maps. It also
     * reads the annotations of each step and finds the next step for the next-signer view.
     */
    @Injectable
    private WorkflPortfolioStepService stepSignerService;

    @Injectable
    private WorkflowTemplateRepository workflowTemplateService;

    @Injectable
    private StepRightsService authCheckService;

    @Injectable
    private WorkflPortfolioDao portfolioLoader;

    @Injectable
    private ContactDirGroupService contactDirService;

    /**
     * Does the actual portfolio loading for both getPortfolio overloads, given the session org and
     * the session.
     */
    @Injectable
    private WorkflowPortfolioService4 portfolioFetcher;

    /**
     * Its getSettings result collects portfolios under their current step.
     * addPortfolioToCollection adds entries, and changePortfolioHistory removes the entry of the
     * processed step.
     */
    @Injectable
    private SettingsProvider collectionService;

    @Injectable
    private WorkflowHistoryService historyRecorder;

    /**
     * Sends closure mails and portfolio status mails from callClosures.
     */
    @Injectable
    private WorkflowMailService closureNotifier;
    /**
     * Data-access right checked whenever a caller asks for the portfolio list of a user other than
     * themselves.
     */
    private static final String PERMISSION_REQUIRED1 = "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList";
    /**
     * Operation names handed to the session authenticate check in getPortfoliosData; a true result
     * lets the caller see the org-wide list instead of only their own.
     */
    private static final String[] permittedOperations = {"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList"};

    /**
     * Returns the detail map of the portfolios that userId started, created, manages or observes,
     * depending on the flags. No logged-in account yields error 401, and a different or null
     * userId triggers the data-access check first. Example: account 7 asking for userId 7 skips
     * the check, while userId null does not, because 7.equals(null) is false.
     */
    @Override
    public Map<String, Object> getPortfolioData(Long userId, Boolean startedByUser, Boolean directSign, Set<NamedValue2<?>> filters) throws SQLException, ErrorCodeException, StatusException {
        Long currentUserId = getCurrentUserId();
        if (currentUserId == null) {
            throw new ErrorCodeException("Cannot get portfolio details list. A user must be logged in.", 401);
        }
        if (!currentUserId.equals(userId)) {
            this.accessChecker.checkDataAccess(PERMISSION_REQUIRED1);
        }
        return buildPortfolioDetails(userId, filters, directSign, startedByUser, getOrgId());
    }

    /**
     * Finds the portfolios, then maps them with stepsOnly true, so no document right check runs
     * and the documents are used unfiltered. When the direct-signature flag is on, the user's
     * non-deleted direct-sign portfolios are mapped the same way and merged in. A null userId
     * means findPortfolios sets no starter or creator restriction and skips the manager and
     * observer queries.
     */
    public Map<String, Object> buildPortfolioDetails(Long userId, Set<NamedValue2<?>> filters, Boolean directSign, Boolean startedByUser, Long orgId) throws ErrorCodeException, SQLException, StatusException {
        List<WorkflPortfolio> result = findPortfolios(userId, filters, directSign, startedByUser, orgId);
        WorkflowConf workflowConfig = this.workflowConfigs.getWorkflowConfig(orgId);
        // isEnabled is passed as the visibleOnly argument, so documents are only loaded when this
        // org flag is set. signableOnly false keeps portfolios without a current step.
        boolean isEnabled = workflowConfig.isEnabled("showdocname_in_startedworkflow_list");
        boolean signableOnly = false;
        boolean stepsOnly = true;
        long startTime = System.currentTimeMillis();
        Map<String, Object> map = getPortfolioDetails(result, stepsOnly, isEnabled, signableOnly);
        Logger.logVerbose("Getting details for created portfolios including steps took " + (System.currentTimeMillis() - startTime) + "ms.");
        boolean showDirectSign = workflowConfig.isEnabled("show_directsignature_portfolios_in_startedworklow_list");
        if (showDirectSign) {
            PortfolioCleanupService portfolioCleanupService = ServiceLocator.getInstance(PortfolioCleanupService.class);
            // The filter callback cannot throw checked exceptions, so filter failures are rethrown
            // as IllegalArgumentException. They therefore reach the caller unchecked, not as
            // ErrorCodeException.
            Collection<WorkflPortfolio> directSignPortfolios = portfolioCleanupService.getDirectSignPortfolios(userId, orgId, portfolio -> {
                try {
                    applyFilters(filters, portfolio);
                } catch (ErrorCodeException | BoException ex) {
                    throw new IllegalArgumentException("Cannot apply workflow template filter.", ex);
                }
            }, this.connection);
            // putAll lets a direct-sign entry replace an entry already in the map under the same
            // portfolio ID string; deleted direct-sign portfolios are dropped before mapping.
            map.putAll(getPortfolioDetails((List) directSignPortfolios.stream().filter(portfolio -> {
                return !WorkflPfStatusDao.isDeletedStatus(portfolio.getPortfolioStatus());
            }).distinct().collect(Collectors.toList()), true, isEnabled, signableOnly));
        }
        return map;
    }

    /**
     * Collects the user's portfolio list in up to four queries: the base pattern, an optional
     * union with unstarted workflows, and, when userId is set, the portfolios the user or their
     * groups manage and those they observe. The results are concatenated and passed through
     * filterPortfolios. directSign true restricts the type to 8 and startedByUser false restricts
     * it to 1. With both flags null, the unstarted union runs when the org config allows it.
     */
    @NotNull
    private final List<WorkflPortfolio> findPortfolios(Long userId, Set<NamedValue2<?>> filters, Boolean directSign, Boolean startedByUser, Long orgId) throws ErrorCodeException, SQLException, StatusException {
        long startTime = System.currentTimeMillis();
        UserId userIdval = null;
        if (userId == null) {
            Logger.logInfo("Get portfolio list");
        } else {
            // The resolved UserId is only used in the log messages of this method.
            userIdval = this.userIdResolver.findUserId(userId, getOrgId());
            Logger.logInfo("Get portfolios created by user " + userIdval);
        }
        PortfolioCleanupService portfolioService = ServiceLocator.getInstance(PortfolioCleanupService.class);
        WorkflPortfolio pattern = new WorkflPortfolio();
        // startedByUser null or true matches on the starter; only an explicit false matches on the
        // creator instead.
        if (userId != null) {
            if (BooleanUtils.isNullOrTrue(startedByUser)) {
                pattern.setStartedBy(userId);
            } else {
                pattern.setCreatedBy(userId);
            }
        }
        pattern.setOrgId(orgId);
        pattern.setObjectName("WorkflPortfolio");
        // directSign true wins over startedByUser. With directSign null or false, only an explicit
        // false startedByUser restricts the type, and with both null no type restriction is set.
        if (BooleanUtils.isExactlyTrue(directSign)) {
            pattern.setPortfolioType(8);
        } else if (BooleanUtils.isExactlyFalse(startedByUser)) {
            pattern.setPortfolioType(1);
        }
        // Filters are applied to each branch before any union is formed, so every branch of the
        // final query carries the same filter conditions.
        try {
            applyFilters(filters, pattern);
        } catch (BoException e) {
            throw new ErrorCodeException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + pattern, e);
        }
        boolean showStartedWorkflows = this.workflowConfigs.getWorkflowConfig(orgId).isEnabled("show_unstarted_workflows_in_startedworklow_list");
        // Runs only with both flags null. pattern2 selects type 1 portfolios the user created, or
        // those of any creator when userId is null. pattern3 unions it with the base pattern so
        // that one query returns both sets, and pattern then points at the union.
        if (showStartedWorkflows && startedByUser == null && directSign == null) {
            WorkflPortfolio pattern2 = new WorkflPortfolio();
            if (userId != null) {
                pattern2.setCreatedBy(userId);
            }
            pattern2.setOrgId(orgId);
            pattern2.setObjectName("WorkflPortfolio");
            pattern2.setPortfolioType(1);
            try {
                applyFilters(filters, pattern2);
            } catch (BoException e2) {
                throw new ErrorCodeException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + pattern, e2);
            }
            WorkflPortfolio pattern3 = new WorkflPortfolio();
            try {
                pattern3.addUnionPattern(pattern2);
                pattern3.addUnionPattern(pattern);
                pattern = pattern3;
            } catch (BoException e3) {
                throw new ErrorCodeException("Cannot set created union pattern to get portfolios of user for workflow pattern " + pattern, e3);
            }
        }
        // The base result is copied into an ArrayList. The later concatenations assign a new list
        // to result rather than adding to this one.
        List<WorkflPortfolio> result = new ArrayList<>(portfolioService.findByPattern(pattern, this.connection));
        if (userId != null) {
            SecSignID secSignID = this.secSignIdResolver.getSecSignIdForUser(userId, orgId);
            // Every manager sub-pattern, the user-only manager pattern and the manager union get
            // wflPfManagerHeadPattern as their parent pattern; the observer side mirrors this with
            // its own head pattern.
            WorkflPfManager wflPfManagerHeadPattern = new WorkflPfManager();
            wflPfManagerHeadPattern.setPortfolioId(1L);
            WorkflPfObserver wflPfObserverHeadPattern = new WorkflPfObserver();
            wflPfObserverHeadPattern.setPortfolioId(1L);
            WorkflPfManager wflPfManagerUnionPattern = new WorkflPfManager();
            WorkflPfObserver wflPfObserverUnionPattern = new WorkflPfObserver();
            // Builds the manager branch for one group from the first non-null of user group,
            // generic group and contact-directory group ID; with all three null it returns null.
            PatternBuilder<WorkflPfManager> wflPfManagerPB = (userGroupId, genericUserGroupId, contactDirGroupId) -> {
                WorkflPfManager managerPattern = new WorkflPfManager();
                managerPattern.setUserGroupId(userGroupId);
                managerPattern.addParentPattern(wflPfManagerHeadPattern);
                managerPattern.setObjectName("WorkflPfManager");
                if (userGroupId != null) {
                    managerPattern.setUserGroupId(userGroupId);
                } else if (genericUserGroupId != null) {
                    managerPattern.setGenericUserGroupId(genericUserGroupId);
                } else if (contactDirGroupId != null) {
                    managerPattern.setContactDirGroupId(contactDirGroupId);
                } else {
                    return null;
                }
                return managerPattern;
            };
            PatternBuilder<WorkflPfObserver> wflPfObserverPB = (userGroupId, genericUserGroupId, contactDirGroupId) -> {
                WorkflPfObserver observerPattern = new WorkflPfObserver();
                observerPattern.addParentPattern(wflPfObserverHeadPattern);
                observerPattern.setObjectName("WorkflPfObserver");
                if (userGroupId != null) {
                    observerPattern.setUserGroupId(userGroupId);
                } else if (genericUserGroupId != null) {
                    observerPattern.setGenericUserGroupId(genericUserGroupId);
                } else if (contactDirGroupId != null) {
                    observerPattern.setContactDirGroupId(contactDirGroupId);
                } else {
                    return null;
                }
                return observerPattern;
            };
            // Fills both union patterns with group branches for the SecSignID. A false result
            // makes the code below discard them and use the user-only patterns alone.
            boolean isUnionApplied = this.unionPatternBuilder.addPatternsForSecSignId(secSignID, wflPfManagerUnionPattern, wflPfManagerPB, wflPfObserverUnionPattern, wflPfObserverPB);
            WorkflPfManager uniqueWflPfManagerPattern = new WorkflPfManager();
            uniqueWflPfManagerPattern.setUserIdId(userId);
            uniqueWflPfManagerPattern.addParentPattern(wflPfManagerHeadPattern);
            uniqueWflPfManagerPattern.setObjectName("WorkflPfManager");
            WorkflPfObserver uniqueWflPfObserverPattern = new WorkflPfObserver();
            uniqueWflPfObserverPattern.setUserIdId(userId);
            uniqueWflPfObserverPattern.addParentPattern(wflPfObserverHeadPattern);
            uniqueWflPfObserverPattern.setObjectName("WorkflPfObserver");
            // With group branches present, the user-only branches are unioned in, so the sub-query
            // matches rows for the user directly as well as rows for their groups.
            if (isUnionApplied) {
                try {
                    wflPfManagerUnionPattern.addUnionPattern(uniqueWflPfManagerPattern);
                } catch (BoException e4) {
                    throw new ErrorCodeException("Cannot add portfolio manager user union pattern", e4);
                }
                try {
                    wflPfObserverUnionPattern.addUnionPattern(uniqueWflPfObserverPattern);
                } catch (BoException e5) {
                    throw new ErrorCodeException("Cannot add portfolio observer user union pattern", e5);
                }
            } else {
                wflPfManagerUnionPattern = uniqueWflPfManagerPattern;
                wflPfObserverUnionPattern = uniqueWflPfObserverPattern;
            }
            // The manager query has no starter, creator or unstarted-type restriction, only the
            // org, the directSign type and the filters. workflPortfolioId is matched against the
            // manager union as an IN sub-pattern.
            WorkflPortfolio managerPortfolioPattern = new WorkflPortfolio();
            managerPortfolioPattern.setOrgId(orgId);
            managerPortfolioPattern.setObjectName("WorkflPortfolio");
            if (BooleanUtils.isExactlyTrue(directSign)) {
                managerPortfolioPattern.setPortfolioType(8);
            }
            try {
                wflPfManagerUnionPattern.setObjectName("WorkflPfManager");
                wflPfManagerUnionPattern.addParentPattern(wflPfManagerHeadPattern);
                managerPortfolioPattern.setAttribute("workflPortfolioId", 12, wflPfManagerUnionPattern);
                applyFilters(filters, managerPortfolioPattern);
            } catch (BoException e6) {
                throw new ErrorCodeException("Cannot set QBE IN pattern fort portfolios managed by user", e6);
            }
            List<WorkflPortfolio> managedPortfolios = portfolioService.findByPattern(managerPortfolioPattern, this.connection);
            // Managed portfolios have workflowActionId set to the user before they are appended. A
            // portfolio that also matched the base query appears twice until filterPortfolios
            // applies distinct(), which removes the repeat only if WorkflPortfolio.equals treats
            // both entries as equal.
            if (CollectionUtils.isNotEmpty((Collection<?>) managedPortfolios)) {
                for (WorkflPortfolio workflPortfolio : managedPortfolios) {
                    workflPortfolio.setWorkflowActionId(userId);
                }
                result = CollectionUtils.concat(result, managedPortfolios);
            }
            WorkflPortfolio observerPortfolioPattern = new WorkflPortfolio();
            observerPortfolioPattern.setOrgId(orgId);
            observerPortfolioPattern.setObjectName("WorkflPortfolio");
            if (BooleanUtils.isExactlyTrue(directSign)) {
                observerPortfolioPattern.setPortfolioType(8);
            }
            try {
                wflPfObserverUnionPattern.setObjectName("WorkflPfObserver");
                wflPfObserverUnionPattern.addParentPattern(wflPfObserverHeadPattern);
                observerPortfolioPattern.setAttribute("workflPortfolioId", 12, wflPfObserverUnionPattern);
                applyFilters(filters, observerPortfolioPattern);
            } catch (BoException e7) {
                throw new ErrorCodeException("Cannot set QBE IN pattern fort portfolios observed by user", e7);
            }
            List<WorkflPortfolio> result3 = portfolioService.findByPattern(observerPortfolioPattern, this.connection);
            // Observed portfolios get bulkSignProcessId set to the user, which makes
            // submitPortfolioData emit a bulkSignProcessId key for them.
            if (!result3.isEmpty()) {
                for (WorkflPortfolio workflPortfolio2 : result3) {
                    workflPortfolio2.setBulkSignProcessId(userId);
                }
                result = CollectionUtils.concat(result, result3);
            }
        }
        Logger.logInfo("Found " + result.size() + " portfolios " + (userId != null ? "created (or can be managed) by user " + userIdval : "") + "in " + (System.currentTimeMillis() - startTime) + "ms.");
        // Deleted statuses are dropped unless directSign is exactly true, and portfolios with the
        // direct-signature preset are always dropped. Example: directSign null gives
        // excludeDeleted true.
        return filterPortfolios(result, BooleanUtils.isNullOrFalse(directSign));
    }

    /**
     * Maps each portfolio to its detail map under its ID string. Step IDs, and documents when
     * visibleOnly is set, are loaded in one batch for all IDs before the loop. signableOnly keeps
     * only portfolios with a current step for the session user and adds that step's data.
     * stepsOnly false adds a per-portfolio document right check and lets
     * getPortfolioDocumentDetails filter the documents for the step. An empty or null list returns
     * an empty map without any query.
     */
    public Map<String, Object> getPortfolioDetails(List<WorkflPortfolio> portfolios, boolean stepsOnly, boolean visibleOnly, boolean signableOnly) throws SQLException, ErrorCodeException, StatusException {
        if (CollectionUtils.isNullOrEmpty((Collection<?>) portfolios)) {
            return new HashMap<>();
        }
        Logger.logVerbose("Get portfolio details for " + portfolios.size() + " portfolios in list.");
        boolean includeSignatures = false;
        boolean approvalFieldsEnabled = false;
        Set<Long> portfolioIds = portfolios.stream().map(WorkflPortfolio::getId).collect(Collectors.toSet());
        WorkflDocumentDao2 docService = ServiceLocator.getInstance(WorkflDocumentDao2.class);
        WorkflPfStepDao2 stepService = ServiceLocator.getInstance(WorkflPfStepDao2.class);
        // The right check below only runs when stepsOnly is false, so at that point
        // checkStepOwnership is always true.
        boolean checkStepOwnership = !stepsOnly;
        boolean throwDataAccessException = true;
        Map<Long, List<Long>> allSteps = stepService.mapIdsByPortfolio(portfolioIds, this.connection);
        Map<Long, List<WorkflDocument>> allDocs = null;
        // Without visibleOnly, no documents are loaded and documents stays null for every
        // portfolio.
        if (visibleOnly) {
            allDocs = docService.groupByPortfolios(portfolioIds, false, this.connection);
        }
        Map<String, Object> result = new HashMap<>();
        for (WorkflPortfolio portfolio : portfolios) {
            List<WorkflDocument> documents = null;
            Long stepId = null;
            WorkflPfStep current = null;
            // A portfolio without a current step is skipped entirely and is absent from the result
            // map; otherwise its step ID becomes the stepId used for document filtering.
            if (signableOnly) {
                current = getCurrentStep(portfolio);
                if (current == null) {
                    continue;
                } else {
                    stepId = current.getId();
                }
            }
            if (visibleOnly && allDocs != null) {
                if (!stepsOnly) {
                    // The check runs against the SPWorkflowDocument list operation with the
                    // current step ID, which is null when signableOnly is false.
                    this.pendingViewFilter.hasDataProcessRight(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList", checkStepOwnership, throwDataAccessException);
                }
                documents = allDocs.get(portfolio.getId());
            }
            // The three booleans land in the getDocsFiltered, visibleOnly and signableOnly
            // parameters of getPortfolioDocumentDetails. With stepsOnly true the documents pass
            // through unfiltered; otherwise filtering runs with visibleOnly and signableOnly both
            // false.
            Map<String, Object> details = getPortfolioDocumentDetails(portfolio, documents, stepId, stepsOnly, includeSignatures, approvalFieldsEnabled);
            // steps holds the batch-loaded step ID list, or null when the batch map has no entry
            // for the portfolio.
            details.put("steps", allSteps.get(portfolio.getId()));
            if (signableOnly && current != null) {
                // In signable mode only, step data is built with all five flags false, and the
                // step ID is also exposed as workflowstepidtosign.
                Map<String, Object> stepData = this.stepSignerService.buildStepData(current, portfolio, false, false, false, false, false);
                details.put("workflowstepidtosign", current.getId());
                details.put("workflowstep", stepData);
            }
            // A portfolio listed twice maps to one key, and the later entry replaces the earlier
            // one.
            result.put(portfolio.getId().toString(), details);
        }
        return result;
    }

    /**
     * Filters in list order. Deleted statuses are removed only when excludeDeleted is true, and
     * portfolios whose direct-signature preset is TRUE are always removed. distinct() then drops
     * duplicates by equals, keeping the first occurrence.
     */
    private static List<WorkflPortfolio> filterPortfolios(List<WorkflPortfolio> portfolios, boolean excludeDeleted) {
        Stream<WorkflPortfolio> filteredStream = portfolios.stream();
        if (excludeDeleted) {
            filteredStream = filteredStream.filter(portfolio -> {
                return !WorkflPfStatusDao.isDeletedStatus(portfolio.getPortfolioStatus());
            });
        }
        return (List) filteredStream.filter(portfolio2 -> {
            return BooleanUtils.isNullOrFalse(portfolio2.getWflPresetDirectSig());
        }).distinct().collect(Collectors.toList());
    }

    /**
     * When the authenticate check for permittedOperations returns false, this falls back to the
     * current user's own list through getPortfolioData. When it returns true, it builds the
     * org-wide list with userId null.
     */
    @Override
    public Map<String, Object> getPortfoliosData(Set<NamedValue2<?>> filters, Boolean startedByUser, Boolean directSign) throws SQLException, ErrorCodeException, StatusException {
        if (!this.sessionContext.authenticate(permittedOperations, this.orgService, this.connection)) {
            return getPortfolioData(getCurrentUserId(), startedByUser, directSign, filters);
        }
        return buildPortfolioDetails(null, filters, directSign, startedByUser, getOrgId());
    }

    /**
     * Returns detail maps of the portfolios the current user must sign (isSigner true) or is a
     * signer of in any non-deleted step (isSigner false). The search always runs for the logged-in
     * account; userId only decides whether the data-access check runs and what appears in the log.
     * Each found portfolio is first registered in the collection and then mapped in signable mode,
     * so portfolios without a current step are left out.
     */
    @Override
    public Map<String, Object> getPortfolioDataByFlag(Long userId, boolean isSigner, Set<NamedValue2<?>> filters) throws ErrorCodeException, SQLException, StatusException {
        Long orgId = getOrgId();
        Long currentUserId = getCurrentUserId();
        if (currentUserId == null) {
            throw new ErrorCodeException("Cannot get portfolio details list. A user must be logged in.", 401);
        }
        if (!currentUserId.equals(userId)) {
            this.accessChecker.checkDataAccess(PERMISSION_REQUIRED1);
        }
        long startTime = System.currentTimeMillis();
        List<WorkflPortfolio> result = findSignablePortfolios(currentUserId, isSigner, filters);
        if (isSigner) {
            Logger.logInfo("Found " + CollectionUtils.sizeOf((Collection<?>) result) + " portfolios user '" + userId + "' must sign in org '" + this.orgService.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - startTime) + "ms.");
        } else {
            Logger.logInfo("Found " + CollectionUtils.sizeOf((Collection<?>) result) + " portfolios user '" + userId + "' is signer in org '" + this.orgService.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - startTime) + "ms.");
        }
        addPortfolioToCollection(result);
        // With showDocNames false, no documents are loaded and the document right check in
        // getPortfolioDetails does not run.
        boolean showDocNames = this.workflowConfigs.getWorkflowConfig(orgId).isEnabled("showdocname_in_sigrequest_list");
        boolean signableOnly = true;
        boolean stepsOnly = false;
        long startTime2 = System.currentTimeMillis();
        Map<String, Object> details = getPortfolioDetails(result, stepsOnly, showDocNames, signableOnly);
        Logger.logVerbose("Getting details for portfolios to be signed including steps took " + (System.currentTimeMillis() - startTime2) + "ms.");
        return details;
    }

    /**
     * Counts the portfolios the user must sign now, without filters and without touching the
     * collection. The same blocked-step, approval-related and deleted exclusions as in the list
     * apply.
     */
    @Override
    public long countActiveSigners(@NotNull Long userId) throws ErrorCodeException, SQLException, StatusException {
        List<WorkflPortfolio> result = findSignablePortfolios(userId, true, null);
        return result.size();
    }

    /**
     * Counts the list that findPortfolios returns for the user with all flags null, so managed,
     * observed and, if configured, unstarted portfolios count too. The direct-sign portfolios that
     * buildPortfolioDetails adds do not count.
     */
    @Override
    public long countPendingSigners(@NotNull Long userId) throws ErrorCodeException, SQLException, StatusException {
        List<WorkflPortfolio> result = findPortfolios(userId, null, null, null, getOrgId());
        return result.size();
    }

    /**
     * Finds the portfolios where the user appears as a step signer. The signer pattern is a union
     * of active rows: group rows of signer type 2, the user's own type 1 row and a row with the
     * lowercased SecSignID user name. isSigner false matches any non-deleted step. isSigner true
     * matches the portfolio's current step in an active state, plus unprocessed steps of
     * non-pdfOnly portfolios. Blocked, approval-related and, in signer mode, deleted portfolios
     * are then removed.
     */
    @NotNull
    private final List<WorkflPortfolio> findSignablePortfolios(@NotNull Long userId, boolean isSigner, @Nullable Set<NamedValue2<?>> filters) throws StatusException, ErrorCodeException, SQLException {
        WflPfStepSigner subUnionPattern;
        Long orgId = getOrgId();
        UserId userIdval = this.userIdResolver.findUserId(userId, getOrgId());
        if (isSigner) {
            Logger.logInfo("Get portfolios user '" + userIdval + "' must sign in org '" + this.orgService.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
        } else {
            Logger.logInfo("Get portfolios user '" + userIdval + "' is signer in org '" + this.orgService.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
        }
        SecSignID secSignID = this.secSignIdResolver.getSecSignIdForUser(userId, orgId);
        WflPfStepSigner wflPfStepSignerHeadPattern = new WflPfStepSigner();
        wflPfStepSignerHeadPattern.setWorkflPfStepId(1L);
        WflPfStepSigner explicitInSignerArea1 = new WflPfStepSigner();
        // The builder returns null for a group without any ID, which leaves that group out.
        boolean isUnionApplied = this.unionPatternBuilder.addPatternForSecSignId(secSignID, explicitInSignerArea1, (userGroupId, genericUserGroupId, contactDirGroupId) -> {
            WflPfStepSigner signerPattern = new WflPfStepSigner();
            if (userGroupId != null) {
                signerPattern.setUserGroupId(userGroupId);
            } else if (genericUserGroupId != null) {
                signerPattern.setGenericUserGroupId(genericUserGroupId);
            } else if (contactDirGroupId != null) {
                signerPattern.setContactDirGroupId(contactDirGroupId);
            } else {
                return null;
            }
            signerPattern.setSignerType(2L);
            signerPattern.setActive(Boolean.TRUE);
            signerPattern.addParentPattern(wflPfStepSignerHeadPattern);
            signerPattern.setObjectName("WflPfStepSigner");
            return signerPattern;
        });
        WflPfStepSigner uniqueUserPattern = new WflPfStepSigner();
        uniqueUserPattern.setUserIdId(userId);
        uniqueUserPattern.setSignerType(1L);
        uniqueUserPattern.setActive(Boolean.TRUE);
        uniqueUserPattern.addParentPattern(wflPfStepSignerHeadPattern);
        uniqueUserPattern.setObjectName("WflPfStepSigner");
        // The user-name branch exists only when a SecSignID with a user name is found; otherwise
        // subUnionPattern stays null.
        if (secSignID != null && secSignID.getUserName() != null) {
            subUnionPattern = new WflPfStepSigner();
            subUnionPattern.setExtUserName(secSignID.getUserName().toLowerCase());
            subUnionPattern.setSignerType(1L);
            subUnionPattern.setActive(Boolean.TRUE);
            subUnionPattern.addParentPattern(wflPfStepSignerHeadPattern);
            subUnionPattern.setObjectName("WflPfStepSigner");
        } else {
            subUnionPattern = null;
        }
        // With no groups and no user name, the user-only pattern replaces the union; otherwise it
        // is added as one more branch. Example: a SecSignID with a user name but no groups gives a
        // union of the user-ID branch and the user-name branch.
        if (isUnionApplied || subUnionPattern != null) {
            try {
                explicitInSignerArea1.addUnionPattern(uniqueUserPattern);
            } catch (BoException e) {
                throw new ErrorCodeException("Cannot add signer portfolio union pattern", e);
            }
            if (subUnionPattern != null) {
                try {
                    explicitInSignerArea1.addUnionPattern(subUnionPattern);
                } catch (BoException e2) {
                    throw new ErrorCodeException("Cannot add extusername signer portfolio union pattern", e2);
                }
            }
        } else {
            explicitInSignerArea1 = uniqueUserPattern;
        }
        boolean explicitInSignerArea = !isSigner;
        List<WorkflPortfolio> allInSignerArea = null;
        PortfolioCleanupService portfolioService = ServiceLocator.getInstance(PortfolioCleanupService.class);
        // Explicit mode matches the portfolio through a step sub-pattern that holds the signer
        // union and excludes deleted steps, with no restriction on the portfolio state.
        if (explicitInSignerArea) {
            WorkflPortfolio portfolioPattern = new WorkflPortfolio();
            try {
                WorkflPfStep stepPattern = new WorkflPfStep();
                stepPattern.setPortfolioId(1L);
                WorkflPfStep stepPattern2 = new WorkflPfStep();
                stepPattern2.setAttribute("workflPfStepId", 12, explicitInSignerArea1);
                stepPattern2.setDeleted(Boolean.FALSE);
                stepPattern2.setObjectName("WorkflPfStep");
                stepPattern2.addParentPattern(stepPattern);
                portfolioPattern.setOrgId(orgId);
                portfolioPattern.setAttribute("WorkflPortfolioId", 12, stepPattern2);
                portfolioPattern.setObjectName("WorkflPortfolio");
                applyFilters(filters, portfolioPattern);
            } catch (BoException e3) {
                throw new ErrorCodeException("Cannot get portfolios for user as signer for nested pattern", e3);
            }
            allInSignerArea = new ArrayList<>(portfolioService.findByPattern(portfolioPattern, this.connection));
        } else {
            // The first signer-mode query matches the portfolio's workflPfStepId against the
            // signer union, and the portfolio state must be one of the active status IDs.
            WorkflPortfolio implicitlyInSignerArea1 = new WorkflPortfolio();
            implicitlyInSignerArea1.setOrgId(orgId);
            try {
                explicitInSignerArea1.setObjectName("WflPfStepSigner");
                implicitlyInSignerArea1.setAttribute("workflPfStepId", 12, explicitInSignerArea1);
                implicitlyInSignerArea1.setAttribute("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
                applyFilters(filters, implicitlyInSignerArea1);
            } catch (BoException e4) {
                throw new ErrorCodeException("Cannot get portfolios user is signer in workflow portfolio steps for pattern list", e4);
            }
            allInSignerArea = new ArrayList<>(portfolioService.findByPattern(implicitlyInSignerArea1, this.connection));
            // The second query runs only if the org has at least one active portfolio with pdfOnly
            // false; a count of zero skips it.
            WorkflPortfolio pdfOnlyTest = new WorkflPortfolio();
            pdfOnlyTest.setPdfOnly(Boolean.FALSE);
            pdfOnlyTest.setOrgId(orgId);
            try {
                pdfOnlyTest.setAttribute("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
            } catch (BoException e5) {
                throw new ErrorCodeException("Cannot get number of unordered portfolios in org", e5);
            }
            if (portfolioService.countByExample(pdfOnlyTest, this.connection) > 0L) {
                // The second query finds non-pdfOnly active portfolios with any unprocessed,
                // non-deleted step whose signer matches. Its hits are appended, so a portfolio
                // found by both queries appears twice until filterPortfolios runs.
                WorkflPortfolio implicitlyInSignerArea2 = new WorkflPortfolio();
                implicitlyInSignerArea2.setOrgId(orgId);
                try {
                    WorkflPfStep stepPattern3 = new WorkflPfStep();
                    stepPattern3.setPortfolioId(1L);
                    WorkflPfStep stepPattern4 = new WorkflPfStep();
                    stepPattern4.setAttribute("workflPfStepId", 12, explicitInSignerArea1);
                    stepPattern4.setDeleted(Boolean.FALSE);
                    stepPattern4.setProcessed(Boolean.FALSE);
                    stepPattern4.setObjectName("WorkflPfStep");
                    stepPattern4.addParentPattern(stepPattern3);
                    implicitlyInSignerArea2.setObjectName("WorkflPortfolio");
                    implicitlyInSignerArea2.setPdfOnly(Boolean.FALSE);
                    implicitlyInSignerArea2.setAttribute("workflPortfolioId", 12, stepPattern4);
                    implicitlyInSignerArea2.setAttribute("portfolioState", 12, Arrays.asList(WorkflPfStatusDao.activeStatusIds));
                    applyFilters(filters, implicitlyInSignerArea2);
                } catch (BoException e6) {
                    throw new ErrorCodeException("Cannot get portfolios for user as signer for nested pattern", e6);
                }
                List<WorkflPortfolio> newWorkflowsInSignerArea = portfolioService.findByPattern(implicitlyInSignerArea2, this.connection);
                if (!newWorkflowsInSignerArea.isEmpty()) {
                    allInSignerArea.addAll(newWorkflowsInSignerArea);
                }
            }
        }
        // filterPendingPortfolios edits the list in place with removeIf, which the ArrayList
        // copies above make possible.
        filterPendingPortfolios(allInSignerArea, userId, orgId);
        List<WorkflPortfolio> allInSignerArea2 = excludeApprovalRelated(allInSignerArea);
        // Deleted statuses are dropped only when isSigner is true.
        return filterPortfolios(allInSignerArea2, isSigner);
    }

    /**
     * Keeps the portfolios whose status is not approval-related; a portfolio with a null status
     * throws NullPointerException on intValue().
     */
    private static List<WorkflPortfolio> excludeApprovalRelated(List<WorkflPortfolio> portfolios) {
        return (List) portfolios.stream().filter(portfolio -> {
            return !WorkflPfStatusDao.isApprovalRelated(portfolio.getPortfolioStatus().intValue());
        }).collect(Collectors.toList());
    }

    /**
     * Resolves, through the step service, the step of this portfolio that belongs to the session
     * account; callers treat null as no current step.
     */
    public WorkflPfStep getCurrentStep(WorkflPortfolio portfolio) throws SQLException, ErrorCodeException, StatusException {
        return this.stepSignerService.getStepForTemplate(getCurrentUserId(), portfolio);
    }

    /**
     * Starts from the portfolio's data map, then adds the submitPortfolioData keys and, in an end
     * state, the approval fields. When stepId is null, the portfolio's own current step is used
     * for filtering. getDocsFiltered true takes allDocs as given, while false filters them for the
     * step with the visible and signable flags. Any document whose signature ID differs from the
     * portfolio ID aborts with error 500.
     */
    public Map<String, Object> getPortfolioDocumentDetails(WorkflPortfolio portfolio, List<WorkflDocument> allDocs, Long stepId, boolean getDocsFiltered, boolean visibleOnly, boolean signableOnly) throws SQLException, ErrorCodeException, StatusException {
        Long portfolioId = portfolio.getId();
        Map<String, Object> result = RestRequestHandler.toDataMap(portfolio);
        submitPortfolioData(portfolio, result);
        if (PortfolioCleanupService.isEndState(portfolio)) {
            addApprovalFields(portfolio, result);
        }
        if (stepId == null) {
            stepId = portfolio.getWorkflPfStepId();
        }
        List<WorkflDocument> docs = getDocsFiltered ? allDocs : PortfolioZipBuilder.filterDocumentsWithSignableOption(allDocs, portfolio, stepId, visibleOnly, signableOnly, false, this.orgService, this.connection);
        List<Map<String, Object>> docsList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty((Collection<?>) docs)) {
            for (WorkflDocumentView doc : docs) {
                if (!portfolioId.equals(doc.getSignatureId())) {
                    throw new ErrorCodeException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
                }
                docsList.add(WorkflDocumentView.toMap(doc));
            }
        }
        result.put("docs", docsList);
        return result;
    }

    /**
     * Loads the portfolio with context validation switched on.
     */
    @Override
    public WorkflPortfolio getPortfolio(Long portfolioId) throws ErrorCodeException {
        return getPortfolio(portfolioId, true);
    }

    /**
     * changePortfolioState passes validateContext false to reload the portfolio after its update.
     */
    @Override
    public WorkflPortfolio getPortfolio(Long portfolioId, boolean validateContext) throws ErrorCodeException {
        return this.portfolioFetcher.getPortfolio(getOrgId(), portfolioId, validateContext, this.sessionContext);
    }

    /**
     * Maps the portfolios with stepsOnly true and no documents. A DataAccessException from the
     * lookup becomes an ErrorCodeException naming the requested IDs.
     */
    @Override
    public Map<String, Object> getPortfolioSummaries(Set<Long> ids) throws ErrorCodeException, StatusException, SQLException {
        try {
            return getPortfolioDetails(this.portfolioLoader.findByIds(ids), true, false, false);
        } catch (DataAccessException e) {
            throw new ErrorCodeException("Workflow portfolio with IDs '" + ids.toString() + "' could not be found.", e);
        }
    }

    /**
     * Removes, in place, each portfolio whose step is blocked for the user. It does nothing for a
     * null or empty list, or when the org does not forbid the same signer.
     */
    private final void filterPendingPortfolios(List<WorkflPortfolio> allInSignerArea, Long userId, Long orgId) throws StatusException, ErrorCodeException {
        try {
            if (CollectionUtils.isNullOrEmpty((Collection<?>) allInSignerArea)) {
                return;
            }
            if (!this.workflowConfigs.isAnySameSignerForbidden(orgId)) {
                return;
            }
            List<Long> portfolioIdsToRemove = new ArrayList<>();
            for (WorkflPortfolio workflPortfolio : allInSignerArea) {
                // Runs only when the org forbids the same signer. A portfolio whose step is
                // blocked for this user is removed by ID. Every exception, including an
                // ErrorCodeException from the check, is rethrown as an ErrorCodeException with the config
                // message.
                boolean sameSigner = !this.pendingViewFilter.isStepNotBlocked(workflPortfolio, userId);
                if (sameSigner) {
                    portfolioIdsToRemove.add(workflPortfolio.getId());
                }
            }
            // Removal is by ID, so every entry sharing a blocked ID goes. Example: IDs 1, 2, 2, 3
            // with 2 blocked give 4 − 2 = 2 filtered.
            int count = allInSignerArea.size();
            if (!portfolioIdsToRemove.isEmpty()) {
                allInSignerArea.removeIf(portfolio -> {
                    return portfolioIdsToRemove.contains(portfolio.getId());
                });
            }
            int count2 = allInSignerArea.size();
            int countFiltered = count - count2;
            Logger.logFine(countFiltered + " portfolios filtered from pending view");
        } catch (Exception ex) {
            throw new ErrorCodeException("Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on", ex);
        }
    }

    /**
     * Registers each portfolio that has a current step for the session account in the collection
     * settings, and skips portfolios without one. One step lookup runs per portfolio.
     */
    public void addPortfolioToCollection(List<WorkflPortfolio> allInSignerArea) throws SQLException, ErrorCodeException, StatusException {
        if (CollectionUtils.isNullOrEmpty((Collection<?>) allInSignerArea)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        PortfolioCollector collection = this.collectionService.getSettings();
        for (WorkflPortfolio workflPortfolio : allInSignerArea) {
            WorkflPfStep current = getCurrentStep(workflPortfolio);
            if (current != null) {
                collection.addPortfolio(workflPortfolio, current, this.orgService, this.connection);
            }
        }
        Logger.logVerbose("Assigning " + CollectionUtils.sizeOf((Collection<?>) allInSignerArea) + " workflow portfolios to a workflow collection took " + (System.currentTimeMillis() - startTime) + "ms.");
    }

    /**
     * Adds fixed keys to portfolioDetails, creating a new map when it is null, and returns it.
     * workflowcollectionid and collectionid carry the same value, and bulkSignProcessId appears
     * only when it is set. User details, the external hash and the metadata follow, and redirect
     * keys are added when the redirect metadata is enabled.
     */
    @Override
    public Map<String, Object> submitPortfolioData(WorkflPortfolio portfolio, Map<String, Object> portfolioDetails) throws StatusException, SQLException, ErrorCodeException {
        Long portfolioId = portfolio.getId();
        if (portfolioDetails == null) {
            portfolioDetails = new HashMap<>();
        }
        portfolioDetails.put("portfolioid", portfolioId);
        portfolioDetails.put("portfolioname", portfolio.getName());
        portfolioDetails.put("portfolionote", portfolio.getNote());
        portfolioDetails.put("workflowcontextid", portfolio.getWorkflowContextId());
        portfolioDetails.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
        portfolioDetails.put("collectionid", portfolio.getWorkflowCollectionId());
        if (portfolio.getBulkSignProcessId() != null) {
            portfolioDetails.put("bulkSignProcessId", portfolio.getBulkSignProcessId());
        }
        // user details that cannot be resolved are left out
        try {
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("createdby", portfolio.getCreatedBy()));
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("modifiedby", portfolio.getModifiedBy()));
        } catch (Exception e) {
        }
        try {
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("startedby", portfolio.getStartedBy()));
            portfolioDetails.put("startedbyname", portfolio.getStartedByName());
        } catch (Exception e2) {
        }
        try {
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("lockedby", portfolio.getLockedBy()));
        } catch (Exception e3) {
        }
        try {
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("managedby", portfolio.getManagedBy()));
        } catch (Exception e4) {
        }
        try {
            portfolioDetails.putAll(this.userDetailsProvider.getNamedUserInfoMap("observedby", portfolio.getObservedBy()));
        } catch (Exception e5) {
        }
        // exthash holds the external user ID in an external session and the account ID otherwise.
        Long tmpUserId = this.sessionContext instanceof PortalExternalSession2 ? ((PortalExternalSession2) this.sessionContext).getExternalUserId() : getCurrentUserId();
        portfolioDetails.put("exthash", tmpUserId);
        PortfolioMetaDataDao metaDataService = ServiceLocator.getInstance(PortfolioMetaDataDao.class);
        // Metadata is read for this portfolio in the session org; when none is found, neither
        // metadata nor redirect keys are added.
        List<WorkflPfMetaData> metaData = metaDataService.findMetaData(portfolioId, getOrgId(), true, this.connection);
        if (!metaData.isEmpty()) {
            List<Map<String, Object>> metaDataList = new ArrayList<>();
            for (WorkflPfMetaData metaDatum : metaData) {
                metaDataList.add(EntityMapper.boToMap(metaDatum));
            }
            portfolioDetails.put("metadata", metaDataList);
            Map<String, String> metaDataMap = PortfolioMetaDataDao.toMetaMap(metaData);
            // Boolean.parseBoolean gives false for a missing value, so redirect keys appear only
            // when the Enabled value equals "true", ignoring case.
            boolean redirectEnabled = Boolean.parseBoolean(metaDataMap.get("redirectToApplicationAtWorkflowEnd.Enabled"));
            if (redirectEnabled) {
                String url = metaDataMap.get("redirectToApplicationAtWorkflowEnd.Url");
                String declineUrl = metaDataMap.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
                String name = metaDataMap.get("redirectToApplicationAtWorkflowEnd.Name");
                String message = metaDataMap.get("redirectToApplicationAtWorkflowEnd.Message");
                String timeout = metaDataMap.get("redirectToApplicationAtWorkflowEnd.Timeout");
                // With redirecturl_add_portfolioid on, both URLs get a portfolioid parameter, for
                // example portfolioid=42 for portfolio 42.
                if (this.workflowConfigs.getWorkflowConfig(getOrgId()).isEnabled("redirecturl_add_portfolioid")) {
                    url = CrlUrl.appendParam(url, "portfolioid=" + portfolioId);
                    declineUrl = CrlUrl.appendParam(declineUrl, "portfolioid=" + portfolioId);
                }
                portfolioDetails.put("redirect", Boolean.TRUE);
                portfolioDetails.put("redirecturl", url);
                portfolioDetails.put("redirectdeclineurl", declineUrl);
                portfolioDetails.put("redirectname", name);
                portfolioDetails.put("redirectmessage", message);
                // The timeout string is converted with BooleanUtils.toLong before it is stored.
                portfolioDetails.put("redirecttimeout", BooleanUtils.toLong(timeout));
            }
        }
        return portfolioDetails;
    }

    /**
     * Writes the portfolio through the business-logic registry's PortfolioCleanupService.
     */
    @Override
    public void savePortfolio(WorkflPortfolio portfolio) throws SQLException, StatusException {
        BusinessLogicRegistry.getInstance(PortfolioCleanupService.class).updatePortfolio(portfolio, this.connection);
    }

    /**
     * Fills data with template, closure, manager, observer and closure-config entries for the
     * portfolio. Template fields are added only when the template exists. note is taken from the
     * template only when the portfolio note is null or empty. signerareordered and sigposbysigner
     * are set only when data lacks them, so values a caller already set win.
     */
    @Override
    public void saveDraftPortfolio(WorkflPortfolio portfolio, Map<String, Object> data) throws SQLException, ErrorCodeException, StatusException {
        if (portfolio.getWorkflowTemplateId() != null) {
            WorkflowTemplate bo = this.workflowTemplateService.getWorkflowTemplate(portfolio.getWorkflowTemplateId(), getOrgId());
            if (bo != null) {
                data.put("description", bo.getDescription());
                data.put("workflowname", bo.getWorkflowName());
                data.put("workflownote", bo.getWorkflowNote());
                data.put("sigposbyworkfluser", bo.getSigPosByWorkflowUser());
                if (portfolio.getNote() == null || portfolio.getNote().isEmpty()) {
                    data.put("note", bo.getWorkflowNote());
                }
                if (!data.containsKey("signerareordered")) {
                    data.put("signerareordered", bo.isSignerAreOrdered());
                }
                if (!data.containsKey("sigposbysigner")) {
                    data.put("sigposbysigner", bo.getSigPosBySigner());
                }
            }
            WorkflowClosureDao closureService = ServiceLocator.getInstance(WorkflowClosureDao.class);
            List<WorkflClosure> closures = closureService.findByTemplate(portfolio.getWorkflowTemplateId(), this.connection);
            if (!closures.isEmpty()) {
                List<Map<String, Object>> docClosureList = new ArrayList<>(closures.size());
                for (WorkflClosure closure : closures) {
                    docClosureList.add(EntityMapper.boToMap(closure));
                }
                data.put("workflowclosures", docClosureList);
            } else {
                data.put("workflowclosures", Collections.emptyList());
            }
        }
        // workflowclosures ends up holding this portfolio's own closures, or an empty list when it
        // has none.
        WorkflPfClosureService portfolioClosureService = ServiceLocator.getInstance(WorkflPfClosureService.class);
        List<WorkflPfClosure> portfolioClosures = portfolioClosureService.getClosuresByPortfolioId(portfolio.getId(), this.connection);
        if (portfolioClosures.isEmpty()) {
            data.put("workflowclosures", Collections.emptyList());
        } else {
            List<Map<String, Object>> docClosureList2 = new ArrayList<>(portfolioClosures.size());
            for (WorkflPfClosure closure2 : portfolioClosures) {
                docClosureList2.add(EntityMapper.boToMap(closure2));
            }
            data.put("workflowclosures", docClosureList2);
        }
        // Portfolio managers come from listDocuments, which reads them by portfolio ID when that
        // ID is set and from the template otherwise.
        data.put("portfoliomanagers", listDocuments(portfolio.getWorkflowTemplateId(), portfolio.getId()));
        data.put("portfolioobservers", getPortfolioObserverDetails(portfolio.getId()));
        WorkflowConf workflowConf = this.workflowConfigs.getWorkflowConfig(getOrgId());
        // The closure config is always added, even for a portfolio without a template.
        Map<String, Object> workflowClosureConfig = new HashMap<>();
        workflowClosureConfig.put("closuresallowed", workflowConf.isClosuresAllowed());
        workflowClosureConfig.put("archiveemailaddress", workflowConf.getArchiveEmailAddress());
        workflowClosureConfig.put("emailaddressonerror", workflowConf.getEmailAddressOnError());
        workflowClosureConfig.put("emailaddressoncancel", workflowConf.getEmailAddressOnCancel());
        data.put("workflowclosureconfig", workflowClosureConfig);
    }

    /**
     * Adds the portfolio's approvals as workflowapproval and, when any exist, their approval data
     * as workflowapprovaldata; without approvals the map is returned unchanged. The data query
     * matches workflPfApprovalId against the list of approval IDs.
     */
    public Map<String, Object> addApprovalFields(WorkflPortfolio workflPortfolio, Map<String, Object> portfolioDetails) throws SQLException, StatusException {
        WorkflPfApproval pattern = new WorkflPfApproval();
        pattern.setPortfolioId(workflPortfolio.getId());
        List<WorkflPfApproval> approvals = ServiceLocator.getInstance(WorkflPfApprovalService.class).findByExample(pattern, this.connection);
        if (!approvals.isEmpty()) {
            WorkflApprovData pattern2 = new WorkflApprovData();
            List<Long> ids = (List) approvals.stream().map(WorkflPfApproval::getId).collect(Collectors.toList());
            try {
                pattern2.setAttribute("workflPfApprovalId", 12, ids);
            } catch (BoException e) {
                throw new StatusException("Error while adding workflPfApprovalId List condition", e);
            }
            List<WorkflApprovData> approvalData = ServiceLocator.getInstance(WorkflowApprovDataDao.class).findApprovalData(pattern2, this.connection);
            List<Map<String, Object>> approvalsList = new ArrayList<>();
            for (WorkflPfApproval approval : approvals) {
                approvalsList.add(RestRequestHandler.toDataMap(approval));
            }
            portfolioDetails.put("workflowapproval", approvalsList);
            if (!approvalData.isEmpty()) {
                portfolioDetails.put("workflowapprovaldata", approvalData.stream().map(RestRequestHandler::toDataMap).collect(Collectors.toList()));
            }
        }
        return portfolioDetails;
    }

    /**
     * step must not be null, since step.getId() is read first. The order is: mark the step
     * processed, remove the step's collection entry, update the portfolio row, write history, run
     * closures and status mails, then clear approvals for a terminal status. No step here undoes
     * an earlier one when a later one fails.
     */
    @Override
    public WorkflowHistory changePortfolioHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot set portfolio to end status. Given portfolio must not be null.");
        Objects.requireNonNull(event, "Cannot set portfolio to end status. Given workflow portfolio status update event must not be null.");
        WorkflPfStepDao2 stepDaoService = ServiceLocator.getInstance(WorkflPfStepDao2.class);
        Long currentUserId = AbstractServerSession.isExternalSession(this.sessionContext) ? ((PortalExternalSession2) this.sessionContext).getExternalUserId() : getCurrentUserId();
        // Only a user action records who processed the step. The acting ID is the external user ID
        // in an external session and the account ID otherwise.
        stepDaoService.markProcessed(step.getId(), event.isUserAction() ? currentUserId : null, this.connection);
        this.collectionService.getSettings().removePortfolio(portfolio.getId(), step.getId());
        // changedBy null leaves lockedBy out of the update.
        changePortfolioState(portfolio, null, event);
        WorkflowHistory portfolioHistory = this.historyRecorder.updateWorkflowHistory(portfolio, step, event, null, null);
        callClosures(PortfolioStepPair.listWithEvent(portfolio, step, event));
        recordStepAction(portfolio, step, event);
        return portfolioHistory;
    }

    /**
     * Maps the event status to its group. For a terminal group it deletes every approval entry of
     * the portfolio and logs the count; otherwise it does nothing.
     */
    @Override
    public void recordStepAction(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event) throws SQLException, StatusException {
        int statusCode = WorkflPfStatusDao.toStatusGroup(event.getStatusCode());
        boolean isTerminalStatus = WorkflPfStatusDao.isTerminalStatus(statusCode);
        if (isTerminalStatus) {
            long removed = ServiceLocator.getInstance(WorkflPfApprovalService.class).deleteByPortfolioId(portfolio.getId(), this.connection);
            Logger.logVerbose("Deleted " + removed + " workflow approval entries for portfolio with ID '" + portfolio.getId() + "' as portfolio was set into status " + WorkflPfStatusDao.describeStatus(event.getStatusCode()));
        }
    }

    /**
     * For each pair, looks up closures when the org config's closures flag is exactly TRUE, and
     * sends closure mails for any it finds. Status mails go out for every portfolio without the
     * direct-signature preset, even when closures are disabled.
     */
    public void callClosures(List<PortfolioStepPair> data) throws SQLException, StatusException, ErrorCodeException {
        WorkflowConf workflowConfig = this.workflowConfigs.getWorkflowConfig(getOrgId());
        boolean isClosuresAllowed = BooleanUtils.isExactlyTrue(workflowConfig.isClosuresAllowed());
        WorkflPfClosureService closureService = ServiceLocator.getInstance(WorkflPfClosureService.class);
        for (PortfolioStepPair pair : data) {
            WorkflPortfolio portfolio = pair.getPortfolio();
            WorkflPfStep pfStep = pair.getStep();
            PortfolioEvent2 event = pair.getEvent();
            int newStatus = event.getStatusCode();
            List<WorkflPfClosure> closures = null;
            if (isClosuresAllowed) {
                Boolean isCancel = Boolean.FALSE;
                Boolean isFinish = Boolean.FALSE;
                // Status codes 5, 8, 9, 25 and 41 query cancel closures, and 4, 33 and 19 query
                // finish closures; any other code queries with both flags false. Example: code 19
                // gives isFinish TRUE.
                if (newStatus == 5 || newStatus == 8 || newStatus == 9 || newStatus == 25 || newStatus == 41) {
                    isCancel = Boolean.TRUE;
                } else if (newStatus == 4 || newStatus == 33 || newStatus == 19) {
                    isFinish = Boolean.TRUE;
                }
                Logger.logInfo("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + WorkflPfStatusDao.describeStatus(newStatus) + "'.");
                closures = closureService.findClosures(portfolio.getId(), isCancel, isFinish, this.connection);
                if (closures.isEmpty()) {
                    Logger.logVerbose("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + WorkflPfStatusDao.describeStatus(newStatus) + "'.");
                }
            } else {
                Logger.logInfo("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '" + WorkflPfStatusDao.describeStatus(newStatus) + "'.");
            }
            if (CollectionUtils.isNotEmpty((Collection<?>) closures)) {
                this.closureNotifier.sendClosureMails(closures, event, portfolio, pfStep);
            }
            boolean isDirectSign = BooleanUtils.isExactlyTrue(portfolio.getWflPresetDirectSig());
            if (isDirectSign) {
                Logger.logVerbose("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
            } else {
                this.closureNotifier.sendPortfolioStatusMails(portfolio, pfStep, event);
            }
        }
    }

    /**
     * Writes the new status into one portfolio row and returns the row reloaded without context
     * validation; event must not be null. The status code goes into the type field and its status
     * group into the sign-mode field, and statuses 2 and 24 also stamp the starter and start date.
     * Any update count other than one raises SQLException, and so does a DatabaseException2.
     */
    @Override
    public WorkflPortfolio changePortfolioState(@NotNull WorkflPortfolio portfolio, Long changedBy, PortfolioEvent2 event) throws ErrorCodeException, StatusException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot update portfolio status. Portfolio is null.");
        int newStatus = event.getStatusCode();
        int newState = WorkflPfStatusDao.toStatusGroup(newStatus);
        String statusMsg = event.getMessage();
        Logger.logVerbose("Update portfolio with ID '" + portfolio.getId() + "' status to " + WorkflPfStatusDao.describeStatus(newStatus) + " and to portfolio state " + WorkflPfStatusDao.describeStatus(newState) + ".");
        Long currentUserId = getCurrentUserId();
        Date now = new Date();
        List<String> lonesomes = new ArrayList<>();
        WorkflPortfolio newValues = new WorkflPortfolio();
        newValues.setDateChanged(now);
        newValues.setPortfolioType(Integer.valueOf(newStatus));
        if (newStatus == 2 || newStatus == 24) {
            newValues.setStartedBy(currentUserId);
            newValues.setDateStarted(now);
        }
        newValues.setPortfolioSignMode(Integer.valueOf(newState));
        // A blank message is listed as a null attribute instead of being set; a non-blank one
        // passes through StringUtils.truncate with a limit of 1023.
        if (StringUtils.isBlank(statusMsg)) {
            lonesomes.add("PortfolioStatusMsg");
        } else {
            newValues.setPortfolioStatusMsg(StringUtils.truncate(statusMsg, 1023));
        }
        if (AbstractServerSession.isExternalSession(this.sessionContext)) {
            newValues.setStatusChangedBy(((PortalExternalSession2) this.sessionContext).getExternalUserId());
        } else {
            newValues.setStatusChangedBy(currentUserId);
        }
        if (changedBy != null) {
            newValues.setLockedBy(changedBy);
        }
        if (!lonesomes.isEmpty()) {
            newValues.setNullAttributes(lonesomes.toArray(new String[0]));
        }
        // The selection pattern carries only the ID, so the update targets that one portfolio row.
        WorkflPortfolio selection = new WorkflPortfolio();
        selection.setId(portfolio.getId());
        try {
            long nrOfUpdates = ServiceLocator.getInstance(PortfolioCleanupService.class).updatePortfolio(newValues, selection, this.connection);
            if (nrOfUpdates != 1L) {
                throw new SQLException("Updated " + nrOfUpdates + " entries in table WorkflPortfolio for portfolio with ID '" + portfolio.getId() + "'. Must be exactly one!");
            }
        } catch (DatabaseException2 ex) {
            throw new SQLException("Cannot update portfolio with ID '" + portfolio.getId() + "'", ex);
        }
        return getPortfolio(portfolio.getId(), false);
    }

    /**
     * Adds one AND sub-pattern to portfolioPattern for each recognised filter; unknown names are
     * ignored and a null pattern is a no-op. The pattern must already have orgId set, so every
     * caller sets it before calling. Values for the template and status filters must be Long.
     */
    public void applyFilters(Set<NamedValue2<?>> filters, WorkflPortfolio portfolioPattern) throws ErrorCodeException, BoException {
        if (portfolioPattern == null) {
            return;
        }
        if (portfolioPattern.getOrgId() == null) {
            throw new ErrorCodeException("The workflow portfolio pattern has not orgId set.");
        }
        if (CollectionUtils.isNotEmpty(filters)) {
            for (NamedValue2<?> filter : filters) {
                switch (filter.getName()) {
                    case "WorkflowTemplateId": {
                        WorkflPortfolio templateFilter = new WorkflPortfolio();
                        // -2 selects portfolios without a workflow template
                        if (filter.getValue().equals(-2L)) {
                            templateFilter.setIsNullAttributes(new String[]{"WorkflowTemplateId"});
                        } else {
                            templateFilter.setWorkflowTemplateId((Long) filter.getValue());
                        }
                        portfolioPattern.addAndPattern(templateFilter);
                        break;
                    }
                    case "WorkflPfStatusId": {
                        // -1 means no status filter
                        if (!filter.getValue().equals(-1L)) {
                            int statusFilter = ((Long) filter.getValue()).intValue();
                            WorkflPortfolio statusPattern = new WorkflPortfolio();
                            // Status 6 and 7 match the sign-mode field, and any other status
                            // matches the type field. These are the fields to which
                            // changePortfolioState writes the status group and the status code
                            // respectively.
                            if (6 != statusFilter && 7 != statusFilter) {
                                statusPattern.setPortfolioType(Integer.valueOf(statusFilter));
                            } else {
                                statusPattern.setPortfolioSignMode(Integer.valueOf(statusFilter));
                            }
                            portfolioPattern.addAndPattern(statusPattern);
                        }
                        break;
                    }
                    case "WorkflowName": {
                        WorkflPortfolio workflowNameFilter = new WorkflPortfolio();
                        // The search text is lowercased and wrapped in % wildcards, so Contract
                        // becomes %contract%, and the name attribute is given a where-function.
                        workflowNameFilter.addWhereFunctionPattern("name", 23);
                        workflowNameFilter.setAttribute("name", 5, "%" + filter.getValue().toString().toLowerCase() + "%");
                        portfolioPattern.addAndPattern(workflowNameFilter);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns how many signature annotations of the old document were deleted because the new
     * document has fewer pages. With equal or more pages it returns 0 without reading any
     * annotations.
     */
    @Override
    public int compareDocuments(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument oldDocument, @NotNull WorkflDocument newDocument) throws StatusException, SQLException {
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        Objects.requireNonNull(oldDocument, "Given old document must not be null.");
        Objects.requireNonNull(newDocument, "Given new document must not be null.");
        int breakPage = compareDocumentPages(oldDocument, newDocument);
        if (breakPage == -1) {
            return 0;
        }
        WflPfDocSigAnnotDao annotDaoService = new WflPfDocSigAnnotDao(this.orgService, null);
        List<WflPfDocSigAnnot> annotations = annotDaoService.findByDocId(oldDocument.getId(), this.connection);
        return countAnnotationsBeyondPage(annotations, breakPage);
    }

    /**
     * Deletes each annotation whose stored page lies past breakPage and returns the count;
     * annotations without a page key stay. A page value must be a Long and each sigAnnotation must
     * parse as JSON, otherwise a StatusException stops the loop after any earlier deletions.
     */
    private final int countAnnotationsBeyondPage(@NotNull List<WflPfDocSigAnnot> annotations, int breakPage) throws StatusException {
        Objects.requireNonNull(annotations, "Given annotations list must not be null.");
        WflPfDocSigAnnotDao annotDaoService = new WflPfDocSigAnnotDao(this.orgService, null);
        int removed = 0;
        for (WflPfDocSigAnnot annot : annotations) {
            String sigAnnotStr = annot.getSigAnnotation();
            Map<String, Object> sigAnnotMap;
            try {
                sigAnnotMap = JsonParser.parse(sigAnnotStr).toMap();
            } catch (JsonParseException ex) {
                throw new StatusException("Error while parsing sigannotation string: ", ex);
            }
            if (sigAnnotMap.containsKey("page")) {
                // the stored page is compared one-based against the new page count
                int annotPage = ((Long) sigAnnotMap.get("page")).intValue();
                // Example: breakPage 3 deletes stored pages 3 and up, that is from the fourth page
                // on, and keeps pages 0 to 2.
                if (annotPage + 1 > breakPage) {
                    annotDaoService.deleteAnnot(annot.getId(), this.connection);
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Returns the new page count when the old document has more pages, else −1. The old pages come
     * from its signature content when that is non-empty and from its original data otherwise; the
     * new pages come from its document data. Example: 5 old and 3 new pages give 3, while 4 and 4
     * give −1.
     */
    private static int compareDocumentPages(@NotNull WorkflDocument oldDocument, @NotNull WorkflDocument newDocument) throws StatusException {
        Objects.requireNonNull(oldDocument, "Given old document must not be null.");
        Objects.requireNonNull(newDocument, "Given new document must not be null.");
        try {
            PdfDocument oldPdfDocument = new PdfDocument(oldDocument.getSignatureContent() != null && oldDocument.getSignatureContent().length > 0 ? oldDocument.getSignatureContent() : WorkflDocumentDao2.readOriginalData((WorkflDocumentView) oldDocument));
            PdfDocument newPdfDocument = new PdfDocument(WorkflDocumentDao2.readDocumentData((WorkflDocumentView) newDocument));
            int oldDocNrPages = oldPdfDocument.getPageCount();
            int newDocNrPages = newPdfDocument.getPageCount();
            if (oldDocNrPages > newDocNrPages) {
                return newDocNrPages;
            }
            return -1;
        } catch (PdfException | ParseException ex) {
            throw new StatusException("Error while parsing document: ", ex);
        }
    }

    /**
     * Checks each step and changes nothing. Every step needs at least one signer (404) and a
     * visible or signable document (409). When a step has a signer of type 3, every portfolio
     * document whose document pattern is not both restricted and not signable must have no
     * signature position for that step, otherwise 409 is raised.
     */
    @Override
    public void updatePortfolioSteps(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> allDocs) throws SQLException, ErrorCodeException, StatusException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        // Document patterns are cached by ID for the whole call, so each is read from the database
        // once across all steps.
        Map<Long, WorkflDocPattern> patternCache = new HashMap<>();
        WflPfStepSignerDao2 stepSignerDao = ServiceLocator.getInstance(WflPfStepSignerDao2.class);
        WorkflowDocPatternDao docPatternService = ServiceLocator.getInstance(WorkflowDocPatternDao.class);
        WflPfDocSigAnnotDao annotService = ServiceLocator.getInstance(WflPfDocSigAnnotDao.class);
        for (WorkflPfStep step : steps) {
            List<WflPfStepSigner> signers = stepSignerDao.findStepSigners(step.getId(), portfolioId, this.connection);
            if (signers.isEmpty()) {
                throw new ErrorCodeException("Found no portfolio tep signer in database for workflow portfolio step with ID '" + step.getId() + "'.", 404);
            }
            List<WorkflDocument> stepDocs = PortfolioZipBuilder.filterDocuments(allDocs, portfolio, step.getId(), true, false, this.orgService, this.connection);
            if (CollectionUtils.isNullOrEmpty((Collection<?>) stepDocs)) {
                throw new ErrorCodeException("Cannot start workflow portfolio. In workflow portfolio step with ID '" + step.getId() + "' with signer '" + WflPfStepSignerDao2.joinSignerNames(signers) + "' no document is visible or signable.", 409);
            }
            boolean external = signers.stream().anyMatch(signer -> {
                return signer.getSignerType().intValue() == 3;
            });
            if (external && !CollectionUtils.isNullOrEmpty((Collection<?>) allDocs)) {
                for (WorkflDocument doc : allDocs) {
                    if (doc.getDocPatternId() != null) {
                        WorkflDocPattern docPattern = patternCache.get(doc.getDocPatternId());
                        if (docPattern == null) {
                            docPattern = docPatternService.findById(doc.getDocPatternId(), this.connection);
                            patternCache.put(docPattern.getId(), docPattern);
                        }
                        if (docPattern.isRestricted() && docPattern.isNotSignable()) {
                            continue;
                        }
                        WflPfDocSigAnnot annotPattern = new WflPfDocSigAnnot();
                        annotPattern.setWorkflPfStepId(step.getId());
                        annotPattern.setWorkflowDocumentId(doc.getId());
                        long countAnnots = annotService.countByExample(annotPattern, this.connection);
                        if (countAnnots > 0L) {
                            throw new ErrorCodeException("Cannot start workflow. Document '" + doc.getDocumentName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + WflPfStepSignerDao2.joinSignerNames(signers) + "'.", 409);
                        }
                    }
                }
            }
        }
    }

    /**
     * With stepId null, returns the annotations of all steps grouped by step ID. Otherwise returns
     * the annotations of one step grouped by document ID string, in the order the step service's
     * map yields them.
     */
    @Override
    public Map<String, Object> getStepDetails(Long portfolioId, Long stepId) throws SQLException, ErrorCodeException, StatusException {
        if (stepId == null) {
            return getSignedDocumentAnnotations(portfolioId);
        }
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        WorkflPfStep pfStep = getStep(stepId);
        Map<String, Object> docList = new LinkedHashMap<>();
        Map<Long, List<WflPfDocSigAnnot>> stepAnnotsByDocId = this.stepSignerService.getDocSigAnnotations(portfolio, pfStep);
        if (stepAnnotsByDocId != null) {
            for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : stepAnnotsByDocId.entrySet()) {
                List<WflPfDocSigAnnot> stepAnnotsByDocId2 = entry.getValue();
                List<Map<String, Object>> allDocAnnots = new ArrayList<>();
                for (WflPfDocSigAnnot stepAnnot : stepAnnotsByDocId2) {
                    allDocAnnots.add(WflPfDocSigAnnotDao.toDocMap(stepAnnot));
                }
                docList.put(String.valueOf(entry.getKey()), allDocAnnots);
            }
        }
        return docList;
    }

    /**
     * Collects the annotations of every ordered step, flattens them and regroups them by their own
     * step ID, keyed as strings. Key order follows the grouping map, not the step order. No steps
     * returns an empty map, and Collectors.groupingBy throws NullPointerException on an annotation
     * without a step ID.
     */
    public Map<String, Object> getSignedDocumentAnnotations(Long portfolioId) throws SQLException, ErrorCodeException, StatusException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        WorkflPfStepDao2 stepService = ServiceLocator.getInstance(WorkflPfStepDao2.class);
        List<WorkflPfStep> steps = stepService.findOrderedByPortfolio(portfolioId, this.connection);
        if (steps.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Map<Long, List<WflPfDocSigAnnot>>> allAnnotations = new ArrayList<>();
        for (WorkflPfStep pfStep : steps) {
            Map<Long, List<WflPfDocSigAnnot>> stepAnnotsByDocId = this.stepSignerService.getDocSigAnnotations(portfolio, pfStep);
            allAnnotations.add(stepAnnotsByDocId);
        }
        Map<String, Object> docMap = new LinkedHashMap<>();
        Map<Long, List<WflPfDocSigAnnot>> allAnnotsByStepId = (Map) allAnnotations.stream().flatMap(annotsByDocId -> {
            return annotsByDocId.values().stream().flatMap(Collection::stream);
        }).collect(Collectors.groupingBy(WflPfDocSigAnnot::getWorkflPfStepId));
        if (allAnnotsByStepId != null) {
            for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : allAnnotsByStepId.entrySet()) {
                List<WflPfDocSigAnnot> stepAnnotsByDocId = entry.getValue();
                List<Map<String, Object>> allDocAnnots = new ArrayList<>();
                for (WflPfDocSigAnnot stepAnnot : stepAnnotsByDocId) {
                    allDocAnnots.add(WflPfDocSigAnnotDao.toDocMap(stepAnnot));
                }
                docMap.put(String.valueOf(entry.getKey()), allDocAnnots);
            }
        }
        return docMap;
    }

    /**
     * Builds the full detail map for one portfolio and an optional step. It holds base fields,
     * submitPortfolioData keys, approvals in an end state, the next signer, documents, draft data,
     * step lists and, for a given step, step details after the extra-authentication checks. For a
     * bulk-sign portfolio, only documents whose IDs the step service lists for the step are kept,
     * and an empty list there is an error. Unless the portfolio is a draft, a step ID outside its
     * steps is rejected with 400.
     */
    @Override
    public Map<String, Object> getPortfolioDetails(Long portfolioId, Long stepId) throws ErrorCodeException, SQLException, StatusException {
        WorkflPortfolio portfolio = getPortfolio(portfolioId);
        Long userId = getCurrentUserId();
        WorkflPfStep pfStep = this.stepSignerService.addPortfolioStep(portfolio, stepId, userId, false);
        WorkflDocumentDao2 docReader = ServiceLocator.getInstance(WorkflDocumentDao2.class);
        List<WorkflDocument> allDocs = docReader.listByPortfolio(portfolio.getId(), false, true, this.connection);
        if (portfolio.getBulkSignProcessId() != null && pfStep != null) {
            List<Long> ids = this.stepSignerService.getStepIds(pfStep.getId());
            if (CollectionUtils.isNullOrEmpty((Collection<?>) ids)) {
                throw new ErrorCodeException("There is no workflowdocument to be signed by the signer");
            }
            allDocs = (List) allDocs.stream().filter(doc -> {
                return ids.contains(doc.getId());
            }).collect(Collectors.toList());
        }
        Logger.logVerbose("Get portfolio details for portfolio with ID '" + portfolio.getId() + "'.");
        Map<String, Object> result = new LinkedHashMap<>(EntityMapper.boToMap(portfolio));
        submitPortfolioData(portfolio, result);
        if (PortfolioCleanupService.isEndState(portfolio)) {
            addApprovalFields(portfolio, result);
        }
        // nextsigner stays null unless adjacent-signer info is on, a step exists, the session is
        // not external, the portfolio does not hide it and resetStep finds a next step.
        result.put("nextsigner", null);
        boolean nextSignerEnabled = BooleanUtils.isExactlyTrue(this.workflowConfigs.getWorkflowConfig(getOrgId()).isAdjacentSignerInfoEnabled());
        if (nextSignerEnabled && pfStep != null && !AbstractServerSession.isExternalSession(this.sessionContext) && !portfolio.isNextSignerHidden()) {
            WorkflPfStep nextPfStep = this.stepSignerService.resetStep(portfolio, pfStep);
            if (nextPfStep != null) {
                result.put("nextsigner", this.stepSignerService.listStepDetails(nextPfStep, portfolio));
            }
        }
        // A given stepId filters the documents for that step; without one the filter flag is
        // false. Each document must belong to this portfolio, otherwise an error aborts the call.
        List<WorkflDocument> docs = PortfolioZipBuilder.filterDocuments(allDocs, portfolio, stepId, stepId != null, false, this.orgService, this.connection);
        List<Map<String, Object>> docList = new LinkedList<>();
        if (docs != null) {
            for (WorkflDocumentView doc2 : docs) {
                if (!portfolioId.equals(doc2.getSignatureId())) {
                    throw new ErrorCodeException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.");
                }
                docList.add(WorkflDocumentView.toMap(doc2));
            }
        }
        result.put("docs", docList);
        // saveDraftPortfolio fills the result map with template, closure, manager and observer
        // data.
        saveDraftPortfolio(portfolio, result);
        List<Long> stepIds = new ArrayList<>();
        List<WorkflPfStep> allSteps = this.stepSignerService.listPortfolioSteps(portfolio.getId());
        if (!allSteps.isEmpty()) {
            stepIds = (List) allSteps.stream().map(WorkflPfStep::getId).collect(Collectors.toList());
            // Example: a non-draft portfolio with steps 10 and 11, stepId null and current step 12
            // is rejected with 400, while a draft skips the check.
            if (!PortfolioCleanupService.isStateDraft(portfolio)) {
                Long usedStepId = stepId;
                if (usedStepId == null) {
                    usedStepId = portfolio.getWorkflPfStepId();
                }
                if (usedStepId != null && !stepIds.contains(usedStepId)) {
                    throw new ErrorCodeException("Portfolio details are requested for portfolio with ID '" + portfolio.getId() + " and workflow portfolio step with ID '" + usedStepId + "' which does not belong to the portfolios workflow.", 400);
                }
            }
        }
        result.put("steps", stepIds);
        List<Long> processedStepIds = this.stepSignerService.getNextStepIds(portfolio.getId());
        result.put("processedsteps", processedStepIds);
        // Without stepId, both step keys are null. With one, an allowed step may still demand
        // extra authentication: canEditStep true raises 485 and canSignStep true raises 486, both
        // before the step is set as the portfolio's current step.
        if (stepId == null) {
            result.put("workflowstepid", null);
            result.put("workflowstep", null);
        } else {
            WorkflPfStep pfStep2 = getStep(stepId);
            boolean stepAllowed = this.stepSignerService.isStepAllowed(portfolio, getCurrentUserId(), pfStep2);
            if (stepAllowed) {
                Logger.logVerbose("Check workflow step access for portfolio with ID '" + portfolioId + "' and current process workflow step with ID '" + pfStep2.getId() + "'.");
                if (this.authCheckService.canEditStep(portfolio, pfStep2)) {
                    throw new ErrorCodeException("User must authenticate with an OTP first.", 485);
                }
                if (this.authCheckService.canSignStep(portfolio, pfStep2)) {
                    throw new ErrorCodeException("User must authenticate with a password first.", 486);
                }
                portfolio.setCurrentStep(pfStep2);
            }
            if (portfolio.isSigPosBySigner()) {
                result.put("sigposbysigner", Boolean.TRUE);
            }
            result.put("workflowstepid", pfStep2.getId());
            result.put("workflowstep", this.stepSignerService.getStepDetails(pfStep2, portfolio));
            // The portfolio is registered in the collection once the step is known, and the
            // collection IDs are then written again as they stand after that call.
            addPortfolioToCollection(Collections.singletonList(portfolio));
        }
        result.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
        result.put("collectionid", portfolio.getWorkflowCollectionId());
        return result;
    }

    /**
     * Returns manager details, taken from the template when portfolioId is null and from the
     * portfolio otherwise; both null is an error.
     */
    @Override
    public List<Map<String, Object>> listDocuments(Long templateId, Long portfolioId) throws SQLException, ErrorCodeException, StatusException {
        if (templateId == null && portfolioId == null) {
            throw new ErrorCodeException("Cannot get portfolio manager details list. Workflow template ID and portfolio ID is null.");
        }
        List<? extends DocumentKey> manager;
        if (portfolioId == null) {
            WorkflowManager pattern = new WorkflowManager();
            pattern.setWorkflowTemplateId(templateId);
            WorkflowManagerDao templateManagerService = ServiceLocator.getInstance(WorkflowManagerDao.class);
            manager = templateManagerService.findByManager(pattern, this.connection);
        } else {
            PortfolioManagerDao portfolioManagerDao = ServiceLocator.getInstance(PortfolioManagerDao.class);
            manager = portfolioManagerDao.findByPortfolioId(portfolioId, this.connection);
        }
        return toDetailMaps(manager);
    }

    /**
     * Returns observer details the same way, from the template when portfolioId is null and from
     * the portfolio otherwise; both null is an error.
     */
    @Override
    public List<Map<String, Object>> listSteps(Long templateId, Long portfolioId) throws SQLException, ErrorCodeException, StatusException {
        if (templateId == null && portfolioId == null) {
            throw new ErrorCodeException("Cannot get details list. Workflow template ID and portfolio ID are both null.");
        }
        List<? extends DocumentKey> observer;
        if (portfolioId == null) {
            WorkflowObserver pattern = new WorkflowObserver();
            pattern.setWorkflowTemplateId(templateId);
            WorkflowObserverDao templateObserverService = ServiceLocator.getInstance(WorkflowObserverDao.class);
            observer = templateObserverService.findByObserver(pattern, this.connection);
        } else {
            WorkflPfObserver pattern2 = new WorkflPfObserver();
            pattern2.setPortfolioId(portfolioId);
            PortfolioObserverDao portfolioObserverService = ServiceLocator.getInstance(PortfolioObserverDao.class);
            observer = portfolioObserverService.findByObserver(pattern2, this.connection);
        }
        return toDetailMaps(observer);
    }

    /**
     * Works like listSteps with a portfolio ID, but a null ID is an error instead of a fallback to
     * a template.
     */
    public List<Map<String, Object>> getPortfolioObserverDetails(Long portfolioId) throws SQLException, ErrorCodeException, StatusException {
        if (portfolioId == null) {
            throw new ErrorCodeException("Cannot get portfolio observer details list. Portfolio ID is null.");
        }
        WorkflPfObserver pattern = new WorkflPfObserver();
        pattern.setPortfolioId(portfolioId);
        PortfolioObserverDao portfolioObserverService = ServiceLocator.getInstance(PortfolioObserverDao.class);
        return toDetailMaps(portfolioObserverService.findByObserver(pattern, this.connection));
    }

    /**
     * Maps each manager or observer row by the first non-null of user ID, user group,
     * contact-directory group and generic group. Users get a name, user_type user and a profile
     * map. Groups get a name and user_type group, with contactdirectory or generic set to the
     * string "true". Rows with none of the four IDs are left out.
     */
    private final List<Map<String, Object>> toDetailMaps(List<? extends DocumentKey> keys) throws SQLException, ErrorCodeException, StatusException {
        List<Map<String, Object>> result = new LinkedList<>();
        for (DocumentKey observer : keys) {
            Map<String, Object> details = new HashMap<>();
            if (observer.getUserIdId() != null) {
                SecSignID secSignID = this.secSignIdResolver.getSecSignIdForUser(observer.getUserIdId(), getOrgId());
                // An unknown user or user group aborts the whole list with an ErrorCodeException. A
                // failing contact directory lookup is rethrown as a StatusException.
                if (secSignID == null) {
                    throw new ErrorCodeException("Could not find workflow manager/observer user for useridid '" + observer.getUserIdId() + "'");
                }
                details.put("name", secSignID.getUserName());
                details.put("user_type", "user");
                WorkflStepSigner stepSigner = this.userDetailsProvider.fillProfileData(secSignID.getUserName(), getOrgId(), new WorkflStepSigner());
                // The phone number is cleared on the filled profile, so stepSigner's phone field
                // is null when it is mapped.
                stepSigner.setMobilePhoneNr(null);
                details.put("manager", signerToMap(stepSigner));
            } else if (observer.getUserGroupId() != null) {
                UserGroup userGroup = this.userGroupService.findUserGroup(observer.getUserGroupId(), getOrgId());
                if (userGroup == null) {
                    throw new ErrorCodeException("Could not find workflow manager/observer user group for group id '" + observer.getUserGroupId() + "'");
                }
                details.put("name", userGroup.getName());
                details.put("user_type", "group");
            } else if (observer.getContactDirGroupId() != null) {
                ContactDirGroup cdGroup;
                try {
                    cdGroup = this.contactDirService.getContactDirGroup(observer.getContactDirGroupId());
                } catch (ErrorCodeException ex) {
                    throw new StatusException("Error while trying to get contact directory group " + observer.getContactDirGroupId(), ex);
                }
                details.put("name", cdGroup.getName());
                details.put("user_type", "group");
                details.put("contactdirectory", "true");
            } else if (observer.getGenericUserGroupId() != null) {
                GenericUserGroupBo groupService = ServiceLocator.getInstance(GenericUserGroupBo.class);
                String groupName = groupService.getGroupName(observer.getGenericUserGroupId(), this.connection);
                details.put("name", groupName);
                details.put("user_type", "group");
                details.put("generic", "true");
            }
            if (!details.isEmpty()) {
                result.add(details);
            }
        }
        return result;
    }

    /**
     * Starts from the signer's entity map and adds signerid; entries from the profile map then
     * override keys of the same name.
     */
    private final Map<String, Object> signerToMap(WorkflStepSigner stepSigner) {
        Map<String, Object> result = EntityMapper.boToMap(stepSigner, true, true);
        result.put("signerid", stepSigner.getId());
        result.putAll(this.userDetailsProvider.toMap(stepSigner));
        return result;
    }

    /**
     * Loads a step by ID through the step service; getPortfolioDetails checks separately, for
     * non-draft portfolios, that the step belongs to the portfolio.
     */
    private final WorkflPfStep getStep(Long stepId) throws SQLException, ErrorCodeException {
        return this.stepSignerService.loadPortfolioStep(stepId);
    }

    /**
     * Account ID of the session; the two list entry points turn a null into error 401.
     */
    private final Long getCurrentUserId() {
        return this.sessionContext.getAccountId();
    }

    /**
     * Current org of the session; most methods read the org here rather than take it as an
     * argument.
     */
    private final Long getOrgId() {
        return this.sessionContext.getCurrentOrgId();
    }
}
