/*
 * Holds four nullable attributes as an Entity subclass: an org id, a signer type code, and the ids
 * of a workflow action and a workflow context, each with a plain getter and setter. defAttributes
 * hands the base class the names of these attributes, and validate accepts any combination of
 * values.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A signer of a workflow step pattern.
 */
public class WrkflSgnrPattern extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long orgId;
	private Integer signerType;
	private Long workflowActionId;
	private Long workflowContextId;

	/**
	 * Each entry equals the name of one field above, so a field added to the class needs its name
	 * added here as well.
	 */
	private static final String[] attributeNames = {
		"orgId",
		"signerType",
		"workflowActionId",
		"workflowContextId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Nothing is checked, so an object with every attribute null passes validation.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getSignerType() {
		return signerType;
	}

	public void setSignerType(Integer signerType) {
		this.signerType = signerType;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
}
