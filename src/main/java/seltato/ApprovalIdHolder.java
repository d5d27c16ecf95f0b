package seltato;

/**
 * Id of a changed approval of a step, set once in the constructor; no accessor is declared here.
 */
public class ApprovalIdHolder extends StepHolder {
    private Long approvalId;

    public ApprovalIdHolder(Long approvalId) {
        // Stored as given, null included; nothing here checks the value.
        this.approvalId = approvalId;
    }

}
