/*
 * Snapshot of a UserStatus. The copying constructor takes over the user id, status type,
 * description, change date, PIN error count, confirmer and modifier. lastLoginDate is not part of
 * the snapshot. validate requires the same two ids as UserStatus.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * An earlier status of a user id, kept when the status changes (see {@link UserStatus}).
 */
public class UserStatusHistory extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private Long userStatusTypeId;
    private String statusDescription;
    private Date statusChangeDate;
    private Integer pinErrorCount;
    private Long confirmedBy;

    /**
     * Includes "modifiedBy", which is not declared here and is set through the inherited
     * setModifiedBy.
     */
    private static final String[] attributeNames = {"userIdId", "userStatusTypeId", "statusDescription", "statusChangeDate", "pinErrorCount", "confirmedBy", "modifiedBy"};

    /**
     * Needed because declaring the copying constructor removes Java's implicit no-argument one.
     */
    public UserStatusHistory() {
    }

    /**
     * A history entry holding the values of the given status.
     */
    public UserStatusHistory(UserStatus status) {
        // A null status throws NullPointerException here, before any field is set.
        this.userIdId = status.getUserIdId();
        this.userStatusTypeId = status.getUserStatusTypeId();
        this.statusDescription = status.getStatusDescription();
        // The Date object is shared with the status, not cloned. A later change to it through
        // either object shows in both.
        this.statusChangeDate = status.getStatusChangeDate();
        this.pinErrorCount = status.getPinErrorCount();
        this.confirmedBy = status.getConfirmedBy();
        // Carries over who last modified the status. The status's lastLoginDate has no counterpart
        // here and is dropped.
        setModifiedBy(status.getModifiedBy());
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // This is the same required pair as UserStatus, and both values are copied from it, so a
        // history built from a status that passes validation passes as well.
        checkRequired("userIdId", userIdId);
        checkRequired("userStatusTypeId", userStatusTypeId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Date getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Integer getPinErrorCount() {
        return pinErrorCount;
    }

    public void setPinErrorCount(Integer pinErrorCount) {
        this.pinErrorCount = pinErrorCount;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }
}
