package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Loader for workflow templates.
 * 
 */
public final class WorkflowTemplateLoader {

	/**
	 * Load the templates for a document admin and cache them for the session.
	 * 
	 * @param userId the user id
	 * @param clientId the client id
	 * @param ctx the application context
	 * @param conx the db connection
	 * @return the list of workflow templates
	 * 
	 * @throws ErrorCodeException if an error occurred
	 * @throws SQLException if an error occurs
	 * @throws StatusException if an error occurs
	 */
	@NotNull
	public static List<WorkflowTemplate> loadTemplatesForAdmin(SecSignID userId, Long clientId, AppContext ctx, Connection conx)
	throws ErrorCodeException, SQLException, StatusException {
		// Reflection failures while creating the pattern instances are rethrown as
		// ErrorCodeException.
		try {
			return loadTemplatesForRole(new WorkflAdmin(), userId, clientId, ctx, conx);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ErrorCodeException(e.getMessage(), e);
		}
	}

	/**
	 * Load the templates for the access role and cache them for the session.
	 * 
	 * @param userId the user id
	 * @param secAccount the account
	 * @param clientId the client id
	 * @param ctx the application context
	 * @param conx the db connection
	 * @return the list of workflow templates
	 * 
	 * @throws ErrorCodeException if an error occurred
	 * @throws SQLException if an error occurs
	 * @throws StatusException if an error occurs
	 */
	public static List<WorkflowTemplate> loadTemplatesForAccess(SecSignID userId, AbstractServerSession secAccount, Long clientId, AppContext ctx, Connection conx)
	throws ErrorCodeException, SQLException, StatusException {
		try {
			return loadTemplatesForRole(new WorkflAccess(), userId, clientId, ctx, conx);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ErrorCodeException(e.getMessage(), e);
		}
	}

