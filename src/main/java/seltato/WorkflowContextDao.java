package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Data Access for WorkflowContext.
 */
public class WorkflowContextDao extends BusinessLogic<WorkflowContext>
{


	public WorkflowContextDao(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}

	@Override
	protected WorkflowContext newBo()
	{
		return new WorkflowContext();
	}

	/**
	 * Retrieves a list of workflow contexts by name from the database.
	 * 
	 * @param shortName Context name.
	 * @param orgId Organisation ID.
	 * @return List of workflow contexts or an empty list if no context was
	 *         found.
	 * @throws SQLException If something went wrong during database access.
	 * @throws StatusException If the given org ID or the given name is null.
	 */
	public List<WorkflowContext> findByShortName(String shortName, Long orgId, Connection con) throws SQLException, StatusException
	{
		// Null arguments raise StatusException here rather than NullPointerException, unlike the
		// Objects.requireNonNull checks in the delete and insert methods.
		if (orgId == null)
		{
			throw new StatusException("Cannot get list of workflow contexts by name. Org ID is null.");
		}
		if (shortName == null)
		{
			throw new StatusException("Cannot get list of workflow contexts by name. Context short name is null.");
		}

		WorkflowContext contextFilter = new WorkflowContext();
		contextFilter.setShortName(shortName);
		contextFilter.setOrgId(orgId);

		return findByExample(contextFilter, con);
	}

	/**
	 * Retrieves the first workflow context with the given name from the database.
	 * 
	 * @param shortName
	 *            Context name.
	 * @param orgId
	 *            Organisation ID.
	 * @return The first found workflow context or <code>null</code> if no
	 *         context was found.
	 * @throws SQLException
	 *             If something went wrong during database access.
	 * @throws StatusException
	 *             If the given org ID or the given name is null.
	 */
	public WorkflowContext findFirstByShortName(String shortName, Long orgId, Connection con) throws SQLException, StatusException
	{
		// No sort order is set, so "first" is whichever row findByExample happens to return first.
		List<WorkflowContext> contexts = findByShortName(shortName, orgId, con);
		if (!contexts.isEmpty())
		{
			return contexts.get(0);
		}
		return null;
	}

	/**
	 * Retrieves a workflow context from the database.
	 * 
	 * @param contextId Context ID.
	 * @param orgId Organisation ID.
	 * @return Workflow context or <code>null</code> if no context was found.
	 * @throws SQLException If something went wrong during database access.
	 * @throws StatusException If the given context ID is null, the given org
	 *         ID is null or more than one workflow context was found.
	 */
	public WorkflowContext findById(Long contextId, Long orgId, Connection con) throws SQLException, StatusException
	{
		if (contextId == null)
		{
			throw new StatusException("Cannot get workflow context. Workflow context ID is null.");
		}
		if (orgId == null)
		{
			throw new StatusException("Cannot get workflow context. Org ID is null.");
		}

		WorkflowContext contextFilter = new WorkflowContext();
		contextFilter.setId(contextId);
		contextFilter.setOrgId(orgId);

		List<WorkflowContext> contexts = findByExample(contextFilter, con);

		// Zero matches give null. More than one match for the same id and org throws instead of
		// picking one.
		if (contexts.isEmpty())
		{
			return null;
		}
		else if (contexts.size() > 1)
		{
			throw new StatusException("Could not get workflow context. Found " + contexts.size() + " instances with ID '" + contextId + "' in database. Must be exactly 1.");
		}
		return contexts.get(0);
	}

	/**
	 * Retrieves a list of workflow contexts from the database. Returns the list
	 * ordered by workflow contexts index.
	 * 
	 * @param orgId Organisation ID.
	 * @return List of workflow contexts - will never be <code>null</code>.
	 * @throws SQLException If something went wrong during database access.
	 * @throws StatusException If the given org ID is null.
	 */
	@NotNull
	public List<WorkflowContext> findByOrg(Long orgId, Connection con) throws SQLException, StatusException
	{
		if (orgId == null)
		{
			throw new StatusException("Cannot get a list of contexts for an organization. Org ID is null.");
		}

		WorkflowContext contextFilter = new WorkflowContext();
		contextFilter.setOrgId(orgId);
		contextFilter.setOrderBy("wrkflContextIndex ASC");
		return findByExample(contextFilter, con);
	}

