/*
 * Creates, copies, restores and deletes workflow action rows together with their WflActionOption
 * rows, all on the Connection the caller passes in. Every insert path upserts an empty
 * WorkflowAction first to obtain a new id, then writes one or more options through
 * insertActionOption. insertActionOption builds a fresh WflActionOptionRepository on each call.
 * Deletion runs the other way round: the options are removed by workflow action id first, then the
 * action row by its id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowAction;

public class WorkflowActionDao extends BusinessLogic<WorkflowAction>
{


	public WorkflowActionDao(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}

	@Override
	protected WorkflowAction newBo()
	{
		return new WorkflowAction();
	}

	public void deleteWorkflowAction(@NotNull
	Long workflowActionID, @NotNull
	Connection conn) throws StatusException, SQLException
	{
		Objects.requireNonNull(workflowActionID, "Can't delete WorkflowAction Including WflActionOption because workflActionId is null");

		// Options go first and must number at least one; if none match, StatusException is raised
		// before the action row is touched, so an action without options cannot be removed through
		// this method.
		final long aconCountDel = deleteActionOptions(workflowActionID, conn);
		if (aconCountDel < 1L)
		{
			throw new StatusException("There are no WflActionOptions to delete for WorkflowActionId " + workflowActionID);
		}

		final WorkflowAction wfac = new WorkflowAction();
		wfac.setId(workflowActionID);
		// The action is matched by id only; a count of 0 or of 2 or more raises StatusException
		// after the delete statement has already run on conn.
		final long cnt = deleteBoCount(wfac, conn);
		if (cnt != 1L)
		{
			throw new StatusException("There should be exactly one object for WorkflowActionId " + workflowActionID + " but there are " + cnt);
		}
		Logger.logVerbose("Deleted WorkflowAction with id " + workflowActionID + " and " + aconCountDel + " assigned WflActionOption objects.");
	}

	/**
	 * Returns the number of option rows removed. The WflActionOption with only workflowActionId
	 * set serves as the match pattern for deleteBoCount.
	 */
	private final long deleteActionOptions(@NotNull
	Long workflowActionId, @NotNull
	Connection conn) throws StatusException, SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");

		final WflActionOption opt = new WflActionOption();
		opt.setWorkflowActionId(workflowActionId);
		return new WflActionOptionRepository(context, session).deleteBoCount(opt, conn);
	}

	@NotNull
	public List<WorkflowAction> findAll(Connection conn) throws SQLException
	{
		return loadAll(conn);
	}

	@NotNull
	public Long insertWorkflowAction(
	@NotNull
	Long actionTypeId, @NotNull
	Long sigApprovalId, @NotNull
	Connection conn) throws LookupException, DatabaseException2, StatusException, SQLException
	{
		// Delegates with access type id 1 and marks the single option as default alternative.
		return insertWorkflowActionWithType(Long.valueOf(1L), actionTypeId, sigApprovalId, true, conn);
	}

	@NotNull
	public Long insertWorkflowActionWithType(
	@NotNull
	Long accessTypeId, @NotNull
	Long actionTypeId, @NotNull
	Long sigApprovalId, boolean isDefaultAlternative, @NotNull
	Connection conn) throws LookupException, DatabaseException2, StatusException, SQLException
	{
		Objects.requireNonNull(actionTypeId, "Can't insert WorkflowAction because actionTypeId is null");
		Objects.requireNonNull(sigApprovalId, "Can't insert WorkflowAction because sigApprovalId is null");
		Objects.requireNonNull(accessTypeId, "Can't insert WorkflowAction because accessTypeId is null");

		final WorkflowAction action = new WorkflowAction();
		// The empty action gets its generated id from upsertBo; getId() is only meaningful after
		// this call, and the option row below needs that id as its foreign key.
		upsertBo(action, conn); /* Create WorkflowAction with new wfaid. */
		final Long wfAid = action.getId();
		insertActionOption(wfAid, accessTypeId, actionTypeId, sigApprovalId, isDefaultAlternative, conn); /* Create matching WflActionOption with new conid and set wfa id. */
		Logger.logVerbose("Inserted new WorkflowAction with ID " + wfAid + " with ActionTypeId " + actionTypeId + " and SigApprovalId " + sigApprovalId);
		return wfAid;
	}

	/**
	 * Restores an action as given through insertNewBo. It refuses when a row with the id from getId()
	 * already exists.
	 */
	public void restoreWorkflowAction(
	@NotNull
	WorkflowAction workflowAction, Connection con) throws StatusException, SQLException, LookupException
	{
		Objects.requireNonNull(workflowAction, "Cannot restore WorkflowAction. Given WorkflowAction must not be null.");
		// The filter is built before the null check, but it is only used in the count query, which
		// runs only when the id is present.
		WorkflowAction workflowActionFilter = new WorkflowAction();
		workflowActionFilter.setId(workflowAction.getId());

		if (workflowAction.getId() == null)
		{
			throw new StatusException("Cannot restore WorkflowAction. ID of WorkflowAction must not be null.");
		}

		else if (countRows(workflowActionFilter, con) > 0)
		{
			// A row with the same id already exists; nothing is written, so restoring never
			// overwrites an existing action.
			throw new StatusException("Cannot restore WorkflowAction. WorkflowAction with ID " + workflowAction.getId() + " already exists.");
		}
		else
		{
			// The existence check and this insert are two separate statements on con.
			insertNewBo(workflowAction, con);
		}
	}

	@NotNull
	public Long insertWorkflowActionLists(@NotNull
	List<Long> accessTypeIds, @NotNull
	List<Long> actionTypeIds, @NotNull
	List<Long> sigApprovalIds, @NotNull
	Connection conn) throws LookupException, DatabaseException2, StatusException, SQLException
	{
		Objects.requireNonNull(actionTypeIds, "workflowActionTypes is null");
		Objects.requireNonNull(sigApprovalIds, "sigApprovalIds is null");
		Objects.requireNonNull(accessTypeIds, "accesssTypeIds is null");

		if (actionTypeIds.isEmpty())
		{
			throw new StatusException("Can't insert WorkflowAction because the list of WflActionOptions is empty");
		}

		// Action type ids and signature approval ids are paired by index, so both lists must be
		// the same length; the access type list may have any non-zero length.
		if (actionTypeIds.size() != sigApprovalIds.size())
		{
			throw new StatusException(
					"Can't insert WorkflowAction because the list of workflowActionTypes is of size " + actionTypeIds.size() + " and the list of sigApprovalIds is " + sigApprovalIds.size());
		}

		if (accessTypeIds.isEmpty())
		{
			throw new StatusException("Can't insert WorkflowAction because the list of AccessTypeIds is empty");
		}

		final WorkflowAction action = new WorkflowAction();
		upsertBo(action, conn); /* Create WorkflowAction with new wfaid. */

		final Long wfaid = action.getId();

		// Every access type is combined with every action/approval pair. For example, 2 access
		// type ids and 3 action type ids give 6 option rows under one action id; only the pair i
		// == 0, j == 0 is flagged as default alternative.
		for (int i = 0; i < accessTypeIds.size(); i++)
		{
			for (int j = 0; j < actionTypeIds.size(); j++)
			{
				insertActionOption(wfaid, accessTypeIds.get(i), actionTypeIds.get(j), sigApprovalIds.get(j), i == 0 && j == 0, conn); /*
																																	 * Create
																																	 * matching
																																	 * WflActionOption
																																	 * with
																																	 * new
																																	 * conid
																																	 * and
																																	 * set
																																	 * wfa
																																	 * id.
																																	 */
			}
		}

		// Joined only for the verbose log line, e.g. [4, 7] becomes "4, 7".
		final String actions = actionTypeIds.stream().map(n -> n.toString()).collect(Collectors.joining(", "));
		final String sigapprovals = sigApprovalIds.stream().map(n -> n.toString()).collect(Collectors.joining(", "));
		final String accesstypes = accessTypeIds.stream().map(n -> n.toString()).collect(Collectors.joining(", "));
		Logger.logVerbose("Inserted new WorkflowAction with ID " + wfaid + " with ActionTypeIds " + actions + " and SigApprovalIds " + sigapprovals + " and AccesssTypeIds " + accesstypes);
		return wfaid;
	}

	/**
	 * Creates a new action whose options copy those of the original. Signature approval and access
	 * type overrides apply only when the original has exactly one option; otherwise they are
	 * logged and ignored while the copy still goes ahead. The action type override applies to
	 * every copied option. An original without options yields a new action with no options.
	 */
	public Long copyWorkflowAction(@NotNull
	Long originalWorkflowActionId, @Nullable
	Long sigApprovalId, @Nullable
	Long actionTypeId, @Nullable
	Long accessTypeId, @NotNull
	Connection conn) throws SQLException, StatusException, LookupException, DatabaseException2
	{
		Objects.requireNonNull(originalWorkflowActionId, "originalWorkflowActionId is null");
		final WflActionOptionRepository woptdao = new WflActionOptionRepository(context, session);
		final List<WflActionOption> opts = woptdao.findByWorkflowActionId(originalWorkflowActionId, conn);

		if (sigApprovalId != null)
		{
			if (opts.size() != 1)
			{
				Logger.logVerbose("Can't overwrite SigApprovalId with ID " + sigApprovalId + " for WorkflowAction because the list of WflActionOptions is not of size 1 but of size " + opts.size());
			}
			else
			{
				Logger.logVerbose("Replacing SigApprovalId "+WorkflowAccessTypeDao.getAccessTypeKey(opts.get(0).getSigApprovalId().intValue())+"("+opts.get(0).getSigApprovalId()+") by "+WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalId.intValue()) +"(" + sigApprovalId+") in new WorkflowAction Copy.");
				// The change is made on the loaded object only; opts is used solely as input for
				// the inserts below, so the original's rows keep their values.
				opts.get(0).setSigApprovalId(sigApprovalId);
			}
		}
		if (accessTypeId != null)
		{
			if (opts.size() != 1)
			{
				Logger.logVerbose("Can't overwrite AccessProtection with ID " + accessTypeId + " for WorkflowAction because the list of WflActionOptions is not of size 1 but of size " + opts.size());
			}
			else
			{
				Logger.logVerbose("Replacing AccessProtectionId "+WorkflowAccessTypeDao.getAccessTypeKey(opts.get(0).getAccessTypeId().intValue()) +"("+opts.get(0).getAccessTypeId() +") by "+WorkflowAccessTypeDao.getAccessTypeKey(accessTypeId.intValue()) + "("+ accessTypeId+") in new WorkflowAction Copy.");
				opts.get(0).setAccessTypeId(accessTypeId);
			}
		}

		final WorkflowAction action = new WorkflowAction();
		// The new id is read back from the action after upsertBo and shared by all copied options.
		upsertBo(action, conn); // crete WorkflowAction with new ID
		final Long newWorkflowActionId = action.getId();

		for (WflActionOption opt : opts)
		{
			Long actTypId = opt.getWflActionTypeId();
			if (actionTypeId != null)
			{
				// A non-null actionTypeId replaces the type on each copied option, regardless of
				// how many options there are.
				actTypId = actionTypeId;
			}
			insertActionOption(newWorkflowActionId, opt.getAccessTypeId(), actTypId, opt.getSigApprovalId(), opt.getDfltAlternative().booleanValue(), conn); // create
																												// matching
																												// WflActionOption
																												// with
																												// new
																												// wfaidId
		}

		// Lists the overrides that were requested, e.g. sigApprovalId 5 and actionTypeId 9 give
		// "Replacing SigApprovalId by 5. Replacing ActionType by 9. ". An override counts as
		// requested even when it was skipped because the option count was not 1.
		String descstr = "";
		if (sigApprovalId != null)
		{
			descstr += "Replacing SigApprovalId by " + sigApprovalId + ". ";
		}
		if (actionTypeId != null)
		{
			descstr += "Replacing ActionType by " + actionTypeId + ". ";
		}
		if (accessTypeId != null)
		{
			descstr += "Replacing AccessTypeId by " + accessTypeId + ". ";
		}

		Logger.logVerbose("Copied WorkflowAction with ID " + originalWorkflowActionId + " to new WorkflowAction with ID " + newWorkflowActionId + " with " + opts.size() + " WflActionOptions. " + descstr);
		return newWorkflowActionId;
	}

	/**
	 * Inserts one option of a workflow action: its action type, signature approval, access type
	 * and whether it is the default alternative.
	 */
	private final void insertActionOption(@NotNull
	Long workflowActionId, @NotNull
	Long accessTypeId, @NotNull
	Long actionTypeId, @NotNull
	Long sigApprovalId, boolean isDefaultAlternative, @NotNull
	Connection conn) throws LookupException, DatabaseException2, StatusException, SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't insert WflActionOption because workflowActionId is null");
		Objects.requireNonNull(actionTypeId, "Can't insert WflActionOption because actionTypeId is null");
		Objects.requireNonNull(sigApprovalId, "Can't insert WflActionOption because sigApprovalId is null");
		Objects.requireNonNull(accessTypeId, "Can't insert WflActionOption because accessTypeId is null");

		// A new repository instance is created per option, so inserting 6 options creates 6
		// repositories.
		final WflActionOptionRepository woptdao = new WflActionOptionRepository(context, session);
		final WflActionOption opt = new WflActionOption();
		opt.setWorkflowActionId(workflowActionId);
		opt.setWflActionTypeId(actionTypeId);
		opt.setSigApprovalId(sigApprovalId);
		opt.setAccessTypeId(accessTypeId);
		opt.setDfltAlternative(Boolean.valueOf(isDefaultAlternative));

		// Type and access ids are resolved to names through lookups only for this log message,
		// using their int values.
		Logger.logVerbose("Inserting WflActionOption for workflowActionId " + workflowActionId + " with wflActionTypeId: " + WorkflowActionTypeDao.getTypeName(actionTypeId.intValue()) + " (" + actionTypeId
				+ ") and sigApprovalId: "+WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalId.intValue()) + " (" + sigApprovalId + ") and accessTypeId: "+WorkflowAccessTypeDao.getAccessTypeKey(accessTypeId.intValue()) + " (" + accessTypeId + ") and isDefaultAlternative: " + isDefaultAlternative);

		woptdao.upsertBo(opt, conn, false);
	}
}
