package welroren.workflow.bo;

import java.util.Date;

import seltato.ArchiveEntryType;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

@SuppressWarnings("serial")
public class WflEmailHistory extends Entity {

	private static final long serialVersionUID = 20250728001L;

	private static final String[]  attributeNames =  { "dateSent", "emailAddress", "reason", "documentId", "userIdId",
		"documentType", "subject", "status", "documentName", "workflPortfolioId", "workflPfStepId", "wflPfTransactionId", "token" };

	private Date dateSent;
	private String emailAddress;
	private String reason;
	private Long documentId;
	private Long userId;
	private Integer status; // see ArchiveEntryType
	private String documentType;
	private String subject;
	private Long workflPortfolioId;
	private Long workflPfStepId;
	private String documentName;
	private Long wflPfTransactionId;
	/** Identifies the sent mail; the rows of one mail share it. */
	private String token;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * Only dateSent, emailAddress and reason are required. Document, user, status, type, subject
	 * and the portfolio and step ids may all be null. Empty strings pass, because only null is
	 * rejected.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getDateSent() == null )
			throw new LookupException(this, "dateSent", BoErrorType.MISSING);
		if ( getEmailAddress() == null )
			throw new LookupException(this, "emailAddress", BoErrorType.MISSING);
		if ( getReason() == null )
			throw new LookupException(this, "reason", BoErrorType.MISSING);
	}


	/**
	 * @return the dateSent
	 */
	public Date getDateSent() {
		return dateSent;
	}


	/**
	 * @param dateSent the dateSent to set
	 */
	public void setDateSent(Date dateSent) {
		this.dateSent = dateSent;
	}


	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return emailAddress;
	}


	/**
	 * @param emailAddress the emailAddress to set
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}


	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}


	/**
	 * @param reason the reason to set
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}


	/**
	 * @param documentId the documentId to set
	 */
	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}


	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}


	/**
	 * @return the status
	 */
	public Integer getStatus() {
		return status;
	}

	/**
	 * Only the numeric code of the given type is stored, not the type itself. Passing a null type
	 * throws NullPointerException on the field access.
	 */
	public void setStatusFrom( ArchiveEntryType type ) {
		this.status = type.code;
	}
	

	/**
	 * @return the documentType
	 */
	public String getDocumentType() {
		return documentType;
	}


	/**
	 * @param documentType the documentType to set
	 */
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}


	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}


	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setWorkflPortfolioId( Long workflPortfolioId ) {
		this.workflPortfolioId = workflPortfolioId;
	}
	
	public void setWorkflPfStepId( Long workflPfStepId ) {
		this.workflPfStepId = workflPfStepId;
	}

	/**
	 * @return the workflPfStepId
	 */
	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
	
	

	/** The id of the sent document; null for mails without a stored document. */
	public Long getDocumentId() {
		return documentId;
	}

	/** The user id of the recipient (column UserIdId). */
	public Long getUserIdId() {
		return userId;
	}

	/** Same as {@link #setUserId(Long)}. */
	public void setUserIdId(Long userIdId) {
		this.userId = userIdId;
	}

	/** Same as {@link #setUserId(Long)}: the user id of the recipient. */
	public void setRecipientId(Long recipientId) {
		this.userId = recipientId;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/** Same as {@link #setStatusFrom(ArchiveEntryType)}; a null type leaves the status unset. */
	public void setEntryType(ArchiveEntryType type) {
		this.status = type == null ? null : type.code;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** Same as {@link #setDateSent(Date)}. */
	public void setSentAt(Date sentAt) {
		this.dateSent = sentAt;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	/** Same as {@link #setWorkflPortfolioId(Long)}. */
	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}

	/** Same as {@link #setWorkflPfStepId(Long)}. */
	public void setStepId(Long stepId) {
		this.workflPfStepId = stepId;
	}

	/** The name of the sent document or archive entry. */
	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/** The portfolio transaction the mail belongs to, if any. */
	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	public void setWflPfTransactionId(Long wflPfTransactionId) {
		this.wflPfTransactionId = wflPfTransactionId;
	}
}
