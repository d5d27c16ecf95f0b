/*
 * Defines the reasons for sending workflow e-mails; each constant passes a readable label to its
 * constructor, and the label is exposed both as a public final field and through getText.
 */
package seltato;

/**
 * Why a workflow e-mail was sent. The text is what the e-mail history records as the reason.
 */
public enum EmailReason {
    INFORM_SIGNER_ABOUT_SIGNATURE("Inform signer about signature"),
    INFORM_SIGNER_ABOUT_DELEGATION("Inform signer about delegation"),
    REMIND_USER_ABOUT_SIGNATURE("Remind user about signature"),
    WORKFLOW_EDITED("Workflow edited"),
    INFORM_STARTER_ABOUT_DELETION("Inform starter about deletion"),
    WORKFLOWSTATUS_CHANGED("Workflow status changed"),
    INFORM_STARTER_ABOUT_EID_MISMATCH("Inform starter about eID mismatch"),
    INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW("Inform starter about created but not started workflow"),
    INACTIVE_PORTFOLIOS("Inactive portfolios"),
    WORKFLOW_APPROVAL_NEEDED("Workflow approval needed"),
    WAITING_FOR_PLACEHOLDERS("Waiting for placeholders"),
    INFORM_EXTERNAL_ABOUT_DOWNLOAD("Inform external signer about download"),
    INFORM_EXTERNAL_SIGNATURE("Inform external signer about signature"),
    INFORM_EXTERNAL_ABOUT_DELEGATION("Inform external signer about delegation"),
    REMIND_EXTERNAL_SIGNATURE("Remind external signer about signature"),
    /**
     * Any new constant must pass its label here, because the only constructor takes one.
     */
    CLOSURE("Workflow closure");

    /**
     * The label is set once for each constant and cannot change at run time, so reading the field
     * or calling getText gives the same value.
     */
    public final String text;

    EmailReason(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
