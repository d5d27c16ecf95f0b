package seltato;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * A mime part that reads its body in its own way.
 */
public abstract class AbstractMimePart extends MimePart {

	/** Serialization version */
	private static final long serialVersionUID = 4575806833570522622L;

	/** The bytes of the mime part */
	protected byte[] data;

	/** The data source of the mime part */
	protected Digest dataSource;

	/**
	 * Constructor
	 *
	 * @param parent the parent request
	 */
	protected AbstractMimePart(UploadRequest parent) {
		super(parent);
	}

	/**
	 * Subclasses must read their body themselves; the base version that reads the whole stream is
	 * not inherited.
	 */
	@Override
	public abstract void readBody(BufferedInputStream input, HttpRequest3 request) throws IOException;

	/**
	 * Get the body as an HTTP response.
	 *
	 * @return a corresponding HTTP response
	 */
	public abstract HttpResponse getBody();
}
