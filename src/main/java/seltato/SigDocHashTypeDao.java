/*
 * Ties the generic BusinessLogic base to SigDocHashType. newBo returns a new SigDocHashType
 * instance and nothing else is overridden.
 */
package seltato;

import welroren.secpki.bo.SigDocHashType;

public class SigDocHashTypeDao extends BusinessLogic<SigDocHashType> {
    public SigDocHashTypeDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigDocHashType newBo() {
        return new SigDocHashType();
    }

}
