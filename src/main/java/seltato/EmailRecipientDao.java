/*
 * Lets the shared business-logic base create empty EmailRecipient objects, built from the given
 * context and session.
 */
package seltato;

import welroren.secpki.bo.EmailRecipient;

public class EmailRecipientDao extends BusinessLogic<EmailRecipient> {
    public EmailRecipientDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailRecipient newBo() {
        return new EmailRecipient();
    }
}