	/**
	 * Retrieves a list of workflow contexts the given user might sign on the
	 * portal. Returned list is ordered by workflow contexts index.
	 * 
	 * @param userId User ID.
	 * @param orgId Organisation ID.
	 * @return List of workflow contexts - will never be <code>null</code>.
	 * @throws SQLException If something went wrong during database access.
	 * @throws StatusException If the given user ID is null or the given org ID
	 *         is null.
	 */
	@NotNull
	public List<WorkflowContext> findForUser(Long userId, Long orgId, final SecSignSession pContextHolder, Connection con) throws SQLException, StatusException, DatabaseException2
	{
		if (orgId == null)
		{
			throw new StatusException("Cannot get a list of contexts for a user in an organization. Org ID is null.");
		}
		if (userId == null)
		{
			throw new StatusException("Cannot get a list of contexts for a user in an organization. UserID ID is null.");
		}

		// List of context the user might sign on the portal.
		// These contexts are valid if they don't have any assigned groups at all
		// or if a user is member of at least one of those groups.

		// Step 1: Get all contexts that don't have any assigned groups.
		WorkflowContext contextFilterNoGroups = new WorkflowContext();
		contextFilterNoGroups.setTableNameForNestedSelect("WorkflowContext");
		contextFilterNoGroups.setOrgId(orgId);

		WflContextGrps wflGrpsSub1 = new WflContextGrps();
		wflGrpsSub1.setWorkflowContextId(Long.valueOf(1L));

		WflContextGrps wflGrpsG1 = new WflContextGrps();
		wflGrpsG1.setTableNameForNestedSelect("WflContextGrps");
		wflGrpsG1.setSelectListPattern(wflGrpsSub1);
		contextFilterNoGroups.setPatternCondition("WorkflowContextId", 13, wflGrpsG1);

		contextFilterNoGroups.setOrderBy("wrkflContextIndex ASC");
		List<WorkflowContext> contexts = findByExample(contextFilterNoGroups, con);

		// Step 2: Determine all groups the given user is member of.
		List<Long> userGroupIds;
		UserGroupResolver resolver = UserGroupResolver.fromCache(pContextHolder, orgId).selectAll();
		Logger.logTrace("Getting all generic user group ids for useridid to build workflowcontext list for user in org");
		userGroupIds = resolver.listUserGroupIds(userId, con, false);
		// A user without groups can only get contexts that have no groups, so the second query is
		// skipped.
		if (userGroupIds.isEmpty())
		{
			return contexts;
		}
		// Step 3: Get all contexts that have at least one assigned group the
		// given user is member of.
		WorkflowContext contextFilterUserGroups = new WorkflowContext();

		WflContextGrps wflGrpsSub3 = new WflContextGrps();
		wflGrpsSub3.setWorkflowContextId(Long.valueOf(1L));

		WflContextGrps wflGrpsG3 = new WflContextGrps();
		wflGrpsG3.setTableNameForNestedSelect("WflContextGrps");
		wflGrpsG3.setSelectListPattern(wflGrpsSub3);
		wflGrpsG3.setPatternCondition("genericUserGroupId", 12, userGroupIds);

		contextFilterUserGroups.setOrgId(orgId);

		contextFilterUserGroups.setPatternCondition("workflowContextId", 12, wflGrpsG3);

		contextFilterUserGroups.setOrderBy("wrkflContextIndex ASC");
		// The result lists group-matched contexts first and group-less contexts after them. Each
		// part is sorted by wrkflContextIndex on its own, so the merged list is not sorted by
		// index overall. For example, indices [3, 5] and [1, 4] merge to [3, 5, 1, 4].
		List<WorkflowContext> otherContexts = findByExample(contextFilterUserGroups, con);

		// Step 4: Merge lists and return them.
		return CollectionUtils.concat(otherContexts, contexts);
	}

