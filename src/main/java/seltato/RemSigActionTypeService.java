/*
 * Specializes BusinessLogic for RemSigActionType records, with newBo returning a new empty
 * RemSigActionType when the base class needs one.
 */
package seltato;

import welroren.secpki.bo.RemSigActionType;

public class RemSigActionTypeService extends BusinessLogic<RemSigActionType> {

    public RemSigActionTypeService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RemSigActionType newBo() {
        return new RemSigActionType();
    }

}
