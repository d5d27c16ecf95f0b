/*
 * A persistable link between a workflow template and one manager, given as a user id, a user
 * group, a generic user group or a contact directory group. It has no id column and no id
 * sequence, so rows can be told apart only by these five values, and equals and hashCode use all
 * five. Two links with the same ids are equal, nulls included.
 */
package welroren.workflow.bo;

import java.util.Objects;

import seltato.DocumentKey;
import seltato.Entity;

public class WorkflowManager extends Entity implements DocumentKey {
	private static final long serialVersionUID = 20250724001L;

	/**
	 * The five column names, one for each field below.
	 */
	private static final String[] attributeNames = new String[] {
		"workflowTemplateId",
		"userGroupId",
		"userIdId",
		"genericUserGroupId",
		"contactDirGroupId"
	};

	private Long workflowTemplateId;

	private Long userGroupId;
	private Long userIdId;
	private Long genericUserGroupId;
	private Long contactDirGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * There is no id column and no sequence, so no generated id tells two rows apart; this is why
	 * equals covers every field.
	 */
	@Override
	public boolean hasIdColumn() {
		return false;
	}
	@Override
	public boolean usesIdSequence() {
		return false;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	@Override
	public Long getUserIdId() {
		return userIdId;
	}
	@Override
	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	@Override
	public Long getUserGroupId() {
		return userGroupId;
	}
	@Override
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	@Override
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	@Override
	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
	@Override
	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}
	@Override
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	/**
	 * A 31-based hash over the same five fields that equals compares, with null adding 0. The
	 * order differs from the one in equals, which does no harm because both use the full set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((genericUserGroupId == null) ? 0 : genericUserGroupId.hashCode());
		result = prime * result + ((userIdId == null) ? 0 : userIdId.hashCode());
		result = prime * result + ((userGroupId == null) ? 0 : userGroupId.hashCode());
		result = prime * result + ((workflowTemplateId == null) ? 0 : workflowTemplateId.hashCode());
		result = prime * result + ((contactDirGroupId == null) ? 0 : contactDirGroupId.hashCode());
		return result;
	}
	/**
	 * Uses getClass rather than instanceof, so a WorkflowManager never equals a WorkflowObserver
	 * with the same ids; Objects.equals lets two null ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkflowManager other = (WorkflowManager) obj;
		if (!Objects.equals(workflowTemplateId, other.workflowTemplateId))
			return false;
		if (!Objects.equals(userGroupId, other.userGroupId))
			return false;
		if (!Objects.equals(genericUserGroupId, other.genericUserGroupId))
			return false;
		if (!Objects.equals(contactDirGroupId, other.contactDirGroupId))
			return false;
		if (!Objects.equals(userIdId, other.userIdId))
			return false;
		return true;
	}

}
