/*
 * A persistable record of one workflow event: who acted (user account, contact data, browser,
 * identification and eID data), on which organisation, portfolio, template, step and document, and
 * where the step's access and signature approval codes were sent. Callers fill it either through
 * the plain field setters or through the event-named aliases near the end, several of which turn
 * Long codes into the String columns that hold them. validate bounds the lengths of the user,
 * browser and message columns, and defAttributes gives the entity base the column list. No setter
 * checks its input, so every field stays null until a caller sets it.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.WorkflPfStatusDao;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * This class represents the history log of workflows.
 */
public class WorkflowHistory extends Entity {
	private static final long serialVersionUID = 20250724001L;

	private Long orgId;
	/**
	 * The acting user's id; the name, e-mail and phone fields below are separate values that the
	 * caller sets on its own, not values derived from this id.
	 */
	private Long userIdId;

	private String userName;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String phoneNumber;

	/**
	 * validate caps this at 100 characters, the tightest limit in the class; the other user and
	 * browser strings allow 255.
	 */
	private String browserIpAddr;

	/**
	 * Up to 255 characters; a longer user agent makes validate throw instead of being cut short.
	 */
	private String browserUserAgent;

	/**
	 * A String, although the only setter, setIdentType, takes a Long and stores its decimal text
	 * (7 becomes "7").
	 */
	private String identType;

	/**
	 * Written both by setPerformedActionId and by the alias setAccessTypeId, so the last of the
	 * two calls wins.
	 */
	private Long performedActionId;

	private Date loginDate;

	/** The transaction number of the portfolio (WorkflPortfolio.transactionId). */
	private String transactionId;

	private Long workflowContextId;

	/**
	 * Also read and written as getStatusId, setStatusId and getStatus; toString turns it into text
	 * through WorkflPfStatusDao.describeStatus.
	 */
	private Long workflPfStatusId;

	/**
	 * portfolioId and the status are the only values toString prints, so they are what identifies
	 * an entry in logs.
	 */
	private Long portfolioId;

	/**
	 * Also written by setWorkflowContextName, the alias with the full spelling.
	 */
	private String workflowContxtName;

	private Long workflowStepId;

	/**
	 * A String column; setActionTypeId(Long) fills it with the decimal text of a numeric id, e.g.
	 * 12 becomes "12", while null stays null rather than becoming "null".
	 */
	private String wflActionTypeId;

	private Long workflowTemplateId;

	/**
	 * Where the step access code went: setStepSignerId, setSignerEmail and setSignerPhone are
	 * aliases that write the type, mail and phone here.
	 */
	private Long wflStepAccessType;
	private Long wflStepAccessOtp;
	private String wflStepAccessMail;
	private String wflStepAccessPhone;

	/**
	 * A String, unlike wflStepAccessType, which is a Long; setStepSignerId2 converts a Long type
	 * id to its decimal text before storing it.
	 */
	private String sigApprovalType;
	private Long sigApprovalOtp;
	private String sigApprovalMail;
	private String sigApprovalPhone;

	/**
	 * Holds either one name or, through setSignerNames, several names that the caller has already
	 * joined into one string.
	 */
	private String signerName;

	private String documentName;

	/**
	 * An Integer rather than a Long; setSignerType writes the same field.
	 */
	private Integer workflSignerTypeId;

	/**
	 * The four flags are Boolean wrappers, so an unset flag stays null and is kept apart from an
	 * explicit false.
	 */
	private Long wrkflSgnrPatternId;
	private Boolean isExtern;
	private Boolean isSubstitute;
	private Boolean isDelegate;
	private Boolean isPlaceholder;

	/**
	 * The before and after ids of each pair are set independently; nothing in this class requires
	 * both halves or compares them.
	 */
	private Long stepChangeBeforeId;
	private Long stepChangeAfterId;

	private Long sgnrChangeBeforeId;
	private Long sgnrChangeAfterId;

	/**
	 * The hash text and the name of its algorithm are stored as given; nothing here computes or
	 * checks the hash.
	 */
	private String documentHash;
	private String documentHashAlg;

	/**
	 * All managers share one String; no separator or format is enforced here.
	 */
	private String workflowManagers;

	/**
	 * Two parallel sets of eID fields, prefixed acc and sig; all are Strings, the birth date
	 * included, so no date parsing happens in this class.
	 */
	private String accEidGivenName;
	private String accEidFamilyName;
	private String accEidAcadTitle;
	private String accEidDateBirth;
	private String accEidPlaceBirth;

