package seltato;

/**
 * Sets of separator characters for splitting lists given as text (see {@link StringUtils#split(String, char[])}).
 */
public final class Delimiters {

	/** Plus sign and space: the separators of a list in a URL path or query ("a+b"). */
	public static final char[] plusSpaceChars = { '+', ' ' };

	/** Plus sign, space and comma. */
	public static final char[] plusSpaceCommaChars = { '+', ' ', ',' };

	/**
	 * Not instantiable; the class only holds constants.
	 */
	private Delimiters() {
	}
}
