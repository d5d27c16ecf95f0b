/*
 * Associates a workflow context with a generic user group, keyed by both ids. As an
 * AccessAssociation it exposes the context as the first linked entity and the group as the second.
 */
package welroren.workflow.bo;

import seltato.Entity;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Connecting workflow context and group
 */
@SuppressWarnings("serial")
public class WflContextGrps extends AccessAssociation {

	private static final long serialVersionUID = 20210921001L;
	/**
	 * Only the two ids are listed as columns; the object fields are not.
	 */
	private static final String	attributeNames[] = { "workflowContextId", "genericUserGroupId" };

	private Long 				workflowContextId;
	private WorkflowContext		workflowContext;
	private Long 				genericUserGroupId;
	private GenericUserGroup	genericUserGroup;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String getKeyAttributes() {
		return "workflowContextId,genericUserGroupId";
	}
	
	/**
	 * Returns the context object field rather than looking the context up from workflowContextId.
	 */
	@Override
	public Entity getFirstAssociation() {
		return getWorkflowContext();
	}

	/**
	 * Returns the group object field in the same way, not a lookup by genericUserGroupId.
	 */
	@Override
	public Entity getSecondAssociation() {
		return getGenericUserGroup();
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	public void setGenericUserGroupId( Long genericUserGroupId ) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}
	
	public void setWorkflowContextId( Long workflowContextId ) {
		this.workflowContextId = workflowContextId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}
	
	public WorkflowContext getWorkflowContext() {
		return workflowContext;
	}
	
	
}
