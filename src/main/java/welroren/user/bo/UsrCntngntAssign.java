/*
 * Records that a user id is assigned to a user contingent, with a confirmed flag. validate
 * requires the contingent id and the user id.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The assignment of a user id to a user contingent, and whether the user confirmed it.
 */
public class UsrCntngntAssign extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userContingentId;
    /**
     * Spelled userIdID with a capital D, unlike userIdId in the other user classes. The attribute
     * name and the accessors use the same spelling, so they have to change together.
     */
    private Long userIdID;
    /**
     * Boxed and not validated, so it can be null as well as true or false.
     */
    private Boolean confirmed;

    private static final String[] attributeNames = {"userContingentId", "userIdID", "confirmed"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("userContingentId", userContingentId);
        checkRequired("userIdID", userIdID);
    }

    public Long getUserContingentId() {
        return userContingentId;
    }

    public void setUserContingentId(Long userContingentId) {
        this.userContingentId = userContingentId;
    }

    public Long getUserIdID() {
        return userIdID;
    }

    public void setUserIdID(Long userIdID) {
        this.userIdID = userIdID;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }
}
