package seltato;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The {@link ButtonFactory} of the signer: its images come from the graphics archive shipped with
 * the licence; it also creates the input fields of the login page.
 */
public class ComponentFactory extends ButtonFactory {

	private final Object licenceBundle;

	/**
	 * @param graphics The graphics archive, or {@code null} for the images on the class path.
	 * @param licenceBundle The licence the archive came with, or {@code null}.
	 */
	public ComponentFactory(JarArchive graphics, Object licenceBundle) {
		super(ProcessingContext.of(graphics));
		// Only kept for getLicenceBundle.
		this.licenceBundle = licenceBundle;
	}

	public Object getLicenceBundle() {
		return licenceBundle;
	}

	/**
	 * Creates a field of the login page: a text area framed like a menu item.
	 */
	public ImageLabel createField(int position, String text, int width, int height) {
		ImageLabel field = createImageLabel(null, null, null, position, text, width, height);
		// Six pixels on the left and right keep the left-aligned text off the frame.
		field.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		field.setHorizontalAlignment(SwingConstants.LEFT);
		return field;
	}

	/**
	 * Shows a text in a label with the small font of the info fields.
	 */
	public void styleLabel(JLabel label, String text) {
		label.setText(text);
		// An 11-point Dialog font, passed through scaleFont before use.
		label.setFont(scaleFont(new Font("Dialog", Font.PLAIN, 11)));
		label.setVerticalAlignment(SwingConstants.TOP);
	}
}
