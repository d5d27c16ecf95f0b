/*
 * Business logic for ActiveUser objects, passing its context and thread to BusinessLogic and
 * creating empty ActiveUser instances through newBo.
 */
package seltato;

import welroren.user.bo.ActiveUser;

public class ActiveUserFactory extends BusinessLogic<ActiveUser> {

    public ActiveUserFactory(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected ActiveUser newBo() {
        return new ActiveUser();
    }
}
