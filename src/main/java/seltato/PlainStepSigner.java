/*
 * Builds a step signer without a step configuration, passing false for all three base-class flags.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class PlainStepSigner extends StepSignerBase {
	
	public PlainStepSigner(final WorkflStepSigner _signer, final WorkflPortfolio _pf) {
		super(_signer, _pf, false, false, false);
	}
	
}
