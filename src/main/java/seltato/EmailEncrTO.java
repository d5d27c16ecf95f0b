package seltato;

import welroren.secpki.bo.EmailEncrCon;

/**
 * One encryption rule of the SMTP signing gateway as the configuration page sends it: the e-mail
 * address (pattern) of the recipients whose mails are encrypted, and how they are encrypted.
 */
public class EmailEncrTO extends TransferObject {

    private static final long serialVersionUID = -3390467815822184705L;

    private String emailAddress;
    private Integer encryptionMode;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Integer getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(Integer encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    /**
     * The rule as stored: the address is the condition's description. Index, organisation and
     * author are set by the caller.
     */
    public EmailEncrCon toEmailEncrCon() {
        EmailEncrCon con = new EmailEncrCon();
        // The address becomes the description of the stored condition, in the form
        // StringUtils.normalize returns.
        con.setDescription(StringUtils.normalize(emailAddress));
        // A rule sent without a mode is stored with mode 0.
        con.setEncryptionMode(encryptionMode == null ? 0 : encryptionMode);
        return con;
    }
}
