package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Add/delete entries in table GenGrpHierarchy.
 */
public class GenGrpHierarchyDao extends AbstractDatabaseCheck<GenGrpHierarchy>
{

	/**
	 * Reads and maintains GenGrpHierarchy rows, each linking a child generic user group to its
	 * parent group.
	 */
	public GenGrpHierarchyDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected GenGrpHierarchy newBo()
	{
		return new GenGrpHierarchy();
	}
	
	/**
	 * Determine and return the parent {@link UserGroup} objects, for one or more associated
	 * child {@link GenericUserGroup} objects.
	 * 
	 * @param genericUserGroupIds list of child GenericUsergroupIds
	 * @param orgId organisation id
	 * @param conn opened JDBC connection
	 * @return list of parent usergroups
	 */
	public List<UserGroup> getParentUserGroups(final List<Long> genericUserGroupIds, final Long orgId, Connection conn)
			throws SQLException, StatusException
	{
		// orgId is required because both group lookups below are scoped to one organization.
		if (orgId == null)
		{
			throw new StatusException("Cannot get parent user groups. OrgId is null.");
		}
		
		GenericUserGroupBo genericBl = new GenericUserGroupBo(context, this.session);
		
		final List<GenericUserGroup> genericUserGroups = genericBl.findByIds(genericUserGroupIds, orgId, conn);
		
		if (genericUserGroups.isEmpty())
		{
			// child GenericUserGroup(s) not found
			return Collections.emptyList();
		}
		
		// Only ids that were actually found for this org are used from here on, so unknown or
		// foreign ids drop out.
		final List<Long> checkedGenericUserGroupIds = extractIds(genericUserGroups);
		
		// select entries of this table
		final List<GenGrpHierarchy> genGrpHierarchyEntries = findByGenericUserGroupIds(checkedGenericUserGroupIds, conn);
		
		// No hierarchy rows means no parents; the second group lookup is skipped.
		if (genGrpHierarchyEntries.isEmpty())
		{
			return Collections.emptyList();
		}
		
		// Several children may share a parent, so parent ids are made distinct before the lookup.
		final List<Long> parentUserGroupGenericIds = genGrpHierarchyEntries.stream()
			.map(GenGrpHierarchy::getParentGroupId).distinct().collect(Collectors.toList());
		
		return genericBl.findUserGroupsByGenericIds(parentUserGroupGenericIds, orgId, conn);
	}
	
	/**
	 * Select the entries of this table whose child is one of the given generic user groups.
	 * 
	 * @param genericUserGroupIds ids of the child generic user groups
	 * @param conn opened JDBC connection
	 * @return the matching GenGrpHierarchy entries
	 */
	private List<GenGrpHierarchy> findByGenericUserGroupIds(final List<Long> genericUserGroupIds, final Connection conn)
		throws SQLException, StatusException
	{
		final GenGrpHierarchy genGrpHierarchyAttr = new GenGrpHierarchy();
		try
		{
			genGrpHierarchyAttr.addPatternCondition("genericUserGroupId", Types.VARCHAR, genericUserGroupIds);
		}
		catch (BoException boEx)
		{
			throw new StatusException("Cannot set pattern condition for genericUserGroupId in table GenGrpHierarchy: " +
					boEx.getMessage(), boEx);
		}
		
		return findByExample(genGrpHierarchyAttr, conn);
	}
	
	/**
	 * Delete all entries for a particular generic user group in table GenGrpHierarchy.
	 * 
	 * @param genericUserGroupId generic user group id
	 * @param conn opened JDBC connection
	 */
	public void deleteByGenericUserGroupId(final Long genericUserGroupId, final Connection conn)
		throws StatusException, SQLException
	{
		// A null id is rejected before any delete runs.
		if (genericUserGroupId == null)
		{
			throw new StatusException("Cannot delete generic user group mapping. Generic UserGroups ID is null.");
		}
		
		// delete connection genericusergroup <-> this genericusergroup
		final GenGrpHierarchy deleteAttr = new GenGrpHierarchy();
		// Removes the rows where this group is the child.
		deleteAttr.setGenericUserGroupId(genericUserGroupId);
		deleteBoCount(deleteAttr, conn);
		
		// delete connection this genericusergroup <-> parent genericusergroup
		final GenGrpHierarchy deleteParentAttr = new GenGrpHierarchy();
		// Removes the rows where this group is the parent, so no link to it is left on either
		// side.
		deleteParentAttr.setParentGroupId(genericUserGroupId);
		deleteBoCount(deleteParentAttr, conn);
	}
	
