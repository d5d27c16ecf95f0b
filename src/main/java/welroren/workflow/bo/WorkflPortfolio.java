package welroren.workflow.bo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import seltato.Entity;
import seltato.LookupException;
import seltato.StringUtils;
import seltato.WorkflPfStatusDao;

import welroren.bo.BoErrorType;

/**
 * A running workflow portfolio: its template, current step, status, signing options, lock and
 * start data.
 */
public class WorkflPortfolio extends Entity
{
  private static final long serialVersionUID = 20250724001L;
  private Long orgId;
  private Long workflowTemplateId;
  private Long workflPfStepId;
  private String transactionId;
  private Long workflowContextId;
  private String workflowContextName;
  private Long eMailGroupId;
  private Long workflPfStatusId;
  private Long lockedBy;
  private Boolean signerAreOrdered;
  private Long workflowPresetId;
  private String workflowPresetName;
  private Boolean pdfOnly;
  private Boolean sealDocsAtEnd;
  private Boolean sealProtclAtEnd;
  private Boolean informWlfStrtAtEnd;
  private Boolean wflPresetDirectSig;
  private String note;
  private Boolean departmentEdit;
  private String department;
  private Boolean noteEdit;
  private Boolean sigPosBySigner;
  private Integer minNumOfDocs;
  private Integer maxNumOfDocs;
  private Long startedBy;
  private String startedByName;
  private Date dateStarted;
  private Date dateEnded;
  private Long resubmissionId;
  private Date dateLocked;
  private Integer portfolioType;
  private Integer portfolioSignMode;
  private String portfolioStatusMsg;
  private String portfolioErrorMsg;
  private Long bulkSignGroupId;
  /**
   * True when signers authenticate once for the whole portfolio instead of once per step. Not an
   * attribute; null means per step.
   */
  private Boolean portfolioLevelAuth;
  /**
   * Several names differ from the fields: "workflowContxtName", "resubmissionID". Some names have
   * no field here, such as name, description, createdBy and workflowPresetId. Fields like
   * portfolioType, portfolioSignMode and bulkSignGroupId are not listed.
   */
  private static final String[] attributeNames = { "orgId", "workflowTemplateId", "workflPfStepId", "transactionId", "workflowContextId", "workflowContxtName", "eMailGroupId", "name", "description", "note", "noteEdit", "department", "departmentEdit", "signerAreOrdered", "sigPosBySigner", "minNumOfDocs", "maxNumOfDocs", "pdfOnly", "resubmissionID", "createdBy", "dateCreated", "dateChanged", "modifiedBy", "workflPfStatusId", "portfolioState", "startedBy", "startedByName", "dateStarted", "lockedBy", "dateLocked", "portfolioStatusMsg", "portfolioErrorMsg", "workflowPresetId", "wflPresetDirectSig", "workflowPresetName", "sealDocsAtEnd", "sealProtclAtEnd", "informWlfStrtAtEnd", "bulkSignProcessId", "statusChangedBy" };
  private Long workflowActionId;
  private Long bulkSignProcessId;
  /**
   * Not an attribute. The loaded step object is kept next to workflPfStepId.
   */
  private WorkflPfStep currentStep;
  private String portfolioState;
  private Long statusChangedBy;
  /**
   * Not attributes. The collection the portfolio is put in for signing, and the manager and
   * observer shown with the portfolio details.
   */
  private String collectionId;
  private Long managedBy;
  private Long observedBy;
  /**
   * Not an attribute. True when the next signer must not be shown to the current signer.
   */
  private Boolean nextSignerHidden;
  /**
   * Not attributes. The document access restriction of the portfolio (null when every step sees
   * every document), whether reminder mails are off, whether steps are added while the portfolio
   * runs, and the information on the initial step of such a portfolio.
   */
  private Integer documentAccessRestriction;
  private Boolean remindersDisabled;
  private Boolean dynamicSteps;
  private String initialStepInfo;
  /**
   * Not an attribute. True when the starter is the signer of the steps, as the template's flag of
   * that name.
   */
  private Boolean signerIsCurrentUser;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  /**
   * Checks run in order and the first failure is thrown. Only transactionId is required; the other
   * strings are optional but capped.
   */
  @Override
  public void validate()
    throws LookupException
  {
    String transaction = getTransactionId();
    if (transaction == null) {
      // Reported under the name "TransActionId", spelled as shown.
      throw new LookupException(this, "TransActionId", BoErrorType.MISSING_VALUE);
    }
    // A 256-char transaction id fails here with limit 255, while 255 chars pass.
    if (transaction.length() > 255) {
      throw new LookupException(this, "TransActionId", BoErrorType.VALUE_TOO_LONG, 255);
    }
    String name = getName();
    if ((name != null) && (name.length() > 255)) {
      throw new LookupException(this, "Name", BoErrorType.VALUE_TOO_LONG, 255);
    }
    String desc = getDescription();
    if ((desc != null) && (desc.length() > 255)) {
      throw new LookupException(this, "Description", BoErrorType.VALUE_TOO_LONG, 255);
    }
    String note = getNote();
    // Note allows 4000 chars, unlike the 255 limit on the other texts.
    if ((note != null) && (note.length() > 4000)) {
      throw new LookupException(this, "Note", BoErrorType.VALUE_TOO_LONG, 4000);
    }
    String presetName = getWorkflowPresetName();
    if ((presetName != null) && (presetName.length() > 255)) {
      throw new LookupException(this, "workflowPresetName", BoErrorType.VALUE_TOO_LONG, 255);
    }
  }
  
