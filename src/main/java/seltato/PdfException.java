package seltato;

/**
 * Raised when a PDF document cannot be read or changed as requested. The offset is the position in
 * the file where the problem was met, or an error code when no position applies.
 */
public class PdfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorOffset;

    public PdfException(String message) {
        // An offset of -1 means no file position or error code applies.
        this(message, -1);
    }

    public PdfException(String message, int errorOffset) {
        super(message);
        this.errorOffset = errorOffset;
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
        this.errorOffset = -1;
    }

    public int getErrorOffset() {
        return errorOffset;
    }

    /**
     * Returns the same field as getErrorOffset.
     */
    public int getOffset() {
        return errorOffset;
    }
}
