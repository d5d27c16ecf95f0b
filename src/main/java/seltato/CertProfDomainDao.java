package seltato;

import welroren.ca.certmanage.bo.CertProfDomain;

/**
 * BusinessLogic DAO class to access certificate profile domains
 */
public class CertProfDomainDao extends BusinessLogic<CertProfDomain> {

    
    /**
     * Constructor.
     *
     * @param appContext --
     * @param userSession -
     */
    public CertProfDomainDao(AppContext appContext, SecAppServerThread userSession) {
        super(appContext, userSession);
    }

    @Override
    protected CertProfDomain newBo() {
        // Gives the base class a new, empty CertProfDomain on each call.
        return new CertProfDomain();
    }

}
