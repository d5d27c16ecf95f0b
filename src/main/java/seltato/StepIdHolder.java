/*
 * Extends StepHolder with a step id set through the constructor.
 */
package seltato;

public class StepIdHolder extends StepHolder {
    private Long stepId;

    public StepIdHolder(Long stepId) {
        this.stepId = stepId;
    }

}
