package seltato;

import welroren.secpki.bo.SmtpInboxConfig;

public class SmtpInboxConfigDao extends BusinessLogic<SmtpInboxConfig>{
    /**
     * No constructor is declared, so BusinessLogic's no-argument constructor is used implicitly.
     */
    @Override
    protected SmtpInboxConfig newBo() {
        return new SmtpInboxConfig();
    }
}
