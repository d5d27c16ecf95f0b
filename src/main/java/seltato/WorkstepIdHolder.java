/*
 * Extends StepHolder with a workstep id set through the constructor.
 */
package seltato;

public class WorkstepIdHolder extends StepHolder {
    private Long workstepId;

    public WorkstepIdHolder(Long workstepId) {
        this.workstepId = workstepId;
    }
}
