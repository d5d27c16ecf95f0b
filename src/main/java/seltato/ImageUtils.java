package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Conversions of images.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * @return the image encoded as PNG
	 * @throws IOException if the image is null or cannot be encoded
	 */
	public static byte[] toBytes(BufferedImage image) throws IOException {
		if (image == null) {
			throw new IOException("No image to encode.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
