/*
 * REST resource that lists, reads, creates, updates, reorders and deletes the current
 * organization's workflow presets, and renders them into dialog HTML. fetch, update and remove
 * choose a private handler by the number of URL parameters, and each handler runs an access check
 * before it calls the preset service. Read handlers store their map in the inherited result field.
 * renderDialog later merges that field into templates, so rendering depends on an earlier fetch.
 * fillPresetFromRequest turns request parameters into a WorkflowPreset and toMap turns presets
 * back into flat maps; the write paths then resync preset mappings and flush caches.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WorkflowPreset;

public class SignaturePortalWorkflowPresetResource extends RestResourceBase {

  @Override
  protected Set<Integer> getHandledTypes() {
    return handledTypes;
  }

  @Override
  protected void fetch(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // One URL parameter selects a single preset and no parameter lists them all; any other count
    // is rejected as an invalid request.
    if (paramCount() == 1) {
      String found = getUrlParam(0);
      // A non-numeric parameter is looked up by preset name under the workflow-starter role check;
      // a numeric one is used as the preset id.
      if (!StringUtils.isNumeric(found)) {
        // We got a preset name.
        result = getStarterPresetDetails(found, appContext, conn);
      } else {
        result = getPresetDetails(BooleanUtils.toLong(found), appContext, conn);
      }
    } else if (paramCount() == 0) {
      result = listPresets(appContext, conn);
    } else {
      throw invalidRequest();
    }
  }

  @Override
  protected void update(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // With one parameter, the preset with that id is updated. Without one, an "order" parameter
    // reorders presets; otherwise a new preset is created and returned in result.
    if (paramCount() == 1) {
      updatePreset(getParamLong(0), appContext, conn);
    } else if (paramCount() == 0) {
      if (hasParam("order")) {
        updatePresetOrder(getListParam("order"), appContext, conn);
      } else {
        result = createPreset(appContext, conn);
      }
    } else {
      throw invalidRequest();
    }
    // This runs after every branch that completes, so cached data is also dropped after updates
    // and reorders, which do not clear it themselves.
    clearCache();
  }

  @Override
  protected void remove(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    // The single parameter is read as an array of ids, so one request can remove several presets.
    if(paramCount()==1){
      deletePresets(getParamLongArray(0), appContext, conn);
    }else{
      throw invalidRequest();
    }
  }

  /**
   * Starts from the create/update dialog template. With one URL parameter, result holds one
   * preset's details and its generic groups are rendered as a data table; otherwise result is the
   * preset list, rendered through the workflow_preset template.
   */
  @Override
  public StringBuilder renderDialog() {
    StringBuilder html = new StringBuilder(
        readTemplate("pattern/pattern_workflow_preset_create_update_dialog.html"));
    if (paramCount() == 1) {
      html.append(readTemplate("pattern/pattern_workflow_preset_details.html"));
      // Detail placeholders are filled before the group table is inserted, so placeholders inside
      // the table are not touched by this pass.
      StringUtils.replacePlaceholders(html, DashboardLoginRouter.toTemplateMap(result), false);
      StringBuilder renderedDataTable = DataTableRenderer
          .render(this, (Map<String, Object>) result.get("genericgroups"));
      Map<String, String> messages = new HashMap<String, String>();
      // The table's two header placeholders are filled with texts translated by key.
      messages.put("%genUserGroupListHeader%", getTranslatedText("50011875"));
      messages.put("%assignGenUserGroupHeader%", getTranslatedText("50010799"));
      StringUtils.replacePlaceholders(renderedDataTable, messages, false);
      StringUtils.replacePlaceholders(html, Collections
          .singletonMap("%genericgroupsitem%", renderedDataTable.toString()), false);
    } else {
      html.append(renderTemplate(result, "workflow_preset", true));
    }
    return html;
  }

  /**
   * Builds a preset from the request and creates it for the current organization. It then resyncs
   * preset-to-group mappings and flushes the organization cache so later reads see the new preset.
   * The returned map is built from the same object that was passed to the service.
   */
  private final Map<String, Object> createPreset(AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException, SQLException {
    checkAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset."
        + "createSignaturePortalWorkflowPreset", appContext, conn);

    // Passing null takes the path that sets the deprecated flag to false and the org id, and that
    // records no missing fields.
    WorkflowPreset wflPreset = fillPresetFromRequest(null);

    SecPkiSessionRegistry.getInstance().getPresetService()
        .createWorkflowPreset(wflPreset, currentOrgId());

    BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class)
        .syncPresetMappings(currentOrgId(), conn);
    clearCache();
    appContext.getOrganization(currentOrgId()).flushCache(conn, true);

    return toMap(wflPreset);
  }

  /**
   * Copies request parameters into a new WorkflowPreset. A non-null argument is the stored preset:
   * name, direct signature and action type are copied only when that preset is null or not a
   * server default, and a blank infoText or menuItemLabel is then collected as a missing field
   * instead of being set. Flags go through Boolean.valueOf, so any value other than "true" in any
   * case becomes false.
   */
  private final WorkflowPreset fillPresetFromRequest(WorkflowPreset oldWflPreset) {
    boolean create = oldWflPreset != null;
    WorkflowPreset newWflPreset = new WorkflowPreset();
    // The deprecated flag and org id are set only when no stored preset is given; for updates they
    // stay null on the new object.
    if (!create) {
      newWflPreset.setDeprecatedFlag(Boolean.FALSE);
      newWflPreset.setOrgId(currentOrgId());
    }
    String name = getParam("presetName");
    String infotext = getParam("infoText");
    String menuItemName = getParam("menuItemLabel");
    String menuItemIndex = getParam("menuItemIndex");
    String directSignature = getParam("directSignature");
    String actionTypeId = getParam("allowedActTypeId");
    String tabAdvanced = getParam("showTabAdvanced");
    String tabProfile = getParam("showTabProfile");
    String tabAuth = getParam("showTabAuth");
    String tabRestriction = getParam("showTabRestriction");
    String tabSignerEmail = getParam("showTabSignerEmail");
    String tabSigPage = getParam("showTabSigPage");
    String tabFormRequest = getParam("showTabFormRequest");
    String tabUpload = getParam("showTabUpload");
    String tabProcuration = getParam("showTabProcuration");
    String allowName = getParam("allowName");
    String showMntOrderSigner = getParam("showMntOrderSigner");
    String showPosEditSigner = getParam("showPosEditSigner");
    String showName = getParam("showName");
    String showEmailTemplates = getParam("showEmailTemplates");
    String showSealSettings = getParam("showSealSettings");
    String showInformSettings = getParam("showInformSettings");
    String showManager = getParam("showManager");
    String showNote = getParam("showNote");
    String showActTermination = getParam("showActTermination");
    // Status is true only for the exact string "1", while menu visibility uses Boolean.valueOf and
    // so expects "true".
    newWflPreset.setStatus("1".equals(getParam("status")));
    newWflPreset.setShowMenuItem(Boolean.valueOf(getParam("showMenuItem")));
    // A blank menu index falls back to 0; a non-numeric one makes Long.valueOf throw
    // NumberFormatException.
    if(StringUtils.isNotBlank(menuItemIndex)) {
      newWflPreset.setMenuItemIndex(Long.valueOf(menuItemIndex));
    }else{
      newWflPreset.setMenuItemIndex(0L);
    }
    List<String> missingFields = new ArrayList<String>();
    // For a stored server-default preset these setters are skipped, so its name, direct-signature
    // flag and action type are not taken from the request.
    if (oldWflPreset == null || BooleanUtils.isNotTrue(oldWflPreset.getServerDefault())) {
      newWflPreset.setPresetName(name);
      newWflPreset.setName(name);
      // not allowed for default ones
      newWflPreset.setDirectSignature(Boolean.valueOf(directSignature));
      if (StringUtils.isBlank(actionTypeId)) {
        // If actionTypeId param is not set allowActTypeId remains null.
      } else {
        Long actTypeId = Long.valueOf(actionTypeId);
        // -1 means no selection and is reported as missing. For example, "-1" adds
        // "allowedActTypeId" to the missing fields, while "12" is stored as action type 12.
        if (actTypeId.longValue() == -1) {
          missingFields.add("allowedActTypeId");
        } else {
          newWflPreset.setActionTypeId(actTypeId);
        }
      }
    }
    // Blank info text counts as missing only when a stored preset was given; otherwise the blank
    // value is stored as it is.
    if (create && StringUtils.isBlank(infotext)) {
      missingFields.add("infoText");
    } else {
      newWflPreset.setInfoText(infotext);
    }
    if (create && StringUtils.isBlank(menuItemName)) {
      missingFields.add("menuItemName");
    } else {
      newWflPreset.setMenuItemName(menuItemName);
    }
    newWflPreset.setTabAdvanced(Boolean.valueOf(tabAdvanced));
    newWflPreset.setTabProfile(Boolean.valueOf(tabProfile));
    newWflPreset.setTabAuth(Boolean.valueOf(tabAuth));
    newWflPreset.setTabRestriction(Boolean.valueOf(tabRestriction));
    newWflPreset.setTabSignerEmail(Boolean.valueOf(tabSignerEmail));
    newWflPreset.setTabSigPage(Boolean.valueOf(tabSigPage));
    newWflPreset.setTabFormRequest(Boolean.valueOf(tabFormRequest));
    newWflPreset.setTabUpload(Boolean.valueOf(tabUpload));
    newWflPreset.setTabProcuration(Boolean.valueOf(tabProcuration));
    // Every preset built from a request is marked inactive.
    newWflPreset.setActive(Boolean.FALSE);
    newWflPreset.setAllowName(Boolean.valueOf(allowName));
    newWflPreset.setShowMntOrderSigner(Boolean.valueOf(showMntOrderSigner));
    newWflPreset.setShowPosEditSigner(Boolean.valueOf(showPosEditSigner));
    newWflPreset.setShowName(Boolean.valueOf(showName));
    newWflPreset.setShowEmailTemplates(Boolean.valueOf(showEmailTemplates));
    newWflPreset.setShowSealSettings(Boolean.valueOf(showSealSettings));
    newWflPreset.setShowInformSettings(Boolean.valueOf(showInformSettings));
    newWflPreset.setShowManager(Boolean.valueOf(showManager));
    newWflPreset.setShowNote(Boolean.valueOf(showNote));
    newWflPreset.setShowActTermination(Boolean.valueOf(showActTermination));
    // Missing fields are attached only on the stored-preset path, so a preset built from null
    // never carries them.
    if (create) {
      newWflPreset.setMissingFields(missingFields.toArray(new String[0]));
    }
    return newWflPreset;
  }

  /**
   * Flattens a preset into the map shape used by the REST output and the templates. Header, info
   * text and menu label are formatted for the current locale. belongstodifferentorg is true
   * whenever the preset's org id and the current one are not equal, including when exactly one of
   * them is null.
   */
  private final Map<String, Object> toMap(WorkflowPreset wflPreset) {
    Map<String, Object> map = new HashMap<String, Object>();
    // formated translated:
    map.put("id", wflPreset.getId());
    map.put("header", WorkflowPresetService2.formatWithPreset(wflPreset, wflPreset.getName(), currentLocale()));
    map.put("infotext", WorkflowPresetService2.formatWithPreset(wflPreset, wflPreset.getInfoText(), currentLocale()));
    map.put("serverDefault", wflPreset.getServerDefault());
    map.put("directSignature", wflPreset.getDirectSignature());
    map.put("adhocStartPreset", WorkflowPresetService2.isAdhocPreset(wflPreset));
    map.put("active", wflPreset.getActive());
    map.put("belongstodifferentorg", !java.util.Objects.equals(wflPreset.getOrgId(), currentOrgId()));
    map.put("showMenuItem", wflPreset.getShowMenuItem());
    map.put("menuItemLabel",
        WorkflowPresetService2.formatWithPreset(wflPreset, wflPreset.getMenuItemName(), currentLocale()));
    map.put("menuItemIndex", wflPreset.getMenuItemIndex());
    map.put("tabAdvanced", wflPreset.getTabAdvanced());
    map.put("tabAuthentication", wflPreset.getTabAuth());
    map.put("tabRestrictions", wflPreset.getTabRestriction());
    map.put("tabSignerEmail", wflPreset.getTabSignerEmail());
    map.put("tabSignaturePage", wflPreset.getTabSigPage());
    map.put("tabFormRequest", wflPreset.getTabFormRequest());
    map.put("tabUpload", wflPreset.getTabUpload());
    map.put("tabProfile", wflPreset.getTabProfile());
    map.put("tabProcuration", wflPreset.getTabProcuration());
    map.put("sigType", wflPreset.getActionTypeId()); // actionTypeId for given wf actType id
    map.put("wfName", wflPreset.getPresetName());
    map.put("showMaintainOrderSigners", wflPreset.getShowMntOrderSigner());
    map.put("showAllPosEditableBySigner", wflPreset.getShowPosEditSigner());
    map.put("showWfName", wflPreset.getShowName());
    map.put("showWfEmailTemplates", wflPreset.getShowEmailTemplates());
    map.put("showWfSealSettings", wflPreset.getShowSealSettings());
    map.put("showWfInformSettings", wflPreset.getShowInformSettings());
    map.put("showWfManagers", wflPreset.getShowManager());
    map.put("showWfNote", wflPreset.getShowNote());
    map.put("showWfActionTermination", wflPreset.getShowActTermination());
    // When the show-bulk-sign-only value is unset, the preset's bulk-sign-only value is set to
    // false on the passed object; the map is not affected.
    if (wflPreset.getShowBulkSignOnly() == null) {
      wflPreset.setBulkSignOnly(Boolean.FALSE);
    }
    map.put("allowBulkSign", wflPreset.getAllowBulkSign());
    map.put("showBulkSignOnly", wflPreset.getShowBulkSignOnly());
    // The status flag in the output follows the status field.
    putFlag(wflPreset.getAllowedActTypeId(), "status", map);
    return map;
  }

  /**
   * Rejects the request with 403 unless the session has the right, directly or through one of the
   * given workflow roles.
   */
  private void checkAccessRights(String right, List<WorkflowRole> roles, AppContext appContext)
      throws ErrorCodeException, SQLException, StatusException {
    if (!SecPkiSessionRegistry.getInstance().getDataProcessRightChecker().hasRightForUserRoles(right, roles)) {
      throw new ErrorCodeException("Access denied: the session lacks the right '" + right + "' for REST url '"
          + getFullPath() + "'.", 403);
    }
  }

  /** Puts the flag as the request sends it: "1" for true, "0" for false or unset. */
  private static void putFlag(Boolean value, String key, Map<String, Object> map) {
    map.put(key, Boolean.TRUE.equals(value) ? "1" : "0");
  }

  /**
   * Returns presets keyed by their id as a string, in the order the service returns them, because
   * a LinkedHashMap keeps insertion order.
   */
  @SuppressWarnings("unchecked")
  private final Map<String, Object> listPresets(AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkAccess("welroren.secsignid.rest.signatureportal." +
            "v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        appContext, conn);

    Map<String, Object> data = new LinkedHashMap<String, Object>();
    List<WorkflowPreset> wfPresets = SecPkiSessionRegistry.getInstance()
        .getPresetService().getAllWorkflowPresets(currentOrgId());
    for (WorkflowPreset presetObj : wfPresets) {
      // Presets flagged as show-bulk-sign-only are listed only for system administrators, and are
      // left out when accessChecker is null.
      if (!Boolean.TRUE.equals(presetObj.getShowBulkSignOnly()) || (accessChecker != null && accessChecker.isSysAdmin(appContext, conn))) {
        data.put(presetObj.getId().toString(), toMap(presetObj));
      }
    }
    return data;
  }

  /**
   * Looks up a preset by id under the general details right and adds its groups and default user
   * group.
   */
  private final Map<String, Object> getPresetDetails(@NotNull Long presetId, AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkAccess("welroren.secsignid.rest.signatureportal." +
            "v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
        appContext, conn);
    WorkflowPreset wflPreset = loadPreset(presetId, appContext);
    return buildPresetDetails(wflPreset, appContext, conn);
  }

  /**
   * Reads a preset by name; the details right is checked for the workflow-starter role, not
   * through checkAccess.
   */
  private final Map<String, Object> getStarterPresetDetails(String presetName, AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    checkAccessRights("welroren.secsignid.rest.signatureportal."
            + "v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
        Collections.singletonList(WorkflowRole.WORKFLOW_STARTER), appContext);
    WorkflowPreset wflPreset = loadPresetByName(presetName, appContext);
    return buildPresetDetails(wflPreset, appContext, conn);
  }

  /**
   * Adds two things to the toMap output: the preset's generic user groups keyed by group id, and
   * the default user group name with its REST URL.
   */
  private final Map<String, Object> buildPresetDetails(WorkflowPreset wflPreset, AppContext appContext, Connection conn)
      throws ErrorCodeException, SQLException, StatusException {
    Map<String, Object> map = toMap(wflPreset);
    List<GenericUserGroup> genericGroups = SecPkiSessionRegistry.getInstance().getPresetService()
        .getPresetUserGroups(wflPreset.getId(), currentOrgId());
    Map<String, Object> genGroups = new HashMap<String, Object>();
    for (GenericUserGroup genericGroup : genericGroups) {
      Map<String, Object> genGroup = genericUserGroupToMap(genericGroup, conn);
      genGroups.put(genericGroup.getId().toString(), genGroup);
    }
    map.put("genericgroups", genGroups);
    // For a direct-signature preset with an action type, the default group comes from the portal
    // signature type whose endpoint matches the action type's class name, and both entries are
    // null if none matches. All other presets use the workflow user group.
    if (BooleanUtils.isExactlyTrue(wflPreset.getDirectSignature())
        && wflPreset.getActionTypeId() != null) {
      String className = WorkflowActionTypeDao.getClassName(wflPreset.getActionTypeId().intValue());
      SignaturePortalServiceTypeBase portalSigType = SignaturePortalServiceTypeBase
          .findByEndpoint(className);
      if (portalSigType != null) {
        map.put("defaultusergroup", portalSigType.getName());
        map.put("defaultusergroupurl", "/rest/v1/UserGroup/" + portalSigType.getName());
      } else {
        map.put("defaultusergroup", null);
        map.put("defaultusergroupurl", null);
      }
    } else {
      SignaturePortalWorkflowUserGroup portalSigType = new SignaturePortalWorkflowUserGroup();
      map.put("defaultusergroup", portalSigType.getName());
      map.put("defaultusergroupurl", "/rest/v1/UserGroup/" + portalSigType.getName());
    }
    return map;
  }

  /**
   * Throws not found when the service returns no preset with that id for the current organization.
   */
  private final WorkflowPreset loadPreset(@NotNull Long presetId, AppContext appContext)
      throws ErrorCodeException, SQLException, StatusException {
    WorkflowPreset wflPreset = SecPkiSessionRegistry.getInstance().getPresetService()
        .getWorkflowPresetById(presetId, currentOrgId());

    if (wflPreset == null) {
      throw notFound("WorkflowPreset", (Object) presetId);
    }
    return wflPreset;
  }

  private final WorkflowPreset loadPresetByName(@NotNull String presetName, AppContext appContext)
      throws ErrorCodeException, SQLException, StatusException {
    WorkflowPreset wflPreset = SecPkiSessionRegistry.getInstance().getPresetService()
        .getWorkflowPresetByName(presetName, currentOrgId());

    if (wflPreset == null) {
      throw notFound("WorkflowPreset", (Object) presetName);
    }
    return wflPreset;
  }

  /**
   * Handles three kinds of update: group assignment when genericgroupids is present, a status-only
   * update when update is "status", and otherwise a full update from the request fields. In every
   * case mappings are resynced and the organization cache is flushed afterwards.
   */
  private final void updatePreset(Long presetId, AppContext appContext, Connection conn)
      throws StatusException, SQLException, ErrorCodeException {
    checkAccess("welroren.secsignid.rest.signatureportal."
        + "v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", appContext, conn);
    if (hasParam("genericgroupids")) {
      updateGenericGroups(presetId, appContext, conn);
    } else {
      WorkflowPreset oldWflPreset = loadPreset(presetId, appContext);
      WorkflowPreset wflPreset;
      String update = getParam("update");
      // The status-only object carries nothing but the status, so no other field is taken from the
      // request.
      if ("status".equals(update)) {
        Boolean status = getParam("status").equals("1") ? Boolean.TRUE : Boolean.FALSE;
        wflPreset = new WorkflowPreset();
        wflPreset.setStatus(status);
      } else {
        wflPreset = fillPresetFromRequest(oldWflPreset);
      }
      // For server-default presets, direct signature, action type and deprecated flag are set to
      // null before saving, on the status-only path as well.
      if (BooleanUtils.isExactlyTrue(oldWflPreset.getServerDefault())) {
        wflPreset.setDirectSignature(null);
        wflPreset.setActionTypeId(null);
        wflPreset.setDeprecatedFlag(null);
      }
      SecPkiSessionRegistry.getInstance().getPresetService()
          .updateWorkflowPreset(presetId, wflPreset, currentOrgId());
    }
    BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class)
        .syncPresetMappings(currentOrgId(), conn);
    appContext.getOrganization(currentOrgId()).flushCache(conn, true);
  }

  /**
   * Replaces the preset's group assignment with the listed ids. It has no access check of its own;
   * updatePreset checks before calling it.
   */
  private final void updateGenericGroups(Long presetId, AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException, SQLException {
    List<Long> genericGroupIds = getListParam("genericgroupids");
    SecPkiSessionRegistry.getInstance().getPresetService()
        .setPresetGroups(presetId, genericGroupIds, currentOrgId());
  }

  /**
   * Sets each preset's menu index from its position in the list, starting at 0. For example, the
   * order 7,3,9 gives preset 7 index 0, preset 3 index 1 and preset 9 index 2. A null or empty
   * list changes nothing.
   */
  private final void updatePresetOrder(List<Long> allPresetIds, AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException, SQLException {
    checkAccess("welroren.secsignid.rest.signatureportal."
        + "v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", appContext, conn);
    Logger.logVerbose("Update signature portal workflow preset order.");
    if (CollectionUtils.isNotEmpty(allPresetIds)) {
      int idx = 0;
      for (Long presetId : allPresetIds) {
        WorkflowPreset modifiedPreset = new WorkflowPreset();
        // Each update sends a fresh preset object that carries only the menu index.
        modifiedPreset.setMenuItemIndex(Long.valueOf(idx++));
        SecPkiSessionRegistry.getInstance().getPresetService()
            .updateWorkflowPreset(presetId, modifiedPreset, currentOrgId());
      }
    }
  }

  /**
   * Deletes a list of workflow presets if given.
   *
   * @param allPresetIds  list of workflow presets to be removed.
   */
  private final void deletePresets(Long[] allPresetIds, AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException, SQLException {
    // The access check runs before the empty-input check, so a caller without the right is
    // rejected even for an empty list.
    checkAccess("welroren.secsignid.rest.signatureportal."
        + "v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset", appContext, conn);
    if (allPresetIds == null || allPresetIds.length < 1) {
      return;
    }
    WorkflowPresetService2 presetService = SecPkiSessionRegistry.getInstance().getPresetService();
    for (Long presetId : allPresetIds) {
      WorkflowPreset presetObj = presetService.getWorkflowPresetById(presetId, currentOrgId());
      // A preset from another organization is reported as not found, and a server-default preset
      // cannot be deleted.
      if (presetObj == null || !presetObj.getOrgId().equals(currentOrgId())) {
        throw notFound("WorkflowPreset", (Object) presetId);
      }
      if (BooleanUtils.isExactlyTrue(presetObj.getServerDefault())) {
        throw new ErrorCodeException("Cannot remove default workflow preset with ID " + presetId + ".");
      }
      // Checks and deletes run one id at a time. An error on a later id therefore arrives after
      // the earlier ids are deleted, and the resync below does not run.
      presetService.deleteWorkflowPreset(presetId, currentOrgId());
    }
    BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class)
        .syncPresetMappings(currentOrgId(), conn);
    clearCache();
    appContext.getOrganization(currentOrgId()).flushCache(conn, true);
  }
}
