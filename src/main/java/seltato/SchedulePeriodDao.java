package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * Stores and reads the running periods of a schedule. Periods are always replaced as a whole set.
 */
public class SchedulePeriodDao extends BusinessLogic<SchedulePeriod> {
    
    public SchedulePeriodDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SchedulePeriod newBo() {
        return new SchedulePeriod();
    }

    /**
     * Replaces (stores) all schedule periods for a certain schedule.
     * 
     * @param schedule the schedule for that the schedule period shall be 
     *                  replaced
     * @param schedulePeriods the schedule periods (shall replace all existing 
     *                  schedule periods)
     * @param connection the connection to the database
     * 
     * @throws StatusException if the schedule ID is null
     * @throws SQLException if an SQL error occurs
     * @throws BoException if a schedule period could not be stored
     */
    public void replacePeriods(
            Schedule schedule,
            SchedulePeriodSet schedulePeriods,
            Connection connection) 
    throws 
    StatusException, 
    SQLException, 
    BoException {
        // get the ID of the schedule that shall be modified
        Long scheduleId = schedule.getId();
        // The check runs before anything is deleted, so a null ID leaves the stored periods
        // untouched.
        if (null == scheduleId) {
            throw new StatusException("Cannot replace the running periods, "
                    + "because schedule ID is null");
        }
        // delete all schedule periods that currently exist for that schedule
        SchedulePeriod scheduleSelector = new SchedulePeriod();
        scheduleSelector.setScheduleId(scheduleId);
        // Deletion runs before the inserts. If an upsert then fails, the old periods are already
        // gone unless the caller's transaction rolls back. An empty set leaves the schedule with
        // no periods.
        deleteBoCount(scheduleSelector, connection);
        // store the given schedule periods
        for (SchedulePeriod storePeriod : schedulePeriods) {
            // Each given period is modified to point at this schedule, overwriting any schedule ID
            // it carried.
            storePeriod.setScheduleId(scheduleId);
            upsertBo(storePeriod, connection);
        }
    }
    
    /**
     * Gets a list with the running periods for a certain Schedule.
     * 
     * @param scheduleId ID of the relevant schedule
     * @param connection the connection to the database
     * 
     * @return List with the running periods for a certain Schedule
     * 
     * @throws StatusException if scheduleId is null
     * @throws SQLException if an SQL error occurs
     */
    public List<SchedulePeriod> findBySchedule(Long scheduleId,
            Connection connection) 
    throws StatusException, SQLException {
        // Fails fast with StatusException rather than building an example without a schedule
        // restriction.
        if (scheduleId == null) {
            throw new StatusException("Cannot get schedule period list. "
                    + "Schedule ID is null.");
        }
        SchedulePeriod example = new SchedulePeriod();
        example.setScheduleId(scheduleId);
        return findByExample(example, connection);
    }
}
