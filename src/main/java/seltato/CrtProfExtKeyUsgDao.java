package seltato;

import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;

/**
 * A Data Access Object (DAO) for the extended key usages (OIDs) that a certificate profile puts
 * into its certificates.
 */
public class CrtProfExtKeyUsgDao extends BusinessLogic<CrtProfExtKeyUsg> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public CrtProfExtKeyUsgDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * No custom queries; the profile's key usages are read and written with the inherited
     * operations.
     */
    @Override
    protected CrtProfExtKeyUsg newBo() {
        // Returns a new, empty object on every call, so no instance is shared between callers.
        return new CrtProfExtKeyUsg();
    }
}
