/*
 * Lets the shared business-logic base create empty EmailEncrConHist objects, built from the given
 * context and session.
 */
package seltato;

import welroren.secpki.bo.EmailEncrConHist;

public class EmailEncrConHistDao extends BusinessLogic<EmailEncrConHist> {
    public EmailEncrConHistDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailEncrConHist newBo() {
        return new EmailEncrConHist();
    }
}
