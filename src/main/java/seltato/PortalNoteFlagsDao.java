package seltato;

import welroren.mobile.portal.bo.PortalNoteFlags;

/**
 * Gives the inherited BusinessLogic a new, empty PortalNoteFlags on each call.
 */
public class PortalNoteFlagsDao extends BusinessLogic<PortalNoteFlags> {
    public PortalNoteFlagsDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalNoteFlags newBo() {
        return new PortalNoteFlags();
    }
}
