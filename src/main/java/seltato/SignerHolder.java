/*
 * Extends StepHolder with a WorkflStepSigner that can only be read here.
 */
package seltato;

import welroren.workflow.bo.WorkflStepSigner;

public class SignerHolder extends StepHolder {

    private WorkflStepSigner signer;

    public WorkflStepSigner getSigner() {
        return signer;
    }

}
