/*
 * Ties AbstractDatabaseCheck to SecSigOcspResp, keeping the base's constructor arguments. newBo
 * returns a new SecSigOcspResp instance.
 */
package seltato;

import welroren.secpki.bo.SecSigOcspResp;

public class SecSigOcspRespDao extends AbstractDatabaseCheck<SecSigOcspResp> {



    public SecSigOcspRespDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SecSigOcspResp newBo() {
        return new SecSigOcspResp();
    }

}
