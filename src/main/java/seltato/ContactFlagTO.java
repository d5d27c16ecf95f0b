package seltato;

/**
 * The contact directory settings of an organisation: whether contact directories are active, and the organisation they belong to (userId).
 */
public class ContactFlagTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as a Boolean so an unset value stays null in the object; getActive turns null into
     * false.
     */
    private Boolean active;
    private Long userId;
    private Long orgId;
    private Boolean allowOrgShare;

    /** Whether contact directories are active: not where it is not set. */
    public boolean getActive() {
        return Boolean.TRUE.equals(active);
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Unlike getActive, this returns null when the value was never set.
     */
    public Boolean getAllowOrgShare() {
        return allowOrgShare;
    }

    public void setAllowOrgShare(Boolean allowOrgShare) {
        this.allowOrgShare = allowOrgShare;
    }


}
