/*
 * Reads and changes OrgSchedule rows. Most reads build an example holding the org ID plus an
 * optional server process or active flag and pass it to findByExample, while listSchedulesByFlag
 * spans every org. getSchedule loads a schedule by ID and rejects one from another org, and the
 * start, stop and run paths call it first. The AndRefresh variants flip the active flag and then
 * call DefaultSchedule.runForOrg on the same connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;

public class OrgScheduleDao extends BusinessLogic<OrgSchedule> {
  public OrgScheduleDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected OrgSchedule newBo() {
    return new OrgSchedule();
  }

  public OrgSchedule loadScheduleForProcess(String serverProcess, Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    // Unlike the requireNonNull checks elsewhere, a missing org or an empty server process is
    // reported as a checked StatusException.
    if (orgId == null) {
      throw new StatusException("Cannot get orgschedules for server process and org. OrgId is null.");
    }
    if (StringUtils.isEmpty(serverProcess)) {
      throw new StatusException("Cannot get orgschedules for server process and org. ServerProcess is null.");
    }
    OrgSchedule orgSchedule = new OrgSchedule();
    orgSchedule.setOrgId(orgId);
    orgSchedule.setServerProcess(serverProcess);

    List<OrgSchedule> schedules = findByExample(orgSchedule, dbConn);
    // Returns null when no schedule exists for the process and the single row when there is one.
    // It throws when two or more match; for example, three rows give "Found 3 orgschedules ...".
    if (schedules.isEmpty()) {
      Logger.logVerbose("Did not find an OrgSchedule for server process '" + serverProcess + "'.");
      return null;
    } else if (schedules.size() > 1) {
      throw new StatusException("Found " + schedules.size() + " orgschedules for server process '" + serverProcess
          + "' and org with ID '" + orgId + "'. Must be exactly 1!");
    }
    return schedules.get(0);
  }

  @NotNull
  public OrgSchedule getSchedule(@NotNull Long scheduleId, @NotNull Long orgId, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(scheduleId, "Cannot get orgschedule. OrgScheduleId is null.");
    Objects.requireNonNull(orgId, "Cannot get orgschedule. OrgId is null.");
    OrgSchedule schedule = findById(scheduleId, dbConn);
    // A schedule whose org ID is null or differs from the caller's org is rejected. A schedule ID
    // from another org therefore cannot be read, started, stopped or run through this method.
    if (schedule.getOrgId() != null && schedule.getOrgId().equals(orgId)) {
      return schedule;
    } else {
      throw new StatusException("OrgSchedule with ID '" + scheduleId + "' does not belong to orgh with ID '" + orgId + "'.");
    }
  }

  /**
   * Load the schedules for the given org.
   */
  @NotNull
  public List<OrgSchedule> listSchedules(Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    return listSchedulesFiltered(orgId, false, dbConn);
  }

  /**
   * Load the schedules for the given org, only the active/started ones if requested.
   */
  @NotNull
  public List<OrgSchedule> listSchedulesFiltered(Long orgId, boolean activeOnly, Connection dbConn)
      throws StatusException, SQLException {
    if (orgId == null) {
      throw new StatusException("Cannot load the list of org schedules. OrgId is null.");
    }
    OrgSchedule orgSchedule = new OrgSchedule();
    orgSchedule.setOrgId(orgId);
    // With activeOnly false, the active field stays null in the example, so active and inactive
    // schedules are both returned.
    if (activeOnly) {
      orgSchedule.setActive(Boolean.TRUE);
    }
    return findByExample(orgSchedule, dbConn);
  }

  /**
   * Loads all schedules, or only the active ones if requested.
   */
  public List<OrgSchedule> listSchedulesByFlag(boolean activeOnly, Connection dbConn)
      throws SQLException {
    // No org ID is set here, so the result covers the schedules of every org.
    OrgSchedule orgSchedule = new OrgSchedule();
    if (activeOnly) {
      orgSchedule.setActive(Boolean.TRUE);
    }
    return findByExample(orgSchedule, dbConn);
  }

  public void startOrgSchedule(Long scheduleId, Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    OrgSchedule osched = getSchedule(scheduleId, orgId, dbConn);
    OrgSchedule replaceWith = new OrgSchedule();
    // Only the active flag is set on the replacement, and the schedule loaded by getSchedule
    // serves as the match example for replaceBo.
    replaceWith.setActive(Boolean.TRUE);
    try {
      replaceBo(replaceWith, osched, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot start schedule with ID '" + scheduleId + "' in org with ID '"
          + orgId + "': " + ex.getMessage(), ex);
    }
  }

  public void startOrgScheduleAndRefresh(Long scheduleId, Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    startOrgSchedule(scheduleId, orgId, dbConn);
    // The refresh runs after the flag update and on the same connection, so it sees the updated
    // active flag even before a commit.
    DefaultSchedule.runForOrg(orgId, context, dbConn);
  }

  public void stopOrgSchedule(@NotNull Long scheduleId, @NotNull Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    OrgSchedule osched = getSchedule(scheduleId, orgId, dbConn);
    OrgSchedule replaceWith = new OrgSchedule();
    // Mirrors startOrgSchedule, with the flag set to false.
    replaceWith.setActive(Boolean.FALSE);
    try {
      replaceBo(replaceWith, osched, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot stop schedule with ID '" + scheduleId + "' in org with ID '"
          + orgId + "': " + ex.getMessage(), ex);
    }
  }

  public void stopOrgScheduleAndRefresh(@NotNull Long scheduleId, @NotNull Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    stopOrgSchedule(scheduleId, orgId, dbConn);
    DefaultSchedule.runForOrg(orgId, context, dbConn);
  }

  public void runSchedule(@NotNull Long scheduleId, @NotNull Long orgId, Connection dbConn) throws SQLException, StatusException {
    OrgSchedule schedule = getSchedule(scheduleId, orgId, dbConn);
    // Creates a new single-thread executor for each call. shutdown neither blocks nor cancels
    // tasks already handed to the executor, so the method can return while the run is still going.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    DefaultSchedule.submit(schedule, executor);
    executor.shutdown();
  }

  /**
   * Stores the values set in newValues (those that are not null) on the given stored schedule.
   */
  public void saveSchedule(@NotNull OrgSchedule newValues, @NotNull OrgSchedule schedule, Connection dbConn)
      throws DatabaseException2, StatusException, SQLException {
    // The merge is done on the result of copyBo rather than on schedule itself, with true passed
    // as the last argument of copyBoOptional; updateBo then writes the merged object.
    OrgSchedule updated = copyBo(schedule);
    copyBoOptional(newValues, updated, true);
    try {
      updateBo(updated, dbConn);
    } catch (LookupException e) {
      // LookupException is rewrapped as DatabaseException2 carrying the schedule ID, with 0 as its
      // second argument.
      throw new DatabaseException2("Cannot update org schedule " + schedule.getId() + ": " + e.getMessage(), 0, e);
    }
  }
}
