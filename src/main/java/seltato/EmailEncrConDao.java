package seltato;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Binds BusinessLogic to EmailEncrCon; newBo returns a new empty instance on each call.
 */
public class EmailEncrConDao extends BusinessLogic<EmailEncrCon> {
    public EmailEncrConDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailEncrCon newBo() {
        return new EmailEncrCon();
    }
}
