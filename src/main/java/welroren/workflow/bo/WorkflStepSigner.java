/*
 * Holds one signer of a workflow step as an entity that is neither versioned nor audited. It also
 * serves as ProfileData, so profile code reads and writes the signer's names, title, company,
 * e-mail and phone through it. isSameSigner compares two signers by user id, user group, contact
 * directory group and e-mail address, in that order, and for signer type 3 by name. Several
 * getters return the same fields under other names. describeAll builds the text that toString
 * prints.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.StringUtils;
import seltato.Entity;

import welroren.user.bo.ProfileData;

public class WorkflStepSigner extends Entity implements ProfileData {

   private static final long serialVersionUID = 2025_06_23_001L;

   /**
    * Column names for the entity layer. The column workflSignerTypeId is kept in the signerType
    * field, and the mail columns are kept in the lower-case fields mailsubject, mailsender and
    * mailtext.
    */
   private static final String[] attributeNames = {
         "workflowStepId",
         "workflSignerTypeId",
         "wrkflSgnrPatternId",
         "signerName",
         "signerFirstName",
         "signerMiddleName",
         "signerLastName",
         "signerTitle",
         "signerBirthDate",
         "signerBirthPlace",
         "signerNationality",
         "signerAddress1",
         "signerAddress2",
         "signerCity",
         "signerZipCode",
         "signerState",
         "signerCountry",
         "signerCompany",
         "userGroupId",
         "genericUserGroupId",
         "extUserGroup",
         "userIdId",
         "extUserName",
         "emailAddress",
         "mobilePhoneNr",
         "isSubstitute",
         "isExtern",
         "isDelegate",
         "isPlaceholder",
         "contactEmailAddr",
         "informSignerToSign",
         "informSignerAtEnd",
         "procurationId",
         "mailsubject",
         "mailsender",
         "mailtext",
         "mailLanguage",
         "contactDirGroupId"
   };

   @Override
   public String[] defAttributes() {
      return attributeNames;
   }

   /**
    * Reports false to the entity layer for both auditing and versioning.
    */
   @Override
   public boolean isAuditable() {
      return false;
   }

   @Override
   public boolean isVersioned() {
      return false;
   }

   /**
    * Lists the identifying fields, with a leading space so the text can be appended after other
    * text. A null field prints as "null".
    */
   public String describeKeyFields() {
      return " signerType=" + signerType + ", userIdId=" + userIdId + ", userGroupId=" + userGroupId
            +  ", contactDirGroupId=" + contactDirGroupId + ", extUserName=" + extUserName + ", extUserGroup=" + extUserGroup
            + ", emailAddress=" + emailAddress;
   }

   /**
    * The step id comes first only when withStepId is true, which toString requests. For example,
    * describeAll(false) on a signer with only signerName "S" set gives "signerName=S,
    * signerType=null, ..." and prints every flag as null.
    */
   public String describeAll(boolean withStepId) {
      StringBuilder bld = new StringBuilder();
      if (withStepId) {
         appendStepId(bld);
      }
      bld.append("signerName=").append(signerName);
      bld.append(", signerType=").append(signerType);
      bld.append(", userIdId=").append(userIdId);
      bld.append(", userGroupId=").append(userGroupId);
      bld.append(", contactDirGroupId=").append(contactDirGroupId);
      bld.append(", extUserName=").append(extUserName);
      bld.append(", extUserGroup=").append(extUserGroup);
      bld.append(", emailAddress=").append(emailAddress);
      bld.append(", contactEmailAddr=").append(contactEmailAddr);
      bld.append(", mobilePhoneNr=").append(mobilePhoneNr);
      bld.append(", isSubstitute=").append(isSubstitute);
      bld.append(", isExtern=").append(isExtern);
      bld.append(", isDelegate=").append(isDelegate);
      bld.append(", isPlaceholder=").append(isPlaceholder);
      return bld.toString();
   }

   /**
    * Being protected, this method can be overridden by subclasses. Its trailing comma and space
    * separate it from signerName, which describeAll appends next.
    */
   protected void appendStepId(StringBuilder bld) {
      bld.append("workflowStepId=").append(workflowStepId).append(", ");
   }

   /**
    * Returns the first name that is set: signer name, external user name, external user group or email address.
    */
   public String getDisplayName() {
      // For example, a signer with no signerName but with extUserName "x" and an e-mail address
      // shows as "x". When all four are null, the result is null.
      return signerName != null ? signerName :
         extUserName != null ? extUserName :
            extUserGroup != null ? extUserGroup :
               emailAddress != null ? emailAddress :
                  null;
   }

   /**
    * Printed first by describeAll(true), through appendStepId.
    */
   private Long workflowStepId;

   public Long getWorkflowStepId() {
      return workflowStepId;
   }

   public void setWorkflowStepId(Long workflowStepId) {
      this.workflowStepId = workflowStepId;
   }

   /**
    * Stored under the column workflSignerTypeId. getSignerType and getWorkflSignerTypeId read the
    * same value, and isSameSigner treats the value 3 separately.
    */
   private Long signerType;

   public Long getSignerType() {
      return signerType;
   }

   public void setSignerType(Long signerType) {
      this.signerType = signerType;
   }

   /** The signer type as its column (workflSignerTypeId) names it. */
   public Long getWorkflSignerTypeId() {
      return signerType;
   }

   public void setWorkflSignerTypeId(Long workflSignerTypeId) {
      this.signerType = workflSignerTypeId;
   }

   private Long wrkflSgnrPatternId;

   public Long getWrkflSgnrPatternId() {
      return wrkflSgnrPatternId;
   }

   /**
    * Written both here and through setSignerPatternId; the getter returns whichever value was set
    * last.
    */
   public void setWrkflSgnrPatternId(Long value) {
      wrkflSgnrPatternId = value;
   }

   /** The signer pattern (column wrkflSgnrPatternId). */
   public void setSignerPatternId(Long signerPatternId) {
      setWrkflSgnrPatternId(signerPatternId);
   }

   /**
    * isSameSigner compares userGroupId but neither genericUserGroupId nor extUserGroup.
    * getDisplayName falls back to extUserGroup.
    */
   private Long userGroupId;
   private Long genericUserGroupId;
   private String extUserGroup;

   public Long getUserGroupId() {
      return userGroupId;
   }

   public void setUserGroupId(Long userGroupId) {
      this.userGroupId = userGroupId;
   }

   public Long getGenericUserGroupId() {
      return genericUserGroupId;
   }

   public void setGenericUserGroupId(Long id) {
      genericUserGroupId = id;
   }

   /**
    * userIdId is the first identifier isSameSigner compares. extUserName is the second name
    * getDisplayName tries.
    */
   private Long userIdId;
   private String extUserName;

   public Long getUserIdId() {
      return userIdId;
   }

   public void setUserIdId(Long userIdId) {
      this.userIdId = userIdId;
   }

   public String getExtUserGroup() {
      return extUserGroup;
   }

   public void setExtUserGroup(String value) {
      this.extUserGroup = value;
   }

   public String getExtUserName() {
      return extUserName;
   }

   public void setExtUserName(String value) {
      this.extUserName = value;
   }

   /**
    * Part of ProfileData. It is the fallback of getEffectiveEmailAddress, and isSameSigner
    * compares it exactly, letter case included.
    */
   private String emailAddress;

   @Override
   public String getEmailAddress() {
      return emailAddress;
   }

   @Override
   public void setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
   }

   /**
    * When it is non-empty, it takes priority over emailAddress in getEffectiveEmailAddress.
    */
   private String contactEmailAddr;

   public String getContactEmailAddr() {
      return contactEmailAddr;
   }

   public void setContactEmailAddr(String email) {
      contactEmailAddr = email;
   }

   private String mobilePhoneNr;

   @Override
   public String getMobilePhoneNr() {
      return mobilePhoneNr;
   }

   @Override
   public void setMobilePhoneNr(String mobilePhoneNr) {
      this.mobilePhoneNr = mobilePhoneNr;
   }

   /**
    * This flag, isExtern and isPlaceholder are plain nullable Booleans with no defaulting
    * accessor, unlike isDelegate.
    */
   private Boolean isSubstitute;

   public Boolean getIsSubstitute () {
      return isSubstitute;
   }

   public void setIsSubstitute (Boolean isSubstitute) {
      this.isSubstitute = isSubstitute;
   }

   private Boolean isExtern;

   public Boolean getIsExtern() {
      return isExtern;
   }

   public void setIsExtern(Boolean isExtern) {
      this.isExtern = isExtern;
   }

   private Boolean isDelegate;

   public Boolean getIsDelegate() {
      return isDelegate;
   }

   /**
    * Primitive form of the flag: an unset value reads as false, while getIsDelegate still returns
    * null.
    */
   public boolean isDelegate() {
      return isDelegate == null ? false : isDelegate;
   }

   public void setIsDelegate(Boolean isDelegate) {
      this.isDelegate = isDelegate;
   }


   private Boolean isPlaceholder;

   public Boolean getIsPlaceholder() {
      return isPlaceholder;
   }

   public void setIsPlaceholder(Boolean isPlaceholder) {
      this.isPlaceholder = isPlaceholder;
   }


   /**
    * Inform signer when it is her turn to sign; defaults to true when unset.
    */
   private Boolean informSignerToSign;

   /**
    * Only an explicit FALSE turns the notice off; null and TRUE both give true.
    */
   public boolean isInformSignerToSign() {
      return informSignerToSign == null || informSignerToSign;
   }

   public void setInformSignerToSign(Boolean informSignerToSign) {
      this.informSignerToSign = informSignerToSign;
   }

   /**
    * Inform signer at the end.
    */
   private Boolean informSignerAtEnd;

   /**
    * Unlike informSignerToSign, this flag has no default: null is returned as it is, and callers
    * must handle it.
    */
   public Boolean getInformSignerAtEnd() {
      return informSignerAtEnd;
   }

   public void setInformSignerAtEnd(Boolean informSignerAtEnd) {
      this.informSignerAtEnd = informSignerAtEnd;
   }

   private String signerName;
   private String signerFirstName;
   private String signerLastName;
   private String signerTitle;

   public String getSignerName() {
      return signerName;
   }

   public void setSignerName(String signerName) {
      this.signerName = signerName;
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

   public String getSignerTitle() { return signerTitle; }

   public void setSignerTitle(String signerTitle) {
      this.signerTitle = signerTitle;
   }

   private Date signerBirthDate;
   private String signerBirthPlace;
   private String signerNationality;

   public Date getSignerBirthDate () {
      return signerBirthDate;
   }

   public String getSignerBirthPlace () {
      return signerBirthPlace;
   }

   public String getSignerNationality () {
      return signerNationality;
   }

   private String signerAddress1;

   public String getSignerAddress1 () {
      return signerAddress1;
   }

   public void setSignerAddress1 (String signerAddress1) {
      this.signerAddress1 = signerAddress1;
   }

   private String signerAddress2;

   public String getSignerAddress2 () {
      return signerAddress2;
   }

   private String signerCity;

   public String getSignerCity () {
      return signerCity;
   }

   private String signerZipCode;

   public String getSignerZipCode () {
      return signerZipCode;
   }

   private String signerState;

   public String getSignerState () {
      return signerState;
   }

   private String signerCompany;

   public String getSignerCompany() {
      return signerCompany;
   }

   public void setSignerCompany(String signerCompany) {
      this.signerCompany = signerCompany;
   }

   private Long procurationId;

   public Long getProcurationId() {
      return procurationId;
   }

   public void setProcurationId(Long procurationId) {
      this.procurationId = procurationId;
   }

   /**
    * The mail fields keep lower-case names that match their column names, while their accessors
    * use camel case, as in getMailSubject.
    */
   private String mailsubject;

   public String getMailSubject () {
      return mailsubject;
   }

   public void setMailSubject (String mailsubject) {
      this.mailsubject = mailsubject;
   }

   private String mailsender;

   public String getMailSender () {
      return mailsender;
   }

   public void setMailSender (String mailsender) {
      this.mailsender = mailsender;
   }

   private String mailtext;

   public String getMailText () {
      return mailtext;
   }

   public void setMailText (String mailtext) {
      this.mailtext = mailtext;
   }

   private String mailLanguage;

   public String getMailLanguage () {
      return mailLanguage;
   }

   public void setMailLanguage (String mailLanguage) {
      this.mailLanguage = mailLanguage;
   }

   /**
    * Contact directory group ID.
    */
   private Long contactDirGroupId;

   public Long getContactDirGroupId() {
      return contactDirGroupId;
   }

   public void setContactDirGroupId(Long contactDirGroupId) {
      this.contactDirGroupId = contactDirGroupId;
   }

   /**
    * Compares by the first identifier that is set on both signers.
    */
   public boolean isSameSigner (WorkflStepSigner signer2) {

      // The first identifier present on both sides decides alone. Two signers with userIdId 7 each
      // are the same even if their e-mail addresses differ. With userIdId 7 against 8 they differ
      // even if their e-mail addresses match. signer2 must not be null, because its fields are
      // read directly.
      if (userIdId != null && signer2.userIdId != null)
         return userIdId.equals(signer2.userIdId);

      if (userGroupId != null && signer2.userGroupId != null)
         return userGroupId.equals(signer2.userGroupId);

      if (contactDirGroupId != null && signer2.contactDirGroupId != null)
         return contactDirGroupId.equals(signer2.contactDirGroupId);

      // String.equals makes this comparison case-sensitive, so addresses that differ only in
      // letter case count as different signers.
      if (emailAddress != null && signer2.emailAddress != null)
         return emailAddress.equals(signer2.emailAddress);

      // Reached only when no identifier is shared. Both signers must have type 3, and this signer
      // must have a non-null name equal to the other's; every other case returns false.
      if (signerType != null && signerType.intValue() == 3 && signerType.equals(signer2.signerType))
         return getSignerName() != null && getSignerName().equals(signer2.getSignerName());

      return false;

   }

   @Override
   public String toString() {
      return describeAll(true);
   }

   /**
    * Returns <code>contactEmailAddr</code>, or <code>emailAddress</code> if that is empty.
    */
   public String getEffectiveEmailAddress() {
      // When contactEmailAddr is null or empty, the result is emailAddress, which may itself be
      // null.
      return StringUtils.isNullOrEmpty(contactEmailAddr) ? emailAddress : contactEmailAddr;
   }

   /**
    * Returns FALSE whatever the signer holds.
    */
   public Boolean getFalseFlag() {
      return Boolean.FALSE;
   }

   /** The contact directory group of a group signer (contactDirGroupId). */
   public Long getContactDirectoryGroupId() {
      return getContactDirGroupId();
   }

   /** The SecSignID user name of a signer that is a user (extUserName). */
   public String getUserIdName() {
      return getExtUserName();
   }

   /** The user id of a signer that is a user (userIdId). */
   public Long getSecSignUserIdId() {
      return getUserIdId();
   }

   /**
    * getUserId, getUserMail and getSignerEmail are further aliases. The first reads userIdId, and
    * the other two read emailAddress, not the contact address.
    */
   public Long getUserId() {
      return getUserIdId();
   }

   public String getUserMail() {
      return getEmailAddress();
   }

   public String getSignerEmail() {
      return getEmailAddress();
   }

   /** The e-mail address of an external signer. */
   public String getExternalEmailAddress() {
      return getEmailAddress();
   }

   /** The language of the mails to the signer (mailLanguage). */
   public String getLanguage() {
      return getMailLanguage();
   }

   /** The subject of the mail to the signer (mailsubject). */
   public String getMailTemplate() {
      return getMailSubject();
   }

   /** The text of the mail to the signer (mailtext). */
   public String getSignerTemplate() {
      return getMailText();
   }

   /** The note of the sender added to the mails to the signer (mailsender). */
   public String getReminderTemplate() {
      return getMailSender();
   }

   /**
    * Names handed out by getExposedMethodNames; the shared array is returned, not a copy.
    */
   private static final String[] lookupMethodNames = {
         "getWorkflowStepSignerName",
         "getContactEmailAddress",
         "isWorkflow",
         "getUniqueIdentifier"
   };

   /**
    * Returns the shared static array, so a caller writing into it changes the names for every
    * signer.
    */
   @Override
   public String[] getExposedMethodNames() {
      return lookupMethodNames;
   }

   /**
    * Profile fields map onto signer fields. The user name is signerName, which getDisplayName
    * prefers, and the company is signerCompany.
    */
   @Override
   public void setTitle(String title) { setSignerTitle(title); }

   @Override
   public String getTitle() { return getSignerTitle(); }

   @Override
   public void setFirstName(String firstName) { setSignerFirstName(firstName); }

   @Override
   public String getFirstName() { return getSignerFirstName(); }

   @Override
   public void setLastName(String lastName) { setSignerLastName(lastName); }

   @Override
   public String getLastName() { return getSignerLastName(); }

   public void setCompanyName(String companyName) { setSignerCompany(companyName); }

   @Override
   public String getCompanyName() { return getSignerCompany(); }

   @Override
   public void setUserName(String userName) { setSignerName(userName); }

   @Override
   public String getUserName() { return getSignerName(); }

   /** Same as {@link #getContactEmailAddr()}. */
   public String getContactEmail() {
      return contactEmailAddr;
   }

   /** Same as {@link #getMobilePhoneNr()}. */
   public String getContactPhone() {
      return mobilePhoneNr;
   }

   /** The ID of this signer of a template step: its entity ID. */
   public Long getTemplateSignerId() {
      return getId();
   }
}
