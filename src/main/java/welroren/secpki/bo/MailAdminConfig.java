/*
 * Stores an organization's mail settings, mostly as pairs in which each setting X sits beside a
 * twin named XProp of the same type, with plain getters and setters on top of Entity. orgId and
 * ignoredColumns have no twin. defAttributes lists every field except ignoredColumns, and validate
 * caps each of the twelve String fields at 255 characters. Nothing here links a value to its Prop
 * twin or chooses between them.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The mail settings of an organization (mail provider, sender, alert intervals).
 */
public class MailAdminConfig extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String fromAddress;
	private String fromAddressProp;
	/**
	 * Not in attributeNames and not checked by validate; the array is passed in and out as is.
	 */
	private String[] ignoredColumns;
	private Integer minInterval;
	private Integer minIntervalProp;
	private Integer ocspErrIntv;
	private Integer ocspErrIntvProp;
	/**
	 * orgId has no Prop twin and is the only Long field.
	 */
	private Long orgId;
	private String provider;
	private String providerProp;
	/**
	 * Held as a plain String, under the same 255-character cap as the other strings.
	 */
	private String prvAuthPwd;
	private String prvAuthPwdProp;
	private String prvAuthUser;
	private String prvAuthUserProp;
	/**
	 * The flags are Boolean wrappers read through get-getters, so for callers null stays distinct
	 * from false.
	 */
	private Boolean prvPlaintext;
	private Boolean prvPlaintextProp;
	/**
	 * No range check: validate caps only strings, so any Integer port is accepted, including 0, a
	 * negative value or null.
	 */
	private Integer prvPort;
	private Integer prvPortProp;
	private Boolean prvStartTls;
	private Boolean prvStartTlsProp;
	private Boolean prvTls;
	private Boolean prvTlsProp;
	private String replyToAddress;
	private String replyToAddressProp;
	private Boolean sendErrorMail;
	private Boolean sendErrorMailProp;
	/**
	 * Interval and timeout values carry no unit and no bound in this class; null means not set.
	 */
	private Integer sendToTimeout;
	private Integer sendToTimeoutProp;
	private Boolean startSendMail;
	private Boolean startSendMailProp;
	private String toAddress;
	private String toAddressProp;

	/**
	 * All fields except ignoredColumns, in declaration order.
	 */
	private static final String[] attributeNames = {
		"fromAddress",
		"fromAddressProp",
		"minInterval",
		"minIntervalProp",
		"ocspErrIntv",
		"ocspErrIntvProp",
		"orgId",
		"provider",
		"providerProp",
		"prvAuthPwd",
		"prvAuthPwdProp",
		"prvAuthUser",
		"prvAuthUserProp",
		"prvPlaintext",
		"prvPlaintextProp",
		"prvPort",
		"prvPortProp",
		"prvStartTls",
		"prvStartTlsProp",
		"prvTls",
		"prvTlsProp",
		"replyToAddress",
		"replyToAddressProp",
		"sendErrorMail",
		"sendErrorMailProp",
		"sendToTimeout",
		"sendToTimeoutProp",
		"startSendMail",
		"startSendMailProp",
		"toAddress",
		"toAddressProp"
	};

	@Override
	public String[] defAttributes() {
		// The shared static array is returned as is, the same object for every instance.
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Covers the twelve String fields only; each Prop twin gets the same 255-character limit
		// as its value.
		checkMaxLength("fromAddress", fromAddress, 255);
		checkMaxLength("fromAddressProp", fromAddressProp, 255);
		checkMaxLength("provider", provider, 255);
		checkMaxLength("providerProp", providerProp, 255);
		checkMaxLength("prvAuthPwd", prvAuthPwd, 255);
		checkMaxLength("prvAuthPwdProp", prvAuthPwdProp, 255);
		checkMaxLength("prvAuthUser", prvAuthUser, 255);
		checkMaxLength("prvAuthUserProp", prvAuthUserProp, 255);
		checkMaxLength("replyToAddress", replyToAddress, 255);
		checkMaxLength("replyToAddressProp", replyToAddressProp, 255);
		checkMaxLength("toAddress", toAddress, 255);
		checkMaxLength("toAddressProp", toAddressProp, 255);
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * The Prop twin is kept apart from fromAddress; setting one leaves the other as it was.
	 */
	public String getFromAddressProp() {
		return fromAddressProp;
	}

	public void setFromAddressProp(String fromAddressProp) {
		this.fromAddressProp = fromAddressProp;
	}

	public String[] getIgnoredColumns() {
		return ignoredColumns;
	}

	public void setIgnoredColumns(String[] ignoredColumns) {
		this.ignoredColumns = ignoredColumns;
	}

	public Integer getMinInterval() {
		return minInterval;
	}

	public void setMinInterval(Integer minInterval) {
		this.minInterval = minInterval;
	}

	public Integer getMinIntervalProp() {
		return minIntervalProp;
	}

	public void setMinIntervalProp(Integer minIntervalProp) {
		this.minIntervalProp = minIntervalProp;
	}

	public Integer getOcspErrIntv() {
		return ocspErrIntv;
	}

	public void setOcspErrIntv(Integer ocspErrIntv) {
		this.ocspErrIntv = ocspErrIntv;
	}

	public Integer getOcspErrIntvProp() {
		return ocspErrIntvProp;
	}

	public void setOcspErrIntvProp(Integer ocspErrIntvProp) {
		this.ocspErrIntvProp = ocspErrIntvProp;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * orgId is in attributeNames but not checked by validate, so null passes.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProviderProp() {
		return providerProp;
	}

	public void setProviderProp(String providerProp) {
		this.providerProp = providerProp;
	}

	public String getPrvAuthPwd() {
		return prvAuthPwd;
	}

	public void setPrvAuthPwd(String prvAuthPwd) {
		this.prvAuthPwd = prvAuthPwd;
	}

	public String getPrvAuthPwdProp() {
		return prvAuthPwdProp;
	}

	public void setPrvAuthPwdProp(String prvAuthPwdProp) {
		this.prvAuthPwdProp = prvAuthPwdProp;
	}

	public String getPrvAuthUser() {
		return prvAuthUser;
	}

	public void setPrvAuthUser(String prvAuthUser) {
		this.prvAuthUser = prvAuthUser;
	}

	public String getPrvAuthUserProp() {
		return prvAuthUserProp;
	}

	public void setPrvAuthUserProp(String prvAuthUserProp) {
		this.prvAuthUserProp = prvAuthUserProp;
	}

	/**
	 * May return null; unboxing the result into a boolean without a null test throws
	 * NullPointerException.
	 */
	public Boolean getPrvPlaintext() {
		return prvPlaintext;
	}

	public void setPrvPlaintext(Boolean prvPlaintext) {
		this.prvPlaintext = prvPlaintext;
	}

	public Boolean getPrvPlaintextProp() {
		return prvPlaintextProp;
	}

	public void setPrvPlaintextProp(Boolean prvPlaintextProp) {
		this.prvPlaintextProp = prvPlaintextProp;
	}

	/**
	 * Returns null when the port was never set; 0 can also be stored, since nothing rejects it.
	 */
	public Integer getPrvPort() {
		return prvPort;
	}

	public void setPrvPort(Integer prvPort) {
		this.prvPort = prvPort;
	}

	public Integer getPrvPortProp() {
		return prvPortProp;
	}

	public void setPrvPortProp(Integer prvPortProp) {
		this.prvPortProp = prvPortProp;
	}

	public Boolean getPrvStartTls() {
		return prvStartTls;
	}

	public void setPrvStartTls(Boolean prvStartTls) {
		this.prvStartTls = prvStartTls;
	}

	public Boolean getPrvStartTlsProp() {
		return prvStartTlsProp;
	}

	public void setPrvStartTlsProp(Boolean prvStartTlsProp) {
		this.prvStartTlsProp = prvStartTlsProp;
	}

	public Boolean getPrvTls() {
		return prvTls;
	}

	public void setPrvTls(Boolean prvTls) {
		this.prvTls = prvTls;
	}

	public Boolean getPrvTlsProp() {
		return prvTlsProp;
	}

	public void setPrvTlsProp(Boolean prvTlsProp) {
		this.prvTlsProp = prvTlsProp;
	}

	public String getReplyToAddress() {
		return replyToAddress;
	}

	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	public String getReplyToAddressProp() {
		return replyToAddressProp;
	}

	public void setReplyToAddressProp(String replyToAddressProp) {
		this.replyToAddressProp = replyToAddressProp;
	}

	public Boolean getSendErrorMail() {
		return sendErrorMail;
	}

	/**
	 * sendErrorMail and its Prop twin are set independently; neither setter touches the other.
	 */
	public void setSendErrorMail(Boolean sendErrorMail) {
		this.sendErrorMail = sendErrorMail;
	}

	public Boolean getSendErrorMailProp() {
		return sendErrorMailProp;
	}

	public void setSendErrorMailProp(Boolean sendErrorMailProp) {
		this.sendErrorMailProp = sendErrorMailProp;
	}

	public Integer getSendToTimeout() {
		return sendToTimeout;
	}

	public void setSendToTimeout(Integer sendToTimeout) {
		this.sendToTimeout = sendToTimeout;
	}

	public Integer getSendToTimeoutProp() {
		return sendToTimeoutProp;
	}

	public void setSendToTimeoutProp(Integer sendToTimeoutProp) {
		this.sendToTimeoutProp = sendToTimeoutProp;
	}

	public Boolean getStartSendMail() {
		return startSendMail;
	}

	public void setStartSendMail(Boolean startSendMail) {
		this.startSendMail = startSendMail;
	}

	public Boolean getStartSendMailProp() {
		return startSendMailProp;
	}

	public void setStartSendMailProp(Boolean startSendMailProp) {
		this.startSendMailProp = startSendMailProp;
	}

	public String getToAddress() {
		return toAddress;
	}

	/**
	 * Stores any text, including null or an empty string; validate applies only the length cap.
	 */
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getToAddressProp() {
		return toAddressProp;
	}

	public void setToAddressProp(String toAddressProp) {
		this.toAddressProp = toAddressProp;
	}
}
