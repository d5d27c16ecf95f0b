package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.SwingConstants;

/**
 * Creates the buttons and menu items of the desktop clients with the images of one resource
 * source. Menu items are {@link ImageLabel}s whose text is drawn over an image; their position in
 * a menu (0 first, 1 middle, 2 last, other values a single item) selects the text colour.
 */
public class ButtonFactory {

	/** Colour of the text of a menu item. */
	public static final Color ITEM_TEXT = Color.white;
	/** Background of the menu items and the buttons without image. */
	public static final Color ITEM_BACKGROUND = new Color(0, 51, 153);
	/** Colour of the text of a button. */
	public static final Color BUTTON_TEXT = Color.white;
	/** Background of a button. */
	public static final Color BUTTON_BACKGROUND = new Color(32, 40, 96);

	private final ProcessingContext context;
	private float fontScale = 1.0f;
	/**
	 * Defaults in pixels: 20 above the first line of a page, 24 for the height of every button
	 * sized here.
	 */
	private int topSpace = 20;
	private int buttonHeight = 24;

	/**
	 * Creates a factory loading the images from the class path.
	 */
	public ButtonFactory() {
		this(ProcessingContext.CLASS_PATH);
	}

	/**
	 * Creates a factory loading the images from the given source.
	 * @param context The source of the images, {@code null} for the class path.
	 */
	public ButtonFactory(ProcessingContext context) {
		// A null source falls back to the class path, so context is never null.
		this.context = context == null ? ProcessingContext.CLASS_PATH : context;
	}

	public ProcessingContext getContext() {
		return context;
	}

	public ProcessingContext getImageSource() {
		return context;
	}

	public ProcessingContext getImageLoader() {
		return getImageSource();
	}

	/**
	 * Gets the space above the first line of a page, in pixels.
	 */
	public int getTopSpace() {
		return topSpace;
	}

	public void setTopSpace(int topSpace) {
		this.topSpace = topSpace;
	}

	public void setButtonHeight(int buttonHeight) {
		this.buttonHeight = buttonHeight;
	}

	/**
	 * Sets the factor all fonts are scaled with.
	 */
	public void setFontScale(float fontScale) {
		// Zero, negative and NaN factors fall back to 1 (NaN > 0 is false), so a scaled size is
		// never zero or negative.
		this.fontScale = fontScale > 0 ? fontScale : 1.0f;
	}

	public Font scaleFont(Font font) {
		// A null font and a factor of exactly 1 return the given font as is, without deriving a
		// new one.
		if (font == null || fontScale == 1.0f) {
			return font;
		}
		// Only the size changes and style and family stay: 12 pt with factor 1.5 gives 18 pt.
		return font.deriveFont(font.getSize2D() * fontScale);
	}

	public Font adjustFont(Font font) {
		return scaleFont(font);
	}

	public Font getPlainFont(Font font) {
		// The font must not be null here, because deriveFont runs before scaleFont could pass null
		// through.
		return scaleFont(font.deriveFont(Font.PLAIN));
	}

	public Font getItalicFont(Font font) {
		return scaleFont(font.deriveFont(Font.ITALIC));
	}

	public Font getBoldFont(Font font) {
		return scaleFont(font.deriveFont(Font.BOLD));
	}

	public Font getSmallBoldFont(Font font) {
		// The font is one point smaller but at least 8 before scaling: 12 gives 11 and 8.5 gives
		// 8. With factor 1.5 the 11 becomes 16.5, and a factor below 1 can still end below 8.
		return scaleFont(font.deriveFont(Font.BOLD, Math.max(8f, font.getSize2D() - 1f)));
	}

	/**
	 * Creates a menu item.
	 * @param image The image of the item, or {@code null} for a text-only item.
	 * @param activeImage The image shown while the item is selected, or {@code null}.
	 * @param inactiveImage The image shown while the item is inactive, or {@code null}.
	 * @param position The position of the item in its menu.
	 * @param text The text drawn over the image.
	 * @param width The width of the item.
	 * @param height The height of the item.
	 */
	public ImageLabel createImageLabel(String image, String activeImage, String inactiveImage, int position, String text, int width, int height) {
		ImageLabel label = new ImageLabel();
		label.setContext(context);
		label.setOpaque(true);
		label.setBackground(ITEM_BACKGROUND);
		label.setForeground(ITEM_TEXT);
		// Position 0 is bold, centred and keeps the default cursor; every other position is plain,
		// left-aligned and gets the hand cursor. The text colour is ITEM_TEXT at every position.
		label.setFont(scaleFont(new Font("Dialog", position == 0 ? Font.BOLD : Font.PLAIN, 12)));
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.CENTER);
		label.setHorizontalAlignment(position == 0 ? SwingConstants.CENTER : SwingConstants.LEFT);
		label.setText(text);
		label.setSize(width, height);
		if (inactiveImage != null) {
			label.setAlternateImage(inactiveImage);
		}
		// activeImage replaces image only when activeImage is given and image yields no icon from
		// the context; otherwise image is used, even when it is null.
		label.setImage(activeImage != null && ImageLabel.loadIcon(context, image) == null ? activeImage : image);
		if (position != 0) {
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		return label;
	}

