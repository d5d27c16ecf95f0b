package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * One e-mail group per organization. validate requires orgId, eMailGroupTypeId, shortName and
 * name. Every other field may be null.
 */
public class EMailGroup extends Entity {
	/**
	 * Changing this value makes instances serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 20241105001L;

	/**
	 * The entries shortName, name, description, dateChanged and modifiedBy have no field in this
	 * class. validate reads shortName, name and description through getters inherited from Entity.
	 */
	private static final String[] attributeNames = { "orgId", "eMailGroupTypeId", "shortName", "name", "description", 
			"defaultEMailGroup", "dateChanged", "modifiedBy",
			"themeChanged",
			"senderAddress", "senderSms", "salutationId", "closingId", 
			"dwnldLinkPhraseId", "dwnldLinkLabelId", "mailAttchPhraseId",
			"prevSgnrPhraseId", "nextSgnrPhraseId",
			"supportPhraseId", "supportLinkId", "supportLinkLablId", "supportEmailId",
			"supportEmailLablId", "supportPhoneNrId", "showSummary",
			"emailLogoId", "emailLogoAlignm", "emailLogoPosition",
			"emailFontId", "fontColor", "bgColor", "summaryBgColor", "addReceiverName", "disabled"
	};
	
	private Long    orgId;
	private Long    eMailGroupTypeId;
	/**
	 * validate never checks the Boolean flags, so each may be null. Callers that unbox one to
	 * boolean get a NullPointerException when it is unset.
	 */
	private Boolean defaultEMailGroup;
	private Boolean themeChanged;
	private String  senderAddress;
	private String  senderSms;
	private Long    salutationId;
	private Long    closingId;
	private Long    dwnldLinkPhraseId;
	private Long    dwnldLinkLabelId;
	private Long    mailAttchPhraseId;
	private Long    prevSgnrPhraseId;
	private Long    nextSgnrPhraseId;
	private Long    supportPhraseId;
	private Long    supportLinkId;
	private Long    supportLinkLablId;
	private Long    supportEmailId;
	private Long    supportEmailLablId;
	private Long    supportPhoneNrId;
	private Boolean showSummary;
	private Boolean addReceiverName;
	private Boolean disabled;
	/**
	 * validate does not check the logo, font and color values, so any value passes, including null
	 * or an empty string.
	 */
	private Long    emailLogoId;
	private Long    emailLogoAlignm;
	private Long    emailLogoPosition;
	private Long    emailFontId;
	private String  fontColor;
	private String  bgColor;
	private String  summaryBgColor;

	
	@Override
	public String[] defAttributes() { return attributeNames; }

	@Override
	public void validate() throws LookupException {
		// Checks run in this order and stop at the first failure, so a caller sees only one error
		// per call.
		if (getOrgId() == null) throw new LookupException(this, "orgId", BoErrorType.REQUIRED);			
		if (getEMailGroupTypeId() == null) throw new LookupException(this, "eMailGroupTypeId", BoErrorType.REQUIRED);
		
		String value = getShortName();
		// The null check comes first, so length is only tested on a present value.
		if (value == null) {
			throw new LookupException(this, "shortName", BoErrorType.REQUIRED);} 
		else if (value.length() > 100) {
			throw new LookupException(this, "shortName", BoErrorType.TOO_LONG);}
		
		value = getName();
		if (value == null) {
			throw new LookupException(this, "name", BoErrorType.REQUIRED);} 
		else if (value.length() > 255) {
			throw new LookupException(this, "name", BoErrorType.TOO_LONG);}
		
		String str = getDescription();
		// description is optional. Null passes, and only a value longer than 255 characters is
		// rejected.
		if ((str != null) && (str.length() > 255)) throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
		
		str = getSenderAddress();
		// senderAddress and senderSms are optional and have the same 255-character cap. Their
		// content is not checked.
		if ((str != null) && (str.length() > 255)) throw new LookupException(this, "SenderAddress", BoErrorType.TOO_LONG);
		
		str = getSenderSms();
		if ((str != null) && (str.length() > 255)) throw new LookupException(this, "senderSms", BoErrorType.TOO_LONG);	

	}

