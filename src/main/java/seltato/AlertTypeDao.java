package seltato;

import welroren.bo.AlertType;

/**
 * Bo access class for the AlertType Bos.
 */
public class AlertTypeDao extends BusinessLogic<AlertType> {

    public AlertTypeDao(AppContext AppContext, SecAppServerThread owningThread) {
        super(AppContext, owningThread);
    }

    /**
     * Supplies an empty AlertType instance to the base class.
     */
    @Override
    protected AlertType newBo() {
        return new AlertType();
    }

}
