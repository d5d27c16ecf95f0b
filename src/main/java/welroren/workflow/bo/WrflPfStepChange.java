/*
 * Records one move of a workflow portfolio step as a bean on top of Entity: the step ids before
 * and after, who made the change and when, an action type, a link to an earlier change, and active
 * and processed flags. defAttributes reports the nine fields in declaration order, and validate
 * accepts any state.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A change of the current step of a workflow portfolio.
 */
public class WrflPfStepChange extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long actionTypeId;
	private Boolean active;
	private Long changedBy;
	private Date changedDate;
	private Long nextStepId;
	private Long prevChangeId;
	private Long previousStepId;
	private Boolean processed;
	private Long workflPfStepId;

	/**
	 * Each name matches one field of this class; defAttributes returns this array itself, so
	 * writing into it changes it for every instance.
	 */
	private static final String[] attributeNames = {
		"actionTypeId",
		"active",
		"changedBy",
		"changedDate",
		"nextStepId",
		"prevChangeId",
		"previousStepId",
		"processed",
		"workflPfStepId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

	public Date getChangedDate() {
		return changedDate;
	}

	public void setChangedDate(Date changedDate) {
		this.changedDate = changedDate;
	}

	public Long getNextStepId() {
		return nextStepId;
	}

	public void setNextStepId(Long nextStepId) {
		this.nextStepId = nextStepId;
	}

	public Long getPrevChangeId() {
		return prevChangeId;
	}

	public void setPrevChangeId(Long prevChangeId) {
		this.prevChangeId = prevChangeId;
	}

	public Long getPreviousStepId() {
		return previousStepId;
	}

	public void setPreviousStepId(Long previousStepId) {
		this.previousStepId = previousStepId;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
}
