/*
 * Three workflow roles, each carrying a fixed display label that getLabel returns.
 */
package seltato;

public enum WorkflowRole {
    WORKFLOW_STARTER("SignaturePortal Workflow User"),
    WORKFLOW_PUBLISHER("SignaturePortal Workflow Starter"),
    TEMPLATE_CREATOR("SignaturePortal Template User");

    private final String label;

    WorkflowRole(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
