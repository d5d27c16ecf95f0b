/*
 * Builds a step signer with a step configuration, setting only the last of three base-class flags.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SealStepSigner extends StepSignerBase {
	
	public SealStepSigner(final WorkflStepSigner _signer, final WorkflPortfolio _pf, final StepHolder _config) {
		super(_signer, _pf, _config, false, false, true);
	}
	
}
