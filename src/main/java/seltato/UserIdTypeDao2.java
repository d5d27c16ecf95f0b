/*
 * Ties the shared BusinessLogic base to UserIdType rows, adding only a constructor and a factory
 * that returns a new empty UserIdType.
 */
package seltato;

import welroren.user.bo.UserIdType;

/**
 * DAO for UserIdType rows.
 */
public class UserIdTypeDao2 extends BusinessLogic<UserIdType>{

    public UserIdTypeDao2(AppContext appContext, SecAppServerThread secSession)
    {
        super(appContext, secSession);
    }

    @Override
    protected UserIdType newBo() {
        return new UserIdType();
    }

}