	public ImageLabel createButton(String image, String activeImage, String inactiveImage, int position, String text, int width, int height) {
		return createImageLabel(image, activeImage, inactiveImage, position, text, width, height);
	}

	public ImageLabel createStepButton(String image, String activeImage, String inactiveImage, int position, String text, int width, int height) {
		return createImageLabel(image, activeImage, inactiveImage, position, text, width, height);
	}

	public ImageLabel createImageButton(String image, String activeImage, String inactiveImage, int position, String text, int width, int height) {
		return createImageLabel(image, activeImage, inactiveImage, position, text, width, height);
	}

	/**
	 * Creates a menu item with text and without image.
	 */
	public ImageLabel createButton(int position, String text, int width, int height) {
		return createImageLabel(null, null, null, position, text, width, height);
	}

	public ImageLabel createLabel(int position, String text, int width, int height) {
		ImageLabel label = createImageLabel(null, null, null, position, text, width, height);
		// createImageLabel gives the hand cursor to positions other than 0, so it is reset here
		// and a label shows the default cursor at every position.
		label.setCursor(Cursor.getDefaultCursor());
		return label;
	}

	/**
	 * Creates the image shown while a long task runs, with its caption below.
	 */
	public ImageLabel createProgressImage(String image, String text, int x, int y, int height) {
		ImageLabel label = new ImageLabel();
		label.setContext(context);
		label.setImage(image);
		label.setText(text);
		label.setFont(scaleFont(new Font("Dialog", Font.PLAIN, 12)));
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		// The width comes from the preferred size, so image, text and font must be set before this
		// line or the width leaves them out.
		label.setBounds(x, y, label.getPreferredSize().width, height);
		return label;
	}

	/**
	 * Creates a button with an image, a rollover image and a text.
	 */
	public ImageButton createImageButton(String image, String rolloverImage, String text, int width) {
		ImageButton button = new ImageButton();
		setupImageButton(image, rolloverImage, button, text, width);
		return button;
	}

	public ImageButton createButton(String image, String rolloverImage, String text, int width) {
		return createImageButton(image, rolloverImage, text, width);
	}

	/**
	 * Creates a plain button with a text.
	 */
	public ImageButton createButton(String text, int width) {
		ImageButton button = new ImageButton();
		setupButton(button, text, width);
		return button;
	}

	public ImageButton createOkButton(int width) {
		ImageButton button = createButton("OK", width);
		// The action command stays fixed while the shown text may differ, as with "Abbrechen", so
		// listeners compare against OK and Cancel.
		button.setActionCommand("OK");
		return button;
	}

	public ImageButton createCancelButton(int width) {
		ImageButton button = createButton("Abbrechen", width);
		button.setActionCommand("Cancel");
		return button;
	}

	/**
	 * Gives a button the look of a plain button of this factory.
	 */
	public void configureButton(ImageButton button, String text, int width) {
		setupButton(button, text, width);
	}

	public void setupButton(ImageButton button, String text, int width) {
		button.setButtonStyle(ImageButton.STYLE_TEXT);
		button.setContext(context);
		button.setText(text);
		button.setFont(scaleFont(new Font("Dialog", Font.BOLD, 12)));
		button.setForeground(BUTTON_TEXT);
		button.setBackground(BUTTON_BACKGROUND);
		button.setOpaque(true);
		button.setContentAreaFilled(true);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// buttonHeight is read when the button is set up; setButtonHeight affects only buttons set
		// up afterwards.
		button.setSize(width, buttonHeight);
	}

	/**
	 * Gives a button the images and the text of this factory's image buttons.
	 */
	public void setupImageButton(String image, String rolloverImage, ImageButton button, String text, int width) {
		button.setContext(context);
		button.setButtonStyle(ImageButton.STYLE_IMAGE_TEXT);
		button.setImage(image);
		button.setRolloverImage(rolloverImage);
		button.setToolTipText(text);
		// Without a loadable image the button is restyled as a plain text button; the image,
		// rollover image and tooltip stay set, but the style becomes STYLE_TEXT.
		if (ImageLabel.loadIcon(context, image) == null) {
			// without image the text stands for it
			setupButton(button, text, width);
			return;
		}
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setSize(width, buttonHeight);
	}

	public void configureImageButton(String image, String rolloverImage, ImageButton button, String text, int width) {
		setupImageButton(image, rolloverImage, button, text, width);
	}

	public void setImages(String image, String rolloverImage, ImageButton button, String text, int width) {
		setupImageButton(image, rolloverImage, button, text, width);
	}

	public void applyImages(String image, String rolloverImage, ImageButton button, String text, int width) {
		setupImageButton(image, rolloverImage, button, text, width);
	}

	public void initButton(String image, String rolloverImage, ImageButton button, String text, int width) {
		setupImageButton(image, rolloverImage, button, text, width);
	}
}
