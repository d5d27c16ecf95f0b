/*
 * Binds GrpLoginGroupSZIpRng to BusinessLogic; newBo supplies a fresh instance, and every other
 * operation is inherited.
 */
package seltato;

import welroren.mobile.bo.GrpLoginSZIpRng;

public class GrpLoginSZIpRngDao extends BusinessLogic<GrpLoginSZIpRng> {

    public GrpLoginSZIpRngDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginSZIpRng newBo() {
        return new GrpLoginSZIpRng();
    }

}
