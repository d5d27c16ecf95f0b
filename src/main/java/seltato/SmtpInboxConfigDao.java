/*
 * Binds the business-logic base to SmtpInboxConfig, creating empty instances through newBo from
 * the given context and session.
 */
package seltato;

import welroren.secpki.bo.SmtpInboxConfig;

public class SmtpInboxConfigDao extends BusinessLogic<SmtpInboxConfig>{
    public SmtpInboxConfigDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SmtpInboxConfig newBo() {
        return new SmtpInboxConfig();
    }
}
