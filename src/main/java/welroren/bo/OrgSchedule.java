/*
 * Entity recording, per organization, whether a named server process schedule is switched on.
 * validate requires orgId and processName and caps processName and serverProcess at 255
 * characters; description is declared without a field here. isEnabled and setEnabled are aliases
 * for the active flag.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A server schedule as switched on or off for one organization.
 */
public class OrgSchedule extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Boxed, so it has three states: true, false, or null when never set.
	 */
	private Boolean active;
	private Long orgId;
	private String processName;
	private String serverProcess;

	private static final String[] attributeNames = {
		"active",
		"orgId",
		"processName",
		"serverProcess",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Both required checks run first, then the length checks.
		checkRequired("orgId", getOrgId());
		checkRequired("processName", getProcessName());
		checkMaxLength("processName", processName, 255);
		checkMaxLength("serverProcess", serverProcess, 255);
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getServerProcess() {
		return serverProcess;
	}

	public void setServerProcess(String serverProcess) {
		this.serverProcess = serverProcess;
	}

	/**
	 * Whether the schedule is switched on for the organization; the same as {@link #getActive()}.
	 */
	public Boolean isEnabled() {
		return getActive();
	}

	/**
	 * Goes through setActive rather than the field, so a subclass override of setActive also
	 * applies here.
	 */
	public void setEnabled(Boolean enabled) {
		setActive(enabled);
	}
}
