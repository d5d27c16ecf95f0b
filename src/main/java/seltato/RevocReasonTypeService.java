/*
 * Specializes BusinessLogic for RevocReasonType records, with newBo returning a new empty
 * RevocReasonType when the base class asks.
 */
package seltato;

import welroren.secpki.bo.RevocReasonType;

public class RevocReasonTypeService extends BusinessLogic<RevocReasonType> {

    public RevocReasonTypeService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RevocReasonType newBo() {
        return new RevocReasonType();
    }

}
