package welroren.workflow.bo;

import seltato.WorkflDocTmpltSetters;
import seltato.Entity;

/**
 * 
 * Access entries of a workflow template.
 * 
 */
@SuppressWarnings("serial")
public class WorkflAccess extends Entity implements WorkflDocTmpltSetters {
	private static final long serialVersionUID = 20250724001L;
	private static final String[] attributeNames = { "workflowTemplateId", "userGroupId", "genericUserGroupId",
			"extUserGroup", "userIdId", "contactDirGroupId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The entity has neither timestamp nor id columns.
	 */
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

	/** Foreign key: generic user group. */
	private Long genericUserGroupId;

	/** External user group. */
	private Long extUserGroup;
	
	/** User ID. (deprecated) */
	private String userIdId;
	
	/** Contact directory group id. */
	private Long contactDirGroupId;

	/**
	 * The interface setters map onto this entity's columns: document type to template, pattern to
	 * user group, template to generic group, owner to external group, portfolio to contact
	 * directory group. WorkflAdmin maps the same setters differently.
	 */
	@Override
	public void setDocumentTypeId(Long id) {
		this.workflowTemplateId = id;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	@Override
	public void setPatternId(Long id) {
		this.userGroupId = id;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	@Override
	public void setTemplateId(Long id) {
		this.genericUserGroupId = id;
	}

	public Long getExtUserGroup() {
		return extUserGroup;
	}
	
	@Override
	public void setOwnerId(Long id) {
		this.extUserGroup = id;
	}
	
	/**
	 * userIdId is a String here, while WorkflAdmin holds it as a Long.
	 */
	@Deprecated
	public String getUserIdId() {
		return userIdId;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
	
	@Override
	public void setPortfolioId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}
}
