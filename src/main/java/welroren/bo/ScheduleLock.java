/*
 * Holds a schedule lock as an entity with three attributes: the schedule id, the server id and
 * when the lock was created.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The lock a server holds while it runs a schedule.
 */
public class ScheduleLock extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date created;
	private Long scheduleId;
	private Long serverId;

	private static final String[] attributeNames = {
		"created",
		"scheduleId",
		"serverId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * validate makes no checks, so a lock with null ids or a null created date passes it.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Long getServerId() {
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}
}
