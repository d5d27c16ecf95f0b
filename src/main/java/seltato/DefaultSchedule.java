package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Default schedules that are configured in the database and run for every organization.
 */
public abstract class DefaultSchedule {

  // process names of all default schedules
  private final static Set<String> processNames;
  /**
   * Keyed by process name and filled once in the static initializer. If two schedules shared a
   * process name, the later one in the array would replace the earlier one here.
   */
  private final static Map<String, DefaultSchedule> schedulesByName;

  /**
   * The process name links a default schedule to its OrgSchedule row in the database and to its
   * entry in schedulesByName.
   */
  protected final String processName;
  protected final String description;

  /**
   * Returns the org's OrgSchedule row only when the row exists, the schedule is enabled and the
   * row is active. Otherwise it logs a warning and returns null. A DAO failure is logged and then
   * treated like a missing row. A null schedule or orgId throws a NullPointerException.
   */
  @Nullable
  private static OrgSchedule findOrgSchedule(@NotNull DefaultSchedule Schedule, Long orgId, AppContext appCntx, Connection conn) {

    Objects.requireNonNull(Schedule, "Cannot get org schedule. Default schedule with server process name is null.");
    Objects.requireNonNull(orgId, "Cannot get org schedule. OrgId is null");

    OrgSchedule foundOrgSchedule = null;

    try {
      // load schedule matching process name
      foundOrgSchedule = BusinessLogicRegistry.getInstance(OrgScheduleDao.class).loadScheduleForProcess(Schedule.getProcessName(), orgId, conn);
    }
    catch (StatusException | SQLException e) {
      Logger.logException(e);
    }

    if(foundOrgSchedule == null) {
      //no OrgSchedule found, cannot run
      Logger.logWarning("Did not find an OrgSchedule instance for default schedule '" + Schedule +"' . Cannot run org schedule.");
      return null;
    }

    // Enabled is the subclass's licence check. Active is the per-org flag on the row, and a null
    // flag counts as inactive.
    if(!Schedule.isEnabled(appCntx)) {
      //Schedule is not enabled, cannot run
      Logger.logWarning("Default schedule '" + Schedule +"' is not enabled. Cannot run org schedule.");
      return null;
    }
    else if (!Boolean.TRUE.equals(foundOrgSchedule.getActive())) {
      //OrgSchedule is not active
      Logger.logWarning("Default schedule '" +Schedule + "' is not active. Will not run org schedule.");
      return null;
    }
    return foundOrgSchedule;
  }

  /**
   * Runs all default organization schedules for a given organization
   * @param orgId as Long
   * @param appCntx as AppContext
   * @param conn as Connection, DB connection used to fetch the schedules
   */
  public static void runForOrg(@NotNull Long orgId, AppContext appCntx, Connection conn) {
    runAllForOrg(orgId, appCntx, conn);
  }