	/**
	 * Deletes a workflow context from the database.
	 * 
	 * @param contextId Workflow context ID.
	 * @param orgId Org ID.
	 * @throws StatusException If the given ID is null, or if more than 1
	 *         workflow context with this ID was deleted.
	 * @throws SQLException If something went wrong during database access.
	 * @throws ErrorCodeException If something went wrong during database
	 *         transaction.
	 */
	public void deleteContext(@NotNull Long contextId, Long orgId, Connection con) throws StatusException, SQLException, ErrorCodeException
	{
		Objects.requireNonNull(contextId, "Cannot delete workflow context. Given workflow context ID must not be null.");

		// This single field list is passed to the replaceBo updates on both pattern tables,
		// applied to the rows filtered by contextId.
		final String[] aFields =
		{ "workflowContextID" };

		// Dokumentpattern Referenz löschen
		WorkflDocPattern wflDocPatternSet = new WorkflDocPattern();
		wflDocPatternSet.setNullColumns(aFields);
		WorkflDocPattern wflDocPatternFilter = new WorkflDocPattern();
		wflDocPatternFilter.setWorkflowContextId(contextId);

		WorkflowDocPatternDao wflDocPatternDao = new WorkflowDocPatternDao(context, session);
		long updatedDocPatterns;
		// References in WorkflDocPattern and WrkflSgnrPattern are cleared before the context row
		// is deleted, so no pattern points at a removed context. DatabaseException2 is wrapped
		// into StatusException with the cause kept.
		try
		{
			updatedDocPatterns = wflDocPatternDao.replaceBo(wflDocPatternSet, wflDocPatternFilter, con);
		}
		catch (DatabaseException2 e)
		{
			throw new StatusException("Cannot remove reference in WorkflDocPattern to workflow context with ID '" + contextId + "': " + e.getMessage(), e);
		}
		Logger.logVerbose("Updated " + updatedDocPatterns + " WorkflDocPattern entries in database to remove reference to workflow context with ID '" + contextId + "'.");

		// WrkflSgnrPattern Referenz löschen
		WrkflSgnrPattern wrkflSgnrPatternSet = new WrkflSgnrPattern();
		wrkflSgnrPatternSet.setNullColumns(aFields);
		WrkflSgnrPattern wrkflSgnrPatternFilter = new WrkflSgnrPattern();
		wrkflSgnrPatternFilter.setWorkflowContextId(contextId);

		WrkflSgnrPatternDao wflSgrnPatternDao = new WrkflSgnrPatternDao(context, session);
		long updatedSignerPatterns;
		try
		{
			updatedSignerPatterns = wflSgrnPatternDao.replaceBo(wrkflSgnrPatternSet, wrkflSgnrPatternFilter, con);
		}
		catch (DatabaseException2 e)
		{
			throw new StatusException("Cannot remove reference in WrkflSgnrPattern to workflow context with ID '" + contextId + "': " + e.getMessage(), e);
		}
		Logger.logVerbose("Updated " + updatedSignerPatterns + " WrkflSgnrPattern entries in database to remove reference to workflow context with ID '" + contextId + "'.");

		// Benutzergruppen-Zuordnungen des Workflow Context löschen
		WflContextGroupRepository wflContextGroupRepository = new WflContextGroupRepository(context, session);
		long removedGroupMappings = wflContextGroupRepository.deleteByWorkflowContext(contextId, con);
		Logger.logVerbose("Deleted " + removedGroupMappings + " generic usergroup mappings in order to delete workflow context with ID '" + contextId + "'.");

		// orgId is used only by this call, and this method does not check it for null.
		final SigAnnotationDao sigAnnotationDao = SecPkiSessionRegistry.getInstance().getSigAnnotationDao();
		long removedSigAnnotations = sigAnnotationDao.deleteByContextId(contextId, orgId);
		Logger.logVerbose("Deleted " + removedSigAnnotations + " entries in SigAnnotation in order to delete workflow context with ID '" + contextId + "'.");

		// WflMetaDataType Referenz auf Workflow Context entfernen
		WflMetaDataTypeDao wflMetaDataTypeDao = new WflMetaDataTypeDao(context, session);
		WflMetaDataType wflMetaDataTypeSet = new WflMetaDataType();
		wflMetaDataTypeSet.setWorkflowContextId(contextId);
		try
		{
			wflMetaDataTypeDao.deleteContexts(wflMetaDataTypeSet, con);
		}
		catch (DatabaseException2 | SQLException | StatusException e)
		{
			throw new StatusException("Cannot remove reference in WflMetaDataType to workflow context with ID '" + contextId + '.', e);
		}

		// Wrkfl_Context löschen
		WorkflowContext context = new WorkflowContext();
		context.setId(contextId);
		long deletedContexts = deleteBoCount(context, con);
		// Zero deleted rows is accepted and only logged; only more than one throws. All the
		// reference cleanup above has already run by this point.
		if (deletedContexts > 1)
		{
			throw new StatusException("Deleted " + deletedContexts + " workflow contexts with ID '" + contextId + "'. Only 1 workflow context should have existed with that ID.");
		}
		Logger.logVerbose("Deleted " + deletedContexts + " workflow context(s).");
	}

