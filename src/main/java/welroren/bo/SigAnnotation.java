/*
 * Holds the settings of one signature annotation as a flat entity: size, margins and padding,
 * colors, fonts, images, border, which signing details to show, and what a user may change.
 * validate requires orgId and typeId and caps nine string fields, contactInfo at 4000 characters
 * and the rest at 255. Several settings can be reached under a second or third name. Those alias
 * accessors read and write the same field, so a write through any name is seen through all of them
 * and the last write wins. Two string-array fields are held on the object but not listed in
 * attributeNames.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The appearance of a signature annotation in a PDF document for one annotation type of an
 * organization (what is shown, where and how).
 */
public class SigAnnotation extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * addSignatureImage is read through isAddSignatureImage, which returns a primitive boolean.
	 * Null and FALSE both give false, so callers cannot tell an unset flag from a cleared one.
	 */
	private Boolean addSignatureImage;
	private Boolean addUserImage;
	private Boolean adjustHeight;
	private Boolean adjustWidth;
	/**
	 * alignment is a Long, unlike imageAlignment and textAlignment, which are Integer. The three
	 * are separate fields, and none is derived from another here.
	 */
	private Long alignment;
	private Boolean allowSigDraw;
	private Boolean allowSigText;
	private Boolean allowSigUpload;
	private Boolean allowUserSigImg;
	private Boolean allowWfOptions;
	/**
	 * annotationId is a Long kept apart from typeId, the Integer that the alias accessors
	 * getAnnotationType and getSigAnnotTypeId read.
	 */
	private Long annotationId;
	/**
	 * appDisplayMode, displayMode (a Long) and rectDisplayMode are three separate fields of
	 * different types, and setting one leaves the others unchanged.
	 */
	private Integer appDisplayMode;
	private Boolean autoFit;
	private String backgroundColor;
	/**
	 * backgroundImage is kept by reference, so getBackgroundImage and getBackgroundImg return the
	 * very array last set, not a copy.
	 */
	private byte[] backgroundImage;
	/**
	 * bgImgLayout, signerIconLayout and userSigImgLayout are separate Integer fields, and none of
	 * them is derived from another here.
	 */
	private Integer bgImgLayout;
	private Long borderDash;
	private Long borderStyle;
	private String contactInfo;
	private Boolean contactTranslated;
	/**
	 * contextFilterFields is not among attributeNames, so it lives only on this object through
	 * getContextFilterFields and setContextFilterFields.
	 */
	private String[] contextFilterFields;
	/**
	 * dateFormat is an Integer. showDate, showTime and showSignDate are separate flags, and none
	 * of them is set from dateFormat in this class.
	 */
	private Integer dateFormat;
	private Boolean defaultEnabled;
	private Long displayMode;
	private Boolean enabled;
	private Boolean fillBorder;
	private String fontColor;
	private Integer fontId;
	private Integer fontSize;
	private String frameColor;
	private Integer frameThickness;
	/**
	 * width and height are plain Integer fields. adjustWidth, adjustHeight, autoFit and
	 * useCurrentSize are separate flags that this class does not apply to them.
	 */
	private Integer height;
	private Integer imageAlignment;
	private Boolean imageOptional;
	private Integer initialFontSize;
	private Boolean initialFontStyle;
	/**
	 * invisibleSig backs getInvisibleSig, getHidden and the derived getVisible.
	 */
	private Boolean invisibleSig;
	/**
	 * lineHeight is a Long and lineSpacing an Integer. They are separate fields with no link
	 * between them in this class.
	 */
	private Long lineHeight;
	private Integer lineSpacing;
	private Boolean loadSigFromProfile;
	private String location;
	/**
	 * locationTranslated, reasonTranslated, contactTranslated and subjectTranslated are flags
	 * stored beside the texts. This class keeps the texts as given and translates nothing itself.
	 */
	private Boolean locationTranslated;
	/**
	 * margin is a Long and the four side margins are Integer. Setting margin does not change
	 * marginTop, marginLeft, marginRight or marginBottom, and padding relates to the four side
	 * paddings in the same way.
	 */
	private Long margin;
	private Integer marginBottom;
	private Integer marginLeft;
	private Integer marginRight;
	private Integer marginTop;
	/**
	 * nullCriteriaFields, like contextFilterFields, is not listed in attributeNames.
	 */
	private String[] nullCriteriaFields;
	private Long orgId;
	private Boolean overlayEnabled;
	private Integer padding;
	private Integer paddingBottom;
	private Integer paddingLeft;
	private Integer paddingRight;
	private Integer paddingTop;
	private Long pageRotation;
	private String reason;
	private Boolean reasonTranslated;
	private String rectColor;
	private Integer rectDisplayMode;
	private Integer rotation;
	private Boolean scaleAnnotElems;
	private Boolean selectable;
	private Boolean showAppName;
	private Boolean showBorder;
	private Boolean showCertificate;
	private Boolean showContactInfo;
	private Boolean showCountry;
	private Boolean showDate;
	private Boolean showDateLabel;
	private Boolean showDescription;
	private Boolean showDescriptionLabel;
	private Boolean showEmail;
	private Boolean showEmailLabel;
	private Boolean showHashType;
	private Boolean showHashValue;
	private Boolean showIssuer;
	/**
	 * showLabels is also reached through getShowLabel and setShowLabel, so both pairs share this
	 * one value.
	 */
	private Boolean showLabels;
	private Boolean showLocality;
	private Boolean showLocation;
	private Boolean showLocationLabel;
	private Boolean showName;
	private Boolean showOrganization;
	private Boolean showOrganizationLabel;
	private Boolean showPolicy;
	private Boolean showReason;
	private Boolean showReasonLabel;
	private Boolean showSerialNumber;
	private Boolean showSignDate;
	private Boolean showSignedPhrase;
	private Boolean showSignerIcon;
	private Boolean showSignerIconHeight;
	private Boolean showSignerLabel;
	private Boolean showSignerName;
	private Boolean showSubject;
	/**
	 * showTextOverlay is also reached through getBgImageTextOverlay and setBgImageTextOverlay.
	 */
	private Boolean showTextOverlay;
	private Boolean showTime;
	private Boolean showTitle;
	private Boolean showUserSigImg;
	private Integer sigAnnotContactInfo;
	private String signImage;
	private String signatureDescr;
	/**
	 * signerIcon has three names, getSignerIcon, getSignerIconImg and getSignersLogo, each with a
	 * setter, and all three read and write this array.
	 */
	private byte[] signerIcon;
	private Integer signerIconIdx;
	private Integer signerIconLayout;
	private Boolean signerImageAsBg;
	private Boolean subjectTranslated;
	private Integer textAlignment;
	private Boolean transparency;
	private Boolean transparentBg;
	/**
	 * typeId is shared by getTypeId, getAnnotationType and getSigAnnotTypeId. It can be passed
	 * straight to SigAnnotType.isQrCodeType, which accepts 7 and its legacy form 1007 alike.
	 * Nothing in this class maps a legacy id to its current form.
	 */
	private Integer typeId;
	private Boolean useBigSignerIcon;
	private Boolean useBigUserSigImg;
	private Boolean useCurrentSize;
	private Boolean useSignatureImage;
	private Boolean useTextSettings;
	private Boolean userChangeAllInfo;
	private Boolean userChangeDim;
	private Boolean userChangeTextInfo;
	private Boolean userSigImgAsBackground;
	/**
	 * signerIconIdx and userSigImgIdx are Integer fields with no range check in validate, so null
	 * and any number pass it.
	 */
	private Integer userSigImgIdx;
	private Integer userSigImgLayout;
	private Integer width;
	/**
	 * workflowContextId is a Long and, unlike orgId, is not required by validate.
	 */
	private Long workflowContextId;

	/**
	 * Lists one name per field except contextFilterFields and nullCriteriaFields. It holds none of
	 * the alias names such as bgColor or hidden.
	 */
	private static final String[] attributeNames = {
		"addSignatureImage",
		"addUserImage",
		"adjustHeight",
		"adjustWidth",
		"alignment",
		"allowSigDraw",
		"allowSigText",
		"allowSigUpload",
		"allowUserSigImg",
		"allowWfOptions",
		"annotationId",
		"appDisplayMode",
		"autoFit",
		"backgroundColor",
		"backgroundImage",
		"bgImgLayout",
		"borderDash",
		"borderStyle",
		"contactInfo",
		"contactTranslated",
		"dateFormat",
		"defaultEnabled",
		"displayMode",
		"enabled",
		"fillBorder",
		"fontColor",
		"fontId",
		"fontSize",
		"frameColor",
		"frameThickness",
		"height",
		"imageAlignment",
		"imageOptional",
		"initialFontSize",
		"initialFontStyle",
		"invisibleSig",
		"lineHeight",
		"lineSpacing",
		"loadSigFromProfile",
		"location",
		"locationTranslated",
		"margin",
		"marginBottom",
		"marginLeft",
		"marginRight",
		"marginTop",
		"orgId",
		"overlayEnabled",
		"padding",
		"paddingBottom",
		"paddingLeft",
		"paddingRight",
		"paddingTop",
		"pageRotation",
		"reason",
		"reasonTranslated",
		"rectColor",
		"rectDisplayMode",
		"rotation",
		"scaleAnnotElems",
		"selectable",
		"showAppName",
		"showBorder",
		"showCertificate",
		"showContactInfo",
		"showCountry",
		"showDate",
		"showDateLabel",
		"showDescription",
		"showDescriptionLabel",
		"showEmail",
		"showEmailLabel",
		"showHashType",
		"showHashValue",
		"showIssuer",
		"showLabels",
		"showLocality",
		"showLocation",
		"showLocationLabel",
		"showName",
		"showOrganization",
		"showOrganizationLabel",
		"showPolicy",
		"showReason",
		"showReasonLabel",
		"showSerialNumber",
		"showSignDate",
		"showSignedPhrase",
		"showSignerIcon",
		"showSignerIconHeight",
		"showSignerLabel",
		"showSignerName",
		"showSubject",
		"showTextOverlay",
		"showTime",
		"showTitle",
		"showUserSigImg",
		"sigAnnotContactInfo",
		"signImage",
		"signatureDescr",
		"signerIcon",
		"signerIconIdx",
		"signerIconLayout",
		"signerImageAsBg",
		"subjectTranslated",
		"textAlignment",
		"transparency",
		"transparentBg",
		"typeId",
		"useBigSignerIcon",
		"useBigUserSigImg",
		"useCurrentSize",
		"useSignatureImage",
		"useTextSettings",
		"userChangeAllInfo",
		"userChangeDim",
		"userChangeTextInfo",
		"userSigImgAsBackground",
		"userSigImgIdx",
		"userSigImgLayout",
		"width",
		"workflowContextId"
	};

	@Override
	public String[] defAttributes() {
		// Returns the one static array shared by all instances, not a copy, so writing into the
		// returned array would change the attribute list for every SigAnnotation.
		return attributeNames;
	}

	/**
	 * Reads orgId and typeId through their getters and the strings directly. The numeric, Boolean
	 * and byte-array settings are not checked here, so a negative width or fontSize passes.
	 */
	@Override
	public void validate() throws LookupException {
		checkRequired("orgId", getOrgId());
		checkRequired("typeId", getTypeId());
		checkMaxLength("backgroundColor", backgroundColor, 255);
		// contactInfo has the only 4000-character limit, and the other capped strings stop at 255.
		checkMaxLength("contactInfo", contactInfo, 4000);
		checkMaxLength("fontColor", fontColor, 255);
		checkMaxLength("frameColor", frameColor, 255);
		checkMaxLength("location", location, 255);
		checkMaxLength("reason", reason, 255);
		checkMaxLength("rectColor", rectColor, 255);
		checkMaxLength("signImage", signImage, 255);
		checkMaxLength("signatureDescr", signatureDescr, 255);
	}

	/**
	 * The other flags read only through an is-prefixed method are addUserImage, enabled,
	 * imageOptional, showName, useCurrentSize and useSignatureImage. showDate and showReason have
	 * both forms, and the rest return the nullable Boolean as stored.
	 */
	public boolean isAddSignatureImage() {
		return Boolean.TRUE.equals(addSignatureImage);
	}

	public void setAddSignatureImage(Boolean addSignatureImage) {
		this.addSignatureImage = addSignatureImage;
	}

	public boolean isAddUserImage() {
		return Boolean.TRUE.equals(addUserImage);
	}

	public void setAddUserImage(Boolean addUserImage) {
		this.addUserImage = addUserImage;
	}

	/**
	 * getAdjustHeight and the other get-prefixed Boolean accessors return the stored object, so
	 * callers must handle null before unboxing, because unboxing null throws NullPointerException.
	 */
	public Boolean getAdjustHeight() {
		return adjustHeight;
	}

	public void setAdjustHeight(Boolean adjustHeight) {
		this.adjustHeight = adjustHeight;
	}

	public Boolean getAdjustWidth() {
		return adjustWidth;
	}

	public void setAdjustWidth(Boolean adjustWidth) {
		this.adjustWidth = adjustWidth;
	}

	public Long getAlignment() {
		return alignment;
	}

	public void setAlignment(Long alignment) {
		this.alignment = alignment;
	}

	public Boolean getAllowSigDraw() {
		return allowSigDraw;
	}

	public void setAllowSigDraw(Boolean allowSigDraw) {
		this.allowSigDraw = allowSigDraw;
	}

	public Boolean getAllowSigText() {
		return allowSigText;
	}

	public void setAllowSigText(Boolean allowSigText) {
		this.allowSigText = allowSigText;
	}

	public Boolean getAllowSigUpload() {
		return allowSigUpload;
	}

	public void setAllowSigUpload(Boolean allowSigUpload) {
		this.allowSigUpload = allowSigUpload;
	}

	public Boolean getAllowUserSigImg() {
		return allowUserSigImg;
	}

	public void setAllowUserSigImg(Boolean allowUserSigImg) {
		this.allowUserSigImg = allowUserSigImg;
	}

	public Boolean getAllowWfOptions() {
		return allowWfOptions;
	}

	public void setAllowWfOptions(Boolean allowWfOptions) {
		this.allowWfOptions = allowWfOptions;
	}

	public Long getAnnotationId() {
		return annotationId;
	}

	public void setAnnotationId(Long annotationId) {
		this.annotationId = annotationId;
	}

	public Integer getAppDisplayMode() {
		return appDisplayMode;
	}

	public void setAppDisplayMode(Integer appDisplayMode) {
		this.appDisplayMode = appDisplayMode;
	}

	public Boolean getAutoFit() {
		return autoFit;
	}

	public void setAutoFit(Boolean autoFit) {
		this.autoFit = autoFit;
	}

	/**
	 * Returns the stored color string unchanged. This class does not parse or check its format,
	 * only its length in validate.
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public byte[] getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(byte[] backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public Integer getBgImgLayout() {
		return bgImgLayout;
	}

	public void setBgImgLayout(Integer bgImgLayout) {
		this.bgImgLayout = bgImgLayout;
	}

	public Long getBorderDash() {
		return borderDash;
	}

	public void setBorderDash(Long borderDash) {
		this.borderDash = borderDash;
	}

	public Long getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(Long borderStyle) {
		this.borderStyle = borderStyle;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Returns null while unset, unlike the is-prefixed readers, which turn null into false.
	 */
	public Boolean getContactTranslated() {
		return contactTranslated;
	}

	public void setContactTranslated(Boolean contactTranslated) {
		this.contactTranslated = contactTranslated;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show in this object.
	 */
	public String[] getContextFilterFields() {
		return contextFilterFields;
	}

	public void setContextFilterFields(String[] contextFilterFields) {
		this.contextFilterFields = contextFilterFields;
	}

	public Integer getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(Integer dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * defaultEnabled is a separate field from enabled, and setting one leaves the other as it was.
	 */
	public Boolean getDefaultEnabled() {
		return defaultEnabled;
	}

	public void setDefaultEnabled(Boolean defaultEnabled) {
		this.defaultEnabled = defaultEnabled;
	}

	public Long getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(Long displayMode) {
		this.displayMode = displayMode;
	}

	/**
	 * enabled has no getEnabled, so a caller cannot read back a null from it, and an unset value
	 * reads as false.
	 */
	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getFillBorder() {
		return fillBorder;
	}

	public void setFillBorder(Boolean fillBorder) {
		this.fillBorder = fillBorder;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public Integer getFontId() {
		return fontId;
	}

	public void setFontId(Integer fontId) {
		this.fontId = fontId;
	}

	/**
	 * fontSize and initialFontSize are separate fields, and setting one leaves the other
	 * unchanged.
	 */
	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public String getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(String frameColor) {
		this.frameColor = frameColor;
	}

	public Integer getFrameThickness() {
		return frameThickness;
	}

	public void setFrameThickness(Integer frameThickness) {
		this.frameThickness = frameThickness;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getImageAlignment() {
		return imageAlignment;
	}

	public void setImageAlignment(Integer imageAlignment) {
		this.imageAlignment = imageAlignment;
	}

	public boolean isImageOptional() {
		return Boolean.TRUE.equals(imageOptional);
	}

	public void setImageOptional(Boolean imageOptional) {
		this.imageOptional = imageOptional;
	}

	public Integer getInitialFontSize() {
		return initialFontSize;
	}

	public void setInitialFontSize(Integer initialFontSize) {
		this.initialFontSize = initialFontSize;
	}

	public Boolean getInitialFontStyle() {
		return initialFontStyle;
	}

	public void setInitialFontStyle(Boolean initialFontStyle) {
		this.initialFontStyle = initialFontStyle;
	}

	/**
	 * Returns null while unset, and getHidden gives the same result.
	 */
	public Boolean getInvisibleSig() {
		return invisibleSig;
	}

	public void setInvisibleSig(Boolean invisibleSig) {
		this.invisibleSig = invisibleSig;
	}

	public Long getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(Long lineHeight) {
		this.lineHeight = lineHeight;
	}

	public Integer getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(Integer lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	/**
	 * loadSigFromProfile, useSignatureImage, addSignatureImage and allowUserSigImg are independent
	 * flags, and this class sets none of them from another.
	 */
	public Boolean getLoadSigFromProfile() {
		return loadSigFromProfile;
	}

	public void setLoadSigFromProfile(Boolean loadSigFromProfile) {
		this.loadSigFromProfile = loadSigFromProfile;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean getLocationTranslated() {
		return locationTranslated;
	}

	public void setLocationTranslated(Boolean locationTranslated) {
		this.locationTranslated = locationTranslated;
	}

	public Long getMargin() {
		return margin;
	}

	public void setMargin(Long margin) {
		this.margin = margin;
	}

	public Integer getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(Integer marginBottom) {
		this.marginBottom = marginBottom;
	}

	public Integer getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(Integer marginLeft) {
		this.marginLeft = marginLeft;
	}

	public Integer getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(Integer marginRight) {
		this.marginRight = marginRight;
	}

	public Integer getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(Integer marginTop) {
		this.marginTop = marginTop;
	}

	public String[] getNullCriteriaFields() {
		return nullCriteriaFields;
	}

	/**
	 * Keeps the array passed in. As the field is not in attributeNames, it is set only through
	 * this setter.
	 */
	public void setNullCriteriaFields(String[] nullCriteriaFields) {
		this.nullCriteriaFields = nullCriteriaFields;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * overlayEnabled is a separate field from showTextOverlay, which getBgImageTextOverlay reads,
	 * so setting one leaves the other unchanged.
	 */
	public Boolean getOverlayEnabled() {
		return overlayEnabled;
	}

	public void setOverlayEnabled(Boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	public Integer getPadding() {
		return padding;
	}

	public void setPadding(Integer padding) {
		this.padding = padding;
	}

	public Integer getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(Integer paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public Integer getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(Integer paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public Integer getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(Integer paddingRight) {
		this.paddingRight = paddingRight;
	}

	public Integer getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(Integer paddingTop) {
		this.paddingTop = paddingTop;
	}

	/**
	 * pageRotation is a Long and rotation an Integer. They are stored separately, and neither is
	 * converted to the other.
	 */
	public Long getPageRotation() {
		return pageRotation;
	}

	public void setPageRotation(Long pageRotation) {
		this.pageRotation = pageRotation;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Boolean getReasonTranslated() {
		return reasonTranslated;
	}

	public void setReasonTranslated(Boolean reasonTranslated) {
		this.reasonTranslated = reasonTranslated;
	}

	public String getRectColor() {
		return rectColor;
	}

	public void setRectColor(String rectColor) {
		this.rectColor = rectColor;
	}

	public Integer getRectDisplayMode() {
		return rectDisplayMode;
	}

	public void setRectDisplayMode(Integer rectDisplayMode) {
		this.rectDisplayMode = rectDisplayMode;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	public Boolean getScaleAnnotElems() {
		return scaleAnnotElems;
	}

	public void setScaleAnnotElems(Boolean scaleAnnotElems) {
		this.scaleAnnotElems = scaleAnnotElems;
	}

	/**
	 * selectable is a plain nullable flag that validate does not require, so null passes.
	 */
	public Boolean getSelectable() {
		return selectable;
	}

	public void setSelectable(Boolean selectable) {
		this.selectable = selectable;
	}

	public Boolean getShowAppName() {
		return showAppName;
	}

	public void setShowAppName(Boolean showAppName) {
		this.showAppName = showAppName;
	}

	public Boolean getShowBorder() {
		return showBorder;
	}

	public void setShowBorder(Boolean showBorder) {
		this.showBorder = showBorder;
	}

	public Boolean getShowCertificate() {
		return showCertificate;
	}

	public void setShowCertificate(Boolean showCertificate) {
		this.showCertificate = showCertificate;
	}

	public Boolean getShowContactInfo() {
		return showContactInfo;
	}

	public void setShowContactInfo(Boolean showContactInfo) {
		this.showContactInfo = showContactInfo;
	}

	public Boolean getShowCountry() {
		return showCountry;
	}

	public void setShowCountry(Boolean showCountry) {
		this.showCountry = showCountry;
	}

	/**
	 * showDate has both getShowDate, which keeps null, and isShowDate, which turns null into
	 * false. Choose by whether an unset flag must be told apart from a cleared one.
	 */
	public Boolean getShowDate() {
		return showDate;
	}

	public boolean isShowDate() {
		return Boolean.TRUE.equals(showDate);
	}

	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}

	public Boolean getShowDateLabel() {
		return showDateLabel;
	}

	public void setShowDateLabel(Boolean showDateLabel) {
		this.showDateLabel = showDateLabel;
	}

	public Boolean getShowDescription() {
		return showDescription;
	}

	public void setShowDescription(Boolean showDescription) {
		this.showDescription = showDescription;
	}

	public Boolean getShowDescriptionLabel() {
		return showDescriptionLabel;
	}

	public void setShowDescriptionLabel(Boolean showDescriptionLabel) {
		this.showDescriptionLabel = showDescriptionLabel;
	}

	public Boolean getShowEmail() {
		return showEmail;
	}

	public void setShowEmail(Boolean showEmail) {
		this.showEmail = showEmail;
	}

	public Boolean getShowEmailLabel() {
		return showEmailLabel;
	}

	public void setShowEmailLabel(Boolean showEmailLabel) {
		this.showEmailLabel = showEmailLabel;
	}

	public Boolean getShowHashType() {
		return showHashType;
	}

	public void setShowHashType(Boolean showHashType) {
		this.showHashType = showHashType;
	}

	public Boolean getShowHashValue() {
		return showHashValue;
	}

	public void setShowHashValue(Boolean showHashValue) {
		this.showHashValue = showHashValue;
	}

	public Boolean getShowIssuer() {
		return showIssuer;
	}

	public void setShowIssuer(Boolean showIssuer) {
		this.showIssuer = showIssuer;
	}

	public Boolean getShowLabels() {
		return showLabels;
	}

	public void setShowLabels(Boolean showLabels) {
		this.showLabels = showLabels;
	}

	public Boolean getShowLocality() {
		return showLocality;
	}

	public void setShowLocality(Boolean showLocality) {
		this.showLocality = showLocality;
	}

	public Boolean getShowLocation() {
		return showLocation;
	}

	public void setShowLocation(Boolean showLocation) {
		this.showLocation = showLocation;
	}

	public Boolean getShowLocationLabel() {
		return showLocationLabel;
	}

	public void setShowLocationLabel(Boolean showLocationLabel) {
		this.showLocationLabel = showLocationLabel;
	}

	/**
	 * showName has no getShowName, so its unset state reads as false. showSignerName is a separate
	 * field with its own getter.
	 */
	public boolean isShowName() {
		return Boolean.TRUE.equals(showName);
	}

	public void setShowName(Boolean showName) {
		this.showName = showName;
	}

	public Boolean getShowOrganization() {
		return showOrganization;
	}

	public void setShowOrganization(Boolean showOrganization) {
		this.showOrganization = showOrganization;
	}

	public Boolean getShowOrganizationLabel() {
		return showOrganizationLabel;
	}

	public void setShowOrganizationLabel(Boolean showOrganizationLabel) {
		this.showOrganizationLabel = showOrganizationLabel;
	}

	public Boolean getShowPolicy() {
		return showPolicy;
	}

	public void setShowPolicy(Boolean showPolicy) {
		this.showPolicy = showPolicy;
	}

	/**
	 * As with showDate, getShowReason returns null when unset, while isShowReason returns false.
	 */
	public Boolean getShowReason() {
		return showReason;
	}

	public boolean isShowReason() {
		return Boolean.TRUE.equals(showReason);
	}

	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}

	public Boolean getShowReasonLabel() {
		return showReasonLabel;
	}

	public void setShowReasonLabel(Boolean showReasonLabel) {
		this.showReasonLabel = showReasonLabel;
	}

	public Boolean getShowSerialNumber() {
		return showSerialNumber;
	}

	public void setShowSerialNumber(Boolean showSerialNumber) {
		this.showSerialNumber = showSerialNumber;
	}

	public Boolean getShowSignDate() {
		return showSignDate;
	}

	public void setShowSignDate(Boolean showSignDate) {
		this.showSignDate = showSignDate;
	}

	public Boolean getShowSignedPhrase() {
		return showSignedPhrase;
	}

	public void setShowSignedPhrase(Boolean showSignedPhrase) {
		this.showSignedPhrase = showSignedPhrase;
	}

	/**
	 * showSignerIcon, showSignerIconHeight and useBigSignerIcon are separate flags, and none of
	 * them controls another in this class.
	 */
	public Boolean getShowSignerIcon() {
		return showSignerIcon;
	}

	public void setShowSignerIcon(Boolean showSignerIcon) {
		this.showSignerIcon = showSignerIcon;
	}

	public Boolean getShowSignerIconHeight() {
		return showSignerIconHeight;
	}

	public void setShowSignerIconHeight(Boolean showSignerIconHeight) {
		this.showSignerIconHeight = showSignerIconHeight;
	}

	public Boolean getShowSignerLabel() {
		return showSignerLabel;
	}

	public void setShowSignerLabel(Boolean showSignerLabel) {
		this.showSignerLabel = showSignerLabel;
	}

	public Boolean getShowSignerName() {
		return showSignerName;
	}

	public void setShowSignerName(Boolean showSignerName) {
		this.showSignerName = showSignerName;
	}

	public Boolean getShowSubject() {
		return showSubject;
	}

	public void setShowSubject(Boolean showSubject) {
		this.showSubject = showSubject;
	}

	public Boolean getShowTextOverlay() {
		return showTextOverlay;
	}

	public void setShowTextOverlay(Boolean showTextOverlay) {
		this.showTextOverlay = showTextOverlay;
	}

	public Boolean getShowTime() {
		return showTime;
	}

	public void setShowTime(Boolean showTime) {
		this.showTime = showTime;
	}

	public Boolean getShowTitle() {
		return showTitle;
	}

	public void setShowTitle(Boolean showTitle) {
		this.showTitle = showTitle;
	}

	/**
	 * showUserSigImg, allowUserSigImg, useBigUserSigImg and userSigImgAsBackground are four
	 * independent flags, and setting one changes none of the others.
	 */
	public Boolean getShowUserSigImg() {
		return showUserSigImg;
	}

	public void setShowUserSigImg(Boolean showUserSigImg) {
		this.showUserSigImg = showUserSigImg;
	}

	/**
	 * sigAnnotContactInfo is an Integer separate from the contactInfo string, and this class sets
	 * neither from the other.
	 */
	public Integer getSigAnnotContactInfo() {
		return sigAnnotContactInfo;
	}

	public void setSigAnnotContactInfo(Integer sigAnnotContactInfo) {
		this.sigAnnotContactInfo = sigAnnotContactInfo;
	}

	public String getSignImage() {
		return signImage;
	}

	public void setSignImage(String signImage) {
		this.signImage = signImage;
	}

	public String getSignatureDescr() {
		return signatureDescr;
	}

	public void setSignatureDescr(String signatureDescr) {
		this.signatureDescr = signatureDescr;
	}

	public byte[] getSignerIcon() {
		return signerIcon;
	}

	/**
	 * Stores the array passed in. setSignerIconImg and setSignersLogo write the same field, so the
	 * last of the three setters called decides what all three getters return.
	 */
	public void setSignerIcon(byte[] signerIcon) {
		this.signerIcon = signerIcon;
	}

	public Integer getSignerIconIdx() {
		return signerIconIdx;
	}

	public void setSignerIconIdx(Integer signerIconIdx) {
		this.signerIconIdx = signerIconIdx;
	}

	public Integer getSignerIconLayout() {
		return signerIconLayout;
	}

	public void setSignerIconLayout(Integer signerIconLayout) {
		this.signerIconLayout = signerIconLayout;
	}

	/**
	 * signerImageAsBg and userSigImgAsBackground are separate flags, and neither is set from the
	 * other here.
	 */
	public Boolean getSignerImageAsBg() {
		return signerImageAsBg;
	}

	public void setSignerImageAsBg(Boolean signerImageAsBg) {
		this.signerImageAsBg = signerImageAsBg;
	}

	public Boolean getSubjectTranslated() {
		return subjectTranslated;
	}

	public void setSubjectTranslated(Boolean subjectTranslated) {
		this.subjectTranslated = subjectTranslated;
	}

	public Integer getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(Integer textAlignment) {
		this.textAlignment = textAlignment;
	}

	/**
	 * transparency and transparentBg are separate flags, and changing one leaves the other as it
	 * was.
	 */
	public Boolean getTransparency() {
		return transparency;
	}

	public void setTransparency(Boolean transparency) {
		this.transparency = transparency;
	}

	public Boolean getTransparentBg() {
		return transparentBg;
	}

	public void setTransparentBg(Boolean transparentBg) {
		this.transparentBg = transparentBg;
	}

	public Integer getTypeId() {
		return typeId;
	}

	/**
	 * Setting typeId here, through setAnnotationType or through setSigAnnotTypeId has the same
	 * effect. validate passes the result to checkRequired.
	 */
	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Boolean getUseBigSignerIcon() {
		return useBigSignerIcon;
	}

	public void setUseBigSignerIcon(Boolean useBigSignerIcon) {
		this.useBigSignerIcon = useBigSignerIcon;
	}

	public Boolean getUseBigUserSigImg() {
		return useBigUserSigImg;
	}

	public void setUseBigUserSigImg(Boolean useBigUserSigImg) {
		this.useBigUserSigImg = useBigUserSigImg;
	}

	public boolean isUseCurrentSize() {
		return Boolean.TRUE.equals(useCurrentSize);
	}

	public void setUseCurrentSize(Boolean useCurrentSize) {
		this.useCurrentSize = useCurrentSize;
	}

	public boolean isUseSignatureImage() {
		return Boolean.TRUE.equals(useSignatureImage);
	}

	public void setUseSignatureImage(Boolean useSignatureImage) {
		this.useSignatureImage = useSignatureImage;
	}

	public Boolean getUseTextSettings() {
		return useTextSettings;
	}

	public void setUseTextSettings(Boolean useTextSettings) {
		this.useTextSettings = useTextSettings;
	}

	/**
	 * userChangeAllInfo, userChangeDim and userChangeTextInfo are three independent flags, and
	 * setting userChangeAllInfo does not change the other two here.
	 */
	public Boolean getUserChangeAllInfo() {
		return userChangeAllInfo;
	}

	public void setUserChangeAllInfo(Boolean userChangeAllInfo) {
		this.userChangeAllInfo = userChangeAllInfo;
	}

	public Boolean getUserChangeDim() {
		return userChangeDim;
	}

	public void setUserChangeDim(Boolean userChangeDim) {
		this.userChangeDim = userChangeDim;
	}

	public Boolean getUserChangeTextInfo() {
		return userChangeTextInfo;
	}

	public void setUserChangeTextInfo(Boolean userChangeTextInfo) {
		this.userChangeTextInfo = userChangeTextInfo;
	}

	public Boolean getUserSigImgAsBackground() {
		return userSigImgAsBackground;
	}

	public void setUserSigImgAsBackground(Boolean userSigImgAsBackground) {
		this.userSigImgAsBackground = userSigImgAsBackground;
	}

	public Integer getUserSigImgIdx() {
		return userSigImgIdx;
	}

	public void setUserSigImgIdx(Integer userSigImgIdx) {
		this.userSigImgIdx = userSigImgIdx;
	}

	public Integer getUserSigImgLayout() {
		return userSigImgLayout;
	}

	public void setUserSigImgLayout(Integer userSigImgLayout) {
		this.userSigImgLayout = userSigImgLayout;
	}

	/**
	 * Like height, width is not checked by validate, so zero, negative or null values pass it.
	 */
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Integer getAnnotationType() {
		return typeId;
	}

	/**
	 * After setAnnotationType(5), getTypeId() returns 5, and the same holds for setSigAnnotTypeId.
	 */
	public void setAnnotationType(Integer annotationType) {
		this.typeId = annotationType;
	}

	/**
	 * The same attribute as backgroundImage.
	 */
	public byte[] getBackgroundImg() {
		return backgroundImage;
	}

	/**
	 * Writes backgroundImage, which getBackgroundImage also returns. The array is kept, not
	 * copied.
	 */
	public void setBackgroundImg(byte[] backgroundImg) {
		this.backgroundImage = backgroundImg;
	}

	/**
	 * The same attribute as backgroundColor.
	 */
	public String getBgColor() {
		return backgroundColor;
	}

	/**
	 * Writes backgroundColor, so the 255-character check in validate applies to values set here
	 * too.
	 */
	public void setBgColor(String bgColor) {
		this.backgroundColor = bgColor;
	}

	/**
	 * The same attribute as showTextOverlay.
	 */
	public Boolean getBgImageTextOverlay() {
		return showTextOverlay;
	}

	/**
	 * Writes showTextOverlay, so getShowTextOverlay then returns the same value.
	 */
	public void setBgImageTextOverlay(Boolean bgImageTextOverlay) {
		this.showTextOverlay = bgImageTextOverlay;
	}

	/**
	 * The same attribute as frameColor.
	 */
	public String getBorderColor() {
		return frameColor;
	}

	/**
	 * Writes frameColor, which validate caps at 255 characters like the other color strings.
	 */
	public void setBorderColor(String borderColor) {
		this.frameColor = borderColor;
	}

	/**
	 * The same attribute as frameThickness.
	 */
	public Integer getBorderWidth() {
		return frameThickness;
	}

	/**
	 * Writes frameThickness, which validate does not range-check.
	 */
	public void setBorderWidth(Integer borderWidth) {
		this.frameThickness = borderWidth;
	}

	/**
	 * The same attribute as invisibleSig.
	 */
	public Boolean getHidden() {
		return invisibleSig;
	}

	/**
	 * Writes invisibleSig. setHidden(Boolean.TRUE) makes getVisible return FALSE, and
	 * setHidden(null) makes it return null again.
	 */
	public void setHidden(Boolean hidden) {
		this.invisibleSig = hidden;
	}

	/**
	 * The negation of {@link #getHidden()}; null while invisibleSig is unset.
	 */
	public Boolean getVisible() {
		// With invisibleSig TRUE this returns FALSE, and with FALSE it returns TRUE. There is no
		// setVisible, so visibility changes only through setHidden or setInvisibleSig.
		return invisibleSig == null ? null : Boolean.valueOf(!invisibleSig.booleanValue());
	}

	/**
	 * The same attribute as showLabels.
	 */
	public Boolean getShowLabel() {
		return showLabels;
	}

	/**
	 * Writes showLabels, the same field that setShowLabels writes.
	 */
	public void setShowLabel(Boolean showLabel) {
		this.showLabels = showLabel;
	}

	/**
	 * The same attribute as typeId.
	 */
	public Integer getSigAnnotTypeId() {
		return typeId;
	}

	/**
	 * Writes typeId, so after setSigAnnotTypeId(7), SigAnnotType.isQrCodeType(getTypeId()) is
	 * true.
	 */
	public void setSigAnnotTypeId(Integer sigAnnotTypeId) {
		this.typeId = sigAnnotTypeId;
	}

	/**
	 * The same attribute as signerIcon.
	 */
	public byte[] getSignerIconImg() {
		return signerIcon;
	}

	public void setSignerIconImg(byte[] signerIconImg) {
		this.signerIcon = signerIconImg;
	}

	/**
	 * The same attribute as signerIcon.
	 */
	public byte[] getSignersLogo() {
		return signerIcon;
	}

	/**
	 * Writes signerIcon, so it replaces any array set through setSignerIcon or setSignerIconImg.
	 */
	public void setSignersLogo(byte[] signersLogo) {
		this.signerIcon = signersLogo;
	}

	/**
	 * The same attribute as fontColor.
	 */
	public String getTextColor() {
		return fontColor;
	}

	/**
	 * Writes fontColor, which validate caps at 255 characters.
	 */
	public void setTextColor(String textColor) {
		this.fontColor = textColor;
	}

	/**
	 * The same attribute as allowWfOptions.
	 */
	public Boolean getUseWorkflowOptions() {
		return allowWfOptions;
	}

	/**
	 * Writes allowWfOptions, so getAllowWfOptions and getUseWorkflowOptions then both return the
	 * value given, null included.
	 */
	public void setUseWorkflowOptions(Boolean useWorkflowOptions) {
		this.allowWfOptions = useWorkflowOptions;
	}
}
