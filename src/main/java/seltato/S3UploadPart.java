/*
 * Streams an uploaded MIME part to Amazon S3 as an encrypted multipart upload. The input is read
 * in chunks of up to 5,242,880 bytes; each chunk is encrypted into a temp file and sent by its own
 * PartUploader thread while reading continues. After the input ends, readBody joins the threads in
 * part order, collects their ETags and completes the upload. A failure at any later stage aborts
 * the multipart upload and throws IOException. A SHA-256 digest and a byte count are gathered
 * along the way for getBody.
 */
package seltato;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class S3UploadPart extends AbstractMimePart {
    private static final long serialVersionUID = -9178002698939913634L;
    /**
     * Parent directory for the per-part temp files, each of which its uploader thread deletes
     * after the upload attempt.
     */
    private String tempDirectory;
    private AesKey encryptionSpec;
    private byte[] encryptionKey;
    private AmazonS3 s3Client;
    private String bucketName;
    private String objectKey;
    /**
     * Running total of input bytes over all parts.
     */
    private long streamedBytes;

    public S3UploadPart(final UploadRequest request, final String tempDirectory, final AesKey encryptionSpec, final byte[] encryptionKey, final AmazonS3 s3Client, final String bucketName, final String objectKey) {
        super(request);
        this.tempDirectory = tempDirectory;
        this.encryptionSpec = encryptionSpec;
        this.encryptionKey = encryptionKey;
        this.s3Client = s3Client;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    @Override
    public void readBody(final BufferedInputStream input, final HttpRequest3 request) throws IOException {
        CipherEncryptStream encryptionStream;
        try {
            // Encryption is always set up here; a failure to create the stream aborts before any
            // S3 call.
            encryptionStream = new CipherEncryptStream(null, this.encryptionSpec, this.encryptionKey, true, false);
        } catch (final Exception ex) {
            throw new IOException("Could not prepare a stream to encrypt the content of a MIME part upload for S3 upload: " + ex.getMessage(), ex);
        }

        Logger.logVerbose("Initiating a multipart upload to the temporary Amazon S3 object key " + this.objectKey + ".");
        InitiateMultipartUploadRequest initiateRequest = new InitiateMultipartUploadRequest(this.bucketName, this.objectKey);
        // The upload ID ties every part, the completion and any abort to this one multipart
        // upload; an exception from this call is not caught and propagates as thrown.
        String uploadId = this.s3Client.initiateMultipartUpload(initiateRequest).getUploadId();

        Sha256Digest digest = new Sha256Digest();
        int partNumber = 1;
        List<S3UploadPart.PartUploader> uploads = new LinkedList<>();
        boolean fullyUploaded = false;
        // Stream the upload in parts of 5 MB, each written to a temporary file and uploaded in its own thread:
        while (!fullyUploaded) {
            try {
                File tempFile = File.createTempFile("upload-", ".tmp", new File(tempDirectory));
                Logger.logVerbose("Streaming part " + partNumber + " of an uploaded file to the temporary file: " + tempFile.getAbsolutePath());
                OutputStream tempOutput = new BufferedOutputStream(new FileOutputStream(tempFile));
                // The encryption stream is created once and closed only after the final part; only
                // its output is switched to each new temp file.
                encryptionStream.setOutput(tempOutput);
                // Copies at most 5,242,880 bytes from the input into the encryption stream and
                // updates the digest with them.
                long streamedPartBytes = StreamUtils.copyBytesNotifying(input, encryptionStream, 5242880L, false, digest);
                this.streamedBytes += streamedPartBytes;
                fullyUploaded = streamedPartBytes < 5242880L;
                if (fullyUploaded) {
                    Logger.logVerbose("Received the final " + streamedPartBytes + " bytes of the uploaded file.");
                    // Closed only for the final part and before that part's file is closed, so
                    // anything the stream writes on close goes into the last file.
                    encryptionStream.close();
                }
                // For earlier parts only the file stream is closed, leaving the encryption stream
                // open for the next part.
                tempOutput.close();
                Logger.logVerbose("Streamed " + streamedPartBytes + " bytes into the encryption stream leading to the temporary file for S3 upload.");

                // Upload the part to the Amazon S3 bucket:
                UploadPartRequest uploadRequest = new UploadPartRequest();
                uploadRequest.setBucketName(this.bucketName);
                uploadRequest.setKey(this.objectKey);
                uploadRequest.setPartNumber(partNumber);
                uploadRequest.setUploadId(uploadId);
                uploadRequest.setFile(tempFile);
                // The part size is the file length, meaning the encrypted size, which can differ
                // from streamedPartBytes.
                uploadRequest.setPartSize(tempFile.length());
                uploadRequest.setLastPart(fullyUploaded);
                S3UploadPart.PartUploader uploadThread = new S3UploadPart.PartUploader(uploadRequest);
                uploads.add(uploadThread);
                // Started immediately, so uploads overlap the reading of later parts; nothing
                // limits how many threads or temp files exist at once.
                uploadThread.start();
                ++partNumber;
            } catch (final Exception ex) {
                // A failure while reading, encrypting or starting a part aborts the multipart
                // upload, but threads already started keep running.
                abortUpload(uploadId);
                throw new IOException("Could not encrypt the temporary MIME part upload file for S3: " + ex.getMessage(), ex);
            }
        }

        // The digest is final once all input has been read, before any upload is awaited.
        this.data = digest.getDigest();
        this.dataSource = digest;

        List<PartETag> partETags = new LinkedList<>();
        Iterator uploadIterator = uploads.iterator();

        // Threads are joined in start order, so partETags ends up in ascending part number, as S3
        // requires for completion.
        while (uploadIterator.hasNext()) {
            S3UploadPart.PartUploader upload = (S3UploadPart.PartUploader) uploadIterator.next();
            Logger.logVerbose("Waiting for " + upload.getPartNumber() + ". part to finish uploading into S3.");

            try {
                upload.join();
            } catch (final InterruptedException ex) {
                abortUpload(uploadId);
                throw new IOException("Interrupted while waiting for the S3 upload of part " + upload.getPartNumber() + " to finish: " + ex.getMessage(), ex);
            }

            // failure is read only after join, which makes the thread's write visible here. The
            // lowest-numbered failed part triggers the abort, and later threads are not joined.
            if (upload.failure != null) {
                abortUpload(uploadId);
                throw new IOException("Could not upload part " + upload.getPartNumber() + " to Amazon S3: " + upload.failure.getMessage(), upload.failure);
            }

            partETags.add(upload.getPartETag());
        }

        Logger.logVerbose("Completing the multipart upload to Amazon S3.");
        CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(this.bucketName, this.objectKey, uploadId, partETags);

        try {
            this.s3Client.completeMultipartUpload(completeRequest);
        } catch (final Exception ex) {
            // A failure to complete also aborts, so S3 does not keep the uploaded parts.
            abortUpload(uploadId);
            throw new IOException("Could not complete the Amazon S3 multipart upload: " + ex.getMessage(), ex);
        }

        Logger.logVerbose("Multipart upload to Amazon S3 completed.");
    }

    /**
     * An abort error is only logged, so the exception thrown by the caller is the original one.
     */
    private void abortUpload(final String uploadId) {
        try {
            this.s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(this.bucketName, this.objectKey, uploadId));
        } catch (final Exception ex) {
            Logger.logVerbose("Could not abort the Amazon S3 multipart upload: " + ex.getMessage());
        }
    }

    public long getStreamedBytes() {
        return this.streamedBytes;
    }

    @Override
    public HttpResponse getBody() {
        // Describes the stored object by its S3 key, with the count and digest set by readBody.
        return new NamedByteContent(this.objectKey, this.getStreamedBytes(), true, this.getFileName(), this.getContentType(), this.data, this.dataSource);
    }

    /**
     * One thread per part: it records either the ETag or the exception, and deletes its temp file
     * either way.
     */
    private class PartUploader extends Thread {
        private UploadPartRequest request;
        private PartETag partETag;
        private Exception failure;

        private PartUploader(final UploadPartRequest request) {
            // Named from ObjectIds values for this uploader and for the thread that created it.
            this.setName("S3Uploader-" + ObjectIds.idOf(this) + ">" + ObjectIds.currentThreadId());
            this.request = request;
        }

        public PartETag getPartETag() {
            return this.partETag;
        }

        public int getPartNumber() {
            return this.request.getPartNumber();
        }

        @Override
        public void run() {
            Logger.logVerbose("Uploading part " + this.request.getPartNumber() + " to Amazon S3.");
            try {
                this.partETag = S3UploadPart.this.s3Client.uploadPart(this.request).getPartETag();
            } catch (final Exception ex) {
                this.failure = ex;
            }
            File tempFile = this.request.getFile();
            Logger.logVerbose("Deleting the temporary file " + tempFile.getAbsolutePath() + " since its upload to S3 is complete.");
            // Runs after both success and failure, and the boolean result of delete is ignored.
            tempFile.delete();
        }
    }
}
