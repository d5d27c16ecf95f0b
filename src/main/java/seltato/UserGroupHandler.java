/*
 * Serves the user groups of an organisation over REST-style requests and renders them as HTML. GET
 * lists the visible groups, or returns one group's details or its members' softkey accounts, with
 * seal links merged in. POST creates a group, relinks seals, or applies one change to an existing
 * group, chosen by which request parameter is present. PUT deletes groups by ID. Most operations
 * first check a permission through AccessChecker and then work through DAO and service objects on
 * the shared connection. Results go into the inherited resultMap, which getTemplateBuilder turns
 * into either the list view or the detail view.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SoftSignUserGrp;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Request handler whose execute hooks branch on isRedirectEnabled(): when it is true, the first
 * path parameter identifies one group; when false, the call acts on the group collection or on the
 * seal links.
 */
public class UserGroupHandler extends AbstractDataPage
{
	/**
	 * When a group is addressed, the first path parameter is resolved to a group ID: a numeric
	 * value is decoded directly, and any other value is looked up by name in the session org. With
	 * one parameter the full group details are returned. With a second parameter "softkey", only
	 * the softkey accounts held by group members are returned. Seal links are merged into either
	 * result. Without a group, the list of groups is returned instead. Every result is left in
	 * resultMap for rendering.
	 */
	@Override
	protected void executeGet(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
        if (isRedirectEnabled())
        {
            // This value may be an ID or a group name, so it is kept as a string until its form is
            // known.
            final String originalName = getParam(0); 
            final Long userGroupId;
            if (StringUtils.isNumeric(originalName))
            {
                try
                {
                    // Decoding can still fail even when the value is numeric, for example for a
                    // digit string too long for a long such as 99999999999999999999. That case
                    // becomes a 400 error rather than a not-found error.
                    userGroupId = Long.decode(originalName);
                }
                catch (Exception ex)
                {
                    throw new ErrorCodeException("Usergroup with ID '" + getParam(0) + "' could not be found: " + ex.getMessage(), 400, ex);
                }
            }
            else
            {
                // The name lookup is scoped to getOrgId(), so a group with the same name in
                // another org is not found.
                final UserGroup group = new UserGroupDao2(appContext, getAuthContext()).findByName(originalName, getOrgId(), connection);
                if (group == null)
                {
                    throw itemNotFoundError("UserGroup", originalName);
                }

                userGroupId = group.getId();
            }

            // This guards the name path, where a group that was found might still carry a null ID.
            if (userGroupId == null)
            {
                throw itemNotFoundError("UserGroup", originalName);
            }

    		// Any other parameter count skips both branches, so only the seal links below are
    		// added to resultMap.
    		if (getParamCount() == 1)
    		{
    			resultMap = getGroupDetails(userGroupId, appContext, connection);
    		}
    		else if (getParamCount() == 2)
    		{
    			final String paramName = getParam(1);
    			// Only "softkey" is accepted as the second parameter, and the match ignores case;
    			// any other value yields an unknown-parameter error.
    			if ("softkey".equalsIgnoreCase(paramName) == false)
    			{
    				throw unknownParameterError();
    			}
    			
                //-- return softkey accounts if the user may see the group details
    	        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", (ProviderSupplier)appContext, connection) == false)
    	        {
    	            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of a usergroup.", 403);
    	        }
    	        
    	        // The softkey view reuses the group-details permission that was checked just
    	        // above, so anyone allowed to see the details may also list the softkeys.
    	        final Map softKeyMap = new HashMap();
    	        
    	        //-- list softkey accounts of the user group
    	        final SoftSignUnitManager softSignUnitManager = new SoftSignUnitManager(appContext, getAuthContext());
    	        // All soft sign units of the org are loaded with their user IDs assigned. They are
    	        // then filtered in memory against the group's members.
    	        final List softSignUnits = softSignUnitManager.assignUserIdsToHolder(getOrgId(), null, true, connection);
    	        final UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, getAuthContext());
    	        final Long[] userIds = userGroupDao.getUserIdsOfGroup(userGroupId, connection);
    	        // If the group has no member array, or the org has no units, the map stays empty
    	        // and an empty softkey result is returned.
    	        if (userIds != null && !softSignUnits.isEmpty())
    	        {
    	            // Arrays.asList gives a list view so that contains can be used. Each contains
    	            // call is a linear scan, so 50 units checked against 20 members cost up to
    	            // 1000 comparisons.
    	            final List userIdList = Arrays.asList(userIds);
    	            for (SoftSignUnit current : (List<SoftSignUnit>) softSignUnits)
    	            {
    	                if (userIdList.contains(current.getUserIdId()))
    	                {
    	                    // Entries are keyed by the unit's primary key as a string, and
    	                    // softSignUnitToMap is given false.
    	                    softKeyMap.put(String.valueOf(current.getPrimaryKey()), softSignUnitToMap(current, false));
    	                }
    	            }
    	        }
    	        
    	        // The softkey map replaces resultMap entirely, so no group fields such as "name"
    	        // are present; renderDetails therefore returns null for this view.
    	        resultMap = softKeyMap;
    	        
    		}
    		
            // This adds the "seals", "links" and "usergroupID" keys from getSealLinks when the org
            // has seals or the group has links. renderDetails later checks for "links" to decide
            // whether to render the seal section.
            resultMap.putAll(getSealLinks(userGroupId, appContext, connection));

        }
        else
        {
        	// Collection-level GET: the full group list, optionally filtered and sorted by request
        	// parameters.
        	resultMap = listGroups(appContext, connection);
        }
	}
	
	/**
	 * For an addressed group, exactly one change is applied. It is chosen by the first parameter
	 * present, in this order: urlafterlogin, dataprocesses, dataitems, secsignids, users,
	 * extgroups or extgroupids. If none of these is present, either the IP ranges are updated
	 * (when update equals "ipRanges") or the group is renamed. Without a group, the seal links are
	 * saved when updateLinkedSeals is "true"; otherwise a new group is created and its map is
	 * returned.
	 */
	@Override
	protected void executePost(final AppContext appContext, final Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
        if (isRedirectEnabled())
        {
            // This is read before the branching, but it is only consulted in the final fallback
            // branch.
            final String updateType = getStringValue("update");
        	// Unlike GET, this path parameter must be a numeric group ID; names are not resolved
        	// here.
        	final Long userGroupId = getParamLong(0); 
        	
    		// The order of these checks matters. A request carrying both urlafterlogin and
    		// dataprocesses only updates the URL.
    		if (hasParameter("urlafterlogin"))
    		{
    			final String urlAfterLogin = getStringValue("urlafterlogin");
    			updateUrlAfterLogin(userGroupId, urlAfterLogin, appContext, connection);
    		}
    		else if (hasParameter("dataprocesses"))
    		{
    		    final List<Long> dataprocesses;
    		    try
    		    {
    		        // A malformed list, such as a non-numeric entry, is turned into a 400 error
    		        // before any data is touched.
    		        dataprocesses = getLongList("dataprocesses");
    		    }
    		    catch (Exception ex)
    		    {
                    throw new ErrorCodeException("Cannot get dataprocesses to be updated for usergroup: " + ex.getMessage(), 400, ex);
    		    }
    			updateDataProcesses(userGroupId, dataprocesses, appContext, connection);
    		}
    		else if (hasParameter("dataitems"))
    		{
    		    final List<Long> dataitems;
    		    try
    		    {
    		        dataitems = getLongList("dataitems");
    		    }
    		    catch (Exception ex)
    		    {
                    throw new ErrorCodeException("Cannot get dataitems to be updated for usergroup: " + ex.getMessage(), 400, ex);
    		    }
    			updateDataItems(userGroupId, dataitems, appContext, connection);
    		}
    		else if (hasParameter("secsignids"))
    		{
    		    final List<String> secsignids;
    		    try
    		    {
                    secsignids = getStringList("secsignids");
    		    }
    	        catch (Exception ex)
    	        {
                    throw new ErrorCodeException("Cannot get SecSignIDs to be updated for usergroup: " + ex.getMessage(), 400, ex);
    	        }
    			// This path only adds members and never removes any. Removal goes through the
    			// "users" parameter with op=delete.
    			addSecSignIdMembers(userGroupId, secsignids, appContext, connection);
    		}
    		else if (hasParameter("users"))
    		{
    		    final Map parameter = getParameters();
    	        // The "users" map holds member keys mapped to user-type strings, which is the
    	        // shape removeMembers expects.
    	        final Map users = MapValues.getMap(parameter, "users");
    			final String operation = getStringValue("op");
    			// Only "delete" is supported, and case is ignored. A missing op also ends here,
    			// because equalsIgnoreCase(null) is false, giving 405.
    			if ("delete".equalsIgnoreCase(operation) == false)
    			{
                    throw new ErrorCodeException("User group shall be updated but specified operation '" + operation + "' is unknown.", 405);
    			}
    			
    			final Map userIds = users;
    			removeMembers(userGroupId, userIds, appContext, connection);
    		}
    		else if (hasParameter("extgroups") || hasParameter("extgroupids"))
    		{
    			// Either parameter triggers the update, and updateExtGroups reads both lists
    			// itself.
    			updateExtGroups(userGroupId, appContext, connection);
    		}
    		else
    		{
    		    // This is an exact, case-sensitive match. Any other value, or no "update" value at
    		    // all, falls through to a rename using "usergroupname".
    		    if ("ipRanges".equals(updateType)) {
        			updateIpRanges(userGroupId, appContext, connection);
    		    } else {
    		        renameGroup(userGroupId, appContext, connection);
    		    }
    		}
        }
        else
        {
        	// When the flag is present but not "true", nothing happens: no seals are saved and no
        	// group is created.
        	if(hasParameter("updateLinkedSeals"))
        	{
        		final String updateLinkedSeals = getStringValue("updateLinkedSeals");
        		if("true".equalsIgnoreCase(updateLinkedSeals))
        		{
        			updateLinkedSeals(appContext, connection);
        		}
        	}
        	else
    		{
        		// The map of the newly created group becomes the response.
        		resultMap = createGroup(getStringValue("group", "usergroupname"), appContext, connection);
    		}
    	}
	}

	/**
	 * Deletes groups whose IDs come from the single path parameter, read as an array. The groups
	 * are deleted in array order, and the first failure stops the loop after the earlier
	 * deleteGroup calls have already run. The cache is cleared afterwards, even when the array is
	 * null and nothing was deleted. A call without an addressed group is rejected with a
	 * parameter-count error.
	 */
	@Override
	protected void executePut(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
        if (isRedirectEnabled())
        {
            if (getParamCount() != 1)
            {
                throw wrongParameterCountError();
            }

            final Long[] userGroupIds = getParamLongArray(0);
            if (userGroupIds != null)
            {
                for (Long current : userGroupIds)
                {
            		deleteGroup(current, appContext, connection);
            	}
            	
            }
            
            clearCache();
        }
        else
        {
            throw wrongParameterCountError();
        }
	}

	/**
	 * Replaces every external-group mapping of the group. IDs from "extgroupids" are used as
	 * given. Only when that list is null or empty are the names from "extgroups" resolved in the
	 * session org, and unknown names are skipped silently. All existing assignments are removed
	 * first and then each ID is added, so a request with no resolvable groups clears every
	 * mapping. Finally, the permission caches of logged-in sessions are cleared.
	 */
	private final void updateExtGroups(Long userGroupId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException
	{
		if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update ext group mapping.", 403);
        }

		final List extGroupNames = getStringList("extgroups");
		List extGroupIds   = getLongList("extgroupids");
		
		ExtUserGroup userGroup;
		// When both lists are sent, the names are ignored and only the IDs count.
		if(CollectionUtils.isNullOrEmpty(extGroupIds) && CollectionUtils.isNotEmpty(extGroupNames))
		{
			ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());
				
			final Iterator it = extGroupNames.iterator();
			final Long orgId = getOrgId();
			String extGroupName;
			extGroupIds = new ArrayList<>();
			while (it.hasNext())
			{
				extGroupName = (String)it.next();
				userGroup = extUserGroupService.getGroupByName(extGroupName, orgId, connection);
				// A name that matches no external group is dropped without an error. For example,
				// ["staff", "nosuch"] yields a single ID.
				if(userGroup != null)
				{
					extGroupIds.add(userGroup.getPrimaryKey());
				}
			}		
		}
		
		GroupAssignmentService groupAssignmentService = new GroupAssignmentService(appContext, getAuthContext());
		// Removal runs unconditionally before the adds, so the final state is exactly the ID list
		// and never a merge with the old mappings.
		groupAssignmentService.removeAssignments(userGroupId, connection);
		
		Iterator it;
		if(CollectionUtils.isNotEmpty(extGroupIds))
		{
			it = extGroupIds.iterator();
	        while (it.hasNext())
	        {
	        	groupAssignmentService.addAssignment(userGroupId, (Long)it.next(), connection);
	        }
		}
        
        //Clear permissioncache of all logged in members of the updated role
        final AuthSessionManager2 sessionManager = appContext.getSessionManager(getOrgId());
        sessionManager.clearPermissionCache(connection, true);
	}

	/**
	 * Stores, replaces or removes the UrlAfterLogin attribute of the group. The group must exist
	 * in the session org, so the ID of another org's group gives a not-found error. A null or
	 * empty URL deletes the attribute. Any other URL is validated, then inserted when absent or
	 * updated when present.
	 */
	private final void updateUrlAfterLogin(Long userGroupId, final String urlAfterLogin, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update user group attributes.", 403);
        }

        final Long orgId = getOrgId();
        
        final UserGroupDao2 userGroupDao = new UserGroupDao2(appContext, getAuthContext());
        if(userGroupDao.findByIdAndOrg(userGroupId, orgId, connection) == null)
        {
        	throw itemNotFoundError("UserGroup", userGroupId);
        }
        
    	// This pattern matches by group ID and attribute name only, so it selects the group's
    	// single UrlAfterLogin row.
    	final UserGroupAttribute usergroupAttribute = new UserGroupAttribute();
    	usergroupAttribute.setUserGroupID(userGroupId);
    	usergroupAttribute.setAttributeName("UrlAfterLogin");
		final UserGroupAttributeDao attributeDao = new UserGroupAttributeDao(appContext, getAuthContext());

		if(StringUtils.isNullOrEmpty(urlAfterLogin))
		{
			final long deletedEntries = attributeDao.deleteByPattern(usergroupAttribute, connection);
			// At most one row is expected. If more are found, the error is raised after the delete
			// has already run.
			if( deletedEntries > 1)
			{
				throw internalError("Deleted " + deletedEntries + " entries for attribute 'UrlAfterLogin' and usergroup with ID '" + userGroupId + "'. Must be none or exactly 1!");
			}
		}
		else
		{
			// The value that is stored is the one returned by validateRedirectUrl, not the raw
			// input.
			final String newUrl = validateRedirectUrl(urlAfterLogin);
			
			final List parameters = attributeDao.findByPattern(usergroupAttribute, connection);
        	// This is a check-then-write step: no row found means insert, otherwise the existing
        	// row is updated.
        	if(parameters.isEmpty())
        	{
            	final UserGroupAttribute attribute2 = new UserGroupAttribute();
            	attribute2.setUserGroupID(userGroupId);
            	attribute2.setAttributeName("UrlAfterLogin");
            	attribute2.setAttributeValue(newUrl);
            	
				try
				{
					attributeDao.insert(attribute2, connection);
				}
				catch (BoException ex)
				{
					throw createInternalError("Cannot insert usergroup attribute 'UrlAfterLogin'", ex);
				}
        	}
        	else
        	{
            	// The where object selects the row by group and name, while newValues carries only
            	// the new attribute value.
            	final UserGroupAttribute whereAttribute = new UserGroupAttribute();
            	whereAttribute.setUserGroupID(userGroupId);
            	whereAttribute.setAttributeName("UrlAfterLogin");
            	
            	final UserGroupAttribute newValues = new UserGroupAttribute();
            	newValues.setAttributeValue(newUrl);

				try
				{
					attributeDao.update(newValues, whereAttribute, connection);
				}
				catch (BoException ex)
				{
					throw createInternalError("Cannot update usergroup attribute 'UrlAfterLogin'", ex);
				}
        	}
		}
	}

    /**
     * This method expects a Map with the member key as key and the user type as value. 
     */
	private final void removeMembers(Long groupId, Map<String, Object> memberUserMap, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
        // Removes members given as a map of member key to user-type string. The type decides how
        // each key is read: with type 17 the key is a SecSign ID username; with type 4 it is a
        // numeric PIN account key; with any other type it is a numeric user ID. The edit check
        // comes before the null check, so an unauthorised caller gets 403 even when the map is
        // null.
        if (AccessChecker.canEditMembers(groupId, appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update members of user groups.", 403);
        }

		// A null map means there is nothing to remove, and the cache is not cleared in that case.
		if(memberUserMap == null)
		{
			return;
		}
		final UserIdService2 userIdService = new UserIdService2(appContext, getAuthContext());
		final SecSignIdBL secSignIdBl = new SecSignIdBL(appContext, getAuthContext());

		final UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());

		final PinAccountManager pinAccountManager = new PinAccountManager(appContext, getAuthContext());

		Long id;
		final Long currentUserId = getSessionUserId();
		// This is true only when groupId equals the ID found for the name "SysAdmin" in the org.
		// If no such group exists, the comparison is simply false.
		final boolean isSysAdmin = groupId.equals(new UserGroupDao2(appContext, getAuthContext()).findIdByName("SysAdmin", getOrgId(), connection));
		final List removedIds = new ArrayList();

		//Iterate over map entries and verify each group members main type (certificate account, pin account, secsign id account)
    	for(Map.Entry<String, Object> entry : memberUserMap.entrySet())
		{
    		// The type must be a string of digits such as "17". Any other string throws
    		// NumberFormatException, and a non-string value fails the cast.
    		long userType = Long.parseLong((String)entry.getValue());
    		if(userType == 17L)
    		{
    			// The username is resolved in the session org. A null result is skipped further
    			// down. A StatusException from the lookup propagates unchanged.
    			id = secSignIdBl.getUserIdIdByUsername(entry.getKey(), getSessionOrgId(), connection);
    		}
    		else if(userType == 4L)
    		{
    	    	KeyValuePair entrypair = pinAccountManager.getUserIdForPin(Long.valueOf(entry.getKey()), connection);
    	    	if(null != entrypair)
    	    	{
    	    		// The account is passed to checkUserId before its ID is used for the delete.
    	    		checkUserId((UserId) entrypair.getValue());
    	    		id = ((UserId) entrypair.getValue()).getId();
    	    	}
    	    	else
    	    	{
    	    		// A missing account aborts the whole loop with 500. Entries processed before
    	    		// it have already had their role rows deleted.
    	    		throw new ErrorCodeException("PIN account '" + entry.getKey() + "' to be deleted from user group not found.", 500);
    	    	}
    		}
    		else
    		{
    			UserId certificateAccount = userIdService.getUserId(Long.valueOf(entry.getKey()), connection);
    	    	if(null != certificateAccount)
    	    	{
    	    		checkUserId(certificateAccount);
    	    		id = certificateAccount.getId();
    	    	}
    	    	else
    	    	{
    	    		throw new ErrorCodeException("Certificate account '" + entry.getKey() + "' to be deleted from user group not found.", 500);
    	    	}	
    		}
    		
        	// A logged-in admin cannot remove themself from SysAdmin. That entry is skipped with a
        	// translated message, and the remaining entries are still processed.
        	if (isSysAdmin && currentUserId.equals(id) && AccessChecker.isLoggedInAdmin(appContext, connection))
        	{
            	Logger.logWarning("The current logged in admin user cannot quit memebership of group SysAdmin itself.");
        		addMessage(getTranslatedText("50011478"));
        		continue;
        	}
        	
        	// A SecSign ID username that resolved to no user is skipped without an error.
        	if(id == null)
        	{
        		continue;
        	}
        	
        	// The pattern matches on group and user ID, so every role row linking this user to the
        	// group is removed. A count of zero is only logged.
        	final UserRole ur = new UserRole();
        	ur.setUserGroupId(groupId);
        	ur.setUserIdId(id);
        	removedIds.add(id);
        	
        	final long deletedRows = userRoleDao.deleteByPattern(ur, connection);
        	Logger.logVerbose("Deleted " + deletedRows + " user with user type '" + userType + "' from group " + groupId + ".");
		}
        
		// The cache is cleared once, after all removals.
		clearCache();
	}

	/**
	 * Adds each listed SecSign ID to the group. The caller must be allowed to edit members, the
	 * list must be non-empty, the group must exist in the session org, and the group must not be
	 * named Anonymous (case ignored). Each username is resolved in the session org. An unknown
	 * name aborts with 404, while users added before it stay added.
	 */
	private final void addSecSignIdMembers(Long groupId, List<String> secsignids, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
	{
	    if (AccessChecker.canEditMembers(groupId, appContext, connection) == false)
	    {
	        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update members of user groups.", 403);
	    }

		if(secsignids == null || secsignids.isEmpty())
		{
			return;
		}
		
		final UserGroup group = new UserGroupDao2(appContext, getAuthContext()).findByIdAndOrg(groupId, getOrgId(), connection);
		if (group == null)
		{
			throw itemNotFoundError("UserGroup", groupId);
		}
		// The Anonymous group cannot take SecSign ID members through this path.
		if(group.getName().equalsIgnoreCase("Anonymous"))
		{
            throw new ErrorCodeException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
		}
		final String[] groupNames = new String[]{group.getName()};
		
		final SecSignIdBL secSignIdBl = new SecSignIdBL(appContext, getAuthContext());
		final UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, getAuthContext());

		Long id;
		final List idList = new ArrayList();

		//Iterate over secsignids and create each-one as a member of the given user group
    	for(String secsignid : secsignids)
		{
	    	try
	    	{
	    		id = secSignIdBl.getUserIdIdByUsername(secsignid, getSessionOrgId(), connection);
	    	}
	        catch(StatusException e)
	        {
	            throw new ErrorCodeException("User not found. User groups of secsign id cannot be updated.", 404, e);
	        }

	    	idList.add(id);

	    	final SecSignIdMemberRequest subrequest = new SecSignIdMemberRequest();
        	subrequest.setUserIdId(id);
        	subrequest.setUserGroupNames(groupNames);
        	
        	SignatureUnitResponse unitResponse;
        	try
        	{
            	// Any exception from the add is reported as 500, with the cause attached.
            	unitResponse = userRoleDao.addUserGroupToUser(id, groupId, getOrgId(), connection);
        	}
        	catch (Exception ex)
        	{
        	    throw new ErrorCodeException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
        	}
        	
        	// The response is passed to checkPkiResponse before the next SecSign ID is processed.
        	checkPkiResponse(unitResponse);
		}
        
    	// The cache is cleared only after every ID has been added.
    	clearCache();
	}
    
    /**
     * The caller needs the group-list permission or, failing that, the createSecSignIdAsAdmin
     * permission. The org defaults to the session org and can be switched to a tenant when the
     * extra tenant permission is held. The query is chosen by the first parameter present: name,
     * useridid, secsignid, or none for all groups of the org. The groups are then filtered for
     * visibility, mapped, and keyed by group name, with optional sorting.
     */
    private final Map<String, Object> listGroups(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
    	if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getGroupList", (ProviderSupplier)appContext, connection) == false)
        {
        	if(AccessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", (ProviderSupplier)appContext, connection) == false)
        	{
        		throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of groups.", 403);
        	}
        }

        boolean loadUsers = false;
        boolean loadDataItems = false;
        Long orgId = getOrgId();

        if (hasParameter("tenantOrgId"))
        {
            if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.TenantUsers.getTenantUserDetails", (ProviderSupplier)appContext, connection) == false)
            {
                throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of groups for a tenant.", 403);
            }

            final Long tenantId = getLongValue("tenantOrgId");
            // The tenant is checked against the session org before it replaces orgId for the
            // queries below.
            OrgTenantUtils.checkTenantOfOrg(tenantId, getSessionOrgId(), connection);

            Logger.logVerbose("Getting user group list for tenant " + tenantId);
            orgId = tenantId;
        }

        final UserGroupDao2 dao2 = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        final List groups;
        if (hasParameter("name"))
        {
            final UserGroup ug = new UserGroup();
            ug.setOrgId(orgId);
            try
            {
                // The name is passed through escapeLikePattern and then wrapped in '%' on both
                // sides, so "adm" matches any group whose name contains it, such as "SysAdmin".
                final String namepattern = StringUtils.escapeLikePattern(getStringValue("name"));
                
                //-- Create pattern to search for the given pattern
                ug.addWhereFunctionPattern("name", 23);
                ug.addPatternCondition("name", 5, '%' + namepattern + '%');
            }
            catch (BoException ex)
            {
                throw createInternalError("Cannot create pattern to search for usergroups", ex);
            }
            groups = dao2.findByPattern(ug, connection);
            
            if (loadDataItems)
            {
                dao2.loadDataItems(groups, connection);
            }
        }
        else if (hasParameter("useridid"))
        {
            // The useridid value must parse as a long; otherwise Long.valueOf throws
            // NumberFormatException.
            groups = dao2.findByUserIdWithOptions(Long.valueOf(getStringValue("useridid")), loadUsers, loadDataItems, connection);
        }
        else if (hasParameter("secsignid"))
        {
            // The SecSign ID is resolved in the session org, even when a tenant org was selected
            // above.
            groups = dao2.findByUserIdWithOptions(Long.valueOf(new SecSignIdBL(appContext, getAuthContext()).getUserIdIdByUsername(getStringValue("secsignid"), getSessionOrgId(), connection)), loadUsers, loadDataItems, connection);
        }
        else
        {
            //-- Return all 
            groups = dao2.findByOrg(orgId, loadDataItems, connection);
        }
        
        //-- Remove groups which are not visible to current user
        final List visibleUserGroups = SecPkiSessionRegistry.getInstance().getOrgInheritService().filterVisibleGroups(groups, orgId);
        
        // This is a local map, keyed by group name. If two visible groups shared a name, only the
        // later one would remain.
        final Map resultMap = new HashMap();
        if (visibleUserGroups.isEmpty() == false)
        {
            final UserGroupAttributeDao attributeDao = new UserGroupAttributeDao(appContext, getAuthContext());
            for (Iterator iter = visibleUserGroups.iterator(); iter.hasNext();)
            {
                final UserGroup bo = (UserGroup) iter.next();
                // This second guard runs after the visibility filter: any group whose org ID
                // differs from orgId is logged and left out.
                if (SoapRequestUtils.numericEquals(bo.getOrgId(), orgId) == false)
                {
                    Logger.logWarning("Got usergroup with org ID '" + bo.getOrgId() + "' which does not match the session org ID '" + orgId + "'");
                    continue;
                }
                
                final Map map = userGroupToMap(bo, connection);
                // A DefaultUserGroupShortDescription attribute marks a default group, and its
                // value is passed to getTranslatedText. Other groups show their name as the short
                // description.
                final UserGroupAttribute attribute = attributeDao.findByGroupAndName(bo.getId(), "DefaultUserGroupShortDescription", connection);
                if (attribute == null)
                {
                    map.put("shortdescription", map.get("name"));
                    map.put("usergrouptype", "usergroup");
                }
                else
                {
                    map.put("shortdescription", getTranslatedText(attribute.getAttributeValue()));
                    map.put("usergrouptype", "defaultusergroup");
                }
                resultMap.put(bo.getName(), map);
            }
        }
        
        // Sorting happens only when sortByColumn is sent. The column defaults to "Name" and is
        // lowercased to match map keys such as "name". The LinkedHashMap keeps the sorted order
        // that a HashMap would lose.
        if (hasParameter("sortByColumn"))
        {
            final String key = getSortByColumn("Name");
            getSortAsc(true);
            final Map sortedMap = new LinkedHashMap();
            for (Iterator it = getSortedKeys(resultMap, key.toLowerCase()).iterator(); it.hasNext();)
            {
                final String currentKey = (String) it.next();
                sortedMap.put(currentKey, resultMap.get(currentKey));
            }
            return sortedMap;
        }
        return resultMap;
    }
    
    /**
     * Builds the detail map of one group after the permission check and the visibility filter. It
     * adds urlafterlogin, longdescription, readonly, the member list, the mapped external groups,
     * the IP ranges, the full item and process catalogues (HTML only), and membersEditable. When a
     * "secsignid" parameter is present, it instead returns only the SecSign ID members keyed by
     * username, skipping everything after the member loop.
     */
    private final Map<String, Object> getGroupDetails(final Long userGroupId, AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of a usergroup.", 403);
        }
        
        final UserGroupDao2 dao2 = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        final UserGroup group = dao2.findByIdAndOrgWithOptions(userGroupId, getOrgId(), true, true, connection);

        //-- Check if the calling user is allowed to see the user group
        final UserGroup visibleGroup = SecPkiSessionRegistry.getInstance().getOrgInheritService().filterVisibleGroup(group, getOrgId());
        // A hidden group and a missing group both produce the same 404, so a group outside the
        // caller's view looks the same as one that does not exist.
        if (visibleGroup == null)
        {
            throw new ErrorCodeException("Usergroup with ID '" + userGroupId + "' could not be found.", 404);
        }
        
        final Map map = userGroupToMap(visibleGroup, connection);
        
        final UserGroupAttributeDao attributeDao = new UserGroupAttributeDao(appContext, getAuthContext());
        final UserGroupAttribute urlAfterLoginAttribute = attributeDao.findByGroupAndName(userGroupId, "UrlAfterLogin", connection);
        
        if (urlAfterLoginAttribute == null)
        {
	        // These keys are set to null explicitly, so the detail map carries them whether or not
	        // the attribute exists.
	        map.put("urlafterlogin", null);
        }
        else
        {
        	map.put("urlafterlogin", urlAfterLoginAttribute.getAttributeValue());
        }
        
        final UserGroupAttribute descriptionAttribute = attributeDao.findByGroupAndName(userGroupId, "DefaultUserGroupDescription", connection);
        
        if (descriptionAttribute == null)
        {
        	map.put("longdescription", null);
        }
        else
        {
            // The attribute value is passed to getTranslatedText, as with the short description in
            // listGroups.
            map.put("longdescription", getTranslatedText(descriptionAttribute.getAttributeValue()));
        }
        
        // isReadOnly reports false on missing attributes and on lookup errors, so errors never
        // mark a group read-only.
        if (isReadOnly(userGroupId, appContext, connection))
        {
            map.put("readonly", Boolean.TRUE);
        }
        else
        {
            map.put("readonly", Boolean.FALSE);
        }

        final PersonDao2 personDao = new PersonDao2(appContext, getAuthContext());
        final SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
        final UserId[] members = BusinessLogicRegistry.getInstance(UserGroupDao2.class).getUsersOfGroup(userGroupId, connection);
        final List memberMapList = new ArrayList();
        final Map secSignIdMap = new HashMap();
        
        if(members != null)
        {
            for (final UserId current : members)
            {
                final Map memberMap = toBaseMap(current);
                memberMap.put("type", current.getUserIdTypeId());
                memberMap.put("typename", current.getUserIdType().getDescription());

                // Type 4 members get a "pin" map. Type 1 members get a "person" map only when a
                // person ID is set. Every other type is looked up as a SecSign ID account.
                if (current.getUserIdTypeId().intValue() == 4)
                {
                    final PinAccountManager pinAccountManager = new PinAccountManager(appContext, getAuthContext());
                    memberMap.put("pin", pinToMap(pinAccountManager.findPinByUserIdId(connection, current.getId())));
                }
                else if (current.getUserIdTypeId().intValue() == 1)
                {
                    if(current.getPersonId() != null)
                    {
    					memberMap.put("person", personToMap(personDao.findPersonWithContacts(connection, current.getPersonId(), false), current.getId(), null));
                    }
                }
                else	//SECSIGN_ID_ACCOUNT
                {
                    final SecSignID member = secSignIdBL.findByUserIdId(current.getId(), connection);
                    if(member != null)
                    {
                        // The profile is loaded for each SecSign ID member, so the cost grows with
                        // the member count.
                        final IdProfile profile = loadIdProfileForId(member, appContext);
                        memberMap.put("secsignid", member.getUserName());
                        memberMap.put("idprofile", IdProfileDao.toMap(profile));
                        
                        // The same map object is placed both here and in the member list, so later
                        // changes to it show in both.
                        secSignIdMap.put(member.getUserName(), memberMap);
                    }
                }
                // Every member is listed, including SecSign ID accounts for which no SecSignID
                // record was found; those carry no "secsignid" entry.
                memberMapList.add(memberMap);
            }
        }
        
        if (hasParameter("secsignid"))
        {
        	return secSignIdMap;
        }

        map.put("users", memberMapList);
        
        //set mapped external user groups
        final List extUserGroups = BusinessLogicRegistry.getInstance(GroupAssignmentService.class).findExtUserGroups(userGroupId, getOrgId(), connection);
        // An empty result is stored as null rather than as an empty map, and the renderer receives
        // that null.
        if(extUserGroups.isEmpty() == false)
        {
            final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());
            final Map extUserGroupsMap = new HashMap();
            final Iterator iterator = extUserGroups.iterator();
            while (iterator.hasNext())
            {
            	final ExtUserGroup current = (ExtUserGroup) iterator.next();
            	final Map extUserGroupMap = extUserGroupToMap(current, extUserGroupService, connection);
            	
            	// External groups are keyed by name, so equal names would overwrite each other.
            	extUserGroupsMap.put(current.getName(), extUserGroupMap);
            }
            map.put("mappedexternalgroups", extUserGroupsMap);
        }
        else
        {
            map.put("mappedexternalgroups", null);
        }
        
        //set configured IP ranges
        final UserGroupIpRangeDao userGroupIpRangeDao = new UserGroupIpRangeDao(appContext, getAuthContext());
        final UserGroupIpRange userGroupIpRangePattern = new UserGroupIpRange();
        userGroupIpRangePattern.setUserGroupId(userGroupId);
        // Ranges are keyed by their range string; no ranges is stored as null, as with the
        // external groups.
        final List ipRanges = userGroupIpRangeDao.findByPattern(userGroupIpRangePattern, connection);
        if(false == ipRanges.isEmpty())
        {
            final Map ipRangesMap = new HashMap();
            final Iterator ipRangeIter = ipRanges.iterator();
            while (ipRangeIter.hasNext())
            {
            	final UserGroupIpRange current = (UserGroupIpRange) ipRangeIter.next();
            	
            	final Map ipRangeMap = ipRangeToMap(current);
            	
            	ipRangesMap.put(current.getIpRange(), ipRangeMap);
            }
            map.put("ipranges", ipRangesMap);
        }
        else
        {
            map.put("ipranges", null);
        }
        
        // The full catalogues are only needed for the HTML access lists that renderDetails draws,
        // so JSON callers do not pay for loading them.
        if (isHtml())
        {
            map.put("alldataitems", buildDataItemMap(appContext, connection));
            map.put("alldataprocesses", buildDataProcessMap(appContext, connection));
        }

        map.put("membersEditable", AccessChecker.canEditMembers(userGroupId, appContext, connection));
        
    	return map;
    }
    /**
     * Collects the seal data for the group's detail view. The group ID is mapped through
     * findByReference to a generic group key, and that key, not assignedId, is used for the link
     * lookup and returned as "usergroupID". "seals" maps unit IDs to seal fields, leaving out
     * inactive seals that are not linked, and flags linked seals with linked, linkID and main.
     * "links" maps link keys to copies of the seal fields plus softSignUnitID and main. When the
     * org has no seals and the group has no links, an empty map is returned.
     */
    @NotNull
    private Map<String, Object> getSealLinks(@NotNull final Long assignedId, final AppContext appContext, final Connection connection) throws StatusException
    {
        // A null ID fails here with a NullPointerException carrying this message.
        Objects.requireNonNull(assignedId, "Given group ID must not be null.");
        final Long groupId = new GenericUserGroupBo(appContext, null).findByReference(1L, assignedId, getOrgId(), connection).getPrimaryKey();

        final SoftSignUnitManager bl = new SoftSignUnitManager(appContext, null);
        final SoftSignUserGrpDao dao = new SoftSignUserGrpDao(appContext, null);

        final List<SoftSignUnit> allSeals = bl.findSeals(getOrgId(), false, connection);
        final List<SoftSignUserGrp> linkedSeals = dao.findByGroupId(groupId, connection);

        // With nothing to show, the empty map adds no keys, so renderDetails drops the seal
        // section.
        if(allSeals.isEmpty() && linkedSeals.isEmpty())
        	return Collections.emptyMap();

        final Map<Long, Map<String, Object>> sealMap = toSealMap(allSeals, appContext);
        // Only the outer map is copied. The inner seal maps are shared, so the flags put on
        // activeSealsMap entries below are also visible through sealMap.
        final Map<Long, Map<String, Object>> activeSealsMap = new HashMap<>(sealMap);
        final Map<Long, Object> linkedSealMap = new HashMap<>();

        for(final SoftSignUserGrp ssug : linkedSeals)
        {
            // The seal entry is copied so that softSignUnitID and main can be added without
            // changing the shared entry.
            final Map<String, Object> linkedSealEntry = new HashMap<>(sealMap.get(ssug.getSoftSignUnitId()));
            linkedSealEntry.put("softSignUnitID", ssug.getSoftSignUnitId());
            
            linkedSealEntry.put("main", ssug.getMain());
            
            linkedSealMap.put(ssug.getPrimaryKey(), linkedSealEntry);
            // This relies on every linked unit ID being a key of the seal map built from allSeals.
            activeSealsMap.get(ssug.getSoftSignUnitId()).put("linked", true);
            activeSealsMap.get(ssug.getSoftSignUnitId()).put("linkID", ssug.getPrimaryKey());
            activeSealsMap.get(ssug.getSoftSignUnitId()).put("main", ssug.getMain());
        }

        // An entry is removed only when its "active" value is FALSE and it has no "linked" flag.
        // For example, an inactive seal A that is not linked is dropped, while an inactive seal B
        // that is linked stays so its link can still be shown.
        activeSealsMap.entrySet().removeIf(
        		e -> (e.getValue().containsKey("active") && Boolean.FALSE.equals(e.getValue().get("active"))) && !e.getValue().containsKey("linked"));

        final Map<String, Object> result = new HashMap<>();
        result.put("seals", activeSealsMap);
        result.put("links", linkedSealMap);
        result.put("usergroupID", groupId);
        return result;
    }
    /**
     * Builds a map from soft sign unit key to the display fields subject, description, validity
     * dates and active. When the certificate subject cannot be read, "Unknown" is stored and an
     * error is logged, so one bad seal does not abort the whole listing.
     */
    private Map<Long, Map<String, Object>> toSealMap(final List<SoftSignUnit> sealList, final AppContext appContext) {
        final Map<Long, Map<String, Object>> sealMap = new HashMap<>();

        for(final SoftSignUnit ssu : sealList) {
            final Map<String, Object> entry = new HashMap<>();
            try
            {
                entry.put("subject", SecPkiSessionRegistry.getInstance().getSoftSignUnitInfo().getSubjectName(ssu));
            }
            catch (ErrorCodeException e)
            {
                Logger.logError("Could not parse certificate for seal with ID " + ssu.getPrimaryKey());
                entry.put("subject", "Unknown");
            }
            entry.put("description", ssu.getDescription());
            entry.put("validnotbefore", ssu.getValidNotBefore());
            entry.put("validnotafter", ssu.getValidNotAfter());
            entry.put("active", ssu.isActive());

            sealMap.put(ssu.getPrimaryKey(), entry);
        }
        return sealMap;
    }
    /**
     * Turns the link map into a list of copies. Each copy carries its link key as
     * softSignUserGrpID, and the list follows the map's iteration order.
     */
    private List<Map<String, Object>> toSealLinkList(@NotNull final Map<Long, Object> sealLinks) {
        Objects.requireNonNull(sealLinks, "Given map must not be null.");
        final List<Map<String, Object>> list = new ArrayList<>();

        for(final Map.Entry<Long, Object> entry : sealLinks.entrySet()) {
            final Long ssugID = entry.getKey();
            final Map<String, Object> linkEntry = (Map<String, Object>) entry.getValue();

            final Map<String, Object> map = new HashMap<>(linkEntry);
            map.put("softSignUserGrpID", ssugID);
            list.add(map);
        }

        return list;
    }


    /**
     * Renders the linked seals as a list view: the start template, the seal header, one filled
     * copy of the item template per link, and the end template. "%checked%" is set only when main
     * is Boolean.TRUE, and the details link points at the SoftKey resource of the linked unit.
     */
    private StringBuilder buildSealsHtml(@NotNull final List<Map<String,Object>> listOfObjects) {
        Objects.requireNonNull(listOfObjects, "Given list must not be null.");
        final StringBuilder listPatternBuilder = new StringBuilder(loadTemplate("pattern/pattern_listview_start.html"));
        final StringBuilder listHead = loadTemplate("pattern/pattern_usergroup_details_seals_listhead.html");
        listPatternBuilder.append(listHead);

        final StringBuilder itemPattern = loadTemplate("pattern/pattern_usergroup_details_seals_listitem.html");

        for (Map<String, Object> object : listOfObjects)
        {
            final Map<String, String> map = new HashMap<>();
            map.put("%subject%", (String) object.get("subject"));
            map.put("%description%", (String) object.get("description"));
            map.put("%validfrom%", object.get("validnotbefore").toString());
            map.put("%validto%", object.get("validnotafter").toString());
            map.put("%checked%", Boolean.TRUE.equals(object.get("main")) ? "checked" : "");
            map.put("%details_url%", "/rest/v1/SoftKey/" + object.get("softSignUnitID"));
            
            // The item template is copied for each seal because replaceVariables fills the builder
            // it is given, and the template must stay unfilled for the next seal.
            final StringBuilder itemPatternCopy = new StringBuilder(itemPattern);
            StringUtils.replaceVariables(itemPatternCopy, map);
            listPatternBuilder.append(itemPatternCopy);

        }
        listPatternBuilder.append(loadTemplate("pattern/pattern_listview_end.html"));
        return listPatternBuilder;
    }

    /**
     * Saves the seal links sent in "linkedSeals" for the group whose generic group key is given in
     * "usergroupID", after checking the update permission. The group must belong to the session
     * org, and a missing group ID or missing seal data fails with a StatusException. DAO and SQL
     * failures are wrapped in a StatusException with a fixed message prefix.
     */
    private void updateLinkedSeals(final AppContext appContext, final Connection connection) throws StatusException
    {
    	if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update user group.", 403);
        }

    	final Map params = getParameters();

    	if(params.containsKey("linkedSeals") && hasParameter("usergroupID")) {
    		final Map sealLinks = (Map) params.get("linkedSeals");
    		// The usergroupID value must be a numeric string; otherwise Long.valueOf throws
    		// NumberFormatException.
    		final Long usergroupID = Long.valueOf(Objects.requireNonNull(getStringValue("usergroupID")));

    		final SoftSignUserGrpDao dao = new SoftSignUserGrpDao(appContext, null);

    		try {
    			// The group's org is compared with the session org, so seals of another org's
    			// group are not changed.
    			if (!getOrgId().equals(new GenericUserGroupBo(appContext, null).findById(usergroupID, connection).getOrgId()))
    			{
    				throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update the seals of a user group of another org.", 403);
    			}
				dao.saveSeals(sealLinks, usergroupID, connection);
			} catch (StatusException | SQLException | BoException e) {
				throw new StatusException("Updating linked seals failed: ", e);
			}
		}
    	else
    	{
    		throw new StatusException("Updating linked seals failed. No seal data provided.");
    	}
    }
    
    /**
     * Creates a group under the trimmed name in the session org and returns its map. A constraint
     * violation becomes 409 when the DAO reports a duplicate key, and 400 otherwise. For example,
     * "Admins " trims to "Admins" and clashes with an existing "Admins". Any other failure,
     * including a NullPointerException from trimming a null name, becomes 500.
     */
    private final Map<String, Object> createGroup(String name, AppContext appContext, Connection connection) throws ErrorCodeException
    {
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.createUserGroup", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to create user group.", 403);
        }

        final UserGroupDao2 dao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        try
        {
            final UserGroup ui = dao.create(name.trim(), getOrgId(), connection);
            return userGroupToMap(ui, connection);
        }
        catch (SQLIntegrityConstraintViolationException ex)
        {
            int status = 400;
            if (dao.isDuplicateKeyViolation(ex))
            {
                status = 409;
            }
            throw new ErrorCodeException("User group cannot be created: " + ex.getMessage(), status, ex);
        }
        catch (Exception ex)
        {
            throw new ErrorCodeException("User group cannot be created: " + ex.getMessage(), 500, ex);
        }
    }
    
    /**
     * Renames the group in the session org to "usergroupname". A null or empty name is rejected
     * with 400. An unchanged name returns early, without any write or cache clearing. The
     * comparison is case-sensitive, so "admins" to "Admins" is a real update. Unlike createGroup,
     * the new name is not trimmed.
     */
    private final void renameGroup(Long groupId, AppContext appContext, Connection connection) throws ErrorCodeException, StatusException, SQLException
    {
    	if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update user group.", 403);
        }
        
        final String newName = getStringValue("usergroupname");
        if (StringUtils.isNullOrEmpty(newName))
        {
            throw new ErrorCodeException("Usergroup name is null or empty.", 400);
        }

        Logger.logInfo("Update usergroup with ID '" + groupId + "' and set new name '" + newName + "'.");
        
        final UserGroupDao2 usergroupDao = new UserGroupDao2(appContext, getAuthContext());

        final UserGroup group = usergroupDao.findByIdAndOrg(groupId, getOrgId(), connection);
        if (group == null)
        {
            throw itemNotFoundError("UserGroup", groupId);
        }
        
        if (newName.equals(group.getName()))
        {
        	return;
        }
        
        //-- Update value in database
        long rowCount = 0;
        {
            // The where object selects by both ID and org, so the update cannot reach a row of
            // another org.
            final UserGroup groupToUpdate = new UserGroup();
            groupToUpdate.setId(groupId);
            groupToUpdate.setOrgId(getOrgId());

            final UserGroup values = new UserGroup();
            values.setName(newName);
            
            try
            {
            	rowCount = usergroupDao.update(values, groupToUpdate, connection);
            }
            catch(BoException ex)
            {
                throw createInternalError("Could not update usergroup with ID '" + groupId + "'", ex);
            }
        }
        
        // Zero rows means the group vanished after the lookup above, and this is reported as
        // not-found.
        if (rowCount == 0)
        {
            throw itemNotFoundError("UserGroup", groupId);
        }
        
        // More than one updated row breaks the one-row-per-ID rule, and this is reported as an
        // internal error.
        if (rowCount > 1)
        {
            throw internalError("Updated " + rowCount + " entries in table UserGroup for usergroupid '" + groupId + "'. Must be exactly one!");
        }
       
        //Clear permissioncache of all logged in members of the updated group
        final AuthSessionManager2 sessionManager = appContext.getSessionManager(getOrgId());
        // Permission caches of logged-in sessions are cleared after a successful rename.
        sessionManager.clearPermissionCache(connection, true);
    }
	
	/**
	 * Syncs the group's data-item access to the given ID list as a diff. IDs that are new get
	 * inserts, IDs that are no longer listed get deletes, and both lists are applied as one change
	 * set. For example, current {1, 2} and requested [2, 3] insert 3 and delete 1. A null list
	 * removes all access.
	 */
	private final void updateDataItems(Long groupId, List<Long> newDataItemIds, AppContext appContext, Connection connection) throws ErrorCodeException, SQLException, StatusException
	{
	    if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update data items of user group.", 403);
        }

		final DataItemService dataItemService = new DataItemService(appContext, getAuthContext());
		// The map's keys are DataItem objects, and only their primary keys are used here.
		final Map dataItemsMap = dataItemService.getAccessByUserGroupId(groupId, connection);
		
		final List deleteDataItems = new ArrayList();
		final List insertAccessDataItems = new ArrayList();
		
		final Set formerDataItemIds = new HashSet();
		if (dataItemsMap != null)
		{
	        for (final Iterator dataItemIter = dataItemsMap.keySet().iterator(); dataItemIter.hasNext();)
	        {
	        	final DataItem dataItem = (DataItem) dataItemIter.next();
	        	formerDataItemIds.add(dataItem.getPrimaryKey());
	        }
		}
       
		final Set newDataItemIdSet = new HashSet();
		if (newDataItemIds != null)
		{
			for (final Iterator diIt = newDataItemIds.iterator(); diIt.hasNext();)
			{
				final Long current = (Long) diIt.next();
				newDataItemIdSet.add(current);
				if (false == formerDataItemIds.contains(current))
				{
				    final DataItemAccess dataItemAccess = new DataItemAccess();
				    dataItemAccess.setUserGroupId(groupId);
				    dataItemAccess.setDataItemId(current);
					insertAccessDataItems.add(dataItemAccess);
				}
			}
		}
		
		for (final Iterator myIter2 = formerDataItemIds.iterator(); myIter2.hasNext();)
		{
			final Long current = (Long) myIter2.next();
			if (false == newDataItemIdSet.contains(current))
			{
                final DataItemAccess dataItemAccess = new DataItemAccess();
                dataItemAccess.setUserGroupId(groupId);
                dataItemAccess.setDataItemId(current);
			    deleteDataItems.add(dataItemAccess);
			}
		}
		
		final DataItemAccessService dataItemAccessService = new DataItemAccessService(appContext, getAuthContext());
		final AccessChangeSet accessChangeSet = new AccessChangeSet();
		accessChangeSet.setInserts(insertAccessDataItems);
		accessChangeSet.setDeletes(deleteDataItems);
		
		try
		{
			// Any exception from applying the change set becomes 500.
			dataItemAccessService.applyAccessChanges(connection, accessChangeSet);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Could not update data processes for user group", 500, e);
		}
	}
	
    /**
     * Applies the same insert/delete diff as updateDataItems to process access. It additionally
     * rejects read-only groups with a translated 403. After the change, the cache and the session
     * permission caches are cleared; a failure there is only logged, because the access rows have
     * already been changed.
     */
    private final void updateDataProcesses(final Long groupId, final List<Long> newDataProcessIds, final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException
    {
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update data processes of user group.", 403);
        }
        
        if (isReadOnly(groupId, appContext, connection))
        {
            throw new ErrorCodeException(getTranslatedText("50012553"), 403);
        }

        final DataProcessService dataProcessService = new DataProcessService(appContext, getAuthContext());
        // The current processes are loaded as DataProcess objects, and only their primary keys are
        // compared.
        final List formerDataProcessIdList = dataProcessService.getDataProcessesByUserGroup(groupId, connection);

        final List deleteDataProcesses = new ArrayList();
        final List insertAccessDataProcesses = new ArrayList();

        final Set formerDataProcessIds = new HashSet();
        if (formerDataProcessIdList != null)
        {
            for (final Iterator dataItemIter = formerDataProcessIdList.iterator(); dataItemIter.hasNext();)
            {
                final DataProcess dataItem = (DataProcess) dataItemIter.next();
                formerDataProcessIds.add(dataItem.getPrimaryKey());
            }
        }

        final Set newDataProcessIdSet = new HashSet();
        if (newDataProcessIds != null)
        {
            // Requested IDs missing from the current set become inserts, for example [5, 6]
            // against {5} inserts only 6.
            for (final Iterator diIt = newDataProcessIds.iterator(); diIt.hasNext();)
            {
                final Long current = (Long) diIt.next();
                newDataProcessIdSet.add(current);
                if (false == formerDataProcessIds.contains(current))
                {
                    final ProcessAccess processAccess = new ProcessAccess();
                    processAccess.setUserGroupId(groupId);
                    processAccess.setDataProcessId(current);
                    insertAccessDataProcesses.add(processAccess);
                }
            }
        }

        // Current IDs missing from the request become deletes, so an empty request removes every
        // process.
        for (final Iterator myIter2 = formerDataProcessIds.iterator(); myIter2.hasNext();)
        {
            final Long current = (Long) myIter2.next();
            if (false == newDataProcessIdSet.contains(current))
            {
                final ProcessAccess processAccess = new ProcessAccess();
                processAccess.setUserGroupId(groupId);
                processAccess.setDataProcessId(current);
                deleteDataProcesses.add(processAccess);
            }
        }

        final ProcessAccessService processAccessService = new ProcessAccessService(appContext, getAuthContext());
        final ProcessAccessChangeSet accessChangeSet = new ProcessAccessChangeSet();
        accessChangeSet.setInserts(insertAccessDataProcesses);
        accessChangeSet.setDeletes(deleteDataProcesses);

        try
        {
            processAccessService.applyAccessChanges(connection, accessChangeSet);
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("Could not update data processes for user group", 500, e);
        }
        
        //Clear permissioncache of all logged in members of the updated role
    	try
    	{
            // Clearing the caches runs only after the access change has been applied without
            // error.
            clearCache();
            final AuthSessionManager2 sessionManager = appContext.getSessionManager(getOrgId());
            sessionManager.clearPermissionCache(connection, true);
    	}
    	catch(StatusException ex)
    	{
    	    // A cache-clearing failure does not fail the request; it is logged instead.
    	    Logger.logException(ex, "Cannot clear permission cache entries for user group members");
    	}
    }

    /**
     * Updates the allowed source IP ranges of a user group.
     * 
     * @param groupId The ID of the user group for which the allowed source IP 
     * ranges shall be updated.
     * 
     * @param appContext The current {@link AppContext} instance.
     * 
     * @param connection The database connection to be used.
     * 
     * @throws ErrorCodeException The caller is not allowed to update the IP ranges
     * of the user group or one of the entered strings has an incorrect syntax.
     * 
     * @throws SQLException A non-recoverable database exception has occurred.
     */
    private final void updateIpRanges(final Long groupId, final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException
    {
        // The permission check comes before any parameter is read or any row is changed.
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateIpRanges", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update the allowed source IP ranges of a user group.", 403);
        }

        final Set requestedRanges = new HashSet();
        // Specs are read as ip_range_spec0, ip_range_spec1 and so on until the first missing
        // index, so a gap stops reading: with specs 0, 1 and 3, only 0 and 1 are used. Every spec
        // is parsed before any database change, and the first invalid one yields 400.
        for (int i = 0; null != getStringValue("ip_range_spec" + i); i++)
        {
            if (null == NetworkAllowEntry.parse(getStringValue("ip_range_spec" + i)))
            {
                throw new ErrorCodeException("The syntax of the entered IP range '" 
                                                     + getStringValue("ip_range_spec" + i) 
                                                     + "' is not correct. Examples for valid values are: '127.0.0.1', '::1', '10.3.0.0/16', '2a02:8108:44c0:4d58::/59'", 
                                             400);
            }

            requestedRanges.add(getStringValue("ip_range_spec" + i));
        }

        // Query the stored ranges.
        final UserGroupIpRangeDao userGroupIpRangeDao = new UserGroupIpRangeDao(appContext, getAuthContext());
        final UserGroupIpRange userGroupIpRangePattern = new UserGroupIpRange();
        userGroupIpRangePattern.setUserGroupId(groupId);
        // The stored ranges are loaded by group ID alone.
        final List ipRanges = userGroupIpRangeDao.findByPattern(userGroupIpRangePattern, 
                                                    connection);
        final Set currentlyStoredRanges = new HashSet();
        if(false == ipRanges.isEmpty())
        {
            final Iterator ipRangeIter = ipRanges.iterator();
            while (ipRangeIter.hasNext())
            {
                final UserGroupIpRange current = (UserGroupIpRange) ipRangeIter.next();
                currentlyStoredRanges.add(current.getIpRange());
            }
        }

        // Insert the ranges that are entered but not stored yet.
        if (CollectionUtils.isNotEmpty(requestedRanges))
        {
            // Only requested ranges that are not yet stored are inserted. An insert failure stops
            // with 500, while earlier inserts have already run.
            for (final Iterator iterEnteredRanges = requestedRanges.iterator();
                 iterEnteredRanges.hasNext();
                 )
            {
                final String current = (String) iterEnteredRanges.next();
                if (false == currentlyStoredRanges.contains(current))
                {
                    final UserGroupIpRange toInsert = new UserGroupIpRange();
                    toInsert.setUserGroupId(groupId);
                    toInsert.setIpRange(current);
                    
                    try
                    {
                        userGroupIpRangeDao.insert(toInsert, connection);
                    }
                    catch (Exception e)
                    {
                        throw new ErrorCodeException("Could not insert the UserGroupIpRange with user group ID " 
                                                             + groupId
                                                             + " and IP range '"
                                                             + current
                                                             + "': " 
                                                             + e.getMessage(),
                                                     500,
                                                     e);
                    }
                }
            }
        }
        
        // Remove all stored ranges that are not in the entered IP range list. 
        for (final Iterator iterCurrentlyStoredRanges = currentlyStoredRanges.iterator();
             iterCurrentlyStoredRanges.hasNext();
             )
        {
            final String current = (String) iterCurrentlyStoredRanges.next();
            
            // Stored ranges that are absent from the request are deleted, so sending no specs
            // removes every range of the group.
            if (false == requestedRanges.contains(current))
            {
                final UserGroupIpRange toDelete = new UserGroupIpRange();
                toDelete.setUserGroupId(groupId);
                toDelete.setIpRange(current);
                
                final long deletedLines;
                try
                {
                    deletedLines = userGroupIpRangeDao.deleteByPattern(toDelete, connection);
                }
                catch (Exception e)
                {
                    throw new ErrorCodeException("Could not delete the UserGroupIpRange with user group ID " 
                                                         + groupId
                                                         + " and IP range '"
                                                         + current
                                                         + "': " 
                                                         + e.getMessage(),
                                                 500,
                                                 e);
                }

                // Exactly one row must be deleted per range. Any other count stops with 500, after
                // the earlier changes have already been made.
                if (1 != deletedLines)
                {
                    throw new ErrorCodeException("The deletion of the UserGroupIpRange with user group ID " 
                                                         + groupId
                                                         + " and IP range '"
                                                         + current
                                                         + "' has removed "
                                                         + deletedLines
                                                         + " database rows instead of 1.",
                                                 500);
                }
            }
        }
        
        // Clean up: the caches must be cleared.
        clearCache();
    }
	
    /**
     * A group is read-only only when its DefaultUserGroupReadOnly attribute parses as true, and
     * Boolean.parseBoolean accepts just "true" in any case. A missing attribute, any other value,
     * or a lookup error that is logged all count as false.
     */
    private static boolean isReadOnly(final Long userGroupId, final AppContext appContext, final Connection connection)
    {
        final UserGroupAttributeDao attributeDao = new UserGroupAttributeDao(appContext, null);
        final UserGroupAttribute attribute;
        try
        {
            attribute = attributeDao.findByGroupAndName(userGroupId, "DefaultUserGroupReadOnly", connection);
            if (attribute == null)
            {
                return false;
            }
            
            return Boolean.parseBoolean(attribute.getAttributeValue());
        }
        catch (StatusException ex)
        {
            Logger.logException(ex);
        }
        catch (SQLException ex)
        {
            Logger.logException(ex);
        }
        return false;
    }
    
    /**
     * Deletes one group of the session org after checking the delete permission. SysAdmin and
     * Anonymous (case ignored) are refused with 403. A read-only group is refused with a
     * translated message that includes the group name. Any failure of the delete itself becomes an
     * internal error.
     */
    private final void deleteGroup(final Long userGroupId, final AppContext appContext, final Connection connection) throws ErrorCodeException, SQLException, StatusException
    {
        if (AccessChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", (ProviderSupplier)appContext, connection) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to delete user group.", 403);
        }
        
		final UserGroupDao2 dao = new UserGroupDao2(appContext, getAuthContext());
		final UserGroup group = dao.findByIdAndOrg(userGroupId, getOrgId(), connection);
		if (group == null)
		{
			throw itemNotFoundError("UserGroup", userGroupId);
		}
		if (group.getName().equalsIgnoreCase("SysAdmin") || group.getName().equalsIgnoreCase("Anonymous"))
		{
			throw new ErrorCodeException("Cannot delete usergroup '" + group.getName() + "'.", 403);
		}
		
    	if (isReadOnly(userGroupId, appContext, connection))
    	{
            final Map patternParams = new HashMap();
            patternParams.put("%usergroupname%", group.getName());
    	    throw new ErrorCodeException(translateTextWithParams("50012710", patternParams), 403);
    	}
    	
        try
        {
        	dao.deleteGroup(userGroupId, getOrgId(), connection);
        }
        catch(Exception ex)
        {
        	throw createInternalError("Could not delete user group", ex);
        }
    }

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        // Returns the allowedMethods field unchanged.
        return allowedMethods;
    }
    

    /**
     * Without path parameters the group list is rendered; otherwise the detail view is rendered,
     * which matches the shape executeGet left in resultMap.
     */
    @Override
    public StringBuilder getTemplateBuilder()
    {
    	if (getParamCount() < 1)
    	{
    		return renderList();
    	}
    	else
    	{
    		return renderDetails();
    	}
    }
    
    /**
     * Renders the group list: the list template, then one filled copy of the item template per
     * group sorted by the "name" field, then the list footer. Paging information and the list
     * pattern name are then filled into the page.
     */
    private final StringBuilder renderList()
    {
    	final StringBuilder sb = loadTemplateList("usergroup");
    	
    	// resultMap is keyed by group name here, and each value is the map built in listGroups.
    	final List itemKeys = getSortedKeys(resultMap, "name");
        final StringBuilder patternTemplate = loadTemplate("pattern/pattern_usergroup_listitem.html");
        
        for (Iterator it = itemKeys.iterator(); it.hasNext();)
        {
            final String key = (String) it.next();
            final Map value = (Map) resultMap.get(key);
            final Map stringMap = toStringMap(value);
            
            // The item template is copied for each group so the template stays unfilled for the
            // next row.
            final StringBuilder builder = new StringBuilder(patternTemplate);
            StringUtils.replaceVariables(builder, stringMap);
            sb.append(builder);
        }
    	
        final StringBuilder listFooter = loadTemplate("pattern/pattern_listview_end.html");
        
        sb.append(listFooter);
        
        // The page-level map starts from toStringMap with no values, and then the listpattern and
        // paging entries are added.
        final Map mainStringMap = toStringMap((Map) null);
        mainStringMap.put("%listpattern%", getSimpleClassName().toLowerCase());
        
        addPagingInfo(mainStringMap, resultMap);
        
        StringUtils.replacePlaceholders(sb, mainStringMap, true);
    	
    	return sb;
    }
    
    /**
     * Puts the first and last name of the member's person or profile values into the item values.
     */
    private static void addNameValues(final Map itemValues, final Map userMap)
    {
        // A member without a person or profile map keeps the empty defaults that the caller set;
        // only non-null names overwrite them.
        if (userMap == null)
        {
            return;
        }
        if (userMap.get("firstname") != null)
        {
            itemValues.put("%firstname%", String.valueOf(userMap.get("firstname")));
        }
        if (userMap.get("lastname") != null)
        {
            itemValues.put("%lastname%", String.valueOf(userMap.get("lastname")));
        }
    }

    /**
     * Renders the detail view of one group. Structured entries such as users, seals, links and
     * usergroupID are removed from resultMap first, so they are not passed through toStringMap
     * with the plain fields. It returns null when the map has no "name", which is the case for the
     * softkey view.
     */
    private final StringBuilder renderDetails()
    {
        // The member list is taken out before toStringMap runs further down.
        final List users = (List) resultMap.remove("users");
       
        final StringBuilder sb = loadTemplate("pattern/pattern_dialog_searchuser.html");
        sb.append(loadTemplate("pattern/pattern_usergroup_details.html"));
        final String currentName = (String) resultMap.get("name");
        if (currentName == null)
        {
        	return null;
        }
        //disable edit-usergroup button on SysAdmin and Anonymous usergroup
        else if(currentName.equalsIgnoreCase("SysAdmin") || currentName.equalsIgnoreCase("Anonymous"))
        {
        	// SysAdmin and Anonymous lose the section marked %notadminnoranonymous%, which holds
        	// the edit controls.
        	StringUtils.removeSection(sb, "%notadminnoranonymous%");
        }
        
    	//disable add-user button if user group type is default
        if(getBoolFromMap("readonly", resultMap))
        {
        	// Exactly one of the two sections remains: read-only groups keep %defaultusergroup%
        	// and other groups keep %normalusergroup%.
        	StringUtils.removeSection(sb, "%normalusergroup%");
            
        }
        else
        {
        	StringUtils.removeSection(sb, "%defaultusergroup%");
        }
        
        StringBuilder template = null;
        
        
        final Map additionalVariables = new HashMap();
        // "links" exists only when getSealLinks returned data. Without it, the seal section is
        // removed from the page.
        if (resultMap.containsKey("links"))
        {

            final Map activeSeals = (Map)resultMap.remove("seals");
    		final Map<Long, Object> sealLinks = (Map<Long, Object>) resultMap.remove("links");
    		final Long usergroupID = (Long) resultMap.remove("usergroupID");

            
            //-- Linked Seals rendering

    		final List<Map<String, Object>> sealLinkList = toSealLinkList(sealLinks);
            template = buildSealsHtml(sealLinkList);
            
            // The usable seals go into the page as JSON, keyed by unit ID as built in
            // getSealLinks.
            additionalVariables.put("%usableSeals%", JsonFormatter.toJson(activeSeals));
            additionalVariables.put("%usergroupID%", usergroupID.toString());
        }
        else
        {
        	StringUtils.removeSection(sb, "%linkedseal%");
        }


        // The remaining plain fields of the group are filled into the page, after the structured
        // entries were removed above.
        final Map mainMap = toStringMap(resultMap);
        StringUtils.replaceVariables(sb, mainMap);
        
        //Render usergroup members
        final StringBuilder listItemTemplate = loadTemplate("pattern/pattern_usergroup_details_user_listitem.html");
        
        final StringBuilder usergroupMembersPattern = new StringBuilder(loadTemplate("pattern/pattern_listview_start.html"));
        final StringBuilder listHeader = loadTemplate("pattern/pattern_usergroup_details_user_listhead.html");
        usergroupMembersPattern.append(listHeader);
        
        if(users != null)
        {
        	for (Iterator it = users.iterator(); it.hasNext();)
            {
                final Map currentMap = (Map) it.next();
                final Map map = new HashMap();

                //-- Set initial values
                map.put("%firstname%", "");
                map.put("%lastname%", "");
                map.put("%secsignid%", "");
                
                // Certificate accounts carry a "person" map and SecSign ID accounts carry an
                // "idprofile" map. PIN accounts have neither, so their names are set in the PIN
                // branch instead.
                Map userMap = (Map) currentMap.get("person");
        		if(userMap == null)
        		{
        			userMap = (Map) currentMap.get("idprofile");
        		}

                addNameValues(map, userMap);

                map.put("%type%", String.valueOf(currentMap.get("type")));
                
                // The branches mirror getGroupDetails: type 4 is a PIN account, type 1 has a
                // person, and every other type is treated as a SecSign ID.
                final Long typeId = (Long) currentMap.get("type");
                
                if(typeId.intValue() == 4)
                {
                    final Map pinAccount = (Map) currentMap.get("pin");
                    // For PIN accounts, the link and ID use the PIN key, and the PIN account name
                    // is shown in the first-name column.
                    map.put("%details_url%", PinAccountResource.buildPath(pinAccount.get("id")));
                    map.put("%typename%", (String) currentMap.get("typename"));

                    //render pin account name as first name
                    map.put("%firstname%", (String) pinAccount.get("name"));
                    map.put("%id%", String.valueOf(pinAccount.get("id")));
                }
                else if (typeId.intValue() == 1)
                {
                    map.put("%details_url%", UserRestResource.buildPath(currentMap.get("id")));
                    map.put("%typename%", (String) currentMap.get("typename"));
                	
                	map.put("%id%", String.valueOf(currentMap.get("id")));
                }
                else	// SECSIGN_ID_ACCOUNT
                {
                	map.put("%details_url%", SecSignIdRestResource.buildPath(currentMap.get("secsignid")));
                	map.put("%typename%","SecSign ID");
                	// A member whose SecSign ID record was not found gets an empty ID and name,
                	// but its row is still rendered.
                	if(currentMap.get("secsignid") != null)
                	{
                        map.put("%secsignid%", (String) currentMap.get("secsignid"));
                    	map.put("%id%", (String) currentMap.get("secsignid"));
                	}
                	else
                	{
                        map.put("%secsignid%", "");
                    	map.put("%id%", "");
                	}
                }

                final StringBuilder itemCopy = new StringBuilder(listItemTemplate);
                StringUtils.replaceVariables(itemCopy, map);
                
                usergroupMembersPattern.append(itemCopy);
            }
        }
        final StringBuilder listFooter = loadTemplate("pattern/pattern_listview_end.html");
        usergroupMembersPattern.append(listFooter);
        
        
        // The current access comes from "dataprocess" and "dataitem", and the full catalogues come
        // from the "all..." entries that getGroupDetails adds only for HTML output.
        final Map DataprocessMap = (Map) resultMap.get("dataprocess");
        final StringBuilder dataprocesses = DataTableRenderer.renderAccessList(this, (Map) resultMap.get("alldataprocesses"), DataprocessMap, "dataprocess", false, true);
        final Map DataitemMap = (Map) resultMap.get("dataitem");
        final StringBuilder dataitems = DataTableRenderer.renderAccessList(this, (Map) resultMap.get("alldataitems"), DataitemMap, "dataitem", false, true);
        final StringBuilder extGroups = DataTableRenderer.renderExtGroupList(this, (Map) resultMap.get("mappedexternalgroups"));
        final StringBuilder ipRanges = DataTableRenderer.renderIpRangeList(this, (Map) resultMap.get("ipranges"));

        
        final Map usedMap = new HashMap();
        usedMap.put("%users%", usergroupMembersPattern.toString());
        usedMap.put("%dataprocesslist%", dataprocesses.toString());
        usedMap.put("%dataitemlist%", dataitems.toString());
        usedMap.put("%extgroupsitem%", extGroups.toString());
        usedMap.put("%iprangesitem%", ipRanges.toString());
        // The seal list and its variables are added only when links were rendered above.
        if(template != null)
        {
        	usedMap.put("%seals%", template.toString());
        	usedMap.putAll(additionalVariables);
        }
        
        // All list fragments are filled into the page in a single pass.
        StringUtils.replacePlaceholders(sb, usedMap, false);
        
        return sb;
    }
}
