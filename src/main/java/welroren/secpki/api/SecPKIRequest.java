package welroren.secpki.api;

import java.io.Serializable;

/**
 * this is the abstract base class for SecPKI requests.
 */
public abstract class SecPKIRequest implements Serializable {
	
	/**
	 * Changing this value makes previously serialized requests fail to deserialize.
	 */
	private static final long serialVersionUID = 20191212001L;

	// Fields

	// The name of the organization
	private String orgShortName;
	
	// The org id
	private Long orgId;
	
	// The operator's account
	private String account;
	
	// The operator's PIN 
	private String pin;
	
	// The customer's request ID
	private String customerRequestId;


	
	// Method to give a name for the request
	public abstract String getRequestName();

	
	// methods to be defined by deriving classes
	/**
	 * create and fill an error response parametrized with the message
	 * @param status the status as defined in {@link SecPKIResponse}
	 * @param errorMessage the message ending in the response
	 * @return an error response that is matching the actual SecPKIRequest derivate
	 */
	public abstract SecPKIResponse getErrorResponse(int status, String errorMessage);
	
	
	// Sets account, PIN and organization short name at once
	public void setApplicationPINAuthentication(String appId, String applicationPIN, String customer) {
		// appId becomes the account and customer becomes the organization short name; orgId is
		// left unchanged.
		this.account = appId;
		this.pin = applicationPIN;
		this.orgShortName = customer;
	}

	
	// orgShortName getter and setter
	public String getOrgShortName() {
		return orgShortName;
	}

	// Setter of organization short name
	public void setOrgShortName(String org) {
		this.orgShortName = org;
	}
	
	// orgId getter and setter
	public Long getOrgId() {
		// May be null when no id was set, since the type is the Long wrapper.
		return orgId;
	}

	// Setter of organization id
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}


	// Getter for account of operator
	public String getAccount() {
		return account;
	}

	// Getter for PIN of operator
	public String getPIN() {
		return pin;
	}
	
	/**
	 * Get the customer's request ID
	 * @return the customer's request ID
	 */
	public String getCustomerRequestId() {
		return customerRequestId;
	}
	
}
