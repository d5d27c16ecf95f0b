/*
 * Ties AbstractDatabaseCheck to SecSigExtData rather than to BusinessLogic. newBo returns a new
 * SecSigExtData instance.
 */
package seltato;

import welroren.secpki.bo.SecSigExtData;

public class SecSigExtDataDao extends AbstractDatabaseCheck<SecSigExtData> {


    public SecSigExtDataDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SecSigExtData newBo() {
        return new SecSigExtData();
    }
}