  /**
   * Queries all default organization schedules, iteration over them, looks up found OrgSchedule and runs it without blocking other Threads
   * @param orgId as Long, specifies the organization
   * @param appCntx as AppContext
   * @param conn as Connection, DB connection used to fetch the schedules
   */
  private static void runAllForOrg(@NotNull Long orgId, AppContext appCntx, Connection conn) {
    // A new single-thread executor is made for each call. It runs this org's schedules one after
    // another on one background thread, in the HashMap's unspecified order.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    for (DefaultSchedule schedule : schedulesByName.values()) {
      // get the loaded default schedules and looks up the same from OrgSchedule Database-Table
      OrgSchedule foundOrgSchedule = findOrgSchedule(schedule, orgId, appCntx, conn);

      //if no OrgSchedule can be found, cannot run
      if(foundOrgSchedule == null) {
        continue; /// next iteration/schedule
      }
      // The lookups use the caller's connection on the calling thread. Only the run itself moves
      // to the executor.
      submit(foundOrgSchedule, executor);
    }
    // Shutdown only refuses new tasks. Queued schedules still run, and this method returns without
    // waiting for them.
    executor.shutdown();
  }

  /**
   * Submits OrgSchedule to the given executor without blocking
   * @param foundOrgSchedule as OrgSchedule, instance that is run by a Thread with the method runSchedule()
   * @param executor as ExecutorService, like SingleThreadExecutor
   */
  public static void submit(OrgSchedule foundOrgSchedule, ExecutorService executor) {
    // A null row is ignored, so callers can pass the result of findOrgSchedule straight in.
    if(null==foundOrgSchedule) {
      return;
    }

    Objects.requireNonNull(executor,"Can't run schedule because the executor service is null.");

    // The row's process name must match a schedule registered in the static initializer.
    DefaultSchedule schedule = schedulesByName.get(foundOrgSchedule.getProcessName());
    // This id is fixed per submission and ends up in the worker thread's name, so log lines can be
    // traced back to this submit call.
    String id = ObjectIds.createId();

    // Sends code that runs the defined schedule as a task to execute by another thread
    executor.submit(() -> {
      //thread naming
      String previoustThreadName = Thread.currentThread().getName();
      // The name is restored after the run, because the executor thread may be reused for the next
      // schedule.
      Thread.currentThread().setName("OrgSchedule-"+ObjectIds.createId()+">"+id);

      // The caller's connection is not passed in. The task takes its own context and connection on
      // the worker thread.
      AppContext appCntx = AppContext.getInstance(); //separate thread

      Connection conn = null;

      try {
        conn = appCntx.getConnection();

        // The request scope is set up before the run, so code called by runSchedule can find this
        // connection and an org session through the registry.
        SecPkiSessionRegistry.getInstance().initRequestScope();
        SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, conn);
        // The session carries no user, only the org id of the row.
        SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, new ProcessContext(null, foundOrgSchedule.getOrgId()));

        Logger.logVerbose("Start org default schedule '" + foundOrgSchedule.getProcessName() + "' for org " + foundOrgSchedule.getOrgId() + ".");
        AppContext.loadTablesCache(); // makes sure that the tablescache contains the cached table values

        // This is the method call that runs the schedule, might take a while
        schedule.runSchedule(foundOrgSchedule, appCntx, conn);

        // Everything this run wrote is committed only if runSchedule returns normally. Any
        // Exception rolls the work back.
        appCntx.commit(conn);
        SecPkiSessionRegistry.getInstance().getRequestScope().close();

      } catch (Exception e) {
        appCntx.rollback(conn, e);
      } finally {
        // The connection is released in every case, including after a rollback.
        appCntx.releaseConnection(conn);
      }
      Thread.currentThread().setName(previoustThreadName); //reset threadname
    });
  }

  /**
   * Checks for every organization whether all default organization schedules are configured in the database.
   * @param appContext as AppContext
   * @param conn as Connection
   */
  public static void checkAllOrgs(AppContext appContext, Connection conn) {
    try {
      Logger.logVerbose("Will check whether all default org schedules have been configured in the database.");
      // A null result means there are no organizations. An empty array skips the loop but still
      // logs the info message below.
      Long[] orgIds = new OrgDao(appContext,null).getAllOrgIds(conn);

      if (null==orgIds) {
        Logger.logWarning("There is no organization in the database. Cannot check whether all default org schedules have been configured in the database.");
      }
      else {
        // One DAO is shared by every org and every schedule.
        OrgScheduleDao dao = new OrgScheduleDao(appContext, null);
        Collection<DefaultSchedule> schedules = schedulesByName.values();
        for (Long orgId : orgIds) {
          for (DefaultSchedule schedule : schedules) {
            // The first exception from checkSchedule ends the whole loop. The remaining orgs and
            // schedules are skipped, and only a warning is logged.
            checkSchedule(schedule, orgId, dao, appContext, conn);
          }
        }
        Logger.logInfo("All default org schedules have been configured in the database.");
      }
    }
    catch (Exception e) {
      Logger.logWarning("Error during default user group check");
      Logger.logException(e);
    }
  }


  /**
   * Checks all default organization schedules for an organization and updates entries for this org in the db.
   * If there is no schedule inside the db for the org, a new one will be created and initialized.
   * @param orgId as Long
   * @param appContext as AppContext
   * @param conn as Connection, DB connection used to check for missing default schedules in org, to initialize them
   *  and to check if the schedule is enabled
   */
  public static void checkSchedulesForOrg(Long orgId, AppContext appContext, Connection conn) {
    try {
      Logger.logVerbose("Will check whether default org schedules exists for org ID '"+orgId+"'.");
      // The first failing schedule stops the checks for the remaining schedules of this org.
      OrgScheduleDao dao = new OrgScheduleDao(appContext, null);
      for (DefaultSchedule schedule : schedulesByName.values()) {
        checkSchedule(schedule, orgId, dao, appContext, conn);
      }
      Logger.logInfo("All default org schedules have been configured in the database for org ID '"+orgId+"'.");
    }
    catch (Exception e) {
      Logger.logWarning("Error during default org schedules check");
      Logger.logException(e);
    }
  }

  /**
   * Checks if the default org schedule exists for the given orgId and calls the schedule check method on it.
   * Inserts a new OrgSchedule instance into the orgs OrgSchedule DB Table if no OrgSchedule instance exists with the DefaultSchedules processname.
   *
   * @param schedule as DefaultSchedule
   * @param orgId as Long
   * @param dao as OrgScheduleDao
   * @param appContext as AppContext
   * @param conn as Connection
   * @throws ErrorCodeException
   * @throws StatusException if the schedule has no process name or could not be inserted
   * @throws SQLException
   */
  private static void checkSchedule(DefaultSchedule schedule, Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException {

    // A null orgId or null schedule is only logged and skipped. An empty process name throws
    // instead, because no row could ever be matched to it.
    if(orgId == null){
      Logger.logWarning("Org ID is null. Cannot check default org schedule "+ schedule);
      return;
    }
    if(schedule == null){
      Logger.logWarning("Default org schedule is null. Cannot check for org with ID '"+orgId+"'.");
      return;
    }
    if (StringUtils.isEmpty(schedule.getProcessName())) {
      throw new StatusException("Default org schedule "+schedule.getClass().getName()+" has not server process.");
    }
    // A schedule not enabled by licence gets no row, and checkForOrg is not called for it.
    if(!schedule.isEnabled(appContext)){
      Logger.logVerbose("Default org schedule " + schedule + " is not enabled by licence and cannot be checked for org '"
          + appContext.getOrgName(orgId, conn) + "' with ID '" + orgId + "'.");
    }
    else {
      OrgSchedule orgSchedule = new OrgSchedule();
      orgSchedule.setOrgId(orgId);
      orgSchedule.setProcessName(schedule.getProcessName());

      // Only the org id and the process name are set on the example object.
      Collection<OrgSchedule> orgSchedules = dao.findByExample(orgSchedule, conn);
      if (orgSchedules.isEmpty()) {
        // no schedule for this process in the org yet, insert an inactive one
        Logger.logInfo("Did not find an org schedule for server process '" + schedule.getProcessName() + "' in the database for org '"
            + appContext.getOrgName(orgId, conn) + "' with ID '" + orgId + "'.");
        OrgSchedule newSchedule = new OrgSchedule();
        newSchedule.setOrgId(orgId);
        newSchedule.setProcessName(schedule.getProcessName());
        newSchedule.setDescription(schedule.getDescription());
        // New rows start inactive. checkForOrg below starts or stops them from the org's
        // configuration.
        newSchedule.setActive(Boolean.FALSE);
        try {
          // BoException is wrapped, so callers only deal with StatusException and SQLException.
          dao.upsertBo(newSchedule, conn);
        }
        catch (BoException e) {
          throw new StatusException("Could not insert default org schedule '" + schedule + "' into database for org with ID '" + orgId + "': " + e.getMessage(), e);
        }
      }

      // This runs for existing and new rows alike, so configuration changes are applied again on
      // every check.
      schedule.checkForOrg(orgId, dao, appContext, conn);
    }
  }

  //Static initializer lists the default OrgSchedules and stores them in unmodifiable collections
  static {
    // Subclasses are constructed while DefaultSchedule is still initializing, so their
    // constructors must not use schedulesByName or processNames, which are still null. A schedule
    // missing from this array is never checked or run.
    DefaultSchedule[] schedules = {
        new LockInactiveSecSignIdUsersSchedule(),
        new DeleteInactiveSecSignIdProfilesSchedule(),
        new DeleteRemoteSigAccountsSchedule(),
        new DeleteExternalUserDataSchedule(),
        new DeleteRemoteSignatureHistorySchedule(),
        new DeleteFinishedPortfoliosSchedule(),
        new DeleteArchivedPortfoliosSchedule(),
        new SendSignerReminderEmailSchedule(),
        new SendMissingSignatureImageReminderSchedule(),
        new RemSigIdentExpirationWarning(),
        new UserCertificateExpirationWarning(),
        new PeriodicNotificationCheckSchedule(),
        new DeleteSecSignIdUsageHistorySchedule(),
        new DeleteTransactionHistorySchedule(),
        new DeleteExceededGraceSecSignIdsSchedule(),
        new DelegateInactiveUsersSchedule(),
        new DeactivateContingentPackagesJob()
    };

    Set<String> tmpNames = new HashSet<>();
    Map<String, DefaultSchedule> tmpSchedulesByName = new HashMap<>();

    for(DefaultSchedule schedule:schedules){
      // The name set and the map keys always hold the same process names.
      tmpNames.add(schedule.getProcessName());
      tmpSchedulesByName.put(schedule.getProcessName(), schedule);
    }

    // Only unmodifiable views escape this block, so the contents are fixed once the class is
    // initialized.
    processNames = Collections.unmodifiableSet(tmpNames);
    schedulesByName = Collections.unmodifiableMap(tmpSchedulesByName);
  }

  /**
   * Subclasses must pass a non-empty process name, or checkSchedule throws for every org.
   */
  protected DefaultSchedule(String processName, String description) {
    this.processName = processName;
    this.description = description;
  }

  /**
   * Checks if a schedule is enabled by licence
   * @param appContext as AppContext
   */
  protected abstract boolean isEnabled(AppContext appContext);

  /**
   * Checks if a schedule is active by org individual settings
   * @param orgId as Long
   * @param dao as OrgScheduleDao
   * @param appContext as AppContext
   * @param conn as Connection
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  protected abstract void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException;

  /**
   * Starts or stops the OrgSchedule of this process for the given org
   * @param enabled as boolean
   * @param orgId as Long
   * @param dao as OrgScheduleDao
   * @param conn as Connection
   * @throws StatusException
   * @throws SQLException
   */
  protected final void setScheduleEnabled(boolean enabled, Long orgId, OrgScheduleDao dao, Connection conn) throws StatusException, SQLException {
    // If the org has no row for this process, nothing is started or stopped.
    OrgSchedule schedule = dao.loadScheduleForProcess(getProcessName(), orgId, conn);
    if (schedule != null) {
      if (enabled) {
        dao.startOrgSchedule(schedule.getId(), orgId, conn);
      }
      else {
        dao.stopOrgSchedule(schedule.getId(), orgId, conn);
      }
    }
  }

  /**
   * Runs the schedule for the given org schedule
   * @param orgSchedule as OrgSchedule
   * @param appContext as AppContext
   * @param conn as Connection
   * @throws StatusException
   * @throws SQLException
   * @throws BoException
   * @throws ErrorCodeException
   */
  protected abstract void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException;

  /**
   * Gets a WorkflowConf instance
   * @param orgId as Long
   * @param appContext as AppContext
   * @throws StatusException
   */
  protected WorkflowConf getWorkflowConf(@NotNull Long orgId, AppContext appContext) throws StatusException {
    try {
      return SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(orgId);
    }
    catch (ErrorCodeException e) {
      // ErrorCodeException is rewrapped to fit the StatusException that subclass callers declare.
      throw new StatusException(e.getMessage(), e);
    }
  }

  /**
   * Gets a UserConfig instance
   * @param orgId as Long
   * @param appContext as AppContext
   * @throws StatusException
   */
  protected UserConfig getUserConfig(@NotNull Long orgId, AppContext appContext) throws StatusException {
    try {
      return SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(orgId);
    }
    catch (ErrorCodeException | SQLException e) {
      throw new StatusException(e.getMessage(), e);
    }
  }

  public String getProcessName() {
    return processName;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The log messages above print schedules through this, so they show the process name.
   */
  @Override
  public String toString() {
    return getProcessName();
  }

  /**
   * Defines an anonymous ServerSession with {@link #ProcessContext(UserId, Long)}
   */
  static class ProcessContext extends AbstractServerSession {

    /**
     * This session has a null user and carries only the org id. submit registers it for scheduled
     * runs.
     */
    protected ProcessContext(UserId userId, Long orgId) {
      super(userId, orgId);
    }

    /**
     * There is nothing to execute; the session only puts the org id into the request scope.
     */
    @Override
    protected void releaseConnection(Connection conn) throws ErrorCodeException { // anonymous Session doesn't need anything to be executed
    }

    @Override
    public int getType() {
      return 26;
    }

    @Override
    protected String getSessionName() {
      return null;
    }
  }
}
