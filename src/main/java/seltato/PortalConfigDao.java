/*
 * Data access for PortalConfig rows; it only supplies the empty object that the BusinessLogic base
 * fills.
 */
package seltato;

import welroren.mobile.portal.bo.PortalConfig;

public class PortalConfigDao extends BusinessLogic<PortalConfig> {

    public PortalConfigDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalConfig newBo() {
        return new PortalConfig();
    }
}
