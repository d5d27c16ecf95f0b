/*
 * Builds a response whose content is read from an input stream rather than held as bytes. The
 * length comes from the caller and is not measured from the stream. Three constructors pass
 * different amounts of metadata to the superclass. close() only releases S3 object streams.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;

public class StreamFileContent extends HttpResponse
{
    private final InputStream stream;
    private final long length;

    public StreamFileContent(InputStream stream, long length, Long organizationId, String fileId, String uri, String fileName, X509CertImpl[] certificates)
    {
        super(null, organizationId, fileId, uri, fileName, certificates);
        this.stream = stream;
        this.length = length;
    }

    public StreamFileContent(InputStream stream, long length, String uri, String fileName)
    {
        super(null, uri, fileName);
        this.stream = stream;
        this.length = length;
    }

    public StreamFileContent(InputStream stream, long length, String uri)
    {
        // The superclass gets no content bytes and no file name, only the URI.
        super(null, null, uri);
        this.stream = stream;
        this.length = length;
    }

    public InputStream getStream()
    {
        return stream;
    }

    @Override
    public long getLength()
    {
        return length;
    }

    @Override
    public void close()
    {
        // Only S3ObjectStream instances are handled here; any other stream type is left as it is.
        if (stream instanceof S3ObjectStream)
        {
            try
            {
                ((S3ObjectStream) stream).closeS3Object();
            } catch (IOException e)
            {
                // close() declares no checked exceptions, so the IOException is wrapped in an
                // unchecked exception that keeps the cause.
                throw new RuntimeException("Cannot close S3 object: " + e.getMessage(), e);
            }
        }
    }
}
