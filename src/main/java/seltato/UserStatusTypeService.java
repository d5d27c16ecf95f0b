/*
 * Binds the inherited BusinessLogic operations to UserStatusType; its only addition is newBo,
 * which supplies a new UserStatusType instance.
 */
package seltato;

import welroren.user.bo.UserStatusType;

/**
 * @see welroren.user.bo.UserStatusType
 */
public class UserStatusTypeService extends BusinessLogic<UserStatusType> {

    public UserStatusTypeService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected UserStatusType newBo() {
        return new UserStatusType();
    }
}
