/*
 * Entity for a server schedule: the process and method to run, a start date, timeouts and lock
 * limits, concurrency flags, alert and success-mail options, the last result, and an array of
 * SchedulePeriod entries. validate caps note at 4000 characters and processMethod, result and
 * serverProcess at 255, and requires nothing. alertAdmin and periods are held on the object but
 * are not declared attributes, while name, description and alertEnabled are. alertEnabled has two
 * getters that read the same field.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A server schedule: a background process run at the times of its periods, with the admin alerted on failure.
 */
public class Schedule extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean active;
	private AlertAdmin alertAdmin;
	/**
	 * checkConcurrent and checkConcurrentRuns are two separate declared flags; nothing in this
	 * class links them.
	 */
	private Boolean checkConcurrent;
	private Boolean checkConcurrentRuns;
	/**
	 * An Integer, while timeout and maxLockMinutes are Long; none of the three is range-checked,
	 * so zero, negative and null values pass validate.
	 */
	private Integer conflictTimeout;
	private Long maxLockMinutes;
	private String note;
	private Long orgId;
	/**
	 * Stored and returned as the same array; null and empty are both allowed, as validate does not
	 * look at it.
	 */
	private SchedulePeriod[] periods;
	private String processMethod;
	/**
	 * Capped at 255 characters, unlike note, which gets 4000.
	 */
	private String result;
	private Boolean sendSuccessMail;
	private String serverProcess;
	/**
	 * java.util.Date is mutable, and this field stores the caller's object without copying.
	 */
	private Date startDate;
	private Long timeout;

	private static final String[] attributeNames = {
		"active",
		"checkConcurrent",
		"checkConcurrentRuns",
		"conflictTimeout",
		"maxLockMinutes",
		"note",
		"orgId",
		"processMethod",
		"result",
		"sendSuccessMail",
		"serverProcess",
		"startDate",
		"timeout",
		"name",
		"description",
		"alertEnabled"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("note", note, 4000);
		checkMaxLength("processMethod", processMethod, 255);
		checkMaxLength("result", result, 255);
		checkMaxLength("serverProcess", serverProcess, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public AlertAdmin getAlertAdmin() {
		return alertAdmin;
	}

	public void setAlertAdmin(AlertAdmin alertAdmin) {
		this.alertAdmin = alertAdmin;
	}

	public Boolean getCheckConcurrent() {
		return checkConcurrent;
	}

	public void setCheckConcurrent(Boolean checkConcurrent) {
		this.checkConcurrent = checkConcurrent;
	}

	public Boolean getCheckConcurrentRuns() {
		return checkConcurrentRuns;
	}

	public void setCheckConcurrentRuns(Boolean checkConcurrentRuns) {
		this.checkConcurrentRuns = checkConcurrentRuns;
	}

	public Integer getConflictTimeout() {
		return conflictTimeout;
	}

	public void setConflictTimeout(Integer conflictTimeout) {
		this.conflictTimeout = conflictTimeout;
	}

	public Long getMaxLockMinutes() {
		return maxLockMinutes;
	}

	public void setMaxLockMinutes(Long maxLockMinutes) {
		this.maxLockMinutes = maxLockMinutes;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public SchedulePeriod[] getPeriods() {
		return periods;
	}

	public void setPeriods(SchedulePeriod[] periods) {
		this.periods = periods;
	}

	public String getProcessMethod() {
		return processMethod;
	}

	public void setProcessMethod(String processMethod) {
		this.processMethod = processMethod;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Boolean getSendSuccessMail() {
		return sendSuccessMail;
	}

	public void setSendSuccessMail(Boolean sendSuccessMail) {
		this.sendSuccessMail = sendSuccessMail;
	}

	public String getServerProcess() {
		return serverProcess;
	}

	public void setServerProcess(String serverProcess) {
		this.serverProcess = serverProcess;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Long getTimeout() {
		return timeout;
	}

	public void setTimeout(Long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Declared after the accessors above but listed in attributeNames like the other fields.
	 */
	private Boolean alertEnabled;

	/**
	 * Returns Boolean, and the JavaBeans convention allows the is prefix only for primitive
	 * boolean, so getAlertEnabled below is the bean-style getter for the same field.
	 */
	public Boolean isAlertEnabled() {
		return alertEnabled;
	}

	public void setAlertEnabled(Boolean alertEnabled) {
		this.alertEnabled = alertEnabled;
	}

	public Boolean getAlertEnabled() {
		return alertEnabled;
	}
}
