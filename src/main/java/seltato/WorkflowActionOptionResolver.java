package seltato;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

/**
 * Read-only lookups of the options of a workflow action. The single-value getters expect exactly
 * one result and throw IllegalAccessError when there are none or several.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowActionOptionResolver {

    @Injectable
    private WflActionOptionDao actionOptionService;

    /**
     * Returns the Id of the Workflow Action Type to the given Workflow Action.
     *
     * @param workflowActionId to get the ActionTypeId from
     * @throws DaoException if an error occurs during database access
     */
    @NotNull
    public Long getWorkflActionTypeId(@NotNull Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
        // filterToSingleAccessType narrows the options before the exactly-one check, so the check
        // counts the filtered list, not every row.
        List<WflActionOption> wflActionOptions = WflActionOptionRepository.filterToSingleAccessType(getActionOptions(workflowActionId));
        if (wflActionOptions.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
        }
        if (wflActionOptions.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflActionTypeIds should be called.");
        }
        final Long workflActionTypeId = wflActionOptions.get(0).getWflActionTypeId();
        Logger.logVerbose("Received ActionTypeId " + WorkflowActionTypeDao.getTypeName(workflActionTypeId.intValue()) + " (" + workflActionTypeId + ") for WorkflowActionId " + workflowActionId);
        return workflActionTypeId;
    }

    /**
     * Returns the WflActionOptions for the given WorkflowActionId ordered by "default alternative desc"
     */
    @NotNull
    public List<WflActionOption> getActionOptions(@NotNull Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");
        WflActionOption wflActionOption = new WflActionOption();
        wflActionOption.setWorkflowActionId(workflowActionId);
        // The default alternative sorts first, so index 0 holds the default option when several
        // exist.
        wflActionOption.setOrderBy("dfltAlternative DESC");
        return actionOptionService.findMatching(wflActionOption);
    }

    /**
     * Returns the Id of the Workflow Access Type to the given Workflow Action.
     *
     * @param workflowActionId to get the AccessTypeId from
     * @throws DaoException if an error occurs during database access
     */
    @NotNull
    public Long getWorkflAccessTypeId(@NotNull Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");
        List<WflActionOption> wflActionOptions = getActionOptions(workflowActionId);
        // This getter counts distinct access type IDs rather than options. Several options that
        // share one access type still return that single ID.
        List<Long> workflAccessTypeIds = wflActionOptions.stream()
                .map(WflActionOption::getAccessTypeId)
                .distinct()
                .collect(Collectors.toList());
        if (workflAccessTypeIds.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
        }
        if (workflAccessTypeIds.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflAccessTypeIds should be called.");
        }
        Long workflAccessTypeId = workflAccessTypeIds.get(0);
        Logger.logVerbose("Received AccessTypeId " + WorkflowAccessTypeDao.getAccessTypeKey(workflAccessTypeId.intValue()) + " (" + workflAccessTypeId + ") for WorkflowActionId " + workflowActionId);
        return workflAccessTypeId;
    }

    /**
     * Returns the Id of the WorkflSigApproval Type to the given Workflow Action.
     *
     * @param workflowActionId to get the SigApprovalId from
     * @throws DaoException if an error occurs during database access
     */
    @NotNull
    public Long getWorkflSigApprovalTypeId(@NotNull Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");
        // The same narrowing and exactly-one rule apply as in getWorkflActionTypeId.
        List<WflActionOption> wflActionOptions = WflActionOptionRepository.filterToSingleAccessType(getActionOptions(workflowActionId));
        if (wflActionOptions.isEmpty()) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
        }
        if (wflActionOptions.size() != 1) {
            throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflSigApprovalTypes should be called.");
        }
        final Long workflSigApprovalTypeId = wflActionOptions.get(0).getSigApprovalId();
        Logger.logVerbose("Received SigApprovalId " + WorkflowAccessTypeDao.getAccessTypeKey(workflSigApprovalTypeId.intValue()) + " (" + workflSigApprovalTypeId + ") for WorkflowActionId " + workflowActionId);
        return workflSigApprovalTypeId;
    }

    /**
     * Checks whether the given WorkflowAction has more than one WflActionOption object.
     *
     * @param workflowActionId associated for the WflActionOption object count.
     * @throws DaoException if an error occurs during database access.
     * @return Returns true if there is more than one WflActionOption object for the given WorkflowAction.
     *         Returns false if there is just one WflActionOption object for the given WorkflowAction.
     */
    public boolean hasMultipleActionOptions(@NotNull Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");
        WflActionOption wflActionOption = new WflActionOption();
        wflActionOption.setWorkflowActionId(workflowActionId);
        // This counts all options without the access type filter. A count of zero is treated as
        // inconsistent data and throws instead of returning false.
        long wflActionOptions = actionOptionService.countMatching(wflActionOption);
        if (wflActionOptions == 0) {
            throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent.");
        }
        return wflActionOptions > 1;
    }

    @NotNull
    public Long getActionTypeId(@NotNull Long workflowActionId) throws DaoException {
        return getWorkflActionTypeId(workflowActionId);
    }

    @NotNull
    public Long getAccessTypeId(@NotNull Long workflowActionId) throws DaoException {
        return getWorkflAccessTypeId(workflowActionId);
    }

    @NotNull
    public Long getSigApprovalTypeId(@NotNull Long workflowActionId) throws DaoException {
        return getWorkflSigApprovalTypeId(workflowActionId);
    }
}
