package seltato;

/**
 * Class for checked exceptions of the API.
 */
public class AuthException2 extends Exception {

	/**
	 * Fixed serialization id. Changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -6486190973722179943L;

	/**
	 * Generic checked exception.
	 * 
	 * @param message the error message
	 */
	public AuthException2(String message) {
		super(message);
	}
}
