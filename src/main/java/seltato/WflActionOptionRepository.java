package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowStep;

/**
 * Implements DB handling (CRUD) for WflActionOption.
 */
public class WflActionOptionRepository extends BusinessLogic<WflActionOption> {
  /**
   * Creates a new WflActionOption instance.
   * @param appContext context fur current application instance
   * @param threadObj dedicated thread for a specific request
   */
  public WflActionOptionRepository(AppContext appContext, SecAppServerThread threadObj) {
    super(appContext, threadObj);
  }

  @Override
  protected WflActionOption newBo() {
    return new WflActionOption();
  }

  /**
   * Retrieves all WflActionOptions with the given WorkflowActionId. If there are multiple options
   * the default option is in the first place of the list if exists (otherwise random).
   * @param workflowActionId WorkflowActionId
   * @param connection sql connection
   * @return all WflActionOptions for the given workflowActionId
   */
  @NotNull
  public List<WflActionOption> findByWorkflowActionId(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    // IllegalAccessError is an Error, not an Exception. Callers' catch (Exception) blocks
    // therefore do not intercept the IllegalAccessError thrown by the getters below.
    Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");

    // The example carries only the action id, so every option of that action matches, whatever its
    // action type, signature approval or access type.
    WflActionOption option = new WflActionOption();
    option.setWorkflowActionId(workflowActionId);
    // Sorting dfltAlternative in descending order puts the row with the largest value first.
    // Callers that take element 0 or the first access type rely on this order to prefer the
    // default option.
    option.setOrderBy("dfltAlternative DESC");
    return this.findByExample(option, connection);
  }

