package welroren.workflow.bo;

import seltato.WorkflowAccessTypeDao;
import seltato.WorkflowActionTypeDao;
import seltato.Entity;

@SuppressWarnings("serial")
public class WflActionOption extends Entity{

	private static final long serialVersionUID = 20240829001L;
	private static final String[]	attributeNames = { "workflowActionId", "wflActionTypeId",
			"sigApprovalId", "accessTypeId", "dfltAlternative" };
	
	
	/** identity /  reference to WorkflowAction */
	private Long workflowActionId;
	/** reference to WflActionType */
	private Long wflActionTypeId;
	/** reference to SigApproval */
	private Long sigApprovalId;
	/** reference to WorkflowAccessType */
	private Long accessTypeId;
	/** marks the default alternative */
	private Boolean dfltAlternative;

	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * This entity is not audited and, per the override below, not versioned.
	 */
	@Override
	public boolean isAuditable () {
		return false;
	}
	
	@Override
	public boolean isVersioned() {
		return false;
	}
	
	/**
	 * The key spans all four references. dfltAlternative is not part of it.
	 */
	@Override
	public String getKeyAttributes() {
		return "workflowActionId,wflActionTypeId,sigApprovalId,accessTypeId";
	}
	

	/**
	 * @return the workflowActionId
	 */
	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	/**
	 * @param workflowActionId the workflowActionId to set
	 */
	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	/**
	 * @return the wflActionTypeId
	 */
	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	/**
	 * @param wflActionTypeId the wflActionTypeId to set
	 */
	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	/**
	 * @return the sigApprovalId
	 */
	public Long getSigApprovalId() {
		return sigApprovalId;
	}

	/**
	 * @param sigApprovalId the sigApprovalId to set
	 */
	public void setSigApprovalId(Long sigApprovalId) {
		this.sigApprovalId = sigApprovalId;
	}

	/**
	 * @return the accessTypeId
	 */
	public Long getAccessTypeId() {
		return accessTypeId;
	}

	/**
	 * @param accessTypeId the accessTypeId to set
	 */
	public void setAccessTypeId(Long accessTypeId) {
		this.accessTypeId = accessTypeId;
	}

	/**
	 * @return the dfltAlternative
	 */
	public Boolean getDfltAlternative() {
		return dfltAlternative;
	}

	/**
	 * @param dfltAlternative the dfltAlternative to set
	 */
	public void setDfltAlternative(Boolean dfltAlternative) {
		this.dfltAlternative = dfltAlternative;
	}

	/**
	 * wflActionTypeId, sigApprovalId and accessTypeId must all be set before calling this, because
	 * each is unboxed with intValue and a null throws NullPointerException. The narrowing to int
	 * keeps only the low 32 bits of each id for the lookups. workflowActionId is concatenated
	 * directly, so it may be null.
	 */
	@Override
	public String toString() {
		String result ="workflowActionId: " + workflowActionId + " wflActionTypeId: " +
				WorkflowActionTypeDao.getTypeName(wflActionTypeId.intValue()) +
				" ("+ wflActionTypeId + ") sigApprovalId: " + 
				WorkflowAccessTypeDao.getAccessTypeKey(sigApprovalId.intValue()) + 
				" (" +sigApprovalId + ") accessId: " + 
				WorkflowAccessTypeDao.getAccessTypeKey(accessTypeId.intValue() ) + 
				" (" +accessTypeId+ ")";
		
		return result;
	}
	
	
	
}
