package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflEmailHistory;

/**
 * Stores the history of the mails sent for portfolios: one row per sent document, or one row for a
 * mail without documents.
 */
public class EmailHistoryDao extends BusinessLogic<WflEmailHistory> {

    public EmailHistoryDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflEmailHistory newBo() {
        return new WflEmailHistory();
    }

    /**
     * Inserts the history row; database and validation errors are reported as StatusException.
     */
    @Override
    public void insert(WflEmailHistory history, Connection connection) throws StatusException {
        try {
            super.insert(history, connection);
        } catch (SQLException | BoException e) {
            // The address in the message tells which row failed. The SQL or validation error stays
            // attached as the cause.
            throw new StatusException("Could not store the e-mail history for '" + history.getEmailAddress() + "': " + e.getMessage(), e);
        }
    }
}
