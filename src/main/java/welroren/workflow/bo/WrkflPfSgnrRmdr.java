/*
 * Holds the reminder bookkeeping for one workflow portfolio step as a bean on top of Entity: the
 * last send dates and send counts for regular and reminder mails, and the last dates and counts of
 * reminders to signers and to the starter. Three ids tie a row to the portfolio step, the
 * portfolio and the workflow step, and portfolioId is an alias accessor for the portfolio id.
 * validate adds no checks, so counts and dates are not checked against each other.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The state of the reminders of a workflow portfolio step: when and how often signers and the starter
 * were reminded.
 */
public class WrkflPfSgnrRmdr extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date lastRegularMailSent;
	private Date lastReminderMailSent;
	private Date lastSignerReminder;
	private Date lastStarterReminder;
	/**
	 * The mail counts are Integer while the reminder counts below are Long; all four are null
	 * rather than zero until set, so incrementing one needs a null check first, because adding one
	 * to a null count throws on unboxing.
	 */
	private Integer regularMailCount;
	private Integer reminderMailCount;
	private Long signerReminderCount;
	private Long starterReminderCount;
	private Long workflPfStepId;
	private Long workflPortfolioId;
	private Long workflowStepId;

	/**
	 * One name for each of the eleven fields, in declaration order; the alias portfolioId has no
	 * entry of its own.
	 */
	private static final String[] attributeNames = {
		"lastRegularMailSent",
		"lastReminderMailSent",
		"lastSignerReminder",
		"lastStarterReminder",
		"regularMailCount",
		"reminderMailCount",
		"signerReminderCount",
		"starterReminderCount",
		"workflPfStepId",
		"workflPortfolioId",
		"workflowStepId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Date getLastRegularMailSent() {
		return lastRegularMailSent;
	}

	public void setLastRegularMailSent(Date lastRegularMailSent) {
		this.lastRegularMailSent = lastRegularMailSent;
	}

	public Date getLastReminderMailSent() {
		return lastReminderMailSent;
	}

	public void setLastReminderMailSent(Date lastReminderMailSent) {
		this.lastReminderMailSent = lastReminderMailSent;
	}

	public Date getLastSignerReminder() {
		return lastSignerReminder;
	}

	public void setLastSignerReminder(Date lastSignerReminder) {
		this.lastSignerReminder = lastSignerReminder;
	}

	public Date getLastStarterReminder() {
		return lastStarterReminder;
	}

	public void setLastStarterReminder(Date lastStarterReminder) {
		this.lastStarterReminder = lastStarterReminder;
	}

	public Integer getRegularMailCount() {
		return regularMailCount;
	}

	public void setRegularMailCount(Integer regularMailCount) {
		this.regularMailCount = regularMailCount;
	}

	public Integer getReminderMailCount() {
		return reminderMailCount;
	}

	public void setReminderMailCount(Integer reminderMailCount) {
		this.reminderMailCount = reminderMailCount;
	}

	public Long getSignerReminderCount() {
		return signerReminderCount;
	}

	public void setSignerReminderCount(Long signerReminderCount) {
		this.signerReminderCount = signerReminderCount;
	}

	public Long getStarterReminderCount() {
		return starterReminderCount;
	}

	public void setStarterReminderCount(Long starterReminderCount) {
		this.starterReminderCount = starterReminderCount;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	/**
	 * The same attribute as workflPortfolioId.
	 */
	public Long getPortfolioId() {
		return workflPortfolioId;
	}

	/**
	 * Writes workflPortfolioId, so this and setWorkflPortfolioId replace each other's value.
	 */
	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}
}
