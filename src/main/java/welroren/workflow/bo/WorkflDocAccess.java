package welroren.workflow.bo;

import seltato.Entity;

/**
 * Entity for the access and signing rights of a workflow step
 * on a template document.
 */
@SuppressWarnings("serial")
public class WorkflDocAccess extends Entity {
  private static final long  serialVersionUID       = 20231205001L;

  @Override
  public boolean hasTimestampColumns() {
    return false;
  }

  @Override
  public boolean hasIdColumn() {
    return false;
  }

  
  /** Foreign key: Signature Step. */
  private Long workflowStepId;
  
  /** Foreign key: Document. */
  private Long workflDocTmpltId;
  
  /** Access flag. */
  private Boolean workflowDocAccess;  // Lese-Recht
  
  
  /** Sign flag. */
  private Boolean workflowDocSign;     // Signier-Recht
  
  
  /**
   * The names match the fields one to one and in order.
   */
  private static final String[] attributeNames       = {"workflowStepId", "workflDocTmpltId", "workflowDocAccess", "workflowDocSign"};

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  // getter and setters
  
  
  public Long getWorkflowStepId() {
	return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId) {
	this.workflowStepId = workflowStepId;
  }
  
  public Long getWorkflDocTmpltId() {
		return workflDocTmpltId;
  }
	
	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflDocTmpltId = workflDocTmpltId;
	}

  public Boolean getWorkflowDocAccess() {
	return workflowDocAccess;
  }

  /**
   * The access and sign flags are independent here; a step may be marked signable while access is
   * false or null.
   */
  public void setWorkflowDocAccess(Boolean workflowDocAccess) {
    this.workflowDocAccess = workflowDocAccess;
  }
	
  public Boolean getWorkflowDocSign() {
	return workflowDocSign;
  }

  public void setWorkflowDocSign(Boolean workflowDocSign) {
	this.workflowDocSign = workflowDocSign;
  }
  
  
  
  /**
   * Returns a string suitable for logging.
   *
   * @return A string with step, template document, access and sign flags.
   */
  @Override
  public String toString() {
    // Nulls print as null. With step 4, document 9, access true and sign unset this gives
    // "WorkflDocAccess (step=4, templatedoc=9 > access= true, signable=null)".
    return "WorkflDocAccess (step=" + workflowStepId + ", templatedoc=" + workflDocTmpltId + " > access= " + workflowDocAccess + ", signable=" + workflowDocSign + ")";
  }
}
