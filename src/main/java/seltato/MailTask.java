package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * One mail to a step signer of a portfolio. The flags say which mail: a delegation notice, a
 * reminder, a notice only (no signing invitation), or the notice that the signer has signed;
 * with no flag set the signer gets the invitation to sign.
 */
public interface MailTask {

	/**
	 * When no flag below is true, the task is the invitation to sign sent to this signer.
	 */
	WorkflStepSigner getSigner();

	WorkflPortfolio getPortfolio();

	/** The steps and signers of the delegation; null unless the task is a delegation. */
	StepHolder getDelegation();

	boolean isDelegation();

	boolean isReminder();

	boolean isEmailOnly();

	boolean isSignOnly();
}
