package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;

/**
 * Data access for WorkflowHistory rows. Every query is built as an example pattern and run through
 * findByExample, and unset fields on a pattern add no condition.
 */
public class WorkflowHistoryDao2 extends BusinessLogic<WorkflowHistory> {

  public WorkflowHistoryDao2(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowHistory newBo() {
    return new WorkflowHistory();
  }

  /**
   * Deletes the rejection history of each matching entry first, then the matching history rows.
   * Returns only the number of history rows deleted.
   */
  public long deleteByPattern(@NotNull WorkflowHistory workflowHistoryPattern, Connection con) throws SQLException, StatusException {
    Objects.requireNonNull(workflowHistoryPattern, "Given WorkflowHistory delete pattern must not be null.");

    // The pattern is resolved to concrete entries up front so their IDs are known before anything
    // is deleted. An empty match deletes no rejection entries but still runs the final delete.
    List<WorkflowHistory> matchedHistoryEntries = findByExample(workflowHistoryPattern, con);
    WRejHistEntriesDao rejHistoryDao = new WRejHistEntriesDao(context, session);

    for (WorkflowHistory historyEntry : matchedHistoryEntries) {
      rejHistoryDao.deleteByHistoryId(historyEntry.getId(), con);
    }

    return deleteBoCount(workflowHistoryPattern, con);
  }

  /**
   * Logs any SQLException or StatusException and returns null, so a failed lookup looks the same
   * as a missing entry.
   */
  public WorkflowHistory findByIdOrNull(Long id, Connection con) {
    try {
      return findById(id, con);
    } catch (SQLException | StatusException e) {
      Logger.logException(e);
    }
    return null;
  }

  /**
   * Find {@link WorkflowHistory} entries of the portfolios in the given organization with the
   * given status IDs.
   *
   * @param orgId the organization ID
   * @param statusIds the status IDs, or <code>null</code> to search for all portfolios within given
   *        organization
   *
   * @return a map that maps from portfolio ID to the list of history entries that belong to the
   *         matching portfolios, grouped by portfolio ID
   */
  public Map<Long, List<WorkflowHistory>> findGroupedByPortfolio(
      @NotNull Long orgId, int[] statusIds, Connection con) throws StatusException, SQLException {
    Objects.requireNonNull(orgId,
        "Cannot get workflow history entries for portfolios in org. OrgId is null.");
    WorkflowHistory qbeHistory = new WorkflowHistory();

    // A null or empty array adds no status condition, so every status of the organization's
    // portfolios matches.
    if (statusIds != null && statusIds.length > 0) {
      if (statusIds.length == 1) {
        // optimization: SQL IN query with one element is same as compare for equality
        qbeHistory.setWorkflPfStatusId(Long.valueOf(statusIds[0]));

      } else {
        try {
          // With two or more IDs the condition becomes a set, so duplicate status IDs collapse
          // into one.
          qbeHistory.setAttribute("workflPfStatusId", 12,
              ByteUtils.toIntSet(statusIds));
        } catch (BoException e) {
          throw new StatusException("Cannot set QBE pattern for "
              + "workflPfStatusId in WorkflowHistory: "
              + e.getMessage(), e);
        }
      }
    }

    WorkflPortfolio qbePortfolio = new WorkflPortfolio();
    qbePortfolio.setId(Long.valueOf(1L));
    WorkflPortfolio qbe = new WorkflPortfolio();
    qbe.setOrgId(orgId);
    qbe.setSelectListPattern(qbePortfolio);
    qbe.setEntityName("WorkflPortfolio");
    // The portfolioId condition is given as the WorkflPortfolio pattern built above, which carries
    // the organization ID.
    try {
      qbeHistory.setAttribute(
          "portfolioId", 12, qbe);
    } catch (BoException e) {
      throw new StatusException("Cannot set QBE pattern IN for "
          + "portfolioId in WorkflowHistory.", e);
    }
    List<WorkflowHistory> rawHistoryEntries = findByExample(qbeHistory, con);

    Map<Long, List<WorkflowHistory>> historyByPortfolio = new HashMap<>();

    // Entries without a portfolio ID are dropped. The map holds only portfolios that have at least
    // one entry, and no match gives an empty map. Each list keeps the order the query returned.
    for (WorkflowHistory entry : rawHistoryEntries) {
      Long portfolioId = entry.getPortfolioId();
      if (portfolioId == null) {
        continue;
      }
      List<WorkflowHistory> stepHistory =
          historyByPortfolio.computeIfAbsent(portfolioId, key -> new ArrayList<>());
      stepHistory.add(entry);
    }

    return historyByPortfolio;
  }

  /**
   * Find previous status of workflow with given portfolio.
   *
   * @param portfolioId
   *          the workflow portfolio ID
   * @return a list of previous status IDs
   * @throws StatusException 
   * @throws SQLException 
   */
  public List<Integer> findPreviousStatusIds(Long portfolioId, Connection con) throws StatusException, SQLException {
    if (portfolioId == null) {
      throw new StatusException("Cannot get old sttaus of portfolio. Portfolio ID is null.");
    }

    WorkflowHistory limitPattern = new WorkflowHistory();
    limitPattern.setWorkflPfStatusId(Long.valueOf(1L));

    WorkflowHistory pattern = new WorkflowHistory();
    pattern.setPortfolioId(portfolioId);
    // Newest entries come first.
    pattern.setOrderBy("dateCreated DESC");
    pattern.setLimitPattern(limitPattern);

    List<WorkflowHistory> results = findByExample(pattern, con);

    if (CollectionUtils.isNotEmpty(results)) {
      return results.stream()
          .map(r -> r.getWorkflPfStatusId().intValue())
          .collect(Collectors.toList());
    }

    // Returns null, not an empty list, when the portfolio has no history, so callers must check
    // for null.
    return null;
  }

  /**
   * Find the document history entries belonging to the workflow history entries matching the
   * given portfolio, step and status IDs.
   *
   * @param portfolio
   *          a workflow portfolio
   * @param step
   *          a workflow step, may be {@code null}
   * @param statusIds
   *          status IDs, may be {@code null}
   * @return a list of matching document history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  @NotNull
  public List<WorkflDocHistory> findDocumentHistory(
      WorkflPortfolio portfolio, WorkflowStep step, int[] statusIds, Connection con)
      throws StatusException, SQLException {
    List<WorkflowHistory> historyEntries = findByPortfolioAndStep(
        portfolio, step, statusIds, con);

    // Returns early so no document query is run with an empty ID list. The returned empty list is
    // immutable.
    if (historyEntries.isEmpty()) {
      return Collections.emptyList();
    }

    List<Long> historyIds = extractHistoryIds(historyEntries);
    return new WorkflowDocHistoryDao(context, session).findByHistoryIds(historyIds, con);
  }

  /**
   * Find the workflow step IDs of all history entries for the given {@link WorkflPortfolio
   * portfolio} and matching the given list of status IDs. If no entry exists, an empty list is
   * returned.
   *
   * @param portfolio
   *          a workflow portfolio
   * @param statusIds
   *          status IDs, may be {@code null}
   * @return a list of workflow step IDs of the matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  public List<Long> findHistoryIds(WorkflPortfolio portfolio, int[] statusIds, Connection con)
      throws StatusException, SQLException {
    List<WorkflowHistory> historyEntries = findByPortfolio(portfolio, statusIds, con);

    if (historyEntries.isEmpty()) {
      return Collections.emptyList();
    }

    // One element per history entry, in query order. Repeated step IDs are kept.
    return historyEntries.stream()
        .map(WorkflowHistory::getWorkflowStepId)
        .collect(Collectors.toList());
  }

  /**
   * Find the workflow history entries matching the given portfolio and the given list of status
   * IDs.
   *
   * @param portfolio
   *          a workflow portfolio, must not be {@code null}
   * @param statusIds
   *          status IDs, may be {@code null}
   * @return a list of matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  public List<WorkflowHistory> findByPortfolio(
      WorkflPortfolio portfolio, int[] statusIds, Connection con) throws StatusException,
      SQLException {
    return findByPortfolioAndStep(portfolio, null, statusIds, con);
  }

  /**
   * Find the workflow history entries matching the given portfolio and step.
   *
   * @param portfolio
   *          a workflow portfolio, must not be {@code null}
   * @param step
   *          a workflow step, may be {@code null}
   * @param statusIds
   *          status IDs, may be {@code null}
   * @return a list of matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  public List<WorkflowHistory> findByPortfolioAndStep(WorkflPortfolio portfolio,
      WorkflowStep step, int[] statusIds, Connection con) throws StatusException, SQLException {
    if (portfolio == null) {
      throw new StatusException("Cannot get workflow history entry. Workflow portfolio is null.");
    }
    WorkflowHistory historyPattern = new WorkflowHistory();
    historyPattern.setPortfolioId(portfolio.getId());

    // A null step adds no step condition, so all steps of the portfolio match.
    if (step != null) {
      historyPattern.setWorkflowStepId(step.getId());
    }

    // Passing null for the action IDs adds no action condition.
    return queryWithFilters(historyPattern, null, statusIds, con);
  }

  /**
   * Find the workflow history entries matching the given portfolio ID.
   *
   * @param portfolioId
   *          a workflow portfolio ID, must not be {@code null}
   * @return a list of matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  public List<WorkflowHistory> findByPortfolioId(Long portfolioId, Connection con)
      throws StatusException, SQLException {
    if (portfolioId == null) {
      throw new StatusException("Cannot get workflow history entry. "
          + "Workflow portfolio ID is null.");
    }
    WorkflowHistory historyPattern = new WorkflowHistory();
    historyPattern.setPortfolioId(portfolioId);

    return queryWithFilters(historyPattern, (int[]) null, null, con);
  }

  /**
   * Find the workflow history entries matching the given portfolio ID and user ID.
   *
   * @param portfolioId
   *          a workflow portfolio ID
   * @param userId
   *          user ID the history entries must belong to
   * @param statusIds
   *          status IDs, may be {@code null}
   * @param actionIds
   *          action IDs, may be {@code null}
   * @return a list of matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  @NotNull
  public List<WorkflowHistory> findByPortfolioAndUserId(
      Long portfolioId, Long userId, int[] actionIds, int[] statusIds, Connection con)
          throws StatusException, SQLException {
    if (portfolioId == null) {
      throw new StatusException("Cannot get workflow history entry for userIdId. "
          + "Workflow portfolio ID is null.");
    }
    WorkflowHistory historyPattern = new WorkflowHistory();
    historyPattern.setPortfolioId(portfolioId);
    historyPattern.setUserIdId(userId);

    return queryWithFilters(historyPattern, actionIds, statusIds, con);
  }

  /**
   * Find the workflow history entries matching the given portfolio ID and username.
   *
   * @param portfolioId
   *          a workflow portfolio ID
   * @param username
   *          username the history entries must belong to, case insensitive
   * @param statusIds
   *          status IDs, may be {@code null}
   * @param actionIds
   *          action IDs, may be {@code null}
   * @return a list of matching history entries
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  @NotNull
  public List<WorkflowHistory> findByPortfolioAndUsername(
      Long portfolioId, String username, int[] actionIds, int[] statusIds, Connection con)
          throws StatusException, SQLException {
    if (portfolioId == null) {
      throw new StatusException("Cannot get workflow history entry for username. "
          + "Workflow portfolio ID is null.");
    }

    if (username == null) {
      throw new StatusException("Cannot get workflow history entry. Username is null.");
    }
    WorkflowHistory historyPattern = new WorkflowHistory();
    historyPattern.setPortfolioId(portfolioId);
    // The pattern always holds the lower-case form of the name, whatever case the caller passes.
    historyPattern.setUserName(username.toLowerCase());

    return queryWithFilters(historyPattern, actionIds, statusIds, con);
  }

  /**
   * Adds optional status and action conditions to a pattern that must already carry a portfolio
   * ID. This means no query here can span all portfolios.
   */
  private final List<WorkflowHistory> queryWithFilters(
      WorkflowHistory historyPattern, int[] actionIds, int[] statusIds, Connection con)
          throws StatusException, SQLException {

    if (historyPattern == null) {
      throw new StatusException("Cannot get workflow history entry for username. "
          + "Workflow history pattern is null.");
    }

    if (historyPattern.getPortfolioId() == null) {
      throw new StatusException("Cannot get workflow history entry for username. "
          + "Workflow portfolio ID in workflow history pattern is null.");
    }
    // When the set is empty, no status condition is added.
    Set<Integer> statusIdSet = ByteUtils.toIntSet(statusIds);

    if (!statusIdSet.isEmpty()) {
      try {
        historyPattern.setAttribute(
            "workflPfStatusId", 12, statusIdSet);
      } catch (BoException e) {
        throw new StatusException("Cannot set QBE pattern for "
            + "workflPfStatusId in WorkflowHistory: "
            + e.getMessage(), e);
      }
    }
    // When the set is empty, no action condition is added.
    Set<Integer> actionTypeIdSet = ByteUtils.toIntSet(actionIds);

    if (!actionTypeIdSet.isEmpty()) {
      try {
        historyPattern.setAttribute("wflActionTypeId",
            12, actionTypeIdSet);
      } catch (BoException e) {
        throw new StatusException("Cannot set QBE pattern for "
            + "wflActionTypeId in WorkflowHistory: "
            + e.getMessage(), e);
      }
    }

    return findByExample(historyPattern, con);
  }

  /**
   * Find the user ID of the first history entry matching the given {@link WorkflPortfolio
   * portfolioId} and {@link WorkflowStep stepId}.
   *
   * @param portfolioId
   *          a workflow portfolio ID
   * @param stepId
   *          a workflow step ID
   * @return the user ID of the matching entry, or {@code null} if no entry exists
   *
   * @throws StatusException
   *           if any error occurs
   * @throws SQLException
   */
  public Long findLatestEntryId(Long portfolioId, Long stepId, Connection con)
      throws SQLException, StatusException {
    if (portfolioId == null) {
      throw new StatusException("Cannot get workflow history entry. Workflow portfolio ID is null.");
    }
    if (stepId == null) {
      throw new StatusException("Cannot get workflow history entry. Workflow step ID is null.");
    }

    WorkflowHistory limitPattern = new WorkflowHistory();
    limitPattern.setUserIdId(Long.valueOf(1L));

    // No order is set on this pattern, so the entry used below is whichever row the query returns
    // first.
    WorkflowHistory historyPattern = new WorkflowHistory();
    historyPattern.setPortfolioId(portfolioId);
    historyPattern.setWorkflowStepId(stepId);
    historyPattern.setLimitPattern(limitPattern);
    historyPattern.prepareSelect();

    List<WorkflowHistory> results = findByExample(historyPattern, con);

    if (results.isEmpty()) {
      return null;
    }

    // Returns the entry's user ID, not its own ID, and this may itself be null.
    return results.get(0).getUserIdId();
  }

  /**
   * Writes one history row from the portfolio's current organization, template, step and
   * transaction, stamped with the current time. The status comes from the caller, not from the
   * portfolio.
   */
  public void insertFromPortfolio(WorkflPortfolio portfolio, int wflPfStatusId, Connection con)
      throws SQLException, StatusException {
    if (portfolio == null) {
      throw new StatusException("Cannot create a workflow history entry. WorkflowPortfolio is null.");
    }
    WorkflowHistory h = new WorkflowHistory();
    h.setOrgId(portfolio.getOrgId());
    h.setDateCreated(new Date());
    h.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
    h.setWorkflowStepId(portfolio.getWorkflPfStepId());
    h.setPortfolioId(portfolio.getId());
    h.setTransactionId(portfolio.getTransactionId());
    h.setWorkflPfStatusId(Long.valueOf(wflPfStatusId));
    try {
      upsertBo(h, con);
    } catch (BoException e) {
      throw new StatusException("Cannot insert entry in WorkflowHistory: "
          + e.getMessage(), e);
    }
  }

  /**
   * The ids of the history entries, in their order.
   */
  private static List<Long> extractHistoryIds(List<WorkflowHistory> historyEntries) {
    return historyEntries.stream().map(WorkflowHistory::getId).collect(Collectors.toList());
  }
}
