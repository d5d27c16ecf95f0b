/*
 * A numbered step of a workflow template, holding its notes and the workflow action that applies
 * to it. validate rejects overlong text columns and passes each limit along with the error.
 * Several getters return the same action id under other names.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * A step of a workflow template.
 */
public class WorkflowStep extends Entity {
	private static final long serialVersionUID = 20250724001L;

	private Long workflowTemplateId;
	/**
	 * The position of the step within its template; nothing here checks it for gaps or duplicates.
	 */
	private Long workflowIndex;
	private String note;
	private Boolean noteEdit;
	private String welcomeNote;
	private String uploadNote;
	
	private Long workflowActionId;

	private static final String[] attributeNames = new String[] {
		"workflowTemplateId",
		"workflowIndex",
		"shortName",
		"description",
		"note",
		"noteEdit",
		"welcomeNote",
		"dateCreated",
		"createdBy",
		"dateChanged",
		"modifiedBy",
		"uploadNote",
		"workflowActionId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Throws for the first overlong field, checking shortName, then description, then note; null
	 * fields pass. Example: a 4001-character note throws TOO_LONG with 4000, while one of 4000
	 * characters passes.
	 */
	@Override
	public void validate() throws LookupException {
		String shortName = getShortName();
		if (shortName != null && shortName.length() > 255) {
			throw new LookupException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		}

		String description = getDescription();
		if (description != null && description.length() > 255) {
			throw new LookupException(this, "Description", BoErrorType.TOO_LONG, 255);
		}

		String note = getNote();
		if (note != null && note.length() > 4000) {
			throw new LookupException(this, "Note", BoErrorType.TOO_LONG, 4000);
		}
	}

	public Long getWorkflowIndex() {
		return workflowIndex;
	}
	public void setWorkflowIndex(Long workflowIndex) {
		this.workflowIndex = workflowIndex;
	}

	public String getWelcomeNote() {
		return welcomeNote;
	}
	public void setWelcomeNote(String welcomeNote) {
		this.welcomeNote = welcomeNote;
	}

	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public void setNoteEdit(Boolean noteEdit) {
		this.noteEdit = noteEdit;
	}

	public Boolean getNoteEdit() {
		return noteEdit;
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public String getUploadNote() {
		return uploadNote;
	}
	public void setUploadNote(String uploadNote) {
		this.uploadNote = uploadNote;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	/**
	 * The workflow action of the step, whose options (access type, signature approval type)
	 * WflActionOptionRepository looks up.
	 */
	public Long getActionOptionId() {
		// getActionOptionId, getActionSetId and getWorkflActionId all return workflowActionId, so
		// changing it changes all three.
		return workflowActionId;
	}

	public Long getActionSetId() {
		return workflowActionId;
	}

	public Long getWorkflActionId() {
		return workflowActionId;
	}

	public Long getWorkflowStepId() {
		// The step's own inherited id, not a foreign key.
		return getId();
	}
	
	@Deprecated
	public boolean isDeprecatedDefault() {
		// Returns true regardless of the step's fields.
		return true;
	}

	@Override
	public String toString() {
		// Shows the id, template id and action id; any of them that is unset prints as null.
		return "WorkflowStep [id=" + getId() + ", templateId=" + getWorkflowTemplateId() + ", actionId=" + workflowActionId + "]";
	}
}
