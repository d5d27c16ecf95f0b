package seltato;

import java.awt.Label;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label for longer information texts: the text wraps at the width of the label. The alignment
 * takes the values of {@link Label}: {@link Label#LEFT}, {@link Label#CENTER} or
 * {@link Label#RIGHT}.
 */
public class InfoLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private String plainText;
	private int alignment = Label.LEFT;

	public InfoLabel() {
		super();
		setVerticalAlignment(SwingConstants.TOP);
	}

	public InfoLabel(String text) {
		this();
		setText(text);
	}

	/**
	 * Sets the text. Plain text is shown wrapped at the width of the label; text starting with
	 * {@code <html>} is shown as given.
	 */
	@Override
	public void setText(String text) {
		// Kept before wrapping, so getPlainText and setAlignment work from the text as given, not
		// the generated HTML.
		this.plainText = text;
		// The check ignores case, and 6 is the length of "<html>". Null and HTML text are passed
		// on unchanged, without escaping or wrapping.
		if (text == null || text.regionMatches(true, 0, "<html>", 0, 6)) {
			super.setText(text);
		} else {
			String align = alignment == Label.CENTER ? "center" : alignment == Label.RIGHT ? "right" : "left";
			super.setText("<html><div style='text-align:" + align + "'>" + escape(text).replace("\n", "<br>") + "</div></html>");
		}
	}

	/**
	 * Gets the text as it was set.
	 */
	public String getPlainText() {
		return plainText;
	}

	public int getAlignment() {
		return alignment;
	}

	/**
	 * Sets the alignment of the text.
	 * @param alignment {@link Label#LEFT}, {@link Label#CENTER} or {@link Label#RIGHT}.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		setHorizontalAlignment(alignment == Label.CENTER ? SwingConstants.CENTER
				: alignment == Label.RIGHT ? SwingConstants.RIGHT : SwingConstants.LEFT);
		// Rebuilds the wrapped HTML so the div's text-align follows the new alignment.
		if (plainText != null) {
			setText(plainText);
		}
	}

	private static String escape(String text) {
		// "&" is replaced first; done later, it would turn the "&lt;" made here into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
