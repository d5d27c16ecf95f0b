/*
 * Binds the generic business logic to WflSigPosObjType and adds only the factory for new
 * instances, so every read and write comes from BusinessLogic.
 */
package seltato;

import welroren.workflow.bo.WflSigPosObjType;

public class SignaturePositionObjTypeDao extends BusinessLogic<WflSigPosObjType> {
    public SignaturePositionObjTypeDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflSigPosObjType newBo() {
        return new WflSigPosObjType();
    }
}
