/*
 * Holds a start and an end workstep identifier beside the inherited step and portfolio.
 */
package seltato;

public class WorkstepIdPair extends StepHolder {

    private Long startId;
    private Long endId;

    public Long getStartId() {
        return startId;
    }

    public void setStartId(Long startId) {
        this.startId = startId;
    }

    public Long getEndId() {
        return endId;
    }

    public void setEndId(Long endId) {
        this.endId = endId;
    }
}
