/*
 * Lets the shared business-logic base create empty EmailPart objects for the given context and
 * session.
 */
package seltato;

import welroren.secpki.bo.EmailPart;

public class EmailPartDao extends BusinessLogic<EmailPart> {
    public EmailPartDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailPart newBo() {
        return new EmailPart();
    }
}
