package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Represents a MIME body part.
 * <p>
 * The implementation reads all data from the InputStream as the mime part is parsed.
 */
public class MimePart extends UploadRequest {

	/** Serialization version */
	private static final long serialVersionUID = 20210719001L;

	/** Default MIME document storage provider */
	public static DocumentStorage getDefaultProvider() {
		// May return a store or null; parseStream only uses the store after checking it is
		// non-null.
		return DocumentStorageService.getInstance().getStore();
	}

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 * @param partType the type of the part
	 * @param encoded the encoded body
	 * @param encodingType the encoding type
	 * @param name the name of the part
	 */
	public MimePart(UploadRequest parent, int partType, byte[] encoded, int encodingType, String name) {
		super(parent);
		setType(partType);
		setEncodingType(encodingType);
		if (null != name) {
			setName(name);
		}
		setRawData(encoded);
		// Encoding types 0, 1 and 14 default to UTF-8; any other type leaves the charset unset
		// here.
		if (encodingType == 0 || encodingType == 1
				|| encodingType == 14) {

			// assume UTF-8 unless otherwise specified
			setCharset("utf-8"); //$NON-NLS-1$
		}
	}

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 */
	protected MimePart(UploadRequest parent) {
		super(parent);
	}

	/**
	 * Reads the body of this MIME part from the stream.
	 *
	 * @param input the input stream
	 * @param httpRequest the HTTP request
	 * @throws IOException if there is an error reading from the stream
	 */
	public void readBody(BufferedInputStream input, HttpRequest3 httpRequest) throws IOException {
		// Consumes the stream to its end. Inside a multipart the stream is a pipe that closes at
		// the next boundary, so this yields exactly one part body.
		byte[] buffer = StreamUtils.readBytes(input);
		setContent(buffer);
	}

	/**
	 * Parses the given bytes as a MIME part.
	 *
	 * @param parent the parent request
	 * @param bytes the bytes of the MIME part
	 * @return the MimePart
	 * @throws IOException if there is an error parsing the stream
	 */
	public static MimePart parseBytes(UploadRequest parent, byte[] bytes) throws IOException {
		// With no pre-read line, the header is read from the bytes. With no request, the document
		// store branch is never taken.
		return parseStream(parent, new BufferedInputStream(new ByteArrayInputStream(bytes)), null, null);
	}

