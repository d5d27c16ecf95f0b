package welroren.workflow.bo;

import seltato.WorkflDocTmpltSetters;
import seltato.Entity;

/**
 * 
 * Administrators of a workflow template.
 * 
 */
@SuppressWarnings("serial")
public class WorkflAdmin extends Entity implements WorkflDocTmpltSetters {
	private static final long serialVersionUID = 20250724001L;
	private static final String[] attributeNames = { 
			"workflowTemplateId", "userGroupId", "genericUserGroupId", "userIdId", "contactDirGroupId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean hasTimestampColumns() {
		return false;
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	/** Foreign key: workflow template. */
	private Long workflowTemplateId;

	/** Foreign key: user group. */
	private Long userGroupId;
	
	/** Group id in generic user group. */
	private Long genericUserGroupId;

	/** User id id. */
	private Long userIdId;
	
	/** Contact directory group id. */
	private Long contactDirGroupId;

	/**
	 * The interface setters map here as: document type to template, template to user group, owner
	 * to generic group, pattern to userIdId, portfolio to contact directory group, as in
	 * WorkflAccess.
	 */
	@Override
	public void setDocumentTypeId(Long id) {
		this.workflowTemplateId = id;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	@Override
	public void setTemplateId(Long id) {
		this.userGroupId = id;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	@Override
	public void setOwnerId(Long id) {
		this.genericUserGroupId = id;
	}

	/**
	 * userIdId is a Long, as in WorkflAccess.
	 */
	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	@Override
	public void setPatternId(Long id) {
		this.userIdId = id;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	@Override
	public void setPortfolioId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}
}
