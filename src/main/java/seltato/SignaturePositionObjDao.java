/*
 * Handles the objects attached to a signature position (WflSigPosObj), found or deleted by their
 * position id. Both methods reject a null id, then pass an example with only that id set to the
 * inherited query or delete.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflSigPosObj;

public class SignaturePositionObjDao extends BusinessLogic<WflSigPosObj> {
    public SignaturePositionObjDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflSigPosObj newBo() {
        return new WflSigPosObj();
    }

    public List<WflSigPosObj> findByPosId(Long sigPosId, Connection conn) throws StatusException, SQLException {
        if (sigPosId == null) {
            throw new StatusException("Cannot get " + "WflSigPosObj" + " objects because sigPosId is null");
        }
        final WflSigPosObj qbe = new WflSigPosObj();
        qbe.setSigPosId(sigPosId);

        return findByExample(qbe, conn);
    }

    /**
     * Returns the deleted row count rather than logging it, so callers such as
     * SignaturePositionDao.deleteByTemplateId report it.
     */
    public long deleteByPosId(Long sigPosId, Connection conn) throws StatusException, SQLException {
        if (sigPosId == null) {
            throw new StatusException("Cannot delete " + "WflSigPosObj" + " objects because sigPosId is null");
        }

        final WflSigPosObj qbe = new WflSigPosObj();
        qbe.setSigPosId(sigPosId);

        return deleteBoCount(qbe, conn);
    }
}
