/*
 * Holds one entry of the remote signature history as a flat record. It records who acted (user
 * names, department, email), from where (browser address and agent), on what (portfolio, document,
 * workflow step), and which action and identification type applied, with a description of the
 * action type. Besides the listed attributes it carries two references to other RemSigHstryView
 * objects, baseView and condition, which are not in the attribute list. Setting condition also
 * hands it to addAndPattern. validate checks only string lengths, each against 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An entry of the remote signature history together with the names of its action and identification
 * types.
 */
public class RemSigHstryView extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String actionTypeDesc;
	private Long actionTypeId;
	/**
	 * Not an attribute; the getter and setter only hold the reference.
	 */
	private RemSigHstryView baseView;
	private String browserIpAddr;
	private String browserUserAgent;
	/**
	 * Also not an attribute; setCondition shows what setting it does.
	 */
	private RemSigHstryView condition;
	private String department;
	private String documentName;
	private String emailAddress;
	private String firstName;
	private String identificationType;
	private String label;
	private String lastName;
	private Long orgId;
	private Long portfolioId;
	private Long remSigActionTypeId;
	private Long remSigProvTypeId;
	private String signatureType;
	private Integer smsCount;
	private Long userIdId;
	private String userName;
	/**
	 * An Integer, while the other ids here are Longs; the two setters below handle each type.
	 */
	private Integer wflActionTypeId;
	private Long workflowStepId;

	/**
	 * shortName and dateCreated are listed but have no field in this class.
	 */
	private static final String[] attributeNames = {
		"actionTypeDesc",
		"actionTypeId",
		"browserIpAddr",
		"browserUserAgent",
		"department",
		"documentName",
		"emailAddress",
		"firstName",
		"identificationType",
		"label",
		"lastName",
		"orgId",
		"portfolioId",
		"remSigActionTypeId",
		"remSigProvTypeId",
		"signatureType",
		"smsCount",
		"userIdId",
		"userName",
		"wflActionTypeId",
		"workflowStepId",
		"shortName",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Ids, counts and the two references are not checked, and no attribute is required.
		checkMaxLength("actionTypeDesc", actionTypeDesc, 255);
		checkMaxLength("browserIpAddr", browserIpAddr, 255);
		checkMaxLength("browserUserAgent", browserUserAgent, 255);
		checkMaxLength("department", department, 255);
		checkMaxLength("documentName", documentName, 255);
		checkMaxLength("emailAddress", emailAddress, 255);
		checkMaxLength("firstName", firstName, 255);
		checkMaxLength("identificationType", identificationType, 255);
		checkMaxLength("label", label, 255);
		checkMaxLength("lastName", lastName, 255);
		checkMaxLength("signatureType", signatureType, 255);
		checkMaxLength("userName", userName, 255);
	}

	public String getActionTypeDesc() {
		return actionTypeDesc;
	}

	public void setActionTypeDesc(String actionTypeDesc) {
		this.actionTypeDesc = actionTypeDesc;
	}

	/**
	 * actionTypeId and remSigActionTypeId are separate fields; setting one leaves the other as it
	 * was.
	 */
	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public RemSigHstryView getBaseView() {
		return baseView;
	}

	public void setBaseView(RemSigHstryView baseView) {
		this.baseView = baseView;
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

	public RemSigHstryView getCondition() {
		return condition;
	}

	public void setCondition(RemSigHstryView condition) {
		// The field is assigned before addAndPattern runs, so if that call fails the condition
		// stays set on this object.
		this.condition = condition;
		// A null condition is stored but adds no pattern, and this setter makes no call that
		// removes patterns added before.
		if (condition != null) {
			try {
				addAndPattern(condition);
			} catch (seltato.QbePatternConditionException e) {
				// QbePatternConditionException is turned into an IllegalStateException that
				// carries the same message and keeps the original exception as its cause.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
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

	public String getIdentificationType() {
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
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

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getRemSigActionTypeId() {
		return remSigActionTypeId;
	}

	public void setRemSigActionTypeId(Long remSigActionTypeId) {
		this.remSigActionTypeId = remSigActionTypeId;
	}

	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public String getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	public Integer getSmsCount() {
		return smsCount;
	}

	/**
	 * An Integer here, while RemSigHstryConf keeps its SMS count as a Long.
	 */
	public void setSmsCount(Integer smsCount) {
		this.smsCount = smsCount;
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

	public Integer getWflActionTypeId() {
		return wflActionTypeId;
	}

	/**
	 * A bare null literal matches both overloads and does not compile; cast it to Integer or Long.
	 */
	public void setWflActionTypeId(Integer wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		// Narrows the value with intValue, which keeps only the low 32 bits. For example, 5L gives
		// 5, but 4294967301L (2^32 + 5) also gives 5, and 2147483648L gives -2147483648. Null
		// stays null.
		this.wflActionTypeId = wflActionTypeId == null ? null : Integer.valueOf(wflActionTypeId.intValue());
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
}
