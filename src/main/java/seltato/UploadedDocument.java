package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploaded document whose data is stored in a file in the server's file system.
 */

public class UploadedDocument extends HttpResponse implements EmptyMarker2
{

    private File file;
    private long length;
    private byte[] content;
    private Digest digest;

    /**
     * 
     * @param file Local file the document has been stored in.
     * @param length Number of bytes of the document.
     */
    public UploadedDocument(File file, long length, boolean isAjax,
            String parameterName, String contentType, byte[] content, Digest digest)
    {
        super(null, parameterName, contentType);
        this.file = file;
        this.length = length;
        this.content = content;
        this.digest = digest;
        super.setAjax(isAjax);
    }

    /**
     * @return True: the file is the temporary file written while the document was uploaded, so
     *         the store may move it instead of copying it.
     */
    public boolean isFileCreatedDuringUpload()
    {
        return file != null;
    }

    /**
     * @return Local file the document has been stored in.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * @return Number of bytes of the document.
     *         
     * @see #getFile()
     */
    @Override
    public long getLength()
    {
        return length;
    }

    /**
     * Load the first 20 bytes from the document, so that the content type can be recognized.
     * 
     * @return Array of bytes to be used for content type recognition.
     * 
     * @throws ErrorCodeException Will be thrown with HTTP status code 500 if the document file cannot be read.
     */
    @Override
    public byte[] readHeader(int maxLen)
    throws ErrorCodeException
    {
        File file = getFile();
        FileInputStream in = null;
        int len = 0;
        byte[] buf = null;
        try
        {
            in = new FileInputStream(file);
            // The buffer is always 20 bytes, whatever maxLen is, and it is returned whole.
            buf = new byte[20];
            // A single read may fill fewer than 20 bytes, and it returns -1 for an empty file.
            // Unfilled bytes stay zero.
            len = in.read(buf);
        }
        catch (Exception ex)
        {
            throw new ErrorCodeException("Could not read the uploaded document from " + file, 500, ex);
        }
        finally
        {
            if (null != in)
            {
                try {
                    // A close failure is only logged, so the bytes already read are still
                    // returned.
                    in.close();
                }
                catch (IOException ioex)
                {
                    Logger.logWarning("Could not close the uploaded document file " + file +
                            " after reading its starting bytes.");
                }
            }
        }
        // Here len is below 20 for a short file and -1 for an empty one.
        if (len < buf.length)
        {
            Logger.logWarning("Have only read " + len + " bytes from " + file + " instead of " +
                    "20. The file format recognition may fail.");
        }
        return buf;
    }

    /**
     * Read all data of the document from its file.
     */
    @Override
    public byte[] readAllBytes()
    {
        byte[] bytes = null;

        try
        {
            bytes = FileUtil.readFile(file.getAbsolutePath(), Integer.MAX_VALUE);
        }
        catch (IOException ex)
        {
            // Any read failure ends in null rather than an exception, so callers must check for
            // null.
            bytes = null;
        }

        return bytes;
    }

}
