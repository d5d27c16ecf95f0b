/*
 * Provides data access for UserCertExpWrn records by binding the generic BusinessLogic base to
 * that type; it adds no queries of its own, so every operation comes from the base class.
 */
package seltato;

import welroren.user.bo.UserCertExpWrn;

public class UserCertExpWrnDao extends BusinessLogic<UserCertExpWrn> {

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    public UserCertExpWrnDao(AppContext context, SecAppServerThread session) {
        // Passes context and session straight through to the BusinessLogic constructor.
        super(context, session);
    }

    /******************************************************************************
     ***************           BusinessLogic functions       **********************
     ******************************************************************************/

    @Override
    protected UserCertExpWrn newBo() { return new UserCertExpWrn(); }

}
