package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Tells the MIME type of data from its first bytes.
 */
public final class MimeTypeDetector {

    /** The type of data that is not recognized. */
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private MimeTypeDetector() {
    }

    /**
     * @return the MIME type the data starts with, e.g. "image/png"; {@link #DEFAULT_MIME_TYPE}
     *         when the data is empty or not recognized.
     */
    public static String detect(byte[] data) {
        if (data == null || data.length == 0) {
            return DEFAULT_MIME_TYPE;
        }
        try {
            // Returns null for unrecognized data; the fallbacks below are checked only then.
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
            if (type != null) {
                return type;
            }
        } catch (IOException e) {
            // reading from memory does not fail; the type stays unknown
        }
        // Each length check keeps the byte indexes in range for short data.
        if (data.length >= 4 && data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F') {
            return "application/pdf";
        }
        // WebP is "RIFF" in bytes 0 to 3 and "WEBP" in bytes 8 to 11; bytes 4 to 7 hold a size and
        // are skipped.
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return "image/webp";
        }
        return DEFAULT_MIME_TYPE;
    }
}
