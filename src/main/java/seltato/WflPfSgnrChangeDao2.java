/*
 * Minimal BusinessLogic binding for WflPfSgnrChange rows that only supplies the business object
 * the inherited generic operations create.
 */
package seltato;

import welroren.workflow.bo.WflPfSgnrChange;

public class WflPfSgnrChangeDao2 extends BusinessLogic<WflPfSgnrChange> {

    public WflPfSgnrChangeDao2(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WflPfSgnrChange newBo() {
        return new WflPfSgnrChange();
    }
}
