/*
 * Holds one run of a schedule as an entity: planned, start and end times, the schedule and server
 * ids, and a details text that validate checks against 255 characters. The attribute "timestamp"
 * has no field of its own. Its accessors read and write startTime, so it and startTime are one
 * value under two names.
 */
package welroren.bo;

import java.sql.Timestamp;
import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A run of a schedule: when it was planned, started and ended, and its result.
 */
public class ScheduleLog extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String details;
	/**
	 * start and end are Date fields kept apart from startTime and endTime, so setting one of a
	 * pair leaves the other unchanged.
	 */
	private Date end;
	private Timestamp endTime;
	private Timestamp plannedTime;
	private Long scheduleId;
	private Long secPKIServerId;
	private Long serverId;
	private Date start;
	private Timestamp startTime;

	/**
	 * Lists ten names for nine fields, because "timestamp" is backed by startTime through
	 * getTimestamp and setTimestamp.
	 */
	private static final String[] attributeNames = {
		"details",
		"end",
		"endTime",
		"plannedTime",
		"scheduleId",
		"secPKIServerId",
		"serverId",
		"start",
		"startTime",
		"timestamp"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("details", details, 255);
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getPlannedTime() {
		return plannedTime;
	}

	public void setPlannedTime(Timestamp plannedTime) {
		this.plannedTime = plannedTime;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getSecPKIServerId() {
		return secPKIServerId;
	}

	public void setSecPKIServerId(Long secPKIServerId) {
		this.secPKIServerId = secPKIServerId;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	/** The time stamp of the run (column timestamp), which the runs are found and deleted by: its start. */
	public Timestamp getTimestamp() {
		return startTime;
	}

	/**
	 * Writes startTime, so calling setStartTime(a) and then setTimestamp(b) leaves getStartTime
	 * returning b.
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.startTime = timestamp;
	}
}
