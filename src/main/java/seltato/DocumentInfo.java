/*
 * Holds every setting for one signature annotation as mutable bean properties: texts such as
 * reason and location, show flags, size and padding, colors, border, placement and appearance
 * type. A new instance starts from the field initializers. The copy constructor carries over only
 * a subset of fields, deep-copying the three byte arrays and sharing the rest by reference.
 * parsePosition decodes the packed position integer into page, x and y, setAppearanceType
 * normalizes any code through AppearanceType, and logItems writes one verbose line per property
 * for each item of an array.
 */
package seltato;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Signature annotation data class.
 *
 */
public final class DocumentInfo implements Serializable {
	private static final long serialVersionUID = 20221122001L;
	/**
	 * Color components are red, green and blue on a 0 to 1 scale; black is all zero.
	 */
	public static final float[] BLACK_COLOR = {0.0F, 0.0F, 0.0F};
	/**
	 * Each 0 to 255 channel is divided by 255.0F to reach that scale, e.g. 242 / 255 gives about
	 * 0.949; the float literal keeps this from being integer division, which would give 0.
	 */
	public static final float[] LIGHT_BLUE_COLOR = {242 / 255.0F, 248 / 255.0F, 252 / 255.0F};

	/**
	 * Fields without an initializer start at false, null or 0; those with one, such as display or
	 * width, give a fresh instance its defaults.
	 */
	private boolean embedded;
	private String contactInfo;
	private String description;
	private String procuraNameAddition;
	private String userInitial;
	private String reason;
	private String dateFormat;
	/**
	 * display, highlight and most show flags default to true, so a fresh item shows date, time,
	 * contact info, reason and location until these are switched off.
	 */
	private boolean display = true;
	private boolean highlight = true;
	private boolean annotationOnly;
	private String location;
	private byte[] bgImage;
	private String formField;
	/**
	 * Defaults to true; AnnotationFactory turns it off for link and QR items.
	 */
	private boolean signerImageAsBg = true;
	private byte[] signerImage;
	private byte[] signerIcon;
	private boolean showSignerIcon = true;
	private boolean showSignerIconHeight;
	private boolean showDate = true;
	private boolean showTime = true;
	private boolean showContactInfo = true;
	private boolean showReason = true;
	private boolean showLocation = true;
	private boolean showLocationLabel = true;
	private boolean showDescription;
	private boolean showDescriptionLabel;
	private boolean autoFit = true;
	private boolean bgImageTextOverlay;
	private boolean endorsement;
	private boolean initials;
	/**
	 * Holds the numeric code, not the enum; setAppearanceType passes its input through
	 * AppearanceType.fromCode, so a value set there is always 1, 2 or 3.
	 */
	private int appearanceType = AppearanceType.STANDARD.getCode();
	/**
	 * Not copied by the copy constructor, so a copied item starts with null here.
	 */
	private String qrContent;
	
	/**
	 * Packed integer read by parsePosition and isPredefinedPosition; 1 to 24 counts as predefined,
	 * and longer values carry page and x/y digits.
	 */
	private int position;
	private int rotationAngle;
	/**
	 * Stored and returned as given; not copied by the copy constructor and not read by
	 * parsePosition.
	 */
	private int[] positionArray;
	/**
	 * Defaults to 1 rather than 0; the copy constructor carries the source's value over.
	 */
	private int pageRotation = 1;
	private int pageIndex;
	/**
	 * A fresh item is 220 wide and 70 high; AnnotationFactory.createLinkItem copies both from its
	 * source item instead.
	 */
	private int width = 220;
	private int height = 70;
	private int padding;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * fontColor, bgColor and borderColor are float arrays on the same scale as BLACK_COLOR and are
	 * null until set; AnnotationFactory sets bgColor to null for link and QR items.
	 */
	private float[] fontColor;
	private float[] bgColor;
	/**
	 * Starts false and is not copied by the copy constructor; AnnotationFactory sets it to true
	 * for link and QR items.
	 */
	private boolean transparency;
	private float[] borderColor;
	/**
	 * Starts at 0; the copy constructor does not copy it.
	 */
	private int borderWidth;
	private int borderStyle = 2;
	private int borderDash;
	private boolean selectable;
	private int alignment = 1;
	private int fontSize = 10;
	private String outline;
	private int margin;
	private int lineHeight = 12;
	private int rowIndex;
	private int displayMode = 2;
	/**
	 * Starts true; AnnotationFactory switches it off for link and QR items.
	 */
	private boolean defaultEnabled = true;
	private boolean overlayEnabled;
	private boolean showLabel;