	/**
	 * Parses the given input stream.
	 *
	 * @param parent the parent request
	 * @param input the input stream
	 * @param firstLine a header line that was already read, or null to read the header from the stream
	 * @param request the request
	 * @return the MimePart
	 * @throws IOException if there is an error parsing the stream
	 */
	public static MimePart parseStream(UploadRequest parent, BufferedInputStream input, String firstLine,
			HttpRequest3 request) throws IOException {
		// headers starts with one or more CRFL which we ignore
		HeaderState headerState = new HeaderState();
		if (firstLine == null) {
			boolean haveHeader = false;
			// Holds the current logical header line, which grows as continuation lines are
			// appended.
			String lineReadSoFar = firstLine;
			while (true) {
				if (null == lineReadSoFar) {
					lineReadSoFar = LineReader.readLine(input, true, false);
					if (null == lineReadSoFar) {
						throw new IOException("EOF in MIME header"); //$NON-NLS-1$
					}
				}
				// Blank lines before the first header are skipped. Once a header was seen, a blank
				// line ends the header block.
				while (!haveHeader && lineReadSoFar.matches("\\r\\n|\\n")) { //$NON-NLS-1$
					lineReadSoFar = LineReader.readLine(input, true, false);
					if (null == lineReadSoFar) {
						throw new IOException("EOF in MIME header"); //$NON-NLS-1$
					}
				}
				if (lineReadSoFar.matches("\\r\\n|\\n") && haveHeader) { //$NON-NLS-1$
					int newlinesAfterHeader = 1;

					// remember the newlines
					input.mark(2);

					// Counts further blank lines after the one that ended the header. For example,
					// a header followed by two empty lines gives 2.
					boolean matches = true;
					while (matches) {
						int ch0 = input.read();
						int ch1 = input.read();
						if (ch0 == '\r' && ch1 == '\n' || ch0 == '\n') {
							newlinesAfterHeader++;
						} else {
							matches = false;
						}
					}

					// reverse the "matches" reads from the stream, the method will read the newlines again
					input.reset();

					// called method does not expect to read the leading newlines
					headerState.leadingNewlines = newlinesAfterHeader;
					break;
				}
				// A line goes to parseHeader only once the next line shows it is not continued,
				// since folded lines start with a space or tab.
				haveHeader = true;
				String nextLine = LineReader.readLine(input, true, false);
				if (null == nextLine) {
					throw new IOException("EOF in MIME header"); //$NON-NLS-1$
				}
				if ((nextLine.startsWith(" ") || nextLine.startsWith("\t"))) { //$NON-NLS-1$ //$NON-NLS-2$
					// The line break is kept when appending; unfold later removes CRLF before
					// whitespace.
					lineReadSoFar = lineReadSoFar + nextLine;
				} else {
					// For a nested part (parent set), every header goes to the content header
					// buffer, which becomes the header bytes.
					parseHeader(lineReadSoFar, headerState, parent != null);
					lineReadSoFar = nextLine;
				}
			}
		} else {
			// A header line passed in by the caller is the whole header; nothing more is read as
			// header.
			parseHeader(firstLine, headerState, parent != null);
		}

		MimePart message;
		// Without a Content-Type the part stays a plain MimePart with no content type set.
		if (null == headerState.contentType) {
			message = new MimePart(parent);
		} else {
			// A multipart type without a boundary parameter is not treated as a multipart.
			if (headerState.contentType.startsWith("multipart/") && headerState.boundary != null) { //$NON-NLS-1$

				// identify first separator of a multipart
				String subtype = headerState.contentType.substring(10);

				// make the message a multipart
				message = new MultipartPart(parent, subtype, headerState.boundary, headerState.boundaryQuoted,
						headerState.leadingNewlines);
			} else if (null != headerState.fileName && null != getDefaultProvider() && null != request
					&& request.matchesAnyPath(new String[] {"/rest/signatureportal/", "/rest/portal/"})) { //$NON-NLS-1$ //$NON-NLS-2$
				message = getDefaultProvider().createUploadStream(parent, request);
			} else {
				message = new MimePart(parent);
			}

			message.setContentType(headerState.contentType);
		}

		if (null != headerState.smimeType) {
			message.setSmimeType(headerState.smimeType);
		}
		if (null != headerState.charset) {
			message.setCharset(headerState.charset);
		}
		message.setTransferEncoding(headerState.transferEncoding);
		if (null != headerState.name) {
			message.setName(headerState.name);
		}
		if (null != headerState.fileName) {
			message.setFileName(headerState.fileName);
		}

		// read the body
		message.readBody(input, request);

		// The header lines keep their own terminators, so this CRLF is the blank line that ends
		// the header. ISO-8859-1 maps each char to one byte.
		headerState.contentHeaderBuffer.append("\r\n"); //$NON-NLS-1$
		message.setHeaderBytes(headerState.contentHeaderBuffer.toString()
				.getBytes(StandardCharsets.ISO_8859_1));
		message.setHeaders(headerState.otherHeaders);
		message.setContentId(headerState.contentId);
		message.setSubject(headerState.subject, false);
		message.setTo(headerState.to);

		return message;
	}

	/**
	 * Whitespace, ':', ';' and '=' all separate tokens, so "Content-Type: text/plain;
	 * charset=utf-8" yields content-type, text/plain, charset, utf-8. A quoted string is one
	 * token.
	 */
	private static void parseHeader(String line, HeaderState headerState, boolean checkContentHeader)
			throws IOException {
		// ISO-8859-1 in both directions keeps every char up to 0xFF unchanged, matching the 0xff
		// word range.
		StreamTokenizer headerTokenizer = new StreamTokenizer(new InputStreamReader(
				new ByteArrayInputStream(line.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1));
		headerTokenizer.eolIsSignificant(true);
		headerTokenizer.resetSyntax();
		headerTokenizer.lowerCaseMode(false);

		headerTokenizer.wordChars('\n', '\n');
		headerTokenizer.wordChars('\r', '\r');
		headerTokenizer.wordChars(' ', 0xff);

		headerTokenizer.quoteChar('"');

		// Treat whitespace characters as delimiters, but don't
		// return them as tokens. So we don't need to strip out whitespace later.
		headerTokenizer.whitespaceChars(0x00, 0x20);
		headerTokenizer.whitespaceChars(':', ';');
		headerTokenizer.whitespaceChars('=', '=');

		// These calls override the earlier settings for CR, LF and tab. Folds then come back as
		// single-char tokens, which skipLineBreaks drops.
		headerTokenizer.ordinaryChar('\r');
		headerTokenizer.ordinaryChar('\n');
		headerTokenizer.ordinaryChar('\t');

		headerTokenizer.nextToken();
		// A line made only of separators has no key and is rejected.
		if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
			throw new IOException("No header type: " + line); //$NON-NLS-1$
		}
		skipLineBreaks(headerTokenizer);
		if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
			throw new IOException("No header type: " + line); //$NON-NLS-1$
		}

		//
		// Process mandatory headers
		//
		String headerKey = unfold(headerTokenizer.sval.toLowerCase());
		// Content-* headers, and all headers of a nested part, become header bytes; other headers
		// are kept as separate lines.
		if (headerKey.startsWith("content-") || checkContentHeader) { //$NON-NLS-1$
			headerState.contentHeaderBuffer.append(line);
		} else {
			headerState.otherHeaders.add(line);
		}