	/**
	 * Synchronize {@link GenGrpHierarchy} entries with the current {@link WflPresetGrps} mappings
	 * of an organization. Previous {@link GenGrpHierarchy} entries are overwritten.
	 * 
	 * @param orgId organization id
	 * @param conn opened JDBC connection
	 * @throws SQLException SQLException
	 * @throws StatusException StatusException
	 * @throws ErrorCodeException ErrorCodeException
	 */
	public void syncPresetMappings(@NotNull Long orgId, Connection conn)
		throws SQLException, StatusException, ErrorCodeException
	{
		// Rebuilds the hierarchy from the preset mappings: existing rows are deleted first, then
		// rows are re-added from the mappings.
		Objects.requireNonNull(orgId, "Cannot check generic usergroup hierarchy. OrgId is null.");
		
		// get current GenGrpHierarchy entries of this organization
		final List<GenGrpHierarchy> hierarchies = findByGenericUserGroupIds(
			extractIds(new GenericUserGroupBo(context, this.session).findByOrgId(orgId, conn)), conn);
		
		// find mapped presets
		final List<WflPresetGrps> presetMappings =
			BusinessLogicRegistry.getInstance(WorkflowPresetGroupMapper.class).findByPresetId(orgId, conn);
		
		// Nothing stored and nothing mapped: no database writes happen.
		if (hierarchies.isEmpty() && presetMappings.isEmpty())
		{
			return;
		}
		
		if (CollectionUtils.isNullOrEmpty(hierarchies) && CollectionUtils.isNotEmpty(presetMappings))
		{
			// Nothing stored yet, so only inserts are needed.
			addPresetMappings(presetMappings, orgId, conn);
		}
		else if (CollectionUtils.isNotEmpty(hierarchies) && CollectionUtils.isNullOrEmpty(presetMappings))
		{
			// No mappings are left, so every existing entry is removed and nothing is added.
			deleteHierarchies(hierarchies, conn);
		}
		else
		{
			// delete current hierarchies
			deleteHierarchies(hierarchies, conn);
			
			// add GenericUserGroups for the preset mappings
			addPresetMappings(presetMappings, orgId, conn);
		}
	}