  public Long getOrgId()
  {
    return orgId;
  }
  
  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }
  
  public Long getWorkflowTemplateId()
  {
    return workflowTemplateId;
  }
  
  public void setWorkflowTemplateId(Long workflowTemplateId)
  {
    this.workflowTemplateId = workflowTemplateId;
  }
  
  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }
  
  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }
  
  public String getTransactionId()
  {
    return transactionId;
  }
  
  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }
  
  public Long getWorkflowContextId()
  {
    return workflowContextId;
  }
  
  public void setWorkflowContextId(Long workflowContextId)
  {
    this.workflowContextId = workflowContextId;
  }
  
  public String getWorkflowContextName()
  {
    return workflowContextName;
  }
  
  public void setWorkflowContextName(String workflowContextName)
  {
    this.workflowContextName = workflowContextName;
  }
  
  public Long getWorkflPfStatusId()
  {
    return workflPfStatusId;
  }
  
  public void setWorkflPfStatusId(Long workflPfStatusId)
  {
    this.workflPfStatusId = workflPfStatusId;
  }
  
  public Long getLockedBy()
  {
    return lockedBy;
  }
  
  public void setLockedBy(Long lockedBy)
  {
    this.lockedBy = lockedBy;
  }
  
  public Boolean getSignerAreOrdered()
  {
    return signerAreOrdered;
  }
  
  public void setSignerAreOrdered(Boolean signerAreOrdered)
  {
    this.signerAreOrdered = signerAreOrdered;
  }
  
  public String getWorkflowPresetName()
  {
    return workflowPresetName;
  }
  
  public void setWorkflowPresetName(String workflowPresetName)
  {
    this.workflowPresetName = workflowPresetName;
  }
  
  public Boolean getPdfOnly()
  {
    return pdfOnly;
  }
  
  public void setPdfOnly(Boolean pdfOnly)
  {
    this.pdfOnly = pdfOnly;
  }
  
  public Boolean getSealDocsAtEnd()
  {
    return sealDocsAtEnd;
  }
  
  public void setSealDocsAtEnd(Boolean sealDocsAtEnd)
  {
    this.sealDocsAtEnd = sealDocsAtEnd;
  }
  
  public Boolean getSealProtclAtEnd()
  {
    return sealProtclAtEnd;
  }
  
  public void setSealProtclAtEnd(Boolean sealProtclAtEnd)
  {
    this.sealProtclAtEnd = sealProtclAtEnd;
  }
  
  public Boolean getInformWlfStrtAtEnd()
  {
    return informWlfStrtAtEnd;
  }
  
  public void setInformWlfStrtAtEnd(Boolean informWlfStrtAtEnd)
  {
    this.informWlfStrtAtEnd = informWlfStrtAtEnd;
  }
  
  public Boolean getWflPresetDirectSig()
  {
    return wflPresetDirectSig;
  }
  
  public Boolean getPortfolioLevelAuth()
  {
    return portfolioLevelAuth;
  }
  
  public void setPortfolioLevelAuth(Boolean portfolioLevelAuth)
  {
    this.portfolioLevelAuth = portfolioLevelAuth;
  }
  
  public void setWflPresetDirectSig(Boolean wflPresetDirectSig)
  {
    this.wflPresetDirectSig = wflPresetDirectSig;
  }
  
  public Long getStartedBy()
  {
    return startedBy;
  }
  
  public void setStartedBy(Long startedBy)
  {
    this.startedBy = startedBy;
  }
  
  public String getStartedByName()
  {
    return startedByName;
  }
  
  public void setStartedByName(String startedByName)
  {
    this.startedByName = startedByName;
  }
  
  public Date getDateStarted()
  {
    return dateStarted;
  }
  
  public void setDateStarted(Date dateStarted)
  {
    this.dateStarted = dateStarted;
  }
  
  /** The date the portfolio ended; not an attribute. */
  public void setDateEnded(Date dateEnded)
  {
    this.dateEnded = dateEnded;
  }
  
  public Long getResubmissionId()
  {
    return resubmissionId;
  }
  
  public void setResubmissionId(Long resubmissionId)
  {
    this.resubmissionId = resubmissionId;
  }
  
  public Date getDateLocked()
  {
    return dateLocked;
  }
  
  public void setDateLocked(Date dateLocked)
  {
    this.dateLocked = dateLocked;
  }
  
  /** The type of the portfolio; a portfolio read from the database has its status as type. */
  public Integer getPortfolioType()
  {
    return portfolioType != null ? portfolioType : getStatus();
  }
  
  /** Sets the type, which is stored as the status of the portfolio (workflPfStatusId). */
  public void setPortfolioType(Integer portfolioType)
  {
    this.portfolioType = portfolioType;
    this.workflPfStatusId = portfolioType == null ? null : Long.valueOf(portfolioType.longValue());
  }
  
  /** The sign mode of the portfolio; a portfolio read from the database has the group of its status. */
  public Integer getPortfolioSignMode()
  {
    if (portfolioSignMode == null && StringUtils.isNumeric(portfolioState))
    {
      return Integer.valueOf(portfolioState);
    }
    return portfolioSignMode != null || getStatus() == null ? portfolioSignMode : Integer.valueOf(WorkflPfStatusDao.toStatusGroup(getStatus().intValue()));
  }
  
  /** Sets the sign mode, which is stored as the state of the portfolio (portfolioState). */
  public void setPortfolioSignMode(Integer portfolioSignMode)
  {
    this.portfolioSignMode = portfolioSignMode;
    this.portfolioState = portfolioSignMode == null ? null : String.valueOf(portfolioSignMode);
  }
  
  public String getPortfolioStatusMsg()
  {
    return portfolioStatusMsg;
  }
  
  public void setPortfolioStatusMsg(String portfolioStatusMsg)
  {
    this.portfolioStatusMsg = portfolioStatusMsg;
  }
  
  /**
   * No setter exists for this field in this class.
   */
  public String getPortfolioErrorMsg()
  {
    return portfolioErrorMsg;
  }
  
  public String getNote()
  {
    return note;
  }
  
  public void setNote(String note)
  {
    this.note = note;
  }
  
  public void setDepartmentEdit(Boolean departmentEdit)
  {
    this.departmentEdit = departmentEdit;
  }

  public Boolean getDepartmentEdit() {
    return departmentEdit;
  }
  
  public String getDepartment()
  {
    return department;
  }
  
  public void setDepartment(String department)
  {
    this.department = department;
  }
  
  public void setNoteEdit(Boolean noteEdit)
  {
    this.noteEdit = noteEdit;
  }

  public Boolean getNoteEdit() {
    return noteEdit;
  }
  
  public Boolean getSigPosBySigner()
  {
    return sigPosBySigner;
  }
  
  public void setSigPosBySigner(Boolean sigPosBySigner)
  {
    this.sigPosBySigner = sigPosBySigner;
  }
  
  public Integer getMinNumOfDocs()
  {
    return minNumOfDocs;
  }
  
  public void setMinNumOfDocs(Integer minNumOfDocs)
  {
    this.minNumOfDocs = minNumOfDocs;
  }
  
  public Integer getMaxNumOfDocs()
  {
    return maxNumOfDocs;
  }
  
  public void setMaxNumOfDocs(Integer maxNumOfDocs)
  {
    this.maxNumOfDocs = maxNumOfDocs;
  }
  
  public Long getWorkflowActionId()
  {
    return workflowActionId;
  }
  
  public void setWorkflowActionId(Long workflowActionId)
  {
    this.workflowActionId = workflowActionId;
  }
  
  public Long getBulkSignProcessId()
  {
    return bulkSignProcessId;
  }
  
  public void setBulkSignProcessId(Long bulkSignProcessId)
  {
    this.bulkSignProcessId = bulkSignProcessId;
  }
  
  public WorkflPfStep getCurrentStep()
  {
    return currentStep;
  }
  
  public void setCurrentStep(WorkflPfStep currentStep)
  {
    this.currentStep = currentStep;
  }
  
  public String getPortfolioState()
  {
    return portfolioState;
  }
  
  public void setPortfolioState(String portfolioState)
  {
    this.portfolioState = portfolioState;
  }
  
  // Falls back to the creator when no starter is set.
  public Long getStarterId()
  {
    // startedBy wins whenever set. The result is null only when both startedBy and createdBy are
    // null.
    if (getStartedBy() != null) {
      return getStartedBy();
    }
    return getCreatedBy();
  }
  
  public Long getPortfolioId()
  {
    return getId();
  }
  
  public Long getWorkflPortfolioId()
  {
    return getId();
  }
  
  /**
   * The owner of the portfolio: the user who created it (the starter may differ).
   */
  public Long getOwnerId()
  {
    return getCreatedBy();
  }
  
  /**
   * The user id of the starter, as getStarterId gives it.
   */
  public Long getStarterUserIdId()
  {
    return getStarterId();
  }
  
  public String getStarterName()
  {
    return getStartedByName();
  }
  
  public void setPortfolioName(String portfolioName)
  {
    setName(portfolioName);
  }
  
  /**
   * The id of the current portfolio step (workflPfStepId).
   */
  public Long getCurrentStepId()
  {
    return getWorkflPfStepId();
  }
  
  public Long getContextId()
  {
    return getWorkflowContextId();
  }
  
  public Long getStatusId()
  {
    return getWorkflPfStatusId();
  }
  
  /**
   * The status id (workflPfStatusId) as an int value for the WorkflPfStatusDao checks; null
   * without status.
   */
  public Integer getStatus()
  {
    return workflPfStatusId == null ? null : Integer.valueOf(workflPfStatusId.intValue());
  }
  
  public Integer getPortfolioStatus()
  {
    return getStatus();
  }
  
  public Boolean getInformAllAtFinish()
  {
    return getInformWlfStrtAtEnd();
  }
  
  public Date getCreateDate()
  {
    return getCreationDate();
  }
  
  public Date getStartDate()
  {
    return getDateStarted();
  }
  
  /**
   * The date the portfolio ended: its stored end date, else its last change, once its status is
   * terminal (finished, failed, revoked ...), null while it runs.
   */
  public Date getEndDate()
  {
    final Integer type = getPortfolioType();
    if (type == null || !WorkflPfStatusDao.isTerminalStatus(type.intValue())) {
      return null;
    }
    return dateEnded != null ? dateEnded : getDateChanged();
  }
  
  public boolean isStartedBy(Long userId)
  {
    // Checked first because the comparison calls equals on userId. A null user never counts as the
    // starter, even if the starter id is null too.
    if (userId == null) {
      return false;
    }
    return userId.equals(getStarterId());
  }
  
  /**
   * Null sign mode gives false. Otherwise the result is WorkflPfStatusDao.isTerminalStatus of the
   * sign mode.
   */
  public boolean isSigningModeOne()
  {
    if (portfolioSignMode != null) {
      return WorkflPfStatusDao.isTerminalStatus(portfolioSignMode.intValue());
    }
    return false;
  }
  
  /**
   * Null sign mode gives false. Otherwise the result is WorkflPfStatusDao.isFinished of the sign
   * mode.
   */
  public boolean isSigningModeTwo()
  {
    if (portfolioSignMode != null) {
      return WorkflPfStatusDao.isFinished(portfolioSignMode.intValue());
    }
    return false;
  }
  
  /**
   * Also true when the sign mode is null.
   */
  public boolean isNotSigningModeTwo()
  {
    return !isSigningModeTwo();
  }
  
  /**
   * True for every portfolio.
   */
  @Override
  public boolean isLockable()
  {
    return true;
  }
  
  public Long getEMailGroupId()
  {
    return eMailGroupId;
  }
  
  public void setEMailGroupId(Long eMailGroupId)
  {
    this.eMailGroupId = eMailGroupId;
  }
  
  /** The bulk sign process of the portfolio; a portfolio read from the database has its bulkSignProcessId. */
  public Long getBulkSignGroupId()
  {
    return bulkSignGroupId != null ? bulkSignGroupId : bulkSignProcessId;
  }
  
  /** Sets the bulk sign process, which is stored as bulkSignProcessId. */
  public void setBulkSignGroupId(Long bulkSignGroupId)
  {
    this.bulkSignGroupId = bulkSignGroupId;
    this.bulkSignProcessId = bulkSignGroupId;
  }
  
  /**
   * Each entry must match a method name of this class exactly. Renaming getPortfolioInfoMap
   * without changing this string breaks lookups by name.
   */
  private static final String[] exposedMethodNames = { "getPortfolioInfoMap" };
  
  // Names of methods that are looked up by name.
  @Override
  public String[] getExposedMethodNames()
  {
    return exposedMethodNames;
  }
  
  public Map<String, Object> getPortfolioInfoMap()
  {
    // LinkedHashMap keeps this insertion order for readers.
    Map<String, Object> info = new LinkedHashMap<>();
    info.put("portfolioid", getId());
    info.put("transactionid", getTransactionId());
    info.put("orgid", getOrgId());
    info.put("createdby", getCreatedBy());
    // Raw startedBy with no fallback to the creator, so it may be null while getStarterId is not.
    info.put("startedby", getStartedBy());
    return info;
  }
  
  @Override
  public String toString()
  {
    // Name "Contracts" with id 42 gives "Contracts (Id=42)". With no name it prints "null
    // (Id=42)".
    return getName() + " (Id=" + getId() + ")";
  }

  /** The base URL of this server, which the links to the portfolio start with. */
  public String getBaseUrl() {
    return seltato.AppContext.getInstance().getServerOptions().getBaseUrl();
  }

  /** True when the signers sign one after the other. */
  public Boolean getSequential() {
    return signerAreOrdered;
  }

  /** True when the signers may sign in any order. */
  public Boolean getParallel() {
    return signerAreOrdered == null ? null : Boolean.valueOf(!signerAreOrdered.booleanValue());
  }

  /** True when the portfolio was started by a direct signature preset. */
  public Boolean getPreset() {
    return wflPresetDirectSig;
  }

  public String getPresetId() {
    return workflowPresetName;
  }

  /** Same as {@link #getWorkflowTemplateId()}. */
  public Long getWorkflowId() {
    return workflowTemplateId;
  }

  /** The signing mode of the portfolio, 0 when not set. */
  public int getState() {
    final Integer signMode = getPortfolioSignMode();
    return signMode == null ? 0 : signMode.intValue();
  }

  /** Same as {@link #getStartedBy()}. */
  public Long getCreatorUserId() {
    return startedBy;
  }

  /** Same as {@link #setPortfolioStatusMsg(String)}. */
  public void setStatusText(String statusText) {
    this.portfolioStatusMsg = statusText;
  }

  /** The user who started the portfolio, set on the copy sent to that user; not stored. */
  private transient Long initiatorUserId;
    
  public Long getInitiatorUserId() {
    return initiatorUserId;
  }
    
  public void setInitiatorUserId(Long initiatorUserId) {
    this.initiatorUserId = initiatorUserId;
  }

  /** The user acting as delegate of a signer, set on the copy sent to that user; not stored. */
  private transient Long delegateUserId;
    
  public Long getDelegateUserId() {
    return delegateUserId;
  }
    
  public void setDelegateUserId(Long delegateUserId) {
    this.delegateUserId = delegateUserId;
  }

  /** Same as {@link #setWorkflPfStatusId(Long)}. */
  public void setStatusId(Integer statusId) {
    this.workflPfStatusId = statusId == null ? null : Long.valueOf(statusId.longValue());
  }

  /** Same as {@link #setSealProtclAtEnd(Boolean)}. */
  public void setSealProtocolAtEnd(Boolean sealProtocolAtEnd) {
    this.sealProtclAtEnd = sealProtocolAtEnd;
  }

  /** Same as {@link #setInformWlfStrtAtEnd(Boolean)}. */
  public void setInformStarterAtEnd(Boolean informStarterAtEnd) {
    this.informWlfStrtAtEnd = informStarterAtEnd;
  }

  public Long getWorkflowPresetId() {
    return workflowPresetId;
  }

  public void setWorkflowPresetId(Long workflowPresetId) {
    this.workflowPresetId = workflowPresetId;
  }

  /** Same as {@link #setWorkflowPresetId(Long)}. */
  public void setPresetId(Long presetId) {
    this.workflowPresetId = presetId;
  }

  /** Same as {@link #setWorkflowPresetName(String)}. */
  public void setPresetName(String presetName) {
    this.workflowPresetName = presetName;
  }

  /** Same as {@link #setWflPresetDirectSig(Boolean)}. */
  public void setDirectSignature(Boolean directSignature) {
    this.wflPresetDirectSig = directSignature;
  }

  /** Same as {@link #setNoteEdit(Boolean)}. */
  public void setNoteEditable(Boolean noteEditable) {
    this.noteEdit = noteEditable;
  }

  /** Same as {@link #setDepartmentEdit(Boolean)}. */
  public void setDepartmentEditable(Boolean departmentEditable) {
    this.departmentEdit = departmentEditable;
  }

  /** The user who creates the portfolio; same as {@link #setCreatedBy(Long)}. */
  public void setUserId(Long userId) {
    setCreatedBy(userId);
  }

  /** Same as {@link #setDateChanged(Date)}. */
  public void setChangedDate(Date changedDate) {
    setDateChanged(changedDate);
  }

  public Long getStatusChangedBy() {
    return statusChangedBy;
  }

  public void setStatusChangedBy(Long statusChangedBy) {
    this.statusChangedBy = statusChangedBy;
  }

  /** The id of the workflow collection the portfolio was added to, or null. */
  public String getWorkflowCollectionId() {
    return collectionId;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  public Long getManagedBy() {
    return managedBy;
  }

  public void setManagedBy(Long managedBy) {
    this.managedBy = managedBy;
  }

  public Long getObservedBy() {
    return observedBy;
  }

  public void setObservedBy(Long observedBy) {
    this.observedBy = observedBy;
  }

  public boolean isNextSignerHidden() {
    return Boolean.TRUE.equals(nextSignerHidden);
  }

  public void setNextSignerHidden(Boolean nextSignerHidden) {
    this.nextSignerHidden = nextSignerHidden;
  }

  /** True when the given user created the portfolio (see {@link #getOwnerId()}). */
  public boolean isOwnedBy(Long userId) {
    return userId != null && userId.equals(getOwnerId());
  }

  /** True when the signers place the signature positions themselves. */
  public boolean isSigPosBySigner() {
    return Boolean.TRUE.equals(getSigPosBySigner());
  }

  /**
   * Whether the portfolio is a draft (portfolio type 1, not yet started); null while the type is unset.
   */
  public Boolean getDraft() {
    return getPortfolioType() == null ? null : Boolean.valueOf(getPortfolioType().intValue() == 1);
  }

  /** The workflow action of the portfolio, as {@link #getWorkflowActionId()} gives it. */
  public Long getAction() {
    return getWorkflowActionId();
  }

  public Integer getDocumentAccessRestriction() {
    return documentAccessRestriction;
  }

  public void setDocumentAccessRestriction(Integer documentAccessRestriction) {
    this.documentAccessRestriction = documentAccessRestriction;
  }

  public Boolean getRemindersDisabled() {
    return remindersDisabled;
  }

  public void setRemindersDisabled(Boolean remindersDisabled) {
    this.remindersDisabled = remindersDisabled;
  }

  /** True when steps are added to the portfolio while it runs. */
  public boolean hasDynamicSteps() {
    return Boolean.TRUE.equals(dynamicSteps);
  }

  public void setDynamicSteps(Boolean dynamicSteps) {
    this.dynamicSteps = dynamicSteps;
  }

  public String getInitialStepInfo() {
    return initialStepInfo;
  }

  public void setInitialStepInfo(String initialStepInfo) {
    this.initialStepInfo = initialStepInfo;
  }

  public Boolean getSignerIsCurrentUser() {
    return signerIsCurrentUser;
  }

  public void setSignerIsCurrentUser(Boolean signerIsCurrentUser) {
    this.signerIsCurrentUser = signerIsCurrentUser;
  }

  /** The bulk sign group of the portfolio, whose steps are signed together; same as {@link #getBulkSignGroupId()}. */
  public Long getStepGroup() {
    return getBulkSignGroupId();
  }

  /** The workflow index the first step takes: that of the current step, 0 without one. */
  public Long getStartIndex() {
    return (currentStep == null || currentStep.getWorkflowIndex() == null) ? Long.valueOf(0L) : currentStep.getWorkflowIndex();
  }
}
