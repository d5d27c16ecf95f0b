package seltato;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mime part representing a multipart.
 */
public class MultipartPart extends MimePart {

	private static Random random = null;

	@SuppressWarnings("nls")
	private static final char[] dashesEtc =
			"1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()+_,-./?"
					.toCharArray();

	private String boundary;
	private boolean quoted = true;
	private String contentTypeLine;
	private String subtype;
	private int leadingNewlines;
	protected String suffix;

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 * @param subtype the multipart subtype (such as <CODE>mixed</CODE>)
	 * @param boundary the boundary
	 * @param quoted whether the boundary is quoted
	 * @param leadingNewlines the number of leading newlines
	 */
	public MultipartPart(UploadRequest parent, String subtype, String boundary, boolean quoted,
			int leadingNewlines) {
		super(parent);
		this.boundary = boundary;
		this.quoted = quoted;
		this.subtype = subtype;
		this.leadingNewlines = leadingNewlines;
		setType(8);
	}

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 * @param subtype the multipart subtype (such as <CODE>mixed</CODE>)
	 */
	public MultipartPart(UploadRequest parent, String subtype) {
		super(parent);
		this.subtype = subtype;
		setType(8);
	}

	/**
	 * Reads the body of this MIME part from the stream.
	 *
	 * @param input the input stream
	 * @param httpRequest the HTTP request
	 * @throws IOException if there is an error reading from the stream
	 */
	@Override
	public void readBody(BufferedInputStream input, HttpRequest3 httpRequest)
			throws IOException {

		if (null == boundary) {
			throw new IOException("No boundary in multipart"); //$NON-NLS-1$
		}
		if (getEncodingType() != 0) {
			throw new IOException(
					"MIME multipart stream processing does not support encodings."); //$NON-NLS-1$
		}

		// CR, LF and tab are removed so a folded boundary parameter still matches the delimiter
		// lines.
		String cleanBoundary = boundary.replaceAll("(\\r|\\n|\\t)", ""); //$NON-NLS-1$ //$NON-NLS-2$

		// skip everything up to the first boundary
		StreamUtils.copyUntilBoundary(input, null,
				("--" + cleanBoundary).getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$

		// Later delimiters include the preceding CRLF, so that line break is not copied into the
		// part before it.
		byte[] readBuffer = ("\r\n--" + cleanBoundary) //$NON-NLS-1$
				.getBytes(StandardCharsets.ISO_8859_1);

		while (true) {

			// Each part is parsed on its own thread while this thread copies bytes into a pipe.
			// The pipe buffers at most pipeSize bytes, so copying blocks until the decoder reads.
			final int pipeSize = 10024;
			Logger.logVerbose(
					"Creating a PipedOutputStream for a MIME part within a multipart with pipe size " //$NON-NLS-1$
							+ pipeSize);
			final PipedOutputStream out = new PipedOutputStream();
			final PipedInputStream in = new PipedInputStream(pipeSize);
			in.connect(out);

			final SubPartDecoder subBodyPartDecoder = new SubPartDecoder(in, this, httpRequest);
			subBodyPartDecoder.start();

			try {
				// Blocks until part was read
				StreamUtils.copyUntilBoundary(input, out, readBuffer);
			} finally {
				// Closing the writer gives the decoder end of stream, which ends the part body.
				out.close();
			}

			try {
				subBodyPartDecoder.join();
			} catch (InterruptedException e) {
				Logger.logException(e, "subBodyPartDecoder interrupted"); //$NON-NLS-1$
			}
			// A decoder failure is raised only after join, and stops reading before the next part.
			subBodyPartDecoder.rethrowFailure();

			// Two bytes after each delimiter are consumed: "--" ends the multipart, anything else
			// is taken as the line break before the next part.
			final int firstByte = input.read();
			final int secondByte = input.read();

			// "--" after the boundary ends the multipart
			if (firstByte == '-' && secondByte == '-') {
				return;
			}
		}
	}

	/**
	 * Create a new boundary for a multipart request.
	 *
	 * @return The boundary.
	 */
	public static String createBoundary() {
		// Capital letters only, so the generated boundary never needs quoting.
		if (null == random) {
			random = new Random();
		}
		StringBuilder boundaryBuilder = new StringBuilder("ExampleVendor-Mime"); //$NON-NLS-1$
		boundaryBuilder.append('-');
		for (int i = 0; i < 12; ++i) {
			boundaryBuilder.append((char)('A' + random.nextInt(26)));
		}
		return boundaryBuilder.toString();
	}

	/**
	 * Gets the subtype of this multipart.
	 */
	@Override
	public String getSubtype() {
		return subtype;
	}

	/**
	 * Gets the content type line, such as
	 * <code>"multipart/mixed;boundary=\"<b>boundaryValue</b>\""</code>.
	 * It is only available after this instance was encoded.
	 *
	 * @return the content type line
	 */
	public String getContentTypeLine() {
		// Only encodeMultipart sets contentTypeLine; before that this throws NullPointerException.
		return Objects.requireNonNull(contentTypeLine, "Must call getEncoded() before getContentTypeLine()."); //$NON-NLS-1$
	}

	@Override
	@SuppressWarnings("nls")
	public byte[] encodeMultipart() throws IOException {
		// Without a parsed boundary, a generated unquoted one is used and a blank line follows the
		// written Content-Type.
		boolean setBoundaries = null == boundary;
		if (setBoundaries) {
			boundary = createBoundary();
			quoted = false;
		}

		List<byte[]> resultVector = new ArrayList<>();

		StringBuilder contentTypeLineBuffer = new StringBuilder("multipart/");
		contentTypeLineBuffer.append(getSubtype());

		if (null != suffix) {
			contentTypeLineBuffer.append(suffix);
		}

		// find leading newlines at the start of the boundary value
		Pattern p = Pattern.compile("^[\r\n\t]+");
		p = Pattern.compile(p + "");
		Matcher m = p.matcher(boundary);

		// Leading CR, LF or tab go between ';' and "boundary=" and are dropped from the delimiter:
		// "\r\n\tabc" gives ";\r\n\tboundary=abc" and "--abc".
		String leadingWhitespace = "";
		String originalBoundary = boundary;
		if (m.find()) {
			leadingWhitespace = m.group();
			originalBoundary = boundary.substring(leadingWhitespace.length());
		}

		contentTypeLineBuffer.append(';');
		contentTypeLineBuffer.append(leadingWhitespace); // also makes space between semicommata and boundary
		contentTypeLineBuffer.append("boundary=");
		if (quoted) {
			contentTypeLineBuffer.append('\"');
		}
		contentTypeLineBuffer.append(originalBoundary);
		if (quoted) {
			contentTypeLineBuffer.append('\"');
		}
		contentTypeLine = contentTypeLineBuffer.toString();

		// A stored Content-Type is reused as is; contentTypeLine is set either way.
		if (null != getContentTypeBytes()) {
			resultVector.add(getContentTypeBytes());
		} else {
			resultVector.add("Content-Type: ".getBytes(StandardCharsets.UTF_8));
			resultVector.add(contentTypeLine.getBytes(StandardCharsets.UTF_8));
			resultVector.add("\r\n".getBytes(StandardCharsets.UTF_8));
		}

		if (setBoundaries) {
			// empty line after the generated header
			resultVector.add("\r\n".getBytes(StandardCharsets.UTF_8));
		}

		// Restores the extra blank lines counted after the parsed header: a count of 3 adds two
		// CRLFs.
		if (leadingNewlines > 1) {
			for (int i = 1; i < leadingNewlines; i++) {
				resultVector.add("\r\n".getBytes(StandardCharsets.UTF_8));
			}
		}

		// Each child gets "--boundary" CRLF before it and CRLF after. The closing "--boundary--"
		// is written even with no children.
		for (int i = 0; i < getChildCount(); ++i) {
			resultVector.add("--".getBytes(StandardCharsets.UTF_8));
			resultVector.add(originalBoundary.getBytes(StandardCharsets.UTF_8));
			resultVector.add("\r\n".getBytes(StandardCharsets.UTF_8));

			byte[] bytes = ((UploadRequest)getChildAt(i)).encodeMultipart();
			resultVector.add(bytes);

			resultVector.add("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		resultVector.add("--".getBytes(StandardCharsets.UTF_8));
		resultVector.add(originalBoundary.getBytes(StandardCharsets.UTF_8));
		resultVector.add("--\r\n".getBytes(StandardCharsets.UTF_8));

		// Sums the lengths first so the body is copied into one array of exact size.
		int outputLength = 0;
		for (byte[] bs : resultVector) {
			outputLength += bs.length;
		}

		byte[] body = new byte[outputLength];
		int destPos = 0;
		for (byte[] bs : resultVector) {
			int length = bs.length;
			System.arraycopy(bs, 0, body, destPos, length);
			destPos += length;
		}
		return body;
	}

	/**
	 * Creates a dashBoundary of ten dashes followed by 40 to 49 random characters.
	 *
	 * @return the created dashBoundary
	 */
	public static String createDashBoundary() {

		StringBuilder dashBoundary = new StringBuilder();
		Random rndGen = new Random();
		// Ten dashes plus 40 to 49 chars gives 50 to 59 chars in total.
		int boundaryLen = 40 + rndGen.nextInt(10);

		dashBoundary.append("----------"); //$NON-NLS-1$

		for (int i = 0; i < boundaryLen; i++) {
			dashBoundary.append(dashesEtc[rndGen.nextInt(dashesEtc.length)]);
		}

		return dashBoundary.toString();
	}

	/**
	 * @param boundary the boundary of this multipart
	 */
	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	/**
	 * Helper class to read a MIME part from an input stream.
	 */
	class SubPartDecoder extends Thread {

		private InputStream input;
		private MultipartPart owner;
		private IOException failure;
		private HttpRequest3 context;

		/**
		 * Constructor
		 *
		 * @param input the source stream
		 * @param owner the parent MIME part
		 * @param request the HTTP request
		 */
		SubPartDecoder(InputStream input, MultipartPart owner, HttpRequest3 request) {
			setName("MimeSubPartDecoder-" + ObjectIds.idOf(this) + '>' + ObjectIds.currentId()); //$NON-NLS-1$
			this.input = input;
			this.owner = owner;
			context = request;
		}

		/**
		 * Rethrows an exception, if caught.
		 *
		 * @throws IOException if an exception was caught
		 */
		public void rethrowFailure() throws IOException {
			if (null != failure) {
				throw failure;
			}
		}

		/**
		 * Process data in a thread for recursive call of {@link MimePart#parseStream(UploadRequest,
		 * BufferedInputStream, String, HttpRequest3)}.
		 */
		@Override
		public void run() {
			BufferedInputStream input = new BufferedInputStream(this.input);
			try {
				// The child is added from this thread; the owner waits in join before reading on.
				MimePart subNode = MimePart.parseStream(owner, input, null, context);
				owner.addChild(subNode);
				input.close();
			} catch (IOException e) {
				String errorMessage =
						"Could not decode the MIME sub body part: " //$NON-NLS-1$
								+ e.getMessage();
				Logger.logException(e, errorMessage);
				// Only an IOException is kept for rethrowFailure, replaced by a new one carrying
				// its message.
				failure = new IOException(errorMessage);
			}
		}
	}
}
