package seltato;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Input stream that wraps the input stream retrieved from an {@link S3Object}
 * and allows closing the S3Object instance.
 */
public class S3ObjectStream extends InputStream {

	/**
	 * Input stream the read operations are delegated to.
	 */
	@NotNull
	private final InputStream stream;

	/**
	 * S3 object representation from which the input stream originates.
	 */
	@NotNull
	private final S3Object object;


	/**
 	 * Create an input stream to an Amazon S3-hosted document.
	 * @param stream Delegate for read operations. Cannot be <code>null</code>.
	 * @param object Amazon S3-hosted file that will be wrapped by <code>stream</code>
	 * and must be closed when the document has been read.
	 */
	public S3ObjectStream(InputStream stream, S3Object object) {
		// Both arguments are checked here, so later calls never meet a null.
		this.stream = Objects.requireNonNull(stream,
			"Cannot wrap stream in S3 object input stream. Inputstream is null.");
		this.object = Objects.requireNonNull(object,
			"Cannot wrap stream in S3 object input stream. S3 object" +
			"is null.");
	}


	@Override
	public int read() throws IOException {
		return this.stream.read();
	}


	@Override
	public int read(byte[] data, int off, int len) throws IOException {
		// The inherited read(byte[]) calls this method, so it also reaches the delegate.
		return this.stream.read(data, off, len);
	}


	@Override
	public long skip(long n) throws IOException {
		return this.stream.skip(n);
	}


	@Override
	public int available() throws IOException {
		return this.stream.available();
	}


	@Override
	public synchronized void mark(int readlimit) {
		// Mark support is exactly what the delegate offers.
		this.stream.mark(readlimit);
	}


	@Override
	public boolean markSupported() {
		return this.stream.markSupported();
	}


	@Override
	public synchronized void reset() throws IOException {
		this.stream.reset();
	}


	@Override
	public void close() throws IOException {
		// The stream is closed before the S3 object. If stream.close throws, the S3 object stays
		// open.
		this.stream.close();
		closeS3Object();
	}


	/**
	 * Close the {@link S3Object} instance that hosts the document content.
	 * @throws IOException Error closing the S3Object instance.
	 */
	public void closeS3Object() throws IOException {
		this.object.close();
	}
	
}
