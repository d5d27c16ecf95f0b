/*
 * Ties the generic BusinessLogic base to SigDocOverSig. newBo returns a new SigDocOverSig instance
 * and nothing else is overridden.
 */
package seltato;

import welroren.secpki.bo.SigDocOverSig;

public class SigDocOverSigDao extends BusinessLogic<SigDocOverSig> {

    public SigDocOverSigDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigDocOverSig newBo() {
        return new SigDocOverSig();
    }

}
