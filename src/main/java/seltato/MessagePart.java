package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * MIME part type 822.
 */
public class MessagePart extends MimePart {

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 */
	public MessagePart(UploadRequest parent) {
		super(parent);
	}

	/**
	 * Read the body from a stream. The body has to contain a sub part.
	 *
	 * @param input the input stream
	 * @param httpRequest the HTTP request
	 * @throws IOException if there is a stream I/O error
	 */
	@Override
	public void readBody(BufferedInputStream input, HttpRequest3 httpRequest) throws IOException {
		// The body is a complete MIME entity with its own header, parsed as the single child.
		addChild(MimePart.parseStream(this, input, null, null));
	}

        /**
	 * Encodes the body for the part. For the return value to be reasonable, the children need to be set.
	 *
	 * @return the byte representation of the Message
	 * @exception IOException if encoding of the body failed
	 */
	@Override
	public byte[] encodeMessage() throws IOException {
		int childCount = getChildCount();
		// Exactly one child is required; zero or several are an error.
		if (childCount != 1) {
			throw new IOException("This message 822 part has " + childCount + " children."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		MimePart toEncapsulate = (MimePart)getChildAt(0);
		byte[] body = toEncapsulate.encodeMultipart();
		byte[] header = toEncapsulate.getHeaderBytes();

		ByteArrayOutputStream totalStream = new ByteArrayOutputStream();
		totalStream.write(header);
		totalStream.write(body);

		// The raw data becomes the child's header followed by its body. This part's own header
		// bytes are cleared before the base encoding runs.
		setHeaderBytes((byte[])null);
		setRawData(totalStream.toByteArray());
		return super.encodeMessage();
	}
}
