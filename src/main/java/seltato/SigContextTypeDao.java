/*
 * Ties the generic BusinessLogic base to SigContextType. newBo returns a new SigContextType
 * instance and nothing else is overridden.
 */
package seltato;

import welroren.secpki.bo.SigContextType;

public class SigContextTypeDao extends BusinessLogic<SigContextType> {

    public SigContextTypeDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected SigContextType newBo() {
        return new SigContextType();
    }

}
