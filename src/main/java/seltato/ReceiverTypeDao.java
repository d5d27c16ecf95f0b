/*
 * Data access for ReceiverType rows; it only supplies the empty object that the BusinessLogic base
 * fills.
 */
package seltato;

import welroren.mobile.portal.bo.ReceiverType;

public class ReceiverTypeDao extends BusinessLogic<ReceiverType> {
    public ReceiverTypeDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected ReceiverType newBo() {
        return new ReceiverType();
    }
}
