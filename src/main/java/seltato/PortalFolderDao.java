package seltato;

import welroren.mobile.portal.bo.PortalFolder;

/**
 * Gives the inherited BusinessLogic a new, empty PortalFolder on each call.
 */
public class PortalFolderDao extends BusinessLogic<PortalFolder> {

    public PortalFolderDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalFolder newBo() {
        return new PortalFolder();
    }
}