		if (headerKey.startsWith("content-type")) { //$NON-NLS-1$
			headerTokenizer.nextToken();
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No MIME type: " + line); //$NON-NLS-1$
			}
			if (null != headerState.contentType) {
				throw new IOException("Two contentTypes"); //$NON-NLS-1$
			}
			headerState.contentType = unfold(headerTokenizer.sval.toLowerCase());

			//
			// Process optional headers
			//
			while (true) {
				headerTokenizer.nextToken();

				if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
					break;
				}

				skipLineBreaks(headerTokenizer);
				if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
					break;
				}

				switch (unfold(headerTokenizer.sval.toLowerCase())) {
				case "name": //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.name = unfold(headerTokenizer.sval);
					break;
				case "filename": //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.fileName = unfold(headerTokenizer.sval);
					break;
				case "boundary": //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.boundary = unfold(headerTokenizer.sval);
					// Remembers quoting so encodeMultipart writes the boundary back the same way.
					headerState.boundaryQuoted = headerTokenizer.ttype == '\"';
					break;
				case "smime-type": //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.smimeType = unfold(headerTokenizer.sval);
					break;
				case "charset": //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.charset = unfold(headerTokenizer.sval);
					break;
				default:
				}
			}
		} else if (headerKey.startsWith("content-disposition")) { //$NON-NLS-1$

			// The disposition type itself is not stored. A disposition without parameters is
			// accepted.
			headerTokenizer.nextToken();
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				return;
			}

			while (true) {
				headerTokenizer.nextToken();

				if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
					break;
				}

				skipLineBreaks(headerTokenizer);
				if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
					break;
				}

				String headerParameterKey = headerTokenizer.sval.toLowerCase();
				if ("filename".equals(headerParameterKey)) { //$NON-NLS-1$
					headerTokenizer.nextToken();
					// Whichever header comes last sets fileName and name.
					headerState.fileName = unfold(headerTokenizer.sval);

					// The tokenizer read the bytes as ISO-8859-1. Round-tripping to UTF-8 turns
					// "Ã¤" (C3 A4) into "ä". On failure the value set just before is kept.
					try {
						headerState.fileName = new String(unfold(headerTokenizer.sval)
								.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					} catch (RuntimeException e) {
						Logger.logError(
								"Could not change the decoding of the attached MIME file name from ISO-8859-1 to UTF-8. " //$NON-NLS-1$
										+ "Special characters in the filename" //$NON-NLS-1$
										+ " in \"" + headerState.fileName + "\" may be wrong."); //$NON-NLS-1$ //$NON-NLS-2$
						Logger.logException(e);
					}
					// NFC makes a name with combining marks equal to its precomposed form.
					headerState.fileName = Normalizer.normalize(headerState.fileName, Normalizer.Form.NFC);
				} else if ("name".equals(headerParameterKey)) { //$NON-NLS-1$
					headerTokenizer.nextToken();
					headerState.name = unfold(headerTokenizer.sval);
				}
			}
		} else if (headerKey.startsWith("content-transfer-encoding")) { //$NON-NLS-1$
			headerTokenizer.nextToken();
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No transfer enc: " + line); //$NON-NLS-1$
			}
			skipLineBreaks(headerTokenizer);
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No transfer enc: " + line); //$NON-NLS-1$
			}
			headerState.transferEncoding = unfold(headerTokenizer.sval);
		} else if (headerKey.startsWith("content-id")) { //$NON-NLS-1$
			headerTokenizer.nextToken();
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No Content-ID: " + line); //$NON-NLS-1$
			}
			skipLineBreaks(headerTokenizer);
			if (headerTokenizer.ttype == StreamTokenizer.TT_EOF) {
				throw new IOException("No Content-ID: " + line); //$NON-NLS-1$
			}
			headerState.contentId = unfold(headerTokenizer.sval);
		} else if (headerKey.startsWith("subject")) { //$NON-NLS-1$

			// Drops the 8 chars of "Subject:" and trims. Unlike To, the value is decoded.
			headerState.subject =
					HeaderDecoder.decode(unfold(line).substring(8).trim());
		} else if ("to".equals(headerKey)) { //$NON-NLS-1$
			headerState.to = unfold(line).substring(3).trim();
		}
	}

	/**
	 * Stops on the first token that is not CR, LF or tab, possibly EOF, so callers check EOF
	 * again.
	 */
	private static void skipLineBreaks(StreamTokenizer headerTokenizer) throws IOException {
		while (headerTokenizer.ttype == '\r' || headerTokenizer.ttype == '\n' || headerTokenizer.ttype == '\t') {
			headerTokenizer.nextToken();
		}
	}

	private static String unfold(String headerValue) {
		// Removes only CRLF before a space or tab and keeps the whitespace: "a\r\n b" becomes "a
		// b". A bare LF fold stays.
		return headerValue.replaceAll("\r\n(?=[ \t])", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
