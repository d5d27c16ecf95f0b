package seltato;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Base64 for images sent in JSON and HTML: encoding of images and image bytes, and the check that
 * uploaded bytes are an image of an allowed type, told by the file signature.
 */
public final class Base64Encoder {

    /** Image type JPEG. */
    public static final int JPEG = 1;

    /** Image type GIF. */
    public static final int GIF = 2;

    /** Image type PNG. */
    public static final int PNG = 3;

    private static final byte[] JPEG_SIGNATURE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

    private static final byte[] GIF87_SIGNATURE = { 'G', 'I', 'F', '8', '7', 'a' };

    private static final byte[] GIF89_SIGNATURE = { 'G', 'I', 'F', '8', '9', 'a' };

    private Base64Encoder() {
    }

    /** Standard Base64 text, null for null. */
    public static String encode(byte[] data) {
        return Base64Codec.encode(data);
    }

    /** Standard Base64 text of the image as JPEG. */
    public static String encode(BufferedImage image) throws IOException {
        return encode(ImageUtils.encodeJpeg(image));
    }

    /** Bytes of standard Base64 text, null for null; IllegalArgumentException if not Base64. */
    public static byte[] decode(String base64) {
        return Base64Codec.decode(base64);
    }

    /** Standard Base64 text of the image as PNG. */
    public static String encodeImage(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return encode(out.toByteArray());
    }

    /**
     * The image scaled down to fit in a square of maxSize pixels, keeping its aspect ratio; a
     * smaller image keeps its size.
     *
     * @throws IOException if the bytes are no image the JDK can read
     */
    public static BufferedImage createThumbnail(byte[] imageBytes, int maxSize) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (null == image) {
            throw new IOException("Unknown image format");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        double scale = Math.min(1.0, (double) maxSize / Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * scale));
        int th = Math.max(1, (int) Math.round(h * scale));
        BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, tw, th, null);
        g.dispose();
        return thumb;
    }

    /** The image type of the bytes ({@link #JPEG}, {@link #GIF}, {@link #PNG}), 0 if none of them. */
    private static int getImageType(byte[] data) {
        if (null == data) {
            return 0;
        }
        if (ByteUtils.startsWith(data, JPEG_SIGNATURE)) {
            return JPEG;
        }
        if (ByteUtils.startsWith(data, PNG_SIGNATURE)) {
            return PNG;
        }
        if (ByteUtils.startsWith(data, GIF87_SIGNATURE) || ByteUtils.startsWith(data, GIF89_SIGNATURE)) {
            return GIF;
        }
        return 0;
    }

    /** True if the bytes are an image of one of the given types. */
    public static boolean hasAllowedType(byte[] data, int... types) {
        int type = getImageType(data);
        if (0 != type) {
            for (int t : types) {
                if (t == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isImageOfType(byte[] data, int... types) {
        return hasAllowedType(data, types);
    }

    public static boolean isSupportedImage(byte[] data, int... types) {
        return hasAllowedType(data, types);
    }

    public static boolean isSupportedImageType(byte[] data, int... types) {
        return hasAllowedType(data, types);
    }

    public static boolean matchesType(byte[] data, int... types) {
        return hasAllowedType(data, types);
    }

    /**
     * Turns the image clockwise by the given angle in degrees; the new image holds the whole
     * turned image.
     */
    public static BufferedImage rotateImage(BufferedImage image, int degrees) {
        double angle = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(angle));
        double cos = Math.abs(Math.cos(angle));
        int w = image.getWidth();
        int h = image.getHeight();
        int newW = (int) Math.round(w * cos + h * sin);
        int newH = (int) Math.round(h * cos + w * sin);
        BufferedImage rotated = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rotated.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, newW, newH);
        g.translate(newW / 2.0, newH / 2.0);
        g.rotate(angle);
        g.drawImage(image, -w / 2, -h / 2, null);
        g.dispose();
        return rotated;
    }
}
