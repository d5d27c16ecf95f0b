package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handler for the workflow action types of the signature portal REST API.
 * <p>
 * Returns lists of workflow action types; each entry tells whether the type is
 * <text>available</text>, <text>visible</text> and <text>allowed</text>.
 * With two parameters the list is built for the given user, otherwise for the session user.
 */
public class WorkflowActionListHandler extends BaseWorkflowProtocolResource {

  @Override
  protected Set<Integer> getActionTypeIds() {
    return workflowActionTypeIds;
  }

  /**
   * Two parameters list the types for a given user. With none, the template view is used for
   * PortalExternalSession2 and the full allowed list otherwise. One parameter must be Available or
   * Visible, and anything else is rejected.
   */
  @Override
  protected void fetchResponse(final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    if (getParamCount() == 2) {
      // two parameters: a user ID was given
      resultMap = listActionsForUser(getUserIdFromRequest(true, appContext, dbc), appContext, dbc);
    } else if (getParamCount() == 0) {
      if (accessChecker instanceof PortalExternalSession2) {
        resultMap = listActionsForTemplate(appContext, dbc);
      } else {
        resultMap = listActions(false, false, appContext, dbc);
      }
    } else if (getParamCount() == 1) {
      if ("Available".equalsIgnoreCase(getParam(0))) {
        resultMap = listActions(true, false, appContext, dbc);
      } else if ("Visible".equalsIgnoreCase(getParam(0))) {
        // Visible also implies available, so this lists only types that are both.
        resultMap = listActions(true, true, appContext, dbc);
      } else {
        throw unknownParameterError();
      }
    } else {
      throw wrongParameterCountError();
    }
  }

  @Override
  protected void handleCreate(final AppContext appContext, final Connection dbc) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  protected void handleUpdate(final AppContext appContext, final Connection dbc) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  /**
   * This map is shared by every request and put into responses as is. Making it unmodifiable means
   * any put on it throws instead of changing later responses.
   */
  private static final Map<String, Object> secSignerActionType;

  static {
    final Map<String, Object> secSignerTypeMap = new HashMap<>();
    secSignerTypeMap.put("wflactiontypeid", 10000);
    secSignerTypeMap.put("available", Boolean.TRUE);
    secSignerTypeMap.put("enabled", Boolean.TRUE);
    secSignerTypeMap.put("visible", Boolean.TRUE);
    secSignerTypeMap.put("description", WorkflowActionTypeDao.getTypeName(10000));
    secSignerTypeMap.put("wflactiontypename", "SecSigner");
    secSignerActionType = Collections.unmodifiableMap(secSignerTypeMap);
  }

  /**
   * Request a list of the Workflow Action Types that are allowed by the workflow configuration.
   * Each entry includes whether the type is <text>available</text>, <text>visible</text> and <text>allowed</text>.
   *
   * @param onlyAvailable if this is <text>true</text>, only these types are listed that are available
   * @param onlyVisible if this is <text>true</text>, only these types are listed that are <text>visible</text>
   * @return a Map with the single entry "_list";
   * each map in the list represents a Workflow Action Type.
   */
  private final Map<String, Object> listActions(final boolean onlyAvailable, final boolean onlyVisible, final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    // Only the workflow starter and template creator roles may read this list.
    requireAccessRights(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
        Arrays.asList(
            WorkflowRole.WORKFLOW_STARTER,
            WorkflowRole.TEMPLATE_CREATOR
        ),
        appContext
    );
    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbc);
    final Map<Integer, Map<String, Object>> actionTypeMap = loadActionTypeMap(appContext, dbc);
    final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();

