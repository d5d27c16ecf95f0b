/*
 * Holds one log record: the severity level, text and thread name fixed at construction, a creation
 * time taken when the object is built, an immediate flag that defaults to false, and a set of
 * optional context values that start as null and are filled through setters. The Long logLevel
 * starts as a copy of the int level but changes only through its own setter, so after setLogLevel
 * the two can differ.
 */
package seltato;

import java.util.Date;

/**
 * One log record: level, text, thread and time, plus the optional context that the database and
 * Logstash log handlers store with it.
 */
public class LogMessage2 {

	/**
	 * Lower numbers are more severe, see {@link Logger}.
	 */
	private final int level;
	private final String message;
	private final String threadName;
	/**
	 * Set once, when the record is constructed; getTimestamp and getDateCreated both return this
	 * same Date instance.
	 */
	private final Date timestamp = new Date();
	/**
	 * Immediate records are written whatever the level and get no ERROR or WARNING prefix.
	 */
	private boolean immediate;

	/**
	 * Starts as the constructor's level boxed, e.g. level 3 gives 3L; setLogLevel replaces only
	 * this copy and leaves level as it was.
	 */
	private Long logLevel;
	/**
	 * Optional context values: each stays null until its setter is called, and none is checked or
	 * derived from another.
	 */
	private Long messageCode;
	private Long actionCodeTypeId;
	private Long userIdId;
	private Long dataProcessId;
	private Long idAffected;
	private String boAffected;
	private Long idAffected2;
	private String boAffected2;
	private Long orgId;
	private Long secStatus;

	public LogMessage2(int level, String message, String threadName) {
		this.level = level;
		this.message = message;
		this.threadName = threadName;
		this.logLevel = Long.valueOf(level);
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public String getThreadName() {
		return threadName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * The creation time, as stored with the record.
	 */
	public Date getDateCreated() {
		return timestamp;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
	}

	public Long getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Long logLevel) {
		this.logLevel = logLevel;
	}

	public void setMessageCode(Long messageCode) {
		this.messageCode = messageCode;
	}

	public Long getActionCodeTypeId() {
		return actionCodeTypeId;
	}

	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public void setDataProcessId(Long dataProcessId) {
		this.dataProcessId = dataProcessId;
	}

	public Long getIdAffected() {
		return idAffected;
	}

	public void setIdAffected(Long idAffected) {
		this.idAffected = idAffected;
	}

	public String getBoAffected() {
		return boAffected;
	}

	public void setBoAffected(String boAffected) {
		this.boAffected = boAffected;
	}

	public Long getIdAffected2() {
		return idAffected2;
	}

	public void setIdAffected2(Long idAffected2) {
		this.idAffected2 = idAffected2;
	}

	public String getBoAffected2() {
		return boAffected2;
	}

	public void setBoAffected2(String boAffected2) {
		this.boAffected2 = boAffected2;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSecStatus() {
		return secStatus;
	}
}
