package welroren.workflow.bo;

/**
 * Signer of a portfolio step.
 */
@SuppressWarnings("serial")
public class WflPfStepSigner extends WorkflStepSigner {
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID      = 20250623007L;

  /** Attribute names. */
  private static final String[] attributeNames = { "wflPfStepSignerRef", "workflPfStepId",
      "workflSignerTypeId", "wrkflSgnrPatternId", "portfolioId", "signerName", "signerFirstName",
      "signerMiddleName", "signerLastName", "signerTitle", "signerBirthDate", "signerBirthPlace",
      "signerNationality", "signerAddress1", "signerAddress2", "signerCity", "signerZipCode",
      "signerState", "signerCountry", "signerCompany", "userGroupId", "genericUserGroupId",
      "contactDirGroupId", "extUserGroup", "userIdId", "extUserName", "emailAddress",
      "mobilePhoneNr", "isSubstitute", "isExtern", "isDelegate", "isPlaceholder", "active",
      "informSignerToSign", "informSignerAtEnd", "contactEmailAddr", "extSignerSecret",
      "procurationId", "mailsubject", "mailsender", "mailtext", "mailLanguage" };

  /** Subset of the attribute names, returned by {@link #keyAttributes()}. */
  private static final String[] keyAttributeNames = { "wflPfStepSignerRef", "workflSignerTypeId",
      "wrkflSgnrPatternId", "signerName", "signerFirstName", "signerLastName", "signerTitle",
      "signerCompany", "userGroupId", "genericUserGroupId", "contactDirGroupId", "extUserGroup",
      "userIdId", "extUserName", "emailAddress", "mobilePhoneNr", "isSubstitute", "isExtern",
      "isDelegate", "isPlaceholder", "informSignerToSign", "informSignerAtEnd", "contactEmailAddr",
  };

  /** Portfolio step id. */
  private Long                    workflPfStepId;

  /** Portfolio id. */
  private Long                    portfolioId;

  /** The signer of the step that this one replaces (a delegate points at the signer it stands for). */
  private Long                    wflPfStepSignerRef;

  private Boolean                 active;

  private String                  signerName3;

  /**
   * Returns the shared static array, not a copy, so writing into it changes the attribute list of
   * every instance.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * Key attributes leave out the step and portfolio ids, middle name, birth data, nationality,
   * postal address, active, the external secret, procuration and all mail settings.
   */
  @Override
  public String[] keyAttributes() {
    return keyAttributeNames;
  }

  @Override
  public boolean hasTimestampColumns() {
    return true;
  }

  @Override
  public boolean hasIdColumn() {
    return true;
  }

  public Long getWorkflPfStepId() {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public Long getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }

  public Long getWflPfStepSignerRef() {
    return wflPfStepSignerRef;
  }

  public void setWflPfStepSignerRef(Long wflPfStepSignerRef) {
    this.wflPfStepSignerRef = wflPfStepSignerRef;
  }

  /** Same as {@link #getWorkflSignerTypeId()}: the signer type (user, group, external ...). */
  public Long getUserTypeId() {
    return getWorkflSignerTypeId();
  }

  @Override
  public Boolean getFalseFlag() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  /**
   * Sets the id that copyAll takes over from a workflow step signer (WorkflStepSigner); null
   * clears it, so that the portfolio step signer is stored as a new row.
   */
  public void setWorkflStepSignerId(Long workflStepSignerId) {
    setId(workflStepSignerId);
  }

  public Boolean getActive() {
    return active;
  }

  /**
   * Marks the signer as active (true) or not (false).
   */
  public void setFlagged(boolean flagged) {
    this.active = Boolean.valueOf(flagged);
  }

  public void setWorkflPortfolioId(Long portfolioId) {
    setPortfolioId(portfolioId);
  }

  public String getSignerName2() {
    return this.signerName3;
  }

  public void setSignerName2(String name) {
    this.signerName3 = name;
  }

  /**
   * Appends both ids, each followed by a separator. With step 7 and portfolio 3 this gives
   * "workflPfStepId=7, portfolioId=3, ", and an unset id prints as null.
   */
  @Override
  protected void appendStepId(StringBuilder sb) {
    sb.append("workflPfStepId=").append(workflPfStepId).append(", ");
    sb.append("portfolioId=").append(getPortfolioId()).append(", ");
  }

  /** Same as {@link #setWorkflPfStepId(Long)}. */
  public void setStepId(Long stepId) {
    this.workflPfStepId = stepId;
  }

  /** Same as {@link #getTitle()}. */
  public String getSalutation() {
    return getTitle();
  }

  /** The SecSign ID of the signer, see {@link #getUserIdName()}. */
  public String getSecSignId() {
    return getUserIdName();
  }

  /** True for an external signer, who signs without a SecSign ID. */
  public boolean getWithoutSecSignId() {
    return Boolean.TRUE.equals(getIsExtern());
  }
}
