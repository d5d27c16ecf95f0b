/*
 * Ties BusinessLogic to SigExtData from the welroren.bo package. newBo returns a new SigExtData
 * instance.
 */
package seltato;

import welroren.bo.SigExtData;

public class SigExtDataDao extends BusinessLogic<SigExtData> {

    public SigExtDataDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigExtData newBo() {
        return new SigExtData();
    }

}
