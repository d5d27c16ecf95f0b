/*
 * Adds one WorkflPfStep to PortfolioHolder; every other holder here extends it.
 */
package seltato;

import welroren.workflow.bo.WorkflPfStep;

public class StepHolder extends PortfolioHolder{

    private WorkflPfStep step;

    public WorkflPfStep getStep() {
        return step;
    }

    public void setStep(WorkflPfStep step) {
        this.step = step;
    }

}
