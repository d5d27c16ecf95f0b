/*
 * Binds GrpLoginSZUsage to BusinessLogic; newBo supplies a fresh instance, and every other
 * operation is inherited.
 */
package seltato;

import welroren.mobile.bo.GrpLoginSZUsage;

public class GrpLoginSZUsageDao extends BusinessLogic<GrpLoginSZUsage> {

    public GrpLoginSZUsageDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginSZUsage newBo() {
        return new GrpLoginSZUsage();
    }

}
