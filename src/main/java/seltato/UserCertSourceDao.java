/*
 * Provides data access for UserCertSource records by binding the generic BusinessLogic base to
 * that type; it adds no queries of its own, so every operation comes from the base class.
 */
package seltato;

import welroren.user.bo.UserCertSource;

public class UserCertSourceDao extends BusinessLogic<UserCertSource> {

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    public UserCertSourceDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }


    /******************************************************************************
     ***************           BusinessLogic functions       **********************
     ******************************************************************************/

    @Override
    protected UserCertSource newBo() {
        // Returns a new, empty UserCertSource on every call, so no instance is shared.
        return new UserCertSource();
    }

}
