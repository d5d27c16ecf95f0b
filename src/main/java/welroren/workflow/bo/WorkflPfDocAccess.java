package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The access of a step of a workflow portfolio to one of its documents: whether it is visible and may be signed.
 */
public class WorkflPfDocAccess extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean accessEnabled;
	private String searchCriteria;
	private Boolean signable;
	private Integer signatureTypeId;
	private Long transactionId;
	private Boolean visible;
	private Long workflDocumentId;
	private Long workflPfStepId;
	private Long workflPortfolioId;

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
	 * The same as {@link #getWorkflDocumentId()}.
	 */
	public Long getDocumentId() {
		return getWorkflDocumentId();
	}

	public void setDocumentId(Long documentId) {
		setWorkflDocumentId(documentId);
	}

	/**
	 * The same as {@link #getWorkflPortfolioId()}.
	 */
	public Long getPortfolioId() {
		return getWorkflPortfolioId();
	}

	public void setPortfolioId(Long portfolioId) {
		setWorkflPortfolioId(portfolioId);
	}

	/**
	 * The same as {@link #getWorkflPfStepId()}.
	 */
	public Long getStepId() {
		return getWorkflPfStepId();
	}

	public void setStepId(Long stepId) {
		setWorkflPfStepId(stepId);
	}

	/**
	 * The same as {@link #getWorkflDocumentId()}.
	 */
	public Long getWorkflowDocumentId() {
		return getWorkflDocumentId();
	}

	public void setWorkflowDocumentId(Long workflowDocumentId) {
		setWorkflDocumentId(workflowDocumentId);
	}

	/**
	 * The same as {@link #getWorkflPfStepId()}.
	 */
	public Long getWorkflowStepId() {
		return getWorkflPfStepId();
	}

	public void setWorkflowStepId(Long workflowStepId) {
		setWorkflPfStepId(workflowStepId);
	}
}
