/*
 * Pairs one user id with one login type, both held as plain ids; validate requires both.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A login type a user id may use.
 */
public class UserIdLgnType extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;
    private Long loginTypeId;

    /**
     * The names follow the field order. defAttributes returns this same static array on every
     * call, so all instances share it.
     */
    private static final String[] attributeNames = {"userIdId", "loginTypeId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the two ids are checked, userIdId first.
        checkRequired("userIdId", userIdId);
        checkRequired("loginTypeId", loginTypeId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getLoginTypeId() {
        return loginTypeId;
    }

    public void setLoginTypeId(Long loginTypeId) {
        this.loginTypeId = loginTypeId;
    }
}
