/*
 * Business logic for SoftKeyCACert objects, passing its context and thread to BusinessLogic and
 * creating empty instances through newBo.
 */
package seltato;

import welroren.user.bo.SoftKeyCACert;

public class SoftKeyCaCertFactory extends BusinessLogic<SoftKeyCACert> {

    public SoftKeyCaCertFactory(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected SoftKeyCACert newBo() {
        return new SoftKeyCACert();
    }
}
