/*
 * Manages workflow presets and their group mappings for an org. Preset rows are read and written
 * through InheritableConfigManager under WORKFLOW_PRESET_CONFIG, while the WflPresetGrps rows that
 * link a preset to generic user groups go through WorkflowPresetGroupMapper. Deleting a preset
 * removes its mappings first, and setPresetGroups replaces a preset's whole mapping set in one
 * delete-then-insert pass. getPresetUserGroups resolves a preset's mapped groups into the session
 * org's view, and static helpers compare presets, format messages and rebuild the default presets
 * with their stored ids.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Service (business logic) class of WorkflowPresets
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPresetService2
{
  @Injectable
  private Connection connection;

  @Injectable
  private InheritableConfigManager daoFactory;

  public static WorkflowPresetDao getWorkflowPresetDao()
  {
    return (WorkflowPresetDao) InheritableConfigManager.getRepository(WorkflowPreset.class);
  }

  public List < WorkflowPreset > getAllWorkflowPresets(@NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
  {
    // Null filters leave those fields unset on the pattern, so presets of any kind are returned.
    return findWorkflowPresets(orgId, (Boolean) null, (Boolean) null);
  }

  final List < WorkflowPreset > findWorkflowPresets(@NotNull Long orgId, Boolean directSig, Boolean actType) throws SQLException, StatusException, ErrorCodeException
  {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    // Results come back ordered by menu item index, ascending.
    pattern.setSortOrder("menuItemIndex ASC");
    // Filters are set only when given; a null filter does not narrow the query.
    if (directSig != null)
    {
      pattern.setDirectSignature(directSig);
    }

    if (actType != null)
    {
      pattern.setAllowedActTypeId(actType);
    }

    return daoFactory.getConfigListByPattern(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, pattern, connection);
  }

  public WorkflowPreset getWorkflowPresetById(@NotNull Long presetId, @NotNull Long orgId) throws StatusException, SQLException
  {
    Objects.requireNonNull(presetId, "Cannot get workflow preset by id. Workflow preset ID is null.");
    Objects.requireNonNull(orgId, "Cannot get workflow preset by id. OrgId is null.");
    // The manager returns a generic config object, cast here to the preset type.
    return (WorkflowPreset) daoFactory.getConfigById(presetId, orgId, ConfigName.WORKFLOW_PRESET_CONFIG, connection);
  }

  public WorkflowPreset getWorkflowPresetByName(@NotNull String name, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(name, "Cannot get workflow preset by name. WorkflowPresetName is null.");
    Objects.requireNonNull(orgId, "Cannot get workflow preset by name. OrgId is null.");
    WorkflowPreset preset = new WorkflowPreset();
    preset.setPresetName(name);
    preset.setOrgId(orgId);

    // Looks up by a pattern with only name and org set; which match is returned when several exist
    // is up to the manager.
    return daoFactory.getConfigByPattern(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, preset, connection);
  }

  public WorkflowPreset findPresetById(@NotNull Long presetId, @NotNull Long orgId) throws StatusException, SQLException
  {
    return getWorkflowPresetById(presetId, orgId);
  }

  public WorkflowPreset findPresetByName(@NotNull String name, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    return getWorkflowPresetByName(name, orgId);
  }

  public List < WorkflowPreset > getPresetsByOrg(@NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
  {
    return getAllWorkflowPresets(orgId);
  }

  public List < WflPresetGrps > getPresetGroupsByOrg(@NotNull Long orgId) throws StatusException, SQLException
  {
    return listPresetGroups(orgId);
  }

  public void createWorkflowPreset(@NotNull WorkflowPreset preset, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
  {
    Objects.requireNonNull(orgId, "Cannot create new workflow preset. OrgId is null.");
    Objects.requireNonNull(preset, "Cannot create new workflow preset. WorkflowPreset pattern is null.");
    // Inserted through the manager, which decides for which org or orgs the row is written.
    daoFactory.insertConfig(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, preset, connection);
  }

  public void updateWorkflowPreset(@NotNull Long presetId, @NotNull WorkflowPreset pattern, @NotNull Long orgId) throws SQLException, StatusException, ErrorCodeException
  {
    Objects.requireNonNull(orgId, "Cannot update workflow preset. OrgId is null.");
    Objects.requireNonNull(presetId, "Cannot update workflow preset. Workflow preset ID is null.");
    Objects.requireNonNull(pattern, "Cannot update workflow preset. Workflow preset pattern is null.");
    daoFactory.updateConfigById(orgId, presetId, pattern, ConfigName.WORKFLOW_PRESET_CONFIG, connection);
  }

  public void importWorkflowPreset(@NotNull WorkflowPreset preset, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(orgId, "Cannot insert new workflow preset. OrgId is null.");
    Objects.requireNonNull(preset, "Cannot insert new workflow preset. WorkflowPreset pattern is null.");
    // Inserts directly through the DAO inside the manager's callback. Checked exceptions are
    // wrapped in SeltaToStateException so they can leave the lambda.
    daoFactory.insertConfigWith(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, preset, (oid, pr) -> {
      try
      {
        WorkflowPresetService2.getWorkflowPresetDao().insert(pr, connection);
      }
      catch (StatusException | BoException | SQLException e)
      {
        throw new SeltaToStateException("Cannot insert the workflow preset for import.", e);
      }
    }, connection);
  }

  public void updateImportedWorkflowPreset(WorkflowPreset pattern, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(orgId, "Cannot insert new workflow preset. OrgId is null.");
    Objects.requireNonNull(pattern, "Cannot insert new workflow preset. WorkflowPreset pattern is null.");
    // Like importWorkflowPreset but updating; the DAO's update result is returned to the manager,
    // and checked exceptions are wrapped so they can leave the lambda.
    daoFactory.updateConfigWith(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, pattern, (oid, pr) -> {
      try
      {
        return WorkflowPresetService2.getWorkflowPresetDao().update(pr, connection);
      }
      catch (StatusException | BoException | SQLException e)
      {
        throw new SeltaToStateException("Cannot update the workflow perset for import.", e);
      }
    }, connection);
  }

  public void deleteWorkflowPreset(Long presetId, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(presetId, "Cannot delete workflow preset. Workflow preset ID is null.");
    Objects.requireNonNull(orgId, "Cannot delete workflow preset. OrgId is null.");
    WflPresetGrps grouppattern = new WflPresetGrps();
    grouppattern.setWorkflowPresetId(presetId);

    // Mappings are removed before the preset, so no WflPresetGrps row keeps pointing at a deleted
    // preset id.
    BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class).deleteByExample(grouppattern, connection);

    daoFactory.deleteConfigById(presetId, orgId, ConfigName.WORKFLOW_PRESET_CONFIG, connection);
  }

  public long deleteWorkflowPresetsByOrg(@NotNull Long orgId) throws StatusException, SQLException
  {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    for (WorkflowPreset preset : getWorkflowPresetDao().findByExample(pattern, connection))
    {
      BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class).countByPresetId(preset.getPresetId(), connection);
    }

    // The returned count is the manager's count for the org's preset config.
    return daoFactory.deleteConfig(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, connection);
  }

  public static boolean isPresetModified(WorkflowPreset oldPreset, WorkflowPreset currentPreset)
  {
    // Only the action type and the direct-signature flag are compared; any other difference counts
    // as unmodified.
    if (!SoapRequestUtils.equalsNullSafe((Object) oldPreset.getActionTypeId(), (Object) currentPreset.getActionTypeId()))
    {
      return true;
    }
    else if (SoapRequestUtils.isExactlyTrue(oldPreset.getDirectSignature()) != SoapRequestUtils.isExactlyTrue(currentPreset.getDirectSignature()))
    {
      return true;
    }

    return false;
  }

  public static String formatWithPreset(WorkflowPreset preset, String message, String nameToFormat)
  {
    if (!BooleanUtils.isExactlyTrue(preset.getServerDefault()))
    {
      // no formatting at all for not default presets
      return message;
    }

    // Messages that are null or shorter than eight characters are returned unchanged, as for
    // non-default presets.
    if (message == null || message.length() < 8)
    {
      return message;
    }

    // Formats with the text formatter of the preset's own org, not the caller's.
    return AppContext.getTextFormatter().forOrg(preset.getOrgId()).format(new StringBuilder(message), nameToFormat).toString();
  }

  /**
   * As {@link #formatWithPreset(WorkflowPreset, String, String)} for the language of the locale.
   */
  public static String formatWithPreset(WorkflowPreset preset, String message, java.util.Locale locale)
  {
    // A null locale passes a null name to the formatter.
    return formatWithPreset(preset, message, locale == null ? null : locale.getLanguage());
  }

  public static boolean isAdhocPreset(WorkflowPreset preset)
  {
    // True only for a server default preset whose name is exactly "AdhocSignatureWorkflowPreset".
    return SoapRequestUtils.isExactlyTrue(preset.getServerDefault()) && preset.getPresetName().equals("AdhocSignatureWorkflowPreset");
  }

  public List < GenericUserGroup > getPresetUserGroups(@NotNull Long presetId, @NotNull Long sessionOrgId) throws SQLException, StatusException, ErrorCodeException
  {
    // The manager supplies the org whose preset is read; the groups are then resolved against the
    // session org passed alongside.
    return daoFactory.getConfigList(sessionOrgId, ConfigName.WORKFLOW_PRESET_CONFIG, (OrgIdWrapper<GenericUserGroup> oId) -> {
      try
      {
        return getUserGroupsForPreset(presetId, oId.getOrgId(), sessionOrgId);
      }
      catch (StatusException | SQLException | ErrorCodeException e)
      {
        throw new SeltaToStateException("Could not get list of generic usergroups of the workflow preset with ID '" + presetId + "'.", e);
      }
    }, connection);
  }

  @NotNull
  private final List < GenericUserGroup> getUserGroupsForPreset(@NotNull Long presetId, @NotNull Long presetOrgId, @NotNull Long sessionOrgId) throws SQLException, StatusException, ErrorCodeException
  {
    Objects.requireNonNull(presetId, "Cannot get list of workflow preset groups. Workflow preset ID is null.");
    Objects.requireNonNull(presetOrgId, "Cannot get list of workflow preset groups. OrgId is null.");
    List < WflPresetGrps > groupPatterns = getPresetGroups(presetId);
    // A preset with no mappings yields an empty list without checking the org.
    if (groupPatterns.isEmpty())
    {
      return Collections.emptyList();
    }

    Long orgId = (Objects.equals(presetOrgId, sessionOrgId)) ? presetOrgId : sessionOrgId;
    // Computed once for the loop: in a tenant view the group names are filtered below.
    boolean isTenantView = OrgDao.isTenant(orgId, connection);
    List < GenericUserGroup > targetGrps = new ArrayList<>(groupPatterns.size());
    for (WflPresetGrps grpPt : groupPatterns)
    {
      GenericUserGroup grp = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).findById(grpPt.getGenericUserGroupId(), connection);
      // Each group must belong to the viewing org or to one of its child tenants; one group of any
      // other org aborts the whole call with an ErrorCodeException.
      if (grp.getOrgId().equals(orgId) || OrgTenantUtils.isChildTenant(grp.getOrgId(), orgId, connection))
      {
        // Maps the group into the viewing org; a null result drops that group from the list
        // without an error.
        grp = daoFactory.mapGenericUserGroup(grp, orgId, connection);
        if (grp != null)
        {
          // In a tenant view only groups with an allowed name are listed
          if (!isTenantView || OrgTenantUtils.isAllowedName(grp.getName()))
          {
            targetGrps.add(grp);
          }
        }
      }
      else
      {
        throw new ErrorCodeException("Cannot get workflow preset details as it is linked to another group of a different org.");
      }
    }

    return targetGrps;
  }

  /**
   * Returns every mapping row of the preset; SessionWorkflowPresetService treats an empty list as
   * a preset open to all users.
   */
  @NotNull
  public List < WflPresetGrps > getPresetGroups(@NotNull Long presetId) throws SQLException
  {
    Objects.requireNonNull(presetId, "Cannot get list of preset groups. Workflow preset id is null.");
    WflPresetGrps pattern = new WflPresetGrps();
    pattern.setWorkflowPresetId(presetId);
    return BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class).findByExample(pattern, connection);
  }

  public void setPresetGroups(@NotNull Long presetId, @NotNull List < Long > groupIds, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    // The manager calls the handler with the org to write for; checked exceptions are wrapped so
    // they can leave the lambda.
    daoFactory.updateConfig(orgId, ConfigName.WORKFLOW_PRESET_CONFIG, (Handler<OrgIdWrapper>) (OrgIdWrapper o) -> {
      try
      {
        replacePresetGroups(presetId, groupIds, o.getOrgId());
      }
      catch (StatusException | SQLException | ErrorCodeException e)
      {
        throw new SeltaToStateException("Could not update workflow preset groups for workflow preset with ID '" + presetId + "'.", e);
      }
    }, connection);
  }

  private final long replacePresetGroups(@NotNull Long presetId, @NotNull List < Long > groupIds, @NotNull Long orgId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(presetId, "Cannot update workflow preset groups. Workflow preset ID is null.");
    Objects.requireNonNull(groupIds, "Cannot update workflow preset groups. List of generic user group ids is null.");
    Objects.requireNonNull(orgId, "Cannot update workflow preset groups. OrgId is null.");
    WorkflowPresetGroupMapper grpMapper = BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class);
    WflPresetGrps pattern = new WflPresetGrps();
    pattern.setWorkflowPresetId(presetId);
    // All existing mappings are removed first, so the given list becomes the complete new set; an
    // empty list leaves the preset with no groups.
    long deletedGroups = grpMapper.deleteByExample(pattern, connection);

    // We don't need to do anything if the group list is empty
    if (groupIds.isEmpty())
    {
      return deletedGroups;
    }

    for (Long groupId : groupIds)
    {
      grpMapper.createMapping(presetId, groupId, orgId, connection);
    }

    // Counts deleted and created rows together: 3 old mappings replaced by 2 group ids return 5.
    // Each list entry is passed to createMapping, so a repeated id is counted twice.
    return deletedGroups + groupIds.size();
  }

  public List < WflPresetGrps > listPresetGroups(@NotNull Long orgId) throws StatusException, SQLException
  {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    List < WflPresetGrps > groups = new ArrayList<>();
    // Runs one mapping query per preset of the org and concatenates the results in preset order.
    for (WorkflowPreset preset : getWorkflowPresetDao().findByExample(pattern, connection))
    {
      groups.addAll(getPresetGroups(preset.getPresetId()));
    }
    return groups;
  }

  public Long findGroupPresetId(Long genericUserGroupId, @NotNull Long orgId)
  {
    // Delegates to the manager's tenant user group mapping for the given org; the result may be
    // null, which SessionWorkflowPresetService skips.
    return daoFactory.mapTenantUserGroupId(genericUserGroupId, orgId, connection);
  }

  @NotNull
  public static List < WorkflowPreset > getDefaultWorkflowPresets(@NotNull Long orgId, Connection connection) throws SQLException
  {
    Objects.requireNonNull(orgId, "Cannot get default workflow preset list. OrgId is null.");
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    pattern.setServerDefault(Boolean.TRUE);
    List < WorkflowPreset > dbPresets = getWorkflowPresetDao().findByExample(pattern, connection);
    // Collectors.toMap throws IllegalStateException if two stored default presets share a name.
    Map < String, WorkflowPreset > presetMap = dbPresets.stream().collect(Collectors.toMap(WorkflowPreset::getPresetName, Function.identity()));

    // The ids of the default presets are taken from the stored presets of the same name
    List < WorkflowPreset > returnPresets = DefaultWorkflowPreset.buildPresets(orgId, WorkflowConfDao2.createDefaultConf(orgId));
    returnPresets.forEach(p -> {
      WorkflowPreset existPreset = presetMap.get(p.getPresetName());
      if (existPreset == null)
      {
        // Every built default needs a stored counterpart; one missing name fails the whole call.
        throw new ConfigLoadException("No workflow presets exists for default preset '" + p.getPresetName() + "'.");
      }

      p.setPresetId(existPreset.getPresetId());
    });

    return returnPresets;
  }
}
