/*
 * Holds the fixed byte sequences that the object writers emit for PDF delimiters, keywords and
 * stream framing, so PdfArray and PdfDictionary write the same bytes.
 */
package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Byte sequences of the PDF syntax used when objects are written.
 */
public final class PdfConstants {

    public static final byte[] NAME_PREFIX = { '/' };

    public static final byte[] LITERAL_STRING_START = { '(' };

    public static final byte[] LITERAL_STRING_END = { ')' };

    public static final byte[] HEX_STRING_START = { '<' };

    public static final byte[] HEX_STRING_END = { '>' };

    public static final byte[] ARRAY_START = { '[' };

    public static final byte[] ARRAY_END = { ']' };

    public static final byte[] DICTIONARY_START = { '<', '<' };

    public static final byte[] DICTIONARY_END = { '>', '>' };

    public static final byte[] SPACE = { ' ' };

    public static final byte[] NEWLINE = { '\n' };

    /**
     * The keyword is followed by CR LF, so the stream data starts right after these bytes.
     */
    public static final byte[] STREAM_START = "stream\r\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * The leading CR LF separates the data from the endstream keyword.
     */
    public static final byte[] STREAM_END = "\r\nendstream".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] OBJ = " obj\n".getBytes(StandardCharsets.US_ASCII);

    public static final byte[] ENDOBJ = "\nendobj\n".getBytes(StandardCharsets.US_ASCII);

    /** Appended to the key material when an encrypted document leaves its metadata in clear. */
    public static final byte[] METADATA_UNENCRYPTED_BYTES = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * The class holds only static constants, so no instance is ever made.
     */
    private PdfConstants() {
    }
}
