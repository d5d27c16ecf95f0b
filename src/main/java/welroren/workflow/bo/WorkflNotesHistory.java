/*
 * Holds one note entered for a workflow portfolio as a persistable entity, with plain accessors
 * for its department, two note texts, portfolio name and workflow history id. defAttributes gives
 * the base class the attribute names, and validate passes each of the four string values with its
 * length limit to checkMaxLength.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A note entered in a workflow portfolio.
 */
public class WorkflNotesHistory extends Entity {

	/**
	 * Each entity class in this package declares this same value.
	 */
	private static final long serialVersionUID = 20250801001L;

	private String department;
	private String note;
	private String noteText;
	private String portfolioName;
	private Long workflowHistoryId;

	/**
	 * defAttributes returns this array itself, so every instance shares it, and a change to its
	 * contents changes the attributes reported for all of them.
	 */
	private static final String[] attributeNames = {
		"department",
		"note",
		"noteText",
		"portfolioName",
		"workflowHistoryId",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// The two note texts may be up to 4000 characters long, and the department and portfolio
		// name up to 255. The Long history id gets no length check.
		checkMaxLength("department", department, 255);
		checkMaxLength("note", note, 4000);
		checkMaxLength("noteText", noteText, 4000);
		checkMaxLength("portfolioName", portfolioName, 255);
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public String getPortfolioName() {
		return portfolioName;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}
}