	/**
	 * Add generic usergroups for all mapped presets and store the preset/mapping relation to table
	 * <code>GenGrpHierarchy</code>.
	 * 
	 * @param presetMappings the preset mappings to check and add
	 * @param orgId id of organization
	 * @param conn opened and active JDBC connection
	 * @throws StatusException StatusException
	 * @throws SQLException SQLException
	 * @throws ErrorCodeException ErrorCodeException
	 */
	private final void addPresetMappings(final List<WflPresetGrps> presetMappings, final @NotNull Long orgId,
		final Connection conn)
		throws StatusException, SQLException, ErrorCodeException
	{
		// Builds one child/parent row per mapping whose generic group differs from the preset's
		// group. Presets that are not found or have no service group are skipped.
		Objects.requireNonNull(orgId, "Cannot add generic usergroup for preset mapping. OrgId is null.");
		
		final UserGroupDao2 userGroupBl = new UserGroupDao2(context, this.session);
		final GenericUserGroupBo genericBl = new GenericUserGroupBo(context, this.session);
		
		// list inserts
		final Set<GenGrpHierarchy> onUpdate = new HashSet<>();
		
		for (final WflPresetGrps presetMapping : presetMappings)
		{
			final WorkflowPreset workflowPreset = SecPkiSessionRegistry.getInstance()
				.getWorkflowPresetService().findPresetById(presetMapping.getWorkflowPresetId(), orgId);
			
			if (workflowPreset == null)
			{
				continue;
			}
			
			final SignaturePortalServiceTypeBase serviceGroup = resolvePresetGroup(workflowPreset);
			
			if (serviceGroup == null)
			{
				continue;
			}
			
			// get usergroupId for the service group of the preset
			final Long presetUserGroupId = userGroupBl
				.findIdByName(serviceGroup.getName(), workflowPreset.getOrgId(), conn);
			
			// get generic usergroup for the preset usergroup
			final GenericUserGroup existingGenericUserGroup = genericBl
				.findByReference(1L, presetUserGroupId, workflowPreset.getOrgId(), conn);
			
			// A group is never stored as its own parent; a mapping that already is the preset's
			// group adds no row.
			if (!BooleanUtils.equalsNullSafe(presetMapping.getGenericUserGroupId(), existingGenericUserGroup.getId()))
			{
				// store parent-child entry for new mapping
				final GenGrpHierarchy insertAttr = new GenGrpHierarchy();
				
				insertAttr.setGenericUserGroupId(presetMapping.getGenericUserGroupId());
				insertAttr.setParentGroupId(existingGenericUserGroup.getId());
				
				Logger.logInfo("Insert " + insertAttr + " entry into GenGrpHierarchy.");
				
				onUpdate.add(insertAttr);
			}
		}
		
		if (CollectionUtils.isNotEmpty(onUpdate))
		{
			// insert entries into GenGrpHierarchy
			try
			{
				// The org cache is refreshed only after a successful insert, so it reflects the
				// new hierarchy.
				insertBoList(new ArrayList<>(onUpdate), conn);
				
				context.getOrganization(orgId).flushCache(conn, true);
			}
			catch (BoException e)
			{
				throw new StatusException("Cannot insert entry into GenGrpHierarchy: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Delete the {@link GenGrpHierarchy} entries of the given generic user groups.
	 * 
	 * @param hierarchies the GenGrpHierarchy entries to delete
	 * @param conn opened and active JDBC connection
	 * @throws StatusException StatusException
	 * @throws SQLException SQLException
	 */
	private final void deleteHierarchies(final List<GenGrpHierarchy> hierarchies, final Connection conn)
		throws StatusException, SQLException
	{
		// Deletes every row whose child id appears in the given entries. A set keeps each id in
		// the condition once.
		final Set<Long> genericUserGroupIds = hierarchies.stream()
			.map(GenGrpHierarchy::getGenericUserGroupId).collect(Collectors.toSet());
		
		final GenGrpHierarchy deleteAttr = new GenGrpHierarchy();
		
		try
		{
			deleteAttr.addPatternCondition("genericUserGroupId", Types.VARCHAR, genericUserGroupIds);
			
			long countDeleted = deleteBoCount(deleteAttr, conn);
			
			Logger.logInfo("Deleted " + countDeleted + " entries from GenGrpHierarchy.");
		}
		catch (BoException boEx)
		{
			final String errMsg = "Cannot delete entries in GenGrpHierarchy: " + boEx.getMessage();
			
			throw new StatusException(errMsg, boEx);
		}
	}
	
	/**
	 * Resolve the service group of a workflow preset. Presets with direct signature and an action type
	 * are resolved by the endpoint of their action type, all others get the workflow user group.
	 * 
	 * @param workflowPreset the workflow preset
	 * @return corresponding service group
	 */
	public static SignaturePortalServiceTypeBase resolvePresetGroup(final WorkflowPreset workflowPreset)
	{
		// A null preset, a direct-signature flag that is not exactly true (null counts as false),
		// or a missing action type all give the workflow user group.
		if (workflowPreset == null ||
			!BooleanUtils.isExactlyTrue(workflowPreset.getDirectSignature()) || workflowPreset.getActionTypeId() == null)
		{
			return new SignaturePortalWorkflowUserGroup();
		}
		
		return SignaturePortalServiceTypeBase.findByEndpoint(
			WorkflowActionTypeDao.getClassName(workflowPreset.getActionTypeId().intValue())
		);
	}
}