	private String sigEidGivenName;
	private String sigEidFamilyName;
	private String sigEidAcadTitle;
	private String sigEidDateBirth;
	private String sigEidPlaceBirth;

	private String loginType;
	/**
	 * Both portfolio messages are capped at 1024 characters by validate, four times the limit of
	 * the user fields.
	 */
	private String portfolioStatusMsg;
	private String portfolioErrorMsg;

	/** The SecSign ID account that acted (beside the user id of the signer). */
	private Long signIdId;
	/** Subject, reason and comment the signer entered with the action. */
	private String subjectText;
	private String reasonText;
	private String commentText;
	/** Subject and reason of the step's access and signature approval as the sign info service holds them. */
	private String stepSubject;
	private String stepReason;

	/**
	 * The column list, returned unchanged by defAttributes. The entries are not spelled exactly
	 * like the fields (orgID, logindate, performedActionID), and dateCreated and ltaId have no
	 * field in this class, so keep this list and the fields in step by hand when adding a column.
	 */
	private static final String[] attributeNames = new String[]{
            "orgID",
            "userIdId",
            "userName",
            "firstName",
            "lastName",
            "phoneNumber",
            "emailAddress",
            "dateCreated",
            "browserIpAddr",
            "browserUserAgent",
            "identType",
            "loginType",
            "logindate",
            "performedActionID",
            "portfolioId",
            "transactionId",
            "workflowContextId",
            "workflowContxtName",
            "ltaId",
            "workflowTemplateId",
            "workflowStepId",
            "wflActionTypeId",
            "workflPfStatusId",
            "wflStepAccessType",
            "wflStepAccessOTP",
            "wflStepAccessMail",
            "wflStepAccessPhone",
            "sigApprovalType",
            "sigApprovalOTP",
            "sigApprovalMail",
			"sigApprovalPhone",
			"portfolioStatusMsg",
			"portfolioErrorMsg",
			"signerName",
			"workflSignerTypeId",
			"wrkflSgnrPatternId",
			"isExtern",
			"isSubstitute",
			"isDelegate",
			"isPlaceholder",
			"stepChangeBeforeId",
			"stepChangeAfterId",
			"sgnrChangeBeforeId",
			"sgnrChangeAfterId",
			"documentName",
			"documentHash",
			"documentHashAlg",
			"workflowManagers",
			"accEidGivenName",
			"accEidFamilyName",
			"accEidAcadTitle",
			"accEidDateBirth",
			"accEidPlaceBirth",
			"sigEidGivenName",
			"sigEidFamilyName",
			"sigEidAcadTitle",
			"sigEidDateBirth",
			"sigEidPlaceBirth",
			"signIdId",
			"subjectText",
			"reasonText",
			"commentText",
			"stepSubject",
			"stepReason"
    };

