package welroren.secpki.api;

import java.io.Serializable;

/**
 * this is the abstract base class for SecPKI responses,
 * which include a status code and a status message.
 */
public abstract class SecPKIResponse implements Serializable {
	
	/**
	 * Changing this value makes previously serialized responses fail to deserialize.
	 */
	private static final long serialVersionUID = 100011L;
	
	// The statusCode. 
	// This is -1 if not set
	private int statusCode = -1;
	
	// The status message
	private String statusMsg;


	// Constructors
	
	// Constructor without status info
	protected SecPKIResponse() {
	}
	// Constructor taking the status info 
	protected SecPKIResponse(int status, String message) {
		// The no-argument constructor instead leaves statusCode at -1 and statusMsg null.
		this.statusMsg = message;
		this.statusCode = status;
	}

	
	// Setter for status message
	public void setStatusMsg(String message) {
		this.statusMsg = message;
	}

	// Getter for status message
	public String getStatusMsg() {
		return statusMsg;
	}
	

	// Getter for status code
	public int getStatusCode() {
		return statusCode;
	}

	// Setter for status code
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	

	@Override
	public String toString() {
		// The status message is not part of this text.
		return getClass().getName() + " (status=" + statusCode + ")";
	}
	
	
}
