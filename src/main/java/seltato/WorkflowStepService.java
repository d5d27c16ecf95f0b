/*
 * Resolves workflow portfolio steps, their signers and the step data sent to REST clients, using
 * DAOs reached through injected fields or BusinessLogicRegistry over one shared JDBC connection.
 * Step, signer-list and action-type lookups go through request- or session-scoped caches from
 * CacheManager, so repeated calls within a request or session reuse earlier results. Finding the
 * step the current user works on runs from getCurrentStep through getCurrentProcessedStep into
 * isUserSignerInPortfolio and findStepSignerForUser, with findLatestSignerStep as the fallback for
 * unordered portfolios. buildStepMap assembles a map per step from action types, access and
 * approval methods, signature positions, signers, forms, messages and bulk-sign documents.
 * Identity comes from the injected session: external sessions match signers by email, others by
 * account ID and group membership.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * The service to get workflow portfolio steps and step-related entities.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowStepService implements WorkflPortfolioStepService {
    /**
     * Two contexts are injected. session (AppContext) is handed to message mapping, document
     * filtering and signer secret migration. userSession supplies the account ID, the current org
     * ID and external-session data, and it keys every session cache in this class. connection is
     * the JDBC connection passed to all registry DAOs.
     */
    @Injectable
    private AppContext session;
    @Injectable
    private Connection connection;
    @Injectable
    private SecSignSession userSession;
    @Injectable
    private IdProfileLookup userService;
    @Injectable
    private SecSignIdService2 secSignIdService;

    // DAO & services
    @Injectable
    private WorkflPfStepDao workflowPfStepDao;
    @Injectable
    private WflPfStepSignerDao signerService;
    @Injectable
    private WorkflStepSignerDao workflowStepSignerService;
    @Injectable
    private ContactDirGroupService contactDirGroupService;
    @Injectable
    private ExternalUserResolver emailProfileService;
    @Injectable
    private UserGroupRepository userGroupService;
    @Injectable
    private UserGroupLookup2 userGroupMembershipService;

    /**
     * Returns a cache for String as key and value Booleans.
     *
     * @return The cache. Must never be {@code null}.
     */
    private  @NotNull Cache<String, Boolean> createStringBooleanCache() {
        // Obtained through sessionCacheFor with the service interface class and userSession,
        // unlike the requestCache used for step lookups. isUserSignerInPortfolio is its only
        // caller in this class.
        return CacheManager.getInstance().sessionCacheFor(
            WorkflPortfolioStepService.class,
            userSession,
            String.class, Boolean.class
        );
    }

    /**
     * Loads the step through the request cache, then rejects it with a 403 when its stored
     * portfolio ID differs from the given one. For example, step 9 stored under portfolio 7 but
     * requested for portfolio 8 is rejected. A missing step surfaces as the not-found exception
     * from loadPortfolioStep, not as a 403.
     */
    @Override
    public WorkflPfStep getStepOfPortfolio(@NotNull Long portfolioId, @NotNull Long stepId)
        throws SQLException, ErrorCodeException {
        // Find step by ID.
        WorkflPfStep workflowPfStep = getPortfolioStep(stepId);
        // Check if step is in portfolio.
        if (!portfolioId.equals(workflowPfStep.getPortfolioId())) {
            throw new ErrorCodeException("The workflow step with ID '" + stepId + "' does not "
                + "belong to the portfolio with ID '" + portfolioId + "'.", 403);
        }
        return workflowPfStep;
    }

    /**
     * Cached lookup used throughout this class; identical to loadPortfolioStep(stepId, true).
     */
    @Override
    public WorkflPfStep getPortfolioStep(@NotNull Long stepId)
        throws ErrorCodeException {
        return loadPortfolioStep(stepId, true);
    }

    /**
     * Reads the per-request cache first only when useCache is true, otherwise goes straight to the
     * DAO. Either way a freshly loaded step is written back, so a call with useCache false
     * refreshes the entry for later cached calls. DAO failures and a null result both end in an
     * ErrorCodeException without a status code, and a null stepId fails fast with
     * NullPointerException.
     */
    @Override
    public WorkflPfStep loadPortfolioStep(@NotNull Long stepId, boolean useCache)
            throws ErrorCodeException {
        Objects.requireNonNull(stepId, "Cannot get workflow portfolio step. Workflow portfolio " +
                "step ID is null.");
        WorkflPfStep workflowPfStep;
        Cache<Long, WorkflPfStep> cache = CacheManager.getInstance().requestCache(getClass(),
                Long.class,
                WorkflPfStep.class);

        if (useCache && cache.get(stepId) != null) {
            return cache.get(stepId);
        }

        // Find step by ID.
        try {
            workflowPfStep = this.workflowPfStepDao.findByKey(stepId);
        } catch (DaoException e) {
            throw new ErrorCodeException("Workflow portfolio step with ID '" + stepId + "' could "
                    + "not be found.", e);
        }

        if (workflowPfStep == null) {
            throw new ErrorCodeException("Workflow portfolio step with ID '" + stepId + "' could "
                    + "not be found.");
        }

        // This method stores only non-null steps, so a step that was not found is queried again on
        // the next call.
        cache.put(stepId, workflowPfStep);

        return workflowPfStep;
    }

    /**
     * Follows the same cache-then-DAO pattern as loadPortfolioStep, but for template-level
     * WorkflowStep records, and the request cache cannot be bypassed. A StatusException from the
     * DAO and a null result both become an ErrorCodeException.
     */
    @Override
    public WorkflowStep getWorkflowStep(@NotNull Long stepId)
        throws SQLException, ErrorCodeException {
        Objects.requireNonNull(stepId, "Cannot get workflow step. Workflow Step ID is null.");

        WorkflowStep workflowProcessStep;
        Cache<Long, WorkflowStep> cache =
                CacheManager.getInstance().requestCache(getClass(),
                        Long.class,
                        WorkflowStep.class);

        if (cache.get(stepId) != null) {
            return cache.get(stepId);
        }

        // Find step by ID.
        try {
            workflowProcessStep = BusinessLogicRegistry.getInstance(WorkflowStepDao.class)
                    .findById(stepId, connection);
        } catch (StatusException e) {
            throw new ErrorCodeException("Workflow step with ID '" + stepId + "' could "
                    + "not be found.", e);
        }

        if (workflowProcessStep == null) {
            throw new ErrorCodeException("Workflow step with ID '" + stepId + "' could "
                    + "not be found.");
        }

        cache.put(stepId, workflowProcessStep);

        return workflowProcessStep;
    }

    /**
     * Decides which step is latest by the highest step ID among the portfolio's steps, not by list
     * position. For IDs [12, 15, 13] the latest is 15, so only step 15 yields true. The portfolio
     * must have at least one step, because steps.get(0) seeds the search.
     */
    @Override
    public boolean isLatestStep(WorkflPfStep step) throws StatusException, SQLException {
        // Check if step is the latest step.
        Long portfolioId = step.getPortfolioId();
        List<WorkflPfStep> steps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
            .findOrderedByPortfolio(portfolioId, connection);
        WorkflPfStep latestStep = steps.get(0);
        for (WorkflPfStep s : steps) {
            if (s.getId() > latestStep.getId()) {
                latestStep = s;
            }
        }

        // Compares primitive values, since == on two Long objects would test identity rather than
        // value.
        return step.getId().longValue() == latestStep.getId().longValue();
    }

    /**
     * Finds the signer entry that belongs to the current session user in the given step. External
     * sessions match external-type signers by email, ignoring case. Other sessions match by
     * account ID, user group, contact directory group or generic directory group, in that order
     * for each signer. The loop continues after a match, so a later match replaces an earlier one,
     * but a matching delegate ends the loop at once. Example: signers [A matches, B matches and is
     * a delegate, C matches] give B.
     */
    @Override
    public WflPfStepSigner getStepSignerForCurrentUser(WorkflPortfolio portfolio, WorkflPfStep step, boolean alwaysTakeFirst)
        throws ErrorCodeException, StatusException, SQLException {
        // Check if user is a signer in portfolio.
        List<WflPfStepSigner> signers;
        try {
            signers = signerService.findByStepAndPortfolio(step.getId(), portfolio.getId());
        } catch (DaoException e) {
            throw new ErrorCodeException("Error while getting step signer for portfolio step "
                + step + " Reason: " + e.getLocalizedMessage(), e);
        }
        // An empty signer list is a 404 even when alwaysTakeFirst is set, because the fallback
        // below reads signers.get(0).
        if (signers.isEmpty()) {
            throw new ErrorCodeException("Found no signer in database for workflow portfolio "
                + "step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
        }
        WflPfStepSigner result = null;
        if (AbstractServerSession.isExternalSession(userSession)) {
            // Once isExternalSession reports an external session, userSession is cast to
            // PortalExternalSession2, and its signer email is the only identity compared.
            String emailAddress = ((PortalExternalSession2)userSession).getSignerEmail();
            for (WflPfStepSigner signer : signers) {
                // Signers of other types are skipped silently. An external signer with a different
                // email only logs a warning, and an external signer without an email is skipped.
                if (new SignerType(signer.getSignerType().intValue()).isExternal()
                    && signer.getEmailAddress() != null) {
                    if (signer.getEmailAddress().equalsIgnoreCase(emailAddress)) {
                        result = signer;
                        if (signer.getIsDelegate()) {
                            // Get delegate and break.
                            break;
                        }
                    } else {
                        Logger.logWarning("Found external signer in workflow step "
                                + "with ID '" + step.getId() + "' but it does not match the email address from "
                                + "external session '" + emailAddress + "'.");
                    }
                }
            }
        } else {
            Long userIdId = this.userSession.getAccountId();
            // The user's group IDs are fetched lazily, on the first signer that names a user
            // group, then reused for the rest of the loop.
            Set<Long> userGroupIds = null;
            for (WflPfStepSigner signer : signers) {
                // Each signer is tested against the first field that applies: its own account ID,
                // then user group, contact directory group, then generic group. A signer whose
                // user ID is set but differs from the account still falls through to its group
                // fields.
                if (signer.getUserIdId() != null && signer.getUserIdId().equals(userIdId)) {
                    result = signer;
                    if (signer.getIsDelegate()) {
                        // Get delegate and break.
                        break;
                    }
                } else if (signer.getUserGroupId() != null) {
                    if (userGroupIds == null) {
                        userGroupIds = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findIdsByUserId(userIdId, connection);
                    }
                    if (userGroupIds.contains(signer.getUserGroupId())) {
                        result = signer;
                        if (signer.getIsDelegate()) {
                            // Get delegate and break.
                            break;
                        }
                    }
                } else if (signer.getContactDirGroupId() != null) {
                    // The boolean returned by createGroupEntries for the current org, account and
                    // group is used as the membership answer.
                    boolean inGroup = contactDirGroupService.createGroupEntries(userSession.getCurrentOrgId(), userIdId, signer.getContactDirGroupId());
                    if (inGroup) {
                        result = signer;
                        if (signer.getIsDelegate()) {
                            // Get delegate and break.
                            break;
                        }
                    }
                } else if (signer.getGenericUserGroupId() != null) {
                    SecSignSession sh = userSession;
                    // Directory groups of the user come from an org-level resolver, narrowed by
                    // selectByTypeAndId and selectByType. Membership is then decided by comparing
                    // each group's optional generic user group ID with the signer's.
                    UserGroupResolver compositeDirectoryServices = UserGroupResolver.fromCache(sh, this.userSession.getCurrentOrgId());
                    List<DirectoryGroup> groups = compositeDirectoryServices
                            .selectByTypeAndId(UserDirectoryType.LDAP, 14)
                            .selectByType(UserDirectoryType.AZUREAD)
                            .findGroupsForUserId(userIdId, connection, false);

                    // A null or empty group list means this signer does not match.
                    if (!CollectionUtils.isNullOrEmpty(groups)) {
                        Long groupIdId = signer.getGenericUserGroupId();
                        boolean isInGroup = groups.stream()
                                .map(DirectoryGroup::getGenericUserGroupId)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .anyMatch(groupIdId::equals);
                        if (isInGroup) {
                            result = signer;
                            if (signer.getIsDelegate()) {
                                // Get delegate and break.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // With alwaysTakeFirst, the first stored signer is returned even though it was not matched
        // to the user, so that flag yields a signer entry, not proof of membership. Otherwise the
        // 404 message names the user by signer email in external sessions or by display name.
        if (result == null) {
            if (alwaysTakeFirst) {
                result = signers.get(0);
            } else {
                String name;
                if (this.userSession instanceof PortalExternalSession2) {
                    name = ((PortalExternalSession2) this.userSession).getSignerEmail();
                } else {
                    name = this.userService.getDisplayName(this.userSession.getAccountId());
                }
                throw new ErrorCodeException("Found no signer workflow step with ID '" + step.getId()
                    + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + name
                    + "'. The user is not a signer of the step in this portfolio.", 404);
            }
        }

        return result;
    }

    /**
     * Returns the first signer of the step whose active flag is exactly TRUE. Null or FALSE flags
     * count as inactive, and a step with no active signer gives null. Signers are read directly,
     * not through getCachedStepSigners.
     */
    @Override
    public WflPfStepSigner getActiveStepSigner(WorkflPfStep step) throws SQLException, StatusException {
        List<WflPfStepSigner> stepSigners = getStepSigners(step, step.getPortfolioId());

        return stepSigners.stream()
                .filter(ws -> Boolean.TRUE.equals(ws.getActive()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first signer, in DAO order, that the given user satisfies, or null. Without a
     * step, a PDF-only portfolio returns null, and any other portfolio is searched across its
     * non-external signers via findNonExternalByStep. With a step, only that step's signers are
     * searched. Placeholders never match. User and remote-user signers match by user ID or by an
     * external user name equal to the user's SecSignID name, ignoring case. External signers match
     * only in an external session, by email.
     */
    @Override
    public WflPfStepSigner findStepSignerForUser(WorkflPortfolio portfolio, WorkflPfStep workflowPfStep, Long userId)
            throws SQLException, StatusException {

        if (portfolio == null || (BooleanUtils.isExactlyTrue(portfolio.getPdfOnly()) && workflowPfStep == null)) {
            return null;
        }

        // Check if user is a signer in workflow portfolio step.
        List<WflPfStepSigner> workflowSteps;


        if (BooleanUtils.isNullOrFalse(portfolio.getPdfOnly()) && workflowPfStep == null) {
            workflowSteps = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
                .findNonExternalByStep(portfolio.getId(), connection);
        } else {
            workflowSteps = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
                .findStepSigners(workflowPfStep.getId(), portfolio.getId(), connection);
        }

        if (workflowSteps.isEmpty()) {
            // Workflow portfolio step is not found. User is not signer.
            return null;
        }

        Set<Long> signersWithSecSignID = new HashSet<>();
        // The SecSignID is looked up once for the portfolio's org and reused for name matching and
        // generic group resolution. Name matching is skipped when it is null.
        SecSignID secSignID = secSignIdService.getSecSignIdForUser(userId, portfolio.getOrgId());

        // Check signers.
        for (WflPfStepSigner signer : workflowSteps) {
            SignerType signerType = new SignerType(signer.getSignerType().intValue());

            Long signerId = signer.getWorkflPfStepId();

            if (signerType.isPlaceholder()) {
                continue;
            } else if (signerType.isUser() ||  signerType.isRemoteUser()) {
                Long useridid = signer.getUserIdId();
                if (useridid != null && useridid.equals(userId)) {
                    if (!signersWithSecSignID.contains(signerId)) {
                        return signer;
                    }
                } else if (!StringUtils.isBlank(signer.getExtUserName()) && secSignID != null
                        && secSignID.getUserName().equalsIgnoreCase(signer.getExtUserName())) {
                    if (!signersWithSecSignID.contains(signerId)) {
                        return signer;
                    }
                }
            } else if (signerType.isExternal()) {
                if (this.userSession instanceof PortalExternalSession2) {
                    String signerEmail = ((PortalExternalSession2) this.userSession).getSignerEmail();

                    // External signers reaching this line must carry an email, since
                    // equalsIgnoreCase is called on the stored address.
                    if (signer.getEmailAddress().equalsIgnoreCase(signerEmail)) {
                        if (!signersWithSecSignID.contains(signerId)) {
                            return signer;
                        }
                    }
                }
            } else if (signerType.isGroup() || signerType.isRemoteGroup() || signerType.isContactDirGroup()) {
                // Only the first non-null group field of the signer is used. A plain user group is
                // checked by listing its member IDs, a generic user group through the group IDs of
                // the user's SecSignID, and a contact directory group through the contact
                // directory service.
                if (signer.getUserGroupId() != null) {
                    Long[] userIds = BusinessLogicRegistry.getInstance(UserGroupDao2.class)
                        .getUserIdsOfGroup(signer.getUserGroupId(), connection);
                    // Check for each user id if it is a user id of a group that is a signer.
                    if (userIds != null) {
                        for (Long userIdIdT : userIds) {
                            if (userIdIdT.equals(userId)) {
                                if (!signersWithSecSignID.contains(signerId)) {
                                    return signer;
                                }
                            }
                        }
                    }
                } else if (signer.getGenericUserGroupId() != null) {
                    // Group is generic/custom user group.
                    try {
                        // Failures from the membership lookups are rethrown as StatusException
                        // with the cause attached. The contact directory variant adds the user and
                        // group IDs to the message.
                        Set<Long> groupIds = userGroupMembershipService.getGroupIds(secSignID);
                        if (CollectionUtils.isNotEmpty(groupIds) && groupIds.contains(signer.getGenericUserGroupId())) {
                            return signer;
                        }
                    } catch (StatusException e) {
                        throw new StatusException("Could not resolve dependency for class GenericUserGroupService: ", e);
                    }
                } else if (signer.getContactDirGroupId() != null) {
                    // Group is contact directory group.
                    try {
                        boolean inGroup = contactDirGroupService.createGroupEntries(userSession.getCurrentOrgId(), userId, signer.getContactDirGroupId());
                        if (inGroup) {
                            return signer;
                        }
                    }catch (ErrorCodeException e) {
                        throw new StatusException("Could not check if userIdId " + userId + " is member of contact directory group " + signer.getContactDirGroupId(), e);
                    }
                }
            }
        }

        // User is not a signer of the workflow portfolio step.
        return null;
    }

    /**
     * Answers whether a user may sign the given step of the portfolio. A null portfolio or step
     * gives false. Without a user ID, only an external session can pass, and only when its stored
     * step and portfolio IDs equal the given ones. Bulk-sign portfolios accept any user once the
     * step belongs to the portfolio, with no signer lookup. Otherwise the answer from
     * findStepSignerForUser is memoized in the session cache.
     */
    @Override
    public boolean isUserSignerInPortfolio(WorkflPortfolio portfolio, Long userId, WorkflPfStep workflowPfStep)
        throws SQLException, StatusException {
        if (portfolio == null || workflowPfStep == null) {
            return false;
        }

        if (userId == null) {
            // If there is no user ID (e.g. in external session) do some basic checks.
            if (userSession instanceof PortalExternalSession2) {
                Long currentWorkflowPfStepId = ((PortalExternalSession2) userSession).getWorkflowStepId();
                Long currentPortfolioId = ((PortalExternalSession2) userSession).getPortfolioId();

                if (!workflowPfStep.getId().equals(currentWorkflowPfStepId)) {
                    return false;
                }

                return portfolio.getId().equals(currentPortfolioId);
            }

            return false;
        }

        if (portfolio.getBulkSignGroupId() != null) {
            if (!portfolio.getId().equals(workflowPfStep.getPortfolioId())) {
                return false;
            }
            return true;
        }

        // Check if result is cached.
        String cacheKey = "isUserSignerInPortfolio::" + portfolio.getId()
            + "::userIdId::" + userId
            + "::workflowPortfolioStep::" + workflowPfStep.getId();
        // Key example: portfolio 7, user 42 and step 9 give
        // isUserSignerInPortfolio::7::userIdId::42::workflowPortfolioStep::9, so each portfolio,
        // user and step combination is cached separately.
        Cache<String, Boolean> cache = createStringBooleanCache();
        // A stored false is served as well, so a user already found not to be a signer is not
        // looked up again for the same key.
        if (cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }

        // Get result and store in cache.
        WflPfStepSigner signer = findStepSignerForUser(portfolio, workflowPfStep, userId);

        return cache.put(cacheKey, signer != null);
    }

    /**
     * Finds the step the user should act on now. A portfolio in a terminal sign mode yields null
     * or a 403. A portfolio with ordered signers but no current step pointer yields null, whatever
     * errorIfNotFound says. PDF-only portfolios use the portfolio's current step and check the
     * user against it. All others take the step of the first signer entry across the portfolio
     * that matches the user.
     */
    @Override
    public WorkflPfStep getCurrentProcessedStep(WorkflPortfolio portfolio,
                                               Long userId,
                                               boolean errorIfNotFound)
        throws SQLException, ErrorCodeException, StatusException {
        // The terminal test is applied to the portfolio sign mode unboxed to int, so that value
        // must not be null.
        if (WorkflPfStatusDao.isTerminalStatus(portfolio.getPortfolioSignMode().intValue())) {
            if (errorIfNotFound) {
                throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId()
                    + "' is already finished or canceled.", 403);
            } else {
                Logger.logVerbose("The portfolio with ID '" + portfolio.getId()
                    + "' is already finished or canceled. No current processed workflow step.");

                return null;
            }
        }

        // No current workflow portfolio step defined.
        if (BooleanUtils.isExactlyTrue(portfolio.getSignerAreOrdered())
            && portfolio.getWorkflPfStepId() == null) {
            return null;
        }

        // Get current workflow step depending on whether the workflow is ordered.
        if (portfolio.getPdfOnly()) {
            /* The workflow's signers are ordered. Take the portfolio's current workflow
             * portfolio step and check if the user is a signer in it. */
            Logger.logVerbose("Get current processed workflow step from portfolio " +
                "as workflow portfolio '" + portfolio.getId() + "' is ordered.");

            // getPdfOnly is unboxed in the branch test above, so a null flag is not allowed here.
            // The portfolio's step pointer must also be set, or getPortfolioStep fails on the null
            // ID.
            WorkflPfStep workflowPfStep = getPortfolioStep(portfolio.getWorkflPfStepId());

            // Check if user is a signer in this workflow portfolio step.
            if (isUserSignerInPortfolio(portfolio, userId, workflowPfStep)) {
                return workflowPfStep;
            } else {
                if (errorIfNotFound) {
                    // The two branches report failure with different codes: a non-signer of this
                    // step gets a 403 here, while the other branch below uses 500.
                    throw new ErrorCodeException("The user is not a signer for portfolio with ID '"
                        + portfolio.getId() + " of the workflow with ID '"
                        + portfolio.getWorkflowTemplateId() + "'  and step with ID '"
                        + workflowPfStep + "'.",
                        403);
                } else {
                    Logger.logVerbose("The user is not a signer for the portfolio " +
                        "with ID '" + portfolio.getId() + " of workflow with ID '"
                        + portfolio.getWorkflowTemplateId() + "' and step with ID '"
                        + workflowPfStep + "'.");

                    return null;
                }
            }
        } else {
            // The workflow's signers are not ordered. Find a step in which the user is a signer.
            Logger.logVerbose("Get current processed workflow step from list of " +
                "workflow portfolio steps where the useridid '" + userId + "' is signer as "
                + "workflow portfolio '" + portfolio.getId() + "' is not ordered.");
            // Passing a null step makes findStepSignerForUser search the non-external signers of
            // the whole portfolio, so the first matching entry decides which step is returned.
            WflPfStepSigner signer = findStepSignerForUser(portfolio, null, userId);

            if (signer != null) {
                return getPortfolioStep(signer.getWorkflPfStepId());
            } else {
                if (errorIfNotFound) {
                    throw new ErrorCodeException("The user is not a signer for the portfolio with "
                        + "ID '" + portfolio.getId() + "' of the workflow with ID '"
                        + portfolio.getWorkflowTemplateId() + "'.", 500);
                } else {
                    Logger.logVerbose("The user is not a signer for the portfolio " +
                        "with ID '" + portfolio.getId() + "' of workflow with ID '"
                        + portfolio.getWorkflowTemplateId() + "'.");
                }
            }
        }

        // Reached only when the second branch finds no signer and errorIfNotFound is false,
        // because the first branch always returns or throws.
        return null;
    }

    /**
     * An explicit step ID wins and is loaded without checking that the step belongs to the
     * portfolio. Draft portfolios return their first step regardless of the user. Otherwise the
     * user's current step is resolved. A null result becomes an ErrorCodeException without a
     * status code only when errorIfNotFound is set.
     */
    @Override
    public WorkflPfStep resolvePortfolioStep(WorkflPortfolio portfolio,
                                               Long stepId,
                                               Long userId, boolean errorIfNotFound)
            throws SQLException, ErrorCodeException, StatusException {
        if (stepId != null) {
            return getPortfolioStep(stepId);
        }

        if (PortfolioCleanupService.isStateDraft(portfolio)) {
            // Draft portfolio: return the first step.
            return BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
                    .findFirstByPortfolio(portfolio.getId(), connection);
        }

        WorkflPfStep currentStep = getCurrentStepForUser(portfolio, userId);
        if (currentStep == null && errorIfNotFound) {
            throw new ErrorCodeException("Could not find the current workflow step for the "
                    + "portfolio with ID '" + portfolio.getId() + "'.");
        }

        return currentStep;
    }

    /**
     * Tries the current processed step first, with errors suppressed. When that is null and the
     * signers are not ordered (flag null or false), it scans the active steps from the end for one
     * the user signs. Ordered portfolios get no fallback and return null.
     */
    @Override
    public WorkflPfStep getCurrentStepForUser(WorkflPortfolio portfolio, Long userId)
        throws SQLException, ErrorCodeException, StatusException {

        WorkflPfStep workflPfStep = getCurrentProcessedStep(portfolio, userId, false);
        if (workflPfStep != null) {
            return workflPfStep;
        }

        if (BooleanUtils.isNullOrFalse(portfolio.getSignerAreOrdered())) {
            // Check the other steps of the portfolio as well.
            workflPfStep = findLatestSignerStep(portfolio, userId, false);
        }

        return workflPfStep;
    }

    /**
     * Walks the active steps backwards and returns the first for which isUserSignerInPortfolio
     * holds, which is the last such step in DAO order. Example: active steps [3, 5, 8] with the
     * user signing 3 and 5 return 5. For ordinary portfolios and a non-null user, each check is
     * memoized in the session cache.
     */
    @Override
    public WorkflPfStep findLatestSignerStep(WorkflPortfolio portfolio, Long userId,
                                               boolean errorIfNotFound)
        throws SQLException, ErrorCodeException, StatusException {
        List<WorkflPfStep> steps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
            .findActiveByPortfolio(portfolio.getId(), this.connection);

        for (int i = steps.size() - 1; i >= 0; i--) {
            WorkflPfStep step = steps.get(i);
            // Check if user is a signer in this workflow portfolio step.
            if (isUserSignerInPortfolio(portfolio, userId, step)) {
                return step;
            }
        }

        if (errorIfNotFound) {
            throw new ErrorCodeException("The user is not a signer for the portfolio with ID '"
                    + portfolio.getId() + "' of the workflow with ID '"
                    + portfolio.getWorkflowTemplateId() + "'.");
        } else {
            Logger.logVerbose("The user is not a signer for the portfolio with ID "
                    + "'" + portfolio.getId() + "' of the workflow with ID '"
                    + portfolio.getWorkflowTemplateId() + "'.");

            return null;
        }
    }

    /**
     * Produces the full map, with every optional section enabled.
     */
    @Override
    public Map<String, Object> stepToMap(WorkflPfStep step, WorkflPortfolio portfolio)
        throws ErrorCodeException, SQLException, StatusException {
        return buildStepMap(step, portfolio,
            true, true, true, true, true
        );
    }

    /**
     * Builds the REST map of a step from its data map, then adds sections according to the flags.
     * The primary action type is the first ID from getActionTypeIds. When there are several,
     * actionalternatives lists all of them, including the first: [3, 5] gives action 3 and "3, 5".
     * The list must not be empty, since get(0) is read unconditionally. Bulk-sign portfolios
     * always get documenttosign, whatever the flags.
     */
    @Override
    public Map<String, Object> buildStepMap(WorkflPfStep step, WorkflPortfolio portfolio,
                                      boolean withSigners, boolean withForm, boolean withAuth,
                                      boolean withSigPos, boolean withActions)
        throws ErrorCodeException, SQLException, StatusException {
        Long portfolioId = portfolio.getId();
        Map<String, Object> stepMap = RestRequestHandler.toDataMap(step);
        List<Long> actionIds = getActionTypeIds(step.getWorkflowActionId());
        stepMap.put("action", actionIds.get(0));
        stepMap.put("wflactiontypeid", actionIds.get(0));
        if (actionIds.size() > 1) {
            String additionalActionTypes = actionIds.stream()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
            stepMap.put("actionalternatives", additionalActionTypes);
        }
        Long processedById = step.getProcessedBy();

        // processedbyusername starts as the display name for the processing ID. For a negative ID,
        // the step's external signer is looked up, and its name replaces the display name when
        // found.
        if (processedById != null) {
            stepMap.put("processedbyusername", this.userService.getDisplayName(processedById));
            if (processedById < 0) {
                WflPfStepSigner externalSigner = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
                    .findExternalSigner(step.getId(), portfolioId, connection);
                if (externalSigner != null) {
                    stepMap.put("processedbyusername", externalSigner.getSignerName());
                }
            }
        } else {
            stepMap.put("processedbyusername", null);
        }

        if (withAuth) {
            List<Long> accessTypeIds = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
                .getAccessTypeIds(step.getWorkflowActionId(), this.connection);
            // A single access type equal to 1 gives no auth section. Any other list produces a map
            // built from its first entry, and when there are several entries,
            // methodaccessalternatives lists the keys of every one. Example: [1] gives null, while
            // [1, 4] gives accesstype 1 plus alternatives for both IDs. An empty list fails on
            // get(0).
            if (accessTypeIds.size() == 1 && accessTypeIds.get(0).intValue() == 1) {
                stepMap.put("auth", null);
            } else {
                Map<String, Object> authMap = new HashMap<>();
                authMap.put("deprecated", true);
                authMap.put("accesstype", accessTypeIds.get(0));
                authMap.put("access", true);
                authMap.put("method", WorkflowAccessTypeDao.getAccessTypeKey(accessTypeIds.get(0).intValue()));
                if (accessTypeIds.size() > 1) {
                    List<String> additionalAccessTypesMethods = accessTypeIds.stream()
                        .map(id -> WorkflowAccessTypeDao.getAccessTypeKey(id.intValue()))
                        .collect(Collectors.toList());
                    authMap.put("methodaccessalternatives", additionalAccessTypesMethods);
                }
                stepMap.put("auth", authMap);
            }

            List<Long> sigApprovalTypeIds = BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
                .getSigApprovalTypeIds(step.getWorkflowActionId(), this.connection);
            // Signature approval follows the same rule as auth. A lone 1 yields null; otherwise
            // the first ID fills method and methodconfirm, and when there are several entries,
            // methodconfirmalternatives lists the keys of every one.
            if (sigApprovalTypeIds.size() == 1 && sigApprovalTypeIds.get(0).intValue() == 1) {
                stepMap.put("sigapproval", null);
            } else {
                Map<String, Object> sigApprovalMap = new HashMap<>();
                sigApprovalMap.put("deprecated", true);
                sigApprovalMap.put("accesstype", sigApprovalTypeIds.get(0));
                sigApprovalMap.put("method", WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalTypeIds.get(0).intValue()));
                sigApprovalMap.put("methodconfirm",
                    WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalTypeIds.get(0).intValue()));
                sigApprovalMap.put("confirm", true);
                if (sigApprovalTypeIds.size() > 1) {
                    List<String> additionalSigApprovalTypesMethods = sigApprovalTypeIds.stream()
                        .map(id -> WorkflowAccessTypeDao.getAccessTypeKey(id.intValue()))
                        .collect(Collectors.toList());
                    sigApprovalMap.put("methodconfirmalternatives", additionalSigApprovalTypesMethods);
                }
                stepMap.put("sigapproval", sigApprovalMap);
            }

            // Merges the two sections. Without auth, the auth key reuses the same sigapproval map
            // object. With both present, confirm is set on the map returned for the auth key.
            // Without sigapproval nothing changes.
            if (stepMap.get("auth") == null && stepMap.get("sigapproval") != null) {
                stepMap.put("auth", stepMap.get("sigapproval"));
            } else if (stepMap.get("auth") != null && stepMap.get("sigapproval") != null) {
                Map<String, Object> authMap = MapValues.getMapByKeys(stepMap, new String[]{"auth"});
                authMap.put("confirm", true);
            }
        }

        if (withSigPos) {
            // Annotations from every step group are flattened into one list of document maps. An
            // empty result is stored as null rather than as an empty list.
            List<Map<String, Object>> signatureAnnotationMaps = new ArrayList<>();
            Map<Long, List<WflPfDocSigAnnot>> signatureAnnotationMap
                = getSignatureAnnotations(portfolio, step);
            if (signatureAnnotationMap != null) {
                for (Map.Entry<Long, List<WflPfDocSigAnnot>> annotationEntry : signatureAnnotationMap.entrySet()) {
                    for (WflPfDocSigAnnot annotation : annotationEntry.getValue()) {
                        signatureAnnotationMaps.add(
                            WflPfDocSigAnnotDao.toDocMap(annotation)
                        );
                    }
                }
            }
            if (CollectionUtils.isNullOrEmpty(signatureAnnotationMaps)) {
                stepMap.put("sigpos", null);
            } else {
                stepMap.put("sigpos", signatureAnnotationMaps);
            }
        }

        if (withSigners) {
            // signers may be null, since getSignerMaps returns null for a step without signers.
            List<Map<String, Object>> signers = getSignerMaps(step, portfolio);
            stepMap.put("signers", signers);
        }

        if (withForm) {
            // The form section holds the form-to-signer associations, plus the IDs of documents
            // that must be checked in this step, each wrapped as a single-entry map under
            // documentid.
            stepMap.put("form", BusinessLogicRegistry.getInstance(FormWorkflPfStepDao2.class)
                .findSignerAssociations(portfolio.getId(), step.getId(), this.connection));

            // Get check document list.
            List<Map<String, Long>> checkDocumentMapList = new ArrayList<>();
            WorkflPfDocCheck filter = new WorkflPfDocCheck();
            filter.setWorkflPfStepId(step.getId());
            filter.setPortfolioId(portfolio.getId());
            List<WorkflPfDocCheck> checkSteps = BusinessLogicRegistry.getInstance(StepAccessDao.class)
                .findByExample(filter, this.connection);
            for (WorkflPfDocCheck checkStep : checkSteps) {
                checkDocumentMapList.add(Collections.singletonMap("documentid",
                    checkStep.getWorkflowDocumentId()));
            }
            stepMap.put("checkdocuments", checkDocumentMapList);
        }

        if (withActions) {
            List<WorkflPfMessage> messages = BusinessLogicRegistry.getInstance(StepMessageDao.class)
                .findByPortfolioAndStep(portfolioId, step.getId(), this.connection);
            // workflpfmessages is added only when messages exist, so clients see the key missing
            // rather than an empty list.
            if (!messages.isEmpty()) {
                List<Map<String, Object>> messageMaps = new ArrayList<>();
                for (WorkflPfMessage message : messages) {
                    messageMaps.add(RestResourceBase.messageToMap(message, session, connection));
                }
                stepMap.put("workflpfmessages", messageMaps);
            }
        }

        if (portfolio.getBulkSignGroupId() != null) {
            // Bulk-sign portfolios list the document IDs to sign that are found for this step's
            // ID.
            List<Long> workflowDocumentIds = getDocumentIdsToSign(step.getId());
            stepMap.put("documenttosign", workflowDocumentIds);
        }

        return stepMap;
    }

    /**
     * Returns one map per step signer, or null when the step has none. Each map starts from
     * signerToMap and gets extsignersecretwithprefix, which is null for non-external signers. Its
     * name comes from the first available source: the user's SecSignID name (plus title and names
     * from the merged profile), the user group name, the contact directory group name, or the
     * stored display name. A user, user group or contact directory group that cannot be resolved
     * raises a 500.
     */
    @Override
    public List<Map<String, Object>> getSignerMaps(WorkflPfStep step,
                                                                 WorkflPortfolio portfolio)
        throws ErrorCodeException, SQLException, StatusException {
        List<WflPfStepSigner> signers = getStepSigners(step,portfolio.getId());
        if (signers.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> signerMaps = new ArrayList<>(signers.size());
        for (WflPfStepSigner signer : signers) {
            String extSignerSecret = null;

            if (SignerType.isExternalSigner(signer)) {
                // For external signers, the secret value comes from migrateSignerSecret, called
                // with this request's context and connection.
                extSignerSecret = PortalExternalSession2.migrateSignerSecret(signer, this.session, this.connection);
            }

            // Create signer map.
            Map<String, Object> signerMap = signerToMap(signer);
            signerMap.put("extsignersecretwithprefix", extSignerSecret);
            // Add name and ID of signer/group.
            String name;
            if (signer.getUserIdId() != null) {
                SecSignID sid = secSignIdService.getSecSignIdForUser(signer.getUserIdId(), portfolio.getOrgId());
                if (sid == null) {
                    throw new ErrorCodeException("Could not find workflow step signer for useridid '" + signer.getUserIdId() + "' for workflow template '" + step.getWorkflowTemplateId() + "'", 500);
                }
                name = sid.getUserName();

                IdProfile idProfile = this.userService.findIdProfileMerged(sid.getUserName(), portfolio.getOrgId(), true);
                signerMap.put("title", idProfile.getTitle());
                signerMap.put("firstname", idProfile.getFirstName());
                signerMap.put("lastname", idProfile.getLastName());
            } else if (signer.getUserGroupId() != null) {
                // User group
                UserGroup group = userGroupService.findUserGroup(signer.getUserGroupId(), userSession.getCurrentOrgId());
                if (group == null) {
                    throw new ErrorCodeException("Could not find workflow step signer group for group id '" + signer.getUserGroupId() + "' for workflow template '" + step.getWorkflowTemplateId() + "'", 500);
                }
                name = group.getName();
            } else if (signer.getContactDirGroupId() != null) {
                // Contact directory group
                ContactDirGroup group = contactDirGroupService.getContactDirGroup(signer.getContactDirGroupId());
                if (group == null) {
                    throw new ErrorCodeException("Could not find contact directory group for group id '" + signer.getContactDirGroupId() + "' for workflow template '" + step.getWorkflowTemplateId() + "'", 500);
                }
                name = group.getName();
            } else {
                name = signer.getDisplayName();
                // Only external signers get an idprofile entry, and only when their email resolves
                // to an external user with a tenant ID whose profile data is found. Otherwise the
                // key stays absent.
                if (SignerType.isExternalSigner(signer)) {
                    // Find certificate ID.
                    TenantIdTO externalUserProfile = emailProfileService.getExternalUserId(signer.getEmailAddress(), portfolio.getOrgId());
                    if (externalUserProfile != null && externalUserProfile.getTenantId() != null) {
                        Certificate certificate = this.userService.getProfileData(externalUserProfile.getTenantId());
                        if (certificate != null) {
                            signerMap.put("idprofile", TransferObject.toMap(certificate, true));
                        }
                    }
                }
            }
            signerMap.put("name", name);
            signerMaps.add(signerMap);
        }

        return signerMaps;
    }

    /**
     * Layers three sources into one map: the generic business-object map, then signerid, then the
     * user service's signer fields, which overwrite any equal keys. The signer type ID and its
     * name are added only when the type is set.
     */
    @Override
    @NotNull
    public Map<String, Object> signerToMap(WorkflStepSigner signer) {
        Map<String, Object> signerMap = BusinessLogic.boToMap(signer);
        signerMap.put("signerid", signer.getId());

        signerMap.putAll(userService.toMap(signer));

        Long signerType = signer.getSignerType();
        if (signerType != null) {
            signerMap.put("signer_type_id", signerType);
            signerMap.put("signer_type", SignerType.getTypeName(signerType.intValue()));
        }

        return signerMap;
    }

    /**
     * Uncached read of a step's signers in DAO order; getCachedStepSigners is the request-cached
     * form.
     */
    @Override
    public List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long portfolioId)
        throws StatusException, SQLException {
        return BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
            .findStepSigners(step.getId(), portfolioId, this.connection);
    }

    /**
     * Loads the annotations of one portfolio step and groups them by step ID, skipping entries
     * without an annotation. The result is a new map that may be empty but is not null. The logged
     * count is the number of step groups, not the number of annotations.
     */
    @Override
    public Map<Long, List<WflPfDocSigAnnot>> getSignatureAnnotations(WorkflPortfolio portfolio, WorkflPfStep step)
            throws SQLException {
        Objects.requireNonNull(portfolio, "Cannot get signature annotations for portfolio and " +
                "portfolio step. Workflow portfolio is null.");
        Objects.requireNonNull(step, "Cannot get signature annotations for portfolio and " +
                "portfolio step. Workflow portfolio step is null.");
        Map<Long, List<WflPfDocSigAnnot>> result = new LinkedHashMap<>();

        List<WflPfDocSigAnnot> wflPfDocSigAnnots = BusinessLogicRegistry.getInstance(WflPfDocSigAnnotDao.class)
                .findByPortfolioAndStep(portfolio.getId(), step.getId(), connection);

        groupSignatureAnnotations(wflPfDocSigAnnots, result);

        Logger.logVerbose("Found " + result.size() + " signature annotation"
                + " positions for portfolio with ID '" + portfolio.getId() + "' and workflow "
                + "portfolio step with ID '" + step.getId() + "'.");

        return result;
    }

    @Override
    public Map<String, Object> listForPortfolio(Long portfolioId, Long portfolioStepId) throws SQLException {
        // Without a step ID the example matches the annotations of all steps.
        WflPfDocSigAnnot example = new WflPfDocSigAnnot();
        example.setWorkflPortfolioId(portfolioId);
        example.setWorkflPfStepId(portfolioStepId);
        // Keys are annotation IDs as strings and values are the generic object maps; LinkedHashMap
        // keeps the DAO order.
        Map<String, Object> result = new LinkedHashMap<>();
        for (WflPfDocSigAnnot annot : BusinessLogicRegistry.getInstance(WflPfDocSigAnnotDao.class).findByExample(example, connection)) {
            result.put(String.valueOf(annot.getId()), BusinessLogic.boToMap(annot));
        }
        return result;
    }

    /**
     * Appends each annotation that has a signature annotation to the list under its step ID in
     * result, creating that list on first use. Null or empty input, or a null result map, leaves
     * everything unchanged. Existing lists are extended, not replaced, so calling twice with the
     * same input adds duplicates.
     */
    public void groupSignatureAnnotations(List<WflPfDocSigAnnot> wflPfDocSigAnnots,
            Map<Long, List<WflPfDocSigAnnot>> result) {
        if (CollectionUtils.isNullOrEmpty(wflPfDocSigAnnots) || result == null) {
            return;
        }

        for (WflPfDocSigAnnot sigAnnot : wflPfDocSigAnnots) {
            if (sigAnnot.getSigAnnotation() != null) {
                List<WflPfDocSigAnnot> sigAnnots = result.computeIfAbsent(sigAnnot.getWorkflPfStepId(),
                        sid -> new ArrayList<>()
                );
                sigAnnots.add(sigAnnot);
            }
        }
    }

    /**
     * Both arguments are required; a null one is answered with a 400. Entries are looked up by
     * document and step: none gives null and one gives that entry. More than one is treated as
     * inconsistent data and raises a 500 reporting the count.
     */
    @Override
    public WorkflPfDocAccess getDocumentAccess(Long documentId, WorkflPfStep workflPfStep)
            throws ErrorCodeException, SQLException {
        if (documentId == null) {
            throw new ErrorCodeException("Cannot get workflow document access entry. " +
                    "The workflow document id is null.", 400);
        }
        if (workflPfStep == null) {
            throw new ErrorCodeException("Cannot get workflow document access entry for " +
                    "workflow step. Workflow step id is null.", 400);
        }
        WorkflPfDocAccess checkStepExample = new WorkflPfDocAccess();
        checkStepExample.setWorkflowDocumentId(documentId);
        checkStepExample.setWorkflPfStepId(workflPfStep.getId());
        List<WorkflPfDocAccess> list = BusinessLogicRegistry
            .getInstance(DocAccessDao.class)
            .findByExample(checkStepExample, connection);

        if (list.isEmpty()) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            throw new ErrorCodeException("Found " + list.size() + " workflow doc access entries " +
                "for ID. Must be exactly 1! (workflowStepId=" + workflPfStep.getId() +
                ", workflDocumentId=" + documentId + ")", 500);
        }
    }

    /**
     * Request-cached signer list for one portfolio and step, keyed by the pair through
     * StepSignerCacheKey. A StatusException in the loader is rethrown as RuntimeException, so it
     * reaches callers unchecked instead of as the declared StatusException.
     */
    @NotNull
    @Override
    public List<WflPfStepSigner> getCachedStepSigners(Long workflPfStepId, Long portfolioId)
            throws StatusException, SQLException {
        Objects.requireNonNull(portfolioId,
                "Cannot get workflow portfolio step signer. Workflow portfolio id is null.");
        Objects.requireNonNull(workflPfStepId,
                "Cannot get workflow portfolio step signer. Workflow portfolio step id is null.");

        return CacheManager.getInstance().requestCache(getClass(),
                        StepSignerCacheKey.class,
                        SignerList.class)
                .getOrLoad(StepSignerCacheKey.of(portfolioId,
                        workflPfStepId), () -> {
                    try {
                        return SignerList.of(BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class)
                                .findStepSigners(workflPfStepId, portfolioId, this.connection));
                    } catch (StatusException e) {
                        throw new RuntimeException("Could not load the workflow portfolio step signers: "
                                + e.getMessage(), e);
                    }
                });
    }

    @Override
    public List<? extends WorkflDocumentView> filterDocumentsForSteps(WorkflPortfolio portfolio,
                                                  List<? extends WorkflDocumentView> documents,
                                                  WorkflPfStep prevStep,
                                                  WorkflPfStep workflPfStep)
            throws SQLException, StatusException {
        List<? extends WorkflDocumentView> docsForPrevWorkflStep = PortfolioZipBuilder
                .filterDocuments(documents, portfolio, prevStep.getId(), false, true,
                        session, connection);
        List<? extends WorkflDocumentView> docsForWorkflStep = PortfolioZipBuilder
                .filterDocuments(documents, portfolio,
                        workflPfStep.getId(), false, true, session,
                        connection);

        return docsForWorkflStep.stream()
                .filter(doc -> docsForPrevWorkflStep.stream()
                        .anyMatch(docPrevStep -> docPrevStep.getDocumentId().equals(doc.getDocumentId())))
                .collect(Collectors.toList());
    }

    /**
     * Returns the workflow document IDs of the bulk-sign document records matched by the filter,
     * in DAO order. No match gives an empty list.
     */
    @Override
    public List<Long> getDocumentIdsToSign(@NotNull Long workflPfStepId)
            throws SQLException, ErrorCodeException {
        Objects.requireNonNull(workflPfStepId, "Cannot get document IDS for for signer. " +
                "workflPfStepId is null.");
        WflPfBSSgnDocSgn filter = new WflPfBSSgnDocSgn();
        filter.setWflPfStepSignerId(workflPfStepId);
        List<WflPfBSSgnDocSgn> signDocumentList = this.findSignDocuments(filter);

        return signDocumentList.stream().map(WflPfBSSgnDocSgn::getWorkflowDocumentId).
                collect(Collectors.toList());
    }

    final List<WflPfBSSgnDocSgn> findSignDocuments(WflPfBSSgnDocSgn filter) throws SQLException {
        return BusinessLogicRegistry.getInstance(WflPfBSSgnDocSgnDao.class)
                .findByExample(filter, connection);
    }

    /**
     * Without a user session, the action type IDs come straight from the repository. With one,
     * they are cached per action ID in the session cache as a LongIdList. An SQLException inside
     * the loader is rethrown as RuntimeException.
     */
    @NotNull
    @Override
    public List<Long> getActionTypeIds(@NotNull Long actionId) throws SQLException {
        if (userSession == null) {
            return BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getActionTypeIds(actionId, connection);
        }

		return CacheManager.getInstance().sessionCacheFor(WorkflPortfolioStepService.class, userSession, Long.class, LongIdList.class)
				.getOrLoad(actionId, () -> {
					try {
						return LongIdList.of(BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
								.getActionTypeIds(actionId, this.connection));
					} catch (SQLException e) {
						throw new RuntimeException("Could not load the workflow action type ids: " + e.getMessage(), e);
					}
				});
    }

    /**
     * Uses the same scheme as getActionTypeIds for the single action type ID: a direct query
     * without a session, and a session cache keyed by action ID otherwise.
     */
    @NotNull
    @Override
    public Long getActionTypeId(@NotNull Long actionId) throws SQLException {
        if (userSession == null) {
            return BusinessLogicRegistry.getInstance(WflActionOptionRepository.class).getActionTypeId(actionId, connection);
        }

        return CacheManager.getInstance().sessionCacheFor(WorkflPortfolioStepService.class, userSession, Long.class, Long.class)
            .getOrLoad(actionId, () -> {
                try {
                    return BusinessLogicRegistry.getInstance(WflActionOptionRepository.class)
                        .getActionTypeId(actionId, this.connection);
                } catch (SQLException e) {
                    throw new RuntimeException("Could not get the workflow action type id: "
                                + e.getMessage(), e);
                }
            });
    }

    /**
     * Finds the step after currentStep. PDF-only portfolios take the step that follows currentStep
     * in the ordered list; when currentStep is last, the result is null. Other portfolios take any
     * unprocessed step other than currentStep, chosen by HashMap iteration order rather than list
     * order, and null when none remain. An empty step list raises ErrorCodeException, as does a
     * currentStep missing from a PDF-only portfolio's list.
     */
    @Override
    public WorkflPfStep getNextStep(WorkflPortfolio portfolio,
                                              WorkflPfStep currentStep)
        throws ErrorCodeException, StatusException, SQLException {
        List<WorkflPfStep> steps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
            .findOrderedByPortfolio(portfolio.getId(), this.connection);
        if (steps.isEmpty()) {
            throw new ErrorCodeException("Could not get next workflow step. No workflow steps " +
                "found in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
        }

        boolean isLast = false;
        WorkflPfStep nextWorkflPfStep = null;
        if (portfolio.getPdfOnly()) {
            Iterator<WorkflPfStep> iterator = steps.iterator();
            while (iterator.hasNext()) {
                // Example: ordered IDs [10, 11, 12] with current 11 give 12. Current 12 sets
                // isLast and returns null. Current 99 ends the loop with neither set, which
                // triggers the error below.
                if (iterator.next().getId().equals(currentStep.getId())) {
                    // Found the current step. The following step, if any, is the next one.
                    if (iterator.hasNext()) {
                        nextWorkflPfStep = iterator.next();
                    } else {
                        isLast = true;
                    }
                    break;
                }
            }
        } else {
            Map<Long, WorkflPfStep> notProcessedStepsMap = new HashMap<>();
            for (WorkflPfStep step : steps) {
                // Unprocessed means a processed flag of null or false. Example: step 10 processed,
                // 11 and 12 not, and current 11 leave only 12.
                if (BooleanUtils.isNullOrFalse(step.getProcessed())) {
                    notProcessedStepsMap.put(step.getId(), step);
                }
            }
            notProcessedStepsMap.remove(currentStep.getId());
            if (notProcessedStepsMap.isEmpty()) {
                isLast = true;
            } else {
                nextWorkflPfStep = notProcessedStepsMap.values().iterator().next();
            }
        }

        // The current step was not found.
        if (!isLast && nextWorkflPfStep == null) {
            throw new ErrorCodeException("Could not get next workflow step. Did not find the " +
                "current workflow step with ID ' " + currentStep.getId() + "' in the steps of " +
                "workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
        }

        return nextWorkflPfStep;
    }

    @Override
    public List<Long> getActiveStepIds(Long portfolioId)
        throws StatusException, SQLException {
        List<WorkflPfStep> pfSteps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
            .findActiveByPortfolio(portfolioId, connection);

        return BusinessLogic.extractIds(pfSteps);
    }

    @Override
    public List<WorkflPfStep> getOrderedSteps(Long portfolioId)
        throws StatusException, SQLException {
        List<WorkflPfStep> steps = BusinessLogicRegistry.getInstance(WorkflPfStepDao2.class)
            .findOrderedByPortfolio(portfolioId, connection);

        return steps;
    }

    @NotNull
    @Override
    public List<WorkflStepSigner> getWorkflowStepSigners(@NotNull WorkflowStep step)
            throws ErrorCodeException {
        return workflowStepSignerService.getStepSigners(step);
    }

    /**
     * Resolves the current step and memoizes it on the portfolio object, returning a step already
     * set there as is. PDF-only portfolios use their step pointer. Others compute the current
     * processed step with errors suppressed. For the session's own user, the resolved step ID is
     * also cached per portfolio ID in a session cache, so later calls only reload the step by ID.
     */
    @Override
    public WorkflPfStep getCurrentStep(Long userId, WorkflPortfolio portfolio)
            throws SQLException, ErrorCodeException, StatusException {
        WorkflPfStep currentStep = portfolio.getCurrentStep();

        if (currentStep != null) {
            return currentStep;
        }

        if (BooleanUtils.isExactlyTrue(portfolio.getPdfOnly())) {
            currentStep = getPortfolioStep(portfolio.getWorkflPfStepId());
        } else {
            boolean throwOnFailure = false;

            // The step is only cached for the session's own user.
            if (!Objects.equals(userSession.getAccountId(), userId)) {
                // For another user, the result is computed directly and is neither cached nor set
                // on the portfolio, since this early return skips setCurrentStep.
                return getCurrentProcessedStep(portfolio, userId, throwOnFailure);
            }

            SecSignSession session = userSession;
            Cache<Long, Long> stepAuxCache = CacheManager.getInstance().sessionCacheFor(
                    WorkflowPortfolioService.class,
                    session,
                    Long.class, Long.class);

            // A cached step ID is used without rechecking signer rights. Only a non-null computed
            // step is stored, so a miss is recomputed on the next call.
            Long portfolioStepId = stepAuxCache.get(portfolio.getId());

            if (portfolioStepId != null) {
                currentStep = getPortfolioStep(portfolioStepId);
            } else {
                currentStep = getCurrentProcessedStep(portfolio, userId, throwOnFailure);

                if (currentStep != null) {
                    stepAuxCache.put(portfolio.getId(), currentStep.getId());
                }
            }
        }

        // A null result is stored too, but the check at the top returns only a non-null step, so a
        // portfolio without a current step is resolved again on the next call.
        portfolio.setCurrentStep(currentStep);

        return currentStep;
    }
}
