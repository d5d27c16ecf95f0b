/*
 * Hands the open workflow steps of absent users to their delegates for one organization.
 * delegateForInactiveUsers checks a workflow setting and two UserConfig flags, then turns the map
 * of absent users to delegate contacts into one DelegationRequest per absent user through
 * getDelegationRequests and buildDelegationRequest. It then loads the active signers of those
 * users whose portfolio state is allowed, and passes each signer to the delegator with its
 * portfolio and step. A failure for a single user or signer is logged and skipped, so the others
 * are still handled. isDelegate separately checks whether a user holds a delegate signer entry in
 * a portfolio.
 */
package seltato;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Service that delegates {@link WflPfStepSigner}, that are assigned to a user that is
 * declared absent, to their delegate if not already another absent user.
 * <p>
 * An automatic delegation is only done if the workflow setting {@code delegate_absent_user} is
 * {@code true}.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PortfolioDelegationService {

    @Injectable
    private WorkflowSignerDelegator delegationSender;
    @Injectable
    private WorkflowPortfolioService4 portfolioLoader;
    @Injectable
    private WorkflowConfigService2 settingsService;
    @Injectable
    private ContactDirEntryCollectorService contactDirLookup;
    @Injectable
    private SecSignIdService2 signIdLookup;
    @Injectable
    private IdProfileLookup profileLookup;
    @Injectable
    private UserSettingService absenceLookup;
    @Injectable
    private UserConfigService2 userConfigLookup;
    @Injectable
    private WorkflPfStepDao workflowStepLoader;
    @Injectable
    private WflPfStepSignerDao stepSignerLoader;
    @Injectable
    private java.sql.Connection connection;

    /**
     * Move all signers assigned to an absent user to his delegate if not already another absent user.<br>
     * <br>
     * The org must allow defining delegates (alwAbsenceDelegate) and absence dates (alwAbsenceDate)
     * in its UserConfig.
     *
     * @param schedule with orgId that will then be considered
     * @throws SQLException if a database access fails
     * @throws ErrorCodeException if something workflow specific fails
     * @throws StatusException
     */
    public void delegateForInactiveUsers(@NotNull OrgSchedule schedule)
            throws SQLException, ErrorCodeException, StatusException {
        // Boolean.parseBoolean yields false for null and for any text other than "true" (ignoring
        // case), so a missing setting also disables delegation.
        if (!Boolean.parseBoolean(settingsService.getSetting(
            "delegate_absent_user", schedule.getOrgId()
        ))) {
            Logger.logVerbose("SignaturePortalPortfolioDelegationService "
                + "delegateForInactiveUsers will not be set for any users of "
                + "orgId " + schedule.getOrgId() + " as workflow setting "
                + "delegate_absent_user" + " is false");
            return;
        }

        UserConfig config = userConfigLookup.getUserConfig(schedule.getOrgId());
        // Both UserConfig flags must be true. The delegate flag is checked first, so when both are
        // off only the delegate message is logged.
        if (!config.getAlwAbsenceDelegate()) {
            Logger.logVerbose("SignaturePortalPortfolioDelegationService "
                + "no automatic delegation for orgId " + schedule.getOrgId()
                + " as the UserConfig does not allow defining delegates");
                return;
        } else if (!config.getAlwAbsenceDate()) {
            Logger.logVerbose("SignaturePortalPortfolioDelegationService "
                + "no automatic delegation for orgId " + schedule.getOrgId()
                + " as the UserConfig does not allow defining absence dates");
                return;
        }

        // absent userIdId -> contactDirEntryId of the delegate
        Map<Long, Long> absentUsersMap =
                absenceLookup.getAbsentUsersWithDelegates(schedule.getOrgId());
        // Returning here means no request is built and no signer query is made when nobody is
        // absent.
        if (absentUsersMap.isEmpty()) {
            Logger.logFine("SignaturePortalPortfolioDelegationService: "
                + "No absent users found for org " + schedule.getOrgId()
                + " at " + Instant.now());
            return;
        }

        // Keyed by absent user ID. Users without a usable or present delegate are left out here,
        // so the signer query below covers only users whose work can actually be moved.
        Map<Long, DelegationRequest> delegationRequests =
            getDelegationRequests(schedule.getOrgId(), absentUsersMap);

        // Get all potential signers
        List<WflPfStepSigner> signers;
        try {
            // The primitive array of allowed states is boxed into a Set of Longs, the form the DAO
            // query takes.
            Set<Long> states = Arrays.stream(WorkflowSignerDelegator.allowedStates)
                    .mapToObj(Long::valueOf)
                    .collect(Collectors.toSet());
            signers = stepSignerLoader.findActiveByPortfolioState(
                    delegationRequests.keySet(), states
            );
        } catch (DaoException ex) {
            // A failing signer query aborts the whole run, unlike the per-signer failures in the
            // loop below.
            throw new ErrorCodeException("SignaturePortalPortfolioDelegationService: "
                + "Error while getting workflow protfolio step signer from database", ex);
        }

        for (WflPfStepSigner signer : signers) {
            DelegationRequest request = delegationRequests.get(signer.getUserIdId());
            // A signer whose user has no request in the map cannot be delegated and is only
            // logged.
            if (request == null) {
                Logger.logWarning("SignaturePortalPortfolioDelegationService: "
                        + "Can not delegate step " + signer.getId() + " for user "
                        + signer.getUserIdId() + ": Delegation request is null");
                continue;
            }
            try {
                // The portfolio and step are loaded again for each signer, even when several
                // signers share a portfolio.
                WorkflPortfolio portfolio = portfolioLoader.getPortfolio(
                    schedule.getOrgId(), signer.getPortfolioId(), null
                );
                WorkflPfStep step = workflowStepLoader.findByKey(signer.getWorkflPfStepId());
                delegationSender.delegateSigner(
                        schedule.getOrgId(), Long.valueOf(1L),
                        portfolio, step, request, "de");
            } catch (SQLException | DaoException | StatusException | ErrorCodeException ex) {
                // Catching per signer keeps one failed delegation from stopping the remaining
                // signers.
                Logger.logException(ex,
                    "SignaturePortalPortfolioDelegationService: "
                        + "Can not delegate step " + signer.getId()
                        + " for user " + signer.getUserIdId()
                );
            }
        }
    }

    /**
     * Builds one request per absent user. Entries are dropped when the user or delegate is null,
     * when the delegate cannot be resolved, or when the delegate is absent too.
     */
    private final @NotNull Map<Long, DelegationRequest> getDelegationRequests(
            @NotNull Long orgId, @NotNull Map<Long, Long> absentUsersWithDelegates) {
        Objects.requireNonNull(orgId, "getDelegationRequestsByUserIds: orgId must not be null");
        Objects.requireNonNull(absentUsersWithDelegates, "getDelegationRequestsByUserIds: absentUsersWithDelegates must not be null");

        Map<Long, DelegationRequest> delegationRequests = new HashMap<>();

        for (Map.Entry<Long, Long> entry : absentUsersWithDelegates.entrySet()) {
            Long absentUserId = entry.getKey();
            Long contactDirEntryId = entry.getValue();

            // A null delegate contact means the absent user has no delegate. That user is skipped
            // rather than treated as an error.
            if (absentUserId == null || contactDirEntryId == null) {
                Logger.logFine("SignaturePortalPortfolioDelegationService: "
                        + "User " + absentUserId + " is absent but has no delegate, skipping this user");
                continue;
            }
            DelegationRequest delegateRequest = null; // Defer initialization
            // A lookup failure, such as a delegate without a SecSignId, skips only this absent
            // user.
            try {
                delegateRequest = buildDelegationRequest(orgId, absentUserId, contactDirEntryId);
            } catch (ErrorCodeException | StatusException e) {
                Logger.logException(e, "SignaturePortalPortfolioDelegationService: "
                        + "Could not get delegate for userIdId " + absentUserId
                        + " from contactDirEntryId " + contactDirEntryId);
                continue;
            }

            // Don't forward requests to absent delegate
            if (absentUsersWithDelegates.containsKey(delegateRequest.getDelegateUserId())) {
                // Reached when the delegate's user ID is itself a key of the absence map. For
                // example, with A→B and B→C, A's work is not moved here, while B's work goes to C
                // unless C is absent as well.
                Logger.logFine("SignaturePortalPortfolioDelegationService: Not delegating workflows for absent user "
                        + absentUserId + " because their delegate " + delegateRequest.getDelegateUserId()
                        + " is also absent");
                continue;
            }
            delegationRequests.put(absentUserId, delegateRequest);
        }
        return delegationRequests;
    }

    /**
     * Resolves the delegate in three lookups: the contact directory entry gives a SecSignId name,
     * the name gives the SecSignID, and that gives the IdProfile whose user ID becomes the
     * delegate user ID.
     */
    private final @NotNull DelegationRequest buildDelegationRequest(
            @NotNull Long userOrgId, @NotNull Long userIdId, @NotNull Long contactEntryId)
            throws ErrorCodeException, StatusException {
        Objects.requireNonNull(userOrgId, "buildDelegationRequest: orgId must not be null");
        Objects.requireNonNull(userIdId, "buildDelegationRequest: userIdId must not be null");
        Objects.requireNonNull(contactEntryId, "buildDelegationRequest: contactDirEntryId must not be null");
        ContactResultTO contactDirEntry = contactDirLookup
                .getContactDirEntry(userOrgId, userIdId, contactEntryId);
        // A contact without a SecSignId cannot be resolved to a user. The ErrorCodeException is
        // caught by getDelegationRequests, which skips that user.
        if (contactDirEntry.getSecSignId() == null) {
            throw new ErrorCodeException("Automatic delegation currently "
                + "only supports internal users");
        }

        SecSignID delegateSecSignId = signIdLookup.getSecSignIdByName(
                contactDirEntry.getSecSignId(), userOrgId, true
        );

        IdProfile delegateIdProfile = profileLookup.getIdProfileBySecSignId(delegateSecSignId);

        DelegationRequest delegationRequest = new DelegationRequest();
        delegationRequest.setDelegateUserId(delegateIdProfile.getUserIdId());
        delegationRequest.setNote(delegateSecSignId.getUserName());
        delegationRequest.setOrganizationName(delegateIdProfile.getFirstName());
        delegationRequest.setFirstName(delegateIdProfile.getLastName());
        delegationRequest.setEmailAddress(contactDirEntry.getEmailAddress());
        delegationRequest.setPostalCode(contactDirEntry.getCity());

        return delegationRequest;
    }

    /**
     * Whether the user signs in the portfolio as the delegate of another signer.
     */
    public boolean isDelegate(WorkflPortfolio portfolio, Long userId) throws SQLException {
        // Null input answers false without touching the database.
        if (portfolio == null || userId == null) {
            return false;
        }
        // The pattern matches signer rows by portfolio and user. The loop returns true on the
        // first matching row flagged as delegate, and false when none is flagged or none exists.
        WflPfStepSigner pattern = new WflPfStepSigner();
        pattern.setPortfolioId(portfolio.getId());
        pattern.setUserIdId(userId);
        for (WflPfStepSigner signer : BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class).findByPattern(pattern, connection)) {
            if (signer.isDelegate()) {
                return true;
            }
        }
        return false;
    }
}
