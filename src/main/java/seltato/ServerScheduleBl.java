package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * Business logic for the server schedules: reading and changing a schedule and its periods,
 * starting and stopping it, and running it once on request.
 */
public class ServerScheduleBl extends BusinessLogic<Schedule> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public ServerScheduleBl(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected Schedule newBo() {
        return new Schedule();
    }

    /**
     * Loads a schedule together with its periods.
     *
     * @param id the ID of the schedule.
     * @param connection the connection to use.
     * @return the schedule.
     * @throws StatusException if there is no schedule with this ID.
     */
    public Schedule loadSchedule(Long id, Connection connection) throws SQLException, StatusException {
        Schedule schedule = findSchedule(id, connection);
        if (schedule == null) {
            throw new StatusException("There is no server schedule with the ID " + id + ".");
        }
        // The periods are read through the same connection as the schedule.
        List<SchedulePeriod> periods = new SchedulePeriodDao(context, null).findBySchedule(id, connection);
        schedule.setPeriods(periods.toArray(new SchedulePeriod[0]));
        return schedule;
    }

    /**
     * @return the schedule with this ID, without its periods.
     */
    public Schedule findSchedule(Long id, Connection connection) throws SQLException, StatusException {
        return findById(id, connection);
    }

    /**
     * @return the schedules that match the example.
     */
    public List<Schedule> findSchedules(Schedule example, Connection connection) throws SQLException {
        return findByExample(example, connection);
    }

    /**
     * @return the schedule with exactly this description, null if there is none.
     * @throws StatusException if several schedules have this description.
     */
    public Schedule findScheduleByDescription(String description, Connection connection) throws SQLException, StatusException {
        Schedule example = new Schedule();
        example.setDescription(description);
        List<Schedule> found = findByExample(example, connection);
        if (found.isEmpty()) {
            return null;
        }
        // No match returns null above; only several matches are an error.
        return getSingle(found, "description", description);
    }

    /**
     * Writes the values of {@code newSchedule} into the stored schedule {@code oldSchedule}.
     */
    public void updateSchedule(Schedule newSchedule, Schedule oldSchedule, Connection connection)
            throws StatusException, SQLException, BoException {
        // Only the ID of the old schedule is used as the condition; its other values do not limit
        // the update.
        Schedule where = new Schedule();
        where.setId(oldSchedule.getId());
        replaceBo(newSchedule, where, connection);
    }

    /**
     * Replaces the periods of a schedule.
     */
    public void updatePeriods(Connection connection, SchedulePeriodSet periods, Schedule schedule)
            throws StatusException, SQLException, BoException {
        new SchedulePeriodDao(context, null).replacePeriods(schedule, periods, connection);
    }

    /**
     * Marks the schedule active and starts its worker, which runs it in its periods.
     */
    public void startSchedule(Long id, Connection connection) throws StatusException, SQLException, BoException {
        // The active flag is written before the schedule is loaded, so the worker gets the
        // schedule already marked active.
        setActive(id, true, connection);
        Schedule schedule = loadSchedule(id, connection);
        SchedulePeriodSet periods = new SchedulePeriodSet();
        if (schedule.getPeriods() != null) {
            for (SchedulePeriod period : schedule.getPeriods()) {
                periods.add(period);
            }
        }
        // The worker is not kept here, so stopping it goes only through the active flag.
        new ScheduleThread(context, schedule, periods, String.valueOf(id), false);
    }

    /**
     * Marks the schedule inactive, so that its worker does not run it any more.
     */
    public void stopSchedule(Long id, Connection connection) throws StatusException, SQLException, BoException {
        // Only the stored flag changes; no running worker is touched here.
        setActive(id, false, connection);
    }

    private final void setActive(Long id, boolean active, Connection connection) throws StatusException, SQLException, BoException {
        // Only the active value is set, with the ID as the condition.
        Schedule values = new Schedule();
        values.setActive(Boolean.valueOf(active));
        Schedule where = new Schedule();
        where.setId(id);
        replaceBo(values, where, connection);
    }

    /**
     * Runs the schedule of the request once, now.
     *
     * @return status 0 if the schedule ran, else an error status with a message.
     */
    public TokenResponse runSchedule(ScheduleRunRequest request, Connection connection) throws StatusException {
        // The schedule and its periods come from the request as sent; nothing is loaded from the
        // database first.
        Schedule schedule = request.getSchedule();
        SchedulePeriodSet periods = new SchedulePeriodSet();
        if (schedule.getPeriods() != null) {
            for (SchedulePeriod period : schedule.getPeriods()) {
                periods.add(period);
            }
        }
        ScheduleThread thread = new ScheduleThread(context, schedule, periods, String.valueOf(schedule.getId()), true);
        // The result of this single run decides between status 0 and status 1.
        if (thread.runSchedule(true)) {
            return new TokenResponse(0, "Schedule '" + schedule.getDescription() + "' ran.");
        }
        return new TokenResponse(1, "Schedule '" + schedule.getDescription() + "' did not run.");
    }
}
