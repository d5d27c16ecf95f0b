/*
 * Holds another step and a signer next to the inherited ones. getOldStep and setOldStep access the
 * field named step3, separate from StepHolder's step.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerLink extends StepHolder {

    private WorkflPfStep step3;
    private WorkflStepSigner signer;

    public WorkflPfStep getOldStep() { return step3;
    }
    public void setOldStep(WorkflPfStep step3) {
        this.step3 = step3;
    }

    public WorkflStepSigner getSigner() {
        return signer;
    }
    public void setSigner(WorkflStepSigner signer) {
        this.signer = signer;
    }
}
