package seltato;

import welroren.bo.AlertAdmin;

/**
 * Bo access class that reads the AlertAdmin Bos from the database.
 */
public class AlertAdminDao extends BusinessLogic<AlertAdmin> {

    public AlertAdminDao(AppContext AppContext, SecAppServerThread owningThread) {
        super(AppContext, owningThread);
    }

    @Override
    protected AlertAdmin newBo() {
        return new AlertAdmin();
    }

}
