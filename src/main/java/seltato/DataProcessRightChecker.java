/*
 * Decides whether the current session may use a named data process right, either on its own or on
 * a given portfolio and step. hasDataProcessRight first tries the session's direct credentials. It
 * then tries an external portal session bound to the portfolio and step, and then implicit access
 * as signer at the step or as starter, manager or observer of the portfolio. It returns true or
 * throws. Verdicts are kept in a cache tied to this class and the session, under string keys built
 * from portfolio, step and user ids. isStepNotBlocked separately checks the same-signer rule for
 * steps of one action.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class DataProcessRightChecker {

    @Injectable
    private ProviderSupplier authContext;
    @Injectable
    private Connection connection;
    @Injectable
    private SecSignSession session;
    @Injectable
    private WorkflPortfolioStepService workflowService;
    @Injectable
    private WorkflowConfigService2 portfolioRoles;
    @Injectable
    private UserGroupLookup2 userSetService;
    @Injectable
    private UserGroupRepository roleChecker;
    @Injectable
    private SecSignIdService2 signIdService;
    @Injectable
    private ContactDirGroupService directoryService;

    /**
     * Looked up on each call rather than held in a field. The cache is obtained for this class and
     * the injected session, so its entries belong to that session rather than to this
     * request-scoped instance.
     */
    private final Cache<String, Boolean> getCache() {
        return CacheManager.getInstance().sessionCacheFor(DataProcessRightChecker.class, session, String.class, Boolean.class);
    }

    private final @NotNull Long getSessionUserId() {
        return session.getAccountId();
    }

    /**
     * The value passed as the person id in role and contact directory checks is the session's
     * current org id.
     */
    private final @NotNull Long getSessionPersonId() {
        return session.getCurrentOrgId();
    }

    /**
     * Never returns false: every path either returns true or ends in the 403 ErrorCodeException at
     * the bottom. Checked exceptions raised inside the portfolio checks are only logged, so a
     * failed lookup also ends as a 403 denial.
     */
    public boolean hasDataProcessRight(WorkflPortfolio portfolio, Long stepId, String rightNamePlusResource,
                                       boolean signerAtStepImplicitlyHasAccess, boolean portfolioStarterImplicitlyHasAccess) throws ErrorCodeException {
        // An absent or inactive session is rejected with 401 before any right is looked at.
        if (session == null || !session.isActive()) {
            throw new ErrorCodeException("Session is null or expired.", 401);
        }

        // A right granted to the session directly wins without looking at the portfolio, which may
        // then be null.
        if (session.verifyCredentials(rightNamePlusResource, authContext, connection)) {
            return true;
        } else if (portfolio != null) {
            try {

                if (session instanceof PortalExternalSession2 portalExternalSession) {
                    // A session of type 10 passes here without any comparison of portfolio or
                    // step.
                    if (session.getType() == 10) {
                        return true;
                    }

                    final Long portfolioIdFromSession = portalExternalSession.getPortfolioId();
                    final Long workflowPortfolioStepIdFromSession = portalExternalSession.getWorkflowStepId();
                    // This 403 is caught by the catch below and only logged, so the caller sees
                    // the generic denial at the end instead.
                    if (portfolioIdFromSession == null || workflowPortfolioStepIdFromSession == null) {
                        throw new ErrorCodeException("Missing value in external signature portalsession: " +
                                "portfolioIdFromSession=" + portfolioIdFromSession
                                + ", workflowPortfolioStepIdFromSession=" + workflowPortfolioStepIdFromSession, 403);
                    }
                    // Grants only when the session is bound to exactly this portfolio and step,
                    // and a null stepId never matches. Otherwise the normal checks run for the
                    // external session's user.
                    if (portfolioIdFromSession.equals(portfolio.getId()) && workflowPortfolioStepIdFromSession.equals(stepId)) {
                        return true;
                    }
                }
                final Long userIdIdFromSession = getSessionUserId();
                final Cache<String, Boolean> cache = getCache();

                if (stepId != null) {
                    // For portfolio 42 and step 7 the key is checkForSigner::42::7.
                    final String checkForSigner = "checkForSigner::" + portfolio.getId() + "::" + stepId;
                    // Only TRUE is ever stored under this key, so a cached entry means access when
                    // signers get implicit access. A negative result is recomputed on every call.
                    if (cache.containsKey(checkForSigner)) {
                        if (signerAtStepImplicitlyHasAccess && cache.get(checkForSigner)) {
                            return true;
                        }
                    } else {
                        // The step is loaded by portfolio and step id and handed to isStepAllowed,
                        // which decides for the session user.
                        final WorkflPfStep step = workflowService.getPortfolioStep(portfolio.getId(), stepId);
                        if (signerAtStepImplicitlyHasAccess && workflowService.isStepAllowed(portfolio, userIdIdFromSession, step)) {
                            cache.put(checkForSigner, Boolean.TRUE);
                            return true;
                        }
                    }
                } else if (signerAtStepImplicitlyHasAccess) {
                    Logger.logVerbose("Cannot check data process right '" + rightNamePlusResource
                            + "' for starter or signer implicitely as no portfolio id and no step id were provided.");
                }

                // check at portfolio level
                if (portfolioStarterImplicitlyHasAccess) {
                    // Read rights get their own key. For portfolio 42, a right containing .get
                    // uses checkWorkflowStarter::42::get, and any other right uses
                    // checkWorkflowStarter::42. Observers pass only for read rights, so their TRUE
                    // lands under the ::get key and cannot grant a write right on a later call.
                    final String checkWorkflowStarter = "checkWorkflowStarter::" + portfolio.getId()
                            + (rightNamePlusResource.contains(".get") ? "::get" : "");
                    if (cache.containsKey(checkWorkflowStarter)) {
                        // As with the signer key, only TRUE is ever stored here, so a cached entry
                        // means access. A denial is computed again on the next call.
                        if (cache.get(checkWorkflowStarter)) {
                            return true;
                        }
                    } else {
                        if (portfolio.getStarterId().equals(userIdIdFromSession)) {
                            cache.put(checkWorkflowStarter, Boolean.TRUE);
                            return true;
                        } else {
                            // isPortfolioManager keeps its own cached verdict, negative ones
                            // included, under a separate key.
                            if (isPortfolioManager(portfolio, userIdIdFromSession)) {
                                cache.put(checkWorkflowStarter, Boolean.TRUE);
                                return true;
                            }
                            if (rightNamePlusResource.contains(".get") && isPortfolioObserver(portfolio, userIdIdFromSession)) {
                                // observers only get read access
                                cache.put(checkWorkflowStarter, Boolean.TRUE);
                                return true;
                            }
                        }
                    }
                }
            } catch (StatusException | SQLException | ErrorCodeException e) {
                // The exception is swallowed after logging, and control falls through to the 403
                // below.
                Logger.logException(e);
            }
        } else if (portfolioStarterImplicitlyHasAccess) {
            Logger.logVerbose("Cannot check data process right '" + rightNamePlusResource
                    + "' for starter implicitly as no portfolio id was provided.");
        }
        // The package prefix is stripped only for the message. For example
        // "welroren.secsignid.rest.v1.Foo.get" is reported as "Foo.get".
        final String exResourceName = StringUtils.removePrefixes(rightNamePlusResource,
                new String[]{"welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1."});
        // The portfolio enters the message through its string form.
        throw new ErrorCodeException("User '" + session.getUserName()
                + "' has not the data access right '" + exResourceName + "' (portfolio=" + portfolio + ", workflow portfoliostepid=" + stepId + ")", 403);
    }

    /** Same as {@link #hasDataProcessRight(WorkflPortfolio, Long, String, boolean, boolean)}. */
    public boolean hasPermission(WorkflPortfolio portfolio, Long stepId, String rightNamePlusResource,
                                 boolean signerAtStepImplicitlyHasAccess, boolean portfolioStarterImplicitlyHasAccess) throws ErrorCodeException {
        return hasDataProcessRight(portfolio, stepId, rightNamePlusResource, signerAtStepImplicitlyHasAccess, portfolioStarterImplicitlyHasAccess);
    }

    /** Same as {@link #hasDataProcessRight(WorkflPortfolio, Long, String, boolean, boolean)}. */
    public boolean hasPortfolioAccess(WorkflPortfolio portfolio, Long stepId, String rightNamePlusResource,
                                      boolean signerAtStepImplicitlyHasAccess, boolean portfolioStarterImplicitlyHasAccess) throws ErrorCodeException {
        return hasDataProcessRight(portfolio, stepId, rightNamePlusResource, signerAtStepImplicitlyHasAccess, portfolioStarterImplicitlyHasAccess);
    }

    /** Same as {@link #hasRightForUserRoles(String, List)}. */
    public boolean checkAccessRights(@NotNull String rightName, @NotNull List<WorkflowRole> userRoles) throws ErrorCodeException, SQLException, StatusException {
        return hasRightForUserRoles(rightName, userRoles);
    }

    /** Same as {@link #hasAccess(WorkflPortfolio, Long)}. */
    public boolean checkPortfolioAccess(WorkflPortfolio workflPortfolio, Long userIdId) throws SQLException, StatusException {
        return hasAccess(workflPortfolio, userIdId);
    }

    /**
     * Checks whether the current user has the given data process right, either directly
     * or through the label of one of the given {@link WorkflowRole}s.
     * External portal sessions are only checked directly.
     * 
     * @param rightName The data process right name
     * @param userRoles The list of {@link WorkflowRole}s whose label should be checked
     * @return true if user has the given data process right
     * @throws ErrorCodeException if the session is null or expired
     */
    public boolean hasRightForUserRoles(@NotNull String rightName, @NotNull List<WorkflowRole> userRoles) throws ErrorCodeException, SQLException, StatusException {
        // Null arguments raise NullPointerException before the session is even checked.
        Objects.requireNonNull(rightName, "Cannot check dataprocess right and signature portal user roles. Data processright name is null.");
        Objects.requireNonNull(userRoles, "Cannot check dataprocess right and signature portal user roles. List of user roles is null.");
        if (session == null || !session.isActive()) {
            throw new ErrorCodeException("Session is null or expired.", 401);
        }

        if (session.verifyCredentials(rightName, authContext, connection)) {
            return true;
        } else if (session instanceof PortalExternalSession2) {
            return false;
        } else {
            // Each role's label is checked for the session user and org. The first match returns
            // true, and an empty list yields false.
            for (final WorkflowRole role : userRoles) {
                if (roleChecker.checkAccess(getSessionUserId(), role.getLabel(), getSessionPersonId(), session, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPortfolioManager(WorkflPortfolio workflPortfolio, Long userIdId) throws SQLException, StatusException {
        return isPortfolioManagerOrObserver(workflPortfolio, userIdId, true, false);
    }

    /** True when the user started the portfolio or manages or observes it. */
    public boolean hasAccess(WorkflPortfolio workflPortfolio, Long userIdId) throws SQLException, StatusException {
        // Ownership is checked first and needs no lookup. Only otherwise are manager and observer
        // entries read, together.
        return workflPortfolio != null && (workflPortfolio.isOwnedBy(userIdId) || isPortfolioManagerOrObserver(workflPortfolio, userIdId, true, true));
    }

    public boolean isPortfolioObserver(WorkflPortfolio workflPortfolio, Long userIdId) throws SQLException, StatusException {
        return isPortfolioManagerOrObserver(workflPortfolio, userIdId, false, true);
    }

    /**
     * A null portfolio or user yields false without touching the cache. Otherwise the verdict,
     * positive or negative, is cached per portfolio, user and flag pair. For portfolio 42, user 5
     * and a manager-only check the key is
     * isUserPortfolioManagerOrObserver::42::userIdId::5::true::false, which is not shared with the
     * combined check ending ::true::true.
     */
    public boolean isPortfolioManagerOrObserver(WorkflPortfolio workflPortfolio, Long userIdId, boolean checkManager, boolean checkObserver)
            throws SQLException, StatusException {
        if (workflPortfolio == null) {
            return false;
        } else if (userIdId == null) {
            return false;
        }
        final String checkKey = "isUserPortfolioManagerOrObserver::" + workflPortfolio.getId() + "::userIdId::" + userIdId
                + "::" + checkManager + "::" + checkObserver;
        final Cache<String, Boolean> cache = getCache();
        // A cached verdict is returned without querying the DAOs, so a membership change goes
        // unseen while the entry stays cached.
        if (cache.isCached(checkKey)) {
            return SoapRequestUtils.isExactlyTrue(cache.getCached(checkKey));
        }

        // Manager entries come first, then observer entries. Both kinds grant access in the same
        // way.
        List<DocumentKey> entries = new ArrayList<>();
        if (checkManager) {
            entries.addAll(BusinessLogicRegistry.getInstance(PortfolioManagerDao.class).findByPortfolio(workflPortfolio.getId(), connection));
        }
        if (checkObserver) {
            entries.addAll(BusinessLogicRegistry.getInstance(PortfolioObserverDao.class).findByPortfolio(workflPortfolio.getId(), connection));
        }
        // With no entries at all, FALSE is cached. The result of put is what this exit and each
        // later exit return.
        if (CollectionUtils.isNullOrEmpty((Collection) entries)) {
            return cache.put(checkKey, Boolean.FALSE);
        }
        // Fetched once before the loop for the portfolio's org, though it is used only for generic
        // user group entries.
        final SecSignID sessionSecSignId = signIdService.getSecSignIdForUser(userIdId, workflPortfolio.getOrgId());
        final UserGroupDao2 groupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        Set<Long> idsOfGroupMemberships = null;
        // Each entry is tried as a direct user, then as a user group, contact directory group or
        // generic user group. The first id that is set picks the test, and the first match caches
        // and returns TRUE.
        for (DocumentKey entry : entries) {
            if (userIdId.equals(entry.getUserIdId())) {
                return cache.put(checkKey, Boolean.TRUE);
            }
            if (entry.getUserGroupId() != null) {
                if (groupDao.isMember(userIdId, entry.getUserGroupId(), connection)) {
                    return cache.put(checkKey, Boolean.TRUE);
                }
                continue;
            }
            if (entry.getContactDirGroupId() != null) {
                try {
                    // The contact directory check receives the session's org id, not the
                    // portfolio's.
                    if (directoryService.isUserInGroup(getSessionPersonId(), userIdId, entry.getContactDirGroupId())) {
                        return cache.put(checkKey, Boolean.TRUE);
                    }
                } catch (ErrorCodeException e) {
                    // Rewrapped as StatusException, and nothing is cached on this path.
                    throw new StatusException("Error while checking if userIdId " + userIdId + " is member of contact directory group", e);
                }
                continue;
            }
            if (entry.getGenericUserGroupId() != null) {
                // The generic group ids are fetched at most once per call, and only when such an
                // entry is reached.
                if (idsOfGroupMemberships == null) {
                    idsOfGroupMemberships = userSetService.getGroupIds(sessionSecSignId);
                }
                if (idsOfGroupMemberships.contains(entry.getGenericUserGroupId())) {
                    return cache.put(checkKey, Boolean.TRUE);
                }
            }
        }
        // No entry matched, so FALSE is cached under this key.
        return cache.put(checkKey, Boolean.FALSE);
    }

    /**
     * Checks the blocked rule for merged workflow steps.
     * If the same signer is forbidden for the step's action, no item may be signed again
     * by the same user at another step of the same action.
     * @param portfolio The portfolio
     * @param parentLabel The portfolio step label
     * @return true if step is not blocked
     * @throws StatusException
     * @throws SQLException
     * @throws ErrorCodeException
     */
    public boolean isStepNotBlocked(final WorkflPortfolio portfolio, final Long parentLabel) throws StatusException, SQLException, ErrorCodeException {
        // parentLabel is the template argument of this lookup and also the second argument of
        // findByPortfolioAndUser below.
        final WorkflPfStep workflPfStep = workflowService.getStepForTemplate(parentLabel, portfolio);
        final Long parentStepId = workflowService.getParentStepId(workflPfStep.getWorkflowActionId());
        // The same-signer rule is looked up for the portfolio's org and for the action's parent
        // step id narrowed to int. Without the rule, nothing is blocked.
        if (!portfolioRoles.isSameSignerForbidden(portfolio.getOrgId(), parentStepId.intValue())) {
            return true;
        }
        final List<WorkflPfStep> steps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class).findByPortfolioAndUser(portfolio.getId(), parentLabel, connection);
        if (CollectionUtils.isNullOrEmpty((Collection) steps)) {
            return true;
        }
        final List<WorkflPfStep> stepsWithSameAction = new ArrayList<>();
        for (final WorkflPfStep step : steps) {
            // Only steps whose action has the same parent step id count as the same action.
            if (workflowService.getParentStepId(step.getWorkflowActionId()).equals(parentStepId)) {
                stepsWithSameAction.add(step);
            }
        }
        if (stepsWithSameAction.isEmpty()) {
            return true;
        }
        final List<WorkflDocument> docs = BusinessLogicRegistry.getInstance(WorkflDocumentDao2.class).listByPortfolio(portfolio.getId(), false, connection);
        for (final WorkflPfStep step : stepsWithSameAction) {
            // Any non-empty item merge between the current step and another step of the same
            // action blocks the step.
            if (!workflowService.mergeStepItems(portfolio, docs, workflPfStep, step).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
