/*
 * Holds a check of one document in one step of a workflow portfolio as an entity with three ids.
 * It also keeps two values that are not attributes: a class name string and another
 * WorkflPfDocCheck used as a pattern. setPattern passes the pattern on to the base class as well
 * as storing it.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A check of a document in a workflow portfolio step.
 */
public class WorkflPfDocCheck extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String boClassName;
	/**
	 * This field holds an instance of this same class. It is not a reported attribute.
	 */
	private WorkflPfDocCheck pattern;
	private Long portfolioId;
	private Long workflPfStepId;
	private Long workflowDocumentId;

	/**
	 * The document attribute is spelled workflDocumentId, so it matches the accessor pair
	 * getWorkflDocumentId/setWorkflDocumentId rather than the field name workflowDocumentId.
	 * boClassName and pattern are not listed.
	 */
	private static final String[] attributeNames = {
		"portfolioId",
		"workflPfStepId",
		"workflDocumentId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public String getBoClassName() {
		return boClassName;
	}

	public void setBoClassName(String boClassName) {
		this.boClassName = boClassName;
	}

	public WorkflPfDocCheck getPattern() {
		return pattern;
	}

	public void setPattern(WorkflPfDocCheck pattern) {
		this.pattern = pattern;
		// The field and the inherited select-list pattern both receive the same object, so
		// getPattern and the base class stay in step. Setting only the field would leave the base
		// class with its old pattern.
		setSelectListPattern(pattern);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflowDocumentId() {
		return workflowDocumentId;
	}

	public void setWorkflowDocumentId(Long workflowDocumentId) {
		this.workflowDocumentId = workflowDocumentId;
	}

	/** The column workflDocumentId; the same as {@link #getWorkflowDocumentId()}. */
	public Long getWorkflDocumentId() {
		// This method reads the same field as getWorkflowDocumentId, so setting either name
		// changes both.
		return workflowDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflowDocumentId = workflDocumentId;
	}
}
