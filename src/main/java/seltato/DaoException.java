/*
 * A DataAccessException that can carry an int code; the two constructors without a code leave it
 * at 0, which getCode then returns.
 */
package seltato;

public class DaoException extends DataAccessException {

	private static final long serialVersionUID = 7286545586832592722L;
	
	private int code;

	public DaoException(String message) {
		super(message);
	}

	public DaoException(String message, Exception e) {
		super(message, e);
	}

	public DaoException(String message, int code) {
		super(message);
		this.code = code;
	}

	public DaoException(String message, int code, Exception e) {
		super(message, e);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
