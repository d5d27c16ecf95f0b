package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Images of the login and signature pages: QR codes of links and keys.
 */
public final class ImageDownloader {

	private ImageDownloader() {
	}

	/**
	 * Draws the text as QR code.
	 *
	 * @return the image, or null if the text is empty or cannot be encoded
	 */
	public static BufferedImage createQrCode(String text) {
		return QrCodeGenerator.createQrCode(text);
	}

	public static BufferedImage createQrImage(String text) {
		return createQrCode(text);
	}

	public static BufferedImage generateQrCode(String text) {
		return createQrCode(text);
	}

	/**
	 * Draws the text as QR code and returns it as PNG.
	 *
	 * @throws IOException if the text cannot be encoded
	 */
	public static byte[] createQrCodeImage(String text) throws IOException {
		BufferedImage image = createQrCode(text);
		// A null image from the generator becomes an IOException, so this method never returns
		// null.
		if (image == null) {
			throw new IOException("The text cannot be encoded as QR code.");
		}
		return toPng(image);
	}

	/**
	 * The image of the page at the URL as a QR code annotation shows it: the QR code that leads
	 * there, Base64 encoded as PNG.
	 *
	 * @throws IOException if the URL cannot be encoded
	 */
	public static String download(String url) throws IOException {
		// Nothing is fetched from the URL. The string is only encoded as a QR code, written as
		// PNG, then Base64.
		return Base64.getEncoder().encodeToString(createQrCodeImage(url));
	}

	private static byte[] toPng(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