	/**
	 * Inserts a workflow context into the database.
	 * 
	 * @param pContext
	 *            Workflow context.
	 * @throws SQLException
	 *             If something went wrong during database access.
	 * @throws StatusException
	 *             If a workflow context with the given ID already exists.
	 * @throws DatabaseException2
	 *             If the database operation failed.
	 */
	public void insertContext(@NotNull WorkflowContext pContext, Connection con) throws SQLException, StatusException, DatabaseException2
	{
		Objects.requireNonNull(pContext, "Cannot insert WorkflowContext. Given workflow context must not be null.");
		// The duplicate check runs only when an id is set. Without one, the context goes straight
		// to upsertBo.
		if (pContext.getId() != null)
		{
			WorkflowContext workflowContextFilter = new WorkflowContext();
			workflowContextFilter.setId(pContext.getId());
			long rows = countRows(workflowContextFilter, con);
			if (rows > 0)
			{
				throw new StatusException("Workflow context with ID " + pContext.getId() + " already exists.");
			}
		}
		upsertBo(pContext, con);
	}

	/**
	 * Updates a workflow context stored in the database.
	 * 
	 * @param pContext
	 *            Workflow context.
	 * @throws SQLException
	 *             If something went wrong during database access.
	 * @throws StatusException
	 *             If the given workflow context ID is null.
	 * @throws DatabaseException2
	 *             If the database operation failed.
	 */
	public void updateContext(@NotNull WorkflowContext pContext, Connection con) throws SQLException, StatusException, DatabaseException2
	{
		Objects.requireNonNull(pContext, "Cannot update WorkflowContext. Given workflow context must not be null.");
		if (pContext.getId() == null)
		{
			throw new StatusException("Cannot update WorkflowContext. Given workflow context ID is null.");
		}

		// Only the id is set on the where object, so replaceBo targets the rows carrying
		// pContext's id.
		WorkflowContext where = new WorkflowContext();
		where.setId(pContext.getId());

		replaceBo(pContext, where, con);
	}

	/**
	 * Get workflow context the document pattern is associated with.
	 * 
	 * @param patternId Workflow document pattern ID.
	 * @param orgId Org ID for checking authorization.
	 * @return Workflow context or <code>null</code> if document pattern was not
	 *         found or if there is no workflow context assigned to this
	 *         document pattern.
	 * @throws SQLException If something went wrong during database access .
	 * @throws StatusException If the given org ID does not match orgId in
	 *         workflow document pattern instance found in database.
	 */
	public WorkflowContext findContextForPattern(Long patternId, Long orgId, Connection con) throws SQLException, StatusException
	{
		// A null pattern id returns null instead of throwing, unlike the other lookups in this
		// class.
		if (patternId == null)
		{
			return null;
		}
		WorkflowDocPatternDao wflDao = new WorkflowDocPatternDao(context, session);
		WorkflDocPattern wdp = wflDao.findById(patternId, con);

		// A missing pattern and a pattern without a context both return null. This is checked
		// before the org comparison, so a pattern of another org that has no context returns null
		// rather than throwing.
		if (wdp == null || wdp.getWorkflowContextId() == null)
		{
			return null;
		}

		if (!BooleanUtils.equalsNullSafe(wdp.getOrgId(), orgId))
		{
			throw new StatusException("Cannot get workflow document pattern with ID '" + patternId + "'. It belongs to a different org.");
		}

		// The context lookup is again restricted to orgId, so a context id that points into
		// another org yields null.
		return findById(wdp.getWorkflowContextId(), orgId, con);
	}



}
