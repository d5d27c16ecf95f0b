/*
 * Data access for SecPKIServer records: BusinessLogic supplies every operation, and this class
 * adds none of its own.
 */
package seltato;

import welroren.bo.ScheduleLock;

public class ScheduleLockDao extends BusinessLogic<ScheduleLock> {

    public ScheduleLockDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }
    
    @Override
    protected ScheduleLock newBo() {
        return new ScheduleLock();
    }
}
