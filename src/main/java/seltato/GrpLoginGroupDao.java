/*
 * Gives BusinessLogic a fresh GrpLoginGroup through newBo; GrpLoginMethodDao uses only its
 * inherited methods.
 */
package seltato;

import welroren.mobile.bo.GrpLoginGroup;

public class GrpLoginGroupDao extends BusinessLogic<GrpLoginGroup> {

    public GrpLoginGroupDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GrpLoginGroup newBo() {
        return new GrpLoginGroup();
    }

}
