package seltato;

/**
 * What the recipient of an e-mail gets and may do with the documents of the mail: the language
 * of the mail (label), documents as download link (read only), documents left out for their size
 * (hidden), documents as attachment (signable), documents deleted after the workflow (deleted),
 * the size limit of the attachments in MB (priority), and the number of files attached (limit).
 */
public class PermissionTO extends TransferObject {

    /**
     * Fixed serial version: changing a field's type breaks reading objects serialized earlier.
     */
    private static final long serialVersionUID = -1709328816473385510L;

    private String label;
    /**
     * The flags are independent booleans with no check between them; each stays false until set.
     */
    private boolean readOnly;
    private boolean hidden;
    private boolean signable;
    private boolean deleted;
    /**
     * Primitive fields, so priority and limit are 0 until set.
     */
    private int priority;
    private int limit;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isSignable() {
        return signable;
    }

    public void setSignable(boolean signable) {
        this.signable = signable;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
