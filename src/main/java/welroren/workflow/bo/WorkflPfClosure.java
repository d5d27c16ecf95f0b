/*
 * Holds the closing mail of a workflow portfolio as an entity: switches for what to attach, the
 * content, the recipient address, a reminder text, a subject, two flags and the portfolio id. All
 * of these are plain stored values. validate applies a length limit to each of the four strings.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The closing mail of a workflow portfolio: to whom it goes and what it holds.
 */
public class WorkflPfClosure extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The attach switches and both flags are Boolean wrappers that their getters return as stored,
	 * so a caller may get null as well as true or false and must decide itself what null means.
	 */
	private Boolean addDocuments;
	private Boolean addProtocol;
	private Boolean addSignatures;
	private Boolean addVerificationReport;
	private String content;
	private String emailAddress;
	private Boolean flag1;
	private Boolean flag2;
	private Long portfolioId;
	private String reminder;
	private String subject;

	/**
	 * This is the full list defAttributes reports. All eleven fields appear in it, in alphabetical
	 * order.
	 */
	private static final String[] attributeNames = {
		"addDocuments",
		"addProtocol",
		"addSignatures",
		"addVerificationReport",
		"content",
		"emailAddress",
		"flag1",
		"flag2",
		"portfolioId",
		"reminder",
		"subject"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// content may be up to 4000 characters long, and the address, reminder and subject up to
		// 255 each. The Boolean switches and portfolioId are not checked.
		checkMaxLength("content", content, 4000);
		checkMaxLength("emailAddress", emailAddress, 255);
		checkMaxLength("reminder", reminder, 255);
		checkMaxLength("subject", subject, 255);
	}

	public Boolean getAddDocuments() {
		return addDocuments;
	}

	public void setAddDocuments(Boolean addDocuments) {
		this.addDocuments = addDocuments;
	}

	public Boolean getAddProtocol() {
		return addProtocol;
	}

	public void setAddProtocol(Boolean addProtocol) {
		this.addProtocol = addProtocol;
	}

	public Boolean getAddSignatures() {
		return addSignatures;
	}

	public void setAddSignatures(Boolean addSignatures) {
		this.addSignatures = addSignatures;
	}

	public Boolean getAddVerificationReport() {
		return addVerificationReport;
	}

	public void setAddVerificationReport(Boolean addVerificationReport) {
		this.addVerificationReport = addVerificationReport;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Boolean getFlag1() {
		return flag1;
	}

	public void setFlag1(Boolean flag1) {
		this.flag1 = flag1;
	}

	public Boolean getFlag2() {
		return flag2;
	}

	public void setFlag2(Boolean flag2) {
		this.flag2 = flag2;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getReminder() {
		return reminder;
	}

	public void setReminder(String reminder) {
		this.reminder = reminder;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