	/**
	 * None of the fields from here to showQrCode is copied by the copy constructor, so a copy gets
	 * their defaults, e.g. visibleFlag true and timestamp null.
	 */
	private boolean fieldSelected;
	private boolean visibleFlag = true;
	@OptionalValue
	private String[] signatureInfoKeys;
	@OptionalValue
	private String[] signatureInfoValues;
	/**
	 * Boxed Long, so it can be null, which it is until set.
	 */
	private Long timestamp;
	private String signatureLabel;
	@OptionalValue
	private String bgImagePath;
	private String title;
	private int spacing;

	@OptionalValue
	private byte[] qrCodeImage;
	private boolean showQrCode;

	/**
	 * Passing null makes the copy constructor skip its whole body, so every field keeps its
	 * initializer value.
	 */
	public DocumentInfo() {
		this(null);
	}

	/**
	 * Copies a subset of the source's fields; null input leaves all defaults. Fields left out,
	 * such as transparency, borderWidth, borderColor, positionArray, qrContent, autoFit,
	 * highlight, title and timestamp, keep their defaults, so a copy can differ from its source
	 * there.
	 */
	public DocumentInfo(DocumentInfo item) {
		if (item != null) {
			this.display = item.isDisplay();
			this.embedded = item.isEmbedded();
			// Each byte array is cloned element by element, so later writes to the source's image
			// bytes do not reach the copy; a null array stays null.
			if (item.getBgImage() != null) {
				byte[] source = item.getBgImage();
				this.bgImage = new byte[source.length];
				System.arraycopy(source, 0, this.bgImage, 0, source.length);
			}
			this.pageRotation = item.getPageRotation();
			this.bgImageTextOverlay = item.isBgImageTextOverlay();
			if (item.getSignerIcon() != null) {
				byte[] source = item.getSignerIcon();
				this.signerIcon = new byte[source.length];
				System.arraycopy(source, 0, this.signerIcon, 0, source.length);
			}
			this.showSignerIcon = item.isShowSignerIcon();
			this.showSignerIconHeight = item.isShowSignerIconHeight();
			this.displayMode = item.getDisplayMode();
			this.alignment = item.getAlignment();
			if (item.getSignerImage() != null) {
				byte[] source = item.getSignerImage();
				this.signerImage = new byte[source.length];
				System.arraycopy(source, 0, this.signerImage, 0, source.length);
			}
			this.signerImageAsBg = item.isSignerImageAsBg();
			this.selectable = item.isSelectable();
			this.borderStyle = item.getBorderStyle();
			this.borderDash = item.getBorderDash();
			// Strings are immutable, so copying the reference is enough for the text fields.
			this.reason = item.getReason();
			this.showReason = item.isShowReason();
			this.userInitial = item.getUserInitial();
			this.location = item.getLocation();
			this.showLocationLabel = item.isShowLocationLabel();
			this.description = item.getDescription();
			this.showLocation = item.isShowLocation();
			this.showDate = item.isShowDate();
			this.showTime = item.isShowTime();
			this.margin = item.getMargin();
			this.showContactInfo = item.isShowContactInfo();
			this.contactInfo = item.getContactInfo();
			this.position = item.getPosition();
			this.padding = item.getPadding();
			this.paddingLeft = item.getPaddingLeft();
			this.paddingTop = item.getPaddingTop();
			this.paddingRight = item.getPaddingRight();
			this.paddingBottom = item.getPaddingBottom();
			this.width = item.getWidth();
			this.height = item.getHeight();
			// Color arrays are copied by reference, unlike the byte arrays above, so changing an
			// element of fontColor or bgColor on one item changes it on the other too.
			this.fontColor = item.getFontColor();
			this.bgColor = item.getBgColor();
			this.bgImagePath = item.getBgImagePath();
			this.fontSize = item.getFontSize();
			this.defaultEnabled = item.isDefaultEnabled();
			this.lineHeight = item.getLineHeight();
			this.overlayEnabled = item.isOverlayEnabled();
			this.formField = item.getFormField();
			this.outline = item.getOutline();
			this.endorsement = item.isEndorsement();
			this.initials = item.isInitials();
			// Copied as the raw code without going through setAppearanceType.
			this.appearanceType = item.getAppearanceType();
			this.annotationOnly = item.isAnnotationOnly();
		}
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isDisplay() {
		return this.display;
	}

	public boolean isEmbedded() {
		return this.embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * transparency has no initializer, so it is false until this setter runs.
	 */
	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}

	public boolean isTransparency() {
		return this.transparency;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getReason() {
		return this.reason;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getContactInfo() {
		return this.contactInfo;
	}

	public String getUserInitial() {
		return this.userInitial;
	}

	public void setUserInitial(String userInitial) {
		this.userInitial = userInitial;
	}

	public String getProcuraNameAddition() {
		return this.procuraNameAddition;
	}

	public void setProcuraNameAddition(String procuraNameAddition) {
		this.procuraNameAddition = procuraNameAddition;
	}

	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}

	public boolean isShowDate() {
		return this.showDate;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public boolean isShowTime() {
		return this.showTime;
	}

	public String getDateFormat() {
		return this.dateFormat;
	}

	public boolean isShowContactInfo() {
		return this.showContactInfo;
	}

	public void setShowContactInfo(boolean showContactInfo) {
		this.showContactInfo = showContactInfo;
	}

	public int getMargin() {
		return this.margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	/**
	 * Any int is accepted; nothing is checked until parsePosition or isPredefinedPosition reads
	 * the value.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return this.position;
	}

	/**
	 * True for 1 through 24 inclusive only; 0, negatives and packed values such as 20512 give
	 * false.
	 */
	public boolean isPredefinedPosition() {
		return this.position >= 1 && this.position <= 24;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that changes its elements changes
	 * this item.
	 */
	public int[] getPositionArray() {
		return this.positionArray;
	}

	public void setPositionArray(int[] positionArray) {
		this.positionArray = positionArray;
	}

	/**
	 * Splits the encoded position into page, x and y parts.
	 */
	public int[] parsePosition() {
		// Page is the ten-thousands part minus one, e.g. 20512 / 10000 is 2, giving page 1.
		// Because integer division truncates toward zero, every position from -9999 to 9999,
		// including 1 to 24, gives page -1.
		int page = this.position / 10000 - 1;
		// A negative position is turned into 10000 minus the position before the digits are taken,
		// e.g. -512 becomes "10512"; the page above still comes from the raw negative value.
		String pos = String.valueOf(this.position >= 0 ? this.position : 10000 - this.position);
		int xPos = 0;
		int yPos = 0;

		try {
			int posLen = pos.length();
			// Only strings longer than four characters carry x and y: of the last four digits, the
			// first two are x and the last two y. For 20512 the string is "20512", x = "05" = 5
			// and y = "12" = 12, giving {1, 5, 12}. With four or fewer digits, such as 1234 or 7,
			// x and y stay 0.
			if (posLen > 4) {
				xPos = Integer.parseInt(pos.substring(posLen - 4, posLen - 2));
				yPos = Integer.parseInt(pos.substring(posLen - 2));
			}
		} catch (NumberFormatException e) {
			Logger.logWarning("Error parsing PDF signatures position: " + pos + " " + e.getMessage());
		}

		// Elements come in the order page, x, y.
		return new int[]{page, xPos, yPos};
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getPadding() {
		return this.padding;
	}

	public int getPaddingLeft() {
		return this.paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public int getPaddingTop() {
		return this.paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public int getPaddingRight() {
		return this.paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getPaddingBottom() {
		return this.paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isShowLabel() {
		return this.showLabel;
	}

	public void setFormField(String formField) {
		this.formField = formField;
	}

	public String getFormField() {
		return this.formField;
	}

	public void setOutline(String outline) {
		this.outline = outline;
	}

	public String getOutline() {
		return this.outline;
	}

	/**
	 * True when StringUtils.isNotEmpty accepts formField or, failing that, outline; the outline
	 * check runs only when the formField check is false.
	 */
	public boolean hasFormFieldOrOutline() {
		return StringUtils.isNotEmpty(this.getFormField()) || StringUtils.isNotEmpty(this.getOutline());
	}

	@OptionalValue
	public String getBgImagePath() {
		return this.bgImagePath;
	}

	public int getFontSize() {
		return this.fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getLineHeight() {
		return this.lineHeight;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public boolean isOverlayEnabled() {
		return this.overlayEnabled;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	public void setDefaultEnabled(boolean defaultEnabled) {
		this.defaultEnabled = defaultEnabled;
	}

	public boolean isDefaultEnabled() {
		return this.defaultEnabled;
	}
	
	/**
	 * Getter and setter pass the array reference through unchanged; only the copy constructor
	 * makes a copy.
	 */
	public byte[] getSignerIcon() {
		return this.signerIcon;
	}

	public void setSignerIcon(byte[] signerIcon) {
		this.signerIcon = signerIcon;
	}

	public boolean isShowSignerIcon() {
		return this.showSignerIcon;
	}

	public void setShowSignerIcon(boolean showSignerIcon) {
		this.showSignerIcon = showSignerIcon;
	}

	public boolean isShowSignerIconHeight() {
		return this.showSignerIconHeight;
	}

	public int getDisplayMode() {
		return this.displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public int getAlignment() {
		return this.alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getPageRotation() {
		return this.pageRotation;
	}

	public void setPageRotation(int pageRotation) {
		this.pageRotation = pageRotation;
	}

	public float[] getBorderColor() {
		return this.borderColor;
	}

	public void setBorderColor(float[] borderColor) {
		this.borderColor = borderColor;
	}

	public int getBorderWidth() {
		return this.borderWidth;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getBorderStyle() {
		return this.borderStyle;
	}

	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	public int getBorderDash() {
		return this.borderDash;
	}

	public void setBorderDash(int borderDash) {
		this.borderDash = borderDash;
	}

	public boolean isShowReason() {
		return this.showReason;
	}

	public void setShowReason(boolean showReason) {
		this.showReason = showReason;
	}

	/**
	 * Writes the same description field as setDescription, so either setter overwrites what the
	 * other stored.
	 */
	public void setDescriptionText(String description) {
		this.description = description;
	}

	public boolean isShowLocation() {
		return this.showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public boolean isShowLocationLabel() {
		return this.showLocationLabel;
	}

	public void setShowLocationLabel(boolean showLocationLabel) {
		this.showLocationLabel = showLocationLabel;
	}

	public boolean isShowDescription() {
		return this.showDescription;
	}

	public void setShowDescription(boolean showDescription) {
		this.showDescription = showDescription;
	}

	public void setShowDescriptionLabel(boolean showDescriptionLabel) {
		this.showDescriptionLabel = showDescriptionLabel;
	}

	public boolean isAutoFit() {
		return this.autoFit;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
	}

	public void setShowSignerIconHeight(boolean showSignerIconHeight) {
		this.showSignerIconHeight = showSignerIconHeight;
	}

	public byte[] getBgImage() {
		return this.bgImage;
	}

	/**
	 * Stores the given array itself; AnnotationFactory.applyQrCode puts the generated QR image
	 * here, and createLinkItem sets it to null.
	 */
	public void setBgImage(byte[] bgImage) {
		this.bgImage = bgImage;
	}

	public byte[] getSignerImage() {
		return this.signerImage;
	}

	public void setSignerImage(byte[] signerImage) {
		this.signerImage = signerImage;
	}

	public boolean isSignerImageAsBg() {
		return this.signerImageAsBg;
	}

	public void setSignerImageAsBg(boolean signerImageAsBg) {
		this.signerImageAsBg = signerImageAsBg;
	}

	public boolean isBgImageTextOverlay() {
		return this.bgImageTextOverlay;
	}

	public void setBgImageTextOverlay(boolean bgImageTextOverlay) {
		this.bgImageTextOverlay = bgImageTextOverlay;
	}

	public float[] getFontColor() {
		return this.fontColor;
	}

	public void setFontColor(float[] fontColor) {
		this.fontColor = fontColor;
	}

	public float[] getBgColor() {
		return this.bgColor;
	}

	public void setBgColor(float[] bgColor) {
		this.bgColor = bgColor;
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public boolean isFieldSelected() {
		return this.fieldSelected;
	}

	public void setFieldSelected(boolean fieldSelected) {
		this.fieldSelected = fieldSelected;
	}

	@OptionalValue
	public void setSignatureInfoKeys(String[] signatureInfoKeys) {
		this.signatureInfoKeys = signatureInfoKeys;
	}

	@OptionalValue
	public String[] getSignatureInfoKeys() {
		return this.signatureInfoKeys;
	}

	@OptionalValue
	public void setSignatureInfoValues(String[] signatureInfoValues) {
		this.signatureInfoValues = signatureInfoValues;
	}

	@OptionalValue
	public String[] getSignatureInfoValues() {
		return this.signatureInfoValues;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSignatureLabel() {
		return this.signatureLabel;
	}

	public void setSignatureLabel(String signatureLabel) {
		this.signatureLabel = signatureLabel;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEndorsement() {
		return this.endorsement;
	}
	
	public void setEndorsement(boolean endorsement) {
		this.endorsement = endorsement;
	}

	public boolean isInitials() {
		return this.initials;
	}

	public void setInitials(boolean initials) {
		this.initials = initials;
	}

	/**
	 * Unknown codes fall back to STANDARD: setAppearanceType(3) stores 3, while 0, 4 or -1 all
	 * store 1.
	 */
	public void setAppearanceType(int type) {
		this.appearanceType = AppearanceType.fromCode(type).getCode();
	}
	
	public int getAppearanceType() {
		return this.appearanceType;
	}

	/**
	 * True only when the stored code is 3; isLink tests for 2 the same way, and a STANDARD item
	 * gives false to both.
	 */
	public boolean isQrCode() {
		return AppearanceType.QR_CODE.matchesCode(this.appearanceType);
	}

	public boolean isLink() {
		return AppearanceType.LINK.matchesCode(this.appearanceType);
	}

	public void setQrContent(String qrContent) {
		this.qrContent = qrContent;
	}
	
	public String getQrContent() {
		return this.qrContent;
	}

	public boolean isAnnotationOnly() {
		return this.annotationOnly;
	}
	
	public void setAnnotationOnly(boolean annotationOnly) {
		this.annotationOnly = annotationOnly;
	}
	
	public int getRotationAngle() {
		return this.rotationAngle;
	}
	
	public void setRotationAngle(int rotationAngle) {
		this.rotationAngle = rotationAngle;
	}
	
	/**
	 * Kept apart from bgImage; AnnotationFactory.applyQrCode writes its generated image to
	 * bgImage, not to this field.
	 */
	@OptionalValue
	public byte[] getQrCodeImage() {
		return this.qrCodeImage;
	}

	@OptionalValue
	public void setQrCodeImage(byte[] qrCodeImage) {
		this.qrCodeImage = qrCodeImage;
	}

	public void setShowQrCode(boolean showQrCode) {
		this.showQrCode = showQrCode;
	}
	
	public boolean isShowQrCode() {
		return this.showQrCode;
	}

	public boolean isHighlight() {
		return this.highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public boolean isVisibleFlag() {
		return visibleFlag;
	}

	public void setVisibleFlag(boolean visibleFlag) {
		this.visibleFlag = visibleFlag;
	}

	public int getSpacing() {
		return this.spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	/**
	 * Writes one verbose line per listed property for each item, tagged with a 1-based index
	 * padded to two digits (01, 02 and so on; 100 prints as 100). The array and each element must
	 * be non-null, or a NullPointerException is thrown by the loop or by the first getter call.
	 */
	public static void logItems(DocumentInfo[] items) {
		int index = 1;

		for (DocumentInfo item : items) {
			// The tag is built once per item, so every line of one item shares it.
			String pad = String.format("%02d", index);
			Logger.logVerbose("PDF Sig annot item " + pad + ": endorsement=" + item.isEndorsement());
			Logger.logVerbose("PDF Sig annot item " + pad + ": initials=" + item.isInitials());
			Logger.logVerbose("PDF Sig annot item " + pad + ": annotationonly=" + item.isAnnotationOnly());
			Logger.logVerbose("PDF Sig annot item " + pad + ": display=" + item.isDisplay());
			Logger.logVerbose("PDF Sig annot item " + pad + ": position=" + item.getPosition());
			// Arrays.toString prints "null" for a null array and the bracketed elements otherwise.
			Logger.logVerbose("PDF Sig annot item " + pad + ": position array=" + Arrays.toString(item.getPositionArray()));
			Logger.logVerbose("PDF Sig annot item " + pad + ": formfield=" + item.getFormField());
			Logger.logVerbose("PDF Sig annot item " + pad + ": outline=" + item.getOutline());
			Logger.logVerbose("PDF Sig annot item " + pad + ": width=" + item.getWidth());
			Logger.logVerbose("PDF Sig annot item " + pad + ": height=" + item.getHeight());
			Logger.logVerbose("PDF Sig annot item " + pad + ": padding=" + item.getPadding());
			Logger.logVerbose("PDF Sig annot item " + pad + ": padding left=" + item.getPaddingLeft());
			Logger.logVerbose("PDF Sig annot item " + pad + ": padding top=" + item.getPaddingTop());
			Logger.logVerbose("PDF Sig annot item " + pad + ": padding right=" + item.getPaddingRight());
			Logger.logVerbose("PDF Sig annot item " + pad + ": padding bottom=" + item.getPaddingBottom());
			Logger.logVerbose("PDF Sig annot item " + pad + ": font size=" + item.getFontSize());
			Logger.logVerbose("PDF Sig annot item " + pad + ": font color=" + Arrays.toString(item.getFontColor()));
			Logger.logVerbose("PDF Sig annot item " + pad + ": transparency=" + item.isTransparency());
			Logger.logVerbose("PDF Sig annot item " + pad + ": bg color=" + Arrays.toString(item.getBgColor()));
			// Byte arrays are concatenated as objects, so the log shows the array type and
			// identity hash, or null, never the image bytes.
			Logger.logVerbose("PDF Sig annot item " + pad + ": sig bg image=" + item.getBgImage());
			Logger.logVerbose("PDF Sig annot item " + pad + ": sig bg image text overlay=" + item.isBgImageTextOverlay());
			Logger.logVerbose("PDF Sig annot item " + pad + ": sig signer image=" + item.getSignerImage());
			Logger.logVerbose("PDF Sig annot item " + pad + ": sig signer image as bg=" + item.isSignerImageAsBg());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show signer icon=" + item.isShowSignerIcon());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show signer icon height=" + item.isShowSignerIconHeight());
			Logger.logVerbose("PDF Sig annot item " + pad + ": signer icon=" + item.getSignerIcon());
			Logger.logVerbose("PDF Sig annot item " + pad + ": contactinfo string=" + item.getContactInfo());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show contactinfo=" + item.isShowContactInfo());
			Logger.logVerbose("PDF Sig annot item " + pad + ": user initial string=" + item.getUserInitial());
			Logger.logVerbose("PDF Sig annot item " + pad + ": user procura name addition string=" + item.getProcuraNameAddition());
			Logger.logVerbose("PDF Sig annot item " + pad + ": description string=" + item.getDescription());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show location string=" + item.isShowLocation());
			Logger.logVerbose("PDF Sig annot item " + pad + ": location string=" + item.getLocation());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show location string=" + item.isShowLocationLabel());
			Logger.logVerbose("PDF Sig annot item " + pad + ": reason string=" + item.getReason());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show reason string=" + item.isShowReason());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show date=" + item.isShowDate());
			Logger.logVerbose("PDF Sig annot item " + pad + ": show time=" + item.isShowTime());
			Logger.logVerbose("PDF Sig annot item " + pad + ": date format=" + item.getDateFormat());
			Logger.logVerbose("PDF Sig annot item " + pad + ": signature info keys=" + Arrays.toString(item.getSignatureInfoKeys()));
			Logger.logVerbose("PDF Sig annot item " + pad + ": signature info values=" + Arrays.toString(item.getSignatureInfoValues()));
			// Advanced only after all lines of the current item are written, so the next item gets
			// the next number.
			index++;
		}
	}
}
