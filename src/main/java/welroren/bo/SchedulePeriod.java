/*
 * Holds a period of a schedule as an entity: the schedule id, a start and an end given as day,
 * hour and minute, a duration and an interval. validate makes no checks, so nulls and any numbers
 * pass it. No field is derived from another, and this class enforces no range on days, hours or
 * minutes.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A period of a schedule: on which days and hours it runs, and at what interval.
 */
public class SchedulePeriod extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * duration, startDay and endDay are Long, while the hour, minute and interval fields are
	 * Integer, so an int literal such as setStartDay(5) does not compile and needs 5L.
	 */
	private Long duration;
	private Long endDay;
	private Integer endHour;
	private Integer endMin;
	private Integer interval;
	private Long scheduleId;
	private Long startDay;
	private Integer startHour;
	private Integer startMin;

	private static final String[] attributeNames = {
		"duration",
		"endDay",
		"endHour",
		"endMin",
		"interval",
		"scheduleId",
		"startDay",
		"startHour",
		"startMin"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Long getEndDay() {
		return endDay;
	}

	public void setEndDay(Long endDay) {
		this.endDay = endDay;
	}

	public Integer getEndHour() {
		return endHour;
	}

	public void setEndHour(Integer endHour) {
		this.endHour = endHour;
	}

	public Integer getEndMin() {
		return endMin;
	}

	public void setEndMin(Integer endMin) {
		this.endMin = endMin;
	}

	public Integer getInterval() {
		return interval;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getStartDay() {
		return startDay;
	}

	public void setStartDay(Long startDay) {
		this.startDay = startDay;
	}

	public Integer getStartHour() {
		return startHour;
	}

	public void setStartHour(Integer startHour) {
		this.startHour = startHour;
	}

	public Integer getStartMin() {
		return startMin;
	}

	public void setStartMin(Integer startMin) {
		this.startMin = startMin;
	}
}
