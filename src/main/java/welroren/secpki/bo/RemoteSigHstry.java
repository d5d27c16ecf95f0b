/*
 * Mutable record of one remote signing event. It holds browser address and agent, the person's
 * names, email, department and user ids, the organization, document and portfolio, signature type
 * and process id, time, status message, action type and step. Each field is set on its own through
 * setters, and three alias setters write the same fields as the main ones. defAttributes hands the
 * base Entity its attribute names, and validate bounds the text fields at 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An entry of the remote signature history: who signed what, when and from where.
 */
public class RemoteSigHstry extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String browserIpAddr;
	private String browserUserAgent;
	private String department;
	private String documentName;
	private String emailAddress;
	private String firstName;
	private String lastName;
	private Long orgId;
	private Long userIdId;
	private String userName;
	private String portfolioLabel;
	private Long signatureType;
	private String signatureProcessId;
	/**
	 * Stored and returned by reference, so a caller that later changes the Date it passed in or
	 * got back also changes this entry.
	 */
	private java.util.Date timestamp;
	private String statusMessage;
	private Long portfolioId;
	private Integer actionTypeId;
	private Long stepId;

	/**
	 * defAttributes hands this array out as is, so one array serves every instance. It names
	 * shortName and dateCreated, for which this class declares no field.
	 */
	private static final String[] attributeNames = {
		"browserIpAddr",
		"browserUserAgent",
		"department",
		"documentName",
		"emailAddress",
		"firstName",
		"lastName",
		"orgId",
		"userIdId",
		"userName",
		"shortName",
		"portfolioLabel",
		"signatureType",
		"signatureProcessId",
		"timestamp",
		"statusMessage",
		"portfolioId",
		"actionTypeId",
		"stepId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only eight text fields get the 255 bound. portfolioLabel, signatureProcessId and
	 * statusMessage have no length check here, and no value is required to be present.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("browserIpAddr", browserIpAddr, 255);
		checkMaxLength("browserUserAgent", browserUserAgent, 255);
		checkMaxLength("department", department, 255);
		checkMaxLength("documentName", documentName, 255);
		checkMaxLength("emailAddress", emailAddress, 255);
		checkMaxLength("firstName", firstName, 255);
		checkMaxLength("lastName", lastName, 255);
		checkMaxLength("userName", userName, 255);
	}

	public String getBrowserIpAddr() {
		return browserIpAddr;
	}

	public void setBrowserIpAddr(String browserIpAddr) {
		this.browserIpAddr = browserIpAddr;
	}

	public String getBrowserUserAgent() {
		return browserUserAgent;
	}

	public void setBrowserUserAgent(String browserUserAgent) {
		this.browserUserAgent = browserUserAgent;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPortfolioLabel() {
		return portfolioLabel;
	}

	public void setPortfolioLabel(String portfolioLabel) {
		this.portfolioLabel = portfolioLabel;
	}

	public Long getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(Long signatureType) {
		this.signatureType = signatureType;
	}

	public String getSignatureProcessId() {
		return signatureProcessId;
	}

	public void setSignatureProcessId(String signatureProcessId) {
		this.signatureProcessId = signatureProcessId;
	}

	public java.util.Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.util.Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Integer getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Integer actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	/** Same as {@link #setBrowserIpAddr(String)}. */
	public void setIpAddress(String ipAddress) {
		// Writes browserIpAddr, so whichever of this and setBrowserIpAddr runs last decides the
		// value. Reading goes through getBrowserIpAddr only.
		this.browserIpAddr = ipAddress;
	}

	/** Same as {@link #setBrowserUserAgent(String)}. */
	public void setUserAgent(String userAgent) {
		// Shares browserUserAgent with setBrowserUserAgent, so the last of the two calls wins.
		this.browserUserAgent = userAgent;
	}

	/** Same as {@link #setEmailAddress(String)}. */
	public void setSignerEmail(String signerEmail) {
		// Shares emailAddress with setEmailAddress, so the last of the two calls wins.
		this.emailAddress = signerEmail;
	}
}
