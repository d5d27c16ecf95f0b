/*
 * Binds UserIdLgnType entities to the inherited BusinessLogic data access, adding only a
 * constructor pass-through and a factory for empty instances.
 */
package seltato;

import welroren.user.bo.UserIdLgnType;

/**
 * Data access object for UserIdLgnType entities.
 */
public class UserIdLgnTypeDao extends BusinessLogic<UserIdLgnType> {
    
    public UserIdLgnTypeDao(AppContext context, SecAppServerThread secSession)
    {
            super(context, secSession);
    }

    @Override
    protected UserIdLgnType newBo()
    {
            return new UserIdLgnType();
    }
}
