package seltato;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label showing an image loaded from the resources of the application (a JAR archive, a
 * {@link ProcessingContext} or the class path). An alternate image is shown while the label is
 * inactive; a selected label shows the "_on" variant of an "_off" image when there is one.
 */
public class ImageLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private ProcessingContext context = ProcessingContext.CLASS_PATH;
	private String imagePath;
	private String alternateImagePath;
	private boolean active = true;
	private boolean selected;

	public ImageLabel() {
		super();
	}

	/**
	 * Loads an icon from a resource source.
	 * @param context The source of the resources. {@code null} uses the class path.
	 * @param path The path of the image.
	 * @return The icon or {@code null} if the image cannot be found.
	 */
	static Icon loadIcon(ProcessingContext context, String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		// A null context reads from the class path.
		byte[] bytes = (context == null ? ProcessingContext.CLASS_PATH : context).getResource(path);
		// When another source lacks the image, the class path is tried as well, so shared images
		// need not be in every archive.
		if (bytes == null && context != null && context != ProcessingContext.CLASS_PATH) {
			bytes = ProcessingContext.CLASS_PATH.getResource(path);
		}
		if (bytes == null) {
			// A missing image is only logged verbosely and yields null, never an exception.
			Logger.logVerbose("Image not found: " + path);
			return null;
		}
		return new ImageIcon(bytes);
	}

	/**
	 * Gets the path of the "_on" image that belongs to an "_off" image.
	 */
	static String onVariant(String path) {
		// Replaces every "_off." in the path, e.g. "save_off.png" becomes "save_on.png". A path
		// without "_off." comes back unchanged.
		return path == null ? null : path.replace("_off.", "_on.");
	}

	public void setContext(ProcessingContext context) {
		// A null context falls back to the class path. The icon is reloaded at once.
		this.context = context == null ? ProcessingContext.CLASS_PATH : context;
		updateIcon();
	}

	public void setProcessingContext(ProcessingContext context) {
		setContext(context);
	}

	public void setImageLoader(ProcessingContext context) {
		setContext(context);
	}

	public void setImageSource(ProcessingContext context) {
		setContext(context);
	}

	public void setResourceLoader(JarArchive archive) {
		setContext(ProcessingContext.of(archive));
	}

	public void setArchive(JarArchive archive) {
		setContext(ProcessingContext.of(archive));
	}

	public void setImage(JarArchive archive) {
		setResourceLoader(archive);
	}

	public void setImage(String path) {
		this.imagePath = path;
		updateIcon();
	}

	public void loadImage(String path) {
		setImage(path);
	}

	public void setIconPath(String path) {
		setImage(path);
	}

	public void setImagePath(String path) {
		setImage(path);
	}

	public String getImage() {
		return imagePath;
	}

	public void setAlternateImage(String path) {
		this.alternateImagePath = path;
		updateIcon();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		updateIcon();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		updateIcon();
	}

	private void updateIcon() {
		// While inactive, the alternate image is used only if one is set; otherwise the main image
		// is used.
		String path = (!active && alternateImagePath != null) ? alternateImagePath : imagePath;
		// Without any path the current icon is left as it is, not cleared.
		if (path == null) {
			return;
		}
		Icon icon = null;
		// The "_on" variant is only tried when it differs from the path. If it is missing, the
		// path itself is loaded.
		if (selected && !path.equals(onVariant(path))) {
			icon = loadIcon(context, onVariant(path));
		}
		if (icon == null) {
			icon = loadIcon(context, path);
		}
		setIcon(icon);
		repaint();
	}
}
