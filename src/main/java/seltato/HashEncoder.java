package seltato;

/**
 * Recognises image formats by the signature bytes at the start of the data.
 */
public final class HashEncoder implements ImageSignatures {

    /** The signature of a JPEG 2000 file (JP2 box). */
    private static final byte[] JPEG2000_SIGNATURE = { 0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20 };

    /** The start of a JPEG 2000 code stream (SOC and SIZ markers). */
    private static final byte[] JPEG2000_CODESTREAM = { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 };

    private HashEncoder() {
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        // Null or too short data matches no prefix, so every check below tolerates null and short
        // input.
        if (data == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The format code the image readers use: 0 TIFF, 1 JPEG and JPEG 2000, 2 PNG, GIF and BMP (read
     * through ImageIO), 3 JBIG2, 4 ICO, 6 PSD, -1 not recognised.
     */
    public static int identify(byte[] data) {
        if (startsWith(data, tiffLittleEndianMagic) || startsWith(data, tiffBigEndianMagic)) {
            return 0;
        }
        // Unlike detectImageType, JPEG 2000 counts here, both as a JP2 file and as a bare code
        // stream.
        if (startsWith(data, jpegStartMarker) || startsWith(data, JPEG2000_SIGNATURE)
                || startsWith(data, JPEG2000_CODESTREAM)) {
            return 1;
        }
        if (startsWith(data, pngSignature) || startsWith(data, gif89aHeader) || startsWith(data, gif87aHeader)
                || startsWith(data, bmpHeader)) {
            return 2;
        }
        if (startsWith(data, jbig2FileHeader)) {
            return 3;
        }
        // PSD is tested before ICO.
        if (startsWith(data, psdHeader)) {
            return 6;
        }
        if (startsWith(data, icoHeader)) {
            return 4;
        }
        return -1;
    }

    /**
     * The image type as file types are chosen from it: 0 TIFF, 1 JPEG, 2 GIF, 3 PNG, 4 BMP, -1 other.
     */
    public static int detectImageType(byte[] data) {
        if (startsWith(data, tiffLittleEndianMagic) || startsWith(data, tiffBigEndianMagic)) {
            return 0;
        }
        if (startsWith(data, jpegStartMarker)) {
            return 1;
        }
        if (startsWith(data, gif89aHeader) || startsWith(data, gif87aHeader)) {
            return 2;
        }
        if (startsWith(data, pngSignature)) {
            return 3;
        }
        if (startsWith(data, bmpHeader)) {
            return 4;
        }
        return -1;
    }

    /**
     * The MIME type of an image, or null when the format is not recognised.
     */
    public static String detectMimeType(byte[] data) {
        // detectImageType knows no ICO, JPEG 2000 or SVG, so these are tested after it; only the
        // JP2 file signature gives image/jp2, a bare code stream gives null.
        switch (detectImageType(data)) {
            case 0:
                return "image/tiff";
            case 1:
                return "image/jpeg";
            case 2:
                return "image/gif";
            case 3:
                return "image/png";
            case 4:
                return "image/bmp";
            default:
                break;
        }
        if (startsWith(data, icoHeader)) {
            return "image/x-icon";
        }
        if (startsWith(data, JPEG2000_SIGNATURE)) {
            return "image/jp2";
        }
        // SVG needs more than 4 bytes starting with '<' or a UTF-8 byte order mark, and "<svg"
        // within the first 512 bytes read as UTF-8.
        if (data != null && data.length > 4 && (data[0] == '<' || startsWith(data, new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }))
                && new String(data, 0, Math.min(data.length, 512), java.nio.charset.StandardCharsets.UTF_8).contains("<svg")) {
            return "image/svg+xml";
        }
        return null;
    }

    /**
     * Another name for detectMimeType.
     */
    public static String mimeTypeOf(byte[] data) {
        return detectMimeType(data);
    }

    /**
     * The MIME type of an image; null for null data or an unknown format.
     */
    public static String hash(byte[] data) {
        return detectMimeType(data);
    }
}
