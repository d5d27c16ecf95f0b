/*
 * Links one sign-up configuration to one user group by their two ids; validate requires both, so a
 * link with either side missing fails the check.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user group that users signing up with a sign-up configuration are added to.
 */
public class SignUpConfUsrGrp extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long signUpConfId;
    private Long userGroupId;

    /**
     * Only the two ids are listed as attributes, and the same static array is returned to every
     * caller.
     */
    private static final String[] attributeNames = {"signUpConfId", "userGroupId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("signUpConfId", signUpConfId);
        checkRequired("userGroupId", userGroupId);
    }

    public Long getSignUpConfId() {
        return signUpConfId;
    }

    public void setSignUpConfId(Long signUpConfId) {
        this.signUpConfId = signUpConfId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }
}
