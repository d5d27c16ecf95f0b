package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Document Signature and Annotation
 */
@SuppressWarnings("serial")
public class WflDocSigAnnot extends Entity {
	
	private static final long serialVersionUID = 20231205001L;
	
	private static final String[]  attributeNames = { "workflowStepId", "workflDocTmpltId", "endorsement", "initials", 
		"signInStack", "sigAnnotation", "sigAnnotationEdit", "qrcode" };

	/** identity / reference to WorkflowStep */
	private Long workflowStepId;
	
	/** identity / reference to WorkflowDocTemplate */
	private Long workflowDocTemplateId;
	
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
 * annotation is accepted. It is checked before workflowStepId, so a record missing both reports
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
	// workflowStepId is the only id required here. workflowDocTemplateId and the Boolean flags are
	// not checked and may stay null.
	if (getWorkflowStepId() == null)
		throw new LookupException(this, "workflowStepId", BoErrorType.MISSING);
	}
	

	
	/**
	 * @return the workflowStepId
	 */
	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	/**
	 * @param workflowStepId the workflowStepId to set
	 */
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	/**
	 * @return the workflowDocTemplateId
	 */
	public Long getWorkflowDocTemplateId() {
		return workflowDocTemplateId;
	}

	/**
	 * @param workflowDocTemplateId the workflowDocTemplateId to set
	 */
	public void setWorkflowDocTemplateId(Long workflowDocTemplateId) {
		this.workflowDocTemplateId = workflowDocTemplateId;
	}

	/** The column workflDocTmpltId; the same as {@link #getWorkflowDocTemplateId()}. */
	public Long getWorkflDocTmpltId() {
		return workflowDocTemplateId;
	}

	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflowDocTemplateId = workflDocTmpltId;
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

	/**
	 * @return the qrcode
	 */
	public Boolean getQrcode() {
		return qrcode;
	}

	/**
	 * @param qrcode the qrcode to set
	 */
	public void setQrcode(Boolean qrcode) {
		this.qrcode = qrcode;
	}

}
