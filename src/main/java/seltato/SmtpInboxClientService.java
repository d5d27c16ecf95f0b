/*
 * Specializes BusinessLogic for SmtpInboxClient records, with newBo returning a new empty
 * SmtpInboxClient when the base class asks.
 */
package seltato;

import welroren.secpki.bo.SmtpInboxClient;

public class SmtpInboxClientService extends BusinessLogic<SmtpInboxClient> {

    public SmtpInboxClientService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected SmtpInboxClient newBo() {
        return new SmtpInboxClient();
    }

}
