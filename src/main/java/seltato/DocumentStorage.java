package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A store that keeps the content of documents outside the database: it receives uploaded files,
 * moves them to their permanent place and opens them again for reading.
 */
public interface DocumentStorage
{
    /**
     * Creates the MIME part that receives an uploaded file for this store.
     */
    AbstractMimePart createUploadStream(UploadRequest request, HttpRequest3 httpRequest) throws IOException;

    /**
     * Returns true when the store streams the content (for example encrypting it) instead of
     * keeping it in plain temporary files.
     */
    boolean isStreamed();

    /**
     * Opens the stored content of the given document.
     */
    InputStream openDocumentStream(@NotNull DocumentRecord target) throws FileNotFoundException, ErrorCodeException;

    /**
     * Stores the uploaded content as the permanent content of the given document.
     *
     * @param move true when a file created during the upload may be moved instead of copied
     */
    void storeDocument(@NotNull HttpResponse upload, @NotNull DocumentRecord target, boolean move) throws StatusException;
}
