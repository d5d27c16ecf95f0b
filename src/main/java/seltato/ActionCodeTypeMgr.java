/*
 * Business-logic manager for ActionCodeType objects; it hands the server context and connection
 * thread to BusinessLogic and supplies a fresh, empty instance through newBo.
 */
package seltato;

import welroren.log.bo.ActionCodeType;

/**
 * Business logic for ActionCodeType objects.
 */
public class ActionCodeTypeMgr extends BusinessLogic<ActionCodeType> {

    public ActionCodeTypeMgr(AppContext serverContext,
                        SecAppServerThread connectionThread) {
        super(serverContext, connectionThread);
    }

    /** {@inheritDoc}
     */
    @Override
    protected ActionCodeType newBo() {
        return new ActionCodeType();
    }
}
