package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * The status of a user id: its status type (0 not active, 1 active, 2 locked, 3 irrevocably
 * locked, 4 frozen, 5 deleted, 6 to be activated), when and by whom it was set,
 * why, and the count of failed PIN entries.
 */
public class UserStatus extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /** The names of the status types 0 to 6, by their code. */
    private static final String[] STATUS_NAMES = {"not active", "active", "locked", "irrevocably locked", "frozen", "deleted",
        "to be activated"};

    private Long userStatusTypeId;
    private Long userIdId;
    private String statusDescription;
    private Integer pinErrorCount;
    private Long confirmedBy;
    private Date statusChangeDate;
    private Date lastLoginDate;

    /**
     * lastLoginDate and modifiedBy are attributes here. modifiedBy is not declared in this class.
     */
    private static final String[] attributeNames = {"userStatusTypeId", "userIdId", "statusDescription", "pinErrorCount", "confirmedBy", "statusChangeDate", "lastLoginDate", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("userIdId", userIdId);
        checkRequired("userStatusTypeId", userStatusTypeId);
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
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

    public Date getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * The name of a status type, e.g. "locked" for 2; "unknown (9)" for a type that is not known.
     */
    public static String getUserStatusAsString(int userStatusTypeId) {
        // Out-of-range codes are checked before indexing, so -1 and 9 give "unknown (-1)" and
        // "unknown (9)" instead of an array index exception.
        if (!userStatusIsKnown(userStatusTypeId)) {
            return "unknown (" + userStatusTypeId + ")";
        }
        return STATUS_NAMES[userStatusTypeId];
    }

    /**
     * The name of the status type of the status; "unknown" when the status or its type is null.
     */
    public static String getUserStatusAsString(UserStatus userStatus) {
        if (userStatus == null || userStatus.getUserStatusTypeId() == null) {
            return "unknown";
        }
        // intValue keeps only the low 32 bits. For example, 4294967298L becomes 2, which gives
        // "locked".
        return getUserStatusAsString(userStatus.getUserStatusTypeId().intValue());
    }

    /**
     * True for the status types 0 to 6.
     */
    public static boolean userStatusIsKnown(int userStatusTypeId) {
        // With seven names this holds for 0 to 6, inclusive.
        return userStatusTypeId >= 0 && userStatusTypeId < STATUS_NAMES.length;
    }
}
