/*
 * Supplies empty SmartcardUserCrt objects through newBo, but builds on AbstractDatabaseCheck
 * rather than on BusinessLogic.
 */
package seltato;

import welroren.ca.certmanage.bo.SmartcardUserCrt;

public class SmartcardUserCrtDao extends AbstractDatabaseCheck<SmartcardUserCrt> {
    public SmartcardUserCrtDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SmartcardUserCrt newBo() {
        return new SmartcardUserCrt();
    }
}
