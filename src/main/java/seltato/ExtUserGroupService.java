/*
 * Manages stored external user groups, each tied to a provider by a type ID and a provider ID;
 * getProvider resolves type 1 to an LDAP directory and type 2 to an OIDC identity provider.
 * Lookups fill a fresh ExtUserGroup with the wanted field values and pass it as a pattern to the
 * inherited findByExample or countRows. Deleting and restoring a group keeps it in step with the
 * generic user groups that reference it and, on delete, with its group assignments. The insertBo
 * and replaceBo overrides route generic Entity callers through insertGroup and updateGroup.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserId;

/**
 * Extends BusinessLogic without a type argument, so inherited lookups such as findById come back
 * untyped and need the casts seen below.
 */
public class ExtUserGroupService extends BusinessLogic {

	public ExtUserGroupService(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ExtUserGroup newBo() {
		return new ExtUserGroup();
	}

	
	/**
	 * Checks membership live at the group's provider rather than in the database. An LDAP group
	 * asks the directory's connector. An OIDC group first resolves the group name to an ID through
	 * the Graph API client, then asks whether the user is in it. Returns false for a group of
	 * neither kind, for an unknown OIDC group name, or when the provider says no; other provider
	 * failures become a StatusException.
	 */
	@Deprecated
	public boolean isMemberOfGroup(String username, ExtUserGroup group, Long orgId, Connection conn) throws StatusException, SQLException
	{
		//LDAP user group
		if(group.isLdapGroup())
		{
			Long ldapDirId = group.getProviderId();
			// getConnector only matches a directory with this ID in orgId and throws if there is
			// none, so a group whose provider belongs to another org fails here.
			final LdapConnector ldapConnector = new LdapDirService(context, session).getConnector(ldapDirId, orgId, conn);
			
			//Check the group membership at the LDAP server
			try {
				boolean found = ldapConnector.isMemberOfGroup(username, null, group.getName());
				
				if(!found)
				{
					return false;
				}
			} catch (Exception e) {
				// Every exception from the connector, including runtime ones, is wrapped, so
				// callers of this branch only see StatusException.
				throw new StatusException("Could not check at the LDAP server whether '" + username
						+ "' is member of the user group '"
						+ group.getName() + "': "
						+ e.getMessage(), e);
			}
			
			return true;
		}
		
		//OIDC user group
		else if(group.isOidcGroup()) {

			Long identityProviderId = group.getProviderId();

			final OidcIdentityProv identityProvider = new OidcIdentityProvDao(context, session)
					.findById(identityProviderId, conn);

			// BooleanUtils.isTrue treats a null active flag as false, so a provider with no flag
			// set is rejected as well.
			if (!BooleanUtils.isTrue(identityProvider.getActive())) {
				throw new StatusException("The OIDC identity provider with ID '" + identityProviderId + "' is not active.");
			}
			
			final boolean useJdkUrlConnection = context.getConfig().isUseJdkUrlConnection();

			// The client authenticates with the provider's client ID and secret against its token
			// URL; whether the JDK URL connection is used comes from the global config.
			final GraphApiClient graphApiClient = new GraphApiClient(identityProvider.getTokenUrl(),
					context.getHttpSettings(), 
					identityProvider.getClientId(),
					identityProvider.getClientSecret(), 
					null, 
					useJdkUrlConnection);
			try {
				
				// Each catch path below leaves the method, so the membership check only runs after
				// getGroupIdByName has returned normally.
				String groupId = null;
				
				try {
					groupId = graphApiClient.getGroupIdByName(group.getName());
				} catch (CodedAuthException e1) {
					
					// Logged in every case, including code 2, where the method then returns false
					// instead of failing.
					Logger.logException(e1);
					
					// error code 2: the group does not exist
					if(e1.getCode()==2)
					{
						return false;
					}
					else 
					{
						throw new StatusException("Error while getting groupid for group "+group.getName(), e1);
					}
				}
				
				//Check if user belongs to group
				if(!graphApiClient.isUserMemberOfGroup(username, groupId))
				{
					return false;
				}
				
			} catch (ParseException e) {
				throw new StatusException("Could not parse graph API response", e);
			} 
			
			return true;
		}
			
		// A group that is neither LDAP nor OIDC never counts as having members.
		return false;
	}
	
	/**
	 * Builds a pattern from type, provider ID and name and returns the first match, or null when
	 * there is none. Duplicates are logged but not rejected, so with several matches the result is
	 * whichever findByExample lists first. No org ID is put on the pattern.
	 */
	public ExtUserGroup findGroup(Long type, Long extUserGroupProviderID, String name, Connection conn) throws StatusException {
		ExtUserGroup eugPattern = new ExtUserGroup();
		eugPattern.setTypeId(type);
		eugPattern.setProviderId(extUserGroupProviderID);
		eugPattern.setName(name);
		
		try {
			List<ExtUserGroup> eugList = findByExample(eugPattern, conn);
			
			if (eugList.isEmpty()) {
				return null;
			}
			
			if (eugList.size() > 1) {
				Logger.logWarning("More than one external user group was found which references this group: "
						+ name + " with type: " + type + " with external provider id: " + extUserGroupProviderID);
			}
			
			return eugList.get(0);
			
		} catch (SQLException e1) {
			throw new StatusException("Error while fetching/creating underlying ExternalUserGroup for group "
					+ name, e1);
		}		
	}
	
	
	
	

	/**
	 * Returns the group that findGroup matches; otherwise builds one in orgId and inserts it.
	 * orgId is only checked on the create path, so a null orgId is accepted when the group already
	 * exists. Example: findGroup(1, 5, "staff") finds nothing and orgId is 7, so a new group with
	 * type 1, provider 5, name staff and org 7 is inserted and returned.
	 */
	public ExtUserGroup getOrCreateGroup(Long type, Long extUserGroupProviderID, String name, Long orgId, Connection conn) throws StatusException, BoException,
			SQLException {

		ExtUserGroup extUserGroup = findGroup(type, extUserGroupProviderID, name, conn);

		if (extUserGroup == null) {

			if (orgId == null) {
				throw new StatusException("Cannot create external user group. Org ID is null.");
			}

			extUserGroup = new ExtUserGroup();
			extUserGroup.setOrgId(orgId);
			extUserGroup.setName(name);
			extUserGroup.setTypeId(type);
			extUserGroup.setProviderId(extUserGroupProviderID);

			insertGroup(extUserGroup, conn);
			Logger.logVerbose("New external user group " + extUserGroup.getName() + " was created implicitly");
		}

		return extUserGroup;
	}
	
	

	/**
	 * A null ID is rejected up front, while an unknown ID yields null. When loadcerts is true, the
	 * group's assignments from GroupAssignmentService are attached to it before it is returned.
	 */
	public ExtUserGroup getGroup(Long extUserGroupID, boolean loadcerts, Connection conn)
			throws StatusException, SQLException {

		if (extUserGroupID == null) {
			throw new StatusException("Cannot get ext user group. ExtUserGroupId is null.");
		}

		ExtUserGroup extUserGroup = (ExtUserGroup) findById(extUserGroupID, conn);

		if (extUserGroup != null) {
			if (loadcerts) {
				final GroupAssignmentService gAService = new GroupAssignmentService(context, session);
				extUserGroup.setAssignments(gAService.findByGroupId(extUserGroupID, conn));
			}
		}

		return extUserGroup;
	}

	/**
	 * Passes no provider ID, so the pattern carries only the org and the name; see findGroupByName
	 * for how duplicates are handled.
	 */
	public ExtUserGroup getGroupByName(String groupName, Long orgId, Connection conn)
			throws StatusException, SQLException {
		return findGroupByName(groupName, null, orgId, conn);
	}

	/** The group of the given name in the org of the given user. */
	public ExtUserGroup getGroupByName(String groupName, UserId user, Connection conn)
			throws StatusException, SQLException {
		return getGroupByName(groupName, user.getOrgId(), conn);
	}

	/**
	 * Both the org and a non-empty name are required; the provider ID goes into the pattern only
	 * when given. With several matches, a warning is logged and the first is returned. For
	 * example, a name used by an LDAP group and an OIDC group in the same org resolves to
	 * whichever row findByExample lists first.
	 */
	public ExtUserGroup findGroupByName(String groupName, Long groupProviderID, Long orgId, Connection conn)
			throws StatusException, SQLException {
		
		if(orgId == null)
		{
			throw new StatusException("Cannot get ext user group. OrgId is null.");
		}
		
		if (StringUtils.isNullOrEmpty(groupName)) {
			throw new StatusException("Cannot get ext user group. Ext usergroup name is null or empty.");
		}

		final ExtUserGroup extUserGroupPattern = new ExtUserGroup();
		extUserGroupPattern.setOrgId(orgId);
		extUserGroupPattern.setName(groupName);
		if (groupProviderID != null) {
			extUserGroupPattern.setProviderId(groupProviderID);
		}

		final List<ExtUserGroup> extUserGroups = findByExample(extUserGroupPattern, conn);

		if (extUserGroups.isEmpty()) {
			return null;
		}

		if (extUserGroups.size() > 1) {
			Logger.logWarning("Found " + extUserGroups.size() + " entries for external user group name '"
					+ groupName + "' and ext usergroup provider '" + groupProviderID
					+ "'. Will return the first found external user group. Use the external provider ID to specify the request.");
		}

		return extUserGroups.get(0);
	}

	public List<ExtUserGroup> getGroups(Long orgId, Connection conn)
			throws SQLException, StatusException {

		if(orgId == null)
		{
			throw new StatusException("Cannot get list of ext user group. OrgId is null.");
		}		
		
		final ExtUserGroup extUserGroupPattern = new ExtUserGroup();
		extUserGroupPattern.setOrgId(orgId);
		return findByExample(extUserGroupPattern, conn);		
		
	}

	/**
	 * Type ID 1 is the one getProvider maps to LDAP directories, so this returns the groups whose
	 * provider is the given directory.
	 */
	public List<ExtUserGroup> getLdapGroups(final Long ldapDirId, Connection conn) throws SQLException, StatusException {

		if (ldapDirId == null) {
			throw new StatusException("Cannot get list of ext user groups. Provider ID is null.");
		}

		final ExtUserGroup extUserGroupPattern = new ExtUserGroup();
		extUserGroupPattern.setProviderId(ldapDirId);
		extUserGroupPattern.setTypeId(1l);
		return findByExample(extUserGroupPattern, conn);
	}

	/**
	 * Type ID 2 is the one getProvider maps to OIDC identity providers.
	 */
	public List<ExtUserGroup> getOidcGroups(final Long oidcIdpId, Connection conn) throws SQLException, StatusException {

		if (oidcIdpId == null) {
			throw new StatusException("Cannot get list of ext user groups. Provider ID is null.");
		}

		final ExtUserGroup extUserGroupPattern = new ExtUserGroup();
		extUserGroupPattern.setProviderId(oidcIdpId);
		extUserGroupPattern.setTypeId(2l);
		return findByExample(extUserGroupPattern, conn);
	}


	/**
	 * Same as getGroup without attaching assignments; returns null when the ID is unknown.
	 */
	public ExtUserGroup getGroupById(Long extUserGroupID, Connection conn) throws StatusException, SQLException {
		return getGroup(extUserGroupID, false, conn);
	}

	/** Deletes the group in its own org. */
	public void removeGroup(@NotNull final ExtUserGroup extUserGroup, Connection conn) throws SQLException, StatusException, LookupException {
		// Because the org is read from the group itself, the ownership check in deleteGroup always
		// passes here. A group whose org ID is null fails the requireNonNull there.
		deleteGroup(extUserGroup, extUserGroup.getOrgId(), conn);
	}

	/**
	 * Checks that the group belongs to orgId and that a row with its ID exists. It then deletes,
	 * in this order, the referencing generic user groups of type 2 in that org, the group's
	 * assignments, and finally the group row. Dependents are therefore gone before the row they
	 * point to.
	 */
	public void deleteGroup(@NotNull final ExtUserGroup extUserGroup, @NotNull Long orgId, Connection conn)
			throws SQLException, StatusException, LookupException {

        Objects.requireNonNull(extUserGroup, "Cannot delete ExternalUserGroup. Given group must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete ExternalUserGroup. Given orgID must not be null.");
        if (!Objects.equals(extUserGroup.getOrgId(), orgId)) {
            throw new StatusException("Cannot delete ExternalUserGroup. Given group does not belong to the given orgID.");
        }

        ExtUserGroup groupPattern = new ExtUserGroup();
        groupPattern.setId(extUserGroup.getId());
		
		// The null check runs first, and because the || short-circuits, countRows is never run
		// with a pattern that has no ID.
		if(extUserGroup.getId() == null || countRows(groupPattern, conn) == 0) {
            throw new StatusException("Cannot delete ExternalUserGroup. Given group does not exist in database.");
        }
        // Delete generic user groups of type 2 which reference this external user group
        GenericUserGroupBo userGroupService = new GenericUserGroupBo(context, session);
        List<GenericUserGroup> groupList = userGroupService.findByReferenceAndType(extUserGroup.getId(), 2L, orgId, conn);
        for (GenericUserGroup genericUserGroup : groupList) {
            userGroupService.deleteById(genericUserGroup.getId(), orgId, conn);
        }
		
		GroupAssignmentService groupAssignmentService = new GroupAssignmentService(context, session);
		groupAssignmentService.deleteByGroupId(extUserGroup.getId(), conn);
		
		// The pattern holds only the ID, so the delete targets exactly that row.
		deleteBo(groupPattern, conn);
	}

    /**
     * Restores all data for an external user group to the given database. The org id of the
     * external user group and of the restored generic user groups is set to the given orgId.
     *
     * @param extUserGroup        external user group to be restored
     * @param orgId               org of the external user group
     * @param genericUserGroups   generic user groups to insert
     * @param conn                database connection
     */
    public void restoreGroup(@NotNull final ExtUserGroup extUserGroup,
                             @NotNull Long orgId,
                             @NotNull final List<GenericUserGroup> genericUserGroups,
                             Connection conn)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(extUserGroup, "Cannot restore ExternalUserGroup. Given group must not be null.");
        Objects.requireNonNull(orgId, "Cannot restore ExternalUserGroup. Given orgID must not be null.");
        Objects.requireNonNull(genericUserGroups, "Cannot restore ExternalUserGroup. Given genericUserGroups must not be null.");
        if (extUserGroup.getId() == null) {
            throw new StatusException("Cannot restore ExternalUserGroup. Given group has no ID.");
        }
        // check, if external user group already exists
        ExtUserGroup groupPattern = new ExtUserGroup();
        groupPattern.setId(extUserGroup.getId());
        // Restore never overwrites: an existing row with the same ID aborts before anything is
        // written.
        if (countRows(groupPattern, conn) > 0) {
            throw new StatusException("Cannot restore ExternalUserGroup. Given group already exists in database.");
        }

        // insert external user group
        extUserGroup.setOrgId(orgId);
        // The group row is written before its generic user groups, which reference its ID.
        this.insertNewBo(extUserGroup, conn);

        // restore generic user groups
        final GenericUserGroupBo userGroupBo = new GenericUserGroupBo(context, session);
        // Only entries whose reference ID equals this group's ID and whose type is 2 are restored,
        // so the list may cover many groups. For example, with group ID 10 and entries (ref 10,
        // type 2), (ref 10, type 1) and (ref 11, type 2), only the first is inserted. An entry
        // with a null reference or type ID throws NullPointerException.
        List<GenericUserGroup> genericUserGroupsToRestore = genericUserGroups.stream()
                .filter(userGroup -> userGroup.getReferenceId().equals(extUserGroup.getId()))
                .filter(userGroup -> userGroup.getGroupTypeId().equals(2L))
                .collect(Collectors.toList());
        for (GenericUserGroup genericUserGroup : genericUserGroupsToRestore) {
            genericUserGroup.setOrgId(orgId);
            userGroupBo.insert(genericUserGroup, conn);
        }
    }

