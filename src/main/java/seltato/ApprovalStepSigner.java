/*
 * Builds a step signer from a signer, portfolio and step configuration, setting only the first of
 * three base-class flags.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class ApprovalStepSigner extends StepSignerBase {
	
	public ApprovalStepSigner(final WorkflStepSigner _signer, final WorkflPortfolio _pf, final StepHolder _config) {
		super(_signer, _pf, _config, true, false, false);
	}
	
}
