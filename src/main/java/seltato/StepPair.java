/*
 * Holds a from step and a to step alongside the inherited step and portfolio, all set through
 * plain accessors.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStep;

public class StepPair extends StepHolder {

    private WorkflPfStep fromStep;
    private WorkflPfStep toStep;

    public WorkflPfStep getFromStep() { return fromStep;
    }
    public void setFromStep(WorkflPfStep fromStep) {
        this.fromStep = fromStep;
    }
    public WorkflPfStep getToStep() {
        return toStep;
    }
    public void setToStep(WorkflPfStep toStep) {
        this.toStep = toStep;
    }
}
