package seltato;

/**
 * Reads JPEG images and JPEG 2000 images (JP2 files and code streams), with the image readers the
 * runtime has for them.
 */
public class Jpeg2000Reader extends ImageDataReader {

    private static final byte[] JP2_SIGNATURE = { 0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, (byte) 0x87, 0x0A };

    private static final byte[] CODESTREAM_START = { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 };

    /** Whether the data start as a JPEG 2000 file or code stream does. */
    public static boolean isJpeg2000(byte[] bytes) {
        // Only the leading bytes are compared; the rest of the data is not checked.
        return startsWith(bytes, JP2_SIGNATURE) || startsWith(bytes, CODESTREAM_START);
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        // Null, empty or shorter data never matches the prefix.
        if (bytes == null || bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
