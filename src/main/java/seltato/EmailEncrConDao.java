/*
 * Loads an organization's email encryption conditions sorted by conditionIndex ascending, on a
 * connection it opens and closes itself, and supplies empty EmailEncrCon objects through newBo.
 * The query is an example object with only orgId and the sort order set, handed to findByExample.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

public class EmailEncrConDao extends BusinessLogic<EmailEncrCon> {
    public EmailEncrConDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    /**
     * The encryption conditions of the organization in their order, read on a connection of its own.
     */
    public List<EmailEncrCon> loadByOrgId(@NotNull Long orgId) throws DaoException {
        final EmailEncrCon match = new EmailEncrCon();
        match.setOrgId(orgId);
        match.setOrderBy("conditionIndex ASC");
        Connection connection = null;
        try {
            connection = context.openConnection();
            return findByExample(match, connection);
        } catch (SQLException e) {
            throw new DaoException("Cannot load the encryption conditions of organization " + orgId, e);
        } finally {
            // The null check covers openConnection failing before assignment; otherwise the
            // connection is closed whether the read returned or threw.
            if (connection != null) {
                context.closeConnection(connection);
            }
        }
    }

    @Override
    protected EmailEncrCon newBo() {
        return new EmailEncrCon();
    }
}
