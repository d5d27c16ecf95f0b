package seltato;

/**
 * Codes of the kinds of content a document or file holds, as
 * {@link SecureFileUtil#detectContentType(byte[], String, String)} determines them.
 */
public final class ContentType {

	/** Content of no known kind. */
	public static final Integer BINARY = Integer.valueOf(0);
	/** Plain text. */
	public static final Integer TEXT = Integer.valueOf(1);
	/** An XML document. */
	public static final Integer XML = Integer.valueOf(2);
	/** An HTML document. */
	public static final Integer HTML = Integer.valueOf(3);
	/** A JSON document. */
	public static final Integer JSON = Integer.valueOf(4);
	/** A PDF document. */
	public static final Integer PDF = Integer.valueOf(5);
	/** An RTF document. */
	public static final Integer RTF = Integer.valueOf(6);
	/** An image of a format the image readers know. */
	public static final Integer IMAGE = Integer.valueOf(7);

	/**
	 * The class holds constants only. They are boxed Integers, so compare them with equals or
	 * after unboxing.
	 */
	private ContentType() {
	}
}
