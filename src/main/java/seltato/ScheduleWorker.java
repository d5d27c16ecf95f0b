package seltato;

import java.util.Calendar;

import welroren.bo.SchedulePeriod;

/**
 * The thread that starts the runs of one schedule. It wakes up once per scheduler period and
 * runs the schedule when it is due: without periods every scheduler period, with periods only
 * inside one of the weekly time windows, at the interval of that window.
 */
public class ScheduleWorker extends Thread {

	private static final long MINUTE_MILLIS = 60L * 1000L;
	private static final int MINUTES_PER_DAY = 24 * 60;
	private static final int MINUTES_PER_WEEK = 7 * MINUTES_PER_DAY;

	private final ScheduleThread owner;
	private volatile SchedulePeriodSet periods;
	/**
	 * One minute until setPeriods gives a positive value.
	 */
	private volatile long schedulePeriodMillis = MINUTE_MILLIS;
	private volatile long lastRun;
	private volatile boolean shutdown;

	public ScheduleWorker(String name, ScheduleThread owner) {
		super(name);
		this.owner = owner;
		setDaemon(true);
	}

	/**
	 * @param periods the weekly time windows of the schedule; null or empty means always
	 * @param schedulePeriodMillis how often the worker checks whether the schedule is due
	 */
	public void setPeriods(SchedulePeriodSet periods, long schedulePeriodMillis) {
		this.periods = periods;
		// Zero or a negative value keeps the previous period, since Thread.sleep throws on a
		// negative time.
		if (schedulePeriodMillis > 0) {
			this.schedulePeriodMillis = schedulePeriodMillis;
		}
	}

	/**
	 * The time of the last run started by this worker in milliseconds, 0 before the first run.
	 */
	public long getLastRun() {
		return lastRun;
	}

	/**
	 * Ends the worker after the run in progress, if any.
	 */
	public void shutdown() {
		shutdown = true;
		interrupt();
	}

	@Override
	public void run() {
		while (!shutdown) {
			long now = System.currentTimeMillis();
			if (isDue(now)) {
				// Set before the run, so the interval counts from its start and a failed run still
				// counts as run.
				lastRun = now;
				try {
					owner.runSchedule(false);
				} catch (RuntimeException e) {
					Logger.logException(e, "Schedule run of " + getName() + " failed");
				}
			}
			try {
				Thread.sleep(schedulePeriodMillis);
			} catch (InterruptedException e) {
				// An interrupt without shutdown only starts the next check early.
				if (shutdown) {
					break;
				}
			}
		}
		Logger.logVerbose("Schedule worker " + getName() + " ended.");
	}

	private boolean isDue(long now) {
		SchedulePeriodSet windows = periods;
		if (windows == null || windows.isEmpty()) {
			// Due at the first check, then whenever a scheduler period has passed since the last
			// start.
			return lastRun == 0 || now - lastRun >= schedulePeriodMillis;
		}
		int minuteOfWeek = minuteOfWeek(now);
		for (SchedulePeriod period : windows) {
			if (contains(period, minuteOfWeek)) {
				// The window's interval is in minutes, e.g. 15 gives 900000 ms; null or zero falls
				// back to the scheduler period.
				long interval = period.getInterval() != null && period.getInterval().intValue() > 0
						? period.getInterval().intValue() * MINUTE_MILLIS
						: schedulePeriodMillis;
				if (lastRun == 0 || now - lastRun >= interval) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The minute of the week, counted from Sunday 00:00 (the days as Calendar numbers them, 1 for
	 * Sunday to 7 for Saturday).
	 */
	private static int minuteOfWeek(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return (c.get(Calendar.DAY_OF_WEEK) - 1) * MINUTES_PER_DAY + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * Whether the minute lies in the window of the period, from its start (inclusive) to its end
	 * (exclusive). A window whose end lies before its start runs over the end of the week.
	 */
	private static boolean contains(SchedulePeriod period, int minuteOfWeek) {
		int start = minuteOf(period.getStartDay(), period.getStartHour(), period.getStartMin());
		int end = minuteOf(period.getEndDay(), period.getEndHour(), period.getEndMin());
		// Equal start and end cover the whole week.
		if (start == end) {
			return true;
		}
		if (start < end) {
			return minuteOfWeek >= start && minuteOfWeek < end;
		}
		// Wraps over the week's end: Saturday 22:00 (9960) to Sunday 02:00 (120) holds minutes
		// 10000 and 60.
		return minuteOfWeek >= start || minuteOfWeek < end;
	}

	private static int minuteOf(Long day, Integer hour, Integer minute) {
		int d = day == null ? 1 : day.intValue();
		int h = hour == null ? 0 : hour.intValue();
		int m = minute == null ? 0 : minute.intValue();
		// floorMod keeps days outside 1..7 in the week, e.g. day 0 gives 8640, Saturday 00:00; a
		// null day counts as Sunday.
		return Math.floorMod((d - 1) * MINUTES_PER_DAY + h * 60 + m, MINUTES_PER_WEEK);
	}
}
