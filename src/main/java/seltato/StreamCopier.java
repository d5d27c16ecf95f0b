package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread that copies a stream to another until the first one ends, e.g. one direction of a forwarded
 * connection. The output is flushed after each read; a failure ends the copying and is logged.
 */
public class StreamCopier extends Thread {

	private final InputStream in;
	private final OutputStream out;

	public StreamCopier(InputStream in, OutputStream out, String threadName) {
		super(threadName);
		this.in = in;
		this.out = out;
		setDaemon(true);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
				out.flush();
			}
		} catch (IOException e) {
			Logger.logVerbose("Stopped copying in " + getName() + ": " + e.getMessage());
		}
	}
}
