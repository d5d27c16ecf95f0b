package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The class {@code DiskDocumentStore} stores the content of documents in
 * files on disk.
 * <p>Uploaded files are first stored in temporary files created in the
 * configured directory and then moved or copied to their permanent file.
 */
public class DiskDocumentStore implements DocumentStorage
{
    @NotNull
    protected final String directory;

    
    public DiskDocumentStore(@NotNull String dir)
    {
        // The directory is checked for null only here; whether it exists is not checked until a
        // file is created in it.
        this.directory = Objects.requireNonNull(dir, "No directory to store the content of the transferred files has been configured.");
    }
    

    /**
     * Create a stream to receive the uploaded file.
     */
    @Override
    public AbstractMimePart createUploadStream(UploadRequest request, HttpRequest3 permissionService) throws IOException
    {
        return new FileUploadPart(request, createTempFile());
    }
    
    /**
     * Returns the absolute path of every entry in the store directory, including pending
     * "upload-*.tmp" files as well as permanent "docCont-*" files.
     */
    public Set<String> listFilePaths() {
        return Arrays.stream(getDirectoryFile().listFiles()).map(File::getAbsolutePath).collect(Collectors.toSet());
    }
    
    /**
     * Returns the directory to store the uploaded files. 
     */
    public String getDirectory()
    {
        return this.directory;
    }
    
    protected File getDirectoryFile() {
        return new File(getDirectory());
    }
    
    /**
     * Creates a new temporary file to store the content of a file uploaded or copied.
     *
     * @return The temporary file created in the upload directory.
     * @throws IOException -- Signals that an I/O exception occurred.
     */
    public File createTempFile() throws IOException
    {
        Logger.logVerbose("Creating a temporary file for the uploaded file in " + getDirectory());
        // The temp file goes into the store directory itself, next to the permanent files, so that
        // storeContent can rename it into place instead of copying it.
        return File.createTempFile("upload-", ".tmp", getDirectoryFile());
    }
    
    
    
    /**
     * Stores the content in a temporary file.
     */
    @Override
    public boolean isStreamed() {
        return false;
    }
    
    /**
     * Files are named "docCont-" + id.
     * @param id the ID of the file
     * @return the file of document id
     */
    protected File getDocumentFile(long id) {
        // Writing and reading both resolve paths through this method, so they must agree on the
        // name: id 42 maps to "docCont-42".
        return new File(getDirectoryFile(), "docCont-" + id);
    }
    
    /**
     * Returns the document file content.
     * @param id the id of the file
     * @return the input stream
     * @throws FileNotFoundException if the document file can't be opened
     */
    @NotNull
    protected InputStream openDocumentStreamById(long id) throws FileNotFoundException {
        File file = getDocumentFile(id);
        return new FileInputStream(file);
    }

    /**
     * Gets the document file for the given {@code target}.
     */
    @Override
    public InputStream openDocumentStream(@NotNull DocumentRecord target) throws FileNotFoundException, ErrorCodeException {
        return openDocumentStreamById(target.getId());
    }

    /**
     * stores the document in a file
     * @param upload the upload request
     * @param target the target to move it to
     * @param move true to move a file already created during the upload instead of copying it
     * @throws StatusException if something went wrong
     */
    @Override
    public void storeDocument(@NotNull HttpResponse upload, @NotNull DocumentRecord target, boolean move) throws StatusException
    {
        // The record id is passed as a long here, as openDocumentStream passes getId()
        // unchanged; both must resolve to the same "docCont-" file.
        storeContent(upload, target.getId().longValue(), move);
    }
    
    
    /**
     * Stores a file from its temp location.
     *
     * @param upload the upload
     * @param id the id of the file
     * @param move true if safe to move it to the permanent location
     * @throws StatusException the status exception
     */
    private final void storeContent(HttpResponse upload, long id, boolean move) throws StatusException
    {
        // Check if it does exist
        File file = getDocumentFile(id);
        // Content for an id is written at most once; an existing file is never overwritten.
        if (file.exists()) {
            throw new StatusException("The intended file " + file.getAbsolutePath() + " to store the content of the transferred file already exists.");
        }
        
        try {
            // Is this an upload document?
            if (upload instanceof UploadedDocument)
            {
                UploadedDocument uploadDoc = (UploadedDocument) upload;
                // The file is renamed only when the caller allows it and the temp file belongs to
                // this upload. Otherwise it is copied, so the source file stays where it is.
                if (move && uploadDoc.isFileCreatedDuringUpload())
                {
                    Logger.logVerbose("Renaming the document's content file already created during the upload from " + uploadDoc.getFile().getName() + " to " + file.getName());
                    if (!uploadDoc.getFile().renameTo(file)) {
                        throw new IOException("Renaming " + uploadDoc.getFile().getAbsolutePath() + " to " + file.getAbsolutePath() + " failed.");
                    }
                } 
                else {
                    long bytesCopied = StreamUtils.copyAndClose(new FileInputStream(uploadDoc.getFile()), new FileOutputStream(file));
                    Logger.logVerbose("Copied " + bytesCopied + " bytes from temp file " + uploadDoc.getFile().getName() + " to permanent file " + file.getName());
                }
            } 
            // Otherwise store the content held in memory
            else 
            {
                // Content that is not an UploadedDocument is taken from memory.
                long bytesCopied = StreamUtils.copyAndClose(new ByteArrayInputStream(upload.getContent()), new FileOutputStream(file));
                Logger.logVerbose("Store " + bytesCopied + " bytes for uploaded file '" + upload.getFileName() + "' in permanent file " + file.getName());
            }
        }
        catch (Exception e) {
            // Any failure while renaming or copying is reported as a StatusException that keeps
            // the original exception as its cause.
            throw new StatusException("Could not write the file " + file.getAbsolutePath() + " to store the content of the transferred file: " + e.getMessage(), e);
        }
    }
}
