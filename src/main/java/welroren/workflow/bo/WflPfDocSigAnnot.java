package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Document Signature and Annotation
 */
@SuppressWarnings("serial")
public class WflPfDocSigAnnot extends Entity {
	
	private static final long serialVersionUID = 20231205001L;
	
	private static final String[]  attributeNames = { "workflPfStepId", "workflPortfolioId", "workflDocumentId",
		 "endorsement", "initials", "signInStack", "sigAnnotation", "sigAnnotationEdit", "qrcode" };

	/** identity / reference to the portfolio step */
	private Long workflPfStepId;
	
	/**
	 * The portfolio id is carried with the step. validate does not check it.
	 */
	private Long workflPortfolioId;
	
	/** identity / reference to WflPfDocument */
	private Long workflowDocumentId;
	
	/** indicator if signer must endorse */
	private Boolean endorsement;
	
	/** indicator if signer must initial */
	private Boolean initials;
	
	/** indicator if signer is signing in stack */
	private Boolean signInStack;

	/** indicator if signer may edit annotation */
	private Boolean sigAnnotationEdit;

	/** contains signature annotation */
	private String sigAnnotation;

	/** indication if qrcode should be added or not */
	private Boolean qrcode;


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

/**
 * sigAnnotation is required and capped at 1024 characters, so 1024 passes and 1025 fails. An empty
 * annotation is accepted. It is checked before workflPfStepId, so a record missing both reports
 * sigAnnotation.
 */
@Override
public void validate() throws LookupException {
	String sigAnnotation = getSigAnnotation();
	if (sigAnnotation==null)
		throw new LookupException(this, "sigAnnotation", BoErrorType.MISSING);
	else if (sigAnnotation.length() > 1024) {
		throw new LookupException(this, "sigAnnotation", BoErrorType.TOO_LONG);
	}
	// workflPfStepId is the only id required here. The portfolio and document ids and the flags
	// may stay null.
	if (getWorkflPfStepId() == null)
		throw new LookupException(this, "workflPfStepId", BoErrorType.MISSING);
	}
	

	
	
	/**
	 * @return the workflPfStepId
	 */
	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	/**
	 * @param workflPfStepId the workflPfStepId to set
	 */
	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	/**
	 * @param workflPortfolioId the workflPortfolioId to set
	 */
	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}
	

	/**
	 * @return the workflowDocumentId
	 */
	public Long getWorkflowDocumentId() {
		return workflowDocumentId;
	}

	/**
	 * @param workflowDocumentId the workflowDocumentId to set
	 */
	public void setWorkflowDocumentId(Long workflowDocumentId) {
		this.workflowDocumentId = workflowDocumentId;
	}

	/** The column workflDocumentId; the same as {@link #getWorkflowDocumentId()}. */
	public Long getWorkflDocumentId() {
		return workflowDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflowDocumentId = workflDocumentId;
	}

	/**
	 * @return the endorsement
	 */
	public Boolean getEndorsement() {
		return endorsement;
	}

	/**
	 * @param endorsement the endorsement to set
	 */
	public void setEndorsement(Boolean endorsement) {
		this.endorsement = endorsement;
	}

	/**
	 * @return the initials
	 */
	public Boolean getInitials() {
		return initials;
	}

	/**
	 * @param initials the initials to set
	 */
	public void setInitials(Boolean initials) {
		this.initials = initials;
	}

	/**
	 * @return the signInStack
	 */
	public Boolean getSignInStack() {
		return signInStack;
	}

	/**
	 * @param signInStack the signInStack to set
	 */
	public void setSignInStack(Boolean signInStack) {
		this.signInStack = signInStack;
	}

	/**
	 * @return the sigAnnotationEdit
	 */
	public Boolean getSigAnnotationEdit() {
		return sigAnnotationEdit;
	}

	/**
	 * @param sigAnnotationEdit the sigAnnotationEdit to set
	 */
	public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
		this.sigAnnotationEdit = sigAnnotationEdit;
	}

	/**
	 * @return the sigAnnotation
	 */
	public String getSigAnnotation() {
		return sigAnnotation;
	}

	/**
	 * @param sigAnnotation the sigAnnotation to set
	 */
	public void setSigAnnotation(String sigAnnotation) {
		this.sigAnnotation = sigAnnotation;
	}


	public Boolean getQrcode() {
		return qrcode;
	}

	/**
	 * @param qrcode the qrcode to set
	 */
	public void setQrcode(Boolean qrcode) {
		this.qrcode = qrcode;
	}

	/** Same as {@link #setWorkflPfStepId(Long)}. */
	public void setStepId(Long stepId) {
		this.workflPfStepId = stepId;
	}

	/** Same as {@link #setWorkflPortfolioId(Long)}. */
	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}

	/** Same as {@link #setWorkflowDocumentId(Long)}. */
	public void setDocumentId(Long documentId) {
		setWorkflowDocumentId(documentId);
	}

	/** The page and rectangle of the signature as the request gave them; not stored. */
	private Integer page;
	private Integer x;
	private Integer y;
	private Integer width;
	private Integer height;

	public void setPage(Integer page) {
		this.page = page;
	}

	public void setX(Integer x) {
		this.x = x;
	}

	public void setY(Integer y) {
		this.y = y;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
