/*
 * A persistable link between a workflow template and one observer, given as a user id, a user
 * group, a generic user group or a contact directory group. Like WorkflowManager, it has no id
 * column and no id sequence, so a row is identified only by these five values, which equals and
 * hashCode both use. Two links with the same ids are equal, nulls included.
 */
package welroren.workflow.bo;

import java.util.Objects;

import seltato.DocumentKey;
import seltato.Entity;

public class WorkflowObserver extends Entity implements DocumentKey {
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
	 * With no id column and no sequence, only the field values tell two rows apart, which is why
	 * equals below covers every field.
	 */
	@Override
	public boolean hasIdColumn() {
		return false;
	}
	@Override
	public boolean usesIdSequence() {
		return false;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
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
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	@Override
	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}
	@Override
	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	/**
	 * A 37-based hash over the five fields that equals compares, with null adding 0; the order
	 * differs from the one in equals, which does no harm because both use the full set.
	 */
	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 1;
		result = prime * result + ((genericUserGroupId == null) ? 0 : genericUserGroupId.hashCode());
		result = prime * result + ((userIdId == null) ? 0 : userIdId.hashCode());
		result = prime * result + ((userGroupId == null) ? 0 : userGroupId.hashCode());
		result = prime * result + ((workflowTemplateId == null) ? 0 : workflowTemplateId.hashCode());
		result = prime * result + ((contactDirGroupId == null) ? 0 : contactDirGroupId.hashCode());
		return result;
	}
	/**
	 * getClass keeps a WorkflowObserver from ever equalling a WorkflowManager that holds the same
	 * ids; Objects.equals treats two null ids as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkflowObserver other = (WorkflowObserver) obj;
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
