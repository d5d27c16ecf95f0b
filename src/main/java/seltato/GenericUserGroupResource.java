/*
 * Exposes an org's generic user groups through REST. A group is a named record carrying a type ID
 * and a reference ID, both scoped to the caller's org. Whether a path ID is present decides the
 * branch: GET returns one group or the list, POST updates or creates, and PUT with IDs deletes.
 * Create and update both build the group from request parameters through
 * readGenericUserGroupFromRequest and then refresh the org's shadow counter. Reads and deletes
 * load the stored group and reject it when its org differs from the current one.
 * getTemplateBuilder picks a details dialog or a create/update dialog by the same path-ID test.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;

public class GenericUserGroupResource extends RestRequestHandler
{
  @Override
  protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // With an ID in the path this returns one group; without one it returns the whole list for the
    // current org.
    if (isRedirectEnabled())
      resultMap = getGenericUserGroupDetails(getParamLong(0), appContext, connection);
    else
      resultMap = getGenericUserGroupList(appContext, connection);
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    // POST with an ID updates that group and leaves resultMap unset. POST without an ID creates a
    // group and returns its map.
    if (isRedirectEnabled())
      updateGenericUserGroup(getParamLong(0), appContext, connection);
    else
      resultMap = createGenericUserGroup(appContext, connection);
  }

  @Override
  protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
  {
    if (isRedirectEnabled())
    {
      // PUT is the delete operation. Each ID from the first path parameter is deleted in order,
      // and a null array deletes nothing. An exception on one ID stops the loop, so later IDs are
      // not attempted.
      Long[] genericUserGroupIds = getLongValue(0);
      if (genericUserGroupIds != null)
        for (Long genericUserGroupId : genericUserGroupIds)
          deleteGenericUserGroup(genericUserGroupId, appContext, connection);
    }
    else
      throw wrongParameterCountError();
  }
 
  private final void updateGenericUserGroup(Long genericUserGroupId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException
  {
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.updateGenericUserGroup", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update a generic user group.", 403);
    // The new values come only from request parameters, and absent numeric fields become null. The
    // old-group object carries just the ID and current org, which identifies the row to update for
    // the business object.
    GenericUserGroup newGenericUserGroup = readGenericUserGroupFromRequest();
    GenericUserGroup oldGenericUserGroup = new GenericUserGroup();
    oldGenericUserGroup.setId(genericUserGroupId);
    oldGenericUserGroup.setOrgId(getCurrentOrgId());
    final GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(appContext, getDaoContext());
    try
    {
      genericUserGroupBo.update(newGenericUserGroup, oldGenericUserGroup, connection);
      // After a successful change, the org's shadow counter is refreshed on the same connection. A
      // BoException from update skips this step.
      appContext.getShadowCounter(getCurrentOrgId()).update(connection, true);
    }
    catch (BoException ex)
    {
      throw new ErrorCodeException("Generic user group could not be updated: " + ex.getMessage(), 500, ex);
    }
  }

  private final void deleteGenericUserGroup(@NotNull Long id, AppContext appContext, Connection connection) throws StatusException, SQLException, ErrorCodeException
  {
    // The null check comes before the permission check, so a null ID fails with
    // NullPointerException rather than 403.
    Objects.requireNonNull(id, "Cannot delete GenericUserGroup by ID. Given ID must not be null.");
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete a generic user group.", 403);
    AppLog.logInfo("Deleting GenericUserGroup with ID '" + id + "'.");
    final GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(appContext, getDaoContext());
    GenericUserGroup genericUserGroup = genericUserGroupBo.findById(id, connection);
    // The group is loaded before this comparison, and its org must match the caller's before
    // anything is removed.
    if (!genericUserGroup.getOrgId().equals(getCurrentOrgId()))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to delete a generic user group of another org.", 403);
    Entity e = null;
    try
    {
      // A failure to resolve the referencing entity is only logged. The reference check below is
      // then skipped and the delete goes ahead.
      e = genericUserGroupBo.getBo(genericUserGroup, connection);
    } catch (SQLException | StatusException ex)
    {
      AppLog.logException(ex);
    }
    if (e != null)
    {
      // Counts groups in the current org with the same type ID and reference ID. A count of
      // exactly 1 means this group is the only one mapping that entity, so deleting it is refused
      // and the entity's name is reported. With a count of 2 or more, a duplicate still covers the
      // mapping and the delete proceeds.
      GenericUserGroup filterGenericUserGroup = new GenericUserGroup();
      filterGenericUserGroup.setTypeId(genericUserGroup.getTypeId());
      filterGenericUserGroup.setReferenceId(genericUserGroup.getReferenceId());
      filterGenericUserGroup.setOrgId(getCurrentOrgId());
      long sameMappingGroups = genericUserGroupBo.countByExample(filterGenericUserGroup, connection);
      if (sameMappingGroups == 1)
        throw new StatusException("This group cannot be deleted, because it is referenced by " + e.getName());
    }
    // param contains the generic user group id
    genericUserGroupBo.deleteById(genericUserGroup.getId(), getCurrentOrgId(), connection);
  }

  /**
   * Returns the details of the generic user group.
   *
   * @param genericUserGroupId           the generic user group ID
   */
  private final Map<String, Object> getGenericUserGroupDetails(Long genericUserGroupId, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
  {
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a generic user group.", 403);
    // Unlike the write paths, the business object comes from the registry instead of being built
    // with the request's DAO context.
    final GenericUserGroupBo genericUserGroupBo = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class);
    GenericUserGroup genericUserGroup = genericUserGroupBo.findById(genericUserGroupId, connection);
    // The loaded group is passed through the service's resolveGroup. A null result, checked next,
    // is reported as 404.
    genericUserGroup = SecPkiSessionRegistry.getInstance().getGenericUserGroupService().resolveGroup(genericUserGroup, this.getCurrentOrgId());
    if (genericUserGroup == null)
      throw new ErrorCodeException("Generic user group with ID '" + genericUserGroupId + "' could not be found.", 404);
    // The org comparison uses the resolved group, so its org ID decides access.
    if(!genericUserGroup.getOrgId().equals(getCurrentOrgId()))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a generic user group of another org.", 403);
    return genericUserGroupToMap(genericUserGroup, connection);
  }

  private final Map<String, Object> createGenericUserGroup(AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException
  {
    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup", (ProviderSupplier) appContext, connection))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to create a generic user group.", 403);
    GenericUserGroup newGenericUserGroup = readGenericUserGroupFromRequest();
    final GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(appContext, getDaoContext());
    try
    {
      // The group is stamped with the current org in readGenericUserGroupFromRequest, so a create
      // can never target another org. The returned map is built from the inserted object,
      // including any ID the insert set on it.
      genericUserGroupBo.insert(newGenericUserGroup, connection);
      appContext.getShadowCounter(getCurrentOrgId()).update(connection, true);
      return toGroupMap(newGenericUserGroup);
    } catch (BoException ex)
    {
      throw new ErrorCodeException("Generic user group could not be created: " + ex.getMessage(), 500, ex);
    }
  }

  private final Map<String, Object> toGroupMap(GenericUserGroup genericUserGroup)
  {
    final Map<String, Object> groupMap = new LinkedHashMap<>();
    // The same key that the list view adds to each entry, so clients can read the ID from both
    // responses.
    groupMap.put("genusergroupdetailsid", genericUserGroup.getId());
    groupMap.put("genusergroupname", genericUserGroup.getName());
    groupMap.put("genusergrouptypeid", genericUserGroup.getTypeId());
    groupMap.put("referenceid", genericUserGroup.getReferenceId());
    return groupMap;
  }

  private final GenericUserGroup readGenericUserGroupFromRequest() throws ErrorCodeException
  {
    // An empty or missing parameter leaves the ID null. A non-numeric value such as "12a" throws
    // from Long.valueOf and is reported as 400 naming the field.
    Long referenceId = null;
    try
    {
      final String r = getParameter(new String[]
      {
        "referenceid"
      });
      if (!StringUtils.isEmpty(r))
        referenceId = Long.valueOf(r);
    } catch (Exception ex)
    {
      throw new ErrorCodeException("Cannot parse referenceId value: " + ex.getMessage(), 400, ex);
    }
    Long genericUserGroupTypeId = null;
    try
    {
      final String t = getParameter(new String[]
      {
        "genusergrouptypeid"
      });
      if (!StringUtils.isEmpty(t))
        genericUserGroupTypeId = Long.valueOf(t);
    } catch (Exception ex)
    {
      throw new ErrorCodeException("Cannot parse genusergrouptypeid value: " + ex.getMessage(), 400, ex);
    }
    final String name = getParameter(new String[]
    {
      "genusergroupname"
    });
    // The org is always the current one, and the caller never supplies it.
    final GenericUserGroup genericUserGroup = new GenericUserGroup();
    genericUserGroup.setOrgId(getCurrentOrgId());
    genericUserGroup.setName(name);
    genericUserGroup.setReferenceId(referenceId);
    genericUserGroup.setTypeId(genericUserGroupTypeId);
    System.out.println("Trying to update " + genericUserGroup);
    return genericUserGroup;
  }

  private final Map<String, Object> getGenericUserGroupList(AppContext appContext, Connection connection) throws SQLException, ErrorCodeException, StatusException
  {
    // The list is gated by workflow rights with the tenant-admin role, not by the per-method
    // isAllowed check used by the other operations.
    if (!checkWorkflowRights("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", Collections.singletonList(TenantRole.TENANT_ADMIN), appContext))
      throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get a list of generic user groups.", 403);
    final Map<String, Object> responseMap = new LinkedHashMap<>();
    Map<String, Object> groupMap;
    GenericUserGroup genericUserGroupFilter = new GenericUserGroup();
    genericUserGroupFilter.setOrgId(getCurrentOrgId());
    // The filter limits results to the current org and asks for them sorted by name. LinkedHashMap
    // keeps that order in the response.
    genericUserGroupFilter.setOrderBy("name ASC");
    final GenericUserGroupBo genericUserGroupBo = BusinessLogicRegistry.getInstance(GenericUserGroupBo.class);
    final List<GenericUserGroup> genericUserGroups = genericUserGroupBo.findByExample(genericUserGroupFilter, connection);
    // Groups are resolved as a batch before mapping, so the list shows the same resolved form as
    // the single-group view.
    List<GenericUserGroup> keyValueGroups = SecPkiSessionRegistry.getInstance().getGenericUserGroupService().resolveGroups(genericUserGroups, this.getCurrentOrgId());
    for (GenericUserGroup genericUserGroup : keyValueGroups)
    {
      // A group with no reference ID is logged and left out of the response instead of failing the
      // whole list.
      if (genericUserGroup.getReferenceId() == null)
      {
        AppLog.logWarning("Found generic user group wich is not linked: " + genericUserGroup);
        continue;
      }
      groupMap = genericUserGroupToMap(genericUserGroup, connection);
      // The ID is added after the inherited conversion, so each entry carries its own ID under the
      // same key as a create response.
      groupMap.put("genusergroupdetailsid", genericUserGroup.getId());
      responseMap.put(String.valueOf(genericUserGroup.getId()), groupMap);
    }
    return responseMap;
  }

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return REQ_METHODS;
  }

  @Override
  public StringBuilder getTemplateBuilder()
  {
    // Because the choice follows only the path ID, the create/update dialog is used for every
    // ID-less call, including the list GET.
    if (isRedirectEnabled())
      return buildDetailsDialog();
    else
      return buildCreateUpdateDialog();
  }

  private final StringBuilder buildCreateUpdateDialog()
  {
    // The pattern text comes first, and the rendered resultMap is appended after it under the name
    // genericusergroup.
    final StringBuilder result = getPatternText("pattern/pattern_genericusergroup_dialog_create_update.html");

    result.append(renderMap(resultMap, "genericusergroup", true));
    return result;
  }

  private final StringBuilder buildDetailsDialog()
  {
    // The details pattern is appended to the create/update pattern, and then placeholders across
    // both are filled from resultMap converted to strings.
    final StringBuilder result = getPatternText("pattern/pattern_genericusergroup_dialog_create_update.html");

    result.append(getPatternText("pattern/pattern_genericusergroup_details.html"));
    StringUtils.fillPlaceholders(result, toStringMap(resultMap));

    return result;
  }
}
