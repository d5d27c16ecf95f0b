package seltato;

/**
 * Every field is optional. The constructors fill different subsets, and the rest stay null or
 * false.
 */
public class Assignment extends TransferObject {

    private static final long serialVersionUID = 20231208001L;

    private Long ownerId;

    private String label;

    private Long targetId;

    private String title;

    private Long parentId;

    /**
     * Primitive, so active is false rather than null unless set.
     */
    private boolean active;

    /**
     * Sets title and target only; owner, label and parent stay null and active is false.
     */
    public Assignment(final String title, final Long targetId) {
        this.title = title;
        this.targetId = targetId;
    }

    /**
     * Sets the owner-target link and its state; title, label and parent stay null.
     */
    public Assignment(final Long ownerId, final Long targetId, final boolean active) {
        this.ownerId = ownerId;
        this.targetId = targetId;
        this.active = active;
    }

    /**
     * Empty instance to be filled through setters.
     */
    public Assignment() {
    }

    /**
     * @return ownerId
     */
    public Long getOwnerId() {
        return this.ownerId;
    }

    /**
     * @param ownerId the ownerId to set
     */
    public void setOwnerId(final Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(final String label) {
        this.label = label;
    }

    /**
     * @return targetId
     */
    public Long getTargetId() {
        return this.targetId;
    }

    /**
     * @param targetId the targetId to set
     */
    public void setTargetId(final Long targetId) {
        this.targetId = targetId;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @return parentId
     */
    public Long getParentId() {
        return this.parentId;
    }

    /**
     * @param parentId the parentId to set
     */
    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    /**
     * @return active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(final boolean active) {
        this.active = active;
    }
}