    /**
     * Counterpart of restoreGroup for a group whose row already exists. It updates rather than
     * inserts, both for the group and for its matching generic user groups, and moves them all to
     * orgId.
     */
    public void restoreExistingGroup(@NotNull final ExtUserGroup extUserGroup, @NotNull Long orgId,
                             @NotNull final List<GenericUserGroup> genericUserGroups,
                             Connection conn)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(extUserGroup, "Cannot restore ExternalUserGroupType. Given group must not be null.");
        if (extUserGroup.getId() == null) {
            throw new StatusException("Cannot restore ExternalUserGroup. Given group has no ID.");
        }
        // check, if external user group exists
        ExtUserGroup groupPattern = new ExtUserGroup();
        groupPattern.setId(extUserGroup.getId());
        if (countRows(groupPattern, conn) == 0) {
            throw new StatusException("Cannot restore ExternalUserGroupType. Given group does not exist in database.");
        }

        // update external user group
        extUserGroup.setOrgId(orgId);
        // groupPattern, holding only the ID, is passed as the old value that replaceBo replaces.
        this.updateGroup(extUserGroup, groupPattern, conn);

        // restore generic user groups
        final GenericUserGroupBo userGroupBo = new GenericUserGroupBo(context, session);
        List<GenericUserGroup> genericUserGroupsToRestore = genericUserGroups.stream()
                .filter(userGroup -> userGroup.getReferenceId().equals(extUserGroup.getId()))
                .filter(userGroup -> userGroup.getGroupTypeId().equals(2L))
                .collect(Collectors.toList());
        for (GenericUserGroup genericUserGroup : genericUserGroupsToRestore) {
            genericUserGroup.setOrgId(orgId);
            userGroupBo.update(genericUserGroup, conn);
        }
    }

    /**
     * Type 1 returns the LDAP directory and type 2 the OIDC identity provider with the group's
     * provider ID; any other type throws. A null type ID fails with NullPointerException on
     * intValue.
     */
    public NamedItem getProvider(ExtUserGroup extUserGroup, Connection conn) throws SQLException, StatusException {
        if(extUserGroup.getTypeId().intValue() == 1){
            return new LdapDirService(context,session).findById(extUserGroup.getProviderId(), conn);
        }
        else if(extUserGroup.getTypeId().intValue() == 2){
            return new OidcIdentityProvDao(context,session).findById(extUserGroup.getProviderId(), conn);
        }

        throw new StatusException("Unknown ext usergroup type id " + extUserGroup.getTypeId());
	}


	public void insertGroup(@NotNull final ExtUserGroup group, Connection conn) throws BoException, StatusException, SQLException {
		super.insertBo(group, conn);
	}

	public long updateGroup(@NotNull final ExtUserGroup group, @NotNull final ExtUserGroup groupOld, Connection conn)
			throws StatusException, SQLException, BoException {
		// Passes through the long that the base replaceBo returns.
		return super.replaceBo(group, groupOld, conn);
	}

	/**
	 * Generic callers holding an Entity land in insertGroup, which calls super.insertBo; that
	 * super call is what stops the round trip from recursing. An Entity that is not an
	 * ExtUserGroup fails the cast with ClassCastException.
	 */
	@Override
	public void insertBo(@NotNull final Entity group, Connection conn)
			throws BoException, StatusException, SQLException, LookupException {
		insertGroup((ExtUserGroup) group, conn);
	}

	@Override
	public long replaceBo(@NotNull final Entity group, @NotNull final Entity groupOld, Connection conn)
			throws StatusException, SQLException, LookupException, BoException {
		return updateGroup((ExtUserGroup) group, (ExtUserGroup) groupOld, conn);
	}
}
