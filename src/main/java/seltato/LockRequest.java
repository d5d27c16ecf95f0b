package seltato;

import java.io.Serializable;

/**
 * The request to change the status of a user (UserID), for example to lock him: the user, the new
 * status type (0 not active, 1 active, 2 locked, 3 irrecoverably locked, ...), the justification
 * recorded with the change, the organisation, and who requested and who approved the change
 * (four eyes).
 */
public class LockRequest implements Serializable {

    /**
     * Keep this fixed while serialized requests must stay readable.
     */
    private static final long serialVersionUID = -6121950396826743176L;

    private long userIdId;
    /**
     * Any int is stored as given; there is no range check against the status numbers listed above.
     */
    private int userStatusTypeId;
    private String justification;
    /**
     * Wrapper types let an unset value be told apart from 0, unlike the primitive fields, which
     * default to 0.
     */
    private Long orgId;
    /**
     * Several alias setters write these same fields. Whichever setter runs last wins, for example
     * setReason after setJustification.
     */
    private Long auditAdminInfoId;
    private Long confirmAdminInfoId;

    public long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(long userIdId) {
        this.userIdId = userIdId;
    }

    /** The same as {@link #setUserIdId(long)}. */
    public void setUserId(long userId) {
        this.userIdId = userId;
    }

    public int getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(int userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    /** The same as {@link #setUserStatusTypeId(int)}. */
    public void setStatusTypeId(int statusTypeId) {
        this.userStatusTypeId = statusTypeId;
    }

    /**
     * Why the status changes; required.
     */
    public String getJustification() {
        return justification;
    }

    public void setJustification(String justification) {
        this.justification = justification;
    }

    /** The justification, when the server itself locks the user. */
    public void setReason(String reason) {
        this.justification = reason;
    }

    /** The justification, when the server itself locks the user. */
    public void setStatusDescription(String statusDescription) {
        this.justification = statusDescription;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The user who requested the change.
     */
    public Long getAuditAdminInfoId() {
        return auditAdminInfoId;
    }

    public void setAuditAdminInfoId(Long auditAdminInfoId) {
        this.auditAdminInfoId = auditAdminInfoId;
    }

    /** The same as {@link #setAuditAdminInfoId(Long)}. */
    public void setRequestedBy(Long requestedBy) {
        this.auditAdminInfoId = requestedBy;
    }

    /**
     * The user who approved the change (four eyes), null when none had to.
     */
    public Long getConfirmAdminInfoId() {
        return confirmAdminInfoId;
    }

    public void setConfirmAdminInfoId(Long confirmAdminInfoId) {
        this.confirmAdminInfoId = confirmAdminInfoId;
    }

    /** The same as {@link #setConfirmAdminInfoId(Long)}. */
    public void setApproverId(Long approverId) {
        this.confirmAdminInfoId = approverId;
    }
}
