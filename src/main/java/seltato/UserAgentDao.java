/*
 * Provides data access for UserAgent records by binding the generic BusinessLogic base to that
 * type, so every query and persistence operation comes from the base class.
 */
package seltato;

import welroren.user.bo.UserAgent;

public class UserAgentDao extends BusinessLogic<UserAgent> {

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    public UserAgentDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /******************************************************************************
     ***************           BusinessLogic functions       **********************
     ******************************************************************************/


    @Override
    protected UserAgent newBo() {
        // Overrides the base hook by returning a fresh, empty UserAgent on every call.
        return new UserAgent();
    }

}
