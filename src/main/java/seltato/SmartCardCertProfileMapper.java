package seltato;

import welroren.ca.certmanage.bo.SmartCrdCertProf;

/**
 * A Data Access Object (DAO) for the mapping of smartcard profiles to certificate profiles: which
 * certificate profiles the certificates on a smartcard of a profile are issued with.
 */
public class SmartCardCertProfileMapper extends BusinessLogic<SmartCrdCertProf> {

    /**
     * @param context the application context.
     * @param session the current application server session used for database access.
     */
    public SmartCardCertProfileMapper(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * No custom queries; the mappings are read and written with the inherited operations.
     */
    @Override
    protected SmartCrdCertProf newBo() {
        return new SmartCrdCertProf();
    }
}
