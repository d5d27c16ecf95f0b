package welroren.secauthenticator;

/**
 * The SecAuthenticatorException describes problems arising
 * in the SecAuthenticator class.
 */
public class SecAuthenticatorException extends Exception {
	
	/**
	 * Status codes are negative and distinct. The constructors accept any int, so getStatus()
	 * returns one of these only if the thrower passed one.
	 */
	public final static int ERR_SELTATO_INIT_FAILED = -1;
	public final static int ERR_NO_SMARTCARD = -2;
	public final static int ERR_WRONG_PIN = -3;
	public final static int ERR_WRONG_PIN_LEN = -4;
	public final static int ERR_NO_LDAP_SERVER_CONNECT = -5;
	public final static int ERR_USER_NOT_FOUND_ON_LDAP_SERVER = -6;
	public final static int ERR_USER_NOT_FOUND_IN_REGISTRY = -7;
	public final static int ERR_LDAP_SERVER_IO = -8;
	public final static int ERR_COULD_NOT_BE_CREATED = -9;
	public final static int ERR_CANCELLED_BY_USER = -10;
	public final static int ERR_SECROUTER_LOGIN = -11;
	public final static int ERR_SECROUTER_LOGIN_IO = -12;
	public final static int ERR_SELTATO_NOT_INITIALIZED = -13;
	
	
	private int status;
	
	
	// Constructors
		
	/**
	 * Create a new SecAuthenticator Exception.
	 * @param status is an error code (see above).
	 * @param message is an explanatory message describing the problem.
	 */
	public SecAuthenticatorException (int status, String message) { 
		super (message);
		this.status = status;
	}
	
	
	/**
	 * Create a new SecAuthenticator Exception.
	 * @param status is an error code (see above).
	 * @param message is an explanatory message describing the problem.
	 * @param inner is an (nested) Exception which has caused the problem.
	 */
	public SecAuthenticatorException (int status, String message, Throwable inner) {
		super (message, inner);
		this.status = status;
	}
	
	
	/**
	 * Returns the code exactly as given to the constructor.
	 */
	public int getStatus() {
		return status;
	}
	
}
