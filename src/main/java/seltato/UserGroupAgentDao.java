/*
 * Provides data access for UserGroupAgent records through AbstractDatabaseCheck rather than
 * BusinessLogic directly, binding it to that type; the class itself only supplies the constructor
 * and the object factory.
 */
package seltato;

import welroren.user.bo.UserGroupAgent;

public class UserGroupAgentDao extends AbstractDatabaseCheck<UserGroupAgent> {

    /******************************************************************************
     ***************               Constructors             ***********************
     ******************************************************************************/

    public UserGroupAgentDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }


    /******************************************************************************
     ***************            Abstract functions           ***********************
     ******************************************************************************/

    @Override
    protected UserGroupAgent newBo() {
        // Returns a new, empty UserGroupAgent on every call, so instances are never shared.
        return new UserGroupAgent();
    }

}
