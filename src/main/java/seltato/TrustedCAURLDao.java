package seltato;

import welroren.secpki.bo.TrustedCAURL;

/**
 * A Data Access Object (DAO) for the URLs of a trusted CA: where its CRLs and certificates are
 * downloaded from.
 */
public class TrustedCAURLDao extends BusinessLogic<TrustedCAURL> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public TrustedCAURLDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * No custom queries; the URLs are read and written with the inherited operations.
     */
    @Override
    protected TrustedCAURL newBo() {
        // Returns a new, empty instance on every call, never a shared one.
        return new TrustedCAURL();
    }
}
