package seltato;

/**
 * A multipart MIME part.
 */
public class MultipartSubtype extends MultipartPart {

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 * @param subtype the multipart subtype
	 */
	public MultipartSubtype(UploadRequest parent, String subtype) {
		// The boundary stays null until encoding generates one.
		super(parent, subtype);
	}
}
