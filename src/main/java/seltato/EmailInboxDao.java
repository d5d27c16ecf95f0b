package seltato;

import java.sql.Connection;
import java.util.List;

import welroren.secpki.bo.EmailInbox;

public class EmailInboxDao extends BusinessLogic<EmailInbox> {
    public EmailInboxDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailInbox newBo() {
        return new EmailInbox();
    }

    /**
     * Finds the EmailInbox for the given emailAddress
     * @param emailAddr the emailAddress to search for the inbox
     * @param conn The connection to the database.
     * @return The EmailInbox with the given emailAddress
     * @throws StatusException If the EmailInbox could not be retrieved from the database
     */
    public EmailInbox findByEmailAddress(final String emailAddr, final Connection conn) throws StatusException {
        List<EmailInbox> inboxList;
        // A null address is rejected before the query, so it never reaches findByExample.
        if (null == emailAddr) {
            throw new StatusException("The email address has to be set in order to find the inbox.");
        }
        try {
            final EmailInbox emailInbox = new EmailInbox();
            emailInbox.setEmailAddress(emailAddr);
            inboxList = findByExample(emailInbox, conn);
        } catch (Exception e) {
            throw new StatusException("Could not look up the email inbox of the email address " + emailAddr + " from the database.", e);
        }
        // Exactly one inbox per address is required. Zero rows and duplicates both fail, so
        // callers never get null.
        if (inboxList.size() != 1) {
            throw new StatusException("There are " + inboxList.size() + " email inboxes instead of 1 for the email address " + emailAddr + " in the database.");
        }
        return inboxList.get(0);
    }
}