    for (final Integer typeId : actionTypeMap.keySet()) {
      final int actionTypeId = typeId.intValue();
      final boolean visible = workflowConf.isActionVisible(actionTypeId);
      final boolean allowed = workflowConf.isActionAllowed(actionTypeId);

      // Types not allowed by the configuration are never listed, whatever the flags request.
      if (!allowed) {
        continue;
      }
      final Map<String, Object> type = MapValues.getMapByIntKey(actionTypeMap, typeId);
      final boolean available = MapValues.isTrue(type, "available");
      final boolean bulkPossible = MapValues.isTrue(type, "bulkpossible");

      // The computed flags are written into the type map itself before filtering.
      type.put("allowed", allowed);
      type.put("visible", visible);
      type.put("bulkpossible", bulkPossible);

      if (!onlyAvailable || available) {
        if (!onlyVisible || visible) {
          // Keys are type IDs as strings so that sortActions can match them against the configured
          // order.
          actions.put(typeId.toString(), type);
        }
      }
    }
    final List<Map<String, Object>> resultList = sortActions(workflowConf, actions);
    final Map<String, Object> result = new HashMap<>();
    result.put("_list", resultList);
    return result;
  }

  /**
   * Request a list of the Workflow Action Types that are allowed by the workflow config,
   * are no "no signature" types, are available and may be used by the named user.
   *
   * @param userId the ID of the user whose permissions are relevant in this request
   * @return a Map with the single entry "_list";
   * each map in the list represents a Workflow Action Type.
   */
  private final Map<String, Object> listActionsForUser(final Long userId, final AppContext appContext, final Connection dbc) throws StatusException, SQLException, ErrorCodeException {
    requireRestPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList", appContext, dbc);
    // A null userId counts as another user and goes through the user ID service check.
    final boolean isSameUser = getSessionUserId().equals(userId);
    final UserId userIdObj = getUserId(userId, appContext, dbc);

    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbc);
    final Map<Integer, Map<String, Object>> actionTypeMap = loadActionTypeMap(appContext, dbc);
    final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();

    final UserIdService2 userIdService = new UserIdService2(appContext, getAuthContext());
    for (final Integer typeId : actionTypeMap.keySet()) {
      final int actionTypeId = typeId.intValue();
      final boolean visible = workflowConf.isActionVisible(actionTypeId);
      final boolean allowed = workflowConf.isActionAllowed(actionTypeId);

      if (!allowed) {
        continue;
      }
      if (WorkflowActionTypeDao.isNoSignatureType(actionTypeId)) {
        continue;
      }
      final Map<String, Object> type = MapValues.getMapByIntKey(actionTypeMap, typeId);
      final boolean available = MapValues.isTrue(type, "available");

      type.put("allowed", allowed);
      type.put("visible", visible);

      if (available) {
        final String className = WorkflowActionTypeDao.getClassName(actionTypeId);
        try {
          // Types without a class name are never listed for a user, even when available.
          if (className != null) {
            // the session user is checked with the access checker, any other user with the user ID service
            final boolean ok;
            if (isSameUser) {
              ok = accessChecker.checkDataPermission(className, (ProviderSupplier) appContext, dbc);
            } else {
              ok = userIdService.checkProcessAccess(userIdObj, className, false, null, dbc).isGranted();
            }
            if (ok) {
              actions.put(typeId.toString(), type);
            }
          }
        } catch (final BoException e) {
          throw createInternalError("Cannot check datapermission for workflow action type " + actionTypeId, e);
        }
      }
    }

    // add secsigner
    if (appContext.getServerConfig().isSecSignerAllowed()) {
      final String className = WorkflowActionTypeDao.getClassName(10000);
      try {
        if (className != null) {
          final boolean ok;
          if (isSameUser) {
            ok = accessChecker.checkDataPermission(className, (ProviderSupplier) appContext, dbc);
          } else {
            ok = userIdService.checkProcessAccess(userIdObj, className, false, null, dbc).isGranted();
          }
          if (ok) {
            actions.put("SecSigner", secSignerActionType);
          }
        }
      } catch (final BoException e) {
        throw createInternalError("Cannot check datapermission for secsigner workflow action type", e);
      }
    }

    final List<Map<String, Object>> resultList = sortActions(workflowConf, actions);
    final Map<String, Object> result = new HashMap<>();
    result.put("_list", resultList);
    return result;
  }

  /**
   * Workflow Action Types that may be used by a workflow template and are enabled by the workflow config.
   * Remote types are only listed if a matching remote signature provider exists.
   *
   * @return a Map with the single entry "_list";
   * each map in the list represents a Workflow Action Type.
   */
  private final Map<String, Object> listActionsForTemplate(final AppContext appContext, final Connection dbc) throws SQLException, StatusException, ErrorCodeException {
    requireRestPermission(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
        appContext, dbc
    );
    final WorkflowConf workflowConf = loadWorkflowConf(getSessionOrgId(), appContext, dbc);
    // get remote signature providers for checking remote signature availability
    final List availableRemoteProvs = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().listAllProvs();

    final Map<Integer, Map<String, Object>> actionTypeMap = loadActionTypeMap(appContext, dbc);
    final Map<String, Map<String, Object>> actions = new LinkedHashMap<>();

    for (final Integer typeId : actionTypeMap.keySet()) {
      final int actionTypeId = typeId.intValue();
      final boolean visible = workflowConf.isActionVisible(actionTypeId);
      final boolean allowed = workflowConf.isActionAllowedForTemplate(actionTypeId);

      if (!allowed) {
        continue;
      }
      if (WorkflowActionTypeDao.isNoSignatureType(actionTypeId)) {
        continue;
      }
      final Map<String, Object> type = MapValues.getMapByIntKey(actionTypeMap, typeId);
      final boolean available = MapValues.isTrue(type, "available");

      type.put("allowed", allowed);
      type.put("visible", visible);

      // A type is only listed when it is available and passes isNotSignatureOrSeal. A remote type
      // also needs a provider of that type, and of the non-remote types only type 2 is listed.
      if (available && WorkflowActionTypeDao.isNotSignatureOrSeal(actionTypeId)) {
        if (WorkflowActionTypeDao.isRemoteType(actionTypeId)) {
          if (RemoteSigProvService2.hasProvOfType(availableRemoteProvs, actionTypeId)) {
            actions.put(typeId.toString(), type);
          }
        } else {
          if (actionTypeId == 2) {
            actions.put(typeId.toString(), type);
          }
        }
      }
    }
    // add SecSigner if enabled for the workflow config
    if (appContext.getServerConfig().isSecSignerAllowed() && workflowConf.isSecSignerEnabled()) {
      actions.put("SecSigner", secSignerActionType);
    }
    // singletonMap is immutable, unlike the HashMap returned by the other list methods.
    return Collections.singletonMap("_list", sortActions(workflowConf, actions));
  }

  // actions named in the configured order come first, the remaining ones follow
  private static List<Map<String, Object>> sortActions(final WorkflowConf workflowConf, final Map<String, Map<String, Object>> availableActions) {
    final List<Map<String, Object>> resultList = new LinkedList<>();
    final String actionOrder = workflowConf.getActionOrder();
    if (!StringUtils.isBlank(actionOrder)) {
      final String[] actionIds = StringUtils.split(actionOrder, ',');
      for (final String actionId : actionIds) {
        final Map<String, Object> action = availableActions.remove(actionId);
        if (action != null) {
          resultList.add(action);
        }
      }
      if (!availableActions.isEmpty()) {
        resultList.addAll(availableActions.values());
      }
    } else {
      resultList.addAll(availableActions.values());
    }
    return resultList;
  }

}
