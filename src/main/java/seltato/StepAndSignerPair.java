/*
 * Carries a second step and a step signer beside the inherited step and portfolio. getNewStep and
 * setNewStep access the field named step2.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class StepAndSignerPair extends StepHolder {

    private WorkflPfStep step2;
    private WorkflStepSigner stepSigner;

    public WorkflPfStep getNewStep() {
        return step2; }
    public void setNewStep(WorkflPfStep step2) { this.step2 = step2;
    }

    public WorkflStepSigner getStepSigner() {
        return stepSigner;
    }

    public void setStepSigner(WorkflStepSigner stepSigner) {
        this.stepSigner = stepSigner;
    }
}
