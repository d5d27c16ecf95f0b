package seltato;

import welroren.bo.Schedule;

/**
 * Asks to run a server schedule once, now, independent of its periods.
 */
public class ScheduleRunRequest {

    /**
     * Held as set; the getter hands back this same object, never a copy.
     */
    private Schedule schedule;

    /**
     * @return The schedule to run.
     */
    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }
}
