/*
 * Carries the contact and delegation data of one approval in a portfolio step: who is asked, how
 * to reach them, and which delegation type applies. Several accessors are second names for the
 * same fields, such as getFirstName and getSignerFirstName, or setPhoneNumber and
 * setMobilePhoneNr, so a value written through one name is read back through the other. The entity
 * has neither an id column nor timestamp columns and defines no checks of its own.
 */
package welroren.workflow.bo;

import seltato.Entity;

@SuppressWarnings("serial")
public class WorkflApprovData extends Entity {
	private static final long serialVersionUID = 20240709001L;

	@Override
	public boolean hasTimestampColumns() {
		return false;
	}
	
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	/**
	 * The ten names match the ten fields one to one, in the same order.
	 */
	private static final String[] attributeNames = {
			"workflPfApprovalId", "portfolioId", "workflPfStepId", "emailAddress", "mobilePhoneNr",
			"signerFirstName", "signerLastName", "signerTitle", "delegationTypeId",
		"organizationName"
	};
	
	private Long workflPfApprovalId;
	private Long portfolioId;
	private Long workflPfStepId;
	private String emailAddress;
	private String mobilePhoneNr;
	private String signerFirstName;
	private String signerLastName;
	private String signerTitle;
	/**
	 * getScenario returns this same field, so it and getDelegationTypeId always agree.
	 */
	private Long delegationTypeId;
	private String organizationName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setWorkflPfApprovalId(Long workflPfApprovalId) {
		this.workflPfApprovalId = workflPfApprovalId;
	}

	public Long getWorkflPfApprovalId() {
		return workflPfApprovalId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getSignerFirstName() {
		return signerFirstName;
	}

	public void setSignerFirstName(String signerFirstName) {
		this.signerFirstName = signerFirstName;
	}

	public String getSignerLastName() {
		return signerLastName;
	}

	public void setSignerLastName(String signerLastName) {
		this.signerLastName = signerLastName;
	}

	public String getSignerTitle() {
		return signerTitle;
	}

	public void setSignerTitle(String signerTitle) {
		this.signerTitle = signerTitle;
	}

	public Long getDelegationTypeId() {
		return delegationTypeId;
	}

	public void setDelegationTypeId(Long delegationTypeId) {
		this.delegationTypeId = delegationTypeId;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	/** Same as {@link #getEmailAddress()}. */
	public String getEmail() {
		return emailAddress;
	}

	/**
	 * Returns the signer title; this class has no setTitle, so the title is written only through
	 * setSignerTitle.
	 */
	public String getTitle() {
		return signerTitle;
	}

	public String getFirstName() {
		return signerFirstName;
	}

	/**
	 * Writes the same field as setSignerFirstName, so whichever of the two is called last decides
	 * the stored first name.
	 */
	public void setFirstName(String firstName) {
		this.signerFirstName = firstName;
	}

	public String getLastName() {
		return signerLastName;
	}

	/**
	 * Writes the same field as setSignerLastName, so whichever of the two is called last decides
	 * the stored last name.
	 */
	public void setLastName(String lastName) {
		this.signerLastName = lastName;
	}

	public String getPhoneNumber() {
		return mobilePhoneNr;
	}

	/**
	 * Writes the same field as setMobilePhoneNr, and getPhoneNumber reads that field back.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.mobilePhoneNr = phoneNumber;
	}

	/** The delegation type id, see {@link seltato.WorkflowApprovDataDao.DelegationScenario}. */
	public Long getScenario() {
		return delegationTypeId;
	}

	/** Same as {@link #setWorkflPfApprovalId(Long)}. */
	public void setApprovalId(Long approvalId) {
		this.workflPfApprovalId = approvalId;
	}
}