	/**
	 * This sets the id held by Entity. This class has no id field of its own.
	 */
	public void setId(Long id) { super.setId(id); }		
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }	
	public Long getEMailGroupTypeId() { return eMailGroupTypeId; }
	public void setEMailGroupTypeId(Long eMailGroupTypeId) { this.eMailGroupTypeId = eMailGroupTypeId; }	
	public Boolean getDefaultEMailGroup() { return defaultEMailGroup; }
	public void setDefaultEMailGroup(Boolean defaultEMailGroup) { this.defaultEMailGroup = defaultEMailGroup; }
	public Boolean getThemeChanged() { return themeChanged; }
	public void setThemeChanged(Boolean themeChanged) { this.themeChanged = themeChanged; }	
	public String getSenderAddress() { return senderAddress; }
	public void setSenderAddress(String senderAddress) { this.senderAddress = senderAddress; }
	public String getSenderSms() { return senderSms; }
	public void setSenderSms(String senderSms) { this.senderSms = senderSms; }
	public Long getSalutationId() { return salutationId; }
	public void setSalutationId(Long salutationId) { this.salutationId = salutationId; }
	public Long getClosingId() { return closingId; }
	public void setClosingId(Long closingId) { this.closingId = closingId; }
	public Long getDwnldLinkPhraseId() { return dwnldLinkPhraseId; }
	public void setDwnldLinkPhraseId(Long dwnldLinkPhraseId) { this.dwnldLinkPhraseId = dwnldLinkPhraseId; }	
	public Long getDwnldLinkLabelId() { return dwnldLinkLabelId; }
	public void setDwnldLinkLabelId(Long dwnldLinkLabelId) { this.dwnldLinkLabelId = dwnldLinkLabelId; }
	public Long getMailAttchPhraseId() { return mailAttchPhraseId; }
	public void setMailAttchPhraseId(Long mailAttchPhraseId) { this.mailAttchPhraseId = mailAttchPhraseId; }
	public Long getPrevSgnrPhraseId() { return prevSgnrPhraseId; }
	public void setPrevSgnrPhraseId(Long prevSgnrPhraseId) { this.prevSgnrPhraseId = prevSgnrPhraseId; }
	public Long getNextSgnrPhraseId() { return nextSgnrPhraseId; }
	public void setNextSgnrPhraseId(Long nextSgnrPhraseId) { this.nextSgnrPhraseId = nextSgnrPhraseId; }
	public Long getSupportPhraseId() { return supportPhraseId; }
	public void setSupportPhraseId(Long supportPhraseId) { this.supportPhraseId = supportPhraseId; }
	public Long getSupportLinkId() { return supportLinkId; }
	public void setSupportLinkId(Long supportLinkId) { this.supportLinkId = supportLinkId; }
	public Long getSupportLinkLablId() { return supportLinkLablId; }
	public void setSupportLinkLablId(Long supportLinkLablId) { this.supportLinkLablId = supportLinkLablId; }
	public Long getSupportEmailId() { return supportEmailId; }
	public void setSupportEmailId(Long supportEmailId) { this.supportEmailId = supportEmailId; }
	public Long getSupportEmailLablId() { return supportEmailLablId; }
	public void setSupportEmailLablId(Long supportEmailLablId) { this.supportEmailLablId = supportEmailLablId; }
	public Long getSupportPhoneNrId() { return supportPhoneNrId; }
	public void setSupportPhoneNrId(Long supportPhoneNrId) { this.supportPhoneNrId = supportPhoneNrId; }
	public Boolean getShowSummary() { return showSummary; }
	public void setShowSummary(Boolean showSummary) { this.showSummary = showSummary; }
	public Boolean getAddReceiverName() { return addReceiverName; }
	public void setAddReceiverName(Boolean addReceiverName) { this.addReceiverName = addReceiverName; }
	public Boolean getDisabled() { return disabled; }
	public void setDisabled(Boolean disabled) { this.disabled = disabled; }
	public Long getEmailLogoId() { return emailLogoId; }
	public void setEmailLogoId(Long emailLogoId) { this.emailLogoId = emailLogoId; }
	public Long getEmailLogoAlignm() { return emailLogoAlignm; }
	public void setEmailLogoAlignm(Long emailLogoAlignm) { this.emailLogoAlignm = emailLogoAlignm; }
	public Long getEmailLogoPosition() { return emailLogoPosition; }
	public void setEmailLogoPosition(Long emailLogoPosition) { this.emailLogoPosition = emailLogoPosition; }
	public Long getEmailFontId() { return emailFontId; }
	public void setEmailFontId(Long emailFontId) { this.emailFontId = emailFontId; }
	public String getFontColor() { return fontColor; }
	public void setFontColor(String fontColor) { this.fontColor = fontColor; }
	public String getBgColor() { return bgColor; }
	public void setBgColor(String bgColor) { this.bgColor = bgColor; }
	public String getSummaryBgColor() { return summaryBgColor; }
	public void setSummaryBgColor(String summaryBgColor) { this.summaryBgColor = summaryBgColor; }
	

	// The theme of the e-mails reads and writes the texts under the ids of their default texts.

	/** The text id of the salutation. */
	public Long getText70004727Id() { return salutationId; }
	public void setText70004727Id(Long id) { this.salutationId = id; }

	/** The text id of the closing. */
	public Long getText89200004Id() { return closingId; }
	public void setText89200004Id(Long id) { this.closingId = id; }

	/** The text id of the phrase before the download link. */
	public Long getText70004728Id() { return dwnldLinkPhraseId; }
	public void setText70004728Id(Long id) { this.dwnldLinkPhraseId = id; }

	/** The text id of the label of the download link. */
	public Long getText89200001Id() { return dwnldLinkLabelId; }
	public void setText89200001Id(Long id) { this.dwnldLinkLabelId = id; }

	/** The text id of the phrase saying that the documents are attached. */
	public Long getText70004730Id() { return mailAttchPhraseId; }
	public void setText70004730Id(Long id) { this.mailAttchPhraseId = id; }

	/** The text id of the phrase naming the previous signer. */
	public Long getText89200003Id() { return prevSgnrPhraseId; }
	public void setText89200003Id(Long id) { this.prevSgnrPhraseId = id; }

	/** The text id of the phrase naming the next signer. */
	public Long getText70004729Id() { return nextSgnrPhraseId; }
	public void setText70004729Id(Long id) { this.nextSgnrPhraseId = id; }

	/** The text id of the support phrase. */
	public Long getText70004777Id() { return supportPhraseId; }
	public void setText70004777Id(Long id) { this.supportPhraseId = id; }

	/** The text id of the support website. */
	public Long getText70004778Id() { return supportLinkId; }
	public void setText70004778Id(Long id) { this.supportLinkId = id; }

	/** The text id of the label of the support website. */
	public Long getAdditionalTextId() { return supportLinkLablId; }
	public void setAdditionalTextId(Long id) { this.supportLinkLablId = id; }

	/** The text id of the support e-mail address. */
	public Long getText70004731Id() { return supportEmailId; }
	public void setText70004731Id(Long id) { this.supportEmailId = id; }

	/** The text id of the label of the support e-mail address. */
	public Long getText70004732Id() { return supportEmailLablId; }
	public void setText70004732Id(Long id) { this.supportEmailLablId = id; }

	/** The text id of the support phone number. */
	public Long getText70004733Id() { return supportPhoneNrId; }
	public void setText70004733Id(Long id) { this.supportPhoneNrId = id; }

	/** True: the mails start with the header block (subject and summary). */
	public Boolean getLogoEnabled() { return showSummary; }
	public void setLogoEnabled(Boolean enabled) { this.showSummary = enabled; }

	/** True: the salutation names the recipient. */
	public Boolean getFontEnabled() { return addReceiverName; }
	public void setFontEnabled(Boolean enabled) { this.addReceiverName = enabled; }

	/** The horizontal alignment code of the logo. */
	public Long getHorizontalAlign() { return emailLogoAlignm; }
	public void setHorizontalAlign(Long code) { this.emailLogoAlignm = code; }

	/** The vertical position code of the logo (top or bottom). */
	public Long getVerticalAlign() { return emailLogoPosition; }
	public void setVerticalAlign(Long code) { this.emailLogoPosition = code; }

	/** True for the default e-mail group of its type. */
	public boolean isDefault() { return Boolean.TRUE.equals(defaultEMailGroup); }

	/** The same as {@link #setId(Long)}. */
	public void setEMailGroupId(Long id) { setId(id); }


	/** The key of a default group; stored as its short name. */
	public void setGroupKey(String groupKey) { setShortName(groupKey); }

	/** The type of the group; the same as {@link #getEMailGroupTypeId()}. */
	public Long getGroupTypeId() { return eMailGroupTypeId; }

	/** When and by whom the group was last changed. */
	public void setModificationDate(java.util.Date date) { setDateChanged(date); }
	public void setUpdateDate(java.util.Date date) { setDateChanged(date); }
	public void setUpdateUserId(Long userId) { setModifiedBy(userId); }
}
