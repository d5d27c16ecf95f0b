/*
 * Records one change to a user's profile: which user id (userIdId), which change type, the old and
 * new values as strings, and who confirmed it. validate requires only the user id id and the type
 * id, so both values and confirmedBy may stay null.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A change of a field of a user's profile (the type of change, e.g. 1 the mobile phone number), with
 * the old and the new value and who made and confirmed it.
 */
public class ProfileChange extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private Long profileChangeTypId;
    private String oldValue;
    private String newValue;
    private Long confirmedBy;

    /**
     * dateCreated and modifiedBy are not fields of this class but are listed after the five own
     * names, so their values are held outside this class.
     */
    private static final String[] attributeNames = {"userIdId", "profileChangeTypId", "oldValue", "newValue", "confirmedBy", "dateCreated", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("userIdId", userIdId);
        checkRequired("profileChangeTypId", profileChangeTypId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getProfileChangeTypId() {
        return profileChangeTypId;
    }

    public void setProfileChangeTypId(Long profileChangeTypId) {
        this.profileChangeTypId = profileChangeTypId;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }
}
