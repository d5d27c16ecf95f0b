/*
 * A UserTO that also records which kind of process step it stands for. That kind is one of four
 * StepType values, each constructed with a fixed numeric code from 1 to 4.
 */
package seltato;

public class ProcessTask extends UserTO {

    private static final long serialVersionUID = -1351536045708105082L;

    public enum StepType {
        WORKFLOW_START(1), WORKFLOW_END(2), WORKFLOW(3), USER_RELATED(4);

        private final int typeCode;

        StepType(final int typeCode) {
            this.typeCode = typeCode;
        }
    }

    /**
     * Stays null until setStepType is called.
     */
    private StepType stepType;

    public ProcessTask.StepType getStepType() {
        return this.stepType;
    }

    public void setStepType(final StepType stepType) {
        this.stepType = stepType;
    }

}
