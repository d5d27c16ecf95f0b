package seltato;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Factory class for creating PDF signature annotations.
 *
 */
public class AnnotationFactory {
	
	/**
	 * Creates a link annotation item based on the provided item.
	 *
	 * @param item the original DocumentInfo
	 * @param qrUrl the link URL (must not be null)
	 * @return a new DocumentInfo configured for LINK appearance
	 * @throws NullPointerException if item or qrUrl is null
	 */
	public static DocumentInfo createLinkItem(@NotNull DocumentInfo item, @NotNull String qrUrl) {
		// Builds a fresh item rather than a copy. Only the form field, outline, position, padding
		// and size come from item; everything else is set for a bare link.
		Objects.requireNonNull(item, "Item cannot be null");
		Objects.requireNonNull(qrUrl, "URL cannot be null");

		DocumentInfo linkItem = new DocumentInfo();
		linkItem.setAppearanceType(AppearanceType.LINK.getCode());
		// The link URL is kept in qrContent.
		linkItem.setQrContent(qrUrl);
		linkItem.setFormField(item.getFormField());
		linkItem.setOutline(item.getOutline());
		linkItem.setPosition(item.getPosition());
		// The position array is shared with item, not copied.
		linkItem.setPositionArray(item.getPositionArray());
		linkItem.setPadding(item.getPadding());
		linkItem.setPaddingLeft(item.getPaddingLeft());
		linkItem.setPaddingTop(item.getPaddingTop());
		linkItem.setPaddingRight(item.getPaddingRight());
		linkItem.setPaddingBottom(item.getPaddingBottom());
		linkItem.setWidth(item.getWidth());
		linkItem.setHeight(item.getHeight());
		linkItem.setBgImage((byte[]) null);
		linkItem.setTransparency(true);
		linkItem.setSignerImage((byte[]) null);
		linkItem.setEndorsement(false);
		linkItem.setInitials(false);
		linkItem.setBorderWidth(0);
		linkItem.setDisplay(true);
		linkItem.setShowDate(false);
		linkItem.setShowTime(false);
		linkItem.setShowContactInfo(false);
		linkItem.setShowReason(false);
		linkItem.setShowLocationLabel(false);
		linkItem.setShowLocation(false);
		linkItem.setDefaultEnabled(false);
		linkItem.setAutoFit(false);
		linkItem.setBgColor((float[]) null);
		linkItem.setTransparency(true);
		linkItem.setShowSignerIcon(false);
		linkItem.setShowSignerIconHeight(false);
		linkItem.setShowSignerIcon(false);
		linkItem.setSelectable(false);
		linkItem.setSignerImageAsBg(false);
		linkItem.setBgImageTextOverlay(false);
		return linkItem;
	}

	/**
	 * Applies QR code annotation properties to the provided item.
	 *
	 * @param item the original DocumentInfo
	 * @param url the URL to be encoded in the QR code (must not be null)
	 * @throws NullPointerException if item or url is null
	 */
	public static void applyQrCode(@NotNull DocumentInfo item, @NotNull String url) {
		// Changes item in place instead of returning a new one.
		Objects.requireNonNull(item, "Item cannot be null");
		Objects.requireNonNull(url, "URL cannot be null");

		// On IOException the warning is logged, the previous background image stays, and the steps
		// below still switch item to QR_CODE. Any other exception propagates before any field
		// changes.
		try {
			byte[] qrCodeImage = ImageDownloader.createQrCodeImage(url);
			// The QR image goes into the background image, not into qrCodeImage.
			item.setBgImage(qrCodeImage);
		} catch (IOException e) {
			Logger.logWarning("QR Code could be applied. ");
		}

		item.setAppearanceType(AppearanceType.QR_CODE.getCode());
		item.setSignerImage((byte[]) null);
		item.setEndorsement(false);
		item.setInitials(false);
		item.setBorderWidth(0);
		item.setDisplay(true);
		item.setShowDate(false);
		item.setShowTime(false);
		item.setShowContactInfo(false);
		item.setShowReason(false);
		item.setShowLocationLabel(false);
		item.setShowLocation(false);
		item.setDefaultEnabled(false);
		item.setAutoFit(false);
		item.setBgColor((float[]) null);
		item.setTransparency(true);
		item.setShowSignerIcon(false);
		item.setShowSignerIconHeight(false);
		item.setShowSignerIcon(false);
		item.setSelectable(false);
		item.setSignerImageAsBg(false);
		item.setBgImageTextOverlay(false);
	}
}
