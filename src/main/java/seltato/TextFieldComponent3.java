package seltato;

/**
 * An image placed on a form page (component type 4); the image bytes come from the data URL of
 * the stored component.
 */
public class TextFieldComponent3 extends SeltaToExtendedTO {

	/**
	 * A fixed value; changing it stops instances serialized with the old value from being read.
	 */
	private static final long serialVersionUID = 20250801001L;

	private byte[] imageData;

	public byte[] getImageData() {
		return imageData;
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
