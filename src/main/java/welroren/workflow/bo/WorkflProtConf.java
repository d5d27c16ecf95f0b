/*
 * Entity holding one organization's protocol settings: a language id, Boolean switches choosing
 * which details go into the protocol, and two Integer mask settings for phone number and email.
 * The unique key column and validate both depend on orgId, so at most one configuration exists per
 * organization and none can be saved without it. Every switch is a Boolean object, so each may be
 * true, false or null, and code reading them must decide how to treat null.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflProtConf
  extends Entity
{
  private static final long serialVersionUID = 20231229001L;
  /**
   * Required by validate and used as the unique key.
   */
  private Long orgId;
  /**
   * An Integer id; no range check is made here.
   */
  private Integer languageId;
  /**
   * Every add switch below is stored as given, without checks or defaults.
   */
  private Boolean addIpAddress;
  private Boolean addBrowserUsrAgnt;
  private Boolean addTelefonNumber;
  /**
   * An Integer rather than a switch; its values are not interpreted in this class.
   */
  private Integer maskTelefonNumber;
  private Boolean addEmailAddress;
  /**
   * Paired with maskEmailAddress as addTelefonNumber is with maskTelefonNumber; nothing here makes
   * a mask depend on its switch.
   */
  private Integer maskEmailAddress;
  private Boolean addFullName;
  private Boolean addLtaInfo;
  private Boolean addLoginInfo;
  private Boolean addAuthInfo;
  private Boolean addSigApprvInfo;
  private Boolean addWflActionInfo;
  private Boolean addPrtfMetaData;
  private Boolean addEmailHistory;
  private Boolean addDownloadHistory;
  private Boolean addAcademicTitle;
  private Boolean addDateOfBirth;
  private Boolean addPlaceOfBirth;
  /** Whether the address of an eID identification is added to the protocol. */
  private Boolean protocolAddress;
  /**
   * Lists dateChanged and modifiedBy from the inherited entity, but neither createdBy nor
   * dateCreated, nor name or description.
   */
  private static final String[] attributeNames = { "orgId", "dateChanged", "modifiedBy", "languageId", "addIpAddress", "addBrowserUsrAgnt", "addTelefonNumber", "maskTelefonNumber", "addEmailAddress", "maskEmailAddress", "addFullName", "addLtaInfo", "addLoginInfo", "addAuthInfo", "addSigApprvInfo", "addWflActionInfo", "addPrtfMetaData", "addEmailHistory", "addDownloadHistory", "addAcademicTitle", "addDateOfBirth", "addPlaceOfBirth", "protocolAddress" };
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Override
  public String getUniqueKeyColumns()
  {
    // Written as "OrgId" while the attribute name is "orgId"; the same spelling appears as the
    // field name in validate.
    return "OrgId";
  }
  
  @Override
  public boolean isNameUnique()
  {
    // The unique key is the organization rather than the name, so names may repeat.
    return false;
  }
  
  @Override
  public boolean hasDescription()
  {
    // No description attribute is listed, matching this answer.
    return false;
  }
  
  @Override
  public void validate()
    throws LookupException
  {
    // The only check: every switch may stay null, and languageId is optional too.
    if (getOrgId() == null) {
      throw new LookupException(this, "OrgId", BoErrorType.MISSING_VALUE);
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
  
  public Integer getLanguageId()
  {
    return languageId;
  }
  
  public void setLanguageId(Integer languageId)
  {
    this.languageId = languageId;
  }
  
  public Boolean getAddIpAddress()
  {
    return addIpAddress;
  }
  
  public void setAddIpAddress(Boolean addIpAddress)
  {
    this.addIpAddress = addIpAddress;
  }
  
  public Boolean getAddBrowserUsrAgnt()
  {
    return addBrowserUsrAgnt;
  }
  
  public void setAddBrowserUsrAgnt(Boolean addBrowserUsrAgnt)
  {
    this.addBrowserUsrAgnt = addBrowserUsrAgnt;
  }
  
  public Boolean getAddTelefonNumber()
  {
    return addTelefonNumber;
  }
  
  public void setAddTelefonNumber(Boolean addTelefonNumber)
  {
    this.addTelefonNumber = addTelefonNumber;
  }
  
  /**
   * May return null when the mask was never set.
   */
  public Integer getMaskTelefonNumber()
  {
    return maskTelefonNumber;
  }
  
  public void setMaskTelefonNumber(Integer maskTelefonNumber)
  {
    this.maskTelefonNumber = maskTelefonNumber;
  }
  
  public Boolean getAddEmailAddress()
  {
    return addEmailAddress;
  }
  
  public void setAddEmailAddress(Boolean addEmailAddress)
  {
    this.addEmailAddress = addEmailAddress;
  }
  
  public Integer getMaskEmailAddress()
  {
    return maskEmailAddress;
  }
  
  public void setMaskEmailAddress(Integer maskEmailAddress)
  {
    this.maskEmailAddress = maskEmailAddress;
  }
  
  public Boolean getAddFullName()
  {
    return addFullName;
  }
  
  public void setAddFullName(Boolean addFullName)
  {
    this.addFullName = addFullName;
  }
  
  public void setAddLtaInfo(Boolean addLtaInfo)
  {
    this.addLtaInfo = addLtaInfo;
  }

  public Boolean getAddLtaInfo() {
    return addLtaInfo;
  }
  
  public Boolean getAddLoginInfo()
  {
    return addLoginInfo;
  }
  
  public void setAddLoginInfo(Boolean addLoginInfo)
  {
    this.addLoginInfo = addLoginInfo;
  }
  
  public Boolean getAddAuthInfo()
  {
    return addAuthInfo;
  }
  
  public void setAddAuthInfo(Boolean addAuthInfo)
  {
    this.addAuthInfo = addAuthInfo;
  }
  
  public Boolean getAddSigApprvInfo()
  {
    return addSigApprvInfo;
  }
  
  public void setAddSigApprvInfo(Boolean addSigApprvInfo)
  {
    this.addSigApprvInfo = addSigApprvInfo;
  }
  
  public Boolean getAddWflActionInfo()
  {
    return addWflActionInfo;
  }
  
  public void setAddWflActionInfo(Boolean addWflActionInfo)
  {
    this.addWflActionInfo = addWflActionInfo;
  }
  
  public Boolean getAddPrtfMetaData()
  {
    return addPrtfMetaData;
  }
  
  public void setAddPrtfMetaData(Boolean addPrtfMetaData)
  {
    this.addPrtfMetaData = addPrtfMetaData;
  }
  
  public Boolean getAddEmailHistory()
  {
    return addEmailHistory;
  }
  
  public void setAddEmailHistory(Boolean addEmailHistory)
  {
    this.addEmailHistory = addEmailHistory;
  }
  
  public Boolean getAddDownloadHistory()
  {
    return addDownloadHistory;
  }
  
  public void setAddDownloadHistory(Boolean addDownloadHistory)
  {
    this.addDownloadHistory = addDownloadHistory;
  }
  
  public Boolean getAddAcademicTitle()
  {
    return addAcademicTitle;
  }
  
  public void setAddAcademicTitle(Boolean addAcademicTitle)
  {
    this.addAcademicTitle = addAcademicTitle;
  }
  
  public Boolean getAddDateOfBirth()
  {
    return addDateOfBirth;
  }
  
  public void setAddDateOfBirth(Boolean addDateOfBirth)
  {
    this.addDateOfBirth = addDateOfBirth;
  }
  
  public Boolean getAddPlaceOfBirth()
  {
    return addPlaceOfBirth;
  }
  
  public void setAddPlaceOfBirth(Boolean addPlaceOfBirth)
  {
    this.addPlaceOfBirth = addPlaceOfBirth;
  }

  /**
   * Carries a different naming pattern from the add switches but is stored and listed the same
   * way, as the last attribute.
   */
  public Boolean getProtocolAddress()
  {
    return protocolAddress;
  }
  
  public void setProtocolAddress(Boolean protocolAddress)
  {
    this.protocolAddress = protocolAddress;
  }
}
