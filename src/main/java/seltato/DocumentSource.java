package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A document given as a stream instead of its bytes. The stream is read once: after the content
 * has been read, it is kept and handed out again. The digest computed over the document is kept
 * with it, so that it is not computed twice.
 */
public class DocumentSource {

	private InputStream stream;
	private byte[] data;
	private byte[] hash;

	/**
	 * @param stream the document
	 */
	public DocumentSource(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * @return the document as a stream; once the content has been read, a stream over the content
	 *         read
	 */
	public synchronized InputStream getStream() {
		if (data != null) {
			// Each call gives a new stream from the start of the kept array.
			return new ByteArrayInputStream(data);
		}
		// Before getData, callers get the original stream itself. Whatever they read from it is no
		// longer there for getData.
		return stream;
	}

	/**
	 * Reads the whole document, the first time from the stream.
	 *
	 * @return the content of the document
	 * @throws IOException if the stream cannot be read
	 */
	public synchronized byte[] getData() throws IOException {
		if (data == null) {
			if (stream == null) {
				throw new IOException("The document source has no stream.");
			}
			// The stream is closed after reading, also when reading fails. It is dropped only once
			// the content is kept.
			try (InputStream in = stream) {
				data = in.readAllBytes();
			}
			stream = null;
		}
		// The kept array itself is returned, so changes to it show in later calls and streams.
		return data;
	}

	/**
	 * @see #getData()
	 */
	public byte[] getContent() throws IOException {
		return getData();
	}

	/**
	 * @return the digest computed over the document before, null if none has been
	 */
	public synchronized byte[] getCachedDigest() {
		return hash;
	}

	public synchronized void setCachedDigest(byte[] digest) {
		this.hash = digest;
	}

	/**
	 * @see #getCachedDigest()
	 */
	public byte[] getHash() {
		return getCachedDigest();
	}

	public void setHash(byte[] hash) {
		setCachedDigest(hash);
	}

	/**
	 * Closes the stream if it has not been read to the end.
	 */
	public synchronized void close() throws IOException {
		// After getData the stream is already null, so this does nothing.
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}
}
