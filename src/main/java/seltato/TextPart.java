package seltato;

/**
 * A MIME part.
 */
public class TextPart extends MimePart {

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 */
	public TextPart(UploadRequest parent) {
		// Adds nothing to MimePart; the body is read the same way.
		super(parent);
	}
}
