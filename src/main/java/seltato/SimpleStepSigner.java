/*
 * Builds a step signer without a step configuration, setting only the middle of three base-class
 * flags.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

public class SimpleStepSigner extends StepSignerBase {
	
	public SimpleStepSigner(final WorkflStepSigner _signer, final WorkflPortfolio _pf) {
		super(_signer, _pf, false, true, false);
	}
	
}