	/**
	 * Load the templates for a role and cache them for the session.
	 * 
	 * @param defaultTemplate an instance of the role class
	 * @param userId the user id
	 * @param clientId the client id
	 * @param ctx the application context
	 * @param conx the db connection
	 * @return the list of workflow templates
	 * 
	 * @throws ErrorCodeException if an error occurred
	 * @throws SQLException if an error occurs
	 * @throws StatusException if an error occurs
	 * @throws IllegalAccessException if an error occurs 
	 * @throws InstantiationException if an error occurs 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@NotNull
	private static <T extends WorkflDocTmpltSetters> List<WorkflowTemplate> loadTemplatesForRole(
		T defaultTemplate, SecSignID userId, Long clientId, AppContext ctx, Connection conx
	) throws ErrorCodeException, SQLException, StatusException, InstantiationException, IllegalAccessException {
		// The simple class name serves as the cache key and as the document name on every pattern.
		// For example, WorkflAdmin gives "WorkflAdmin", so admin and access lists are cached apart
		// for the same user.
		final Class templateClass = defaultTemplate.getClass();
		final String role = defaultTemplate.getClass().getSimpleName();

		Logger.logInfo("Get workflow templates for user " + userId + " with role " +  role);

		// unknown user, return an empty list
		if (userId == null) {
			// A new mutable empty list is returned without touching the cache or the database.
			return new ArrayList<WorkflowTemplate>();
		}

		// check cache
		final Optional<WorkflowTemplateList> cachedTemplates =
			SecPkiSessionRegistry.getInstance().getWorkflowDocTemplateService().getCachedTemplates(userId.getUserIdId(), role);

		if (cachedTemplates.isPresent()) {

			Logger.logVerbose("Found workflow templates for user " +  userId +
				" with role " + role + " in session cache.");

			// A cache hit skips every group lookup, so group changes show only after the cached
			// entry expires.
			return cachedTemplates.get();
		}

		final Long uid = userId.getUserIdId();

		// append union for user groups, if any
		final List<UserGroup> userGroups =
			new UserGroupDao2(ctx, null).findByUserIdWithOptions(uid, false, false, conx);


		// Every child pattern and the union point to this one base pattern with document type id
		// 1.
		final WorkflDocTmpltSetters baseTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();
		baseTemplate.setDocumentTypeId(1L);

		// the union of all the other templates this user matches
		final WorkflDocTmpltSetters templateUnion = (WorkflDocTmpltSetters)templateClass.newInstance();

		// Kept so generic group members that already have a pattern from the user groups can be
		// skipped below. It is empty when the user has no groups.
		final Set<Long> userGroupIds;

		if(!userGroups.isEmpty()) {
			userGroupIds = userGroups.stream().map(Entity::getId).collect(Collectors.toSet());

			// Each user group adds one child pattern to templateUnion, with its id in the template
			// id field.
			for(UserGroup userGroup : userGroups) {
				final WorkflDocTmpltSetters childTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();

				childTemplate.setTemplateId(userGroup.getId());
				childTemplate.setDefaultTemplate((Entity)baseTemplate);
				childTemplate.setDocumentName(role);
				try {
					templateUnion.setParentTemplate((Entity)childTemplate);
				} catch (BoException ex) {
					throw new ErrorCodeException("Cannot add usergroup union pattern", ex);
				}
			}
		} else {
			userGroupIds = Collections.emptySet();
		}

		// find contact dir groups using the ContactDirLookup
		final Set<Long> contactDirGroupIds = SecPkiSessionRegistry
			.getInstance().getContactDirGroupService().getGroupIdsForUser(clientId, userId.getUserName());
		if (!contactDirGroupIds.isEmpty()) {
			for (final Long contactDirGroupId : contactDirGroupIds) {
				final WorkflDocTmpltSetters childTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();
				// Contact dir group ids go into the portfolio id field, not the template id field
				// used for user groups.
				childTemplate.setPortfolioId(contactDirGroupId);
				childTemplate.setDefaultTemplate((Entity)baseTemplate);
				childTemplate.setDocumentName(role);
				try {
					templateUnion.setParentTemplate((Entity)childTemplate);
				} catch (BoException ex) {
					throw new ErrorCodeException("Cannot add contact dir group union pattern", ex);
				}
			}
		}

		// directory groups may carry a generic user group id
		final Set<Long> genericGroupIds = new HashSet<>();
		// Every directory group that has an id adds an owner id pattern. Only generic ones also
		// have their members resolved below.
		for(DirectoryGroup dirGroup : UserGroupResolver.forOrg(clientId, conx).findGroupsForUserId(userId.getUserIdId(), conx, false)) {
			if(dirGroup.getOptionalGroupId().isPresent()) {
				final WorkflDocTmpltSetters userGroupIdTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();
				userGroupIdTemplate.setOwnerId(dirGroup.getOptionalGroupId().get());
				userGroupIdTemplate.setDefaultTemplate((Entity)baseTemplate);
				userGroupIdTemplate.setDocumentName(role);
				try {
					templateUnion.setParentTemplate((Entity)userGroupIdTemplate);
				} catch (BoException ex) {
					throw new ErrorCodeException("Cannot add user generic usergroup id union pattern", ex);
				}

				// only generic groups are resolved to their members below
				if (dirGroup.isGenericGroup()) {
					genericGroupIds.add(dirGroup.getOptionalGroupId().get());
				}
			}
		}

		// resolve the members of the generic groups
		if (!genericGroupIds.isEmpty()) {
			// collect the group user ids
			final Set<Long> genericGroupMemberIds = new HashSet<>();
			// lookup the generic user groups and their members
			final GroupAssignmentService workflAssignmentBo = new GroupAssignmentService(ctx, null);
			final GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(ctx, null);
			for(Long genericGroupId : genericGroupIds) {
				// The cast throws ClassCastException if the returned object is not an
				// ExtUserGroup.
				final ExtUserGroup genericUserGroup = (ExtUserGroup)genericUserGroupBo.getBoById(genericGroupId, conx);
				// find the generic member ids and add them to our collection (only if we found members)
				final List<Long> genericMemberIds = workflAssignmentBo.findMemberIds(genericUserGroup.getGroupId(), conx);
				// Null or empty member lists add nothing.
				if (CollectionUtils.isNotEmpty(genericMemberIds)) {
					genericGroupMemberIds.addAll(genericMemberIds);
				}
			}

			// add the union for the group user ids
			if (!genericGroupMemberIds.isEmpty()) {
				// The set adds each member id once, even when several generic groups share it.
				for(Long genericGroupMemberId : genericGroupMemberIds) {
					// avoid to add duplicated, do not add members which we have explicitly
					if(userGroupIds.contains(genericGroupMemberId)) {
						continue;
					}
					final WorkflDocTmpltSetters childTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();

					childTemplate.setTemplateId(genericGroupMemberId);
					childTemplate.setDefaultTemplate((Entity)baseTemplate);
					childTemplate.setDocumentName(role);
					try {
						templateUnion.setParentTemplate((Entity)childTemplate);
					} catch (BoException ex) {
						throw new ErrorCodeException("Cannot add usergroup union pattern", ex);
					}
				}
			}
		}

		// now the user himself
		final WorkflDocTmpltSetters userTemplate = (WorkflDocTmpltSetters)templateClass.newInstance();
		// The user's own pattern is always added, so the union has at least one entry even without
		// any groups.
		userTemplate.setPatternId(uid);// the user id is passed here
		userTemplate.setDefaultTemplate((Entity)baseTemplate);
		userTemplate.setDocumentName(role);
		try {
			templateUnion.setParentTemplate((Entity)userTemplate);
		} catch (BoException ex) {
			throw new ErrorCodeException("Cannot add user user union pattern", ex);
		}

		templateUnion.setDefaultTemplate((Entity)baseTemplate);
		templateUnion.setDocumentName(role);

		// search for the workflow templates with the current criteria
		final WorkflowTemplate workflowTemplate = new WorkflowTemplate();
		// Only active templates of this org that are neither deleted nor drafts are matched.
		workflowTemplate.setOrgId(clientId);
		workflowTemplate.setDeleted(Boolean.FALSE);
		workflowTemplate.setDraft(Boolean.FALSE);
		workflowTemplate.setActive(Boolean.TRUE);
		try {
			// The whole union is attached under "workflowTemplateId". A BoException here becomes
			// an ErrorCodeException.
			workflowTemplate.setAttribute(
				"workflowTemplateId",
				12,
				templateUnion
			);
		} catch (BoException ex) {
			throw new ErrorCodeException(
				"Cannot get workflows for role " + defaultTemplate + " with pattern " + templateUnion, ex);
		}

		final List<WorkflowTemplate> templates = BusinessLogicRegistry.getInstance(WorkflowTemplateDao.class).findByExample(workflowTemplate, conx);

		// cache the list for 30 minutes
		SecPkiSessionRegistry.getInstance().getWorkflowDocTemplateService()
			.cacheTemplates(userId.getUserIdId(), role, templates, 1000L * 60 * 30);

		Logger.logInfo(
			"Found " + CollectionUtils.sizeOf(templates) + " workflow templates for user " + userId + " with role " + role
		);
		return templates;
	}
}
