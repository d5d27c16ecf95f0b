/*
 * Connects the business-logic base to EmailSignConHist by returning a new, empty instance from
 * newBo on each call.
 */
package seltato;

import welroren.secpki.bo.EmailSignConHist;

public class EmailSignConHistDao extends BusinessLogic<EmailSignConHist> {
    public EmailSignConHistDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailSignConHist newBo() {
        return new EmailSignConHist();
    }
}
