package seltato;

import welroren.secpki.bo.EmailSignCon;

/**
 * One signing rule of the SMTP signing gateway as the configuration page sends it: the e-mail
 * address (pattern) of the senders whose mails are signed, and how they are signed.
 */
public class EmailSignTO extends TransferObject {

    private static final long serialVersionUID = 4388195210738260927L;

    private String emailAddress;
    private Integer signatureMode;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Integer getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(Integer signatureMode) {
        this.signatureMode = signatureMode;
    }

    /**
     * The rule as stored: the address is the condition's description. Index, organisation and
     * author are set by the caller.
     */
    public EmailSignCon toEmailSignCon() {
        EmailSignCon con = new EmailSignCon();
        // The address becomes the description of the stored condition, in the form
        // StringUtils.normalize returns.
        con.setDescription(StringUtils.normalize(emailAddress));
        // A rule sent without a mode is stored with mode 0.
        con.setSignatureMode(signatureMode == null ? 0 : signatureMode);
        return con;
    }
}
