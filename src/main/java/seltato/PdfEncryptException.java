package seltato;

import java.io.IOException;

/**
 * Raised while writing a PDF object whose value cannot be encrypted or decrypted.
 */
public class PdfEncryptException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the underlying parse error as the cause of the write failure.
     */
    public PdfEncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
