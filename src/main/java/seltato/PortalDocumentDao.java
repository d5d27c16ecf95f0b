package seltato;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Gives the inherited BusinessLogic a new, empty PortalDocument on each call.
 */
public class PortalDocumentDao extends BusinessLogic<PortalDocument> {
    public PortalDocumentDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }
    @Override
    protected PortalDocument newBo() {
        return new PortalDocument();
    }
}
