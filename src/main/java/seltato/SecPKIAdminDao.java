/*
 * Ties the generic BusinessLogic base to SecPKIAdmin. newBo returns a new SecPKIAdmin instance.
 */
package seltato;

import welroren.secpki.bo.SecPKIAdmin;

public class SecPKIAdminDao extends BusinessLogic<SecPKIAdmin> {


    public SecPKIAdminDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SecPKIAdmin newBo() {
        return new SecPKIAdmin();
    }
}
