package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Links a portfolio step signer to a workflow document
 */
@SuppressWarnings("serial")
public class WflPfBSSgnDocSgn  extends Entity  {

	private static final long serialVersionUID = 20241001002L;
	private static final String[]  attributeNames = { "wflPfStepSignerId", "workflDocumentId" };

	private Long wflPfStepSignerId;
	private Long workflowDocumentId;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	/**
	 * The signer id is checked before the document id. Both must be non-null and at least 1000,
	 * and a smaller value is reported as MISSING. The document error uses the attribute name
	 * workflDocumentId rather than the field name.
	 */
	@Override
	public void validate() throws LookupException {
		if ( getWflPfStepSignerId() == null )
			throw new LookupException(this, "wflPfStepSignerId", BoErrorType.MISSING);
		if ( getWflPfStepSignerId() < 1000 )	// must have a valid value
			throw new LookupException(this, "wflPfStepSignerId", BoErrorType.MISSING);
		if ( getWorkflowDocumentId() == null )
			throw new LookupException(this, "workflDocumentId", BoErrorType.MISSING);
		if ( getWorkflowDocumentId() < 1000 )	// must have a valid value
			throw new LookupException(this, "workflDocumentId", BoErrorType.MISSING);
	}
	
	
	
	/**
	 * @return the wflPfStepSignerId
	 */
	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}


	/**
	 * @param wflPfStepSignerId the wflPfStepSignerId to set
	 */
	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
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

	/** The document id under its attribute name workflDocumentId. */
	public Long getWorkflDocumentId() {
		return workflowDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflowDocumentId = workflDocumentId;
	}

	/**
	 * This link is neither versioned nor audited.
	 */
	@Override
	public boolean isVersioned() {
		return false;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}


	

	
	
}
