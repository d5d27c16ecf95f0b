/*
 * Holds two optional Long identifiers, first and second, on top of the step and portfolio carried
 * by StepHolder.
 */
package seltato;

public class IdPair extends StepHolder {
    private Long firstId;
    private Long secondId;

    public Long getFirstId() {
        return firstId;
    }

    public void setFirstId(Long firstId) {
        this.firstId = firstId;
    }

    public Long getSecondId() {
        return secondId;
    }

    public void setSecondId(Long secondId) {
        this.secondId = secondId;
    }
}
