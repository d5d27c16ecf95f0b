/*
 * Connects the business-logic base to EmailSignCon by returning a new, empty instance from newBo
 * on each call.
 */
package seltato;

import welroren.secpki.bo.EmailSignCon;

public class EmailSignConDao extends BusinessLogic<EmailSignCon> {
    public EmailSignConDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailSignCon newBo() {
        return new EmailSignCon();
    }
}