	/**
	 * Returns the shared static array itself, not a copy, so a caller that changed an entry would
	 * change it for every WorkflowHistory.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks the limits one at a time in this order and throws for the first field that is too
	 * long, so a row with two overlong fields reports only the first. A null field passes every
	 * check. Example: a userName of 256 characters throws TOO_LONG for "userName" and one of 255
	 * passes, while browserIpAddr already fails at 101.
	 */
	@Override
	public void validate() throws LookupException {
		String userName = getUserName();
		if (userName != null && userName.length() > 255) {
			throw new LookupException(this, "userName", BoErrorType.TOO_LONG);
		}

		String emailAddress = getEmailAddress();
		if (emailAddress != null && emailAddress.length() > 255) {
			throw new LookupException(this, "emailAddress", BoErrorType.TOO_LONG);
		}

		String browserIpAddr = getBrowserIpAddr();
		if (browserIpAddr != null && browserIpAddr.length() > 100) {
			throw new LookupException(this, "browserIpAddr", BoErrorType.TOO_LONG);
		}

		String browserUserAgent = getBrowserUserAgent();
		if (browserUserAgent != null && browserUserAgent.length() > 255) {
			throw new LookupException(this, "browserUserAgent", BoErrorType.TOO_LONG);
		}

		String identType = getIdentType();
		if (identType != null && identType.length() > 255) {
			throw new LookupException(this, "identType", BoErrorType.TOO_LONG);
		}

		String portfolioStatusMsg = getPortfolioStatusMsg();
		if (portfolioStatusMsg != null && portfolioStatusMsg.length() > 1024) {
			throw new LookupException(this, "portfolioStatusMsg", BoErrorType.TOO_LONG);
		}

		String portfolioErrorMsg = getPortfolioErrorMsg();
		if (portfolioErrorMsg != null && portfolioErrorMsg.length() > 1024) {
			throw new LookupException(this, "portfolioErrorMsg", BoErrorType.TOO_LONG);
		}
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	/**
	 * Returns the decimal text that setIdentType stored, or null.
	 */
	public String getIdentType() {
		return identType;
	}

	public Long getPerformedActionId() {
		return performedActionId;
	}

	public void setPerformedActionId(Long performedActionId) {
		this.performedActionId = performedActionId;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setWorkflowContxtName(String workflowContxtName) {
		this.workflowContxtName = workflowContxtName;
	}

	public String getWorkflowContxtName() {
		return workflowContxtName;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public void setWflActionTypeId(String wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public String getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWorkflowTemplateId(Long workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}

	public Long getWflStepAccessType() {
		return wflStepAccessType;
	}

	public void setWflStepAccessType(Long wflStepAccessType) {
		this.wflStepAccessType = wflStepAccessType;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public Long getWorkflPfStatusId() {
		return workflPfStatusId;
	}

	public void setWorkflPfStatusId(Long workflPfStatusId) {
		this.workflPfStatusId = workflPfStatusId;
	}

	public Long getWflStepAccessOtp() {
		return wflStepAccessOtp;
	}

	public void setWflStepAccessOtp(Long wflStepAccessOtp) {
		this.wflStepAccessOtp = wflStepAccessOtp;
	}

	public String getWflStepAccessMail() {
		return wflStepAccessMail;
	}

	public void setWflStepAccessMail(String wflStepAccessMail) {
		this.wflStepAccessMail = wflStepAccessMail;
	}

	public String getWflStepAccessPhone() {
		return wflStepAccessPhone;
	}

	public void setWflStepAccessPhone(String wflStepAccessPhone) {
		this.wflStepAccessPhone = wflStepAccessPhone;
	}

	public String getSigApprovalType() {
		return sigApprovalType;
	}

	public void setSigApprovalType(String sigApprovalType) {
		this.sigApprovalType = sigApprovalType;
	}

	public Long getSigApprovalOtp() {
		return sigApprovalOtp;
	}

	public void setSigApprovalOtp(Long sigApprovalOtp) {
		this.sigApprovalOtp = sigApprovalOtp;
	}

	public String getSigApprovalMail() {
		return sigApprovalMail;
	}

	public void setSigApprovalMail(String sigApprovalMail) {
		this.sigApprovalMail = sigApprovalMail;
	}

	public String getSigApprovalPhone() {
		return sigApprovalPhone;
	}

	public void setSigApprovalPhone(String sigApprovalPhone) {
		this.sigApprovalPhone = sigApprovalPhone;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	/**
	 * The names of several signers, joined into the signer name column.
	 */
	public void setSignerNames(String signerNames) {
		// Forwards to setSignerName, so whichever of the two methods runs last decides the stored
		// value.
		setSignerName(signerNames);
	}

	public Long getWorkflowTemplateId() {
		return workflowTemplateId;
	}

	public String getPortfolioStatusMsg() {
		return portfolioStatusMsg;
	}

	public void setPortfolioStatusMsg(String portfolioStatusMsg) {
		this.portfolioStatusMsg = portfolioStatusMsg;
	}

	public String getPortfolioErrorMsg() {
		return portfolioErrorMsg;
	}

	public void setPortfolioErrorMsg(String portfolioErrorMsg) {
		this.portfolioErrorMsg = portfolioErrorMsg;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentName() {
		return documentName;
	}

	public Integer getWorkflSignerTypeId() {
		return workflSignerTypeId;
	}

	public void setWorkflSignerTypeId(Integer workflSignerTypeId) {
		this.workflSignerTypeId = workflSignerTypeId;
	}

	public Long getWrkflSgnrPatternId() {
		return wrkflSgnrPatternId;
	}

	public void setWrkflSgnrPatternId(Long wrkflSgnrPatternId) {
		this.wrkflSgnrPatternId = wrkflSgnrPatternId;
	}

	public Boolean getIsExtern() {
		return isExtern;
	}

	public void setIsExtern(Boolean isExtern) {
		this.isExtern = isExtern;
	}

	public void setIsSubstitute(Boolean isSubstitute) {
		this.isSubstitute = isSubstitute;
	}

	public Boolean getIsSubstitute() {
		return isSubstitute;
	}

	public void setIsDelegate(Boolean isDelegate) {
		this.isDelegate = isDelegate;
	}

	public Boolean getIsDelegate() {
		return isDelegate;
	}

	public void setIsPlaceholder(Boolean isPlaceholder) {
		this.isPlaceholder = isPlaceholder;
	}

	public Boolean getIsPlaceholder() {
		return isPlaceholder;
	}

	public Long getStepChangeBeforeId() {
		return stepChangeBeforeId;
	}

	public void setStepChangeBeforeId(Long stepChangeBeforeId) {
		this.stepChangeBeforeId = stepChangeBeforeId;
	}

	public Long getStepChangeAfterId() {
		return stepChangeAfterId;
	}

	public void setStepChangeAfterId(Long stepChangeAfterId) {
		this.stepChangeAfterId = stepChangeAfterId;
	}

	public Long getSgnrChangeBeforeId() {
		return sgnrChangeBeforeId;
	}

	public void setSgnrChangeBeforeId(Long sgnrChangeBeforeId) {
		this.sgnrChangeBeforeId = sgnrChangeBeforeId;
	}

	public Long getSgnrChangeAfterId() {
		return sgnrChangeAfterId;
	}

	public void setSgnrChangeAfterId(Long sgnrChangeAfterId) {
		this.sgnrChangeAfterId = sgnrChangeAfterId;
	}

	public String getDocumentHash() {
		return documentHash;
	}

	public void setDocumentHash(String documentHash) {
		this.documentHash = documentHash;
	}

	public String getDocumentHashAlg() {
		return documentHashAlg;
	}

	public void setDocumentHashAlg(String documentHashAlg) {
		this.documentHashAlg = documentHashAlg;
	}

	public String getWorkflowManagers() {
		return workflowManagers;
	}

	public void setWorkflowManagers(String workflowManagers) {
		this.workflowManagers = workflowManagers;
	}

	public String getAccEidGivenName() {
		return accEidGivenName;
	}

	public void setAccEidGivenName(String accEidGivenName) {
		this.accEidGivenName = accEidGivenName;
	}

	public String getAccEidFamilyName() {
		return accEidFamilyName;
	}

	public void setAccEidFamilyName(String accEidFamilyName) {
		this.accEidFamilyName = accEidFamilyName;
	}

	public String getAccEidAcadTitle() {
		return accEidAcadTitle;
	}

	public void setAccEidAcadTitle(String accEidAcadTitle) {
		this.accEidAcadTitle = accEidAcadTitle;
	}

	public String getAccEidDateBirth() {
		return accEidDateBirth;
	}

	public void setAccEidDateBirth(String accEidDateBirth) {
		this.accEidDateBirth = accEidDateBirth;
	}

	public String getAccEidPlaceBirth() {
		return accEidPlaceBirth;
	}

	public void setAccEidPlaceBirth(String accEidPlaceBirth) {
		this.accEidPlaceBirth = accEidPlaceBirth;
	}

	public String getSigEidGivenName() {
		return sigEidGivenName;
	}

	public void setSigEidGivenName(String sigEidGivenName) {
		this.sigEidGivenName = sigEidGivenName;
	}

	public String getSigEidFamilyName() {
		return sigEidFamilyName;
	}

	public void setSigEidFamilyName(String sigEidFamilyName) {
		this.sigEidFamilyName = sigEidFamilyName;
	}

	public String getSigEidAcadTitle() {
		return sigEidAcadTitle;
	}

	public void setSigEidAcadTitle(String sigEidAcadTitle) {
		this.sigEidAcadTitle = sigEidAcadTitle;
	}

	public String getSigEidDateBirth() {
		return sigEidDateBirth;
	}

	public void setSigEidDateBirth(String sigEidDateBirth) {
		this.sigEidDateBirth = sigEidDateBirth;
	}

	public String getSigEidPlaceBirth() {
		return sigEidPlaceBirth;
	}

	public void setSigEidPlaceBirth(String sigEidPlaceBirth) {
		this.sigEidPlaceBirth = sigEidPlaceBirth;
	}
	
	public String getLoginType() {
		return loginType;
	}
	
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	/**
	 * Shows only the portfolio id and the status. The status id is narrowed with intValue before
	 * WorkflPfStatusDao.describeStatus turns it into text, and a null status prints as null
	 * without that call. Example: portfolioId 42 with no status gives
	 * "WorkflowHistory(portfolioId=42, workflPfStatusId=null)".
	 */
	@Override
	public String toString() {
		return ("WorkflowHistory(" +
			"portfolioId=" + portfolioId + ", " +
			"workflPfStatusId=" + (workflPfStatusId == null ? null : WorkflPfStatusDao.describeStatus(workflPfStatusId.intValue())) +
		")");
	}

	// The values the history service sets under the names of the event it records.

	public void setWorkflowContextName(String workflowContextName) {
		// Forwards to the setter spelled Contxt, so both names write the same field.
		setWorkflowContxtName(workflowContextName);
	}

	/**
	 * Returns the same value as getWorkflPfStatusId and getStatus.
	 */
	public Long getStatusId() {
		return getWorkflPfStatusId();
	}

	public void setStatusId(Long statusId) {
		setWorkflPfStatusId(statusId);
	}

	/** The action type of the step (column wflActionTypeId). */
	public void setActionTypeId(Long actionTypeId) {
		// A Long id is stored as its decimal text, e.g. 5 becomes "5"; the null check keeps an
		// absent id null instead of storing the text "null".
		this.wflActionTypeId = actionTypeId == null ? null : actionTypeId.toString();
	}

	/** The action performed, the preferred one when the signer chose (column performedActionID). */
	public void setAccessTypeId(Long accessTypeId) {
		// Writes performedActionId, the same field that setPerformedActionId writes.
		setPerformedActionId(accessTypeId);
	}

	public void setIdentType(Long identType) {
		// Uses the same conversion as setActionTypeId: 3 is stored as "3" and null stays null.
		this.identType = identType == null ? null : identType.toString();
	}

	public void setSignerType(Integer signerType) {
		// Writes workflSignerTypeId; the value is stored as given, with no range check.
		setWorkflSignerTypeId(signerType);
	}

	/** The access type of the step (column wflStepAccessType). */
	public void setStepSignerId(Long accessTypeId) {
		// Forwards to setWflStepAccessType, so this setter and that one overwrite each other.
		setWflStepAccessType(accessTypeId);
	}

	/** The signature approval type of the step (column sigApprovalType). */
	public void setStepSignerId2(Long sigApprovalTypeId) {
		// Converts the id to text because sigApprovalType is a String column; 2 becomes "2" and
		// null stays null.
		setSigApprovalType(sigApprovalTypeId == null ? null : sigApprovalTypeId.toString());
	}

	/** The e-mail address the access code went to (column wflStepAccessMail). */
	public void setSignerEmail(String email) {
		setWflStepAccessMail(email);
	}

	/** The phone number the access code went to (column wflStepAccessPhone). */
	public void setSignerPhone(String phone) {
		// Assigns the field directly, which has the same effect as calling setWflStepAccessPhone.
		this.wflStepAccessPhone = phone;
	}

	/** The e-mail address the signature approval code went to (column sigApprovalMail). */
	public void setSignerEmail2(String email) {
		setSigApprovalMail(email);
	}

	/** The phone number the signature approval code went to (column sigApprovalPhone). */
	public void setSignerPhone2(String phone) {
		// Assigns the field directly, which has the same effect as calling setSigApprovalPhone.
		this.sigApprovalPhone = phone;
	}
	public Long getSignIdId() {
		return signIdId;
	}

	public void setSignIdId(Long signIdId) {
		this.signIdId = signIdId;
	}

	public String getSubjectText() {
		return subjectText;
	}

	public void setSubjectText(String subjectText) {
		this.subjectText = subjectText;
	}

	public String getReasonText() {
		return reasonText;
	}

	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public String getStepSubject() {
		return stepSubject;
	}

	public void setStepSubject(String stepSubject) {
		this.stepSubject = stepSubject;
	}

	public String getStepReason() {
		return stepReason;
	}

	public void setStepReason(String stepReason) {
		this.stepReason = stepReason;
	}

	/** The portfolio status the entry records (column workflPfStatusId). */
	public Long getStatus() {
		// Returns the same field as getStatusId and getWorkflPfStatusId.
		return getWorkflPfStatusId();
	}

	/** The status message of the portfolio (column portfolioStatusMsg). */
	public String getStatusMessage() {
		// An alias of getPortfolioStatusMsg, so its value is the one that validate caps at 1024
		// characters.
		return getPortfolioStatusMsg();
	}
}
