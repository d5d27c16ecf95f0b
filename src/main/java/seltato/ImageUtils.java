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

	/**
	 * @return the image encoded as JPEG; an alpha channel is dropped onto a white background
	 * @throws IOException if the image is null or cannot be encoded
	 */
	public static byte[] encodeJpeg(BufferedImage image) throws IOException {
		if (image == null) {
			throw new IOException("No image to encode.");
		}
		BufferedImage rgb = image;
		// Every type other than INT_RGB is redrawn, so the JPEG writer gets plain three-channel
		// data without alpha.
		if (image.getType() != BufferedImage.TYPE_INT_RGB) {
			rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = rgb.createGraphics();
			// Transparent pixels are drawn over white. Without the background colour they would
			// come out black.
			g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false instead of throwing when it finds no writer for the format.
		if (!ImageIO.write(rgb, "jpg", out)) {
			throw new IOException("No JPEG encoder available.");
		}
		return out.toByteArray();
	}
}
