/*
 * Checks, on the started test server's database, that the description attribute of EmailSignCon
 * gets a longtext column and that an EmailRecipient written by upsert can be found again by its
 * email id, all on one connection that is rolled back at the end.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.EmailRecipient;

class TableCreationTest {

    @Test
    void textAttributesGetTextColumnsAndObjectsWithoutGeneratedIdsTheirSequence() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try (PreparedStatement ps = connection.prepareStatement("SELECT DATA_TYPE FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'EmailSignCon' AND COLUMN_NAME = 'description'")) {
            try (ResultSet rs = ps.executeQuery()) {
                // The result of next() goes unchecked: with no such column, getString fails and so
                // does the test.
                rs.next();
                assertEquals("longtext", rs.getString(1));
            }

            // EmailRecipient is keyed by mail and address; its row still takes an id of its sequence
            EmailRecipientDao recipients = new EmailRecipientDao(context, null);
            EmailRecipient recipient = new EmailRecipient();
            // The current time as email id keeps rows of earlier runs from matching, so exactly
            // one row is expected.
            recipient.setEmailId(System.currentTimeMillis());
            recipient.setRecipient("to@example.org");
            recipients.upsertBo(recipient, connection);
            EmailRecipient example = new EmailRecipient();
            example.setEmailId(recipient.getEmailId());
            assertEquals(1, recipients.findByExample(example, connection).size());
        } finally {
            // In finally, so the rollback also runs when an assertion fails.
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }
}
