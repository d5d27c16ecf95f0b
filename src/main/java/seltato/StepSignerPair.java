/*
 * Holds a from signer and a to signer next to the inherited step and portfolio. The setters take
 * WflPfStepSigner while the fields and getters use WorkflStepSigner, so the former must be
 * assignable to the latter.
 */
package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

public class StepSignerPair extends StepHolder {

    private WorkflStepSigner fromSigner;
    private WorkflStepSigner toSigner;

    public WorkflStepSigner getFromSigner() { return fromSigner;}
    public void setFromSigner(WflPfStepSigner fromSigner) {
        this.fromSigner = fromSigner;
    }
    public WorkflStepSigner getToSigner() {
        return toSigner;
    }
    public void setToSigner(WflPfStepSigner toSigner) {
        this.toSigner = toSigner;
    }

}
