package seltato;

/**
 * Raised when a signature of a PDF document cannot be read.
 */
public class PdfSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public PdfSignatureException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the reason the read failed is not lost.
     */
    public PdfSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
