package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

/*
 * State table recording changes to portfolio signers
 */
@SuppressWarnings("serial")
public class WflPfSgnrChange extends Entity {


	private static final long serialVersionUID = 20211019001L;

	private static final String	attributeNames[] = { "wflPfStepSignerId", "workflPfStepId", "workflSignerTypeId",
			"wrkflSgnrPatternId", "portfolioId", "signerName", "signerFirstName", "signerLastName", "signerTitle",
			"userGroupId", "genericUserGroupId", "extUserGroup",
			"userIdId", "extUserName", "emailAddress", "mobilePhoneNr",
			"isSubstitute", "isExtern", "isDelegate", "isPlaceholder",
			"active", "contactEmailAddr", "wflPfSgnrChgRefId", "dateChanged", "changedBy" };

	/* DB columns */
	private Long wflPfStepSignerId;
	private Long workflPfStepId;
	private Long workflSignerTypeId;
	private String signerPattern;
	private Long portfolioId; 
	private Long userGroupId; 
	private Long genericUserGroupId; 
	private Boolean active; 
	private Long wflPfSgnrChgRefId; 
	private Long changedBy;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * @param wflPfStepSignerId the wflPfStepSignerId to set
	 */
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}

	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}

	/**
	 * @param workflPfStepId the workflPfStepId to set
	 */
	public void setWflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		setWflPfStepId(workflPfStepId);
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	/**
	 * The time of the change (column dateChanged).
	 */
	public void setChangedDate(Date changedDate) {
		setDateChanged(changedDate);
	}

	/**
	 * @return the workflSignerTypeId
	 */
	public Long getWorkflSignerTypeId() {
		return workflSignerTypeId;
	}

	/**
	 * @return the signerPattern
	 */
	public String getSignerPattern() {
		return signerPattern;
	}

	/**
	 * @return the portfolioId
	 */
	public Long getPortfolioId() {
		return portfolioId;
	}

	/**
	 * @return the userGroupId
	 */
	public Long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * @return the genericUserGroupId
	 */
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() {
		return active;
	}

	/**
	 * @param wflPfSgnrChgRefId the wflPfSgnrChgRefId to set
	 */
	public void setWflPfSgnrChgRefId(Long wflPfSgnrChgRefId) {
		this.wflPfSgnrChgRefId = wflPfSgnrChgRefId;
	}

	public Long getWflPfSgnrChgRefId() {
		return wflPfSgnrChgRefId;
	}

	/**
	 * @param changedBy the changedBy to set
	 */
	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

	public Long getChangedBy() {
		return changedBy;
	}
	
}
