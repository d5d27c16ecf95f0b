package seltato;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Images of the login and signature pages: QR codes of links and keys, and images fetched from a
 * URL.
 */
public final class ImageDownloader {

	/** Timeout of connecting to and reading from the image server. */
	private static final int TIMEOUT_MS = 15000;
	/** The largest image that is fetched. */
	private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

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
		if (image == null) {
			throw new IOException("The text cannot be encoded as QR code.");
		}
		return toPng(image);
	}

	/**
	 * Fetches the image at the URL (HTTP GET) and returns it Base64 encoded as PNG.
	 *
	 * @throws IOException if the URL cannot be read or holds no image
	 */
	public static String download(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		con.setInstanceFollowRedirects(true);
		try {
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("The image at " + url + " could not be fetched (HTTP " + status + ").");
			}
			byte[] data;
			try (InputStream in = con.getInputStream()) {
				data = readLimited(in);
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null) {
				throw new IOException("The data at " + url + " is no image.");
			}
			return Base64.getEncoder().encodeToString(toPng(image));
		} finally {
			con.disconnect();
		}
	}

	private static byte[] readLimited(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			if (out.size() > MAX_IMAGE_BYTES) {
				throw new IOException("The image is larger than " + MAX_IMAGE_BYTES + " bytes.");
			}
		}
		return out.toByteArray();
	}

	private static byte[] toPng(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
