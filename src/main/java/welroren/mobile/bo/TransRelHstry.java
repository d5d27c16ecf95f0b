/*
 * Records the history of one transaction. It holds the transaction id, the auth session and its
 * state, the user and PIN user ids, and the tenant org. It also keeps whether the transaction was
 * accepted and the app details: TPP name, title, release date and REST URL. validate requires the
 * transaction id, at most 255 characters long, and both user ids. Several accessors are aliases:
 * getUserId and setUserId use userIdId, getApiUserId reads pinUserIdId, and getRestUrlEndpoint
 * reads restURL.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class TransRelHstry extends Entity {
	
	// Serializable
	private static final long serialVersionUID = 20190517001L;
	
	// Attributes
	private String transactionId;
	private Long authSessionId;
	private Long userIdId;
	private Long pinUserIdId;
	private Long orgId;					// tenant
	/**
	 * A Date field of this class with its own getter and setter, listed in attributeNames.
	 */
	private Date dateCreated;
	/**
	 * Boolean, so null stays distinct from false.
	 */
	private Boolean accepted;
	/**
	 * Integer state of the auth session, stored as given.
	 */
	private Integer authSessionState;
	
	// BASIC APP INFORMATION
	private String tppName;
	private String transactionTitle;
	/**
	 * The release date, kept apart from dateCreated.
	 */
	private Date releaseDate;
	private String restURL;
	
	/**
	 * Attribute names. 
	 */
	private static final String [] attributeNames = {
			"transactionId",
			"authSessionId",
			"userIdId",
			"pinUserIdId",
			"orgId",
			"dateCreated",
			"releaseDate",
			"accepted",
			"authSessionState",
			"tppName",
			"transactionTitle",
			"transactionDescr",
			"restURL"
			};
	
	/**
	 * Subclasses overriding this MUST set the attributeNames field to a corresponding name vector
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**	
	 * Validate this BO instance. 
	 * Throws LookupException if not valid.
	 */
	@Override
	public void validate() throws LookupException {
		String text;

		// The checks run in order: transactionId, then userIdId, then pinUserIdId, and they stop
		// at the first failure. A null transaction id throws MISSING before its length is tested,
		// and 255 characters still pass.
		if ((text = getTransactionId()) == null)
			throw new LookupException(this, "transactionId", BoErrorType.MISSING);					
		else if (text.length() > 255) 
			throw new LookupException(this, "transactionId",  BoErrorType.TOO_LONG);
		if (getUserIdId() == null)
			throw new LookupException(this, "userIdId", BoErrorType.MISSING);
		if (getPinUserIdId() == null)
			throw new LookupException(this, "pinUserIdId", BoErrorType.MISSING);
	}
	
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setAuthSessionId(Long authSessionId) {
		this.authSessionId = authSessionId;
	}

	public Long getAuthSessionId() {
		return authSessionId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getPinUserIdId() {
		return pinUserIdId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Boolean getAccepted() {
		return accepted;
	}

	public void setAccepted(Boolean accepted) {
		this.accepted = accepted;
	}

	public void setAuthSessionState(Integer authSessionState) {
		this.authSessionState = authSessionState;
	}

	public Integer getAuthSessionState() {
		return authSessionState;
	}

	public String getTppName() {
		return tppName;
	}

	public void setTppName(String tppName) {
		this.tppName = tppName;
	}

	public String getTransactionTitle() {
		return transactionTitle;
	}

	public void setTransactionTitle(String transactionTitle) {
		this.transactionTitle = transactionTitle;
	}	

	/**
	 * Alias over userIdId, so a value written through setUserId shows in getUserIdId and the
	 * reverse.
	 */
	public Long getUserId() {
		return userIdId;
	}

	public void setUserId(Long userIdId) {
		this.userIdId = userIdId;
	}

	/** The user whose PIN released the transaction. */
	public Long getApiUserId() {
		return pinUserIdId;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getRestURL() {
		return restURL;
	}

	public void setRestURL(String restURL) {
		this.restURL = restURL;
	}

	/**
	 * Returns restURL, the same value as getRestURL.
	 */
	public String getRestUrlEndpoint() {
		return restURL;
	}
	

}
