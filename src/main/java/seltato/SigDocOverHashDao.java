package seltato;

import welroren.secpki.bo.SigDocOverHash;

/**
 * Data access for SigDocOverHash rows; newBo supplies blank instances to the base.
 */
public class SigDocOverHashDao extends BusinessLogic<SigDocOverHash> {

    public SigDocOverHashDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigDocOverHash newBo() {
        return new SigDocOverHash();
    }
}