  /**
   * The distinct action type ids of the options of the given workflow action, default option first.
   */
  @NotNull
  public List<Long> getActionIds(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    return findByWorkflowActionId(workflowActionId, connection).stream()
        .map(WflActionOption::getWflActionTypeId)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Retrieves the preferred WflActionOption for each of the given Steps.
   * If there are multiple options for a step the preferred option is the one
   * in the first place of the list if exists (otherwise random).
   * @param workflowSteps List of workflow steps
   * @param connection sql connection
   * @return the preferred WflActionOption per workflow step
   */
  public Map<WorkflowStep, WflActionOption> findOptionsByWorkflowSteps(List<WorkflowStep> workflowSteps, Connection connection) throws SQLException {
    Objects.requireNonNull(workflowSteps, "Can't get WflActionOptions For WorkflowAction because workflowSteps is null");
    Map<WorkflowStep, WflActionOption> options = new HashMap<>();
    // One query is issued per step, so n steps cost n queries on the same connection.
    for(var step : workflowSteps) {
      WflActionOption option = new WflActionOption();
      option.setWorkflowActionId(step.getWorkflowActionId());
      option.setOrderBy("dfltAlternative DESC");
      var stepOptions = this.findByExample(option, connection);
      // A step whose action has no options makes get(0) throw IndexOutOfBoundsException, and no
      // map is returned. A step that occurs twice by WorkflowStep.equals leaves a single entry.
      options.put(step, stepOptions.get(0));
    }
    return options;
  }

  /**
   * Retrieves all WflActionOptions.
   * @param conn sql connection
   * @return all WflActionOptions
   */
  @NotNull
  public List<WflActionOption> findAll(Connection conn) throws SQLException {
    return loadAll(conn);
  }

  /**
   * Deletes all except one WflActionOption with the given WorkflowActionId.
   * The WflActionOption to keep us defined by given WflActionTypeId and given SigApprovalId.
   * @param workflowActionId WorkflowActionId
   * @param actionTypeIdToKeep the type id to keep
   * @param sigApprovalTypeIdToKeep the sig approval type id to keep
   * @param connection sql connection
   * @return the amount of deleted options
   * @throws StatusException error deleting one of the WflActionOptions
   */
  public long deleteOthersKeepingActionTypeAndSigApproval(
      @NotNull Long workflowActionId, @NotNull Long actionTypeIdToKeep, @NotNull Long sigApprovalTypeIdToKeep, @NotNull Connection connection)
          throws StatusException, SQLException {
    Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
    Objects.requireNonNull(actionTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because actionTypeIdToKeep is null");
    Objects.requireNonNull(sigApprovalTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because sigApprovalTypeIdToKeep is null");

    // The full list is read first so the option to keep can be confirmed before anything is
    // deleted. If that option is absent, no row is removed.
    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    if (actionOptions.stream().anyMatch(option ->
        option.getWflActionTypeId().equals(actionTypeIdToKeep) && option.getSigApprovalId().equals(sigApprovalTypeIdToKeep))) {
      Logger.logVerbose("Deleting all other WflActionOptions of WorkflowActionId "
          + workflowActionId + " and only keep the option with ActionTypeId " + actionTypeIdToKeep
          + " and SigAppovTypeId " + sigApprovalTypeIdToKeep + ".");

      // Rows are deleted one at a time on the given connection. A StatusException partway through
      // leaves the earlier deletions executed, unless the caller rolls back the connection.
      for(WflActionOption option : actionOptions) {
        // Keep the option with the action type to keep
        if (option.getWflActionTypeId().equals(actionTypeIdToKeep)
            && option.getSigApprovalId().equals(sigApprovalTypeIdToKeep)) {
          Logger.logVerbose("Keeping WflActionOption: " + option);
          continue;
        }

        // Each row is matched by action id, action type, signature approval id and access type. Any delete
        // count other than exactly one aborts with StatusException.
        WflActionOption optionToDelete = new WflActionOption();
        optionToDelete.setWorkflowActionId(workflowActionId);
        optionToDelete.setWflActionTypeId(option.getWflActionTypeId());
        optionToDelete.setSigApprovalId(option.getSigApprovalId());
        optionToDelete.setAccessTypeId(option.getAccessTypeId());
        long deleted = this.deleteBoCount(optionToDelete, connection);
        if (deleted == 1) {
          Logger.logVerbose("Deleted WflActionOption: " + option);
        } else {
          // Shouldn't be possible!
          throw new StatusException("Error deleting WflActionOption " + option + ". The deleted count is " + deleted);
        }
      }

      // The result is derived from the list size, not counted: 4 options with one kept gives 3.
      return actionOptions.size() - 1;
    }

    // A missing option to keep is logged and reported as 0, not as an exception. Callers cannot
    // tell this apart from an action whose only option is the kept one.
    Logger.logError("Can't delete all other WflActionOptions of WorkflowActionId "
        + workflowActionId + " and only keep the option with ActionTypeId " + actionTypeIdToKeep
        + " and SigAppovTypeId " + sigApprovalTypeIdToKeep + " because this option doesn't exist.");
    for(WflActionOption option : actionOptions) {
      Logger.logVerbose("Existing WflActionOption: " + option);
    }
    return 0;
  }

  /**
   * Deletes all except one WflActionOption with the given WorkflowActionId.
   * Only the option with the given AccessTypeId will be kept.
   * @param workflowActionId WorkflowActionId
   * @param accessTypeIdToKeep the access type id to keep
   * @param connection sql connection
   * @return the amount of deleted objects
   * @throws StatusException error deleting one of the WflActionOptions
   */
  public long deleteOthersKeepingAccessType(@NotNull Long workflowActionId, @NotNull Long accessTypeIdToKeep, @NotNull Connection connection)
      throws StatusException, SQLException {
    Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
    Objects.requireNonNull(accessTypeIdToKeep, "Can't delete WflActionOptions Of WorkflowAction because accessTypeIdToKeep is null");

    // Here the option to keep is chosen by access type alone, so every option sharing that access
    // type survives.
    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    if (actionOptions.stream().anyMatch(option -> option.getAccessTypeId().equals(accessTypeIdToKeep))) {
      Logger.logVerbose("Deleting all other WflActionOptions of WorkflowActionId "
          + workflowActionId + " and only keep the option with AccessTypeId " + accessTypeIdToKeep + ".");

      // Deletions are counted as they happen. For example, access types 3, 3, 5 with 5 to keep
      // delete two rows and return 2.
      int deleteCount = 0;
      for(WflActionOption option : actionOptions) {
        // Keep the option with the access type to keep
        if (option.getAccessTypeId().equals(accessTypeIdToKeep)) {
          Logger.logVerbose("Keeping WflActionOption: " + option);
          continue;
        }

        // All four ids are set so the example matches only the row being deleted.
        WflActionOption optionToDelete = new WflActionOption();
        optionToDelete.setWorkflowActionId(workflowActionId);
        optionToDelete.setWflActionTypeId(option.getWflActionTypeId());
        optionToDelete.setSigApprovalId(option.getSigApprovalId());
        optionToDelete.setAccessTypeId(option.getAccessTypeId());
        long deleted = this.deleteBoCount(optionToDelete, connection);
        if (deleted == 1) {
          Logger.logVerbose("Deleted WflActionOption: " + option);
          deleteCount++;
        } else {
          // Shouldn't be possible!
          throw new StatusException("Error deleting WflActionOption " + option + ". The deleted count is " + deleted);
        }
      }

      return deleteCount;
    }

    // An absent access type deletes nothing and returns 0 after the existing options are logged.
    Logger.logError("Can't delete all other WflActionOptions of WorkflowActionId "
        + workflowActionId + " and only keep the options with AccessTypeId " + accessTypeIdToKeep + " because this option doesn't exist.");
    for(WflActionOption option : actionOptions) {
      Logger.logVerbose("Existing WflActionOption: " + option);
    }
    return 0;
  }

  /**
   * Deletes all WflActionOptions of the given WorkflowActionId except those with the given
   * WflActionTypeId and AccessTypeId. Nothing is deleted when no such option exists.
   * @return the amount of deleted options
   * @throws StatusException error deleting one of the WflActionOptions
   */
  public long deleteOthersKeepingActionTypeAndAccessType(@NotNull Long workflowActionId, @NotNull Long actionTypeIdToKeep,
      @NotNull Long accessTypeIdToKeep, @NotNull Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(workflowActionId, "Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    if (actionOptions.stream().noneMatch(option -> Objects.equals(option.getWflActionTypeId(), actionTypeIdToKeep)
        && Objects.equals(option.getAccessTypeId(), accessTypeIdToKeep))) {
      Logger.logError("Can't delete all other WflActionOptions of WorkflowActionId " + workflowActionId
          + " and only keep the option with ActionTypeId " + actionTypeIdToKeep + " and AccessTypeId "
          + accessTypeIdToKeep + " because this option doesn't exist.");
      return 0;
    }
    int deleteCount = 0;
    for (WflActionOption option : actionOptions) {
      if (Objects.equals(option.getWflActionTypeId(), actionTypeIdToKeep)
          && Objects.equals(option.getAccessTypeId(), accessTypeIdToKeep)) {
        continue;
      }
      WflActionOption optionToDelete = new WflActionOption();
      optionToDelete.setWorkflowActionId(workflowActionId);
      optionToDelete.setWflActionTypeId(option.getWflActionTypeId());
      optionToDelete.setSigApprovalId(option.getSigApprovalId());
      optionToDelete.setAccessTypeId(option.getAccessTypeId());
      long deleted = this.deleteBoCount(optionToDelete, connection);
      if (deleted != 1) {
        throw new StatusException("Error deleting WflActionOption " + option + ". The deleted count is " + deleted);
      }
      deleteCount++;
    }
    return deleteCount;
  }

  /**
   * Gets the WflSigApprovalTypeId for WorkflowAction.
   * Note: This method only works for WorkflowAction objects with exactly one WflActionOption!
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return the WflSigApprovalTypeId
   * @throws SQLException error reading the WflActionOption
   */
  @NotNull
  public Long getSigApprovalTypeId(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");

    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    // Options are first reduced to the first access type. An action with two access types and one
    // option per type therefore still passes the size check below.
    List<WflActionOption> filteredActionOptions = filterToSingleAccessType(actionOptions);
    if (filteredActionOptions.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    // Several options under the same access type still throw here; getSigApprovalTypeIds handles
    // that case.
    if (filteredActionOptions.size() != 1) {
      throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen. In this case getWorkflSigApprovalTypes should be called.");
    }

    Long sigApprovalId = filteredActionOptions.get(0).getSigApprovalId();
    Logger.logVerbose("Received SigApprovalId " + WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalId.intValue()) + " (" + sigApprovalId + ") for WorkflowActionId " + workflowActionId);
    return sigApprovalId;
  }

  /**
   * Gets the WflSigApprovalTypeIds for all WflActionOptions of the WorkflowAction.
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return list of WflSigApprovalTypeId
   * @throws SQLException  error reading the WflActionOptions
   */
  @NotNull
  public List<Long> getSigApprovalTypeIds(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");

    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    // The emptiness check runs before filtering. Filtering a non-empty list keeps at least the
    // options of the first access type, so the returned list is never empty.
    if (actionOptions.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    List<WflActionOption> filteredActionOptions = filterToSingleAccessType(actionOptions);
    // The first element comes from the first row of the dfltAlternative-ordered query.
    List<Long> sigApprovalIds = filteredActionOptions.stream().map(WflActionOption::getSigApprovalId).collect(Collectors.toList());
    Logger.logVerbose("Received SigApprovalIds " + sigApprovalIds.stream().map(x -> WorkflowAccessTypeDao.getAccessTypeKey(x.intValue())).collect(Collectors.joining(","))
        + " (" + sigApprovalIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ") for WorkflowActionId " + workflowActionId);
    return sigApprovalIds;
  }

  /**
   * Gets the WflActionTypeId for WorkflowAction.
   * Note: This method only works for WorkflowAction objects with exactly one WflActionOption!
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return the WflActionTypeId
   * @throws SQLException error reading the WflActionOption
   */
  @NotNull
  public Long getActionTypeId(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");

    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    // Same reduction to the first access type as in getSigApprovalTypeId.
    List<WflActionOption> filteredActionOptions = filterToSingleAccessType(actionOptions);
    if (filteredActionOptions.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    if (filteredActionOptions.size() != 1) {
      throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen. In this case getWorkflActionTypeIds should be called.");
    }

    Long actionTypeId = filteredActionOptions.get(0).getWflActionTypeId();
    Logger.logVerbose("Received ActionTypeId " + WorkflowActionTypeDao.getTypeName(actionTypeId.intValue())
        + " (" + actionTypeId + ") for WorkflowActionId " + workflowActionId);
    return actionTypeId;
  }

  /**
   * Gets the WflActionTypeId for all WflActionOptions of the WorkflowAction.
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return list of WflActionTypeId
   * @throws SQLException  error reading the WflActionOptions
   */
  @NotNull
  public List<Long> getActionTypeIds(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");

    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    if (actionOptions.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    List<WflActionOption> filteredActionOptions = filterToSingleAccessType(actionOptions);
    List<Long> actionTypeIds = filteredActionOptions.stream().map(WflActionOption::getWflActionTypeId).collect(Collectors.toList());
    Logger.logVerbose("Received ActionTypeIds " + actionTypeIds.stream().map(x -> WorkflowActionTypeDao.getTypeName(x.intValue())).collect(Collectors.joining(","))
        + " (" + actionTypeIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ") for WorkflowActionId " + workflowActionId);
    return actionTypeIds;
  }

  /**
   * Gets the access type for WorkflowAction.
   * Note: This method only works for WorkflowAction objects with exactly one access type!
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return the Access Type Id
   * @throws SQLException error reading the WflActionOption
   */
  @NotNull
  public Long getAccessTypeId(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");

    // distinct() collapses repeats, so options sharing one access type count once. Only a second,
    // different access type triggers the error below; no filtering to the first access type is
    // applied here.
    var accessTypeIds = this.findByWorkflowActionId(workflowActionId, connection).stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
    if (accessTypeIds.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    if (accessTypeIds.size() != 1) {
      throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen. In this case getWorkflAccessTypeIds should be called.");
    }

    Long accessTypeId = accessTypeIds.get(0);
    Logger.logVerbose("Received AccessTypeId " + WorkflowAccessTypeDao.getAccessTypeKey(accessTypeId.intValue()) + " (" + accessTypeId + ") for WorkflowActionId " + workflowActionId);
    return accessTypeId;
  }

  /**
   * Gets the WflAccessTypeIds for all WflActionOptions of the WorkflowAction.
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return list of WflAccessTypeId
   * @throws SQLException  error reading the WflActionOptions
   */
  @NotNull
  public List<Long> getAccessTypeIds(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeIds because workflowActionId is null");

    var actionOptions = this.findByWorkflowActionId(workflowActionId, connection);
    if (actionOptions.isEmpty()) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
          + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    // Distinct access types keep the order of first appearance; for example, rows with 3, 5, 3
    // give [3, 5].
    List<Long> accesTypeIds = actionOptions.stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
    Logger.logVerbose("Received AccessTypeIds " + accesTypeIds.stream().map(x -> WorkflowAccessTypeDao.getAccessTypeKey(x.intValue())).collect(Collectors.joining(","))
        + " (" + accesTypeIds.stream().map(Object::toString).collect(Collectors.joining(",")) + ") for WorkflowActionId " + workflowActionId);
    return accesTypeIds;
  }

  /**
   * Returns a list with WflActionOption filtered to a single access type.
   * The first access type found in the list is the one that is kept.
   * @param options list to filter
   * @return filtered list of WflActionOption with a single access type
   */
  @NotNull
  public static List<WflActionOption> filterToSingleAccessType(@NotNull List<WflActionOption> options) {
    // Give error when options is null
    Objects.requireNonNull(options, "Can't get filtered WflActionOption list because the given list is null");
    // Are multiple access type in the list?
    List<Long> accessTypeIds = options.stream().map(WflActionOption::getAccessTypeId).distinct().collect(Collectors.toList());
    // distinct() keeps encounter order, so the kept type is that of the first option. For example,
    // access types 3, 5, 3 keep the first and third options. An empty or single-type list is
    // returned as the same instance, not a copy.
    if (accessTypeIds.size() <= 1) {
      // At most ONE access type is in the list -> Nothing to do
      return options;
    }
    // There are MULTIPLE (different) access types in the list:
    // Filter list by the first access type.
    Long targetAccessTypeId = accessTypeIds.get(0);

    List<WflActionOption> filteredOptions = options.stream()
            .filter(x -> x.getAccessTypeId().equals(targetAccessTypeId))
            .collect(Collectors.toList());
    assert filteredOptions != null : "options list is null";
    return filteredOptions;
  }

  /**
   * Updates the given WflActionOption.
   * @param newData new action option containing all informations to update an existing entry
   * @param currentBo current action option info
   * @param connection SQL Connection
   * @throws StatusException WflActionOption does not exist
   * @throws SQLException Failed to update WflActionOption
   * @throws BoException BO related Exception
   */
  final void updateExisting(@NotNull WflActionOption newData, @NotNull WflActionOption currentBo, Connection connection) throws StatusException, SQLException, BoException {
    Objects.requireNonNull(newData, "Cannot update WflActionOption. Given WflActionOption must not be null.");
    Objects.requireNonNull(currentBo, "Cannot update WflActionOption. Given target must not be null.");

    // currentBo alone identifies the existing row. A missing row raises StatusException before
    // replaceBo runs, and newData may carry ids that differ from it.
    if (this.countRows(currentBo, connection) == 0) {
      throw new StatusException("Cannot update WflActionOption. "
          + "WflActionOption with WorkflowActionID " + currentBo.getWorkflowActionId()
          + ", WflActionTypeID " + currentBo.getWflActionTypeId()
          + ", SigApprovalID " + currentBo.getSigApprovalId()
          + " and AccessTypeID " + currentBo.getAccessTypeId()
          + " does not exist.");
    }

    this.replaceBo(newData, currentBo, connection);
  }

  /**
   * Updates the given WflActionOption.
   * @param option WflActionOption to update
   * @param connection SQL Connection
   * @throws StatusException WflActionOption does not exist
   * @throws SQLException Failed to update WflActionOption
   * @throws BoException BO related Exception
   */
  public void update(@NotNull WflActionOption option, Connection connection) throws StatusException, SQLException, BoException {
    Objects.requireNonNull(option, "Cannot update WflActionOption. Given WflActionOption must not be null.");

    // The lookup key is copied from the option itself, so the four ids of the matched row stay as
    // they are through this method.
    WflActionOption boToFind = new WflActionOption();
    boToFind.setWorkflowActionId(option.getWorkflowActionId());
    boToFind.setWflActionTypeId(option.getWflActionTypeId());
    boToFind.setSigApprovalId(option.getSigApprovalId());
    boToFind.setAccessTypeId(option.getAccessTypeId());

    // A missing row raises StatusException instead of letting replaceBo match nothing.
    if (this.countRows(boToFind, connection) == 0) {
      throw new StatusException("Cannot update WflActionOption. "
          + "WflActionOption with WorkflowActionID " + option.getWorkflowActionId()
          + ", WflActionTypeID " + option.getWflActionTypeId()
          + ", SigApprovalID " + option.getSigApprovalId()
          + " and AccessTypeID " + option.getAccessTypeId()
          + " does not exist.");
    }

    this.replaceBo(option, boToFind, connection);
  }

  /**
   * Inserts a new WflActionOption.
   * @param option WflActionOption to insert
   * @param connection SQL Connection
   * @throws StatusException WflActionOption already exists or one of its IDs is null
   * @throws SQLException Failed to insert WflActionOption
   * @throws LookupException Error looking up WflActionOption
   */
  public void insert(@NotNull WflActionOption option, Connection connection) throws StatusException, SQLException, LookupException {
    Objects.requireNonNull(option, "Cannot insert WflActionOption. Given WflActionOption must not be null.");

    // A duplicate means a row with the same four ids; other columns are not compared.
    WflActionOption existing = new WflActionOption();
    existing.setWorkflowActionId(option.getWorkflowActionId());
    existing.setWflActionTypeId(option.getWflActionTypeId());
    existing.setSigApprovalId(option.getSigApprovalId());
    existing.setAccessTypeId(option.getAccessTypeId());
    if (this.countRows(existing, connection) > 0) {
      throw new StatusException("Cannot insert WflActionOption. "
              + "WflActionOption already exists.");
    }

    // Null ids are rejected only after the duplicate check has queried the database.
    if (option.getWorkflowActionId() != null
            && option.getWflActionTypeId() != null
            && option.getSigApprovalId() != null
            && option.getAccessTypeId() != null) {
      this.insertNewBo(option, connection);
    } else {
      throw new StatusException("Cannot insert WflActionOption. "
              + "Neither WorkflowActionID, WflActionTypeID, SigApprovalID nor AccessTypeID can be null.");
    }
  }

  /**
   * Deletes a WflActionOption by WorkflowActionID, WflActionTypeID, SigApprovalID and AccessTypeID.
   * @param actionId WorkflowActionID
   * @param actionTypeId WflActionTypeID
   * @param sigApprovalId SigApprovalID
   * @param accessTypeId AccessTypeID
   * @param connection SQL connection
   * @throws StatusException No WflActionOption found with the given IDs
   * @throws SQLException Failed to delete WflActionOption
   * @throws LookupException Error deleting WflActionOption
   */
  public void delete(@NotNull Long actionId, @NotNull Long actionTypeId, @NotNull Long sigApprovalId, @NotNull Long accessTypeId, Connection connection)
          throws StatusException, SQLException, LookupException {
    Objects.requireNonNull(actionId, "Cannot delete WflActionOption. Given actionID must not be null.");
    Objects.requireNonNull(actionTypeId, "Cannot delete WflActionOption. Given actionTypeID must not be null.");
    Objects.requireNonNull(sigApprovalId, "Cannot delete WflActionOption. Given sigApprovalID must not be null.");
    Objects.requireNonNull(accessTypeId, "Cannot delete WflActionOption. Given accessTypeID must not be null.");

    WflActionOption boToFind = new WflActionOption();
    boToFind.setWorkflowActionId(actionId);
    boToFind.setWflActionTypeId(actionTypeId);
    boToFind.setSigApprovalId(sigApprovalId);
    boToFind.setAccessTypeId(accessTypeId);

    // Checking first turns a missing row into a StatusException rather than a delete of zero rows.
    if (this.countRows(boToFind, connection) == 0) {
      throw new StatusException("Cannot delete WflActionOption. "
              + "WflActionOption does not exist.");
    }

    this.deleteBo(boToFind, connection);
  }

  /**
   * Checks whether the WorkflowAction has more than one WflActionOption.
   * @param workflowActionId WorkflowActionId
   * @param connection SQL connection
   * @return true if there is more than one WflActionOption
   * @throws SQLException error reading the WflActionOptions
   */
  public boolean hasMultipleOptions(@NotNull Long workflowActionId, @NotNull Connection connection) throws SQLException {
    Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");

    WflActionOption option = new WflActionOption();
    option.setWorkflowActionId(workflowActionId);
    // All rows of the action are counted, not distinct access types, so two options sharing one
    // access type already count as multiple.
    long count = this.countRows(option, connection);
    // Zero rows is treated as inconsistent data and throws IllegalAccessError instead of returning
    // false.
    if (count == 0) {
      throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId "
              + workflowActionId + ". This should not happen -> DB is inconsistent.");
    }

    return count > 1;
  }

  /**
  * Checks whether one of the actions requires a signature approval.
  * @param workflowActionId WorkflowActionId
  * @param connection SQL connection
  * @return true if one of the configured approval requirements needs a signature
  * @throws SQLException error reading WflActionOption
  */
  public boolean hasSigApprovalRequirement(@NotNull Long workflowActionId, @NotNull Connection connection)
          throws SQLException {
    Objects.requireNonNull(workflowActionId, "Cannot check signature approval. WorkflowActionId is null.");

    // With no options, getSigApprovalTypeIds throws IllegalAccessError before the check below, so
    // that case never yields false. Only approval ids of the first access type are considered.
    List<Long> approvalRequirements = this.getSigApprovalTypeIds(workflowActionId, connection);
    if (CollectionUtils.isNullOrEmpty((Collection) approvalRequirements)) {
      return false;
    } else {
      // Any approval type other than 1 counts as a requirement
      return approvalRequirements.stream()
              .filter(Objects::nonNull)
              .anyMatch(x -> x.intValue() != 1);
    }
  }

  /**
  * Checks whether one of the actions is access protected.
  * @param workflowActionId WorkflowActionId
  * @param connection SQL connection
  * @return true if one of the configured access types is a protection
  * @throws SQLException error reading WflActionOption
  */
  public boolean hasAccessProtection(@NotNull Long workflowActionId, @NotNull Connection connection)
          throws SQLException {
    Objects.requireNonNull(workflowActionId, "Cannot check access protection. WorkflowActionId is null.");

    // With no options, getAccessTypeIds throws IllegalAccessError first. All distinct access types
    // are considered here, not just the first.
    List<Long> accessTypes = this.getAccessTypeIds(workflowActionId, connection);
    if (CollectionUtils.isNullOrEmpty((Collection) accessTypes)) {
      return false;
    } else {
      // Any access type other than 1 counts as a protection
      return accessTypes.stream()
              .filter(Objects::nonNull)
              .anyMatch(x -> x.intValue() != 1);
    }
  }
}
