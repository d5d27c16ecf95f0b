/*
 * Specializes BusinessLogic for OverHashLock records, with newBo returning a new empty
 * OverHashLock whenever the base class asks for one.
 */
package seltato;

import welroren.secpki.bo.OverHashLock;

public class OverHashLockService extends BusinessLogic<OverHashLock> {

    public OverHashLockService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected OverHashLock newBo() {
        return new OverHashLock();
    }

}
