/*
 * Binds GrpLoginSetting to BusinessLogic via newBo; assignLoginTypes upserts settings through its
 * inherited methods.
 */
package seltato;

import welroren.mobile.bo.GrpLoginSetting;

public class GrpLoginSettingDao extends BusinessLogic<GrpLoginSetting> {
    public GrpLoginSettingDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginSetting newBo() {
        return new GrpLoginSetting();
    }
}
