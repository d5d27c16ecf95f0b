package seltato;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button drawn with images loaded from the resources of the application, with an optional
 * rollover image. The text, if any, is drawn over the image.
 */
public class ImageButton extends JButton {

	/**
	 * Fixed serialisation version; instances written under another value cannot be read back.
	 */
	private static final long serialVersionUID = 1L;

	/** Only the image is drawn. */
	public static final int STYLE_IMAGE = 0;
	/** A plain button with its text and the default look. */
	public static final int STYLE_TEXT = 1;
	/** The text is drawn centred over the image. */
	public static final int STYLE_IMAGE_TEXT = 2;

	private ProcessingContext context = ProcessingContext.CLASS_PATH;
	private String imagePath;
	private String rolloverImagePath;
	private int buttonStyle = STYLE_IMAGE_TEXT;

	public ImageButton() {
		super();
		applyStyle();
	}

	public void setContext(ProcessingContext context) {
		// A null context falls back to the class path, so loading always has a source. The icons
		// are then reloaded from the new source.
		this.context = context == null ? ProcessingContext.CLASS_PATH : context;
		updateIcons();
	}

	public void setProcessingContext(ProcessingContext context) {
		setContext(context);
	}

	public void setResourceLoader(JarArchive archive) {
		setContext(ProcessingContext.of(archive));
	}

	public void setArchive(JarArchive archive) {
		setContext(ProcessingContext.of(archive));
	}

	/**
	 * Sets the image of the button.
	 * @param path The resource path of the image.
	 */
	public void setImage(String path) {
		this.imagePath = path;
		updateIcons();
	}

	public void setIcon(String path) {
		setImage(path);
	}

	public void setIconPath(String path) {
		setImage(path);
	}

	/**
	 * Sets the image shown while the button is disabled.
	 * @param path The resource path of the image.
	 */
	public void setDisabledIcon(String path) {
		// The icon is loaded once, from the context set at this moment. A later context change
		// does not reload it. A null or empty path clears it.
		setDisabledIcon(ImageLabel.loadIcon(context, path));
	}

	/**
	 * Sets the image shown while the mouse is over the button.
	 * @param path The resource path of the image.
	 */
	public void setRolloverImage(String path) {
		this.rolloverImagePath = path;
		updateIcons();
	}

	public void setRolloverIconPath(String path) {
		setRolloverImage(path);
	}

	public int getButtonStyle() {
		return buttonStyle;
	}

	/**
	 * Sets how the button is drawn: {@link #STYLE_IMAGE}, {@link #STYLE_TEXT} or
	 * {@link #STYLE_IMAGE_TEXT}.
	 */
	public void setButtonStyle(int buttonStyle) {
		this.buttonStyle = buttonStyle;
		applyStyle();
		updateIcons();
	}

	private void applyStyle() {
		// Only STYLE_TEXT paints the border, the content area and the focus. Every other value,
		// including unknown ones, draws the bare image.
		boolean plain = buttonStyle == STYLE_TEXT;
		setBorderPainted(plain);
		setContentAreaFilled(plain);
		setFocusPainted(plain);
		// Centring on both axes puts the text over the icon instead of beside it.
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.CENTER);
	}

	/**
	 * The paths are kept while the style is STYLE_TEXT, so switching back restores the images.
	 */
	private void updateIcons() {
		if (buttonStyle == STYLE_TEXT) {
			// The super call resolves to setIcon(Icon); a plain setIcon(null) would be ambiguous
			// with setIcon(String).
			super.setIcon(null);
			setRolloverIcon(null);
			return;
		}
		Icon icon = ImageLabel.loadIcon(context, imagePath);
		super.setIcon(icon);
		Icon rollover = ImageLabel.loadIcon(context, rolloverImagePath);
		// Rollover is only enabled when a rollover image actually loaded.
		setRolloverEnabled(rollover != null);
		setRolloverIcon(rollover);
		// The rollover image is also shown while the button is pressed.
		if (rollover != null) {
			setPressedIcon(rollover);
		}
		repaint();
	}
}
