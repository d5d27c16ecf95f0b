/*
 * Query-by-example access to WflPfBSSgnDocSgn rows, which link a step signer to workflow
 * documents. findIds turns the links of one step signer into their workflow document ids, and
 * hasSigners only asks whether that list is non-empty. save and findAll pass straight through to
 * the inherited insertBo and loadAll.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfBSSgnDocSgn;

public class WflPfBSSgnDocSgnDao extends BusinessLogic<WflPfBSSgnDocSgn> {

    public WflPfBSSgnDocSgnDao(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WflPfBSSgnDocSgn newBo() {
        return new WflPfBSSgnDocSgn();
    }

    /**
     * Returns document ids, one per matching row, rather than the ids of the link rows; a document
     * linked twice appears twice.
     */
    public List<Long> findIds(Connection connection, Long stepSignerId) throws SQLException {
        WflPfBSSgnDocSgn docSigner = new WflPfBSSgnDocSgn();
        docSigner.setWflPfStepSignerId(stepSignerId);
        return findByExample(docSigner, connection).stream()
                .map(WflPfBSSgnDocSgn::getWorkflowDocumentId)
                .collect(Collectors.toList());
    }

    public Boolean hasSigners(Connection connection, Long stepSignerId) throws SQLException {
        // True when at least one link row exists for the step signer; the boxed result is never
        // null.
        return !CollectionUtils.isNullOrEmpty(findIds(connection, stepSignerId));
    }

    /** Stores a new entry. */
    public void save(WflPfBSSgnDocSgn entry, java.sql.Connection connection) throws StatusException, java.sql.SQLException, BoException {
        insertBo(entry, connection);
    }

    /** All entries. */
    public java.util.List<WflPfBSSgnDocSgn> findAll(java.sql.Connection connection) throws java.sql.SQLException {
        return loadAll(connection);
    }
}
