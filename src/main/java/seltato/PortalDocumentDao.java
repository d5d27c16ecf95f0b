package seltato;

import java.util.List;
import java.sql.SQLException;
import java.sql.Connection;
import welroren.mobile.portal.bo.PortalDocument;

/**
 * Gives the inherited BusinessLogic a new, empty PortalDocument on each call.
 */
public class PortalDocumentDao extends BusinessLogic<PortalDocument> {
    public PortalDocumentDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }
    @Override
    protected PortalDocument newBo() {
        return new PortalDocument();
    }

    /**
     * The documents whose values match the set values of the pattern.
     */
    public List<PortalDocument> findByPattern(PortalDocument pattern, Connection connection) throws SQLException {
        return findByExample(pattern, connection);
    }

    /**
     * Inserts a new document; its id is set on the object. A new document carries no red flag, so
     * the lookups of the documents without one find it.
     */
    public void insertDocument(PortalDocument value, Connection connection) throws SQLException, StatusException, BoException {
        if (value.getRedFlag() == null) {
            value.setRedFlag(Boolean.FALSE);
        }
        insert(value, connection);
    }

    /**
     * Sets the values of the document on the rows that match where.
     *
     * @return the number of updated rows
     */
    public long updateDocument(PortalDocument values, PortalDocument where, Connection connection) throws StatusException, SQLException, BoException {
        try {
            return replaceBo(values, where, connection);
        } catch (LookupException e) {
            throw new BoException(values, "Not allowed to update the document: " + e.getMessage());
        }
    }

    /**
     * The document with the given id, or null.
     */
    public PortalDocument getById(Long documentId, Connection connection) throws SQLException, StatusException {
        return findById(documentId, connection);
    }
}
