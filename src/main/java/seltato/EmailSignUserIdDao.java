/*
 * Connects the business-logic base to EmailSignUserId by returning a new, empty instance from
 * newBo on each call.
 */
package seltato;

import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdDao extends BusinessLogic<EmailSignUserId> {
    public EmailSignUserIdDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected EmailSignUserId newBo() {
        return new EmailSignUserId();
    }
}
