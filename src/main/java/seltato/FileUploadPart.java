/*
 * Streams the body of one uploaded MIME part into a temporary file. The body is encrypted on the
 * way when both an encryption spec and a key were supplied, and a SHA-256 digest of the input is
 * taken at the same time. readBody stores the byte count, the digest and the digest source, and
 * getBody wraps the temp file together with those values in an UploadedDocument, so getBody
 * reflects the upload only after readBody has run.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUploadPart extends AbstractMimePart {
    private static final long serialVersionUID = -5798937204382453864L;
    private AesKey encryptionSpec;
    private byte[] encryptionKey;
    private File tempFile;
    /**
     * Set from the return value of StreamUtils.copyNotifying; stays 0 until readBody runs.
     */
    private long streamedBytes;

    public FileUploadPart(final UploadRequest request, final File tempFile) {
        // With no spec or key, readBody writes the part unencrypted.
        this(request, tempFile, null, null);
    }

    public FileUploadPart(final UploadRequest request, final File tempFile, AesKey encryptionSpec, final byte[] encryptionKey) {
        super(request);
        this.tempFile = tempFile;
        this.encryptionSpec = encryptionSpec;
        this.encryptionKey = encryptionKey;
    }

    @Override
    public void readBody(final BufferedInputStream input, final HttpRequest3 request) throws IOException {
        // Encryption on demand:
        CipherEncryptStream encryptionStream = null;
        // Encryption happens only when both values are non-null, so a spec without a key, or a key
        // without a spec, stores plaintext.
        if (null != this.encryptionSpec && null != this.encryptionKey) {
            try {
                encryptionStream = new CipherEncryptStream(null, this.encryptionSpec, this.encryptionKey, true, false);
            } catch (final Exception ex) {
                throw new IOException("Could not prepare a stream to encrypt the content of a MIME part upload into a file: " + ex.getMessage(), ex);
            }
        }

        // Passed to the copy step alongside the input, ahead of any encryption stream in the
        // chain.
        Sha256Digest digest = new Sha256Digest();
        try {
            Logger.logVerbose("Streaming an uploaded file to the temporary file: " + this.tempFile.getAbsolutePath());
            OutputStream tempOutput = new BufferedOutputStream(new FileOutputStream(this.tempFile));
            if (null != encryptionStream) {
                // The encryption stream is created with no output and is attached to the file
                // stream only once the file has been opened.
                encryptionStream.setOutput(tempOutput);
            }
            this.streamedBytes = StreamUtils.copyNotifying(input, null != encryptionStream ? encryptionStream : tempOutput, new Digest[] { digest });
            // The encryption stream is closed before the file stream it writes into.
            if (null != encryptionStream) {
                encryptionStream.close();
            }
            tempOutput.close();
            // data receives the finished digest value and dataSource the digest object itself, and
            // getBody passes both on.
            this.data = digest.getDigest();
            this.dataSource = digest;
            Logger.logVerbose("Streamed " + this.streamedBytes + " bytes into the " + (null != encryptionStream ? "encryption stream leading to the " : "") + "temporary file.");
        } catch (final Exception ex) {
            throw new IOException("Could not stream the temporary MIME part upload file: " + ex.getMessage(), ex);
        }
    }

    public long getStreamedBytes() {
        return this.streamedBytes;
    }

    @Override
    public HttpResponse getBody() {
        // Wraps the temp file with the streamed byte count, the file name, the content type and
        // the digest fields set by readBody.
        return new UploadedDocument(this.tempFile, this.getStreamedBytes(), true, this.getFileName(), this.getContentType(), this.data, this.dataSource);
    }
}
