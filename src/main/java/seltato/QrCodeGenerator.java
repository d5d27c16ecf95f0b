package seltato;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Draws QR codes, e.g. of the links the SecSign ID app opens to restore or create an account.
 */
public final class QrCodeGenerator {

	/** Width and height of the image in pixels. */
	private static final int SIZE = 300;

	private QrCodeGenerator() {
	}

	/**
	 * Draws the text as a black and white QR code.
	 *
	 * @return the image, or null if the text is empty or cannot be encoded
	 */
	public static BufferedImage createQrCode(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		// UTF-8 keeps non-ASCII characters of a link intact. Level M recovers about 15% of damaged
		// codewords. A 2-module margin leaves more of the 300 pixels to the code itself.
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.MARGIN, 2);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		} catch (WriterException | IllegalArgumentException e) {
			Logger.logException(e, "Cannot encode the text as QR code.");
			return null;
		}
		// The matrix can be wider than SIZE when the code has more modules than 300 pixels fit, so
		// the image takes its size from the matrix.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		return image;
	}
}
