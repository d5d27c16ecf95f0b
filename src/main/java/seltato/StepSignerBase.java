package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * A mail task for one signer of a portfolio step. The subclasses fix which mail it is: a
 * delegation notice (with the delegation in the config), a reminder, or a notice only.
 */
public abstract class StepSignerBase implements MailTask {

	private final WorkflStepSigner signer;
	private final WorkflPortfolio portfolio;
	private final StepHolder config;
	private final boolean delegation;
	private final boolean reminder;
	private final boolean emailOnly;

	protected StepSignerBase(final WorkflStepSigner _signer, final WorkflPortfolio _pf, final StepHolder _config,
			final boolean _delegation, final boolean _reminder, final boolean _emailOnly) {
		this.signer = _signer;
		this.portfolio = _pf;
		this.config = _config;
		this.delegation = _delegation;
		this.reminder = _reminder;
		this.emailOnly = _emailOnly;
	}

	/**
	 * Tasks built here carry no config, so getConfig and getDelegation both return null.
	 */
	protected StepSignerBase(final WorkflStepSigner _signer, final WorkflPortfolio _pf,
			final boolean _delegation, final boolean _reminder, final boolean _emailOnly) {
		this(_signer, _pf, null, _delegation, _reminder, _emailOnly);
	}

	@Override
	public WorkflStepSigner getSigner() {
		return signer;
	}

	@Override
	public WorkflPortfolio getPortfolio() {
		return portfolio;
	}

	/**
	 * The steps and signers the task refers to, such as the delegation or the step the portfolio
	 * moved to; null when the task has none.
	 */
	public StepHolder getConfig() {
		return config;
	}

	@Override
	public StepHolder getDelegation() {
		// The config goes out as a delegation only when the delegation flag is set; a reminder or
		// notice that has a config still returns null here.
		return delegation ? config : null;
	}

	@Override
	public boolean isDelegation() {
		return delegation;
	}

	@Override
	public boolean isReminder() {
		return reminder;
	}

	@Override
	public boolean isEmailOnly() {
		return emailOnly;
	}

	/**
	 * None of the step signer tasks only reports a finished signature; that mail is sent from the
	 * signature itself.
	 */
	@Override
	public boolean isSignOnly() {
		return false;
	}

	@Override
	public String toString() {
		// Shows only the class, signer and portfolio; the config and the three flags are left out.
		return getClass().getSimpleName() + " [signer=" + signer + ", portfolio=" + portfolio + "]";
	}
}
