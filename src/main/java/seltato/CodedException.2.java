package seltato;

public class CodedException extends Exception {

	/**
	 * Stays -1 when a constructor without a code is used, so -1 means no code was given.
	 */
	private int errorCode = -1; 

	public CodedException(String msg) {
		super(msg);
	}
	
	public CodedException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public CodedException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public CodedException(int errorCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
}
