/*
 * Holds one row linking a step of a workflow portfolio to one of its documents, with switches for
 * access, visibility and signing, a signature type and a transaction id. Three id fields carry the
 * document, step and portfolio. Several alias accessor pairs read and write those same three
 * fields under other names, so a value set through any name is seen through all of them. validate
 * checks nothing.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The access of a step of a workflow portfolio to one of its documents: whether it is visible and may be signed.
 */
public class WorkflPfDocAccess extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean accessEnabled;
	/**
	 * This field is not named in attributeNames, so defAttributes does not report it and its value
	 * is kept only on this object.
	 */
	private String searchCriteria;
	private Boolean signable;
	private Integer signatureTypeId;
	private Long transactionId;
	private Boolean visible;
	private Long workflDocumentId;
	private Long workflPfStepId;
	private Long workflPortfolioId;

	/**
	 * Eight of the nine fields are listed here, and searchCriteria is the one left out.
	 */
	private static final String[] attributeNames = {
		"accessEnabled",
		"signable",
		"signatureTypeId",
		"transactionId",
		"visible",
		"workflDocumentId",
		"workflPfStepId",
		"workflPortfolioId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The one string field, searchCriteria, is not among the reported attributes, so validate has
	 * nothing to check.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Boolean getAccessEnabled() {
		return accessEnabled;
	}

	public void setAccessEnabled(Boolean accessEnabled) {
		this.accessEnabled = accessEnabled;
	}

	public String getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(String searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public Boolean getSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Integer getSignatureTypeId() {
		return signatureTypeId;
	}

	public void setSignatureTypeId(Integer signatureTypeId) {
		this.signatureTypeId = signatureTypeId;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	/**
	 * The same attribute as workflDocumentId.
	 */
	public Long getDocumentId() {
		// getDocumentId, getWorkflowDocumentId and getWorkflDocumentId all return one field. After
		// setDocumentId(7L), for example, getWorkflowDocumentId() and getWorkflDocumentId() both
		// return 7.
		return workflDocumentId;
	}

	public void setDocumentId(Long documentId) {
		this.workflDocumentId = documentId;
	}

	/**
	 * The same attribute as workflPortfolioId.
	 */
	public Long getPortfolioId() {
		// setPortfolioId and setWorkflPortfolioId overwrite each other, because both assign
		// workflPortfolioId.
		return workflPortfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}

	/**
	 * The same attribute as workflPfStepId.
	 */
	public Long getStepId() {
		// getStepId, getWorkflowStepId and getWorkflPfStepId read the same field, so the last of
		// the three setters called wins.
		return workflPfStepId;
	}

	public void setStepId(Long stepId) {
		this.workflPfStepId = stepId;
	}

	/**
	 * The same attribute as workflDocumentId.
	 */
	public Long getWorkflowDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflowDocumentId(Long workflowDocumentId) {
		this.workflDocumentId = workflowDocumentId;
	}

	/**
	 * The same attribute as workflPfStepId.
	 */
	public Long getWorkflowStepId() {
		return workflPfStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflPfStepId = workflowStepId;
	}
}
