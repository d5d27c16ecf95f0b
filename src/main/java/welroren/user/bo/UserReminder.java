/*
 * Counts reminders per user id and reminder type and keeps the date of the last reminder. Only the
 * pair of ids is required, so the count and the date may be null.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * How often and when a user id was last reminded of something, per reminder type.
 */
public class UserReminder extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private Long userReminderTypeId;
    /**
     * This is a boxed Integer, so an unset count is null rather than 0. Unboxing it to increment
     * it then throws NullPointerException.
     */
    private Integer reminderCount;
    /**
     * The getter returns this same mutable Date object, so changing the returned object changes
     * the stored date.
     */
    private Date lastReminderDate;

    private static final String[] attributeNames = {"userIdId", "userReminderTypeId", "reminderCount", "lastReminderDate"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the two ids are required.
        checkRequired("userIdId", userIdId);
        checkRequired("userReminderTypeId", userReminderTypeId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getUserReminderTypeId() {
        return userReminderTypeId;
    }

    public void setUserReminderTypeId(Long userReminderTypeId) {
        this.userReminderTypeId = userReminderTypeId;
    }

    public Integer getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(Integer reminderCount) {
        this.reminderCount = reminderCount;
    }

    public Date getLastReminderDate() {
        return lastReminderDate;
    }

    public void setLastReminderDate(Date lastReminderDate) {
        this.lastReminderDate = lastReminderDate;
    }
}
