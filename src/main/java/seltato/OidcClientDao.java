package seltato;

import welroren.mobile.bo.OidcClient;

@ManagedBy(OidcIdpConfigManager.class)
public class OidcClientDao extends BusinessLogic<OidcClient> {

    /**
     * Constructor.
     *
     * @param aContext Context.
     * @param aSession Session.
     */
    public OidcClientDao(final AppContext aContext, final SecAppServerThread aSession) {
        super(aContext, aSession);
    }

    /**
     * Each call returns a fresh OidcClient. This class declares no queries of its own.
     */
    @Override
    protected OidcClient newBo() {
        return new OidcClient();
    }
}
