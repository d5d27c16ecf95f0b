package seltato;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Workflow preset methods that rely on session data.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class SessionWorkflowPresetService
{
  @Injectable
  private AbstractServerSession session;

  @Injectable
  private OrgInheritService presetPermissionService;

  @Injectable
  private WorkflowPresetService2 workflowPresetService;

  /**
   * This cannot be null as these methods can only be invoked from active sessions.
   * 
   * @return Session org id
   */
  @NotNull
  private final Long getSessionOrgId()
  {
    return session.getCurrentOrgId();
  }

  /**
   * This cannot be null as these methods can only be invoked from active sessions.
   * 
   * @return Session user id
   */
  @NotNull
  private final Long getSessionUserId()
  {
    return session.getAccountId();
  }

  /**
   * Returns the generic group ids permitted for the session org and user.
   */
  private final List < Long > getPermittedPresetIds() throws StatusException
  {
    return presetPermissionService.getGenericGroupIds(getSessionUserId(), getSessionOrgId());
  }

  /**
   * Returns all allowed workflow presets for the given direct signature and action type. All
   * none allowed presets will not be listed
   * 
   * @param directSig
   *          Wether it is a direct signature or only a file upload
   * @param actionType
   *          The action type
   * @return a list of all allowed workflow presets
   */
  @NotNull
  public List < WorkflowPreset > getAllowedWorkflowPresets(@Nullable Boolean directSig, @Nullable Boolean actionType) throws SQLException, StatusException, ErrorCodeException
  {
    return loadAllowedPresets(directSig, actionType);
  }

  /**
   * Check if this preset (without any step or actions) is allowed for the user
   * 
   * @param presetId
   *          Workflow preset id
   * @return Is the preset allowed
   */
  public boolean isPresetAllowed(@NotNull Long presetId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(presetId, "Cannot check if workflow preset is allowed for session user. Workflow preset id is null.");
    return isPresetAllowedForUser(presetId, getSessionUserId());
  }

  @NotNull
  private final List < WorkflowPreset > loadAllowedPresets(@Nullable Boolean directSig, @Nullable Boolean actionType) throws SQLException, StatusException, ErrorCodeException
  {
    List < WorkflowPreset > allPresets = workflowPresetService.findWorkflowPresets(getSessionOrgId(), directSig, actionType);
    // A set gives constant-time lookups for each group checked below.
    Set < Long > allowedPermPresetIds = new HashSet<>(getPermittedPresetIds());
    List < WorkflowPreset > allowedPresets = new ArrayList<>(allPresets.size());

    for (WorkflowPreset preset : allPresets)
    {
      // Filters again in memory, so any returned preset whose direct signature or action type does
      // not match the given non-null filter is dropped.
      if ((directSig == null || Objects.equals(preset.getDirectSignature(), directSig)) && (actionType == null || Objects.equals(preset.getAllowedActTypeId(), actionType)))
      {
        // Handle no defined group as allowed. No allowed group, no allowed presets.
        List < WflPresetGrps > presetGroups = workflowPresetService.getPresetGroups(preset.getPresetId());
        if (presetGroups.isEmpty())
        {
          allowedPresets.add(preset);
        }
        else
        {
          // A preset that has groups is allowed when at least one group maps to a permitted id.
          // The break ensures the preset is added only once.
          for (WflPresetGrps grpPt : presetGroups)
          {
            Long presetId = workflowPresetService.findGroupPresetId(grpPt.getGenericUserGroupId(), getSessionOrgId());
            if (presetId != null && allowedPermPresetIds.contains(presetId))
            {
              allowedPresets.add(preset);
              break;
            }
          }
        }
      }
    }

    return allowedPresets;
  }

  /**
   * Considers only presets whose allowed action type is TRUE. Direct signature is not filtered.
   */
  private final boolean isPresetAllowedForUser(Long presetId, Long userId) throws StatusException, SQLException, ErrorCodeException
  {
    Objects.requireNonNull(userId, "Cannot check if the workflow preset is allowed for the user. OrgId is null.");
    Objects.requireNonNull(presetId, "Cannot check if the workflow preset is allowed for the user. Workflow Preset ID is null.");

    List < WorkflowPreset > presets = loadAllowedPresets(null, Boolean.TRUE);
    if (presets.isEmpty())
    {
      return false;
    }

    return presets.stream().anyMatch(p -> Objects.equals(p.getPresetId(), presetId));
  }
}
